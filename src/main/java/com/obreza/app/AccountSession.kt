/*
 * Keeps a signed-out flag in private shared preferences and supplies the screen shown while it is
 * set. AccountSession reads and writes the flag. SignedOutScreen only renders text and a button,
 * so the caller must call signIn from onSignIn for the flag to clear.
 */
package com.obreza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AccountSession(context: Context) {
    private val prefs = context.getSharedPreferences("account_session", Context.MODE_PRIVATE)

    /**
     * Reads the stored value on every access; a missing key yields false, so a fresh install
     * counts as signed in.
     */
    val signedOut: Boolean
        get() = prefs.getBoolean("signed_out", false)

    fun logout() {
        AppDiagnostics.record("USER_LOGOUT", "info", "Customer selected Sign out")
        // commit writes synchronously, so signedOut reads true as soon as logout returns; the
        // diagnostic is recorded before the write.
        prefs.edit().putBoolean("signed_out", true).commit()
    }

    fun signIn() {
        prefs.edit().putBoolean("signed_out", false).commit()
    }
}

@Composable
fun SignedOutScreen(onSignIn: () -> Unit) {
    ReferenceStage {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            KalkiWordmark(fontSize = 42.sp)
            Text("You are signed out", color = homeInk, fontSize = 25.sp, fontFamily = homeFont)
            Text(
                "Your device MAC and saved library are retained.",
                color = homeIcon,
                fontSize = 15.sp,
                fontFamily = homeFont
            )
            // The button only forwards to onSignIn and does not touch the stored flag itself.
            KalkiPillButton(text = "SIGN IN", onClick = onSignIn)
        }
    }
}
