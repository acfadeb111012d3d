/*
 * Defines the selectable video aspect-ratio modes, each with a display label.
 */
package com.obreza.app

enum class AspectRatioMode(val displayName: String) {
    FIT("Fit to Screen"),
    FILL("Fill / Stretch"),
    ZOOM("Zoom / Crop"),
    RATIO_16_9("16:9 Wide"),
    RATIO_4_3("4:3 Standard")
}
