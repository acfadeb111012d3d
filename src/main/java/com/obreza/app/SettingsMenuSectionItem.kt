/*
 * Draws the menu section at a list index as a section card. It forwards the mobile layout flag and
 * the callback that receives the chosen menu action.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SettingsMenuSectionItem(
    private val items: List<SettingsMenuSectionData>,
    private val isMobile: Boolean,
    private val onSelect: (SettingsMenuAction) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val section: SettingsMenuSectionData = items.get(index)
        SettingsMenuSectionCard(
            section = section,
            isMobile = isMobile,
            onSelect = onSelect,
        )
    }
}
