/*
 * Holds a list of TmdbVideo entries, empty when none are given.
 */
package com.obreza.app

data class TmdbVideos(
    val results: List<TmdbVideo> = emptyList(),
)
