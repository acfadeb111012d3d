/*
 * Shows a short toast confirming that watch history was cleared.
 */
package com.obreza.app

import android.widget.Toast

fun showWatchHistoryClearedToast(activity: MainActivity) {
    Toast.makeText(activity, "Watch history cleared", Toast.LENGTH_SHORT).show()
}
