/*
 * Lists four settings tabs, each with a display title and emoji icon text.
 */
package com.obreza.app

enum class SettingsTab(val title: String, val iconText: String) {
    PLAYLISTS("Playlists", "📋"),
    PLAYER("Playback & Engine", "📺"),
    DEVICE_INFO("Device & Portal", "📱"),
    MAINTENANCE("Storage & Cache", "🧹")
}
