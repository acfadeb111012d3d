/*
 * Draws a live channel tile as a centered row: the logo, when there is one, then the full name,
 * all sized from the unit u.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage

internal class ReferenceLiveTileContent(
    private val u: Dp,
    private val channel: Channel,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope, focused: Boolean) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16f * u),
            Arrangement.spacedBy(18f * u, Alignment.CenterHorizontally),
            Alignment.CenterVertically,
        ) {
            // A null or blank logo URL skips the image, leaving only the name; with u = 1.dp the
            // logo is 88.dp square.
            channel.logoUrl?.takeIf(String::isNotBlank)?.let { AsyncImage(it, null, Modifier.size(88f * u), contentScale = ContentScale.Fit) }
            // Weight without fill lets the name shrink beside the logo without stretching; with u
            // = 1.dp the text is 31sp.
            FullNameText(channel.name, TextStyle(color = homeInk, fontSize = (u.value * 31f).sp, fontFamily = homeFont), Modifier.weight(1f, false), focused)
        }
    }
}
