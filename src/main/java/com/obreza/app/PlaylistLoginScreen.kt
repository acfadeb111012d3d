/*
 * Renders a playlist login form with two modes, DNS plus username and password or a direct M3U
 * URL, and turns the input into one playlist URL handed to onSubmit together with the mode string.
 * Mode, field text, password visibility and a local error live in remembered state, and two
 * effects keep mode and DNS in line with the allow flags. On LOGIN the xtream branch parses the
 * DNS with OkHttp's HttpUrl and builds a get.php URL, while the m3u branch only checks that the
 * text parses. All inputs and buttons do nothing while loading is true.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Composable
fun PlaylistLoginScreen(
    allowM3u: Boolean,
    allowXtream: Boolean,
    allowCustomDns: Boolean,
    assignedDns: String?,
    loading: Boolean,
    serverError: String?,
    onBack: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    // Starts in "xtream" whenever it is allowed; with both flags false the initial value is "m3u".
    val mode = remember { mutableStateOf(if (allowXtream) "xtream" else "m3u") }
    // Seeded once from assignedDns, with null becoming an empty string; later changes to
    // assignedDns only reach this state through the effect below.
    val dns = remember { mutableStateOf(assignedDns.orEmpty()) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val m3uUrl = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    // Every field edit and mode switch resets this to null, so a validation message disappears as
    // soon as the user acts on it.
    val localError = remember { mutableStateOf<String?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Attached to the DNS field in xtream mode and to the M3U field otherwise, so it always points
    // at the first field of the visible mode.
    val firstFieldFocus = remember { FocusRequester() }

    // Runs on first composition and whenever a flag changes, forcing mode onto an allowed value.
    // With both flags false: "m3u" flips to "xtream", then back to "m3u", so it ends on "m3u".
    LaunchedEffect(allowM3u, allowXtream) {
        if (mode.value == "m3u" && !allowM3u) mode.value = "xtream"
        if (mode.value == "xtream" && !allowXtream) mode.value = "m3u"
    }
    // When custom DNS is not allowed, any typed value is overwritten with the assigned one, or an
    // empty string if none is assigned.
    LaunchedEffect(assignedDns, allowCustomDns) {
        if (!allowCustomDns) dns.value = assignedDns.orEmpty()
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF090C10))) {
        // Wide but short screens (e.g. landscape) get a denser layout
        val compactWide = maxWidth >= 560.dp && maxHeight < 620.dp
        HomeBackdrop(Modifier.fillMaxSize())
        // Scrolling keeps the LOGIN button reachable when the form is taller than the screen.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                HomeWordmark(Modifier.size(if (compactWide) 120.dp else 160.dp, if (compactWide) 48.dp else 64.dp))
                Spacer(Modifier.weight(1f))
                // Back is ignored while a login is in progress.
                KalkiPillButton("Back", { if (!loading) onBack() })
            }
            Column(
                Modifier.widthIn(max = if (compactWide) 900.dp else 640.dp).fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(if (compactWide) 8.dp else 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("PLAYLIST LOGIN", color = homeInk, fontSize = if (compactWide) 22.sp else 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
                Text("Connect your provider account. Your app subscription is managed by your reseller.", color = homeIcon, fontSize = if (compactWide) 12.sp else 13.sp, fontFamily = homeFont)
                // The mode switch appears only when both modes are allowed; a bullet prefix marks
                // the active one. Switching keeps the text typed in the other mode.
                if (allowM3u && allowXtream) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    KalkiPillButton(if (mode.value == "xtream") "• Username & password" else "Username & password", { if (!loading) { mode.value = "xtream"; localError.value = null } })
                    KalkiPillButton(if (mode.value == "m3u") "• M3U URL" else "M3U URL", { if (!loading) { mode.value = "m3u"; localError.value = null } })
                }
                val textStyle = TextStyle(fontFamily = homeFont)
                // One color set shared by every text field so both modes look the same.
                val colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = homeInk,
                    unfocusedTextColor = homeInk,
                    disabledTextColor = homeIcon,
                    focusedContainerColor = Color(0xFF252B30),
                    unfocusedContainerColor = Color(0xFF252B30),
                    cursorColor = homeInk,
                    focusedBorderColor = KalkiColors.brandBlueSoft,
                    unfocusedBorderColor = Color(0xFF697176),
                    focusedLabelColor = homeInk,
                    unfocusedLabelColor = homeIcon
                )
                if (mode.value == "xtream") {
                    // Each field is a lambda taking a Modifier so the same field can be weighted
                    // inside a Row or stretched in a Column. The DNS field is enabled when custom
                    // DNS is allowed or no DNS is assigned, and read-only whenever custom DNS is
                    // not allowed.
                    val dnsContent: @Composable (Modifier) -> Unit = { modifier ->
                        OutlinedTextField(dns.value, { dns.value = it; localError.value = null }, modifier.focusRequester(firstFieldFocus), enabled = !loading && (allowCustomDns || assignedDns.isNullOrBlank()), readOnly = !allowCustomDns, textStyle = textStyle, label = { Text("DNS URL") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true, colors = colors)
                    }
                    val usernameContent: @Composable (Modifier) -> Unit = { modifier ->
                        OutlinedTextField(username.value, { username.value = it; localError.value = null }, modifier, enabled = !loading, textStyle = textStyle, label = { Text("Username") }, singleLine = true, colors = colors)
                    }
                    val passwordContent: @Composable (Modifier) -> Unit = { modifier ->
                        OutlinedTextField(password.value, { password.value = it; localError.value = null }, modifier, enabled = !loading, textStyle = textStyle, label = { Text("Password") }, visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = colors)
                    }
                    // In the compact layout the three fields share one row in a 1.6:1:1 ratio,
                    // giving DNS about 44% (1.6 / 3.6) of the width left after spacing.
                    if (compactWide) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            dnsContent(Modifier.weight(1.6f)); usernameContent(Modifier.weight(1f)); passwordContent(Modifier.weight(1f))
                        }
                    } else {
                        dnsContent(Modifier.fillMaxWidth()); usernameContent(Modifier.fillMaxWidth()); passwordContent(Modifier.fillMaxWidth())
                    }
                    if (!allowCustomDns) Text("DNS is assigned by your reseller.", color = homeIcon, fontSize = 12.sp, fontFamily = homeFont)
                } else {
                    OutlinedTextField(m3uUrl.value, { m3uUrl.value = it; localError.value = null }, Modifier.fillMaxWidth().focusRequester(firstFieldFocus), enabled = !loading, textStyle = textStyle, label = { Text("M3U URL") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true, colors = colors)
                    // Falls back to generic wording when assignedDns is null.
                    if (!allowCustomDns) Text("Use a playlist on ${assignedDns ?: "the DNS assigned by your reseller"}.", color = homeIcon, fontSize = 12.sp, fontFamily = homeFont)
                }
                // A local validation error takes precedence; serverError shows only while
                // localError is null.
                val error = localError.value ?: serverError
                if (error != null) Text(error, color = Color(0xFFFCA5A5), fontSize = 13.sp, fontFamily = homeFont)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    if (mode.value == "xtream") {
                        Checkbox(checked = showPassword.value, onCheckedChange = { showPassword.value = it }, enabled = !loading)
                        Text("Show password", color = homeIcon, fontSize = 12.sp, fontFamily = homeFont)
                    }
                    Spacer(Modifier.weight(1f))
                    KalkiPillButton(if (loading) "CONNECTING…" else "LOGIN", {
                        // The button is still clickable while loading, so this guard is what
                        // blocks a second submit.
                        if (loading) return@KalkiPillButton
                        // Xtream logins need a bare DNS origin; credentials become get.php query parameters
                        val submitted = if (mode.value == "xtream") {
                            // Trimmed before parsing; toHttpUrlOrNull returns null for text that
                            // is not an http or https URL.
                            val base = dns.value.trim().toHttpUrlOrNull()
                            if (base == null || base.username.isNotEmpty() || base.password.isNotEmpty() || base.encodedPath != "/" || base.query != null || base.fragment != null || username.value.isBlank() || password.value.isEmpty()) {
                                localError.value = "Enter a valid DNS URL, username and password."; null
                            } else base.newBuilder().addPathSegment("get.php").addQueryParameter("username", username.value.trim()).addQueryParameter("password", password.value).addQueryParameter("type", "m3u_plus").addQueryParameter("output", "ts").build().toString()
                        } else {
                            // Any URL that parses is accepted and submitted as the trimmed text,
                            // with no rewriting or check of its path.
                            val url = m3uUrl.value.trim().takeIf { it.toHttpUrlOrNull() != null }
                            if (url == null) localError.value = "Enter a valid HTTP or HTTPS M3U playlist URL."
                            url
                        }
                        // A null result means validation already set localError, so nothing is
                        // submitted. On success the keyboard is hidden, the error is cleared and
                        // onSubmit receives the URL and the current mode string.
                        if (submitted != null) { keyboard?.hide(); localError.value = null; onSubmit(submitted, mode.value) }
                    })
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
