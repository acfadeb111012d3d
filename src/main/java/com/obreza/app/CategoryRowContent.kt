/*
 * Renders one category row in a lazy list from a raw list and an index, showing its name, an item
 * count and an active highlight. A CategorySelectAction is attached as the click handler, so
 * tapping the row selects the category or parks it as pending behind parental control.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

class CategoryRowContent(
    private val items: List<*>,
    private val type: VideoType,
    private val itemHeight: Dp,
    private val parentalEnabled: Boolean,
    private val categoryNameState: MutableState<String>,
    private val selectedUrlState: MutableState<String?>,
    private val unlockedCategoryState: MutableState<String>,
    private val pendingCategoryState: MutableState<ChannelCategory?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry in items must be a ChannelCategory, or the cast throws ClassCastException.
        val cat = items[i] as ChannelCategory
        // Series categories report seriesTitleCount(); every other type counts the raw channels
        // list.
        val count = if (type == VideoType.SERIES) cat.seriesTitleCount() else cat.channels.size
        // Highlighting compares names only, so two categories with the same name are both shown as
        // active.
        val isActive = categoryNameState.value == cat.name
        // The remembered handler is rebuilt only when these four keys change; swapping in new
        // unlocked or pending state objects keeps the old handler.
        val onClick = remember(parentalEnabled, cat, categoryNameState, selectedUrlState) {
            CategorySelectAction(
                parentalEnabled = parentalEnabled,
                cat = cat,
                unlockedCategoryState = unlockedCategoryState,
                pendingCategoryState = pendingCategoryState,
                categoryNameState = categoryNameState,
                selectedUrlState = selectedUrlState,
            )
        }
        ListCategoryRow(cat.name, count, isActive, itemHeight, onClick)
    }
}
