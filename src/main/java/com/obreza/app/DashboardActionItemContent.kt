/*
 * Renders one dashboard action from an icon, title and click triple.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private class DashboardActionItemContent(
    private val items: List<Triple<ImageVector, String, () -> Unit>>,
    private val favoritesCount: Int
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val (icon, title, onClick) = items[index]
        MobileLandscapeAction(
            icon,
            title,
            if (title == "Favorites") favoritesCount.toString() else null,
            onClick
        )
    }
}
