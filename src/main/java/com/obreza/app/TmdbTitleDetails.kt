/*
 * Groups optional title details; every field defaults to null or an empty list, so any may be
 * omitted.
 */
package com.obreza.app

data class TmdbTitleDetails(
    val runtime: Int? = null,
    val genres: List<TmdbGenre> = emptyList(),
    val created_by: List<TmdbCreator> = emptyList(),
    val credits: TmdbCreditsResponse? = null,
    val videos: TmdbVideos? = null,
)
