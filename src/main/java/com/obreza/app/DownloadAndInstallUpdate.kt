/*
 * Runs a tenant app update from a manifest. It downloads the update named in the manifest, writing
 * progress text into updateProgress, and opens the installer only when this app may install
 * packages. busy and error are set at the start. busy and updateProgress are reset in finally,
 * whatever the outcome.
 */
package com.obreza.app

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.CancellationException

suspend fun downloadAndInstallUpdate(context: Context, manifest: JsonObject, busy: MutableState<Boolean>, error: MutableState<String>, updateProgress: MutableState<String>) {
    busy.value = true
    error.value = ""
    try {
        // A null percent shows the generic text, and a percent of 42 shows "Downloading 42%".
        val update = downloadTenantUpdate(context, manifest) { progress ->
            updateProgress.value = progress.percent?.let { "Downloading ${it}%" } ?: "Downloading update…"
        }
        // Before Android O the check passes without asking the package manager.
        if (tenantUpdateInstallAllowed(context)) {
            openUpdateInstaller(context, update)
        } else {
            error.value = "Allow updates from this app, then tap Download verified update again."
        }
    } catch (ex: Exception) {
        // Coroutine cancellation is rethrown so the caller's scope stops, and other failures
        // become text.
        if (ex is CancellationException) throw ex
        error.value = message(ex)
    } finally {
        busy.value = false
        updateProgress.value = ""
    }
}

// The manifest's update entry, read as TenantApiService.checkAppUpdate reads it; downloaded and verified like any update.
private suspend fun downloadTenantUpdate(context: Context, manifest: JsonObject, onProgress: (UpdateProgress) -> Unit): File {
    val update = manifest.getAsJsonObject("update")
    // A missing key or a value of the wrong type in the update object throws here and ends up in
    // error.
    return downloadAppUpdate(context, AppUpdateInfo(update["versionCode"].asInt, update["versionName"].asString, update["url"].asString, update["releaseNotes"].asString, sha256 = update["sha256"].asString, bytes = update["bytes"].asLong), onProgress)
}

private fun tenantUpdateInstallAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

/** The text shown for a failed step: the failure's own message, else a generic retry hint. */
internal fun message(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Please try again."
