package com.obreza.app

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * TABLET and MOBILE are split at smallest width 600dp.
 */
enum class DeviceProfile {
    TV,
    MOBILE,
    TABLET
}

/** The active device mode; defaults to AUTO. */
val LocalDeviceMode = staticCompositionLocalOf { DeviceMode.AUTO }

@Composable
fun rememberDeviceProfile(): DeviceProfile {
    val context = LocalContext.current
    val mode = LocalDeviceMode.current
    // Detection reruns only when context or mode changes, not on every configuration change.
    return remember(context, mode) { DeviceProfileDetector.detect(context, mode) }
}

/** Whether the current window is short (under 500dp) or narrow (under 600dp). */
@Composable
fun isCompactScreen(): Boolean {
    val configuration = LocalConfiguration.current
    // Uses the current window size, so rotation or split-screen can change this result.
    return configuration.screenHeightDp < 500 || configuration.screenWidthDp < 600
}

/** Whether the current window is portrait. */
@Composable
fun isPortrait(): Boolean =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
