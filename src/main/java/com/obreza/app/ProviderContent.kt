/*
 * An immutable value for one provider item: its ids, its playable stream URL, and nullable
 * descriptive, series and catch-up fields.
 */
package com.obreza.app

data class ProviderContent(
    val id: String,
    val type: String,
    val title: String,
    val category: String?,
    val streamUrl: String,
    val description: String?,
    val year: String?,
    val genre: String?,
    val artwork: String?,
    val backdrop: String?,
    val seriesName: String?,
    val season: Int?,
    val episode: Int?,
    val catchupDays: Int?,
    val director: String?,
    val cast: String?
)
