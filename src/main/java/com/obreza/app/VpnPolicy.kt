/*
 * Defaults describe a denied policy with no profiles to offer.
 */
package com.obreza.app

data class VpnPolicy(
    val allowed: Boolean = false,
    val profiles: List<VpnProfileInfo> = emptyList(),
)
