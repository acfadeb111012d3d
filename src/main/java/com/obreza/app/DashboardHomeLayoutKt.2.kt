package com.obreza.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform

@Composable
fun HomeBackdrop(modifier: Modifier) {
    Canvas(modifier = modifier) {
        // Top radial gradient filling the whole area, stretched vertically by 8% from the top edge
        withTransform({ scale(1f, 1.08f, pivot = Offset(size.width / 2f, 0f)) }) {
            // Default Clamp tiling means everything farther than 61% of the width from the top
            // centre takes the last, darkest colour.
            drawRect(
                    brush =
                            Brush.radialGradient(
                                    colors =
                                            listOf(
                                                    Color(0xFF393E41),
                                                    Color(0xFF24282B),
                                                    Color(0xFF090C10)
                                            ),
                                    center = Offset(size.width * 0.5f, 0f),
                                    radius = size.width * 0.61f
                            )
            )
        }
        // Lower glow, squashed vertically into a flat band around 86% of the height
        val cx = size.width / 2f
        val cy = size.height * 0.86f
        val maxR = size.width * 0.54f
        // Pivoting on the circle's centre keeps the band at 86% height. For width 400, maxR is
        // 216, so the ellipse is 432 wide and about 73 tall.
        withTransform({ scale(1f, 0.17f, pivot = Offset(cx, cy)) }) {
            // Gradient centre and radius match the circle, so Transparent lands on its edge and no
            // hard rim shows.
            drawCircle(
                    brush =
                            Brush.radialGradient(
                                    colors =
                                            listOf(
                                                    Color(0xA35A6064),
                                                    Color(0x503C4145),
                                                    Color.Transparent
                                            ),
                                    center = Offset(cx, cy),
                                    radius = maxR
                            ),
                    radius = maxR,
                    center = Offset(cx, cy)
            )
        }
    }
}
