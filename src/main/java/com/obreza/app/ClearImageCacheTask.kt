package com.obreza.app

import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearImageCache(activity: MainActivity) {
    // Failures while clearing are ignored; the toast is shown either way.
    runCatching {
        // Either cache may be null when not configured, and the safe calls then skip it.
        Coil.imageLoader(activity).memoryCache?.clear()
        Coil.imageLoader(activity).diskCache?.clear()
    }

    withContext(Dispatchers.Main) {
        showImageCacheClearedToast(activity)
    }
}
