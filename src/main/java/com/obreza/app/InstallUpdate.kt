/*
 * Forwards a no-argument callback to the update controller's install call.
 */
package com.obreza.app

internal class InstallUpdate(
    private val controller: AppUpdateController
) : () -> Unit {
    override fun invoke() {
        controller.install()
    }
}
