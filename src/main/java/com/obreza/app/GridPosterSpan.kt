/*
 * Adapts the span callback, which also wants the channel, to the index-only span signature; the
 * channel comes from items at that index.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridPosterSpan(
    private val span: (LazyGridItemSpanScope, Int, Channel) -> GridItemSpan,
    private val items: List<Channel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int
    ): GridItemSpan {
        return span(scope, i, items[i])
    }
}
