/*
 * Maps a DeviceMode to a DeviceProfile, reading the saved preference when no mode is passed. TV
 * and TOUCH are forced choices. AUTO looks for TV signals before it falls back to screen width.
 */
package com.obreza.app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object DeviceProfileDetector {

    fun detect(
        context: Context,
        mode: DeviceMode = AppPreferences(context).load().deviceMode
    ): DeviceProfile {
        return when (mode) {
            DeviceMode.TV -> DeviceProfile.TV
            DeviceMode.TOUCH -> {
                // The tablet threshold is a smallest width of 600dp; for example, 411 gives MOBILE
                // and 800 gives TABLET.
                val sw = context.resources.configuration.smallestScreenWidthDp
                if (sw >= 600) DeviceProfile.TABLET else DeviceProfile.MOBILE
            }
            DeviceMode.AUTO -> {
                val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val pm = context.packageManager
                // Any one signal makes the device a TV: the television UI mode, the leanback
                // feature, or having no touchscreen.
                val isTv = (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                if (isTv) {
                    DeviceProfile.TV
                } else {
                    val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
                    if (smallestWidthDp >= 600) DeviceProfile.TABLET else DeviceProfile.MOBILE
                }
            }
        }
    }
}
