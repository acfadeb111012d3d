/*
 * Forwards a no-argument callback to the update controller's dismiss call.
 */
package com.obreza.app

internal class DismissUpdate(
    private val controller: AppUpdateController
) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
