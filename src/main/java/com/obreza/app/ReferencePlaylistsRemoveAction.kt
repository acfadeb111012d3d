package com.obreza.app

import androidx.compose.runtime.MutableState

/**
 * Only records playlist as the pending removal in the state; it removes nothing itself.
 */
internal class ReferencePlaylistsRemoveAction(
    private val playlist: PlaylistEntity,
    private val pendingRemoval: MutableState<PlaylistEntity?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemoval.value = playlist
    }
}
