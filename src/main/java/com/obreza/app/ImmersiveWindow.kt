/*
 * Makes a window draw edge to edge and hides both system bars, which a swipe brings back only for
 * a moment.
 */
package com.obreza.app

import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun Window.hideAppSystemBars() {
    // With this off, content lays out under the bars instead of leaving gaps where they were.
    WindowCompat.setDecorFitsSystemWindows(this, false)
    WindowInsetsControllerCompat(this, decorView).also { controller ->
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
