/*
 * Captures Java crashes, main-thread hangs, unclean foreground exits and OS-reported process exits
 * as diagnostic events, spools them to a local DiagnosticQueue and uploads them in batches.
 * install must run first: it sets the crash handler, lifecycle tracking, the hang watchdog and the
 * upload schedule, and record returns early until it has. Each event goes through record's
 * duplicate filter, then event() adds a device and memory snapshot and the breadcrumb trail.
 * flushSoon coalesces requests into one upload three seconds later. upload sends a batch and
 * acknowledges only the ids the server confirms, so unconfirmed events stay queued for the next
 * attempt.
 */
package com.obreza.app

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Activity
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

// Independent crash/ANR/process-exit capture. The watchdog runs on its own daemon thread,
// so a main-thread block does not stop it from recording or flushing.
@SuppressLint("StaticFieldLeak")
object AppDiagnostics {
    /**
     * Uploads, flush timers and the previous-exit scan all share this single thread, so two
     * uploads never run at once; daemon threads do not keep the process alive.
     */
    private val uploader = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "diagnostic-upload").apply { isDaemon = true } }
    /**
     * Writes non-hang events to the queue off the caller's thread, one at a time in submission
     * order.
     */
    private val spoolWriter = Executors.newSingleThreadExecutor { r -> Thread(r, "diagnostic-spool").apply { isDaemon = true } }
    /**
     * Kept apart from the uploader so a slow network call cannot delay hang checks.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "diagnostic-watchdog").apply { isDaemon = true } }
    private var app: Application? = null
    private var queue: DiagnosticQueue? = null
    private var identity: DeviceIdentity? = null
    private val breadcrumbs = ArrayDeque<String>()
    /**
     * Maps a kind|screen|message fingerprint to the uptime at which it was last accepted;
     * insertion order lets the oldest key be evicted first.
     */
    private val recentFingerprints = LinkedHashMap<String, Long>()
    private val sessionId = UUID.randomUUID().toString()
    @Volatile private var screenName = "STARTUP"
    /**
     * Uptime of the last heartbeat the main looper ran; the watchdog measures the stall from it.
     */
    @Volatile private var mainLooperBeat = SystemClock.uptimeMillis()
    @Volatile private var appInForeground = false
    /**
     * Holds one APP_HANG per stall until the main thread runs a heartbeat again and records
     * HANG_RECOVERED.
     */
    @Volatile private var hangOpen = false
    private var flushScheduled = false
    // Emergency reserve, released first in the crash handler so reporting
    // the fatal event has some memory to work with.
    private var oomReserve: ByteArray? = ByteArray(64 * 1024)

    /**
     * A second call returns at once, so the handler, callbacks and schedules are set up only once
     * per process.
     */
    @Synchronized fun install(application: Application) {
        if (app != null) return
        app = application
        queue = DiagnosticQueue(File(application.noBackupFilesDir, "diagnostics"))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            oomReserve = null
            // Synchronously spool before delegating so the report exists even
            // if we are immediately killed after termination.
            runCatching { captureFatal(thread, throwable) }
            // Chains to the previous handler; without one, the process ends itself with exit
            // status 10.
            if (previous != null) previous.uncaughtException(thread, throwable)
            else { Process.killProcess(Process.myPid()); exitProcess(10) }
        }
        val preferences = application.getSharedPreferences("diagnostic_session", Context.MODE_PRIVATE)
        // The flag is set while an activity is resumed and cleared when it pauses. If it
        // is still set at startup, the previous session ended while in the foreground
        // (crash, ANR kill, force-stop, or OS/device process termination).
        if (preferences.getBoolean("foreground", false)) {
            record("UNCLEAN_EXIT", "warning", "Previous foreground session ended unexpectedly; crash, force-stop, power loss or process termination are possible")
            // Cleared once recorded, so later starts without an activity don't report it again.
            preferences.edit().putBoolean("foreground", false).apply()
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                appInForeground = true; mainLooperBeat = SystemClock.uptimeMillis()
                preferences.edit().putBoolean("foreground", true).apply(); flushSoon()
            }
            override fun onActivityPaused(activity: Activity) {
                appInForeground = false; preferences.edit().putBoolean("foreground", false).apply()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Reads OS exit history on the uploader thread instead of the caller's thread.
        uploader.execute { runCatching { collectPreviousExit(application) } }
        val mainHandler = Handler(Looper.getMainLooper())
        // Every second the watchdog checks how stale the heartbeat is, then posts a new one.
        // Example: if the main thread stops at uptime 10,000 and the check runs at 14,500,
        // blockedMs is 4,500 and the report says 4 seconds.
        watchdog.scheduleWithFixedDelay({
            runCatching {
                val blockedMs = SystemClock.uptimeMillis() - mainLooperBeat
                // Background stalls are ignored, and so is an attached debugger, since breakpoints
                // also stop the main thread.
                if (appInForeground && blockedMs > 4_000 && !hangOpen && !Debug.isDebuggerConnected()) {
                    hangOpen = true
                    val stack = Looper.getMainLooper().thread.stackTrace.joinToString("\n")
                    record("APP_HANG", "error", "Main thread unresponsive for ${blockedMs / 1000} seconds", details = mapOf("blockedMs" to blockedMs.toString()), stack = stack)
                }
                // Runs only when the main looper is free, so a refreshed beat shows the thread is
                // responsive.
                mainHandler.post {
                    mainLooperBeat = SystemClock.uptimeMillis()
                    if (hangOpen) { hangOpen = false; record("HANG_RECOVERED", "info", "Main thread responded again") }
                }
            }
        }, 1, 1, TimeUnit.SECONDS)
        // First periodic upload after 30 seconds, then 60 seconds after each run ends.
        uploader.scheduleWithFixedDelay({ upload() }, 30, 60, TimeUnit.SECONDS)
        record("SESSION_START", "info", "App process started")
    }

    /**
     * Triggers a flush because upload needs an identity, whether bound here or read from
     * preferences.
     */
    @Synchronized fun bind(value: DeviceIdentity) { identity = value; flushSoon() }
    fun screen(value: String) {
        screenName = value; AppTelemetry.screen(value); breadcrumb("Screen: $value")
    }
    @Synchronized fun breadcrumb(value: String) {
        // Entries are timestamped and cut to 220 characters; only the newest 24 are kept.
        breadcrumbs.addLast("${System.currentTimeMillis()}: ${value.diagnosticText(220)}")
        while (breadcrumbs.size > 24) breadcrumbs.removeFirst()
    }

    /** Called from the uncaught handler; writes only to local storage. */
    fun captureFatal(thread: Thread, error: Throwable) {
        // Skips record's duplicate filter and writer thread, so the event is added on the crashing
        // thread before the handler delegates.
        val fatalEvent = event(
            kind = "JAVA_CRASH",
            severity = "fatal",
            message = "${error::class.java.simpleName}: ${error.message.orEmpty().take(1_000)}",
            stack = error.diagnosticStack(),
            details = mapOf("thread" to thread.name)
        )
        queue?.add(fatalEvent)
    }

    fun record(
        kind: String,
        severity: String,
        message: String,
        error: Throwable? = null,
        details: Map<String, String> = emptyMap(),
        stack: String = ""
    ) {
        // Forwarded to telemetry before the install check, so this happens even before install.
        AppTelemetry.diagnostic(kind, severity, error, details)
        if (app == null) return
        val safeMessage = message.diagnosticText(1_000)
        synchronized(this) {
            // Drops a repeat of the same kind, screen and message within 60 seconds. The -60,000
            // default lets a first occurrence pass. Example: accepted at 10,000, a repeat at
            // 50,000 is dropped (40,000 < 60,000), one at 75,000 passes.
            val fingerprint = "$kind|$screenName|$safeMessage"
            val now = SystemClock.uptimeMillis()
            if (now - (recentFingerprints[fingerprint] ?: -60_000L) < 60_000) return
            recentFingerprints[fingerprint] = now
            // Keeps at most 100 fingerprints, so an old one can be forgotten before its 60 seconds
            // end.
            while (recentFingerprints.size > 100) recentFingerprints.remove(recentFingerprints.keys.first())
        }
        // Failures while building the event are swallowed.
        val queuedEvent = runCatching {
            // Uses the throwable's stack when it gives one, else the stack passed in.
            val resolvedStack = if (error != null) error.diagnosticStack() ?: stack else stack
            event(kind, severity, safeMessage, resolvedStack, details)
        }.getOrNull() ?: return
        // Hang reports are spooled synchronously on the calling thread.
        if (kind == "APP_HANG") {
            // Hang reports are written on the calling thread, so they do not wait behind queued
            // writer-thread work.
            runCatching { queue?.add(queuedEvent); flushSoon() }; return
        }
        // Other events are spooled on the writer thread; a rejected submission is ignored.
        runCatching {
            // If the executor rejects the task, the exception is caught and the event is lost.
            spoolWriter.execute {
                runCatching { queue?.add(queuedEvent) }
                flushSoon()
            }
        }
    }

    /**
     * Snapshots app version, device, ABI and heap figures at event time; every value is limited to
     * 160 characters.
     */
    private fun event(kind: String, severity: String, message: String, stack: String, details: Map<String, String>): DiagnosticEvent {
        val application = requireNotNull(app)
        val runtime = Runtime.getRuntime(); val mb = 1024 * 1024
        val combined = linkedMapOf(
            "appVersion" to runCatching { application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty() }.getOrDefault("unknown"),
            "manufacturer" to Build.MANUFACTURER, "model" to Build.MODEL, "android" to Build.VERSION.RELEASE,
            "sdk" to Build.VERSION.SDK_INT.toString(), "abi" to Build.SUPPORTED_ABIS.joinToString(","),
            "heapUsedMb" to ((runtime.totalMemory() - runtime.freeMemory()) / mb).toString(),
            "heapMaxMb" to (runtime.maxMemory() / mb).toString()
        )
        // If the system memory query fails, the event lacks systemAvailableMb and lowMemory
        // instead of failing.
        runCatching {
            val info = ActivityManager.MemoryInfo(); (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
            combined["systemAvailableMb"] = (info.availMem / mb).toString(); combined["lowMemory"] = info.lowMemory.toString()
        }
        val safeDevice = combined.mapValues { it.value.diagnosticText(160) }
        // Only the first 12 detail entries are kept, with keys cut to 60 characters and values to
        // 300.
        val safeDetails = details.entries.take(12).associate { it.key.diagnosticText(60) to it.value.diagnosticText(300) }
        return DiagnosticEvent(
            UUID.randomUUID().toString(), System.currentTimeMillis(), kind, severity, message.diagnosticText(1_000),
            stack.diagnosticText(), screenName, sessionId, safeDevice, safeDetails,
            synchronized(this) { breadcrumbs.toList() }
        )
    }

    /**
     * Calls made while a flush is pending add nothing, so a burst of events leads to one upload
     * three seconds later.
     */
    @Synchronized fun flushSoon() {
        if (flushScheduled) return
        flushScheduled = true
        // The flag is cleared before upload runs, so events recorded during the upload can
        // schedule the next one.
        uploader.schedule({ synchronized(this) { flushScheduled = false }; upload() }, 3, TimeUnit.SECONDS)
    }

    private fun upload() {
        runCatching {
            val application = app ?: return; val batch = queue?.batch().orEmpty(); if (batch.isEmpty()) return
            // Without a bound identity, stored device_id and device_key are used; if either is
            // missing, nothing is sent and the batch stays queued.
            val id = synchronized(this) { identity } ?: run {
                val prefs = application.getSharedPreferences("obreza_device", Context.MODE_PRIVATE)
                DeviceIdentity(prefs.getString("device_id", null) ?: return, prefs.getString("device_key", null) ?: return)
            }
            val json = Gson().toJson(mapOf("macAddress" to id.macAddress, "deviceKey" to id.deviceKey, "events" to batch))
            // Copies the shared client with a 15-second limit on the whole call.
            val response = RetrofitClient.httpClient.newBuilder().callTimeout(15, TimeUnit.SECONDS).build().newCall(
                Request.Builder().url("${"https://backend.example/".trimEnd('/')}/api/diagnostics")
                    .post(json.toRequestBody("application/json".toMediaType())).build()
            ).execute()
            response.use {
                // On an HTTP error or success false nothing is acknowledged, and the batch is
                // retried on a later run.
                if (!it.isSuccessful) return
                val body = JsonParser().parse(it.body?.string().orEmpty()).asJsonObject
                if (!(body["success"]?.asBoolean ?: false)) return
                // Keeps only returned ids that belong to this batch, so unknown ids acknowledge
                // nothing.
                val accepted = buildList {
                    body.getAsJsonArray("acceptedIds").forEach { ack ->
                        val value = runCatching { ack.asString }.getOrNull()
                        if (value != null && batch.any { event -> event.id == value }) add(value)
                    }
                }
                queue?.acknowledge(accepted)
                // If something was accepted and more events remain, another flush is scheduled;
                // with none accepted, retries wait for the periodic run.
                if (accepted.isNotEmpty()) queue?.batch()?.takeIf(List<DiagnosticEvent>::isNotEmpty)?.let { flushSoon() }
            }
        }
    }

    private fun collectPreviousExit(context: Context) {
        // Process exit history exists only from API level 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val preferences = context.getSharedPreferences("diagnostic_session", Context.MODE_PRIVATE)
        // Timestamp of the newest exit seen in an earlier scan; older exits are not reported
        // again.
        val since = preferences.getLong("last_exit", 0L)
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // pid 0 asks for all processes of the package, at most 8 records.
        val all = manager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
        // Keeps only crashes, native crashes, ANRs, low-memory kills, signals and excessive
        // resource use that happened after the stored timestamp.
        val notable = all.filter {
            it.timestamp > since && it.reason in setOf(
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_LOW_MEMORY,
                ApplicationExitInfo.REASON_SIGNALED,
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
            )
        }
        // Each exit goes through record, so its duplicate filter applies.
        notable.forEach { exit ->
            record(
                kind = "PROCESS_EXIT",
                severity = "error",
                message = "Android reported previous process termination",
                details = mapOf(
                    "reason" to exit.reason.toString(),
                    "status" to exit.status.toString(),
                    "occurredAt" to exit.timestamp.toString(),
                    "description" to exit.description.orEmpty(),
                    "pssKb" to exit.pss.toString()
                )
            )
        }
        // Moves the stored timestamp to the newest of all returned exits, notable or not; an empty
        // result keeps the previous value.
        preferences.edit().putLong("last_exit", all.maxOfOrNull(ApplicationExitInfo::getTimestamp) ?: since).apply()
    }
}
