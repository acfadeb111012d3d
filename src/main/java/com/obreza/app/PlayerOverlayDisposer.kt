/*
 * Undoes the player overlay's window changes when its Compose effect is disposed: clears the
 * playback screen-awake flag, restores saved brightness and, from Android P, cutout mode, then
 * hides system bars.
 */
package com.obreza.app

import android.app.Activity
import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class PlayerOverlayDisposer(
    private val activity: Activity,
    private val window: Window?,
    private val originalWindowBrightness: Float,
    private val originalCutoutMode: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        updatePlaybackScreenAwake(activity, false)
        window?.let {
            // Reassigning the attributes, not just mutating them, is what makes the window apply
            // the changes.
            it.attributes = it.attributes.apply {
                screenBrightness = originalWindowBrightness
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // A null saved mode leaves the current cutout mode unchanged.
                    originalCutoutMode?.let { mode -> layoutInDisplayCutoutMode = mode }
                }
            }
            it.hideAppSystemBars()
        }
    }
}
