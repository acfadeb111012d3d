/*
 * Holds one provider sync result in a single immutable value: activation state, playlist and
 * catch-up URLs, catalog content, logos, messages, settings, VPN and MAG policy, and manual-access
 * and DNS permissions.
 */
package com.obreza.app

/**
 * Every parameter up to settings has no default and must be passed; the rest default to null or
 * false, yet may still be passed as null.
 */
data class ProviderSyncData(
    val isActive: Boolean,
    val playlistUrl: String?,
    val expiryDate: String?,
    val activatedAt: String?,
    val isTrial: Boolean?,
    val routingEnabled: Boolean?,
    val token: String?,
    val catalogVersion: String?,
    val content: List<ProviderContent>?,
    val logos: Map<String, String>?,
    val messages: List<ProviderMessage>?,
    val settings: SettingsData?,
    val vpn: VpnPolicy? = null,

    // ✅ Options facultatives
    val catchupBaseUrl: String? = null,

    // ✅ Accès manuels (M3U / Xtream) et MAG
    val allowManualM3u: Boolean? = false,
    val allowManualXtream: Boolean? = false,
    val allowMag: Boolean? = false,

    // ✅ Profil MAG
    val magProfile: MagProfile? = null,

    // ✅ DNS (facultatif)
    val allowCustomDns: Boolean? = false,
    val assignedDns: String? = null
)
