package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times

/**
 * Tint applies only to the headset fallback; HomeLineIcon receives no tint here.
 */
private val HomeIcon = Color(0xFFC3C3C3)

@Composable
fun HomeContact(label: String, symbol: HomeSymbol?, scale: Dp, style: TextStyle) {
    // Sizes are base values times scale, so a scale of 2.dp gives 30.dp spacing.
    Row(
        horizontalArrangement = Arrangement.spacedBy(15f * scale), verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a symbol the row shows the headset icon.
        if (symbol == null) {
            // Drawn at 26 times scale, larger than the symbol's 24.
            Icon(Icons.Outlined.HeadsetMic, null, Modifier.size(26f * scale), tint = HomeIcon)
        } else {
            HomeLineIcon(symbol, Modifier.size(24f * scale))
        }
        // The label never wraps past one line.
        Text(
            label,
            maxLines = 1,
            style = style
        )
    }
}
