/*
 * Empties Coil's memory and disk image caches, ignoring any failure, then shows a confirmation
 * toast on the main thread.
 */
package com.obreza.app

import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.clearImageCaches() {
    runCatching {
        val loader = Coil.imageLoader(this)
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }
    withContext(Dispatchers.Main) {
        showImageCacheClearedToast(this@clearImageCaches)
    }
}
