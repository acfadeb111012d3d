/*
 * A DisposableEffect result that, when disposed, calls updatePlaybackScreenAwake with false for
 * the given activity.
 */
package com.obreza.app

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackScreenAwakeEffect(
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        updatePlaybackScreenAwake(activity, false)
    }
}
