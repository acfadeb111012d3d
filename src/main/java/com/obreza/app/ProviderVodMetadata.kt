/*
 * Display metadata for a title, nesting the same structure per episode under string keys.
 */
package com.obreza.app

data class ProviderVodMetadata(
    val poster: String?,
    val backdrop: String?,
    val overview: String?,
    val year: String?,
    val rating: Double?,
    val facts: TmdbTitleDetails,
    val episodes: Map<String, ProviderVodMetadata> = emptyMap(),
)
