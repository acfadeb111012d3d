/*
 * Builds the home dashboard in Compose: DashboardHomeLayout measures the screen, picks either a
 * scrolling portrait column or a fixed landscape frame, and passes one Dp scale factor down to the
 * header, feature cards, action buttons, VPN control and contact strip, so most sizes follow the
 * screen. Most artwork is painted on canvases in small design grids (146x130 for feature icons,
 * 34x34 for line icons) that are scaled to the measured size, so stroke widths grow with the icon.
 * Clicks leave through the callbacks given to DashboardHomeLayout. The only state held here is the
 * saveable selected-card index and a focus requester; in landscape the requester sits on the
 * selected card, and on TV it is asked for focus once.
 */
package com.obreza.app

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

// Dashboard home layout. Inside the constraints box it lays out either the
// portrait arrangement (a scrolling column) or the landscape arrangement scaled
// to a 1598x877 design, with the header, feature cards, actions, VPN control and contacts.
@Composable
fun DashboardHomeLayout(
    telegramContact: String,
    supportContact: String,
    whatsappContact: String,
    deviceId: String,
    appKey: String,
    onTypeSelected: (VideoType) -> Unit,
    onSettingsClicked: () -> Unit,
    onClearCacheClicked: () -> Unit,
    onReloadClicked: () -> Unit,
    onNotificationsClicked: () -> Unit,
    onProfileClicked: () -> Unit
) {
    // Saved so the selected index survives configuration changes. It starts at 0, so the LIVE TV
    // card holds the focus requester until another landscape card is clicked.
    val selectedCard = rememberSaveable { mutableIntStateOf(0) }
    // Attached only in the landscape arrangement, to the card whose index equals selectedCard; the
    // portrait cards never receive it.
    val focusRequester = remember { FocusRequester() }
    // Read during composition, but the effect below is keyed on Unit, so it acts only on the
    // profile value seen at the first composition.
    val isTvHome = rememberDeviceProfile() == DeviceProfile.TV

    // On TV, move focus to the entry element shortly after the first composition.
    LaunchedEffect(Unit) {
        if (isTvHome) {
            // The short wait comes after the first layout has had a chance to attach the
            // focusRequester modifier. requestFocus throws when the requester is attached to no
            // node, as in portrait where no card carries it, and runCatching keeps that failure
            // inside the effect.
            delay(120)
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Supplies the maxWidth and maxHeight that decide both the arrangement and the scale.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090C10)),
    ) {
        // One Dp per design unit. Portrait divides the width by 390, so a 390dp-wide screen gives
        // 1dp. Landscape takes the smaller ratio so the whole 1598x877 frame fits: 960x540dp gives
        // min(0.601, 0.616) = 0.601dp, leaving a thin band above and below the centered frame.
        val scale = if (maxHeight > maxWidth) maxWidth / 390f else minOf(maxWidth / 1598f, maxHeight / 877f)
        HomeBackdrop(Modifier.fillMaxSize())
        // Label, icon and action for each card, shared by both arrangements; SETTINGS calls
        // onSettingsClicked directly rather than a VideoType, and the list position is the index
        // stored in selectedCard.
        val cards: List<Triple<String, FeatureIconType, () -> Unit>> = listOf(
            Triple("LIVE TV", FeatureIconType.LIVE) { onTypeSelected(VideoType.LIVE) },
            Triple("MOVIES", FeatureIconType.MOVIES) { onTypeSelected(VideoType.MOVIE) },
            Triple("SERIES", FeatureIconType.SERIES) { onTypeSelected(VideoType.SERIES) },
            Triple("SETTINGS", FeatureIconType.SETTINGS, onSettingsClicked),
        )
        // Same test as the scale, so a square screen falls through to the landscape frame.
        if (maxHeight > maxWidth) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The stacked header gets half the screen scale: 390dp wide gives 0.5dp, so the
                // wordmark box is 139dp wide.
                HomeHeader(scale * 0.5f, onNotificationsClicked, onProfileClicked, true)
                Spacer(Modifier.height(36.dp))
                // 54dp is the 20dp padding on each side plus the 14dp gap, so two cards fill the
                // width: 390dp gives 168dp per card, and dividing by the 294-unit card width gives
                // a 0.571dp card scale, about 161dp tall.
                val cardWidth = (this@BoxWithConstraints.maxWidth - 54.dp) / 2f
                // Rows of two; the four cards give two full rows, and an odd count would leave one
                // card alone in the last row.
                cards.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { card ->
                            HomeFeatureCard(card.first, card.second, cardWidth / 294f, card.third)
                        }
                    }
                    // This gap follows every row, the last one included.
                    Spacer(Modifier.height(14.dp))
                }
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // 694 is twice the 347-unit action width, so the two actions span a card row:
                    // 336dp / 694 ≈ 0.484, giving 168dp each. The height would come to 79 × 0.484
                    // ≈ 38dp, which HomeAction raises to its 48dp minimum.
                    val actionWidth = (this@BoxWithConstraints.maxWidth - 54.dp) / 694f
                    HomeAction("CLEAR CACHE", HomeSymbol.CACHE, actionWidth.value, onClearCacheClicked)
                    HomeAction("RELOAD", HomeSymbol.RELOAD, actionWidth.value, onReloadClicked)
                }
                Spacer(Modifier.height(36.dp))
                // Width inside the 20dp side padding, over 346: a 390dp screen gives 350 / 346 ≈
                // 1.01dp.
                HomeVpnControl(deviceId, appKey, (this@BoxWithConstraints.maxWidth - 40.dp) / 346f)
                Spacer(Modifier.height(20.dp))
                // Contacts use 0.7 of the screen scale and the stacked form, one contact per line.
                HomeContacts(telegramContact, supportContact, whatsappContact, scale * 0.7f, true)
                Spacer(Modifier.height(20.dp))
            }
            // Leaves the lambda, so the landscape frame below is composed only when the screen is
            // not taller than wide.
            return@BoxWithConstraints
        }
        // A frame of 1598x877 design units centered in the box; every gap inside is a design
        // measurement times scale.
        Column(
            modifier = Modifier
                .size(scale * 1598f, scale * 877f)
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(scale * 72f))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = scale * 58f),
                contentAlignment = Alignment.TopStart,
            ) {
                HomeHeader(scale, onNotificationsClicked, onProfileClicked)
            }
            Spacer(Modifier.height(scale * 107f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(scale * 39f),
                verticalAlignment = Alignment.Top,
            ) {
                // A landscape click stores the card index before it runs the action, which moves
                // the focusRequester to that card on the next composition; portrait cards call the
                // action directly and change no selection.
                cards.forEachIndexed { index, card ->
                    HomeFeatureCard(
                        label = card.first,
                        icon = card.second,
                        scale = scale,
                        onClick = { selectCard(index, card.third, selectedCard) },
                        modifier = if (index == selectedCard.intValue) Modifier.focusRequester(focusRequester) else Modifier,
                    )
                }
            }
            Spacer(Modifier.height(scale * 71f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(scale * 60f),
                verticalAlignment = Alignment.Top,
            ) {
                // HomeAction takes a plain Float factor, so the raw number of the Dp scale is
                // passed; the VPN control shares the row at the same Dp scale.
                HomeAction("CLEAR CACHE", HomeSymbol.CACHE, scale.value, onClearCacheClicked)
                HomeAction("RELOAD", HomeSymbol.RELOAD, scale.value, onReloadClicked)
                HomeVpnControl(deviceId, appKey, scale)
            }
            Spacer(Modifier.height(scale * 60f))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = scale * 59f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The inline contacts row, fit to the width left after 59 units of padding on each
                // side.
                HomeContacts(telegramContact, supportContact, whatsappContact, scale, false)
            }
        }
    }
}

