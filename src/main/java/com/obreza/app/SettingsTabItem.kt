/*
 * Renders one settings tab inside a lazy list as a clickable TV surface row holding an icon and a
 * localized title. Selection comes from comparing the tab with selectedTab. A click passes the tab
 * to onSelected, so the caller must update selectedTab for the change to show after recomposition.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
internal fun LazyItemScope.settingsTabItem(
    tab: SettingsTab,
    selectedTab: SettingsTab,
    strings: AppStrings,
    onSelected: (SettingsTab) -> Unit,
) {
    // Equality with selectedTab drives the unfocused container colour, the content colour and the
    // bold title below, so a matching tab looks selected.
    val selected = tab == selectedTab

    Surface(
        onClick = { onSelected(tab) },
        modifier = Modifier.width(156.dp),
        shape = ClickableSurfaceDefaults.shape(
            shape = RoundedCornerShape(8.dp),
        ),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0xFF62676B) else Color.Transparent,
            contentColor = if (selected) Color.White else Color(0xFFB6B6B6),
            focusedContainerColor = Color(0xFF62676B),
            focusedContentColor = Color.White,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = settingsTabIcon(tab),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 10.dp)
                    .size(20.dp),
                tint = homeIcon,
            )
            Text(
                text = tab.localizedTitle(strings),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
