/*
 * User-selectable device modes, each carrying the label shown for it.
 */
package com.obreza.app

enum class DeviceMode(val displayName: String) {
    AUTO("Auto detect"),
    TV("TV / Remote"),
    TOUCH("Phone / Tablet")
}
