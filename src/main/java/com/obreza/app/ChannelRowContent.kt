/*
 * Draws one channel row as a line holding a padded number, a logo when a URL exists, the channel
 * name and a play marker for the channel playing now. Every size is a base dp or sp value times
 * scale, so one factor resizes the whole row. The invoke operator takes the caller's BoxScope and
 * the row's focus state, and passes focus on as the marquee flag of the name.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

private class ChannelRowContent(
    private val scale: Float,
    private val index: Int,
    private val item: Channel,
    private val playing: Channel,
) {

    @Composable
    operator fun invoke(boxScope: BoxScope, focused: Boolean) {
        // Channel row: number, optional logo, full name and a marker for the playing channel
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = (52f * scale).dp)
                .padding(horizontal = (3f * scale).dp),
            horizontalArrangement = Arrangement.spacedBy((8f * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Numbers are one-based and zero-padded to three digits, so index 0 shows 001 and
            // index 41 shows 042; from index 999 the text has four digits, since padStart never
            // truncates.
            val no = (index + 1).toString().padStart(3, '0')
            Text(
                text = no,
                color = homeInk,
                fontSize = (15f * scale).sp,
                fontFamily = homeFont,
            )
            // A null, empty or whitespace-only URL leaves the logo out of the row.
            if (!item.logoUrl.isNullOrBlank()) {
                AsyncImage(
                    item.logoUrl,
                    null,
                    modifier = Modifier.size((32f * scale).dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // Weight 1 gives the name whatever width remains after the number, logo and icon.
            FullNameText(
                item.name,
                TextStyle(
                    color = homeInk,
                    fontSize = (18f * scale).sp,
                    fontFamily = homeFont,
                ),
                modifier = Modifier.weight(1f),
                marquee = focused,
            )
            // Playing status is judged by stream URL, so two entries that share a URL both show
            // the marker.
            if (item.streamUrl == playing.streamUrl) {
                Icon(
                    Icons.Outlined.PlayArrow,
                    contentDescription = "Playing",
                    Modifier.size((20f * scale).dp),
                    tint = homeInk,
                )
            }
        }
    }
}
