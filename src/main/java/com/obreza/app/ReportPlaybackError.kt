/*
 * Sets a fixed playback failure message, then sends a diagnostics action with the version code,
 * the OS release cut to 20 characters, and the error event.
 */
package com.obreza.app

import android.os.Build
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun reportPlaybackError(client: PlatformEnrollmentClient, error: MutableState<String?>) {
    error.value = "Playback failed. Refresh the library or contact your provider."
    // Any failure of the report is discarded, leaving the message above as the only visible
    // result.
    runCatching {
        client.action("diagnostics", JsonObject().apply {
            addProperty("versionCode", 11)
            addProperty("osVersion", "Android ${Build.VERSION.RELEASE.take(20)}")
            addProperty("eventCode", "PLAYBACK_ERROR")
            addProperty("playerState", "error")
        })
    }
}
