/*
 * Holds a recovery response: a success flag, false by default, plus optional identity data.
 */
package com.obreza.app

data class IdentityRecoveryReply(
    val success: Boolean = false,
    val identity: IdentityRecoveryData? = null,
)
