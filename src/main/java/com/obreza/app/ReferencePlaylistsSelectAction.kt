package com.obreza.app

/**
 * onSelect always runs before onDismiss.
 */
internal class ReferencePlaylistsSelectAction(
    private val onSelect: (PlaylistEntity) -> Unit,
    private val p: PlaylistEntity,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(p)
        onDismiss()
    }
}
