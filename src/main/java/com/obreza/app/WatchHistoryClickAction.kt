/*
 * Passes the stored history entry to the callback on click; a null callback does nothing.
 */
package com.obreza.app

private class WatchHistoryClickAction(
    private val onHistoryItemClicked: ((WatchHistory) -> Unit)?,
    private val history: WatchHistory
) : () -> Unit {
    override fun invoke() {
        onHistoryItemClicked?.invoke(history)
    }
}
