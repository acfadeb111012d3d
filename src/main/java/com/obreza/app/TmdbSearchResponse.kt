/*
 * Wraps one search result as a list of TmdbMovie entries.
 */
package com.obreza.app

data class TmdbSearchResponse(
    val results: List<TmdbMovie>,
)
