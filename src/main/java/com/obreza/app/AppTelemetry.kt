/*
 * Wires Firebase analytics, crash reporting and push messaging into the app through one singleton.
 * initialize must run first: it stores the application context and calls configure(true), and
 * until then app is null and collecting is false, so screen, event, diagnostic and rememberToken
 * return without doing anything. Diagnostics pass an allow-list of kinds and a one-minute throttle
 * per key before being logged as an app_diagnostic event. Error and fatal diagnostics also go to
 * Crashlytics as a built exception.
 */
package com.obreza.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

object AppTelemetry {
    private const val BRAND_ID = "d9452f0a-1a28-48d8-85fa-b1bc89f01fa9"
    const val CHANNEL = "brand_updates"
    private var app: Context? = null
    @Volatile private var collecting = false
    /**
     * Insertion-ordered, so keys.first() is the earliest inserted key still present; only touched
     * inside synchronized(recent).
     */
    private val recent = LinkedHashMap<String, Long>()

    fun initialize(context: Context) {
        runCatching {
            // A null result from initializeApp is turned into a thrown error, so the failure path
            // logs only the exception class name.
            if (FirebaseApp.initializeApp(context.applicationContext) == null) error("Firebase configuration is unavailable")
            app = context.applicationContext
            createChannel(context.applicationContext)
            // Must come after app is set, because configure returns at once when app is null.
            configure(true)
        }.onFailure {
            Log.w("BrandFirebase", "Firebase initialization unavailable: ${it::class.java.simpleName}")
        }
    }

    private fun configure(enabled: Boolean) {
        val context = app ?: return
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled)
        FirebaseAnalytics.getInstance(context).setUserProperty("brand_id", BRAND_ID)
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(enabled)
            setCustomKey("brand_id", BRAND_ID)
            setCustomKey("package_name", context.packageName)
        }
        collecting = enabled
        // Messaging settings are left alone unless Play services report SUCCESS.
        if (pushAvailable(context)) {
            FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
            // The token arrives asynchronously, and rememberToken stores it when it does.
            if (enabled) FirebaseMessaging.getInstance().token
                .addOnSuccessListener { rememberToken(it) }
                .addOnFailureListener { Log.w("BrandFirebase", "Push registration unavailable: ${it::class.java.simpleName}") }
        }
    }

    /**
     * Any exception from the availability check counts as unavailable.
     */
    fun pushAvailable(context: Context): Boolean = runCatching {
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

    fun screen(name: String) {
        // Names must be 1 to 40 uppercase letters or underscores, so "HOME" is logged and "Home"
        // is silently dropped.
        if (!collecting || !name.matches(Regex("[A-Z_]{1,40}"))) return
        runCatching {
            FirebaseAnalytics.getInstance(app ?: return).logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW,
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
                    putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
                }
            )
        }
    }

    fun event(name: String, values: Map<String, String> = emptyMap()) {
        // Names must start with a lowercase letter and be 2 to 40 characters long, so "a" alone is
        // rejected.
        if (!collecting || !name.matches(Regex("[a-z][a-z0-9_]{1,39}"))) return
        runCatching {
            FirebaseAnalytics.getInstance(app ?: return).logEvent(name, Bundle().apply {
                telemetryFields(values).forEach { (key, value) -> putString(key, value) }
            })
        }
    }

    fun diagnostic(kind: String, severity: String, error: Throwable?, details: Map<String, String>) {
        val safeKinds = setOf(
            "PLAYBACK_ERROR", "VIDEO_STALL", "NETWORK_ERROR", "LIBRARY_ERROR", "LIBRARY_READY",
            "LIBRARY_SLOW", "UPDATE_ERROR", "APP_HANG", "PROCESS_EXIT", "MEMORY_PRESSURE",
            "AUTH_REVOKED", "USER_LOGOUT"
        )
        if (!collecting || kind !in safeKinds) return
        // kind and severity are added last, so they replace any same-named keys in details.
        val attributes = telemetryFields(details + mapOf("kind" to kind, "severity" to severity))
        // Drop repeats of the same report within a minute and keep at most 100 keys
        synchronized(recent) {
            // The parts are joined with no separator: kind "VIDEO_STALL", no engine and severity
            // "warn" give "VIDEO_STALLwarn".
            val key = "$kind${attributes["engine"].orEmpty()}$severity"
            val now = SystemClock.elapsedRealtime()
            // A missing entry counts as -60000, so a first report always passes. A report last
            // seen at 10000 and repeated at 50000 differs by 40000, which is under 60000, so the
            // repeat is dropped.
            if (now - (recent[key] ?: -60_000L) < 60_000L) return
            recent[key] = now
            while (recent.size > 100) recent.remove(recent.keys.first())
        }
        // event checks collecting and the name again, and "app_diagnostic" matches its pattern.
        event("app_diagnostic", attributes)
        if (severity in setOf("error", "fatal")) {
            runCatching {
                // The report carries only the kind and the error's class name, and keeps at most
                // the first 40 stack frames.
                val report = IllegalStateException("$kind: ${error?.javaClass?.simpleName ?: "reported_failure"}")
                if (error != null) report.stackTrace = error.stackTrace.take(40).toTypedArray()
                FirebaseCrashlytics.getInstance().apply {
                    // Keys are set before recordException so they are attached to this report.
                    attributes.forEach { (key, value) -> setCustomKey(key, value) }
                    recordException(report)
                }
            }
        }
    }

    fun rememberToken(token: String) {
        val context = app ?: return
        context.getSharedPreferences("firebase_state", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        // The token is saved even when collecting is off, but the topic subscription only happens
        // while collecting.
        if (collecting) FirebaseMessaging.getInstance().subscribeToTopic("brand_${BRAND_ID.replace('-', '_')}")
    }

    fun createChannel(context: Context) {
        // Notification channels exist only from API 26, so earlier versions do nothing here. The
        // channel name is the app label followed by " updates".
        if (Build.VERSION.SDK_INT >= 26) context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, context.applicationInfo.loadLabel(context.packageManager).let { "$it updates" }, NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun enableQaCollection() {
        check(false)
    }
}