// Marks the card as selected, then runs its action.
private fun selectCard(
    index: Int,
    onClick: () -> Unit,
    selection: MutableIntState,
) {
    // The state write comes before the callback, so the recomposition it triggers puts the focus
    // requester on this card whatever the action does next.
    selection.intValue = index
    onClick()
}

/**
 * Draws the brand wordmark into the modifier's bounds. When TenantRuntime.enabled it shows
 * KalkiTvLogo, labelled with brandDisplayName(). Otherwise it paints the fixed text on a canvas,
 * stretched to fill both the width and the height.
 */
@Composable
fun HomeWordmark(
   modifier: Modifier,
   embossed: Boolean = false,
) {
   if (TenantRuntime.enabled) {
      KalkiTvLogo(
         modifier = modifier,
         contentDescription = "${brandDisplayName()} logo",
      )
   } else {
      Canvas(modifier) {
         // Scale the text so the wordmark fills the canvas height and width.
         val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            // Starts at the canvas height, then is corrected below so the span from ascent to
            // descent equals the height exactly.
            textSize = size.height
         }
         val metrics = paint.fontMetrics
         // Example: a 42px canvas whose font spans 50px from ascent to descent at size 42 becomes
         // 42 × 42 / 50 = 35.28px.
         paint.textSize *= size.height / (metrics.descent - metrics.ascent)
         // Measured while textScaleX is still its default of 1, so the ratio stretches or squeezes
         // the glyphs until the text width equals the canvas width.
         paint.textScaleX = size.width / paint.measureText("OBREZA")
         paint.color = Color.White.toArgb()

         // The embossed look shades the letters from white at the top
         // to light grey at the bottom.
         if (embossed) {
            // On an Android Paint a shader takes the place of paint.color, so the white set above
            // shows only when not embossed.
            paint.shader = LinearGradient(
               0f,
               0f,
               0f,
               size.height,
               Color.White.toArgb(),
               Color.LightGray.toArgb(),
               Shader.TileMode.CLAMP
            )
         }

         // Putting the baseline at minus the ascent, read again after the resize, places the top
         // of the ascent at y = 0 and the descent at the bottom edge.
         drawContext.canvas.nativeCanvas.drawText(
            "OBREZA",
            0f,
            -paint.fontMetrics.ascent,
            paint
         )
      }
   }
}
/**
 * A circular focusable icon button. In compact mode the touch area is a fixed 48dp while the icon
 * stays 44 × scale, so at the portrait header scale of 0.5dp a 22dp icon sits centered in a 48dp
 * circle. Otherwise the circle is 48 × scale. Only the focused state gets a tinted fill, a border
 * width of 2 × scale and a white icon.
 */
