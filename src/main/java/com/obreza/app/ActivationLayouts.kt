/*
 * Draws the activation screens and the Xtream login dialog. ActivationLandingLayout and
 * AppKeyLayout both hand their texts and a content block to the private ActivationStage. The stage
 * centres one column on the screen gradient: the wordmark, the headline, an optional subtitle, the
 * caller's content, then an optional amber footer. Every button is a KalkiPillButton sized by the
 * same compact flag. The dialog keeps its four fields in remembered state and builds an
 * XtreamAccount only when Login is pressed.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The activation stage: the wordmark, the screen's texts, then its own content. */
@Composable
private fun ActivationStage(headline: String, subtitle: String, footer: String, content: @Composable () -> Unit) {
    // Read once per composition. Every padding, spacing and font size below switches on it, for
    // example 16dp outer padding when compact against 32dp otherwise.
    val compact = isCompactScreen()
    Box(Modifier.fillMaxSize().background(kalkiScreenBrush()), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(if (compact) 16.dp else 32.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            KalkiWordmark(fontSize = if (compact) 28.sp else 40.sp)
            // A blank or whitespace-only headline falls back to the fixed title, so the heading
            // line is never empty. The subtitle and footer instead disappear entirely when blank.
            Text(headline.ifBlank { "Activate your device" }, color = KalkiColors.textPrimary, fontSize = if (compact) 18.sp else 24.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, color = KalkiColors.textSecondary, textAlign = TextAlign.Center)
            // The caller's content sits between the subtitle and the footer, so the footer always
            // comes after the buttons.
            content()
            if (footer.isNotBlank()) Text(footer, color = KalkiColors.amber, textAlign = TextAlign.Center)
        }
    }
}

/** First activation screen: the code text and the ways in (activation code, voucher, login). */
@Composable
fun ActivationLandingLayout(
    headline: String,
    subtitle: String,
    footer: String,
    qrCode: String?,
    onEnterActivationCodeClick: () -> Unit,
    onEnterActivationVoucherClick: () -> Unit,
    onLoginClick: (() -> Unit)?
) {
    val compact = isCompactScreen()
    ActivationStage(headline, subtitle, footer) {
        // The qrCode string is shown as plain text, not as an image; null leaves it out.
        qrCode?.let { Text(it, color = KalkiColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            KalkiPillButton(text = "ACTIVATION CODE", onClick = onEnterActivationCodeClick, compact = compact)
            KalkiPillButton(text = "VOUCHER", onClick = onEnterActivationVoucherClick, compact = compact)
            // Passing null for onLoginClick removes the LOGIN pill, which leaves two buttons in
            // the row.
            onLoginClick?.let { KalkiPillButton(text = "LOGIN", onClick = it, compact = compact) }
        }
    }
}

/**
 * The device's app key and MAC to share with the reseller, with refresh, login, settings and pairing.
 */
@Composable
fun AppKeyLayout(
    appKey: String,
    macAddress: String,
    qrCode: String?,
    isActivating: Boolean,
    headline: String,
    subtitle: String,
    footer: String,
    onBackClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onLoginClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onPairingClick: (() -> Unit)?,
    allowXtreamLogin: Boolean
) {
    val compact = isCompactScreen()
    // Only this layout supplies its own subtitle when the given one is blank; the headline
    // fallback still comes from ActivationStage.
    ActivationStage(headline, subtitle.ifBlank { "Share your App Key or MAC with your reseller to activate." }, footer) {
        Text("App Key: $appKey", color = KalkiColors.textPrimary, fontSize = if (compact) 16.sp else 20.sp, fontWeight = FontWeight.Bold)
        Text("MAC: $macAddress", color = KalkiColors.textPrimary, fontSize = if (compact) 16.sp else 20.sp, fontWeight = FontWeight.Bold)
        qrCode?.let { Text(it, color = KalkiColors.textMuted) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            KalkiPillButton(text = "BACK", onClick = onBackClick, compact = compact)
            // Only the label changes while isActivating. The click stays wired, so repeated
            // presses still reach onRefreshClick.
            KalkiPillButton(text = if (isActivating) "CHECKING…" else "REFRESH", onClick = onRefreshClick, compact = compact)
            // onLoginClick is always required, but allowXtreamLogin alone decides whether its pill
            // is drawn.
            if (allowXtreamLogin) KalkiPillButton(text = "LOGIN", onClick = onLoginClick, compact = compact)
            KalkiPillButton(text = "SETTINGS", onClick = onSettingsClick, compact = compact)
            // A null onPairingClick hides the PAIRING pill.
            onPairingClick?.let { KalkiPillButton(text = "PAIRING", onClick = it, compact = compact) }
        }
    }
}

/** Xtream account entry: name, server, username and password; Login hands the account on. */
@Composable
fun XtreamLoginDialog(onLogin: (XtreamAccount) -> Unit, onDismiss: () -> Unit) {
    // All four fields are remembered for as long as the dialog stays in composition, and each
    // starts empty when it enters.
    var name by remember { mutableStateOf("") }
    var dns by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Login stays disabled until the server, username and password are all non-blank. A blank name
    // becomes "Xtream", and the values are passed exactly as typed, with no trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onLogin(XtreamAccount(name.ifBlank { "Xtream" }, dns, username, password)) },
                enabled = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
            ) { Text("Login") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Xtream login") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // singleLine keeps Enter from putting line breaks into any field's value.
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(dns, { dns = it }, label = { Text("Server") }, singleLine = true)
                OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true)
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true)
            }
        }
    )
}
