package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every size is multiplied by scale. For example, at scale 1.5 the pill is 97.5dp tall and the
 * icon is 51dp, or 36dp for quality pills.
 */
@Composable
private fun PlayerPill(
    label: String,
    icon: ImageVector,
    scale: Float,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // A disabled pill is kept out of focus and also ignores clicks, so it cannot be selected by
    // keyboard or remote or by touch.
    KalkiFocusSurface(
        onClick = { if (enabled) onClick() },
        modifier = modifier
            .height(65.dp * scale)
            .focusProperties { canFocus = enabled },
        shape = CircleShape,
        focusScale = 1.025f,
        containerColor = Color(0x666B716D),
        focusedContainerColor = Color(0xAA6B716D),
        borderColor = Color.Transparent,
        borderWidth = 2.dp * scale
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 20.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp * scale)
        ) {
            // Quality pills show the label before a smaller icon.
            if (label.startsWith("Quality")) {
                PlayerText(label, scale)
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp * scale), tint = homeInk)
            } else {
                // Non-quality pills put the icon first and draw it larger, at 34dp against 24dp.
                Icon(icon, contentDescription = null, modifier = Modifier.size(34.dp * scale), tint = homeInk)
                PlayerText(label, scale)
            }
        }
    }
}

@Composable
private fun PlayerOption(label: String, scale: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Options do not grow on focus (scale 1.0f). Focus shows only through the fill colour and the
    // darker text.
    KalkiFocusSurface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(6.dp * scale),
        focusScale = 1.0f,
        containerColor = Color.Transparent,
        focusedContainerColor = Color(0xFF939A99),
        borderColor = Color.Transparent,
        borderWidth = scale.dp
    ) { focused ->
        Text(
            label,
            modifier = Modifier.padding(horizontal = (10f * scale).dp, vertical = (10f * scale).dp),
            color = if (focused) Color(0xFF101F6C) else homeInk,
            fontSize = (20f * scale).sp,
            fontFamily = homeFont,
            lineHeight = (23f * scale).sp
        )
    }
}
