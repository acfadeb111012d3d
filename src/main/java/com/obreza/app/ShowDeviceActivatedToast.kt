/*
 * Shows a short toast on the activity confirming that device activation succeeded.
 */
package com.obreza.app

import android.widget.Toast

internal fun showDeviceActivatedToast(activity: MainActivity) {
    Toast.makeText(
        activity,
        "Device Activated Successfully!",
        Toast.LENGTH_SHORT
    ).show()
}
