/*
 * Renders the grid item at index as a category card. The item is cast to ChannelCategory, so any
 * other type in items throws.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MobileGroupSelectionItemContent(
    private val items: List<Any>,
    private val onCategorySelected: (ChannelCategory?) -> Unit,
) {

    @Composable
    public operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val category = items[index] as ChannelCategory
        MobileCategoryCard(
            category = category,
            onClick = remember(onCategorySelected, category) {
                MobileGroupSelectionCategoryClick(onCategorySelected, category)
            })
    }
}
