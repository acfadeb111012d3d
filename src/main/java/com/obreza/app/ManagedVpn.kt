/*
 * Holds process-wide Compose state for a policy-gated VPN and drives ManagedVpnService through
 * intents. updatePolicy replaces the policy, with null meaning the default, and disconnects an
 * active session whose profile is no longer allowed. connect starts the service only when idle and
 * the profile is listed.
 */
package com.obreza.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

object ManagedVpn {
    var policy by mutableStateOf(VpnPolicy())
        private set
    var state by mutableStateOf(VpnUiState())
        internal set

    fun updatePolicy(context: Context, value: VpnPolicy?) {
        policy = value ?: VpnPolicy()
        if (state.active && (!policy.allowed || policy.profiles.none { it.id == state.profileId })) disconnect(context)
    }

    fun connect(context: Context, mac: String, key: String, profileId: String) {
        // Duplicate or disallowed requests are ignored silently and leave state unchanged.
        if (state.active || !policy.allowed || policy.profiles.none { it.id == profileId }) return
        state = VpnUiState(active = true, profileId = profileId, message = "Connecting")
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ManagedVpnService::class.java)
                    .setAction("connect")
                    .putExtra("mac", mac)
                    .putExtra("key", key)
                    .putExtra("profile", profileId),
            )
        } catch (_: Throwable) {
            // If the foreground start throws, state drops back to inactive so a retry can pass the
            // guard above.
            state = VpnUiState(message = "Could not start VPN. Please try again.")
        }
    }

    fun disconnect(context: Context) {
        if (!state.active) return
        context.startService(Intent(context, ManagedVpnService::class.java).setAction("disconnect"))
    }
}
