/*
 * Selects a tab by writing shared Compose state: it clears any chosen menu action, then sets the
 * tab.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class SettingsScreenTabSelectAction(
    private val tab: SettingsTab,
    private val selectedAction: MutableState<SettingsMenuAction?>,
    private val selectedTab: MutableState<SettingsTab?>,
) : () -> Unit {
    override fun invoke() {
        selectedAction.value = null
        selectedTab.value = tab
    }
}
