/*
 * Fits a per-item span function to the grid's index-based form by looking up the item at the index
 * and passing the scope through.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ReferenceGridSpan(
    private val span: LazyGridItemSpanScope.(Int, SettingsMenuItem) -> GridItemSpan,
    private val items: List<SettingsMenuItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
