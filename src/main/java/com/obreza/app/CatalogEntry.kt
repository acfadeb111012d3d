/*
 * Holds a catalog item's id and name with its non-null provider metadata.
 */
package com.obreza.app

internal data class CatalogEntry(
    val id: String,
    val name: String,
    val metadata: ProviderVodMetadata
)
