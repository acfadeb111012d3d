/*
 * Playlist request carrying a MAC address, a device key and a MagProfile.
 */
package com.obreza.app

data class MagPlaylistRequest(val macAddress: String, val deviceKey: String, val profile: MagProfile)
