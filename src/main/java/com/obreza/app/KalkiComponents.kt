/*
 * Shared Compose building blocks for the TV screens. Every pill, tile, list row and reference back
 * button goes through KalkiFocusSurface, a tv-material3 Surface whose focus is read back from its
 * own interaction source and passed to the content. As a result, all of them scale, recolour and
 * re-border on focus the same way. There are two sizing families: the Kalki parts take a compact
 * flag that swaps paddings and font sizes, and the Reference parts take a Dp per design unit from
 * ReferenceStage. Background brushes, a canvas backdrop and a modal backdrop that tracks the soft
 * keyboard complete the set.
 */
package com.obreza.app

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage

// Shared parts of the screens: the focus surface every tile and pill is drawn on, pills, tiles,
// headers, the screen background and the modal backdrop.

// The home screens' ink, icon grey and font, shared by every screen drawn in the home style.
val homeInk = Color(0xFFD5D5D5)
val homeIcon = Color(0xFFC3C3C3)

/**
 * Only Normal, Medium and SemiBold have their own font files in this family.
 */
val homeFont = FontFamily(
    Font(R.font.montserrat_regular, FontWeight.Normal),
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
)

/** The screen background: the four KalkiColors background stops from top to bottom. */
fun kalkiScreenBrush(): Brush = Brush.verticalGradient(
    listOf(KalkiColors.BackgroundTop, KalkiColors.BackgroundUpperMid, KalkiColors.BackgroundLowerMid, KalkiColors.BackgroundBottom)
)

/**
 * A focusable, clickable surface: fill, border and scale switch to their focused values on focus,
 * and [content] is told whether the surface is focused. The border takes [borderColor] at rest.
 */
@Composable
fun KalkiFocusSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    focusScale: Float = 1.05f,
    containerColor: Color = KalkiColors.TileIdle,
    focusedContainerColor: Color = KalkiColors.TileFocused,
    contentColor: Color = KalkiColors.textPrimary,
    borderColor: Color = KalkiColors.BorderIdle,
    focusedBorderColor: Color = KalkiColors.BorderFocused,
    borderWidth: Dp = 1.dp,
    focusedBorderWidth: Dp = 2.dp,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Remembered so the same source reaches Surface on every recomposition. Collecting focus from
    // it is what lets the content switch on focus, since Surface's colours and scale are not
    // passed to the content.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // In each ClickableSurfaceDefaults call, the first value is the resting state and the next is
    // the focused one. States not passed here keep the library's own values.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(containerColor, contentColor, focusedContainerColor),
        scale = ClickableSurfaceDefaults.scale(focusedScale = focusScale),
        border = ClickableSurfaceDefaults.border(
            Border(BorderStroke(borderWidth, borderColor)),
            Border(BorderStroke(focusedBorderWidth, focusedBorderColor)),
        ),
        interactionSource = source,
    ) { content(focused) }
}

