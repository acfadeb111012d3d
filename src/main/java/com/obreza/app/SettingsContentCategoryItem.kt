/*
 * Renders one lazy-list category row as a hidden/visible toggle, looking up the item by index in
 * the captured list. A click never changes settings in place. It builds a new settings value with
 * the category's name added to or removed from the hidden set for the given type, then passes that
 * value to the callback.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Row that toggles whether a category is hidden.
class SettingsContentCategoryItem(
    private val items: List<ChannelCategory>,
    private val appSettings: AppSettings,
    private val type: VideoType,
    private val onSettingsChanged: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category: ChannelCategory = items.get(index)
        // Matching is by name, so categories that share a name show and toggle together.
        val isHidden = appSettings.hiddenCategories(type).contains(category.name)
        SettingToggleRow(
            title = category.name,
            checked = isHidden,
            checkedLabel = "Hidden",
            uncheckedLabel = "Visible",
            onToggle = remember(
                appSettings,
                type,
                isHidden,
                onSettingsChanged,
                category,
            ) {
                {
                    val hidden = appSettings.hiddenCategories(type)
                    onSettingsChanged(
                        appSettings.withHiddenCategories(
                            type,
                            if (isHidden) hidden - category.name else hidden + category.name,
                        ),
                    )
                }
            },
        )
    }
}
