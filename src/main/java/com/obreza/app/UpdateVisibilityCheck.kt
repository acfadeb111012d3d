/*
 * Marks the player as not playing while the update prompt is visible, and never sets playing back
 * to true.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class UpdateVisibilityCheck(
    private val updateState: AppUpdateState,
    private val isPlayerPlayingState: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        if (updateState.visible) {
            isPlayerPlayingState.value = false
        }
    }
}