@Composable
private fun HomeHeaderButton(
   icon: ImageVector,
   label: String,
   scale: Dp,
   compactOptions: Boolean,
   onClick: () -> Unit,
) {
   KalkiFocusSurface(
      onClick = onClick,
      modifier = Modifier
         .size(if (compactOptions) 48.dp else 48f * scale),
      shape = CircleShape,
      containerColor = Color.Transparent,
      focusedContainerColor = Color(0x22FFFFFF),
      borderColor = Color.Transparent,
      focusedBorderWidth = 2f * scale
   ) { focused ->
      Icon(
         imageVector = icon,
         contentDescription = label,
         modifier = Modifier
            .align(Alignment.Center)
            .size(44f * scale),
         tint = if (focused) Color.White else homeIcon
      )
   }
}

/**
 * A rounded card of 294x282 design units: a diagonal gradient is painted behind a column holding
 * the icon and a one-line label. The caller's modifier is extended with the size. Icon and label
 * turn white while focused, and text sizes reuse the number of the Dp scale as sp, so a 1dp scale
 * gives a 25sp label.
 */
@Composable
private fun HomeFeatureCard(
   label: String,
   icon: FeatureIconType,
   scale: Dp,
   onClick: () -> Unit,
   modifier: Modifier = Modifier,
) {
   KalkiFocusSurface(
      onClick = onClick,
      modifier = modifier.size(294f * scale, 282f * scale),
      shape = RoundedCornerShape(HomeCardRadius * scale.value),
      focusScale = 1.025f,
      containerColor = Color.Transparent,
      focusedContainerColor = Color.Transparent,
      borderColor = Color(0xFF414242),
      focusedBorderColor = Color(0xFFE2E2E2),
      borderWidth = 3.5f * scale,
      focusedBorderWidth = 3.5f * scale
   ) { focused ->
      Column(
         modifier = Modifier
            .fillMaxSize()
            .drawWithCache {
               // Diagonal gradient from the top-left to the bottom-right corner.
               val fill = Brush.linearGradient(
                  colors = listOf(
                     Color(0xFF242627),
                     Color(0xFF363839),
                     Color(0xFF282A2B)
                  ),
                  start = Offset.Zero,
                  end = Offset(size.width, size.height)
               )
               // drawWithCache rebuilds the brush only when the size changes. The drawing runs
               // behind the column content, using the same corner radius as the surface shape:
               // 29dp × 0.571 ≈ 16.6dp on a portrait card.
               onDrawBehind {
                  drawRoundRect(
                     brush = fill,
                     cornerRadius = CornerRadius((HomeCardRadius * scale.value).toPx())
                  )
               }
            },
         verticalArrangement = Arrangement.Top,
         horizontalAlignment = Alignment.CenterHorizontally
      ) {
         // The gaps of 57 and 33 units around the 130-unit icon put the top of the label 220 units
         // down the 282-unit card.
         Spacer(modifier = Modifier.height(57f * scale))
         HomeFeatureIcon(
            type = icon,
            color = if (focused) Color.White else homeIcon,
            modifier = Modifier.size(146f * scale, 130f * scale)
         )
         Spacer(modifier = Modifier.height(33f * scale))
         Text(
            text = label,
            color = if (focused) Color.White else homeInk,
            fontSize = (25f * scale).value.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = homeFont,
            letterSpacing = (0.8f * scale).value.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
         )
      }
   }
}

