/*
 * Adapts a span function that needs the channel to the index-based span callback a lazy grid
 * takes, looking the channel up by index.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ReferenceLiveItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
