/*
 * Selects a category on tap, unless parental control is on and the category is adult but not the
 * unlocked one. In that case the category is stored as pending and nothing is selected.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class CategorySelectAction(
    private val parentalEnabled: Boolean,
    private val cat: ChannelCategory,
    private val unlockedCategoryState: MutableState<String>,
    private val pendingCategoryState: MutableState<ChannelCategory?>,
    private val categoryNameState: MutableState<String>,
    private val selectedUrlState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A locked adult category is held as pending instead of being opened
        if (parentalEnabled && cat.isAdultCategory() && unlockedCategoryState.value != cat.name) {
            pendingCategoryState.value = cat
        } else {
            categoryNameState.value = cat.name
            // Opening a category always resets the selected stream URL to null.
            selectedUrlState.value = null
        }
    }
}
