/*
 * Shows a modal prompt that asks for a four-digit PIN before a locked category opens, handing the
 * digits to a check supplied by the caller. Typed text is filtered to digits, capped at four and
 * kept in remembered state along with an optional error message, which any edit clears. Both the
 * keyboard Done action and the Unlock button run the same local attempt routine, which rejects
 * short input and otherwise calls verifyPin, then either onUnlocked or sets an error. On open the
 * field is focused after a short delay, and pressing down from it moves focus to Unlock.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * PIN unlock prompt for a locked category. Modal D-pad dialog.
 * Numeric only, 4-digit fixed length.
 */
@Composable
fun ParentalPinDialog(
    categoryName: String,
    verifyPin: (String) -> Boolean,
    onUnlocked: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every edit passes through the field's onValueChange filter, so pin only ever holds up to
    // four digits: typing "12a3" stores "123", and pasting "123456" stores "1234".
    var pin by remember { mutableStateOf("") }
    // Null means no message is shown; each edit resets it to null, so a stale "Incorrect PIN"
    // disappears as soon as the user types again.
    var error by remember { mutableStateOf<String?>(null) }
    val pinFocus = remember { FocusRequester() }
    val unlockFocus = remember { FocusRequester() }

    // Reads the current pin state at call time, so the Done key and the Unlock button always check
    // the same value.
    fun attemptUnlock() {
        // With pin "12", the error is set and verifyPin is never called, so the check only ever
        // receives exactly four digits.
        if (pin.length != 4) {
            error = "Enter all 4 digits"
            return
        }
        // On a wrong PIN the digits are left in place rather than cleared, and the dialog stays
        // open until onUnlocked or onDismiss is acted on by the caller.
        if (verifyPin(pin)) onUnlocked() else error = "Incorrect PIN"
    }

    // Keyed on Unit, so this runs once when the dialog enters composition and not on each
    // recomposition. The short delay gives the field time to be attached to pinFocus before focus
    // is requested.
    LaunchedEffect(Unit) {
        delay(100)
        pinFocus.requestFocus()
    }

    KalkiModalBackdrop(
        onDismiss,
        Modifier
            .fillMaxSize()
            .background(Color(0xD9000000)),
        Alignment.Center,
        true,
    ) {
        // The controller can be null, which is why each hide call below uses a safe call.
        val keyboard = LocalSoftwareKeyboardController.current
        Column(
            modifier = Modifier
                .widthIn(max = 390.dp)
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xF21B1F28))
                .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(22.dp))
                .padding(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Parental Control",
                color = KalkiColors.amber,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = categoryName,
                color = KalkiColors.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(18.dp))
            // Digits-only field. D-Down hands focus to the Unlock button,
            // closing the IME first.
            BasicTextField(
                value = pin,
                onValueChange = { raw -> pin = raw.filter { it.isDigit() }.take(4); error = null },
                textStyle = TextStyle(color = Color.White, fontSize = 22.sp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyboard?.hide()
                    attemptUnlock()
                }),
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(KalkiColors.brandBlueSoft),
                singleLine = true,
                decorationBox = { inner ->
                    if (pin.isEmpty()) {
                        // The hint is drawn only while pin is empty and sits beneath the inner
                        // text field in the same box.
                        Text("Enter 4-digit PIN", color = KalkiColors.textMuted)
                    }
                    inner()
                },
                modifier = Modifier
                    .focusRequester(pinFocus)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            // Hides the keyboard before moving focus so it does not stay over the
                            // buttons once the field loses focus.
                            keyboard?.hide()
                            unlockFocus.requestFocus()
                            // Returning true consumes the key, so the default focus search does
                            // not also act on the same press. Other keys return false and reach
                            // the field normally.
                            true
                        } else false
                    }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x14FFFFFF))
                    .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
            // The message row exists only while error is non-null, so the layout grows by one line
            // when a failed attempt sets it.
            error?.let {
                Text(
                    text = it,
                    color = Color(0xFFF87171),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Calls the same onDismiss handed to the backdrop. The remembered pin and error
                // are discarded when the dialog leaves composition.
                KalkiPillButton(
                    text = "Cancel",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                // The function reference runs the same length check and verifyPin path as the IME
                // Done action. unlockFocus is the target of the D-Down handler on the field.
                KalkiPillButton(
                    text = "Unlock",
                    onClick = ::attemptUnlock,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(unlockFocus),
                )
            }
        }
    }
}
