/*
 * Forwards a no-argument callback to the update controller's pause call.
 */
package com.obreza.app

internal class PauseUpdate(
    private val controller: AppUpdateController
) : () -> Unit {
    override fun invoke() {
        controller.pause()
    }
}
