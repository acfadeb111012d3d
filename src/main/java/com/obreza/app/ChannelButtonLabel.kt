/*
 * Shows a channel's name as plain text inside a row scope.
 */
package com.obreza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChannelButtonLabel(channel: Channel) {
    Text(channel.name)
}
