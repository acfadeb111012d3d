/*
 * Account state from an authorization response: device address, playlist URL, activity and expiry.
 */
package com.obreza.app

data class AuthData(
    val macAddress: String,
    val playlistUrl: String,
    val isActive: Boolean,
    val expiryDate: String? = null,
    val hasContent: Boolean = false
)
