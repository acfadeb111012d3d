/*
 * Pairs a Long `at` value with nullable provider VOD metadata.
 */
package com.obreza.app

internal data class CachedMetadata(
    val at: Long,
    val data: ProviderVodMetadata?
)
