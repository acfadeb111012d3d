package com.obreza.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HomeInk = Color(0xFFD5D5D5)
private val HomeIcon = Color(0xFFC3C3C3)

@Composable
private fun HomeAction(label: String, symbol: HomeSymbol, scale: Float, onClick: () -> Unit) {
    // heightIn comes before height, so the 48 dp minimum wins when the scaled height is smaller.
    // At scale 0.5 the requested 39.5 dp becomes 48 dp, while the width still shrinks to 173.5 dp.
    KalkiFocusSurface(
        onClick = onClick,
        modifier = Modifier
            .width(347f.dp * scale)
            .heightIn(min = 48.dp)
            .height(79f.dp * scale),
        shape = RoundedCornerShape(18f.dp * scale),
        focusScale = 1.025f,
        resting = Color(0x15000000),
        focused = Color(0x22FFFFFF),
        contentColor = Color(0xFF858585),
        borderWidth = 1.2f.dp * scale,
        focusedBorderWidth = 2f.dp * scale
    ) { active ->
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(20f.dp * scale),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HomeLineIcon(
                symbol = symbol,
                modifier = Modifier.size(34f.dp * scale),
                color = if (active) Color.White else HomeInk
            )
            // Long labels stay on one line and are clipped rather than wrapping inside the
            // fixed-height button.
            Text(
                label,
                color = if (active) Color.White else HomeInk,
                fontSize = (28f.sp * scale),
                fontWeight = FontWeight.SemiBold,
                fontFamily = HomeFont,
                letterSpacing = (.8f * scale).sp,
                maxLines = 1
            )
        }
    }
}

@Composable
fun HomeLineIcon(symbol: HomeSymbol, modifier: Modifier, color: Color = HomeIcon) {
    Canvas(modifier) {
        // Icons are drawn on a 34 x 34 grid and scaled to the canvas size.
        scale(size.width / 34f, size.height / 34f, Offset.Zero) {
            // Stroke widths are in grid units, so they scale with the canvas. A non-square
            // modifier stretches lines unevenly along the longer axis.
            val stroke = Stroke(width = 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (symbol) {
                HomeSymbol.Receiver -> {
                    drawRoundRect(color, Offset(10f, 2f), Size(20f, 27f), CornerRadius(4f), style = stroke)
                    drawLine(color, Offset(10f, 11f), Offset(30f, 11f), strokeWidth = 2.2f)
                    drawLine(color, Offset(15f, 20f), Offset(30f, 20f), strokeWidth = 2.2f)
                    drawCircle(color, 1.3f, Offset(25f, 6.5f))
                    drawCircle(color, 1.3f, Offset(25f, 15.5f))
                    drawCircle(color, 1.3f, Offset(25f, 24.5f))
                    // The path is left open, so the last point is never joined back to (10, 9) and
                    // both ends get round caps.
                    val gamepad = Path().apply {
                        moveTo(10f, 9f)
                        lineTo(6f, 10f)
                        lineTo(6f, 19f)
                        lineTo(3f, 22f)
                        lineTo(3f, 32f)
                        lineTo(9f, 32f)
                        lineTo(9f, 28f)
                        lineTo(14f, 28f)
                        lineTo(14f, 32f)
                        lineTo(19f, 32f)
                        lineTo(17f, 22f)
                        lineTo(13f, 19f)
                        lineTo(13f, 13f)
                    }
                    drawPath(gamepad, color, style = stroke)
                    // The crossbar is drawn apart from the path, so it is not joined into that
                    // outline.
                    drawLine(color, Offset(3f, 23f), Offset(17f, 23f), strokeWidth = 2.2f)
                }
                HomeSymbol.Map -> {
                    val path = Path().apply {
                        moveTo(8f, 28f)
                        lineTo(3f, 30f)
                        lineTo(5f, 23f)
                        cubicTo(-2f, 8f, 10f, 0f, 19f, 3f)
                        cubicTo(36f, 7f, 33f, 29f, 18f, 30f)
                        quadraticBezierTo(12f, 31f, 8f, 28f)
                        // moveTo starts a second contour, and close() only closes this inner one.
                        // The outer curve ends at (8, 28) without a join.
                        moveTo(12f, 10f)
                        cubicTo(6f, 12f, 17f, 25f, 24f, 21f)
                        lineTo(21f, 17f)
                        lineTo(18f, 19f)
                        lineTo(13f, 14f)
                        lineTo(15f, 12f)
                        close()
                    }
                    drawPath(path, color, style = stroke)
                }
                HomeSymbol.Controller -> {
                    // Two 140° arcs starting at 180° and 0° leave 40° gaps at 140–180° and
                    // 320–360°. The filled triangles below sit at those gaps.
                    drawArc(color, 180f, 140f, false, Offset(2f, 2f), Size(29f, 29f), style = Stroke(3.2f))
                    drawArc(color, 0f, 140f, false, Offset(2f, 2f), Size(29f, 29f), style = Stroke(3.2f))
                    // No style is passed, so these triangles are filled rather than stroked.
                    drawPath(Path().apply { moveTo(22f, 7f); lineTo(29f, 7f); lineTo(29f, 0f); close() }, color)
                    drawPath(Path().apply { moveTo(11f, 26f); lineTo(4f, 26f); lineTo(4f, 33f); close() }, color)
                }
                HomeSymbol.Graph -> {
                    drawPath(Path().apply {
                        moveTo(2f, 14f)
                        lineTo(31f, 3f)
                        lineTo(25f, 30f)
                        lineTo(16f, 22f)
                        lineTo(11f, 29f)
                        lineTo(11f, 19f)
                        lineTo(26f, 8f)
                        lineTo(9f, 17f)
                        close()
                    }, color, style = stroke)
                }
            }
        }
    }
}
