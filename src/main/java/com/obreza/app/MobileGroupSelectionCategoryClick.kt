/*
 * Binds one category to the selection callback, so a no-argument click reports that category.
 */
package com.obreza.app

internal class MobileGroupSelectionCategoryClick(
    private val onCategorySelected: (ChannelCategory?) -> Unit,
    private val category: ChannelCategory
) : Function0<Unit> {
    override fun invoke() {
        onCategorySelected(category)
    }
}
