package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.delay

private val playerGlass = Color(3726453292L)

// The channel drawer: a two-column panel with the category list on the left and the channels of the
// selected category on the right, which scrolls to and focuses the playing channel.
@Composable
private fun PlayerChannelDrawer(channel: Channel, list: List<ChannelCategory>, f: Dp, modifier: Modifier, focusRequester: FocusRequester, categoryFocus: FocusRequester, channelFocus: FocusRequester, onSelect:(Channel) -> Unit) {
    val playing = channel.liveSource ?: channel
    // Keyed on the playing stream and group, so the user's category choice survives recomposition
    // but resets when another channel starts playing.
    val categoryIndexState = remember(playing.streamUrl, playing.groupTitle) { mutableIntStateOf(playingCategoryIndex(playing, list)) }
    val categoryIndex by categoryIndexState
    // An out-of-range index, including any index into an empty list, falls back to a one-item list
    // holding the current channel.
    val channels = list.getOrNull(categoryIndex)?.channels ?: listOf(channel)
    // A channel missing from the list gives -1, coerced to 0 so the list starts at the top.
    val playingIndex = channels.indexOfFirst { it.streamUrl == playing.streamUrl }.coerceAtLeast(0)
    val categoryState = rememberLazyListState(categoryIndex)
    val channelState = rememberLazyListState(playingIndex)
    // Reruns when the category or the playing channel changes. The delay gives the scrolled list a
    // frame to lay out before focus is requested, and runCatching absorbs the failure thrown when
    // the focus requester is not yet attached.
    LaunchedEffect(categoryIndex, channel.streamUrl, channel.groupTitle) { channelState.scrollToItem(playingIndex); delay(120); runCatching { channelFocus.requestFocus() } }
    Row(modifier.clip(RoundedCornerShape(topStart = 50 * f, topEnd = 50 * f)).background(playerGlass).padding(25 * f).focusGroup(), horizontalArrangement = Arrangement.spacedBy(18 * f), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(162 * f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PlayerText("LANGUAGE", f, true)
            Spacer(Modifier.height(22 * f))
            LazyColumn(state = categoryState) {
                itemsIndexed(list) { index, _ ->
                    PlayerCategoryItem(list, f, categoryIndexState, categoryFocus, channelFocus)(this, index)
                }
            }
        }
        Spacer(Modifier.width(2 * f).fillMaxHeight().background(Color(0xFF949B9B)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PlayerText("CHANNELS", f, true)
            Spacer(Modifier.height(22 * f))
            LazyColumn(state = channelState) {
                // Lazy list keys must be unique, so channel ids must not repeat within a category.
                itemsIndexed(channels, key = { _, it -> it.id }) { index, item ->
                    PlayerChannelItem(channels, onSelect, playing, playingIndex, focusRequester, channelFocus, categoryFocus, f)(this, index)
                }
            }
        }
    }
}

/** The index of the category holding the playing channel, or 0. */
private fun playingCategoryIndex(playing: Channel, list: List<ChannelCategory>): Int =
    list.indexOfFirst { category -> category.channels.any { it.streamUrl == playing.streamUrl } }.coerceAtLeast(0)
