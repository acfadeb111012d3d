/*
 * Defines the browse filter and sort options, each with a display label.
 */
package com.obreza.app

enum class BrowseFilter(val label: String) {
    ALL("All"),
    A_TO_Z("A – Z"),
    Z_TO_A("Z – A"),
    FAVORITES("Favorites")
}
