/*
 * Renders one row of a lazy day list as a PlayerOption, labelled with a day word and a formatted
 * date. Each item is read as epoch milliseconds. Clicking the row stores its index in selectedDay.
 * The selected row also carries the initial and day focus requesters. Pressing Right moves focus
 * to the program list when it has entries.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DayItemContent(
    private val items: List<*>,
    private val dayFormat: SimpleDateFormat,
    private val dateFormat: SimpleDateFormat,
    private val optionWidth: Dp,
    private val initialFocus: FocusRequester,
    private val dayFocus: FocusRequester,
    private val selectedPrograms: List<EpgProgram>,
    private val selectedDay: MutableIntState,
    private val programFocus: FocusRequester
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Items must be Numbers, or the cast throws ClassCastException. The value is used as
        // milliseconds for Date.
        val day = (items[index] as Number).toLong()
        PlayerOption(
            label = buildString {
                // The word comes from the row's position, not from the date: index 0 is TODAY and
                // 1 is YESTERDAY, so the list must be ordered newest first. Later rows use
                // dayFormat's output in upper case with Locale.ROOT, and the second line is always
                // dateFormat's date.
                append(when (index) {
                    0 -> "TODAY"
                    1 -> "YESTERDAY"
                    else -> dayFormat.format(Date(day)).uppercase(Locale.ROOT)
                })
                append("\n")
                append(dateFormat.format(Date(day)))
            },
            onClick = remember(selectedDay, index) {
                // Remembered per selectedDay state and index, so the click object stays the same
                // across recompositions.
                SelectIndexAction(index, selectedDay)
            },
            scale = optionWidth,
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (index == selectedDay.intValue) Modifier
                        .focusRequester(initialFocus)
                        .focusRequester(dayFocus) else Modifier
                )
                .onPreviewKeyEvent(
                    remember(selectedPrograms, scope) {
                        // Remembered against selectedPrograms and scope only. A new programFocus
                        // on its own does not rebuild the handler.
                        ProgramRowKeyHandler(selectedPrograms, scope, programFocus)
                    }
                )
        )
    }
}
