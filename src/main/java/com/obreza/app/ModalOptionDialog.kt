/*
 * Draws a full-screen dimmed overlay with a centred panel that lists string options, marks the one
 * equal to selectedOption, and reports taps through onSelect. The composable keeps no state of its
 * own: the caller owns the current selection and decides when to hide the dialog, and the Close
 * button hands control back through onDismiss. Sizes, paddings and text styles switch between a
 * roomier TV layout and a tighter layout for every other device profile.
 */
package com.obreza.app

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/**
 * Picking an option does not close the dialog here; the caller chooses whether onSelect also hides
 * it.
 */
@Composable
fun ModalOptionDialog(
    title: String,
    options: List<String>,
    selectedOption: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Any profile other than TV takes the compact branch, so tablets and phones share the smaller
    // sizes.
    val isMobile = rememberDeviceProfile() != DeviceProfile.TV

    // The scrim covers the whole screen but has no click handler, so tapping outside the panel
    // does not call onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB3000000)),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: the width fraction is applied first and then capped, so a
        // 400dp-wide phone gets 360dp while a 960dp TV is held to 420dp. The border comes before
        // padding, so it sits on the outer edge.
        Surface(
            // Clicks on the panel itself do nothing.
            onClick = { },
            modifier = Modifier
                .fillMaxWidth(if (isMobile) 0.9f else 1f)
                .widthIn(max = 420.dp)
                .wrapContentHeight()
                .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(22.dp))
                .padding(if (isMobile) 10.dp else 24.dp),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(22.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color(0xF21B1F28),
                contentColor = Color.White
            )
        ) {
            Column(
                modifier = Modifier.padding(if (isMobile) 8.dp else 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    style = if (isMobile) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = if (isMobile) 8.dp else 16.dp)
                )

                // The height cap keeps long lists scrolling inside the panel, so the Close button
                // stays on screen below them.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.heightIn(max = if (isMobile) 185.dp else 280.dp)
                ) {
                    // Items have no key and selection is matched by string equality, so duplicate
                    // entries in options would all show as selected.
                    items(options) { option ->
                        val isSelected = option == selectedOption
                        // The focused colours take over while the D-pad rests on a row, so a
                        // selected row that has focus shows the light focus fill instead of its
                        // faint tint.
                        Surface(
                            onClick = { onSelect(option) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = if (isSelected) Color(0x1FFFFFFF) else Color.Transparent,
                                contentColor = if (isSelected) KalkiColors.textPrimary else KalkiColors.textSecondary,
                                focusedContainerColor = Color(0xFFE8EBF0),
                                focusedContentColor = Color(0xFF12151C)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = if (isMobile) 7.dp else 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The filled or hollow circle repeats the selection state, so it
                                // stays visible even when focus colours hide the tint.
                                Text(
                                    text = if (isSelected) "●" else "○",
                                    color = if (isSelected) KalkiColors.brandBlueSoft else KalkiColors.textMuted,
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(end = 10.dp)
                                )
                                Text(
                                    text = option,
                                    fontSize = 14.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }

                // The gap below the list matches the title's bottom padding in both layouts.
                Spacer(Modifier.height(if (isMobile) 8.dp else 16.dp))

                // Alignment.End comes from the enclosing Column scope, which puts the button on
                // the right even though the column aligns its children to the start.
                KalkiPillButton(
                    text = "Close",
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                    compact = isMobile
                )
            }
        }
    }
}
