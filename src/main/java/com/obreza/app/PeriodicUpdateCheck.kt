/*
 * Checks for updates at once, then every five minutes, skipping ticks while the lifecycle is below
 * STARTED, until the coroutine is cancelled.
 */
package com.obreza.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

suspend fun periodicUpdateCheck(
    controller: AppUpdateController,
    lifecycleOwner: LifecycleOwner
) {
    controller.check()
    while (true) {
        delay(5 * 60_000L)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            controller.check()
    }
}
