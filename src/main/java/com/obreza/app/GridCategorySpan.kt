/*
 * Adapts a span function that needs the item to the grid's (scope, index) signature. It reads
 * items[i] before each call, so an index outside the list throws.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridCategorySpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        return span(scope, i, items[i])
    }
}
