/*
 * Playlist result: a success flag plus an optional URL or error, defaulting to failure.
 */
package com.obreza.app

data class MagPlaylistReply(val success: Boolean = false, val playlistUrl: String? = null, val error: String? = null)
