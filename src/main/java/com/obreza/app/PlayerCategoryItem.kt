/*
 * Renders one row of the category column in the player's channel drawer as lazy-list item content,
 * and sets up its focus and key handling. Each row reads the shared categoryIndex state. The
 * highlighted row also owns categoryFocus, pressing Right on any row moves focus to channelFocus,
 * and a click goes to SelectIndexAction. The semantics, key and click helpers are remembered per
 * row, so recompositions reuse them.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp

/**
 * Holds the list and shared state for the whole column; invoke runs once for each index i that the
 * lazy list composes.
 */
internal class PlayerCategoryItem(
    private val items: List<ChannelCategory>,
    private val itemDp: Dp,
    private val categoryIndex: MutableIntState,
    private val categoryFocus: FocusRequester,
    private val channelFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index of items, because items[i] throws otherwise.
        val category = items[i]
        PlayerOption(
            label = category.name.uppercase(),
            scale = itemDp,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(if (i == playerChannelDrawerCategoryIndex(categoryIndex)) Color(0xFF414F53) else Color.Transparent)
                    .semantics(
                        properties = remember(i, categoryIndex) {
                            // The helper reads categoryIndex.intValue only when semantics are
                            // computed, so keying on the state object rather than its value still
                            // reports the current selection.
                            CategorySemanticsAction(i, categoryIndex)
                        },
                    )
                    .then(
                        if (i == playerChannelDrawerCategoryIndex(categoryIndex)) {
                            // Only the highlighted row carries categoryFocus, so requesting it
                            // lands on that row; if no row matches, the requester stays
                            // unattached.
                            Modifier.focusRequester(categoryFocus)
                        } else {
                            Modifier
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(scope, channelFocus) {
                            ChannelKeyHandler(scope, channelFocus)
                        },
                    ),
            onClick =
                remember(i, categoryIndex) {
                    SelectIndexAction(i, categoryIndex)
                },
        )
    }
}

/** Marks the row of the chosen category as selected. */
internal class CategorySemanticsAction(private val i: Int, private val categoryIndex: MutableIntState) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Compares against the raw intValue, not the drawer index used for the background and
        // focus above.
        receiver.selected = i == categoryIndex.intValue
    }
}

/** Right from a category moves focus into its channels. */
internal class ChannelKeyHandler(private val scope: LazyItemScope, private val channelFocus: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only a Right key-down counts: a Right key-up, or any other key, returns false and goes
        // on to normal handling.
        val handled = event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight
        // requestFocus throws when channelFocus is not attached to a composed node; runCatching
        // drops that failure, and the event is still reported as handled.
        if (handled) runCatching { channelFocus.requestFocus() }
        return handled
    }
}
