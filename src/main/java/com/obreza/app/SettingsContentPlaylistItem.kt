/*
 * Renders one playlist as a full-width clickable surface that holds its name and a delete button,
 * taking the playlist by index from the captured list. Selecting and deleting take separate paths.
 * Clicking the surface passes the playlist to the select callback, while the icon button passes it
 * to the delete callback.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

class SettingsContentPlaylistItem(
    private val items: List<PlaylistEntity>,
    private val onSelectPlaylist: (PlaylistEntity) -> Unit,
    private val onDeletePlaylist: (PlaylistEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val playlist: PlaylistEntity = items.get(index)
        // The select lambda is remembered against the callback and the playlist, so it is rebuilt
        // only when either one changes. The active playlist gets a lighter resting background than
        // inactive ones, and focus replaces both with a still lighter grey.
        Surface(
            onClick = remember(onSelectPlaylist, playlist) { { onSelectPlaylist(playlist) } },
            modifier = Modifier.fillMaxWidth(),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (playlist.isActive) Color(0xFF373B3E) else Color(0xFF242729),
                contentColor = Color.White,
                focusedContainerColor = Color(0xFF62676B),
                focusedContentColor = Color.White,
            ),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
            content = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the name fill the width left over after the delete button,
                    // which keeps the button at the row's end.
                    Text(
                        text = playlist.name,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { onDeletePlaylist(playlist) }) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = null)
                    }
                }
            },
        )
    }
}
