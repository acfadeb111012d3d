package com.obreza.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// This file holds part of the dashboard home layout: the drawing of the
// feature card background and the canvas icon for each feature type.

private val HomeCardRadius = 29.dp

// Fills the card area with the brush, using a corner radius scaled by the given factor.
private fun DrawScope.HomeFeatureCardBackground(brush: Brush, scale: Float) {
    drawRoundRect(
        brush = brush,
        cornerRadius = CornerRadius((HomeCardRadius * scale).toPx())
    )
}

@Composable
private fun HomeFeatureIcon(
    type: FeatureIconType,
    color: Color,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        // Icons are laid out on a 146 x 130 design grid and scaled to the canvas.
        val sx = size.width / 146f
        val sy = size.height / 130f
        // Every coordinate and stroke width below is in design units. Because sx and sy are
        // separate, a canvas not in a 146:130 ratio stretches shapes and makes strokes thicker
        // along one axis.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            val stroke = Stroke(width = 4.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (type) {
                FeatureIconType.LIVE -> {
                    drawPath(
                        path = Path().apply {
                            moveTo(50f, 15f)
                            cubicTo(41f, 28f, 39f, 47f, 48f, 64f)
                            cubicTo(38f, 85f, 47f, 82f, 56f, 77f)
                            cubicTo(75f, 85f, 95f, 84f, 110f, 76f)
                            cubicTo(105f, 52f, 73f, 18f, 50f, 15f)
                            close()
                        },
                        color = color,
                        style = stroke
                    )
                    drawLine(
                        color = color,
                        start = Offset(88f, 40f),
                        end = Offset(95f, 30f),
                        strokeWidth = 4.8f,
                        cap = StrokeCap.Round
                    )
                    drawCircle(
                        color = color,
                        radius = 8.5f,
                        center = Offset(100f, 24f),
                        style = stroke
                    )
                    drawPath(
                        path = Path().apply {
                            moveTo(43f, 87f)
                            quadraticBezierTo(50f, 92f, 60f, 88f)
                            lineTo(75f, 111f)
                            lineTo(36f, 111f)
                            close()
                        },
                        color = color,
                        style = stroke
                    )
                }

                FeatureIconType.MOVIES -> {
                    drawPath(
                        path = Path().apply {
                            // EvenOdd turns each inner oval into a hole in the large oval. The
                            // holes must not overlap, or the shared area would be filled again.
                            // Adjacent holes are 2·37·sin 36° ≈ 43.5 apart, which is more than
                            // their 31 diameter.
                            fillType = PathFillType.EvenOdd
                            addOval(Rect(10f, 1f, 135f, 126f))
                            val outer = 37f
                            val hole = 15.5f
                            repeat(5) { i ->
                                val angle = Math.toRadians(-90.0 + i * 72.0)
                                val cx = 72.5f + cos(angle).toFloat() * outer
                                val cy = 63.5f + sin(angle).toFloat() * outer
                                addOval(Rect(cx - hole, cy - hole, cx + hole, cy + hole))
                            }
                            // A radius-5 hole at the same centre as the ring of holes.
                            addOval(Rect(67.5f, 58.5f, 77.5f, 68.5f))
                        },
                        color = color
                    )
                    // The bar's right edge (135) and bottom (126) match the oval's bounds.
                    drawRect(color = color, topLeft = Offset(72f, 115.5f), size = Size(63f, 10.5f))
                }

                FeatureIconType.SERIES -> {
                    drawPath(
                        path = Path().apply {
                            moveTo(23f, 30f)
                            lineTo(23f, 25f)
                            quadraticBezierTo(23f, 18f, 30f, 18f)
                            lineTo(140f, 18f)
                            quadraticBezierTo(147f, 18f, 147f, 25f)
                            lineTo(147f, 82f)
                            quadraticBezierTo(147f, 89f, 140f, 89f)
                            // moveTo starts a second subpath, so the two open outlines are drawn
                            // without a line joining them.
                            moveTo(12f, 40f)
                            lineTo(12f, 36f)
                            quadraticBezierTo(12f, 29f, 19f, 29f)
                            lineTo(129f, 29f)
                            quadraticBezierTo(136f, 29f, 136f, 36f)
                            lineTo(136f, 93f)
                            quadraticBezierTo(136f, 100f, 125f, 100f)
                        },
                        color = color,
                        style = stroke
                    )
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(2f, 40f),
                        size = Size(124f, 72f),
                        cornerRadius = CornerRadius(7f, 7f),
                        style = stroke
                    )
                    // The circle is centred on the rounded rectangle: 2 + 124/2 = 64 and 40 + 72/2
                    // = 76.
                    drawCircle(color = color, radius = 23f, center = Offset(64f, 76f), style = stroke)
                    drawPath(
                        path = Path().apply {
                            moveTo(57f, 66f)
                            lineTo(73f, 76f)
                            lineTo(57f, 86f)
                            close()
                        },
                        color = color,
                        style = stroke
                    )
                }

                FeatureIconType.SETTINGS -> {
                    drawPath(
                        path = Path().apply {
                            // Each of the 8 teeth spans PI/4. The offsets are fractions of that
                            // span: radius 44 at the slot edges and flanks, and 56 at the tip. For
                            // example, i = 0 with offset 0.18 gives an angle of 8.1° - 90° =
                            // -81.9°.
                            repeat(8) { i ->
                                listOf(
                                    -0.5f to 44f,
                                    -0.28f to 44f,
                                    -0.18f to 56f,
                                    0.18f to 56f,
                                    0.28f to 44f,
                                    0.5f to 44f
                                ).forEachIndexed { pointIndex, (offset, radius) ->
                                    val angle = ((i + offset) * PI / 4.0) - PI / 2.0
                                    val x = 73f + cos(angle).toFloat() * radius
                                    val y = 63f + sin(angle).toFloat() * radius
                                    // Only the very first point is a moveTo, so all 48 points form
                                    // one outline. Offset 0.5 of tooth i lands on offset -0.5 of
                                    // tooth i + 1, which leaves zero-length segments between
                                    // teeth.
                                    if (i == 0 && pointIndex == 0) moveTo(x, y) else lineTo(x, y)
                                }
                            }
                            // The last point already equals the first, since 7.5·45° - 90° and
                            // -112.5° are the same angle.
                            close()
                        },
                        color = color,
                        style = Stroke(
                            width = 5.8f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = PathEffect.cornerPathEffect(5f)
                        )
                    )
                    drawCircle(
                        color = color,
                        radius = 20f,
                        center = Offset(73f, 63f),
                        style = Stroke(width = 5.8f)
                    )
                }
            }
        }
    }
}
