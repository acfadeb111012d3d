/*
 * Authorization reply envelope: a success flag with either account data or an error.
 */
package com.obreza.app

data class AuthResponse(
    val success: Boolean,
    val data: AuthData?,
    val error: String?
)
