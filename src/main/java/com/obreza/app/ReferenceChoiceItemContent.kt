/*
 * Renders one row of a lazy list of string options. The row is marked selected when its index
 * equals selected. Its click action is remembered per onSelect and index, and reports that index
 * back to onSelect.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class ReferenceChoiceItemContent(
    private val items: List<String>,
    private val selected: Int,
    private val initial: Int,
    private val focus: FocusRequester,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        val isSelected = index == selected
        // Only the row at initial carries the focus requester; if initial is outside items, no row
        // does.
        val modifier = if (index == initial) Modifier.focusRequester(focus) else Modifier
        // The click action is rebuilt when onSelect or index changes. A stale action would report
        // the wrong index.
        val onClick = remember(onSelect, index) { ReferenceChoiceSelectAction(onSelect, index) }
        ReferenceOption(option, isSelected, modifier, onClick)
    }
}
