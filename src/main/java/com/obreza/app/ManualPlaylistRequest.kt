/*
 * Fields sent when a playlist is added manually for a device.
 */
package com.obreza.app

data class ManualPlaylistRequest(val macAddress: String, val deviceKey: String, val playlistUrl: String, val sourceType: String)
