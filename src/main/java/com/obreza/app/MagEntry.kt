/*
 * Holds one immutable catalog record, with value equality and copy because it is a data class.
 */
package com.obreza.app

/**
 * Only id, type, name and category must be given; every other field defaults to empty, null, zero
 * or false.
 */
data class MagEntry(
    val id: String,
    val type: String,
    val name: String,
    val category: String,
    val cmd: String = "",
    val image: String? = null,
    val overview: String? = null,
    val year: String? = null,
    val genres: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val archiveDays: Int = 0,
    // series metadata
    val seriesTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val container: Boolean = false,
    val movieId: String? = null,
    val seasonId: String? = null,
)
