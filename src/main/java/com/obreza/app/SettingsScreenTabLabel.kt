/*
 * Draws a settings tab's title, localized through the given strings, as small padded text. Only
 * the font weight marks the selected tab: it is bold, while unselected tabs use medium weight at
 * the same size and padding.
 */
package com.obreza.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class SettingsScreenTabLabel(
    private val tab: SettingsTab,
    private val strings: AppStrings,
    private val isSelected: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
    ) {
        Text(
            text = tab.localizedTitle(strings),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
