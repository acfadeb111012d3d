/*
 * Draws the device activation flow in Compose. QrActivationScreen keeps a set of remembered
 * boolean flags, and they pick one of three full views: the playlist login, the app key layout or
 * the landing layout. Dialogs for Xtream login and activation code entry are drawn on top of that
 * view. Back presses close the topmost open view in a fixed order before falling through to
 * onExitClick. ActivationCodeDialog has two modes: a Material voucher dialog when
 * TenantRuntime.enabled is true, otherwise a custom modal with eight digit boxes, an on-screen
 * keypad and hardware number keys. SubscriptionExpiredDialog is a standalone notice with one OK
 * button.
 */
package com.obreza.app

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The nullable callbacks are called with ?.invoke, so passing null makes that action change only
 * local state. qrCode is passed to both layouts and is also a key of the activating timer, so a
 * new code restarts that timer.
 */
@Composable
fun QrActivationScreen(
    macAddress: String,
    deviceKey: String,
    webPanelUrl: String,
    qrBitmap: Bitmap?,
    qrCode: String?,
    onRefreshClick: () -> Unit,
    onXtreamLogin: ((String, String) -> Unit)? = null,
    onActivationCodeSubmit: ((String) -> Unit)? = null,
    onSettingsClick: () -> Unit,
    onExitClick: () -> Unit,
    headline: String = "",
    subtitle: String = "",
    footer: String = "",
    hasPlaylist: Boolean = false,
    hasXtream: Boolean = false,
    showLoginHint: Boolean = false,
    defaultPlaylistUrl: String? = null,
    allowPlaylistDismiss: Boolean = false,
    defaultPlaylistName: String? = null,
    onPlaylistLogin: ((String, String) -> Unit)? = null,
    onPairingClick: (() -> Unit)? = null
) {
    // Set to true by the refresh button and by voucher submission, and shown by AppKeyLayout.
    // Nothing in this function clears it on success; only the timer below sets it back to false.
    var isActivating by remember { mutableStateOf(false) }
    var showAppKeyLayout by remember { mutableStateOf(false) }
    var showXtreamLogin by remember { mutableStateOf(false) }
    var showActivationCode by remember { mutableStateOf(false) }
    var showPlaylistLogin by remember { mutableStateOf(false) }
    // True when either an M3U playlist or an Xtream login is allowed; the playlist login screen is
    // only shown while this holds.
    val canLogin = hasPlaylist || hasXtream

    // Resets the flag when login becomes unavailable. Without it, the flag would stay true and the
    // playlist screen would reappear by itself once canLogin turned true again.
    LaunchedEffect(canLogin) {
        if (!canLogin) showPlaylistLogin = false
    }

    // Auto-cancel activating state after 5 seconds
    LaunchedEffect(isActivating, qrCode) {
        // Both keys restart the effect, so a new qrCode while activating starts a fresh 5 s wait.
        // Setting isActivating to false cancels the pending wait before it finishes.
        if (isActivating) {
            delay(5000)
            isActivating = false
        }
    }

    // The playlist screen is checked first. If allowPlaylistDismiss is false, back does nothing
    // there, so the user cannot leave it and cannot exit. The dialogs are checked before
    // showAppKeyLayout. For example, with the app key layout and the Xtream dialog both open, the
    // first back closes the dialog, the second returns to the landing layout and the third calls
    // onExitClick.
    BackHandler(onBack = {
        when {
            showPlaylistLogin -> if (allowPlaylistDismiss) showPlaylistLogin = false
            showActivationCode -> showActivationCode = false
            showXtreamLogin -> showXtreamLogin = false
            showAppKeyLayout -> showAppKeyLayout = false
            else -> onExitClick()
        }
    })

    // The playlist screen replaces both layouts. Custom DNS is offered only when no
    // defaultPlaylistUrl is given. onSubmit drops the second value it receives and passes
    // defaultPlaylistName instead, or an empty string when that is null.
    if (showPlaylistLogin && canLogin) {
        PlaylistLoginScreen(
            allowM3u = hasPlaylist,
            allowXtream = hasXtream,
            allowCustomDns = defaultPlaylistUrl.isNullOrBlank(),
            assignedDns = defaultPlaylistUrl,
            loading = false,
            serverError = null,
            onBack = { if (allowPlaylistDismiss) showPlaylistLogin = false },
            onSubmit = { url, _ -> onPlaylistLogin?.invoke(url, defaultPlaylistName.orEmpty()) }
        )
    } else if (showAppKeyLayout) {
        // Refresh marks the screen as activating before calling the caller's refresh. Login opens
        // the playlist screen in tenant mode and the Xtream dialog otherwise. allowXtreamLogin is
        // false only in tenant mode with neither login type allowed.
        AppKeyLayout(
            appKey = deviceKey,
            macAddress = macAddress,
            qrCode = qrCode,
            isActivating = isActivating,
            headline = headline,
            subtitle = subtitle,
            footer = footer,
            onBackClick = { showAppKeyLayout = false },
            onRefreshClick = {
                isActivating = true
                onRefreshClick()
            },
            onLoginClick = {
                if (TenantRuntime.enabled) showPlaylistLogin = true else showXtreamLogin = true
            },
            onSettingsClick = onSettingsClick,
            onPairingClick = onPairingClick,
            allowXtreamLogin = !(TenantRuntime.enabled && !canLogin)
        )
    } else {
        // onLoginClick is null unless tenant mode is on and a login type is allowed. The
        // activation-code button opens the app key layout, and the voucher button opens
        // ActivationCodeDialog on top of the landing layout.
        ActivationLandingLayout(
            headline = headline,
            subtitle = subtitle,
            footer = footer,
            qrCode = qrCode,
            onEnterActivationCodeClick = {
                showAppKeyLayout = true
            },
            onEnterActivationVoucherClick = { showActivationCode = true },
            onLoginClick = if (TenantRuntime.enabled && canLogin) ({ showPlaylistLogin = true }) else null
        )
    }

    // ── Xtream Login Popup ───────────────────────────────────────────────
    if (showXtreamLogin) {
        // Hands the account name and its m3uPlusUrl() to the caller, then closes the dialog. The
        // dialog still closes when onXtreamLogin is null.
        XtreamLoginDialog(
            onLogin = { account ->
                onXtreamLogin?.invoke(
                    account.name,
                    account.m3uPlusUrl()
                )
                showXtreamLogin = false
            },
            onDismiss = { showXtreamLogin = false }
        )
    }

    if (showActivationCode) {
        // Closes the dialog before submitting and sets isActivating, which starts the 5 s
        // auto-cancel. The code is passed exactly as entered, so a tenant voucher keeps its dashes
        // and spaces.
        ActivationCodeDialog(
            onSubmit = { code ->
                showActivationCode = false
                isActivating = true
                onActivationCodeSubmit?.invoke(code)
            },
            onDismiss = { showActivationCode = false }
        )
    }
}