// The feature card background and the canvas icon for each feature type.

private val HomeCardRadius = 29.dp

// Fills the card area with the brush, using a corner radius scaled by the given factor.
private fun DrawScope.HomeFeatureCardBackground(brush: Brush, scale: Float) {
    // Same corner rule as the card shape, but the factor is a plain Float: 0.5 gives a 14.5dp
    // radius.
    drawRoundRect(
        brush = brush,
        cornerRadius = CornerRadius((HomeCardRadius * scale).toPx())
    )
}

/**
 * Paints the icon for one FeatureIconType on a canvas. Coordinates and stroke widths are in design
 * units, so the scale transform thickens lines along with the icon. The x and y factors are
 * separate, so a canvas that is not 146:130 stretches the drawing unevenly.
 */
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
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            // 4.8 design units wide: a 146dp-wide canvas at scale 1 draws 4.8dp lines, and half
            // that at scale 0.5.
            val stroke = Stroke(width = 4.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (type) {
                FeatureIconType.LIVE -> {
                    // LIVE is drawn in stroked outlines only: a closed shape of four cubic curves,
                    // a short line, a ring of radius 8.5, and a closed base of one curve and two
                    // straight sides.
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
                            // With the even-odd rule, each oval added inside the big disk cuts a
                            // hole rather than adding fill, so one path gives a disk with
                            // openings.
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
                            // A small oval at the center, 10 units across, which the even-odd rule
                            // also cuts out.
                            addOval(Rect(67.5f, 58.5f, 77.5f, 68.5f))
                        },
                        color = color
                    )
                    // Drawn as a separate solid rect, so the even-odd rule does not touch it; it
                    // runs from x 72 to the disk's right edge at 135.
                    drawRect(color = color, topLeft = Offset(72f, 115.5f), size = Size(63f, 10.5f))
                }

                FeatureIconType.SERIES -> {
                    drawPath(
                        path = Path().apply {
                            // Two open outlines, each with three rounded corners, the second
                            // shifted 11 units left and down. The second moveTo starts a new
                            // subpath and neither is closed, so both are stroked open. They are
                            // drawn before the front frame.
                            moveTo(23f, 30f)
                            lineTo(23f, 25f)
                            quadraticBezierTo(23f, 18f, 30f, 18f)
                            lineTo(140f, 18f)
                            quadraticBezierTo(147f, 18f, 147f, 25f)
                            lineTo(147f, 82f)
                            quadraticBezierTo(147f, 89f, 140f, 89f)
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
                    // The front frame, then a circle and a closed right-pointing triangle inside
                    // it.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(2f, 40f),
                        size = Size(124f, 72f),
                        cornerRadius = CornerRadius(7f, 7f),
                        style = stroke
                    )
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
                            // Eight teeth, each traced by six points given as an angular offset in
                            // 45° steps and a radius: ±0.5 and ±0.28 lie on the 44-unit base and
                            // ±0.18 on the 56-unit tip, so each tooth is flat-topped. Example:
                            // tooth 0 at offset −0.18 gives −0.18 × 45° − 90° = −98.1°, so that
                            // tooth is centered straight up.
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
                                    // Only the very first point starts the path; every other point
                                    // is joined by a line, including the end a tooth shares with
                                    // its neighbour at offset ±0.5, and close() returns to the
                                    // start.
                                    if (i == 0 && pointIndex == 0) moveTo(x, y) else lineTo(x, y)
                                }
                            }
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

/**
 * A wide focusable action button: icon and label centered in a rounded box of 347x79 design units
 * times a plain Float factor. heightIn comes before height, so the fixed height is held at or
 * above 48dp: at 0.484, 79 × 0.484 ≈ 38dp becomes 48dp, while the width still shrinks. The label
 * is 28sp times the factor, and icon and text turn white when the surface reports active.
 */
