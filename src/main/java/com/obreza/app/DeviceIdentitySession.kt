/*
 * Holds one process-wide, mutable recovery token, which stays null until assigned.
 */
package com.obreza.app

object DeviceIdentitySession {
    var recoveryToken: String? = null
}
