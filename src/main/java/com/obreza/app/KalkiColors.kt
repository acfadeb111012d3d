/*
 * Gathers the fixed Compose colors of a dark theme in ARGB form. These are background gradient
 * stops running from dark blue-grey to near black, brand tints, an amber accent, text shades, tile
 * fills, borders, a divider, a scrim and a panel surface.
 */
package com.obreza.app

import androidx.compose.ui.graphics.Color

object KalkiColors {

    // ── Background gradient stops ─────────────────────────────────────────
    val BackgroundTop      = Color(0xFF141822)
    val BackgroundUpperMid = Color(0xFF10131B)
    val BackgroundLowerMid = Color(0xFF0A0C10)
    val BackgroundBottom   = Color(0xFF060709)

    // ── Brand tints ───────────────────────────────────────────────────────
    // Falls back to blue when the id is blank.
    val BrandBlue          = if ("00000000-0000-0000-0000-000000000000".isNotBlank()) Color(0xFFD4AF37) else Color(0xFF2563EB)
    val brandBlueSoft      = if ("00000000-0000-0000-0000-000000000000".isNotBlank()) Color(0xFFD4AF37) else Color(0xFF60A5FA)

    // ── Accent colours ────────────────────────────────────────────────────
    val amber              = Color(0xFFF5C542)

    // ── Text ──────────────────────────────────────────────────────────────
    val textPrimary        = Color(0xFFFFFFFF)
    val textSecondary      = Color(0xFFB4BCC9)
    val textMuted          = Color(0xFF8B97A6)

    // ── Tile fills ────────────────────────────────────────────────────────
    val TileIdle           = Color(0xFF1E222B)
    val TileFocused        = Color(0xFF282E3A)
    /**
     * Same value as TileIdle, kept as a separate name.
     */
    val TileIdleSolid      = Color(0xFF1E222B)

    // ── Border / stroke ───────────────────────────────────────────────────
    val BorderIdle         = Color(0x28FFFFFF)
    /**
     * Idle borders use alpha 0x28, about 16% white, while focused borders switch to fully opaque
     * white.
     */
    val BorderFocused      = Color(0xFFFFFFFF)

    // ── Divider ───────────────────────────────────────────────────────────
    val Divider            = Color(0x24FFFFFF)
    /**
     * Black at alpha 0xB3, about 70%; the panel surface below is a dark fill at about 85% alpha.
     */
    val Scrim              = Color(0xB3000000)
    val PanelSurface       = Color(0xD91A1D24)
}
