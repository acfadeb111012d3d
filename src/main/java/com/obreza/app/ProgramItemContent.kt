/*
 * Draws one row of a program list inside a lazy list, in two variants: a browse row with start
 * time, title, optional description and a status marker, and a player-overlay row built on
 * PlayerOption. Both classes are composable (LazyItemScope, Int) functions that read items[index]
 * from the list they were built with, so the index must lie within that list. The player variant
 * checks at composition time whether the program can be replayed and derives its label and click
 * handler from that. It also ties the first row to programFocus and hands dayFocus to a key
 * handler, so callers can move focus between the day list and the program list.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/**
 * Clicks always register; when onProgramSelect is null they do nothing.
 */
internal class ProgramItemContent(
    private val items: List<EpgProgram>,
    private val onProgramSelect: ((EpgProgram) -> Unit)?,
    private val compact: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val program = items[index]
        // Square corners keep rows flush. A live program gets a translucent blue fill while
        // unfocused, and focus switches every row to the same solid blue whether it is live or
        // not.
        Surface(
            onClick = { onProgramSelect?.invoke(program) },
            modifier = Modifier.fillMaxWidth(),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(0.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (program.isLiveNow) Color(0x553B82F6) else Color.Transparent,
                contentColor = Color.White,
                focusedContainerColor = Color(0xFF315CA8),
                focusedContentColor = Color.White,
            ),
        ) {
            // This faint gray layer is drawn over the Surface colour, so the live tint still shows
            // through. Compact mode cuts vertical padding from 10dp to 7dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x221F2937))
                    .padding(horizontal = 14.dp, vertical = if (compact) 7.dp else 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed-width time column (84dp compact, 110dp otherwise) keeps titles aligned
                // across rows, whatever the length of startTime.
                Text(
                    text = program.startTime,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = catchupAccent,
                    modifier = Modifier.width(if (compact) 84.dp else 110.dp),
                )
                // weight(1f) gives this column all the width left after the time column and the
                // marker, so long titles are cut with an ellipsis instead of pushing the marker
                // out.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = program.title,
                        fontSize = if (compact) 11.sp else 14.sp,
                        fontWeight = if (program.isLiveNow) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Descriptions appear only in the full layout and are skipped when blank, so
                    // compact rows keep to a single line of text.
                    if (!compact && program.description.isNotBlank()) {
                        Text(
                            text = program.description,
                            color = Color(0xFFCBD5E1),
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                when {
                    // LIVE takes precedence: a live program with catchup shows only LIVE, and a
                    // program with neither flag gets no marker.
                    program.isLiveNow -> Text("LIVE", fontSize = 9.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    program.catchupAvailable -> Text("↻", fontSize = 14.sp, color = catchupAccent)
                }
            }
        }
    }
}

/**
 * Player-overlay row. Its label and click behaviour depend on whether the program can be replayed
 * now, and the first row carries programFocus so callers can request focus there.
 */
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
        // Eligibility is computed from the current clock and the channel's catchupDays on each
        // composition. Time passing alone does not trigger recomposition, so the value can go
        // stale until something else recomposes.
        val replay = program.canReplay(System.currentTimeMillis(), source.catchupDays)
        PlayerOption(
            label = program.startTime + "  -   " + program.title + when {
                // Live is checked before replay, e.g. a non-live "News" at 20:00 that cannot be
                // replayed reads "20:00  -   News  (unavailable)".
                program.isLiveNow -> "  LIVE"
                !replay -> "  (unavailable)"
                else -> ""
            },
            onClick = remember(replay, onCatchup, program) {
                // Keyed on replay, onCatchup and program, so the click handler is rebuilt only
                // when one of these changes.
                CatchupAction(replay, onCatchup, program)
            },
            scale = optionWidth,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(programFocus) else Modifier)
                .onPreviewKeyEvent(
                    remember(scope) {
                        // One handler per LazyItemScope is reused across recompositions.
                        // onPreviewKeyEvent lets it see key events before the option's own key
                        // handling.
                        FocusOnLeftKeyHandler(scope, dayFocus)
                    }
                )
        )
    }
}
