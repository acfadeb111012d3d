/*
 * Shows a short toast saying the image and logo cache was cleared.
 */
package com.obreza.app

import android.widget.Toast

suspend fun showCacheClearedMessage(activity: MainActivity) {
    Toast.makeText(
        activity,
        "Image and logo cache cleared",
        Toast.LENGTH_SHORT
    ).show()
}
