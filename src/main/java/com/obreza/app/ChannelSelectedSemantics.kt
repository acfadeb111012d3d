/*
 * Semantics block marking a channel row selected when its stream URL matches the playing
 * channel's, the same test that shows the play marker.
 */
package com.obreza.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

private class ChannelSelectedSemantics(
    private val item: Channel,
    private val playing: Channel,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = item.streamUrl == playing.streamUrl
    }
}
