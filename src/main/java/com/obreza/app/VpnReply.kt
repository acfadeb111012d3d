/*
 * Pairs a success flag with optional connection data and error text.
 */
package com.obreza.app

data class VpnReply(
    val success: Boolean,
    val data: VpnConnection?,
    val error: String?,
)
