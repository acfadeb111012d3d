package com.obreza.app

import androidx.compose.runtime.MutableState

/**
 * Only records p as the pending removal in the state; it removes nothing itself.
 */
internal class ReferencePlaylistsRemoveAction(
    private val p: PlaylistEntity,
    private val removeDelegate: MutableState<PlaylistEntity?>,
) : () -> Unit {
    override fun invoke() {
        removeDelegate.value = p
    }
}