/**
 * Chooses its mode once per composition from TenantRuntime.enabled. Both modes report through the
 * same onSubmit and onDismiss.
 */
@Composable
fun ActivationCodeDialog(onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    if (TenantRuntime.enabled) {
        var code by remember { mutableStateOf("") }
        // Activate is enabled only when exactly 32 characters remain after dashes and spaces are
        // removed. For example, eight groups of four hex characters joined by seven dashes is 39
        // characters long and counts as 32.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = { onSubmit(code) },
                    enabled = code.filter { it != '-' && it != ' ' }.length == 32
                ) { Text("Activate") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            title = { Text("Enter activation voucher") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Enter the activation voucher supplied by your reseller.")
                    OutlinedTextField(
                        value = code,
                        onValueChange = { value ->
                            if (value.length <= 40) {
                                // The 40-character limit is checked on the raw input before
                                // filtering, and longer input is discarded whole, so an oversized
                                // paste leaves the field unchanged. Accepted input is upper-cased,
                                // then only 0-9, A-F, dash and space are kept; for example "ab-1z"
                                // becomes "AB-1".
                                code = value.uppercase().filter {
                                    it.isDigit() || it in 'A'..'F' || it == '-' || it == ' '
                                }
                            }
                        },
                        label = { Text("Activation voucher") },
                        singleLine = true
                    )
                }
            }
        )
        // Returning here means the keypad dialog below is never composed in tenant mode.
        return
    }
    // Holds up to 8 digits. The hardware-key path and the on-screen keypad both keep this limit.
    var enteredCode by remember { mutableStateOf("") }
    val compact = isCompactScreen()
    
    val firstFocus = remember { FocusRequester() }
    // Asks for focus on the "1" key after a short delay. runCatching makes a failing requestFocus
    // call get ignored instead of thrown.
    LaunchedEffect(Unit) { delay(120); runCatching { firstFocus.requestFocus() } }

    // onPreviewKeyEvent on the backdrop sees key events before the focused keypad button does.
    // Only KeyDown events are handled, so each press counts once.
    KalkiModalBackdrop(
        onDismiss = onDismiss,
        modifier = Modifier.fillMaxSize().background(Color(0xD9000000)).onPreviewKeyEvent { event ->
            // Hardware keys: digits, backspace and enter
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Top-row and numeric-pad digits map to the same character; any other key gives null.
            val digit = when (event.key) {
                Key.Zero, Key.NumPad0 -> '0'
                Key.One, Key.NumPad1 -> '1'
                Key.Two, Key.NumPad2 -> '2'
                Key.Three, Key.NumPad3 -> '3'
                Key.Four, Key.NumPad4 -> '4'
                Key.Five, Key.NumPad5 -> '5'
                Key.Six, Key.NumPad6 -> '6'
                Key.Seven, Key.NumPad7 -> '7'
                Key.Eight, Key.NumPad8 -> '8'
                Key.Nine, Key.NumPad9 -> '9'
                else -> null
            }
            when {
                // Digit keys are consumed even when 8 digits are already entered, so they never
                // reach the focused button.
                digit != null -> {
                    if (enteredCode.length < 8) enteredCode += digit
                    true
                }
                // Backspace is consumed even when the code is empty.
                event.key == Key.Backspace -> {
                    if (enteredCode.isNotEmpty()) enteredCode = enteredCode.dropLast(1)
                    true
                }
                (event.key == Key.Enter || event.key == Key.NumPadEnter) && enteredCode.length in listOf(6, 8) -> {
                    // Reached only when Enter or NumPadEnter is pressed with exactly 6 or 8
                    // digits. With any other length the event falls to the last branch, returns
                    // false and is left for the focused child.
                    onSubmit(enteredCode)
                    true
                }
                else -> false
            }
        },
        alignment = Alignment.Center
    ) {
        // The card's width is capped at 380 dp on compact screens and 440 dp otherwise.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = if (compact) 380.dp else 440.dp)
                .wrapContentHeight()
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xF2161A22))
                .border(1.dp, Color(0x333B82F6), RoundedCornerShape(22.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.padding(if (compact) 18.dp else 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "Enter activation code",
                    color = KalkiColors.textPrimary,
                    fontSize = if (compact) 17.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Text(
                    "Please enter the 8 digit activation code to access the app",
                    color = KalkiColors.textMuted,
                    fontSize = if (compact) 11.sp else 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp, bottom = 18.dp)
                )

                // 8 digit boxes
                Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Padding to 8 characters always draws eight boxes, and a space marks an empty
                    // box. The highlighted box sits at index enteredCode.length. For example,
                    // "123" fills boxes 0 to 2 and highlights box 3, while 8 digits leave no box
                    // highlighted.
                    val chars = enteredCode.padEnd(8, ' ')
                    chars.forEachIndexed { idx, c ->
                        val cursor = idx == enteredCode.length
                        Box(
                            modifier = Modifier
                                .size(if (compact) 38.dp else 46.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (c != ' ') Color(0xFF1E293B) else Color(0x331E293B))
                                .border(if (cursor) 2.dp else 1.dp, if (cursor) Color.White else Color(0x33FFFFFF), RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Empty boxes show no text, only the dimmer background.
                            Text(if (c != ' ') c.toString() else "", color = Color.White, fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // Numeric keypad
                val keys = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("C","0","⌫"))
                // A 4-by-3 grid: "C" clears the whole code, "⌫" removes the last digit, and the
                // digit keys append up to the 8-digit cap.
                Column(verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    keys.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp), verticalAlignment = Alignment.Top) {
                            // Only the "1" key gets firstFocus, so it is the key the delayed focus
                            // request lands on.
                            row.forEach { k ->
                                KalkiFocusSurface(
                                    onClick = {
                                        when (k) {
                                            "C" -> enteredCode = ""
                                            "⌫" -> if (enteredCode.isNotEmpty()) enteredCode = enteredCode.dropLast(1)
                                            else -> if (enteredCode.length < 8) enteredCode += k
                                        }
                                    },
                                    modifier = (if (k == "1") Modifier.focusRequester(firstFocus) else Modifier).size(width = if (compact) 56.dp else 68.dp, height = if (compact) 32.dp else 40.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    focusedContainerColor = Color(0xFF3B82F6),
                                    containerColor = Color(0xFF242B38),
                                    focusScale = 1.08f
                                ) { focused ->
                                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                         Text(k, color = if (focused) Color.White else Color(0xFFE2E8F0), fontSize = if (compact) 14.sp else 16.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // Cancel calls onDismiss directly. Continue follows the same 6-or-8 rule as the
                // Enter key.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
                    // Cancel Button
                    GhostPill(label = "CANCEL", compact = compact, onClick = onDismiss)

                    // Any other length makes Continue do nothing, with no message shown.
                    KalkiPillButton(
                        text = "CONTINUE",
                        onClick = { if (enteredCode.length in listOf(6, 8)) onSubmit(enteredCode) },
                        compact = compact,
                        width = if (compact) 120.dp else 160.dp
                    )
                }
            }
        }
    }
}

/**
 * A single-character tile whose size, corner radius and font size follow compact.
 */
@Composable
private fun KeyDigitBox(digit: Char, compact: Boolean) {
    Box(
        modifier = Modifier
            .size(if (compact) 38.dp else 54.dp, if (compact) 46.dp else 64.dp)
            .clip(RoundedCornerShape(if (compact) 8.dp else 11.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF4A4F5A), Color(0xFF2C313B))))
            .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(if (compact) 8.dp else 11.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(digit.toString(), color = KalkiColors.textPrimary, fontSize = if (compact) 20.sp else 28.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A text-only pill used for Cancel. Its background and text colour change with focus, and it
 * scales a little while focused.
 */
@Composable
private fun GhostPill(label: String, compact: Boolean, onClick: () -> Unit) {
    KalkiFocusSurface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        focusedContainerColor = Color(0x2EFFFFFF),
        containerColor = Color(0x0FFFFFFF),
        focusScale = 1.04f
    ) { focused ->
        Text(label, color = if (focused) KalkiColors.textPrimary else KalkiColors.textMuted, fontSize = if (compact) 10.5.sp else 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = if (!compact) 20.dp else 16.dp, vertical = if (compact) 6.dp else 8.dp))
    }
}

/**
 * Has no state of its own. Dismissing the backdrop and pressing OK both call onDismiss.
 */
@Composable
fun SubscriptionExpiredDialog(onDismiss: () -> Unit) {
    val compact = isCompactScreen()
    
    KalkiModalBackdrop(
        onDismiss = onDismiss,
        modifier = Modifier.fillMaxSize().background(Color(0xD9000000)),
        alignment = Alignment.Center
    ) {
        // The card has the same size and shape as the activation code dialog's card.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = if (compact) 380.dp else 440.dp)
                .wrapContentHeight()
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xF2161A22))
                .border(1.dp, Color(0x33F5C542), RoundedCornerShape(22.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.padding(if (compact) 20.dp else 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "Your subscription has expired",
                    color = KalkiColors.amber,
                    fontSize = if (compact) 18.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                
                Spacer(Modifier.height(10.dp))

                Text(
                    "Please contact customer care to renew subscription",
                    color = KalkiColors.textSecondary,
                    fontSize = if (compact) 12.sp else 14.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(24.dp))

                // OK Button
                KalkiPillButton(
                    text = "OK",
                    onClick = onDismiss,
                    compact = compact,
                    width = 140.dp
                )
            }
        }
    }
}
