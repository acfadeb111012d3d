/*
 * Semantics block that marks a category tab selected when its index equals the shared
 * categoryIndex value, for example tab 2 while the state holds 2.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

private class CategoryTabSelected(
    private val index: Int,
    private val categoryIndex: MutableIntState,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = index == categoryIndex.intValue
    }
}
