/*
 * Reports a failed playlist load. Failures from an older load generation are ignored. Otherwise
 * loading stops, the message is stored as both the auth error and the load error, and the user
 * gets a toast or is sent back to activation.
 */
package com.obreza.app

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun handlePlaylistLoadFailure(
    generation: Int,
    e: Exception,
    isBackground: Boolean,
    activity: MainActivity,
    screenStack: SnapshotStateList<String>,
    playlistLoadGeneration: MutableIntState,
    isLoading: MutableState<Boolean>,
    authError: MutableState<String?>,
    playlistLoadError: MutableState<String?>,
    allChannels: MutableState<List<Channel>>
) {
    if (generation != MainActivity.currentLoadGeneration(playlistLoadGeneration)) return
    MainActivity.setPlaylistLoading(isLoading, false)
    val error = "Failed to load playlist: ${e.message}"
    MainActivity.setAuthError(authError, error)
    MainActivity.setPlaylistLoadError(playlistLoadError, error)
    // A foreground failure with no channels has nothing to show, so the stack is reset to
    // activation. Otherwise the existing channels stay visible.
    if (isBackground) {
        Toast.makeText(activity, "Playlist refresh failed: ${e.message}", Toast.LENGTH_LONG).show()
    } else if (MainActivity.readAllChannels(allChannels).isEmpty()) {
        screenStack.clear(); screenStack.add("ACTIVATION")
    } else {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
    }
}
