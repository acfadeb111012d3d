package com.obreza.app

import androidx.compose.ui.graphics.Color

/**
 * Settings menu section data
 */
data class SettingsMenuSectionData(
    val title: String,
    val icon: String,
    val accentColor: Color,
    val items: List<SettingsMenuItem>
)
