/*
 * Draws the app logo in Compose. When TenantRuntime.enabled is true, BrandLogo decodes the app
 * icon once, finds the box around pixels that differ from the top-left pixel, pads it, and draws
 * only that region, scaled to fit and centred in a Canvas. Otherwise a bundled drawable is shown
 * with ContentScale.Fit. brandDisplayName returns the installed app's label.
 */
package com.obreza.app

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun brandDisplayName(): String {
    val context = LocalContext.current
    return context.applicationInfo.loadLabel(context.packageManager).toString()
}

@Composable
fun KalkiTvLogo(
    modifier: Modifier = Modifier,
    contentDescription: String? = "Lumetra logo"
) {
    if (TenantRuntime.enabled) {
        BrandLogo(modifier, contentDescription)
    } else {
        Image(
            painter = painterResource(
                if (TenantRuntime.enabled) LocalContext.current.applicationInfo.icon else R.drawable.kalki_tv_logo
            ),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun BrandLogo(modifier: Modifier, contentDescription: String?) {
    val context = LocalContext.current
    // Crop the app icon to its visible content, treating the top-left pixel as background.
    val cropped = remember(context) {
        val bitmap = BitmapFactory.decodeResource(context.resources, context.applicationInfo.icon)
        val background = bitmap.getPixel(0, 0)
        // The box starts empty, with left and top past the far edges and right and bottom at -1,
        // so the first visible pixel sets all four bounds.
        var left = bitmap.width
        var top = bitmap.height
        var right = -1
        var bottom = -1
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                if (brandLogoVisible(background, bitmap.getPixel(x, y))) {
                    left = min(left, x)
                    top = min(top, y)
                    right = max(right, x)
                    bottom = max(bottom, y)
                }
            }
        }
        // If no pixel was visible, right is still -1 and below left, so the whole bitmap is used
        // instead.
        if (right < left) {
            left = 0
            top = 0
            right = bitmap.width - 1
            bottom = bitmap.height - 1
        }
        // The margin is 2% of the longer side of the box. For example, a 400 by 300 box gets 8
        // pixels on each side, clamped to the bitmap edges below.
        val pad = (max(right - left, bottom - top) * 0.02f).toInt()
        left = (left - pad).coerceAtLeast(0)
        top = (top - pad).coerceAtLeast(0)
        right = (right + pad).coerceAtMost(bitmap.width - 1)
        bottom = (bottom + pad).coerceAtMost(bitmap.height - 1)
        // Keeps the full bitmap with a source offset and size, so cropping happens when it is
        // drawn and no second bitmap is made.
        Triple(
            bitmap.asImageBitmap(),
            IntOffset(left, top),
            IntSize(right - left + 1, bottom - top + 1)
        )
    }
    val semantics = modifier.semantics {
        // The description is set only when it is non-null, so passing null leaves the logo without
        // one.
        contentDescription?.let { this.contentDescription = it }
    }
    Canvas(semantics) {
        // Fits the crop inside the canvas and keeps its aspect ratio. A 200 by 100 canvas with a
        // 400 by 100 crop gives scale min(0.5, 1) = 0.5, drawn at 200 by 50 with offset (0, 25).
        val scale = min(
            size.width / cropped.third.width,
            size.height / cropped.third.height
        )
        // Each side is kept at least 1 pixel, so a tiny scale still draws something.
        val drawn = IntSize(
            (cropped.third.width * scale).toInt().coerceAtLeast(1),
            (cropped.third.height * scale).toInt().coerceAtLeast(1)
        )
        drawImage(
            image = cropped.first,
            srcOffset = cropped.second,
            srcSize = cropped.third,
            dstOffset = IntOffset(
                ((size.width - drawn.width) / 2f).toInt(),
                ((size.height - drawn.height) / 2f).toInt()
            ),
            dstSize = drawn
        )
    }
}

/**
 * A pixel with alpha under 24 never counts as visible. If the background itself is that
 * transparent, any other pixel counts. Otherwise a pixel counts when any colour channel differs
 * from the background by more than 36.
 */
private fun brandLogoVisible(background: Int, pixel: Int): Boolean {
    if (Color.alpha(pixel) < 24) return false
    if (Color.alpha(background) < 24) return true
    return abs(Color.red(pixel) - Color.red(background)) > 36 ||
        abs(Color.green(pixel) - Color.green(background)) > 36 ||
        abs(Color.blue(pixel) - Color.blue(background)) > 36
}
