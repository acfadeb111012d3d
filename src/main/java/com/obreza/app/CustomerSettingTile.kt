/*
 * Renders one cell of the customer settings grid as a tile with an icon above an uppercased title.
 * The instance shares state with its caller: a click stores the index in lastSection, then either
 * sets section directly or, for index 5, puts a deferred action in pinGate that sets section only
 * when something runs it. The tile whose index matches lastSection gets the focus requester
 * attached, so focus can return to the last opened tile.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CustomerSettingTile(
    private val items: List<Any>,
    private val lastSection: MutableIntState,
    private val section: MutableState<Int?>,
    private val u: Float,
    private val focus: FocusRequester,
    private val pinGate: MutableState<(() -> Unit)?>
) {
    @Composable
            fun invoke(scope: LazyGridItemScope, index: Int) {
                    // The cast assumes every entry in items is a CustomerSetting; any other type
                    // throws ClassCastException.
                    val item = items[index] as CustomerSetting
                    // The keys are the state holders, not their values, so the lambda is reused
                    // across recompositions but still reads current state when clicked.
                    val onClick = remember<() -> Unit>(lastSection, index, section) {
                        {
                            lastSection.intValue = index
                            // Section 5 opens only after passing the PIN gate.
                            if (index == 5) pinGate.value = { section.value = index }
                            else section.value = index
                        }
                    }
                    // Sizes scale with u; for example, u = 0.5 gives a 115 dp tall tile, a 30 dp
                    // icon and 12.5 sp text.
                    ReferenceTile(
                        onClick,
                        Modifier.fillMaxWidth().height((230f * u).dp).then(if (index == lastSection.intValue) Modifier.focusRequester(focus) else Modifier),
                        u
                    ) { _ -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Icon(item.icon, null, Modifier.size((60f * u).dp), tint = homeIcon); Spacer(Modifier.height((26f * u).dp)); Text(item.title.uppercase(), color = homeInk, fontSize = (25f * u).sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont) } }
                }
}
