/*
 * Turns an item-based span function, declared with a LazyGridItemSpanScope receiver, into one
 * taking scope and index. The scope is passed as the receiver, along with the item at that index.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MobileGroupSelectionItemSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>
    ) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    public override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
