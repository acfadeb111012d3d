package com.obreza.app

/** Returns the adjacent category-grid page when the focused index sits on the grid edge in the given direction, otherwise null. */
fun categoryEdgePage(page: Int, totalPages: Int, index: Int, visibleCount: Int, right: Boolean, columns: Int = 4): Int? {
    if (index !in 0 until visibleCount) return null
    // On a short last row the last visible item is the right edge. With 4 columns and 6 visible,
    // index 5 qualifies.
    val atEdge = if (right) index == minOf(index / columns * columns + columns - 1, visibleCount - 1) else index % columns == 0
    val target = page + if (right) 1 else -1
    return target.takeIf { atEdge && it in 0 until totalPages }
}
