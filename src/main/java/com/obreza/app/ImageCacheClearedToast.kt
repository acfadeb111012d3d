/*
 * Shows a short toast confirming that image and logo caches were cleared.
 */
package com.obreza.app

import android.widget.Toast

fun showImageCacheClearedToast(activity: MainActivity) {
    Toast.makeText(activity, "Image and logo cache cleared", Toast.LENGTH_SHORT).show()
}
