/*
 * Renders one channel card in a lazy list. The indexed item is compared with the navigated channel
 * by stream URL, then marked as the focus target or not, and styled. It is wrapped in a focusable
 * surface whose click object is remembered per channel. The BoxScope functions lay out the logo
 * and name inside that surface.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/**
 * Holds what each item needs so invoke can serve as item content; lastInteractionAt is only passed
 * on to every click object.
 */
class ChannelItemContent(
    private val items: List<Channel>,
    private val navigationChannel: Channel,
    private val quickChannels: List<Channel>,
    private val isMobile: Boolean,
    private val carouselFocusRequester: FocusRequester,
    private val onChannelSelected: (Channel) -> Unit,
    private val lastInteractionAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Selection matches by streamUrl, while the fallback below uses plain equality. Example:
        // if no quick channel shares the navigated URL, only the item equal to
        // quickChannels.first() becomes the fallback target. If quickChannels is empty, only a
        // selected item qualifies.
        val isSelected = channel.streamUrl == navigationChannel.streamUrl
        // When the current channel is not in the carousel, focus lands on its first entry instead
        val isFocusTarget = isSelected || (
            quickChannels.none { it.streamUrl == navigationChannel.streamUrl } &&
                quickChannels.firstOrNull() == channel
        )
        val shape = RoundedCornerShape(12.dp)
        // The selected state changes the background and border, but the focused background is the
        // same for every card.
        val bg = if (isSelected) Color(0x332563EB) else Color(0x18FFFFFF)
        val bgFocused = Color(0x38FFFFFF)
        val brd = if (isSelected) Color(0xFF3870FF) else Color(0x14FFFFFF)
        val content = Color.White
        // Cards are 100×52 dp on mobile and 130×64 dp otherwise.
        val cardModifier = Modifier.size(width = if (isMobile) 100.dp else 130.dp, height = if (isMobile) 52.dp else 64.dp)
        // Only a focus target attaches the shared requester; other cards keep the plain size
        // modifier.
        val focusModifier = if (isFocusTarget) cardModifier.focusRequester(carouselFocusRequester) else cardModifier
        // Kept across recompositions while the callback and channel are unchanged.
        val onClick = remember(onChannelSelected, channel) { ChannelClick(onChannelSelected, channel, lastInteractionAt) }
        KalkiFocusSurface(
            onClick = onClick,
            modifier = focusModifier,
            shape = shape,
            focusScale = 1.06f,
            containerColor = bg,
            focusedContainerColor = bgFocused,
            borderColor = brd,
            contentColor = content,
            borderWidth = 1.dp,
            focusedBorderWidth = 2.dp,
        ) {
            ChannelCardContent(
                channel = channel,
                compact = isMobile,
                selected = isSelected,
            )
        }
    }
}

@Composable
fun BoxScope.ChannelItemContent(ch: Channel, isMobile: Boolean, isCurrent: Boolean, focused: Boolean) {
    Row(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null or blank logo URL skips both image and spacer, so the name starts at the padding
        // edge.
        if (!ch.logoUrl.isNullOrBlank()) {
            AsyncImage(model = ch.logoUrl, contentDescription = ch.name, modifier = Modifier.size((if (isMobile) 24 else 30).dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(8.dp))
        }
        // White when focused or current, otherwise secondary; bold only when current; ellipsized
        // after two lines.
        Text(ch.name, color = if (focused || isCurrent) Color.White else KalkiColors.textSecondary, fontSize = (if (isMobile) 10 else 12).sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A carousel card's content: logo and name, bold white when selected. */
@Composable
fun BoxScope.ChannelCardContent(channel: Channel, compact: Boolean, selected: Boolean) = ChannelItemContent(channel, compact, selected, selected)
