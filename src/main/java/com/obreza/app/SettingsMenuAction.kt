/*
 * Lists the settings menu actions, each optionally naming the SettingsTab it maps to.
 */
package com.obreza.app

enum class SettingsMenuAction(val tab: SettingsTab? = null) {
    ADD_PLAYLIST,
    PARENTAL_CONTROL(SettingsTab.MAINTENANCE),
    PLAYLIST(SettingsTab.PLAYLISTS),
    LANGUAGE(SettingsTab.DEVICE_INFO),
    LAYOUT(SettingsTab.MAINTENANCE),
    HIDE_LIVE(SettingsTab.MAINTENANCE),
    HIDE_VOD(SettingsTab.MAINTENANCE),
    HIDE_SERIES(SettingsTab.MAINTENANCE),
    /**
     * These three clear actions, like ADD_PLAYLIST and UPDATE_NOW, take the default and so have a
     * null tab.
     */
    CLEAR_LIVE,
    CLEAR_MOVIES,
    CLEAR_SERIES,
    LIVE_SORT(SettingsTab.MAINTENANCE),
    STREAM_FORMAT(SettingsTab.PLAYER),
    PLAYER(SettingsTab.PLAYER),
    EXTERNAL_PLAYER(SettingsTab.PLAYER),
    AUTOMATIC(SettingsTab.MAINTENANCE),
    TIME_FORMAT(SettingsTab.DEVICE_INFO),
    SUBTITLES(SettingsTab.PLAYER),
    DEVICE_TYPE(SettingsTab.DEVICE_INFO),
    UPDATE_NOW
}
