/*
 * Makes the same two state writes as the other tab select action: clear the menu action, set the
 * tab.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class SettingsScreenTabSelectActionB(
    private val tab: SettingsTab,
    private val selectedAction: MutableState<SettingsMenuAction?>,
    private val selectedTab: MutableState<SettingsTab?>,
) : () -> Unit {
    override fun invoke() {
        selectedAction.value = null
        selectedTab.value = tab
    }
}
