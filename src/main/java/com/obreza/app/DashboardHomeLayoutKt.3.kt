package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

private val HomeInk = Color(0xFFD5D5D5)

@Composable
private fun HomeHeader(
    scale: Dp,
    onNotificationsClick: () -> Unit,
    onProfileClick: () -> Unit,
    stacked: Boolean = false
) {
    // Stacked mode puts the clock on its own line under the wordmark and buttons, at a fixed 14sp
    // that ignores scale.
    if (stacked) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With TenantRuntime enabled the wordmark fills the fixed 48.dp row height instead
                // of scaling; otherwise scale = 1.dp gives 278 by 42 dp.
                HomeWordmark(
                    modifier = Modifier.size(
                        scale * 278f,
                        if (TenantRuntime.enabled) 48.dp else scale * 42f
                    )
                )
                // Takes the free width so the two buttons sit at the row's end.
                Spacer(Modifier.weight(1f))
                HomeHeaderButton(Icons.Filled.Notifications, "Notifications", scale, true, onNotificationsClick)
                HomeHeaderButton(Icons.Filled.Person, "Device Profile", scale, true, onProfileClick)
            }
            TvClock(
                color = HomeInk,
                style = TextStyle(fontSize = 14.sp, fontFamily = HomeFont),
                fontWeight = FontWeight.Normal
            )
        }
        // Returning here keeps the single-row header below from also being drawn under the stacked
        // one.
        return
    }

    // The header is 100 × scale tall when TenantRuntime is enabled, matching the wordmark height;
    // otherwise it is 58 × scale around a 42 × scale wordmark.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((if (TenantRuntime.enabled) 100f else 58f) * scale),
        contentAlignment = Alignment.TopStart
    ) {
        HomeWordmark(
            modifier = Modifier.align(Alignment.CenterStart).size(
                scale * 278f,
                (if (TenantRuntime.enabled) 100f else 42f) * scale
            )
        )
        // Text follows scale's numeric value, so scale = 1.5.dp gives 45sp text and 0.6sp letter
        // spacing.
        TvClock(
            modifier = Modifier.align(Alignment.Center),
            color = HomeInk,
            style = TextStyle(
                fontSize = (30f * scale.value).sp,
                fontFamily = HomeFont,
                letterSpacing = (0.4f * scale.value).sp
            ),
            fontWeight = FontWeight.Normal
        )
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(28f * scale),
            verticalAlignment = Alignment.Top
        ) {
            HomeHeaderButton(Icons.Filled.Notifications, "Notifications", scale, false, onNotificationsClick)
            HomeHeaderButton(Icons.Filled.Person, "Device Profile", scale, false, onProfileClick)
        }
    }
}
