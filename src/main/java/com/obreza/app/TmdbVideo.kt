/*
 * Describes one video by key, site and type; official defaults to false.
 */
package com.obreza.app

data class TmdbVideo(
    val key: String,
    val site: String,
    val type: String,
    val official: Boolean = false,
)