@Composable
private fun HomeAction(label: String, symbol: HomeSymbol, scale: Float, onClick: () -> Unit) {
    KalkiFocusSurface(
        onClick = onClick,
        modifier = Modifier
            .width(347f.dp * scale)
            .heightIn(min = 48.dp)
            .height(79f.dp * scale),
        shape = RoundedCornerShape(18f.dp * scale),
        focusScale = 1.025f,
        containerColor = Color(0x15000000),
        focusedContainerColor = Color(0x22FFFFFF),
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
                color = if (active) Color.White else homeInk
            )
            Text(
                label,
                color = if (active) Color.White else homeInk,
                fontSize = (28f.sp * scale),
                fontWeight = FontWeight.SemiBold,
                fontFamily = homeFont,
                letterSpacing = (.8f * scale).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws one HomeSymbol as a small line icon. Every case uses the 2.2-unit round stroke except
 * RELOAD, whose arcs use a 3.2-unit stroke with the default butt caps.
 */
@Composable
fun HomeLineIcon(symbol: HomeSymbol, modifier: Modifier, color: Color = homeIcon) {
    Canvas(modifier) {
        // Icons are drawn on a 34 x 34 grid and scaled to the canvas size.
        scale(size.width / 34f, size.height / 34f, Offset.Zero) {
            val stroke = Stroke(width = 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (symbol) {
                HomeSymbol.CACHE -> {
                    // CACHE: a rounded box divided by two lines and marked with three dots,
                    // overlapped by an open polyline (stroked, never closed) that one horizontal
                    // line crosses.
                    drawRoundRect(color, Offset(10f, 2f), Size(20f, 27f), CornerRadius(4f), style = stroke)
                    drawLine(color, Offset(10f, 11f), Offset(30f, 11f), strokeWidth = 2.2f)
                    drawLine(color, Offset(15f, 20f), Offset(30f, 20f), strokeWidth = 2.2f)
                    drawCircle(color, 1.3f, Offset(25f, 6.5f))
                    drawCircle(color, 1.3f, Offset(25f, 15.5f))
                    drawCircle(color, 1.3f, Offset(25f, 24.5f))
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
                    drawLine(color, Offset(3f, 23f), Offset(17f, 23f), strokeWidth = 2.2f)
                }
                HomeSymbol.WHATSAPP -> {
                    // Two subpaths: the first ends back at its own start (8, 28) without close(),
                    // and close() applies only to the second.
                    val path = Path().apply {
                        moveTo(8f, 28f)
                        lineTo(3f, 30f)
                        lineTo(5f, 23f)
                        cubicTo(-2f, 8f, 10f, 0f, 19f, 3f)
                        cubicTo(36f, 7f, 33f, 29f, 18f, 30f)
                        quadraticBezierTo(12f, 31f, 8f, 28f)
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
                HomeSymbol.RELOAD -> {
                    // Two 140° arcs of one 29-unit circle centered at (16.5, 16.5), starting at
                    // 180° and 0°, leave 40° gaps from 320° to 360° and from 140° to 180°; the
                    // filled triangles sit at the upper right and lower left, next to those gaps.
                    drawArc(color, 180f, 140f, false, Offset(2f, 2f), Size(29f, 29f), style = Stroke(3.2f))
                    drawArc(color, 0f, 140f, false, Offset(2f, 2f), Size(29f, 29f), style = Stroke(3.2f))
                    drawPath(Path().apply { moveTo(22f, 7f); lineTo(29f, 7f); lineTo(29f, 0f); close() }, color)
                    drawPath(Path().apply { moveTo(11f, 26f); lineTo(4f, 26f); lineTo(4f, 33f); close() }, color)
                }
                HomeSymbol.TELEGRAM -> {
                    // A single closed polygon of eight points, stroked rather than filled.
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

/**
 * A divider line followed by the non-blank contacts, either as centered stacked lines or as one
 * centered row. Each blank field drops its entry, and when all three are blank nothing is drawn,
 * not even the divider. Only the support entry has a null symbol.
 */
@Composable
fun HomeContacts(
    telegram: String,
    support: String,
    whatsapp: String,
    contentScale: Dp,
    stacked: Boolean
) {
    val cs = contentScale.value
    val contacts = listOfNotNull(
        if (telegram.isBlank()) null else "Telegram : $telegram" to HomeSymbol.TELEGRAM,
        if (support.isBlank()) null else "Support at : $support" to null,
        if (whatsapp.isBlank()) null else "Call / WhatsApp : $whatsapp" to HomeSymbol.WHATSAPP
    )
    if (contacts.isEmpty()) return
    // The number of the Dp scale is used as a multiplier here: 0.7 gives 14.7sp text.
    val style = TextStyle(
        color = homeInk,
        fontSize = 21.sp * cs,
        fontWeight = FontWeight.Normal,
        fontFamily = homeFont,
        letterSpacing = 0.9.sp * cs
    )

    Column(Modifier.fillMaxWidth()) {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(1.5.dp * cs)
                .background(Color(0xFF393A3B))
        )

        // Stacked mode keeps fixed 16dp and 12dp gaps and passes the unreduced contentScale to
        // each contact.
        if (stacked) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Get in Touch :", style = style)
                contacts.forEach { (text, symbol) ->
                    HomeContact(text, symbol, contentScale, style)
                }
            }
        } else {
            // Single inline strip, scaled down so that all contacts fit the available width.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val totalText = contacts.sumOf { (text, _) -> text.length }
                // Estimates the row width as a fixed 165 + 190 units plus 12 per character, and
                // shrinks the scale when that would overflow. Example: 60 characters in 900dp
                // gives 900 / (165 + 720 + 190) ≈ 0.837dp, used only if it is smaller than
                // contentScale.
                val fitScale = minOf(contentScale, maxWidth / (165f + totalText * 12f + 190f))
                val contactStyle = style.copy(
                    fontSize = 21.sp * fitScale.value,
                    letterSpacing = 0.9.sp * fitScale.value
                )
                // The top gap still uses the unreduced cs, so only text, icons and spacers shrink
                // with fitScale.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 39.dp * cs),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Get in Touch :", style = contactStyle)
                    Spacer(Modifier.width(34.dp * fitScale.value))
                    contacts.forEachIndexed { i, (text, symbol) ->
                        if (i > 0)
                            Text(
                                "|",
                                modifier = Modifier.padding(horizontal = 28.dp * fitScale.value),
                                style = contactStyle
                            )
                        HomeContact(text, symbol, fitScale, contactStyle)
                    }
                }
            }
        }
    }
}

/**
 * One icon-and-text line with 15 × scale between icon and text; the headset icon is 26 × scale,
 * and a HomeLineIcon is 24 × scale in its default color.
 */
@Composable
fun HomeContact(label: String, symbol: HomeSymbol?, scale: Dp, style: TextStyle) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(15f * scale), verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a symbol the row shows the headset icon.
        if (symbol == null) {
            Icon(Icons.Outlined.HeadsetMic, null, Modifier.size(26f * scale), tint = homeIcon)
        } else {
            HomeLineIcon(symbol, Modifier.size(24f * scale))
        }
        Text(
            label,
            maxLines = 1,
            style = style
        )
    }
}

/**
 * Header holding the wordmark, TvClock and the notification and profile buttons. Stacked mode puts
 * wordmark and buttons in a 48dp row with the clock underneath, then returns early. Otherwise one
 * box holds the wordmark at the start, the clock in the center and the buttons at the end. When
 * TenantRuntime.enabled the wordmark gets a taller box (48dp stacked, 100 units wide), and the
 * wide header grows to match.
 */
@Composable
private fun HomeHeader(
    scale: Dp,
    onNotificationsClick: () -> Unit,
    onProfileClick: () -> Unit,
    stacked: Boolean = false
) {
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
                HomeWordmark(
                    modifier = Modifier.size(
                        scale * 278f,
                        if (TenantRuntime.enabled) 48.dp else scale * 42f
                    )
                )
                // The weighted spacer takes all free width, pushing the two buttons to the row's
                // end.
                Spacer(Modifier.weight(1f))
                HomeHeaderButton(Icons.Filled.Notifications, "Notifications", scale, true, onNotificationsClick)
                HomeHeaderButton(Icons.Filled.Person, "Device Profile", scale, true, onProfileClick)
            }
            // The stacked clock uses a fixed 14sp rather than the scale.
            TvClock(
                color = homeInk,
                style = TextStyle(fontSize = 14.sp, fontFamily = homeFont),
                weight = FontWeight.Normal
            )
        }
        return
    }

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
        // Its font size and letter spacing follow the scale: at 1dp the clock text is 30sp with
        // 0.4sp spacing.
        TvClock(
            modifier = Modifier.align(Alignment.Center),
            color = homeInk,
            style = TextStyle(
                fontSize = (30f * scale.value).sp,
                fontFamily = homeFont,
                letterSpacing = (0.4f * scale.value).sp
            ),
            weight = FontWeight.Normal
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
