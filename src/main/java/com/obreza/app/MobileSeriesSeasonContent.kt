/*
 * Draws a season label inside a box as one row, with the bold season number followed by a smaller
 * episode count. The count's color comes from selected, which is fixed at construction. The caller
 * therefore needs a new instance for the color to follow a selection change.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class MobileSeriesSeasonContent(
    private val season: SeriesSeason,
    private val selected: Boolean
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Season number 3 renders as S3.
            Text("S${season.number}", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            // Two leading spaces set the count apart from the label, so 12 episodes reads as "
            // 12". Selected seasons use a fixed color, and the others use mobileMuted.
            Text(
                "  ${season.episodes.size}", fontSize = 9.sp,
                color = if (selected) Color(0xDDFFFFFF) else mobileMuted
            )
        }
    }
}
