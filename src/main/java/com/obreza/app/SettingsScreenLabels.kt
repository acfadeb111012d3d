/*
 * Holds fixed button texts as composable lambdas with a RowScope receiver, so each can be passed
 * straight in as a button's content; as vals of one object, each lambda is created once and
 * reused.
 */
package com.obreza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

object SettingsScreenLabels {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontWeight = FontWeight.SemiBold)
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", fontWeight = FontWeight.Bold)
    }

    /**
     * The leading plus sign is part of the text itself.
     */
    internal val xtreamLoginLabel: @Composable RowScope.() -> Unit = {
        Text("+ Xtream Login", fontWeight = FontWeight.Bold)
    }

    /**
     * Set at 12.sp, unlike the other labels, which keep the surrounding text style's size.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", fontSize = 12.sp)
    }

    internal val savePinLabel: @Composable RowScope.() -> Unit = {
        Text("Save PIN")
    }

    /**
     * Uses the same 1.sp letter spacing as spacedCancelLabel.
     */
    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text("Sign In", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }

    /**
     * This differs from the other Cancel label in adding 1.sp letter spacing.
     */
    internal val spacedCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
    }
}
