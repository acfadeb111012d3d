// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which Maven Central doesn't
// serve: only the members this app calls, written from its callers on Compose foundation and
// material3. Surface is a focusable, clickable box whose shape, colours, scale and border follow
// focus and press; Text, Icon and MaterialTheme hand over to material3.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@RequiresOptIn
annotation class ExperimentalTvMaterial3Api

class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)

class ClickableSurfaceColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
    val pressedContainerColor: Color, val pressedContentColor: Color,
)

class ClickableSurfaceScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)

/** A stroke drawn along the surface's shape (or [shape] when given). */
class Border(val border: BorderStroke, val shape: Shape? = null)

class ClickableSurfaceBorder(val border: Border?, val focusedBorder: Border?, val pressedBorder: Border?)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape, pressedShape: Shape = focusedShape) =
        ClickableSurfaceShape(shape, focusedShape, pressedShape)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor, pressedContainerColor, pressedContentColor,
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(border: Border? = null, focusedBorder: Border? = border, pressedBorder: Border? = focusedBorder) =
        ClickableSurfaceBorder(border, focusedBorder, pressedBorder)
}

/** A clickable surface: Enter / D-pad centre or a tap runs [onClick]; focus and press pick the look. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(Color.Transparent, LocalContentColor.current),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    fun <T> pick(rest: T, focus: T, press: T) = if (pressed) press else if (focused) focus else rest
    val s = pick(shape.shape, shape.focusedShape, shape.pressedShape)
    val b = pick(border.border, border.focusedBorder, border.pressedBorder)
    Box(
        modifier
            .scale(pick(scale.scale, scale.focusedScale, scale.pressedScale))
            .background(pick(colors.containerColor, colors.focusedContainerColor, colors.pressedContainerColor), s)
            .then(if (b == null) Modifier else Modifier.border(b.border, b.shape ?: s))
            .clip(s)
            .clickable(source, null, onClick = onClick),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides pick(colors.contentColor, colors.focusedContentColor, colors.pressedContentColor),
        ) { content() }
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text, modifier, color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily,
    letterSpacing = letterSpacing, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style,
)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

/** A round clickable surface holding an icon in its centre. */
@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) = Surface(
    onClick,
    modifier.size(40.dp),
    ClickableSurfaceDefaults.shape(CircleShape),
    ClickableSurfaceDefaults.colors(Color.Transparent, LocalContentColor.current, Color(0x33FFFFFF)),
) { Box(Modifier.fillMaxSize(), Alignment.Center) { content() } }

object MaterialTheme {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(typography: Typography = MaterialTheme.typography, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(typography = typography, content = content)
