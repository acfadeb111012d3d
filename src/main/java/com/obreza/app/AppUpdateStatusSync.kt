/*
 * Turns an update state into status text. A failed or current stage sets fixed text; any other
 * stage names the available version if one is known, or else reports that no check has been made
 * yet.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal fun updateAppUpdateStatus(
    updateState: AppUpdateState,
    appUpdateStatus: MutableState<String>
) {
    MainActivity.setAppUpdateStatus(appUpdateStatus, when (updateState.stage) {
        UpdateStage.FAILED -> "Update check or download failed"
        UpdateStage.CURRENT -> "Up to date"
        else -> updateState.update?.let { "Update available: ${it.latestVersionName}" } ?: "Not checked yet"
    })
}
