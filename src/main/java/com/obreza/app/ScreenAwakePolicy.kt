/*
 * Manages the window's keep-screen-on flag in two ways. keepForegroundDisplayAwake ties the flag
 * to an activity's lifecycle. updatePlaybackScreenAwake sets or clears it from playback state, but
 * leaves ForegroundScreenAwakeOwner activities alone.
 */
package com.obreza.app

import android.app.Activity
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal fun keepForegroundDisplayAwake(
    activity: Activity,
    lifecycle: Lifecycle,
) {
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    lifecycle.addObserver(
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // The flag is cleared once the activity stops or is destroyed, so a hidden
                // activity does not hold the screen on. ON_START sets it again.
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else -> Unit
            }
        },
    )
}

internal fun updatePlaybackScreenAwake(
    activity: Activity?,
    playing: Boolean,
) {
    // For ForegroundScreenAwakeOwner activities the flag is left untouched, so pausing playback
    // does not clear it.
    if (activity == null || activity is ForegroundScreenAwakeOwner) return
    if (playing) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
