/*
 * Holds one settings row: icon, label, optional subtitle and its action.
 */
package com.obreza.app

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsMenuItem(
    val icon: ImageVector,
    val label: String,
    val action: SettingsMenuAction,
    val subtitle: String? = null
)
