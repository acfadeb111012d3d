/*
 * Wraps the single recovery token that an identity recovery request carries.
 */
package com.obreza.app

data class IdentityRecoveryRequest(
    val recoveryToken: String,
)
