/*
 * Draws one settings tile in a lazy grid for the item at a given index, which must be a
 * ReferenceSetting. The click action, the focus hook and the accessibility label are built from
 * shared state objects and handed to ReferenceTile with the content.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/**
 * All tiles drawn by one instance share lastState, activeState and pinGateState, so one tile's
 * action can change what the others see.
 */
class ReferenceSettingTile(
    private val items: List<Any>,
    private val lastState: MutableIntState,
    private val onUpdate: () -> Unit,
    private val onCustomerLogin: () -> Unit,
    private val activeState: MutableState<ReferenceSetting?>,
    private val u: Float,
    private val menuFocus: FocusRequester,
    private val pinGateState: MutableState<ReferenceSetting?>,
    private val settings: AppSettings,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ): Unit = scope.run {
        // Any other item type at this index makes the cast throw ClassCastException.
        val kind = items[index] as ReferenceSetting
        // The action is kept across recompositions and rebuilt only when a key changes. The state
        // keys compare by object, not by the value they hold.
        val onClick = remember(
            lastState,
            index,
            kind,
            onUpdate,
            onCustomerLogin,
            activeState,
        ) {
            ReplicatedSettingsTileAction(
                index,
                kind,
                onUpdate,
                onCustomerLogin,
                lastState,
                pinGateState,
                activeState,
            )
        }
        // Height scales with u: u = 1 gives 155 dp, u = 0.5 gives 77.5 dp.
        // Only the tile that was focused last takes the menu focus requester.
        val tileModifier = Modifier.fillMaxWidth().height(Dp(u * 155f)).then(
            if (index == lastState.intValue) Modifier.focusRequester(menuFocus) else Modifier,
        )
        // The label block is kept per kind, so the same lambda is reused until the setting
        // changes.
        val properties: SemanticsPropertyReceiver.() -> Unit = remember(kind) {
            { contentDescription = ReplicatedSettingsTileLabel(kind) }
        }
        val modifier = tileModifier.semantics(properties = properties)
        val content = ReplicatedSettingsTileContent(u, kind, settings)
        ReferenceTile(onClick, modifier, u, content = content)
    }
}
