/*
 * Once a second, sends the user from the player back to activation with an error message whenever
 * the tenant client stops allowing playback.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun playerAccessWatchdog(
    screenStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    selectedChannel: androidx.compose.runtime.MutableState<Channel?>,
    isPlayerPlaying: androidx.compose.runtime.MutableState<Boolean>,
    authError: MutableState<String?>,
) {
    // Checked only once, so if it is disabled at start no watchdog runs.
    if (!TenantRuntime.enabled) return
    while (true) {
        delay(1000)
        // Leave the player for activation once playback is no longer permitted
        if (screenStack.lastOrNull() == "PLAYER" && !TenantRuntime.client.mayPlay()) {
            selectedChannel.value = null
            isPlayerPlaying.value = false
            // The stack is reset to a single entry, so back navigation cannot return to the
            // player.
            screenStack.clear()
            screenStack.add("ACTIVATION")
            authError.value = "Please connect to your provider to verify or renew your app."
        }
    }
}
