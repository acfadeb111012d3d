/*
 * Click action that passes its playlist to onSelect, then calls onDismiss, in that order.
 */
package com.obreza.app

internal class ReferencePlaylistsSelectAction(
    private val onSelect: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(playlist)
        onDismiss()
    }
}
