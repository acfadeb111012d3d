/*
 * Forwards a no-argument callback to the update controller's download call.
 */
package com.obreza.app

internal class DownloadUpdate(
    private val controller: AppUpdateController
) : () -> Unit {
    override fun invoke() {
        controller.download()
    }
}
