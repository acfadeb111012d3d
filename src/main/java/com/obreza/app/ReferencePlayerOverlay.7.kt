package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

private val playerGlass = Color(0xDE1D2A2C)

// Catch-up drawer: a channel's programme guide for a chosen day,
// with day choices on the left and the programmes on the right.
@Composable
private fun PlayerCatchupDrawer(
    channel: Channel,
    playlistUrl: String,
    scale: Dp,
    modifier: Modifier,
    initialFocusRequester: FocusRequester,
    onProgramSelected: (EpgProgram) -> Unit,
) {
    // The selected day and loaded programmes reset to the first day and an empty list when the
    // channel changes.
    var selectedDay by remember(channel.streamUrl) { mutableIntStateOf(0) }
    var programs by remember(channel.streamUrl) { mutableStateOf<List<EpgProgram>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Fixed at first composition, so the day list and the selected day's range stay in step even
    // if the drawer stays open past midnight.
    val requestedAt = remember { System.currentTimeMillis() }
    // The guide and the catch-up days are read from the live source when the channel has one.
    val sourceChannel = channel.liveSource ?: channel
    var refreshToken by remember { mutableIntStateOf(0) }
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()) }
    val dayFormat = remember { SimpleDateFormat("EEEE", Locale.getDefault()) }
    // Start of each selectable day, today first.
    val availableDays = remember {
        // Eight entries; selectedDay is always an index into this list, so 0 to 7.
        List(maxOf(8, 1)) { dayBounds(requestedAt, it).first }
    }
    val dayFocus = remember { FocusRequester() }
    val programFocus = remember { FocusRequester() }
    LaunchedEffect(channel.streamUrl, playlistUrl, refreshToken) {
        isLoading = true
        error = null
        try {
            // The flag is false on the first load and true once Retry has bumped refreshToken.
            programs = XtreamEpgService.fetchGuide(sourceChannel, playlistUrl, refreshToken > 0)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            error = "Could not load the programme guide."
        }
        isLoading = false
    }
    val selectedRange = dayBounds(requestedAt, selectedDay)
    val filteredPrograms = programs
        .filter { program -> program.startTimestampMs?.let(selectedRange::contains) == true }
        .sortedBy { it.startTimestampMs }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50 * scale, 50 * scale))
            .background(playerGlass)
            .padding(25 * scale)
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(18 * scale),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.width(162 * scale)) {
            PlayerText("EPG / CATCHUP", scale, true)
            Spacer(Modifier.height(scale * 22))
            LazyColumn {
                itemsIndexed(availableDays) { index, dayStart ->
                    PlayerOption(
                        "${dayFormat.format(Date(dayStart))}  ${dateFormat.format(Date(dayStart))}",
                        scale,
                        Modifier
                            .then(
                                if (index == 0) {
                                    // The first day takes the caller's initial focus and is also
                                    // the target for moving left from the programme list.
                                    Modifier.focusRequester(initialFocusRequester).focusRequester(dayFocus)
                                } else {
                                    Modifier
                                }
                            )
                            .focusProperties { right = if (filteredPrograms.isEmpty()) dayFocus else programFocus },
                    ) { selectedDay = index }
                }
            }
        }
        Spacer(Modifier.width(2 * scale).fillMaxHeight().background(Color(0xFF949B9B)))
        Column(Modifier.weight(1f)) {
            PlayerText(dateFormat.format(Date(availableDays[selectedDay])), scale, true)
            Spacer(Modifier.height(scale * 22))
            when {
                isLoading -> KalkiLoadingCard(
                    "Loading guide",
                    "Fetching programmes",
                    compact = true,
                )
                error != null -> {
                    PlayerText(error!!, scale)
                    PlayerOption("Retry guide", scale) { refreshToken += 1 }
                }

                filteredPrograms.isEmpty() -> PlayerText(
                    "No programmes for this date",
                    scale,
                )

                else -> LazyColumn(Modifier.weight(1f, fill = false)) {
                    itemsIndexed(filteredPrograms) { index, program ->
                        PlayerOption(
                            program.title,
                            scale,
                            Modifier
                                .then(if (index == 0) Modifier.focusRequester(programFocus) else Modifier)
                                .focusProperties { left = dayFocus },
                        ) { onProgramSelected(program) }
                    }
                }
            }
            // This notice is shown after loading even when programmes or an error are also shown.
            if (!isLoading && sourceChannel.catchupDays <= 0) PlayerText(
                "Catch up is not enabled by this channel's provider.",
                scale,
                true,
            )
        }
    }
}

internal fun playerChannelDrawerCategoryIndex(state: MutableIntState): Int = state.intValue
