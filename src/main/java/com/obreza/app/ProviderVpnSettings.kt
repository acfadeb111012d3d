/*
 * Renders the provider VPN section: a title, a status line, a connect or disconnect button, and
 * location and routing notes. Policy and connection state are read from ManagedVpn, and connecting
 * always uses the first profile in the policy. If VpnService.prepare returns a consent intent, the
 * profile id is stored in pendingProfileId before the system dialog launches. The result callback
 * then either connects or sets a local status. Either way, it clears the id and returns focus to
 * the button.
 */
package com.obreza.app

import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ProviderVpnSettings(deviceId: String, appKey: String) {
    val context = LocalContext.current
    val policy = ManagedVpn.policy
    val state = ManagedVpn.state
    // Saved across recreation so the chosen profile outlives the consent activity; empty means no
    // connect is pending.
    var pendingProfileId by rememberSaveable { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    val connectFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && pendingProfileId.isNotBlank()) {
            ManagedVpn.connect(context, deviceId, appKey, pendingProfileId)
        } else {
            status = "VPN permission was not granted"
        }
        // Cleared on both outcomes so a later result cannot reuse a stale profile.
        pendingProfileId = ""
        // Give focus back to the button once the consent dialog has closed.
        scope.launch {
            delay(150)
            // runCatching absorbs the failure when the requester is not attached, as when the
            // button is no longer shown.
            runCatching { connectFocus.requestFocus() }
        }
    }

    Spacer(Modifier.height(20.dp))
    Text("Provider VPN", color = homeInk, fontSize = 20.sp, fontFamily = homeFont)
    // With message "Connected" and status "VPN permission was not granted", this shows "Connected.
    // VPN permission was not granted"; a blank status adds nothing.
    val displayMessage = if (policy.allowed) state.message + if (status.isBlank()) "" else ". $status" else "VPN access is not enabled for this account."
    Text(
        displayMessage,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
        color = homeIcon,
        fontSize = 14.sp,
        fontFamily = homeFont
    )
    // The button stays visible while active even if policy disallows VPN, so a live connection can
    // still be stopped.
    if (policy.allowed || state.active) {
        KalkiPillButton(
            text = if (state.active) "Disconnect VPN" else "Connect VPN",
            onClick = {
                if (state.active) {
                    ManagedVpn.disconnect(context)
                } else {
                    // With no profiles, the click does nothing.
                    val profile = policy.profiles.firstOrNull() ?: return@KalkiPillButton
                    pendingProfileId = profile.id
                    status = ""
                    // A null result means consent was already given, so connect immediately.
                    val prepare = VpnService.prepare(context)
                    if (prepare != null) {
                        permissionLauncher.launch(prepare)
                    } else {
                        ManagedVpn.connect(context, deviceId, appKey, profile.id)
                        pendingProfileId = ""
                    }
                }
            },
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp).focusRequester(connectFocus)
        )
    }
    if (policy.allowed) {
        // Falls back to the first profile's name, then to an empty string.
        val location = policy.profiles.firstOrNull()?.location ?: policy.profiles.firstOrNull()?.name.orEmpty()
        Text("Location: $location", modifier = Modifier.padding(top = 8.dp), color = homeIcon, fontSize = 12.sp, fontFamily = homeFont)
    }
    if (policy.allowed) {
        Text(
            "Connects directly to your VPN provider. Streaming traffic bypasses the control panel.",
            modifier = Modifier.padding(top = 10.dp),
            color = homeIcon,
            fontSize = 12.sp,
            fontFamily = homeFont
        )
    }
}
