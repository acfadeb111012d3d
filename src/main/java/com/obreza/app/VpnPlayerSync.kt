/*
 * Reacts when the VPN connection changes while the player screen is on top. A non-live stream gets
 * a seek request to its current position, and in both cases the playback retry token is
 * incremented.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun syncVpnPlayer(
    vpnConnected: Boolean,
    screenStack: SnapshotStateList<String>,
    previousVpnConnected: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
    currentPositionMs: MutableLongState,
    archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>,
    pendingSeekPosition: MutableState<Long?>,
    pendingSeekAt: MutableLongState,
    seekCommand: MutableState<Long?>,
    seekRequestId: MutableIntState,
    playbackRetryToken: MutableIntState
) {
    // The comparison is against the value stored on the previous call. On the very first call it
    // is against the initial value of previousVpnConnected.
    if (vpnConnected != MainActivity.readPreviousVpnConnected(previousVpnConnected) && screenStack.lastOrNull() == "PLAYER") {
        // A null selected channel also fails the LIVE comparison, so it gets a seek request too.
        if (MainActivity.readSelectedChannel(selectedChannel)?.videoType != VideoType.LIVE) {
            MainActivity.requestSeek(
                archivePlayback,
                archivePlaybackUrl,
                pendingSeekPosition,
                pendingSeekAt,
                currentPositionMs,
                seekCommand,
                seekRequestId,
                playbackRetryToken,
                MainActivity.readCurrentPositionMs(currentPositionMs)
            )
        }
        // This increment runs for live and non-live streams alike.
        MainActivity.writePlaybackRetryToken(playbackRetryToken, MainActivity.readPlaybackRetryToken(playbackRetryToken) + 1)
    }
    // The new state is stored on every call, even away from the player, so a change seen on
    // another screen is not acted on later.
    MainActivity.writePreviousVpnConnected(previousVpnConnected, vpnConnected)
}
