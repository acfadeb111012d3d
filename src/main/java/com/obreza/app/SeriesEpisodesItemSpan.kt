/*
 * Turns a per-item span function into the (scope, index) form a lazy grid calls, fetching the
 * episode from items by index.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class SeriesEpisodesItemSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(index, items[index])
}
