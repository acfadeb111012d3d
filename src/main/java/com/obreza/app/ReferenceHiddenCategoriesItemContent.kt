/*
 * Renders one category row of a lazy list. The row shows as checked when the category's name is in
 * hidden, and only the first row carries the focus requester.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class ReferenceHiddenCategoriesItemContent(
    private val items: List<ChannelCategory>,
    private val hidden: Set<String>,
    private val focus: FocusRequester,
    private val onChange: (Set<String>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val name = category.name
        val isHidden = category.name in hidden
        val modifier = if (index == 0) Modifier.focusRequester(focus) else Modifier
        // Keyed on hidden as well, so clicks toggle against the current set, not a stale one.
        val onClick = remember(onChange, hidden, category) { ReferenceHiddenCategoriesToggleAction(onChange, hidden, category) }
        ReferenceOption(name, isHidden, modifier, onClick)
    }
}
