package com.obreza.app

/**
 * A MAC-style address and a twelve-digit key, both derived from one seed.
 */
data class DeviceIdentity(
    val macAddress: String,
    val deviceKey: String
)
