/*
 * Persists the result of the last subscription check in private preferences and answers whether
 * playback may proceed offline. When the tenant runtime is enabled, the lease defers to its client
 * instead of the local store. verified() records a check, revoke() marks the lease revoked and
 * clears the sessions, and requireActive() throws when permitsOffline() refuses.
 */
package com.obreza.app

import android.content.Context
import android.content.SharedPreferences

internal class AuthorizationLease(context: Context) {
    private val store: SharedPreferences =
        context.getSharedPreferences("provider_authorization", Context.MODE_PRIVATE)

    fun verified(expiry: String?) {
        if (TenantRuntime.enabled) return
        store.edit()
            .putLong("verified", System.currentTimeMillis())
            // No expiry means an unlimited lease; an unparseable one counts as already expired.
            .putLong("expiry", if (expiry.isNullOrBlank()) Long.MAX_VALUE else parseProviderDate(expiry) ?: 0L)
            .putBoolean("revoked", false)
            .apply()
    }

    fun revoke(reason: String = "Authorization revoked") {
        if (TenantRuntime.enabled) TenantRuntime.client.clearAuthorization()
        AppDiagnostics.record("AUTH_REVOKED", "warning", reason)
        MagSession.clear()
        // The revoked flag stays set until the next verified() call clears it.
        store.edit().putBoolean("revoked", true).apply()
        ProviderSession.reset()
    }

    fun requireActive() = check(permitsOffline()) { "Subscription verification is required." }

    fun permitsOffline(now: Long = System.currentTimeMillis()) = if (TenantRuntime.enabled) TenantRuntime.client.mayPlay() else permitsAuthorizedOffline(
        store.getLong("verified", 0L),
        store.getLong("expiry", 0L),
        store.getBoolean("revoked", false),
        now
    )
}
