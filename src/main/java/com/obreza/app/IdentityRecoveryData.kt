/*
 * Pairs a MAC address string with a device key string.
 */
package com.obreza.app

data class IdentityRecoveryData(val macAddress: String, val deviceKey: String)
