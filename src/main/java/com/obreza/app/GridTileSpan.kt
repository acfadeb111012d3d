/*
 * Supplies each grid cell's span by looking up the channel at index i and forwarding scope, index
 * and channel to span.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridTileSpan(
    private val span: (LazyGridItemSpanScope, Int, Channel) -> GridItemSpan,
    private val items: List<Channel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        return span(scope, i, items[i])
    }
}
