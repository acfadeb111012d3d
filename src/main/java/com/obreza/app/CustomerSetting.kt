/*
 * Pairs a setting's title with its icon, and is visible only within this module.
 */
package com.obreza.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CustomerSetting(
    val title: String,
    val icon: ImageVector
)