/** A rounded pill with an optional leading icon; [width] fixes its width. */
@Composable
fun KalkiPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    compact: Boolean = false,
    width: Dp? = null,
) {
    // The width is applied before heightIn, so a fixed width and a minimum height combine.
    // RoundedCornerShape(50) means 50 percent corners, which gives fully round ends at any height.
    KalkiFocusSurface(
        onClick,
        (if (width != null) modifier.width(width) else modifier).heightIn(min = if (compact) 36.dp else 44.dp),
        RoundedCornerShape(50),
        focusedContainerColor = Color(0xFFE8EBF0),
    ) { focused ->
        val ink = if (focused) Color(0xFF12151C) else KalkiColors.textPrimary
        // Icon and text share one ink colour: near-black when focused, to read on the pale focused
        // fill, and the primary text colour at rest.
        Row(
            Modifier.align(Alignment.Center).padding(horizontal = if (compact) 14.dp else 20.dp, vertical = 8.dp),
            Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            Alignment.CenterVertically,
        ) {
            // Without an icon the row holds only the text, so the 8dp spacing never appears.
            if (icon != null) Icon(icon, null, Modifier.size(if (compact) 16.dp else 20.dp), tint = ink)
            // Limited to one line, so a label wider than a fixed width is cut rather than wrapped.
            Text(text, color = ink, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * Arguments go by position in KalkiPillButton's order: text, onClick, modifier, icon, compact.
 */
@Composable
fun KalkiSearchPill(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) =
    KalkiPillButton(label, onClick, modifier, Icons.Outlined.Search, compact)

/**
 * Has no modifier parameter, so a filter pill is always sized by its label.
 */
@Composable
fun KalkiFilterPill(label: String, onClick: () -> Unit, compact: Boolean = false) =
    KalkiPillButton(label, onClick, icon = Icons.AutoMirrored.Outlined.Sort, compact = compact)

/**
 * Takes the callback first and the label second, the reverse of KalkiPillButton's order.
 */
@Composable
fun KalkiBackPill(onBack: () -> Unit, label: String, compact: Boolean = false) =
    KalkiPillButton(label, onBack, icon = Icons.AutoMirrored.Outlined.ArrowBack, compact = compact)

/** A small label chip that takes no focus. */
@Composable
fun KalkiTagChip(text: String, compact: Boolean = false) {
    // The background comes before the padding, so the rounded fill also covers the padding around
    // the text.
    Text(
        text,
        Modifier
            .background(Color(0x1FFFFFFF), RoundedCornerShape(50))
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = 4.dp),
        color = KalkiColors.textSecondary,
        fontSize = if (compact) 11.sp else 13.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/** The brand name as text. */
@Composable
fun KalkiWordmark(fontSize: TextUnit) {
    // Letter spacing scales with the size at 8 percent; for example 40sp gets 3.2sp and 28sp gets
    // 2.24sp.
    Text("OBREZA", color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold, letterSpacing = fontSize * 0.08f)
}

/** A screen's top row: a back pill and the title. */
@Composable
fun KalkiScreenHeader(
    title: String,
    onBackClicked: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String = "Back",
    compact: Boolean = false,
) {
    Row(modifier.fillMaxWidth(), Arrangement.spacedBy(if (compact) 12.dp else 20.dp), Alignment.CenterVertically) {
        KalkiBackPill(onBackClicked, backLabel, compact)
        // weight(1f) gives the title all the width the back pill leaves, so a long title ends in
        // an ellipsis instead of pushing the pill.
        Text(
            title,
            Modifier.weight(1f),
            color = KalkiColors.textPrimary,
            fontSize = if (compact) 20.sp else 28.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A channel's logo over its name, with a star for favourites. */
@Composable
fun KalkiChannelTile(
    name: String,
    logoUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    compact: Boolean = false,
) {
    KalkiFocusSurface(onClick, modifier) {
        Column(Modifier.fillMaxSize().padding(if (compact) 8.dp else 12.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            // The logo takes all the height the name leaves, scaled to fit without cropping.
            if (!logoUrl.isNullOrBlank()) AsyncImage(logoUrl, null, Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
            // With no logo the name may use up to three lines; with a logo it gets only one.
            Text(
                name,
                color = KalkiColors.textPrimary,
                fontSize = if (compact) 12.sp else 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = if (logoUrl.isNullOrBlank()) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Drawn after the column in the same box, so the star sits on top of the logo and name.
        if (isFavorite) FavoriteStar(compact)
    }
}

/** A poster filling the tile; the name shows on focus, or always with [showTitle]. */
@Composable
fun KalkiPosterTile(
    name: String,
    posterUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showTitle: Boolean = false,
    isFavorite: Boolean = false,
    compact: Boolean = false,
) {
    KalkiFocusSurface(onClick, modifier) { focused ->
        if (!posterUrl.isNullOrBlank()) AsyncImage(posterUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The name shows when asked, on focus, or when there is no poster, so a tile without a
        // poster is never blank.
        if (showTitle || focused || posterUrl.isNullOrBlank()) {
            Text(
                name,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xB3000000))
                    .padding(if (compact) 6.dp else 8.dp),
                color = KalkiColors.textPrimary,
                fontSize = if (compact) 11.sp else 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Drawn last so it stays above both the poster and the name band.
        if (isFavorite) FavoriteStar(compact)
    }
}

/**
 * Amber star in the top-end corner of the enclosing box, inset by 6dp. The BoxScope receiver means
 * it can only be called inside box content, such as a KalkiFocusSurface's.
 */
@Composable
private fun BoxScope.FavoriteStar(compact: Boolean) {
    Icon(Icons.Filled.Star, null, Modifier.align(Alignment.TopEnd).padding(6.dp).size(if (compact) 14.dp else 18.dp), tint = KalkiColors.amber)
}

/**
 * A full-screen layer under a dialog: Back or a tap outside the dialog runs [onDismiss]. With
 * [keyboardAware] the content is lifted above the soft keyboard, measured before every draw.
 */
@Composable
fun KalkiModalBackdrop(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    keyboardAware: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // While the backdrop is composed, Back goes to onDismiss instead of any handler registered
    // earlier.
    BackHandler(onBack = onDismiss)
    // Pixel height to keep clear at the bottom. It stays 0 unless keyboardAware is set.
    var keyboardPx by remember { mutableIntStateOf(0) }
    val view = LocalView.current
    if (keyboardAware) {
        // Keyed on the view, so the listener is registered again only if the hosting view changes.
        DisposableEffect(view) {
            // One Rect is reused by every pre-draw call rather than allocated per frame.
            val frame = Rect()
            val listener = ViewTreeObserver.OnPreDrawListener {
                view.getWindowVisibleDisplayFrame(frame)
                // The root view's height minus the bottom of the visible frame. For example, a
                // 1080px root with the frame ending at 680 gives 400px of bottom padding.
                // coerceAtLeast(0) keeps the value from going negative when the frame reaches past
                // the root.
                keyboardPx = (view.rootView.height - frame.bottom).coerceAtLeast(0)
                // Returning true lets the pending draw go ahead.
                true
            }
            view.viewTreeObserver.addOnPreDrawListener(listener)
            // The effect's dispose result comes from KalkiModalBackdropDisposable, given the same
            // view and listener that were registered.
            KalkiModalBackdropDisposable(view, listener)
        }
    }
    // pointerInput is keyed on onDismiss, so a new callback restarts tap detection. It comes
    // before the padding, so taps over the keyboard-sized bottom area still count.
    Box(
        modifier
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
            .padding(bottom = with(LocalDensity.current) { keyboardPx.toDp() }),
        alignment,
        content = content,
    )
}

/** A live channel as one row: logo, name and a star for favourites. */
@Composable
fun KalkiLiveListRow(
    name: String,
    logoUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp,
    compact: Boolean = false,
    isFavorite: Boolean = false,
) {
    // The smaller scale suits a full-width row: a 1000dp row grows by 20dp at 1.02, against 50dp
    // at the default 1.05.
    KalkiFocusSurface(onClick, modifier.fillMaxWidth().height(height), focusScale = 1.02f) {
        Row(Modifier.fillMaxSize().padding(horizontal = if (compact) 10.dp else 16.dp), Arrangement.spacedBy(14.dp), Alignment.CenterVertically) {
            // The logo box is always 70 percent of the row height, even without a logo, so names
            // in a list line up.
            Box(Modifier.size(height * 0.7f)) {
                if (!logoUrl.isNullOrBlank()) AsyncImage(logoUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // weight(1f) lets the name take the width left between the logo and the star, ending
            // in an ellipsis.
            Text(name, Modifier.weight(1f), color = KalkiColors.textPrimary, fontSize = if (compact) 14.sp else 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (isFavorite) Icon(Icons.Filled.Star, null, Modifier.size(if (compact) 14.dp else 18.dp), tint = KalkiColors.amber)
        }
    }
}

/** A tile holding only a label; [selected] marks the current choice, [focused] lights it as focused. */
@Composable
fun KalkiTextTile(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false, focused: Boolean = false) {
    // The focused parameter only changes the resting fill, so a caller can light a tile that lacks
    // real focus. Real focus still switches to the surface's focused fill and border. selected
    // changes only the resting border.
    KalkiFocusSurface(
        onClick,
        modifier,
        containerColor = if (focused) KalkiColors.TileFocused else KalkiColors.TileIdle,
        borderColor = if (selected) KalkiColors.brandBlueSoft else KalkiColors.BorderIdle,
    ) {
        // Up to two lines, centred in the tile.
        Text(
            label,
            Modifier.align(Alignment.Center).padding(12.dp),
            color = KalkiColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A soft light band on the floor of a screen. */
@Composable
fun KalkiFloorGlow(modifier: Modifier = Modifier) {
    // Eighty percent of the width and 60dp high. The radial gradient fades to transparent from the
    // box's centre.
    Box(
        modifier
            .fillMaxWidth(0.8f)
            .height(60.dp)
            .background(Brush.radialGradient(listOf(Color(0x405A6064), Color.Transparent))),
    )
}

/**
 * Paints the home background on a Canvas in two passes: a dark radial gradient centred on the top
 * edge, then a flattened glow near the bottom drawn over it.
 */
@Composable
fun HomeBackdrop(modifier: Modifier) {
    Canvas(modifier = modifier) {
        // Top radial gradient filling the whole area, stretched vertically by 8% from the top edge
        withTransform({ scale(1f, 1.08f, pivot = Offset(size.width / 2f, 0f)) }) {
            // The radius is 61 percent of the width before the stretch. At 1598px wide that is
            // about 975px, reaching about 1053px downward once scaled by 1.08.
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
        // The glow's radius is 54 percent of the width, for example about 863px at 1598px wide.
        val maxR = size.width * 0.54f
        // With a vertical scale of 0.17 around the centre, a circle 2 × 863px across becomes a
        // band about 293px tall.
        withTransform({ scale(1f, 0.17f, pivot = Offset(cx, cy)) }) {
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

/** Design frames (1598 x 877) fitted to the screen: [content] gets the Dp of one design unit. */
@Composable
fun ReferenceStage(
    background: @Composable BoxScope.() -> Unit = { HomeBackdrop(Modifier.fillMaxSize()) },
    content: @Composable BoxScope.(Dp) -> Unit,
) {
    // BoxWithConstraints supplies the maximum width and height in Dp that the unit is computed
    // from.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        background()
        // Taking the smaller ratio fits the whole design frame on the screen both ways. For
        // example, a 960 x 540dp screen gives 0.601 and 0.616, so each design unit is 0.601dp.
        content(minOf(maxWidth / 1598f, maxHeight / 877f))
    }
}

/** A reference screen's top row, [unit] Dp per design unit: a round back button, the title and the clock. */
@Composable
fun ReferenceHeader(title: String?, unit: Dp, onBack: () -> Unit, showClock: Boolean = true) {
    // The header is 58 units tall, for example about 34.9dp at 0.601dp per unit.
    Box(Modifier.fillMaxWidth().height(unit * 58f)) {
        Row(Modifier.align(Alignment.CenterStart), Arrangement.spacedBy(unit * 24f), Alignment.CenterVertically) {
            // The border is transparent at rest, but on focus the default focused border and the
            // faint fill appear.
            KalkiFocusSurface(
                onBack,
                Modifier.size(unit * 58f),
                CircleShape,
                containerColor = Color.Transparent,
                focusedContainerColor = Color(0x22FFFFFF),
                borderColor = Color.Transparent,
            ) { focused ->
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    "Back",
                    Modifier.align(Alignment.Center).size(unit * 40f),
                    tint = if (focused) Color.White else homeIcon,
                )
            }
            // The font size uses the Dp number as sp, so 0.601dp per unit gives about 20.4sp. The
            // text also follows the system font scale, which the Dp-sized boxes do not.
            if (title != null) Text(title, color = homeInk, fontSize = (34f * unit.value).sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont, maxLines = 1)
        }
        // Centred over the whole header box, independent of the start-aligned row, so its place
        // does not depend on the title's length.
        if (showClock) TvClock(Modifier.align(Alignment.Center), homeInk, TextStyle(fontSize = (30f * unit.value).sp, fontFamily = homeFont), FontWeight.Normal)
    }
}

/** A large tile of the reference screens, sized by [u] (1 at the design size). */
@Composable
fun ReferenceTile(onClick: () -> Unit, modifier: Modifier = Modifier, u: Float, content: @Composable BoxScope.(focused: Boolean) -> Unit) {
    // Shape, focus scale, fill and focused fill are passed by position. Both border widths are
    // equal, so focus changes only the border's colour. For example, u = 0.5 gives 14.5dp corners
    // and a 1.75dp border.
    KalkiFocusSurface(
        onClick,
        modifier,
        RoundedCornerShape((29f * u).dp),
        1.025f,
        Color(0xFF2C2E2F),
        Color(0xFF3A3C3D),
        borderColor = Color(0xFF414242),
        focusedBorderColor = Color(0xFFE2E2E2),
        borderWidth = (3.5f * u).dp,
        focusedBorderWidth = (3.5f * u).dp,
        content = content,
    )
}
