/*
 * Pairs a Long `at` value with a list of catalog entries.
 */
package com.obreza.app

internal data class CachedCatalog(
    val at: Long,
    val items: List<CatalogEntry>
)
