package com.obreza.app

import android.media.AudioManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropUp
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.Dvr
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlaylistPlay
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.delay
import kotlin.math.max

private val playerGlass = Color(0xDE1D2A2C)

@Composable
fun ReferencePlayerOverlay(
    loading: Boolean,
    live: Boolean,
    channel: Channel,
    epg: List<EpgProgram>,
    episodesAvailable: Boolean,
    channels: List<ChannelCategory>,
    title: String,
    playlistUrl: String,
    episodeItems: List<Channel>,
    position: Long,
    duration: Long,
    seekStepSeconds: Int,
    quality: List<TrackItem>,
    audio: List<TrackItem>,
    subtitles: List<TrackItem>,
    isPlaying: Boolean,
    engine: PlayerEngine,
    activeEngine: PlayerEngine,
    aspectMode: AspectRatioMode,
    audioManager: AudioManager,
    onSelectChannel: (Channel) -> Unit,
    onReplayCatchUp: (Channel, EpgProgram) -> Unit,
    onSeek: (Long) -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onSelectAudio: (TrackItem) -> Unit,
    onSelectSubtitle: (TrackItem) -> Unit,
    onSelectQuality: (TrackItem?) -> Unit,
    onSelectAspect: (AspectRatioMode) -> Unit,
    onSelectEngine: ((PlayerEngine) -> Unit)?,
    onPlaybackTools: (() -> Unit)?,
    onToggleFavorite: (Channel) -> Unit,
    onPictureInPicture: (() -> Unit)?,
    onExit: () -> Unit,
) {
    var controls by remember { mutableStateOf(true) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var lastInteraction by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var returnFocus by remember { mutableStateOf<FocusRequester?>(null) }
    var sleepMinutes by remember { mutableIntStateOf(0) }
    var seekPreview by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    val groupsFocus = remember { FocusRequester() }
    val channelsFocus = remember { FocusRequester() }
    val bottomControlsFocus = remember { FocusRequester() }
    // Holds one requester for every PlayerPanel value, so getValue never throws for any panel.
    val panelFocusRequesters = remember { PlayerPanel.values().associateWith { FocusRequester() } }
    // Converted in Long arithmetic. For example, 10 seconds gives 10_000 ms.
    val seekStepMs = seekStepSeconds * 1_000L

    // Clears the seek preview one second after it was last set. A different string restarts the
    // countdown, but setting an equal string does not change the key, so the first timer keeps
    // running.
    LaunchedEffect(seekPreview) {
        if (seekPreview != null) {
            delay(1_000L)
            seekPreview = null
        }
    }

    // Opens a side panel from one of the bottom controls and remembers where focus came from.
    fun open(target: PlayerPanel) {
        // Stores the requester of the control that opened the panel.
        returnFocus = panelFocusRequesters.getValue(target)
        controls = true
        lastInteraction = System.currentTimeMillis()
        // Requesting EPISODES when no episodes exist leaves no panel open, but the controls are
        // still shown.
        panel = if (target == PlayerPanel.EPISODES && !episodesAvailable) null else target
    }

    fun seekBy(deltaMs: Long) {
        // Seeking by step is a no-op while the duration is unknown (0 or less), as for live
        // streams.
        if (duration <= 0L) return
        // The target is clamped to 0..duration. For example, at position 5_000 a -10_000 step
        // seeks to 0.
        val target = (position + deltaMs).coerceIn(0L, duration)
        seekPreview = playbackTime(target)
        onSeek(target)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The layout is designed for a 1600 x 822 reference surface and scaled to fit.
        val scale = minOf(maxWidth / 1600f, maxHeight / 822f)
        // The bottom controls are disabled while a side panel is open or loading is in progress.
        val timelineActive = panel == null && !loading

        // Full-screen layer under the controls that toggles them on tap. It can take focus only
        // while nothing else is on screen (not loading, controls hidden, no panel), so key events
        // still have a target while the controls are hidden.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusProperties { canFocus = !loading && !controls && panel == null }
                .focusable()
                .pointerInput(controls) {
                    detectTapGestures {
                        controls = !controls
                        lastInteraction = System.currentTimeMillis()
                    }
                },
        )
        seekPreview?.let { preview ->
            Text(
                text = preview,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(20.dp))
                    .background(playerGlass)
                    .padding(20.dp),
                color = Color.White,
                fontSize = (30 * scale.value).sp,
                fontFamily = homeFont,
            )
        }
        if (controls || panel != null) {
            // The now/next card appears only for live channels without a liveSource. Catch-up
            // playback shows "CATCH UP" on the timeline instead.
            if (live && panel == null && channel.liveSource == null) {
                val now = System.currentTimeMillis()
                val programme = epg.firstOrNull {
                    // A missing start counts as Long.MAX_VALUE and a missing end as 0, so a
                    // programme without both timestamps never matches. The first match in list
                    // order wins.
                    now >= (it.startTimestampMs ?: Long.MAX_VALUE) && now < (it.endTimestampMs ?: 0L)
                }
                // A missing start counts as 0, so it is never "next". This is the first future
                // entry in list order, which is not necessarily the earliest one.
                val next = epg.firstOrNull {
                    (it.startTimestampMs ?: 0L) > now
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(36f * scale)
                        .widthIn(max = 760f * scale)
                        .clip(RoundedCornerShape(18f * scale))
                        .background(playerGlass)
                        .padding(18f * scale),
                ) {
                    PlayerText(channel.name, scale)
                    PlayerText(
                        programme?.let { "Now: ${it.startTime} - ${it.endTime}  ${it.title}" } ?: "Programme guide: open EPG / Catch Up",
                        scale,
                        emphasized = true,
                    )
                    next?.let { PlayerText("Next: ${it.startTime}  ${it.title}", scale, emphasized = true) }
                }
            }
            val episodesOpen = episodesAvailable && panel == PlayerPanel.EPISODES
            // Bar height in reference units, where 350 includes the episodes row. Side panels use
            // the same value to sit just above the bar.
            val controlsHeight = if (episodesAvailable) 350f else 274f
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height((if (episodesOpen) 720f else controlsHeight) * scale)
                    .clip(RoundedCornerShape(topStart = 50f * scale, topEnd = 50f * scale))
                    .background(playerGlass)
                    .padding(horizontal = 0.dp, vertical = (if (episodesOpen) 24f else 40f) * scale),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 117f * scale)
                        .height(40f * scale),
                    horizontalArrangement = Arrangement.spacedBy(30f * scale),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A known duration takes priority, so catch-up or live content with a length
                    // shows elapsed time.
                    PlayerText(
                        text = when {
                            duration > 0L -> playbackTime(position)
                            channel.liveSource != null -> "CATCH UP"
                            live -> "LIVE"
                            else -> "--:--"
                        },
                        scale = scale,
                    )
                    var dragFraction by remember { mutableFloatStateOf(0f) }
                    var dragging by remember { mutableStateOf(false) }
                    var timelineFocused by remember { mutableStateOf(false) }
                    // While a drag is in progress the bar follows the finger rather than the
                    // playback position. Otherwise it shows position / duration, clamped to 0..1.
                    // For example, 30_000 of 120_000 ms draws 0.25. With an unknown duration it
                    // stays at 0.
                    val progress = if (dragging) dragFraction else {
                        if (duration > 0L) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
                    }
                    Canvas(
                        modifier = Modifier
                            .weight(1f)
                            .height(40f * scale)
                            .semantics { contentDescription = "Playback position" }
                            .focusProperties { canFocus = duration > 0L && timelineActive }
                            .onFocusChanged { timelineFocused = it.isFocused }
                            .focusable()
                            .border(if (timelineFocused) 2f * scale else 0.dp, if (timelineFocused) Color.White else Color.Transparent, CircleShape)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Left and Right are consumed here to step the playback position,
                                // so D-pad focus cannot leave the timeline sideways. Every other
                                // key, and every key-up, is passed on.
                                when (event.key) {
                                    Key.DirectionLeft -> {
                                        seekBy(-seekStepMs)
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        seekBy(seekStepMs)
                                        true
                                    }
                                    else -> false
                                }
                            }
                            .pointerInput(duration, timelineActive) {
                                detectTapGestures { pointer ->
                                    if (timelineActive && duration > 0L) {
                                        // max(1f, ...) avoids dividing by a zero width. For
                                        // example, a tap at x = 300 on a 1200 px bar gives 0.25,
                                        // which is 900_000 ms of a 3_600_000 ms title.
                                        val fraction = (pointer.x / max(1f, size.width.toFloat())).coerceIn(0f, 1f)
                                        lastInteraction = System.currentTimeMillis()
                                        onSeek((fraction * duration).toLong())
                                    }
                                }
                            }
                            .pointerInput(duration, timelineActive) {
                                detectDragGestures(
                                    onDragStart = { pointer ->
                                        if (timelineActive && duration > 0L) {
                                            dragging = true
                                            dragFraction = (pointer.x / max(1f, size.width.toFloat())).coerceIn(0f, 1f)
                                            lastInteraction = System.currentTimeMillis()
                                        }
                                    },
                                    onDrag = { change, _ ->
                                        if (dragging) {
                                            // Consumed so that other pointer handlers do not also
                                            // react to the drag.
                                            change.consume()
                                            dragFraction = (change.position.x / max(1f, size.width.toFloat())).coerceIn(0f, 1f)
                                            lastInteraction = System.currentTimeMillis()
                                        }
                                    },
                                    onDragEnd = {
                                        if (dragging && duration > 0L) onSeek((dragFraction * duration).toLong())
                                        dragging = false
                                    },
                                    onDragCancel = { dragging = false },
                                )
                            },
                    ) {
                        // The line is inset by the thumb radius so the thumb stays inside the
                        // canvas at 0 and at 1.
                        val radius = (8f * scale).toPx()
                        val start = Offset(radius, size.height / 2f)
                        val end = Offset(size.width - radius, start.y)
                        val fill = Offset(start.x + (end.x - start.x) * progress, start.y)
                        drawLine(Color(0xFF465052), start, end, strokeWidth = (6f * scale).toPx(), cap = StrokeCap.Round)
                        // With an unknown duration only the grey track is drawn, with no fill and
                        // no thumb.
                        if (duration > 0L) {
                            drawLine(Color.White, start, fill, strokeWidth = (6f * scale).toPx(), cap = StrokeCap.Round)
                            drawCircle(Color.White, radius, fill)
                        }
                    }
                    PlayerText(if (duration > 0L) playbackTime(duration) else "--:--", scale)
                }
                Spacer(Modifier.height((if (episodesOpen) 24f else 50f) * scale))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 117f * scale)
                        .height(65f * scale),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (live) {
                            PlayerPill(
                                label = "Channels",
                                icon = Icons.Outlined.Dvr,
                                scale = scale,
                                modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.CHANNELS)),
                                enabled = timelineActive,
                                onClick = { open(PlayerPanel.CHANNELS) },
                            )
                        } else {
                            // The quality label comes from the selected track, or "Source" when
                            // none is marked selected.
                            val qualityLabel = quality.firstOrNull { it.isSelected }?.label ?: "Source"
                            PlayerPill(
                                label = "Quality :   $qualityLabel",
                                icon = Icons.Outlined.ArrowDropUp,
                                scale = scale,
                                modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.QUALITY)),
                                enabled = timelineActive,
                                onClick = { open(PlayerPanel.QUALITY) },
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(25f * scale), verticalAlignment = Alignment.CenterVertically) {
                        PlayerCircle(
                            icon = if (live) Icons.Outlined.SkipPrevious else Icons.Outlined.Replay,
                            contentDescription = if (live) "Previous channel" else "Restart",
                            scale = scale,
                            enabled = timelineActive,
                        ) {
                            // Restart seeks to 0 only when the duration is known.
                            if (live) onPrevious() else if (duration > 0L) onSeek(0L)
                        }
                        PlayerCircle(
                            Icons.Outlined.FastRewind,
                            "Rewind ${seekStepSeconds}s",
                            scale,
                            enabled = timelineActive && duration > 0L,
                        ) { seekBy(-seekStepMs) }
                        PlayerCircle(
                            if (isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                            if (isPlaying) "Pause" else "Play",
                            scale,
                            modifier = Modifier.focusRequester(bottomControlsFocus),
                            enabled = timelineActive,
                            onClick = onPlayPause,
                        )
                        PlayerCircle(
                            Icons.Outlined.FastForward,
                            "Forward ${seekStepSeconds}s",
                            scale,
                            enabled = timelineActive && duration > 0L,
                        ) { seekBy(seekStepMs) }
                        PlayerCircle(
                            icon = if (live) Icons.Outlined.SkipNext else Icons.Outlined.GraphicEq,
                            contentDescription = if (live) "Next channel" else "Audio track",
                            scale = scale,
                            modifier = if (live) Modifier else Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.AUDIO)),
                            enabled = timelineActive,
                        ) {
                            // Live playback moves to the next channel. Anything else opens the
                            // audio track panel.
                            if (live) onNext() else open(PlayerPanel.AUDIO)
                        }
                    }
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(34f * scale, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (live) {
                            PlayerPill("EPG / Catch Up", Icons.Outlined.History, scale, modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.CATCHUP)), enabled = timelineActive) { open(PlayerPanel.CATCHUP) }
                            PlayerCircle(Icons.Outlined.VolumeUp, "Volume", scale, modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.VOLUME)), enabled = timelineActive) { open(PlayerPanel.VOLUME) }
                        } else {
                            Row(
                                modifier = Modifier.clip(CircleShape).background(Color(0x556A6C69)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PlayerCircle(Icons.Outlined.ClosedCaption, "Subtitles", scale, Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.SUBTITLES)), timelineActive, false) { open(PlayerPanel.SUBTITLES) }
                                // Divider one reference unit wide.
                                Spacer(Modifier.width(scale).height(46f * scale).background(Color(0xFF999D9A)))
                                PlayerCircle(Icons.Outlined.Info, "Title information", scale, Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.INFO)), timelineActive, false) { open(PlayerPanel.INFO) }
                                Spacer(Modifier.width(scale).height(46f * scale).background(Color(0xFF999D9A)))
                                PlayerCircle(Icons.Outlined.VolumeUp, "Volume", scale, Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.VOLUME)), timelineActive, false) { open(PlayerPanel.VOLUME) }
                            }
                            // Hiding the controls also makes the full-screen layer focusable
                            // again.
                            PlayerCircle(Icons.Outlined.Fullscreen, "Hide controls", scale, enabled = timelineActive) { controls = false }
                        }
                    }
                }
                if (episodesAvailable) {
                    Spacer(Modifier.height(12f * scale))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 117f * scale),
                        horizontalArrangement = Arrangement.spacedBy(24f * scale),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PlayerPill(
                            "Episodes & seasons",
                            Icons.Outlined.PlaylistPlay,
                            scale,
                            modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.EPISODES)),
                            enabled = timelineActive,
                            onClick = { open(PlayerPanel.EPISODES) },
                        )
                        Text(
                            text = channel.episodeCode(),
                            modifier = Modifier.weight(1f),
                            color = homeIcon,
                            fontSize = (18 * scale.value).sp,
                            fontFamily = homeFont,
                        )
                        // The "Next episode" pill appears only when adjacentPlaybackItem finds an
                        // item. Its click calls onNext rather than selecting that item.
                        val adjacent = adjacentPlaybackItem(channel, episodeItems, true)
                        if (adjacent != null) {
                            PlayerPill(
                                label = "Next episode",
                                icon = Icons.Outlined.SkipNext,
                                scale = scale,
                                modifier = Modifier,
                                enabled = timelineActive,
                                onClick = onNext,
                            )
                        }
                    }
                }
                if (episodesOpen) {
                    Spacer(Modifier.height(16f * scale))
                    Spacer(
                        modifier = Modifier
                            .padding(horizontal = 66f * scale)
                            .height(scale)
                            .fillMaxWidth()
                            .background(Color(0xFF788588)),
                    )
                    SeriesPlayerPicker(
                        channel,
                        episodeItems,
                        scale,
                        panelFocus,
                        Modifier.fillMaxWidth()
                            .padding(start = 90f * scale, top = 16f * scale, end = 60f * scale),
                    ) {
                        // Picking an episode closes the panel.
                        onSelectChannel(it)
                        panel = null
                    }
                }
            }

            if (panel == PlayerPanel.CHANNELS) {
                PlayerChannelDrawer(
                    channel,
                    channels,
                    scale,
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 66f * scale)
                        .width(452f * scale)
                        .height(maxHeight - 274f * scale),
                    panelFocus,
                    groupsFocus,
                    channelsFocus,
                ) {
                    // Choosing a channel closes the drawer.
                    onSelectChannel(it)
                    panel = null
                }
            } else if (panel == PlayerPanel.CATCHUP) {
                PlayerCatchupDrawer(
                    channel,
                    playlistUrl,
                    scale,
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 74f * scale)
                        .width(925f * scale)
                        .height(maxHeight - 274f * scale),
                    panelFocus,
                ) { onReplayCatchUp(channel, it) }
            } else if (panel != null && panel != PlayerPanel.EPISODES) {
                // Each entry is a label and an action. Selecting an entry closes the panel, except
                // for volume steps, which stay open for repeated presses, and entries that switch
                // to another panel.
                val actions: List<Pair<String, () -> Unit>> = when (panel) {
                    // The first entry passes null to onSelectQuality.
                    PlayerPanel.QUALITY -> listOf("Auto / Source" to {
                        onSelectQuality(null); panel = null
                    }) + quality.map { track ->
                        ((track.label ?: "Source") + if (track.isSelected) "  ●" else "  ○") to { onSelectQuality(track); panel = null }
                    }

                    PlayerPanel.SUBTITLES -> listOf("Off" to {
                        // Off is passed as a TrackItem built here rather than as null, so
                        // onSelectSubtitle has to recognise it.
                        onSelectSubtitle(TrackItem("sub_off", -1, null, "Off")); panel = null
                    }) + subtitles.map { track ->
                        ((track.label ?: track.language ?: "Subtitle") + if (track.isSelected) "  ●" else "  ○") to { onSelectSubtitle(track); panel = null }
                    }

                    // There is no "off" entry for audio. An empty list shows only the notice
                    // below.
                    PlayerPanel.AUDIO -> audio.map { track ->
                        ((track.label ?: track.language ?: "Audio") + if (track.isSelected) "  ●" else "  ○") to { onSelectAudio(track); panel = null }
                    }
                    // Adjusts the media stream one step and shows the system volume UI. The panel
                    // stays open.
                    PlayerPanel.VOLUME -> listOf(
                        "Volume +" to { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI) },
                        "Volume −" to { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI) },
                        "Audio track" to { panel = PlayerPanel.AUDIO },
                    )
                    PlayerPanel.ASPECT -> AspectRatioMode.entries.map { mode -> mode.displayName to { onSelectAspect(mode); panel = null } }
                    // This panel is reachable from settings only when onSelectEngine is non-null.
                    PlayerPanel.ENGINE -> PlayerEngine.entries.map { option -> option.displayName to { onSelectEngine?.invoke(option); panel = null } }
                    // 0 means the sleep timer is off.
                    PlayerPanel.TIMER -> listOf(0, 15, 30, 45, 60, 90, 120).map { minutes ->
                        (if (minutes == 0) "Off" else "$minutes minutes") to { sleepMinutes = minutes; panel = null }
                    }
                    PlayerPanel.SETTINGS -> buildList<Pair<String, () -> Unit>> {
                        if (onPlaybackTools != null) add("Playback tools / timing" to { onPlaybackTools(); panel = null })
                        add((if (channel.isFavorite) "Remove favorite" else "Add favorite") to { onToggleFavorite(channel); panel = null })
                        if (onSelectEngine != null) add("Playback engine: ${engine.name} (${activeEngine.name})" to { panel = PlayerPanel.ENGINE })
                        add("Display: ${aspectMode.displayName}" to { panel = PlayerPanel.ASPECT })
                        // These entries go through open(), so returnFocus and the episodes check
                        // apply.
                        if (live) add("Channels" to { open(PlayerPanel.CHANNELS) })
                        if (episodesAvailable) add("Episodes & seasons" to { open(PlayerPanel.EPISODES) })
                        add("Sleep timer: ${if (sleepMinutes == 0) "Off" else "${sleepMinutes}m"}" to { panel = PlayerPanel.TIMER })
                        if (onPictureInPicture != null) add("Picture in picture" to { onPictureInPicture(); panel = null })
                        // The panel is left as it is when exiting.
                        add("Exit player" to onExit)
                    }
                    else -> emptyList()
                }
                // Anchored above the bottom bar and capped so that it leaves 16 reference units at
                // the top. INFO and SETTINGS use the wider layout.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 60f * scale, bottom = controlsHeight * scale)
                        .width((if (panel != PlayerPanel.INFO && panel != PlayerPanel.SETTINGS) 292f else 520f) * scale)
                        .heightIn(max = maxHeight - (controlsHeight + 16f) * scale)
                        .clip(RoundedCornerShape(topStart = 40f * scale, topEnd = 40f * scale))
                        .background(playerGlass)
                        .padding(30f * scale)
                        .focusGroup(),
                ) {
                    // This branch runs only when panel is non-null. The !! is needed because a
                    // delegated var is not smart-cast.
                    val heading = when (panel) {
                        PlayerPanel.AUDIO -> "AUDIO TRACK"
                        PlayerPanel.SUBTITLES -> "SUBTITLES"
                        else -> panel!!.name
                    }
                    PlayerText(heading, scale, emphasized = true)
                    Spacer(
                        Modifier
                            .padding(vertical = 12f * scale)
                            .height(scale)
                            .fillMaxWidth()
                            .background(Color(0xFF657073))
                    )
                    if (panel == PlayerPanel.INFO) {
                        PlayerText(channel.name, scale)
                        Spacer(Modifier.height(16f * scale))
                        // Falls back to fixed text when metadataText() yields null.
                        PlayerText(metadataText(channel.tmdbOverview) ?: "The provider has not supplied a description for this title.", scale)
                        Spacer(Modifier.height(16f * scale))
                        PlayerText("${activeEngine.name} · ${aspectMode.displayName}", scale, emphasized = true)
                    }
                    if (panel == PlayerPanel.AUDIO && audio.isEmpty()) PlayerText("No audio tracks available", scale)
                    if (panel == PlayerPanel.SUBTITLES && subtitles.isEmpty()) PlayerText("No subtitles in this stream", scale)
                    if (panel == PlayerPanel.QUALITY && quality.isEmpty()) PlayerText("Source quality is controlled by this stream", scale)
                    // A non-filling weight lets the list shrink to its content but never grow past
                    // the space left in the panel.
                    LazyColumn(
                        modifier = Modifier.weight(1f, false),
                        verticalArrangement = Arrangement.spacedBy(4f * scale),
                    ) {
                        // The first action row carries panelFocus. When there are no actions, the
                        // Close row takes it instead, so exactly one row ever holds that
                        // requester.
                        itemsIndexed(actions) { index, (label, action) ->
                            PlayerText(
                                label,
                                scale,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (index == 0) Modifier.focusRequester(panelFocus) else Modifier)
                                    .clickable(onClick = action)
                                    .padding(vertical = 10f * scale),
                            )
                        }
                        item {
                            PlayerText(
                                "Close",
                                scale,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (actions.isEmpty()) Modifier.focusRequester(panelFocus) else Modifier)
                                    .clickable { panel = null }
                                    .padding(vertical = 10f * scale),
                            )
                        }
                    }
                }
            }
        }
    }
}
