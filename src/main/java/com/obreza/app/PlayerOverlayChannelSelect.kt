/*
 * Records the current time as the latest interaction, then passes the stored channel to the
 * selection callback.
 */
package com.obreza.app

import androidx.compose.runtime.MutableLongState

class PlayerOverlayChannelSelect(private val onChannelSelected: (Channel) -> Unit, private val channel: Channel, private val lastInteractionAt: MutableLongState) : () -> Unit { override fun invoke() { lastInteractionAt.longValue = System.currentTimeMillis(); onChannelSelected(channel) } }
