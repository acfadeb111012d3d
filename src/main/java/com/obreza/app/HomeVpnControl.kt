/*
 * Renders a home-screen button that shows VPN status and starts or stops the managed VPN. Each
 * recomposition reads ManagedVpn's policy and state, picks a profile and derives a status line and
 * an action line. A tap disconnects an active VPN; otherwise it asks the system for VPN permission
 * if needed, then calls ManagedVpn.connect with the chosen profile. The profile id is kept in
 * saveable state across the permission dialog so the launcher callback can connect once it
 * returns.
 */
package com.obreza.app

import android.net.VpnService
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

@Composable
fun HomeVpnControl(deviceId: String, appKey: String, scale: Dp) {
    val context = LocalContext.current
    val policy = ManagedVpn.policy
    val vpn = ManagedVpn.state
    // Profile waiting for the system VPN permission dialog to return.
    val pendingProfileId = rememberSaveable { mutableStateOf("") }
    // Connects only when the dialog returned RESULT_OK and a profile id is pending; the id is
    // cleared on every return so a later result cannot reuse it.
    val prepareVpn = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && pendingProfileId.value.isNotBlank()) {
            ManagedVpn.connect(context, deviceId, appKey, pendingProfileId.value)
        }
        pendingProfileId.value = ""
    }
    // Prefers the profile named by the current state, else the first policy profile; null only
    // when the policy lists no profiles.
    val activeProfile = policy.profiles.firstOrNull { it.id == vpn.profileId } ?: policy.profiles.firstOrNull()
    // Checks run in order, so connected wins over active, and an allowed policy reads NOT
    // CONNECTED whenever the state message is anything but "Disconnected".
    val statusText = when {
        vpn.connected -> "VPN CONNECTED"
        vpn.active -> "VPN CONNECTING"
        policy.allowed && vpn.message != "Disconnected" -> "VPN NOT CONNECTED"
        policy.allowed -> "VPN DISCONNECTED"
        else -> "VPN NOT ENABLED"
    }
    val actionText = when {
        // With profile location L the label reads "Disconnect · L"; with no profile or no location
        // it is just "Disconnect".
        vpn.active -> "Disconnect${activeProfile?.location?.let { " · $it" }.orEmpty()}"
        !policy.allowed -> "Contact your provider"
        // When idle, any message other than "Disconnected" replaces the Connect label.
        vpn.message != "Disconnected" -> vpn.message
        else -> "Connect${activeProfile?.location?.let { " · $it" }.orEmpty()}"
    }
    fun startVpn() {
        if (vpn.active) {
            ManagedVpn.disconnect(context)
        } else if (policy.allowed && activeProfile != null) {
            // Stored before the permission check so the launcher callback knows which profile to
            // connect after the dialog.
            pendingProfileId.value = activeProfile.id
            val permission = VpnService.prepare(context)
            if (permission != null) {
                prepareVpn.launch(permission)
            } else {
                ManagedVpn.connect(context, deviceId, appKey, activeProfile.id)
                // No dialog will return on this path, so the pending id is cleared at once.
                pendingProfileId.value = ""
            }
        } else {
            Toast.makeText(context, "Your provider has not enabled VPN for this account.", Toast.LENGTH_LONG).show()
        }
    }
    // Sizes multiply by scale, but heightIn comes first and bounds the fixed height: with scale
    // 0.5 dp, 80 × 0.5 = 40 dp is raised to 48 dp.
    KalkiFocusSurface(
        onClick = ::startVpn,
        modifier = Modifier
            .width(346f * scale)
            .heightIn(min = 48.dp)
            .height(80f * scale),
        shape = RoundedCornerShape(18f * scale),
        focusScale = 1.02f,
        containerColor = Color(0x181C2024),
        focusedContainerColor = Color(0xFF3C4144),
        contentColor = if (vpn.connected) Color(0xFF6EAD8E) else Color(0xFF808080),
        borderWidth = scale,
        focusedBorderWidth = 2f * scale,
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20f * scale),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14f * scale),
        ) {
            Icon(
                imageVector = Icons.Outlined.Shield,
                contentDescription = null,
                tint = if (vpn.connected) Color(0xFF8DDAB3) else homeInk,
                modifier = Modifier.size(34f * scale),
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = statusText,
                    color = homeInk,
                    fontSize = (18 * scale.value).sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = homeFont,
                )
                Text(
                    text = actionText,
                    color = homeIcon,
                    fontSize = (14 * scale.value).sp,
                    fontFamily = homeFont,
                    maxLines = 1,
                )
            }
        }
    }
}
