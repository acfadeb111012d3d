/*
 * Draws one settings tile in a lazy grid from the item at the given index, with an icon, an
 * uppercased label and an optional subtitle stacked in the center. Clicking the tile hands the
 * item's action to onSelect. Every dp and sp size is multiplied by unit, so one factor scales the
 * whole tile.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale

/**
 * If focusedIndex matches no index in the grid, no tile is bound to focus.
 */
internal class ReferenceGridItem(
    private val items: List<SettingsMenuItem>,
    private val onSelect: (SettingsMenuAction) -> Unit,
    private val unit: Float,
    private val focusedIndex: Int,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be a valid index into items, or this throws.
        val item = items[index]
        // Height is 166 dp times unit, so with unit 1.5 the tile is 249 dp tall; the same unit is
        // passed on as u.
        ReferenceTile(
            onClick = { onSelect(item.action) },
            // Only the tile at [focusedIndex] is bound to the focus requester.
            modifier = Modifier
                .fillMaxWidth()
                .height(166.dp * unit)
                .then(if (index == focusedIndex) Modifier.focusRequester(focus) else Modifier),
            u = unit,
        ) {
            // The 18 dp padding, also scaled, sits inside the tile, and the column centers its
            // children on both axes.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(18.dp * unit),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description of its own; the label below names the tile.
                Icon(
                    imageVector = item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(43.dp * unit),
                    tint = homeIcon,
                )
                Spacer(Modifier.height(14.dp * unit))
                // Locale.ROOT makes the uppercasing independent of the device locale, so rules
                // such as Turkish dotted i cannot change the label.
                Text(
                    text = item.label.uppercase(Locale.ROOT),
                    color = homeInk,
                    fontSize = 24.sp * unit,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = homeFont,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A null subtitle drops both the spacer and the second line, leaving icon and
                // label centered.
                item.subtitle?.let { subtitle ->
                    Spacer(Modifier.height(7.dp * unit))
                    // One line with an ellipsis keeps a long subtitle from growing the
                    // fixed-height tile.
                    Text(
                        text = subtitle,
                        color = Color(0xFFACACAC),
                        fontSize = 18.sp * unit,
                        fontFamily = homeFont,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
