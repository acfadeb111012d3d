/*
 * Wraps a settings screen's content in one of two frames chosen by plainLayout. The plain frame is
 * a full-screen box with the screen brush behind it and fixed padding. The other frame switches
 * every title, body and label text style to homeFont and lays the content out inside
 * ReferenceStage under a header and a spacer. Every spacing in that frame is scaled by the value s
 * that ReferenceStage hands to its lambda.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme

@Composable
fun SettingsPageFrame(
    plainLayout: Boolean,
    onBack: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The early return skips the font override, the header and the back action, so in plain layout
    // onBack is never wired to anything here.
    if (plainLayout) {
        Box(
            Modifier
                .fillMaxSize()
                .background(kalkiScreenBrush())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            Alignment.TopStart
        ) { content() }
        return
    }
    // Each style is copied with only its font family replaced, so sizes and weights stay as they
    // were, and display and headline styles keep their own fonts.
    MaterialTheme(
        typography = MaterialTheme.typography.copy(
            titleLarge = MaterialTheme.typography.titleLarge.copy(fontFamily = homeFont),
            titleMedium = MaterialTheme.typography.titleMedium.copy(fontFamily = homeFont),
            titleSmall = MaterialTheme.typography.titleSmall.copy(fontFamily = homeFont),
            bodyLarge = MaterialTheme.typography.bodyLarge.copy(fontFamily = homeFont),
            bodyMedium = MaterialTheme.typography.bodyMedium.copy(fontFamily = homeFont),
            bodySmall = MaterialTheme.typography.bodySmall.copy(fontFamily = homeFont),
            labelLarge = MaterialTheme.typography.labelLarge.copy(fontFamily = homeFont),
            labelMedium = MaterialTheme.typography.labelMedium.copy(fontFamily = homeFont),
            labelSmall = MaterialTheme.typography.labelSmall.copy(fontFamily = homeFont),
        )
    ) {
        // All gaps in this frame are multiples of s: padding is 60 times s at the sides, the
        // spacer is 50 times s and the bottom gap is 32 times s, so a larger s widens every gap in
        // the same ratio.
        ReferenceStage { s ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = s * 60f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ReferenceHeader(
                    LocalAppStrings.current.settingsTitle,
                    s,
                    onBack
                )
                Spacer(Modifier.height(s * 50f))
                // weight(1f) hands the content all the height left below the header and spacer,
                // less the bottom padding.
                Box(
                    Modifier
                        .weight(1f)
                        .padding(bottom = s * 32f),
                    Alignment.TopStart
                ) { content() }
            }
        }
    }
}
