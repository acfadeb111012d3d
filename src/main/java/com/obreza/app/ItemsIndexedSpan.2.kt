package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsIndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, @JvmSuppressWildcards Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the item at index to span, so spans can depend on the item; an index outside items
     * throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span.invoke(scope, index, items[index])
}
