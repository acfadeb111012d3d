package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp

class PlayerProgramItemContent(
    private val items: List<EpgProgram>,
    private val source: Channel,
    private val optionWidth: Dp,
    private val programFocus: FocusRequester,
    private val onCatchup: ((EpgProgram) -> Unit)?,
    private val dayFocus: FocusRequester
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val program = items[index]
        // The clock is read during composition, so availability changes only when this row
        // recomposes.
        val replay = canReplay(program, System.currentTimeMillis(), source.catchupDays)
        // Only the first program takes programFocus, so Right from the day column lands at the top
        // of the list.
        PlayerOption(
            title = program.startTime + "  -   " + program.title + when {
                // LIVE is checked first, so a live program never shows "(unavailable)".
                program.isLiveNow() -> "  LIVE"
                !replay -> "  (unavailable)"
                else -> ""
            },
            onClick = remember(replay, onCatchup, program) {
                CatchupAction(replay, onCatchup, program)
            },
            width = optionWidth,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(programFocus) else Modifier)
                .onPreviewKeyEvent(
                    remember(scope) {
                        // Keyed only on scope, because dayFocus is expected to stay the same
                        // requester.
                        DayRowKeyHandler(scope, dayFocus)
                    }
                )
        )
    }
}
