/*
 * Records the screen in diagnostics, picks an orientation from the device profile, the screen name
 * and tenant mode, then hides the system bars.
 */
package com.obreza.app

import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState

suspend fun applyScreenSetup(
    currentScreen: String,
    activity: MainActivity,
    appSettingsState: MutableState<AppSettings>
) {
    AppDiagnostics.screen(currentScreen)

    // TV, the player and the tenant login screens stay in landscape
    val allowsAnyOrientation =
        DeviceProfileDetector.detect(
            activity,
            appSettingsState.value.deviceMode
        ) != DeviceProfile.TV && currentScreen != "PLAYER" &&
                (
                        !TenantRuntime.enabled ||
                                currentScreen !in listOf("SPLASH", "ACTIVATION", "PLAYLIST_LOGIN")
                        )

    activity.requestedOrientation =
        if (allowsAnyOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            // Sensor landscape still follows the sensor between both landscape directions; for
            // example, a phone on "ACTIVATION" with tenant mode enabled ends up here.
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

    val window = activity.window

    window.hideAppSystemBars()
}
