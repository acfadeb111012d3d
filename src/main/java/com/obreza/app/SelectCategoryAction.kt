/*
 * Click action that selects a category tab by writing its index into the shared categoryIndex
 * state.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState

private class SelectCategoryAction(
    private val index: Int,
    private val categoryIndex: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        categoryIndex.intValue = index
    }
}
