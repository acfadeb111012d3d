/*
 * Outcome of a manual playlist submission, a failure by default.
 */
package com.obreza.app

data class ManualPlaylistReply(val success: Boolean = false, val error: String? = null)
