package com.obreza.app

/**
 * TMDB image URLs: a path starting with '/' gets the image base for the size; full URLs pass through.
 */
object TmdbClient {
    fun getImageUrl(path: String?, size: String) = path?.let { if (it.startsWith('/')) "https://image.tmdb.org/t/p/$size$it" else it }
}
