package com.obreza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

suspend fun downloadAndInstallUpdate(context: Context, manifest: JsonObject, busy: MutableState<Boolean>, error: MutableState<String>, updateProgress: MutableState<String>) {
    busy.value = true
    error.value = ""
    try {
        // A null percent means the size is unknown, so a generic message replaces the percentage.
        val update = downloadTenantUpdate(context, manifest) { progress ->
            updateProgress.value = progress.percent?.let { "Downloading ${it}%" } ?: "Downloading update…"
        }
        if (tenantUpdateInstallAllowed(context)) {
            openUpdateInstaller(context, update)
        } else {
            error.value = "Allow updates from this app, then tap Download verified update again."
        }
    } catch (ex: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (ex is CancellationException) throw ex
        error.value = message(ex)
    } finally {
        // Runs on success, failure and cancellation, so the busy flag and progress text are always
        // cleared.
        busy.value = false
        updateProgress.value = ""
    }
}
