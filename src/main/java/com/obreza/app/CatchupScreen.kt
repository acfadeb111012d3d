/*
 * Shows a TV-style catch-up guide for one channel: a picker for the last seven days and a
 * programme table for the chosen day. CatchupScreen owns the selected day index, the loaded
 * programmes and the loading and error flags. A LaunchedEffect keyed on the day and source URLs
 * fetches the guide, keeps only that day's programmes and marks each one as replayable or not.
 * CatchupDayCard draws one day and writes the selection back through onClick. ProgramTable shows a
 * loading, error, empty or list state from those flags.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Internal, so it can be used elsewhere in the module; here it colours the programme table
 * heading.
 */
internal val catchupAccent = KalkiColors.brandBlueSoft

// ── Catch-Up Screen ───────────────────────────────────────────────────────────
@Composable
fun CatchupScreen(channelName: String, logoUrl: String? = null, playlistUrl: String = "", streamUrl: String = "", channel: Channel? = null, onProgramClick: ((EpgProgram) -> Unit)? = null, onBack: () -> Unit) {
    val strings         = LocalAppStrings.current
    // Compact mode only shrinks paddings, fonts and logo size; it does not change which layout is
    // used.
    val isCompactScreen = isCompactScreen()
    // Portrait picks the layout: day cards in a horizontal strip above the table instead of a side
    // column.
    val isPortrait      = isPortrait()
    // Index into days, where 0 is today and 6 is six days ago; only card clicks over days' indices
    // write it, so it stays in 0..6.
    var selectedIdx by remember { mutableIntStateOf(0) }

    // The dates come from the clock when this list is built, and the list is rebuilt only when
    // strings changes.
    val days = remember(strings) {
        val dayNameFmt = SimpleDateFormat("EEEE", Locale.getDefault())
        val dateFmt    = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        (0 until 7).map { i ->
            val cal   = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, -i) }
            // For example, i = 0 gives strings.today, i = 1 gives strings.yesterday, and i = 3
            // gives the full weekday name of three days ago in the default locale.
            val title = when (i) { 0 -> strings.today; 1 -> strings.yesterday; else -> dayNameFmt.format(cal.time) }
            CatchupDay(title, dayNameFmt.format(cal.time), dateFmt.format(cal.time))
        }
    }

    // These three states are written only by the fetch effect below and read by ProgramTable.
    var programs  by remember { mutableStateOf<List<EpgProgram>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var hasError  by remember { mutableStateOf(false) }

    // A non-null liveSource on the channel wins over the channel itself; with no channel, one is
    // built from the screen's own arguments. Only channel and streamUrl are keys, so a change to
    // channelName or logoUrl alone does not rebuild it.
    val guideChannel = remember(channel, streamUrl) {
        channel?.liveSource ?: channel ?: Channel(channelName, logoUrl, streamUrl, null)
    }

    // A change to any key cancels the running fetch and starts a new one. The whole guide is
    // fetched again on every day switch and then filtered locally.
    LaunchedEffect(selectedIdx, guideChannel.streamUrl, playlistUrl) {
        // Clearing first makes the table show the loader instead of the previous day's rows while
        // the new fetch runs.
        isLoading  = true
        hasError   = false
        programs   = emptyList()
        // CancellationException is rethrown before the generic catch. A fetch cancelled by a day
        // switch then ends quietly instead of setting hasError.
        try {
            val epgPrograms = XtreamEpgService.fetchGuide(guideChannel, playlistUrl)
            // Example: selectedIdx = 1 gives yesterday at 00:00:00.000 local time, the inclusive
            // start of the window.
            val cal = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, -selectedIdx) }
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0);      cal.set(Calendar.MILLISECOND, 0)
            val dayStart = cal.timeInMillis
            // One is added to the last value of the range from dayBounds so it can serve as the
            // exclusive end for `until` below.
            val dayEnd   = dayBounds(System.currentTimeMillis(), selectedIdx).last + 1L
            // Each kept programme is replaced by a copy whose catchupAvailable comes from
            // canReplay, using the current time and the guide channel's catchupDays.
            programs = epgPrograms.filter { prog ->
                val ts = prog.startTimestampMs
                // The half-open range puts a programme starting exactly at the next midnight on
                // the next day. Programmes with no start timestamp are kept only on today's page.
                if (ts != null) ts in dayStart until dayEnd else selectedIdx == 0
            }.map { prog -> prog.copy(catchupAvailable = prog.canReplay(System.currentTimeMillis(), guideChannel.catchupDays)) }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { hasError = true }
        // Reached after success or an ordinary failure, but not after cancellation; the newer run
        // has already set it to true.
        isLoading = false
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(kalkiScreenBrush())
            .padding(
                horizontal = if (isCompactScreen) 24.dp else 40.dp,
                vertical = if (isCompactScreen) 10.dp else 20.dp,
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            KalkiScreenHeader(strings.catchUp, onBack, backLabel = strings.backAction, compact = isCompactScreen)

            // ── Channel Name Row ──────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = if (isCompactScreen) 10.dp else 18.dp, bottom = if (isCompactScreen) 10.dp else 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A null or blank logo URL skips the image, and the name still shows.
                if (!logoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = logoUrl, contentDescription = channelName,
                        modifier = Modifier.size(if (isCompactScreen) 34.dp else 44.dp).clip(RoundedCornerShape(8.dp)).background(Color.White).padding(3.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                Text(
                    channelName, color = KalkiColors.textPrimary, fontSize = if (isCompactScreen) 14.sp else 17.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }

            if (isPortrait) {
                // In portrait every card has a fixed 150 dp width and always uses compact sizing,
                // whatever the screen size.
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(days.size) { idx ->
                        CatchupDayCard(
                            day = days[idx],
                            selected = idx == selectedIdx,
                            compact = true,
                            onClick = { selectedIdx = idx },
                            modifier = Modifier.width(150.dp),
                        )
                    }
                }
                // The table takes the rest of the height under the day strip.
                ProgramTable(
                    day = days[selectedIdx],
                    list = programs,
                    isLoading = isLoading,
                    hasError = hasError,
                    compact = true,
                    onProgramClick = onProgramClick,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(if (isCompactScreen) 10.dp else 16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The day list and the table split the row width 30 to 70 through their
                    // weights.
                    LazyColumn(
                        modifier = Modifier.weight(0.30f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        items(days.size) { idx ->
                            CatchupDayCard(
                                day = days[idx],
                                selected = idx == selectedIdx,
                                compact = isCompactScreen,
                                onClick = { selectedIdx = idx },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    ProgramTable(
                        day = days[selectedIdx],
                        list = programs,
                        isLoading = isLoading,
                        hasError = hasError,
                        compact = isCompactScreen,
                        onProgramClick = onProgramClick,
                        modifier = Modifier.weight(0.70f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * Draws one focusable day tile; selection and focus are shown only through colour and scale.
 */
@Composable
private fun CatchupDayCard(
    day: CatchupDay,
    selected: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unselected tiles use a faint white fill and selected tiles a brighter one. Focus overrides
    // both with a light fill and dark text, whether or not the tile is selected.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0x2EFFFFFF) else Color(0x14FFFFFF),
            contentColor = if (selected) KalkiColors.textPrimary else KalkiColors.textSecondary,
            focusedContainerColor = Color(0xFFE8EBF0),
            focusedContentColor = Color(0xFF12151C),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 8.dp else 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(day.title, fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
                // The date line is dimmer than the title and a step brighter when the tile is
                // selected.
                Text(
                    day.date,
                    color = if (selected) KalkiColors.textSecondary else KalkiColors.textMuted,
                    fontSize = if (compact) 9.sp else 11.sp,
                )
            }
        }
    }
}

/**
 * Shows the heading for the chosen day, then exactly one state body chosen by the when below.
 */
@Composable
private fun ProgramTable(
    day: CatchupDay,
    list: List<EpgProgram>,
    isLoading: Boolean,
    hasError: Boolean,
    compact: Boolean,
    onProgramClick: ((EpgProgram) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val strings = LocalAppStrings.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x14FFFFFF)),
        verticalArrangement = Arrangement.Top,
    ) {
        // The heading joins the day title and the "dd MMM yyyy" date, such as the today label
        // followed by today's date.
        Text(
            day.title + ", " + day.date,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = if (compact) 8.dp else 11.dp),
            color = catchupAccent,
            fontSize = if (compact) 12.sp else 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // Branch order matters. Loading wins over everything, and error wins over empty, because
        // the fetch clears the list while flagging an error.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                KalkiLoadingCard("Loading guide", strings.loadingEpgData)
            }
            hasError -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("⚠", color = Color(0xFFF59E0B), fontSize = 28.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(strings.epgDataNotAvailable, color = Color(0xFFCBD5E1), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("This channel may not support programme guide", color = Color(0xFF94A3B8), fontSize = 11.sp)
                }
            }
            // Reached after a successful fetch where no programme fell inside the chosen day's
            // window.
            list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(strings.noProgramsForDay, color = Color(0xFFCBD5E1), fontSize = 13.sp)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // A null onProgramClick is passed through to ProgramItemContent as is.
                items(list.size) { ProgramItemContent(list, onProgramClick, compact)(this, it) }
            }
        }
    }
}
