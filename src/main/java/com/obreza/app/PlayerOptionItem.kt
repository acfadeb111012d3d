/*
 * Draws one row of a lazy list of player options as a full-width PlayerOption. The row's label is
 * the pair's first value, and clicking it runs the pair's second value.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp

import kotlin.Pair

private class PlayerOptionItem(
    private val items: List<Pair<String, () -> Unit>>,
    private val scale: Dp,
    private val panelFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the row at index 0 gets panelFocus attached, so requesting that focus lands on the
        // first option.
        PlayerOption(
            label = item.first,
            scale = scale,
            modifier = Modifier.fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(panelFocus) else Modifier),
            onClick = item.second,
        )
    }
}
