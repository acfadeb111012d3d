package com.obreza.app

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.unit.sp

/**
 * Shows the full `name` of an item without truncating it:
 *  - Progressively shrinks the font (down to ~70%, at least 11sp) until the
 *    whole text fits;
 *  - If it still doesn't fit, it scrolls in a single-line marquee on
 *    phone/tablet, and on TV only when [marquee] is set;
 *  - Otherwise it uses up to [maxLines] lines (default 4), with ellipsis
 *    beyond that.
 * Measures first: it renders the scrolling version only when there's overflow.
 */
@Composable
fun FullNameText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    marquee: Boolean = false,
    maxLines: Int = 4,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val isTv = rememberDeviceProfile() == DeviceProfile.TV
    BoxWithConstraints(modifier) {
        // Clamped to 1 so a zero-width slot still yields valid measuring constraints.
        val maxWidthPx = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // When there's no height limit (scroll rows), don't constrain the height
        val maxHeightPx = if (maxHeight.isFinite) {
            with(density) { maxHeight.roundToPx() }.coerceAtLeast(1)
        } else {
            Constraints.Infinity
        }
        // Keyed on fontScale because sp sizes change in pixels when the user's font scale changes.
        val (fitted, overflow) = remember(text, style, maxWidthPx, maxHeightPx, maxLines, density.fontScale) {
            val constraints = Constraints(
                minWidth = 0, maxWidth = maxWidthPx,
                minHeight = 0, maxHeight = maxHeightPx,
            )
            // Measure within the available space and shrink the font one step
            // at a time until the text fits or the minimum size is reached.
            var style = style
            var result = measurer.measure(text, style = style, maxLines = maxLines, constraints = constraints)
            // Floor is 70% but never below 11sp nor above the start size: 20sp gives 14sp, 14sp
            // gives 11sp, 10sp gives 10sp, so the loop never runs.
            val minSize = (style.fontSize.value * 0.7f).coerceAtLeast(11f)
                .coerceAtMost(style.fontSize.value)
            while (result.hasVisualOverflow && style.fontSize.value > minSize) {
                // Steps of 1sp, clamped so the last step lands exactly on minSize and the loop
                // ends.
                style = style.copy(fontSize = (style.fontSize.value - 1f).coerceAtLeast(minSize).sp)
                result = measurer.measure(text, style = style, maxLines = maxLines, constraints = constraints)
            }
            // Overflow reflects the smallest size tried, so it is true only if even minSize does
            // not fit.
            style to result.hasVisualOverflow
        }
        // On TV without marquee, overflowing text falls back to ellipsis over maxLines.
        val scroll = overflow && (marquee || !isTv)
        Text(
            text = text,
            style = fitted,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (scroll) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier),
            // Scrolling case: 1 line, clipped (the marquee reveals the rest).
            // Otherwise, up to maxLines with ellipsis.
            maxLines = if (scroll) 1 else maxLines,
            overflow = if (scroll) TextOverflow.Clip else TextOverflow.Ellipsis,
        )
    }
}
