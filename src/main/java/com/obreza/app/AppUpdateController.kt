/*
 * A view model runs the app update flow as a state machine held in a Compose-observable
 * AppUpdateState. check asks the server for the latest version and picks a stage. download fetches
 * the package and then calls install, which either opens the unknown-sources settings screen or
 * verifies the file and hands it to the system installer. resumed re-enters the flow when the
 * screen returns. Coroutines resume on a main-thread scope, and downloadGeneration lets pause
 * invalidate a running download.
 */
package com.obreza.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns update checks, downloads, and installer handoff. */
class AppUpdateController(application: Application) : AndroidViewModel(application) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate keeps
     * state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var checking = false
    /**
     * Bumped by every download and pause; a download job writes state only while its captured
     * generation still equals this value.
     */
    private var downloadGeneration = 0
    private var downloadJob: Job? = null
    /**
     * Kept across checks only while the server reports the same update; cleared when the app is
     * current or the target changes.
     */
    private var apk: File? = null

    var state by mutableStateOf(AppUpdateState())
        private set

    private val context: Application
        get() = getApplication()

    @Suppress("DEPRECATION")
    private fun currentVersion(): Long = context.packageManager.getPackageInfo(context.packageName, 0)
        .let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() }

    fun check(manual: Boolean = false) {
        // A running download is left alone; a manual check only brings the update UI to the front.
        if (state.stage == UpdateStage.DOWNLOADING) {
            if (manual) state = state.copy(visible = true)
            return
        }
        // A manual call during an in-flight check only shows the spinner; the running check
        // delivers the result.
        if (checking) {
            if (manual) state = state.copy(visible = true, stage = UpdateStage.CHECKING)
            return
        }
        checking = true
        if (manual) state = state.copy(visible = true, stage = UpdateStage.CHECKING, message = null)
        scope.launch {
            try {
                // The network call runs on IO to keep the main thread free.
                val response = withContext(Dispatchers.IO) { RetrofitClient.instance.checkAppUpdate() }
                val update = response.data
                // error throws IllegalStateException, which the generic handler below catches, so
                // the user sees that handler's message instead.
                if (!response.success || update == null) {
                    error("Could not check for updates. Please retry.")
                }
                // Example: server latest 42, installed 42 gives CURRENT and a fresh state,
                // dropping any earlier update and progress.
                if (update.latestVersionCode <= currentVersion()) {
                    apk = null
                    state = AppUpdateState(visible = manual, stage = UpdateStage.CURRENT)
                    return@launch
                }
                // A different target discards the cached file, so a package for an older update
                // can never reach READY.
                val sameTarget = state.update == update
                if (!sameTarget) apk = null
                val restored = withContext(Dispatchers.IO) { savedUpdateProgress(context, update) }
                // Checked in order: a cached file gives READY; otherwise saved partial bytes, for
                // example 3 MB, give PAUSED so the UI offers resume.
                val stage = when {
                    sameTarget && apk?.exists() == true -> UpdateStage.READY
                    restored.downloaded > 0L -> UpdateStage.PAUSED
                    else -> UpdateStage.AVAILABLE
                }
                // Visibility only grows here: a mandatory update forces the UI open, and an
                // automatic check never hides it.
                state = state.copy(
                    visible = manual || update.isMandatory || state.visible,
                    stage = stage,
                    update = update,
                    progress = restored,
                    message = null
                )
            } catch (error: CancellationException) {
                // Cancellation propagates without touching the state.
                throw error
            } catch (error: Exception) {
                // A failed automatic check stays silent while the UI is hidden.
                if (manual || state.visible) {
                    state = state.copy(
                        stage = UpdateStage.FAILED,
                        message = "Unable to check for updates. Check your connection and retry."
                    )
                }
            } finally {
                checking = false
            }
        }
    }

    fun dismiss() {
        if (!state.required && !state.busy) state = state.copy(visible = false)
    }

    fun download() {
        // With no known update, download falls back to a manual check.
        val target = state.update ?: run {
            check(manual = true)
            return
        }
        if (state.busy) return
        val generation = ++downloadGeneration
        AppTelemetry.event("update_download", mapOf("stage" to if (state.progress.downloaded > 0L) "resume" else "start", "target_version" to target.latestVersionCode.toString()))
        state = state.copy(stage = UpdateStage.DOWNLOADING, message = null)
        downloadJob = scope.launch {
            try {
                // The callback relaunches on the scope so the write lands on the main thread. The
                // guard drops late progress after a pause or a newer download.
                val file = downloadAppUpdate(context, target) { progress ->
                    scope.launch {
                        if (generation == downloadGeneration && state.stage == UpdateStage.DOWNLOADING) {
                            state = state.copy(progress = progress)
                        }
                    }
                }
                // A cancel arriving just as the download returns goes to the cancellation branch
                // rather than marking READY.
                ensureActive()
                if (generation != downloadGeneration) return@launch
                apk = file
                AppTelemetry.event("update_download", mapOf("stage" to "verified", "target_version" to target.latestVersionCode.toString()))
                state = state.copy(stage = UpdateStage.READY)
                install()
            } catch (error: CancellationException) {
                // After pause the generation has already moved on, so this write is skipped and
                // pause's own PAUSED stands.
                if (generation == downloadGeneration) state = state.copy(stage = UpdateStage.PAUSED)
                throw error
            } catch (error: Exception) {
                AppDiagnostics.record("UPDATE_ERROR", "error", "Update download or verification failed", error)
                // Progress is reloaded from disk so a resume starts from what was actually saved.
                val restored = withContext(Dispatchers.IO) { savedUpdateProgress(context, target) }
                if (generation == downloadGeneration) {
                    state = state.copy(stage = UpdateStage.FAILED, progress = restored, message = error.message ?: "Download interrupted. Resume to continue.")
                }
            } finally {
                // The reference is cleared only if no newer job has replaced it.
                if (generation == downloadGeneration) downloadJob = null
            }
        }
    }

    fun pause() {
        if (state.stage != UpdateStage.DOWNLOADING) return
        AppTelemetry.event("update_download", mapOf("stage" to "paused"))
        // Bumping the generation keeps the cancelled job from writing state over a newer download.
        downloadGeneration += 1
        downloadJob?.cancel()
        downloadJob = null
        state = state.copy(stage = UpdateStage.PAUSED, message = null)
    }

    fun install() {
        // A missing file sends the flow back through download, which checks first if no update is
        // known.
        val file = apk?.takeIf { it.exists() } ?: run {
            download()
            return
        }
        try {
            // On API 26+ the app needs per-app install permission; the PERMISSION stage lets
            // resumed continue once the user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                state = state.copy(stage = UpdateStage.PERMISSION)
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            }
            val expected = state.update ?: return
            // A verification failure lands in the catch below and shows the installer failure
            // message.
            verifyUpdateApk(context, file, expected)
            openUpdateInstaller(context, file)
            state = state.copy(stage = UpdateStage.INSTALLER, message = null)
        } catch (error: Exception) {
            AppDiagnostics.record("UPDATE_ERROR", "error", "Could not open Android installer", error)
            state = state.copy(stage = UpdateStage.FAILED, message = "Could not open the Android installer. Please retry.")
        }
    }

    fun resumed() {
        if (state.stage == UpdateStage.PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.canRequestPackageInstalls()) {
                state = state.copy(stage = UpdateStage.READY)
            }
        }
        // Install handoff stages are not rechecked, so returning from settings or the installer
        // keeps the ready file.
        if (state.stage !in setOf(UpdateStage.PERMISSION, UpdateStage.INSTALLER, UpdateStage.READY)) check()
    }

    override fun onCleared() {
        // Cancelling the scope also cancels a running download, whose cancellation branch may
        // record PAUSED.
        scope.cancel()
    }
}
