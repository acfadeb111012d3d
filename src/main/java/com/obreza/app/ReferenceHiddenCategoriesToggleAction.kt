/*
 * Sends onChange a new set with the category name removed if present, otherwise added; hidden
 * stays unchanged.
 */
package com.obreza.app

internal class ReferenceHiddenCategoriesToggleAction(
    private val onChange: (Set<String>) -> Unit,
    private val hidden: Set<String>,
    private val category: ChannelCategory,
) : () -> Unit {
    override fun invoke() {
        onChange(
            if (category.name in hidden) hidden - category.name else hidden + category.name
        )
    }
}
