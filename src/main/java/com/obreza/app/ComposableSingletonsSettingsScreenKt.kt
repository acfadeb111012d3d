package com.obreza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The ClassName and ObjectPropertyName rules flag names containing '$' and digits, so those checks
 * are suppressed here.
 */
@Suppress("ClassName", "ObjectPropertyName")
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * None of these lambdas capture state, so each single instance can be shared by every call
     * site.
     */
    internal var `lambda$1681111792`: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontWeight = FontWeight.SemiBold)
    }
        private set

    internal var `lambda$1835582809`: @Composable RowScope.() -> Unit = {
        Text("Clear", fontWeight = FontWeight.Bold)
    }
        private set

    internal var `lambda$_1256152698`: @Composable RowScope.() -> Unit = {
        Text("+ Xtream Login", fontWeight = FontWeight.Bold)
    }
        private set

    internal var `lambda$1838018052`: @Composable RowScope.() -> Unit = {
        Text("Delete", fontSize = 12.sp)
    }
        private set

    internal var `lambda$1092173252`: @Composable RowScope.() -> Unit = {
        Text("Save PIN")
    }
        private set

    internal var `lambda$_319696002`: @Composable RowScope.() -> Unit = {
        Text("Sign In", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
        private set

    /**
     * This differs from the other Cancel label in adding 1.sp letter spacing and using no extra
     * weight.
     */
    internal var `lambda$1020306869`: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
    }
        private set
}
