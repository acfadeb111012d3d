/*
 * Sizes a video for an aspect mode by keeping one source dimension and deriving the other from the
 * target aspect.
 */
package com.obreza.app

fun videoViewport(
    mode: AspectRatioMode,
    width: Int,
    height: Int,
    displayAspect: Float,
): VideoViewport {
    // Non-positive sizes give a 1x1 viewport and avoid dividing by zero.
    if (width <= 0 || height <= 0) return VideoViewport(1, 1)
    if (mode == AspectRatioMode.FILL) return VideoViewport(width, height)

    // Falls back to the video's own aspect when the display aspect is not usable
    val targetAspect = when (mode) {
        AspectRatioMode.RATIO_16_9 -> 16f / 9f
        AspectRatioMode.RATIO_4_3 -> 4f / 3f
        else -> displayAspect.takeIf { it.isFinite() && it > 0f }
            ?: (width.toFloat() / height.toFloat())
    }
    val videoAspect = width.toFloat() / height.toFloat()
    // ZOOM inverts the test, so the derived side grows beyond the source.
    val constrainedToHeight = if (mode == AspectRatioMode.ZOOM) targetAspect < videoAspect else targetAspect > videoAspect
    return if (constrainedToHeight) {
        VideoViewport(width, (width / targetAspect).toInt().coerceAtLeast(1))
    } else {
        // Example: 1920x1080 with RATIO_4_3 gives 1080 * 4/3 = 1440, so 1440x1080.
        VideoViewport((height * targetAspect).toInt().coerceAtLeast(1), height)
    }
}

data class VideoViewport(val width: Int, val height: Int)
