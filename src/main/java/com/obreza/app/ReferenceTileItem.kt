/*
 * Renders one live-channel tile for a lazy grid cell, looking up the channel by the cell index and
 * wiring its click to the supplied callback. The tile height scales with the unit size u, and only
 * the tile at selectedIndex is attached to the initial focus requester.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times

/**
 * One instance serves many cells: the grid calls invoke with each index, and every call shares the
 * same list, callback, unit and focus settings.
 */
class ReferenceTileItem(
    private val items: List<Channel>,
    private val onChannel: (Channel) -> Unit,
    private val u: Dp,
    private val selectedIndex: Int,
    private val firstFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, since an out-of-range value throws here.
        val item = items[index]
        // Keyed on both the callback and the channel, so the click lambda is rebuilt only when one
        // of them changes.
        val onClick = remember(onChannel, item) { { onChannel(item) } }
        // Height is 164 times u, so u = 2.dp gives a 328.dp tile, while the tile itself receives u
        // as a plain Float.
        ReferenceTile(
            onClick = onClick,
            u = u.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(164f * u)
                .then(if (index == selectedIndex) Modifier.focusRequester(firstFocus) else Modifier),
            content = { ReferenceLiveTileContent(u, item)(this, it) },
        )
    }
}
