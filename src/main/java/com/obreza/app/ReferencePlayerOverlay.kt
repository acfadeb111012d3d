package com.obreza.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

// The overlay that wraps playback, holding its visibility, panel, focus and auto-hide state
// and running its effects.
@Composable
fun ReferencePlayerOverlay(
    channel: Channel, categories: List<ChannelCategory>, playlistUrl: String, queue: List<Channel>, isPlaying: Boolean, durationMs: Long,
    positionMs: Long, failed: Boolean, engine: PlayerEngine, activeEngine: PlayerEngine, aspect: AspectRatioMode, hideSeconds: Int,
    audioTracks: List<TrackItem>, subtitleTracks: List<TrackItem>, videoTracks: List<TrackItem>, onToggle: () -> Unit, onSeek: (Long) -> Unit,
    onChannel: (Channel) -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onFavorite: (Channel) -> Unit, onEngineChange: ((PlayerEngine) -> Unit)?,
    onAudio: (TrackItem) -> Unit, onSubtitle: (TrackItem) -> Unit, onVideo: (TrackItem) -> Unit, onAspect: (AspectRatioMode) -> Unit,
    onProgramSelect: ((EpgProgram) -> Unit)?,
    onDismiss: (() -> Unit)?, onBack: () -> Unit, onExtra: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    val isLive = channel.videoType == VideoType.LIVE
    val isSeries = channel.videoType == VideoType.SERIES
    val liveProgrammes = rememberLiveProgrammes(channel, playlistUrl)
    // Only series get a queue. It is rebuilt when the stream or the queue changes.
    val playbackQueue = remember(channel.streamUrl, queue) { if (isSeries) playbackQueueFor(channel, emptyList(), queue) else emptyList() }
    val title = seriesTitle(channel)
    rememberTitleFacts(channel, isSeries, title, playbackQueue)
    var visible by remember { mutableStateOf(true) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var lastInteractionAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var lastSeekAt by remember { mutableLongStateOf(-1L) }
    var sleepMinutes by remember { mutableIntStateOf(0) }
    var osdMessage by remember { mutableStateOf<String?>(null) }
    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }
    val panelFocusRequesters = remember { PlayerPanel.values().associateWith { FocusRequester() } }
    var returnFocus by remember { mutableStateOf<FocusRequester?>(null) }
    // This is held to 5..60 seconds: 3 gives 5,000 ms and 90 gives 60,000 ms.
    val hideDelayMs = hideSeconds.coerceIn(5, 60) * 1000L
    fun nudge() { lastInteractionAt = System.currentTimeMillis() }
    fun closePanel() { panel = null; nudge() }
    // Choosing the open panel again closes it. Otherwise the source is kept so focus can return to
    // it on close.
    fun togglePanel(next: PlayerPanel, source: FocusRequester) { if (panel == next) { closePanel() } else { returnFocus = source; panel = next; visible = true; nudge() } }

    // This clears keep-screen-on whenever the overlay leaves composition, whatever the last
    // playing state was.
    DisposableEffect(activity) {
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    LaunchedEffect(isPlaying) {
        updatePlaybackScreenAwake(activity, isPlaying)
    }

    // Each change restarts the timer, and 0 cancels it. For example, 30 minutes waits 1,800,000
    // ms, then finishes the activity.
    LaunchedEffect(sleepMinutes) {
        if (sleepMinutes > 0) {
            delay(sleepMinutes * 60_000L)
            activity?.finish()
        }
    }

    // Setting the same text again does not change the key, so it won't restart the 1.6 s timeout.
    LaunchedEffect(osdMessage) {
        if (osdMessage != null) {
            delay(1_600L)
            osdMessage = null
        }
    }

    // A new stream closes any panel and shows the controls with a fresh idle timer.
    LaunchedEffect(channel.streamUrl) {
        panel = null
        visible = true
        nudge()
    }

    LaunchedEffect(failed) {
        if (!failed) {
            nudge()
            visible = true
        }
    }

    // Hides the controls once they have been idle long enough while playing.
    LaunchedEffect(visible, panel, isPlaying, failed) {
        // Controls stay up while hidden already, while a panel is open, while paused, or after a
        // failure. Any change to these keys restarts the countdown.
        if (!visible || panel != null || !isPlaying || failed) return@LaunchedEffect
        while (true) {
            // lastInteractionAt is not an effect key, so nudge() does not restart this loop. Each
            // pass recomputes the time left from the latest interaction and sleeps only that long.
            // For example, an interaction 2,000 ms ago leaves 5,500 - 2,000 = 3,500 ms.
            val remaining = PLAYER_AUTO_HIDE_DELAY_MS - (System.currentTimeMillis() - lastInteractionAt)
            if (remaining <= 0L) { visible = false; break }
            delay(remaining)
        }
    }

    LaunchedEffect(visible, panel, failed) {
        if (failed) return@LaunchedEffect
        // This short wait gives the panel or controls just shown a moment to attach their
        // requesters. runCatching covers a requestFocus that still fails.
        delay(100L)
        runCatching {
            when { panel != null -> panelFocus.requestFocus(); !visible -> rootFocus.requestFocus(); else -> runCatching { (returnFocus ?: playFocus).requestFocus() }.onFailure { playFocus.requestFocus() } }
        }
        // The return target is cleared only after focus has gone back to it, so the next panel
        // records a fresh source.
        if (panel == null) returnFocus = null
    }

    // Back unwinds in order: close the panel, then hide the controls, then leave.
    BackHandler { if (panel != null) panel = null else if (visible) visible = false else onBack() }
    // These keys rebuild the handler so it never reads a stale position, duration or failure
    // state.
    BoxWithConstraints(Modifier.fillMaxSize().onPreviewKeyEvent(remember(failed, onToggle, isPlaying, hideDelayMs, onNext, onPrevious, isLive, isSeries, durationMs, positionMs, onSeek, panelFocusRequesters) {
        { event: KeyEvent ->
            fun openPanel(next: PlayerPanel): Boolean { returnFocus = panelFocusRequesters[next]; panel = next; visible = true; nudge(); return true }
            // Only KeyDown is handled. Key-up and other events pass through unconsumed.
            if (event.type != KeyEventType.KeyDown) {
                false
            } else when (event.key) {
                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                    if (!failed) onToggle()
                    // isPlaying still holds the state from before the toggle, so pausing reveals
                    // the controls.
                    if (isPlaying) visible = true
                    nudge()
                    true
                }
                Key.ChannelUp, Key.MediaNext -> { onNext(); nudge(); true }
                Key.ChannelDown, Key.MediaPrevious -> { onPrevious(); nudge(); true }
                Key.MediaFastForward, Key.MediaRewind -> {
                    // Returning false leaves the key for other handlers, because live or failed
                    // streams can't be seeked.
                    if (failed || isLive) {
                        false
                    } else {
                        val step = if (event.key == Key.MediaFastForward) 10_000L else -10_000L
                        lastSeekAt = System.currentTimeMillis()
                        // Clamping keeps the target within 0..duration, e.g. 4,000 - 10,000 clamps
                        // to 0. coerceAtLeast stops a negative duration from giving coerceIn a max
                        // below its min, which would throw.
                        onSeek((positionMs + step).coerceIn(0L, durationMs.coerceAtLeast(0L)))
                        visible = true
                        nudge()
                        true
                    }
                }
                Key.Guide -> if (panel == null) openPanel(PlayerPanel.EPG) else false
                Key.Menu -> if (panel == null) openPanel(PlayerPanel.CHANNELS) else false
                // The first press while hidden only reveals the controls and is consumed, so it
                // doesn't also press the focused button.
                Key.DirectionCenter, Key.Enter -> if (!visible && panel == null) { visible = true; nudge(); true } else { nudge(); false }
                else -> { nudge(); false }
            }
        }
    })) {
        ReferencePlayerPanelDrawer(
            height = maxHeight,
            panel = panel,
            channel = channel,
            categories = categories,
            playlistUrl = playlistUrl,
            series = isSeries,
            playbackQueue = playbackQueue,
            engine = engine,
            aspect = aspect,
            onChannel = { next -> closePanel(); onChannel(next) },
            onProgramSelect = { program -> closePanel(); onProgramSelect?.invoke(program) },
            onFavorite = { onFavorite(channel); nudge() },
            onEngineChange = { next -> onEngineChange?.invoke(next); nudge() },
            onAspect = { next -> onAspect(next); nudge() },
            audioTracks = audioTracks, onAudio = { next -> onAudio(next); nudge() },
            subtitleTracks = subtitleTracks, onSubtitle = { next -> onSubtitle(next); nudge() },
            videoTracks = videoTracks, onVideo = { next -> onVideo(next); nudge() },
            onClose = ::closePanel, channelFocus = listFocus, guideFocus = guideFocus, settingsFocus = panelFocus,
            materialFocus = panelFocus,
            initialGuideDate = null, onGuideDateChange = {}
        )
        ReferencePlayerControls(
            channel = channel,
            isPlaying = isPlaying,
            durationMs = durationMs,
            positionMs = positionMs,
            visible = visible,
            queue = playbackQueue,
            liveProgrammes = liveProgrammes,
            isLive = isLive,
            isSeries = isSeries,
            currentEngine = activeEngine,
            aspect = aspect,
            osdMessage = osdMessage,
            audioManager = audioManager,
            onBack = onBack,
            onDismiss = onDismiss,
            onPrevious = { onPrevious() },
            onNext = { onNext() },
            onToggle = onToggle,
            onSeek = onSeek,
            onChannel = onChannel,
            onChannels = { togglePanel(PlayerPanel.CHANNELS, playFocus) },
            onEpg = { togglePanel(PlayerPanel.EPG, playFocus) },
            onInfo = { togglePanel(PlayerPanel.INFO, playFocus) },
            onEngine = { togglePanel(PlayerPanel.ENGINE, playFocus) },
            onTracks = { togglePanel(PlayerPanel.TRACKS, playFocus) },
            onAspect = { togglePanel(PlayerPanel.ASPECT, playFocus) },
            onAudio = onAudio,
            onSubtitle = { togglePanel(PlayerPanel.TRACKS, playFocus) },
            onCycleAspect = ::cycleAspectRatio,
            onWake = ::nudge,
            sleepMinutes = sleepMinutes,
            onSleep = { sleepMinutes = nextSleepTimerMinutes(sleepMinutes) },
            onFavorite = { onFavorite(channel) }, onExtra = onExtra,
            rootFocus = rootFocus, playFocus = playFocus, panelOpen = panel != null
        )
    }
}

private val sleepTimerSteps = listOf(0, 15, 30, 45, 60, 90, 120)

/** The next sleep timer choice after [minutes], back to 0 (off) after the last. */
internal fun nextSleepTimerMinutes(minutes: Int): Int =
    sleepTimerSteps[(sleepTimerSteps.indexOf(minutes) + 1) % sleepTimerSteps.size]

/** The aspect mode after [mode], in declaration order. */
internal fun cycleAspectRatio(mode: AspectRatioMode): AspectRatioMode =
    AspectRatioMode.entries[(mode.ordinal + 1) % AspectRatioMode.entries.size]

// The open panel of the overlay: channel and guide drawers, the episode row, or a list of choices.
@Composable
private fun BoxWithConstraintsScope.ReferencePlayerPanelDrawer(
    height: Dp, panel: PlayerPanel?, channel: Channel, categories: List<ChannelCategory>, playlistUrl: String, series: Boolean,
    playbackQueue: List<Channel>, engine: PlayerEngine, aspect: AspectRatioMode, onChannel: (Channel) -> Unit,
    onProgramSelect: (EpgProgram) -> Unit, onFavorite: () -> Unit, onEngineChange: (PlayerEngine) -> Unit,
    onAspect: (AspectRatioMode) -> Unit, audioTracks: List<TrackItem>, onAudio: (TrackItem) -> Unit,
    subtitleTracks: List<TrackItem>, onSubtitle: (TrackItem) -> Unit, videoTracks: List<TrackItem>, onVideo: (TrackItem) -> Unit,
    onClose: () -> Unit, channelFocus: FocusRequester, guideFocus: FocusRequester, settingsFocus: FocusRequester,
    materialFocus: FocusRequester, initialGuideDate: Long?, onGuideDateChange: (Long?) -> Unit,
) {
    val scale = minOf(maxWidth / 1600f, height / 822f)
    val drawer = Modifier.align(Alignment.TopStart).padding(start = 66f * scale).height(height - 274f * scale)
    when (panel) {
        null -> Unit
        PlayerPanel.CHANNELS -> PlayerChannelDrawer(channel, categories, scale, drawer.width(452f * scale), channelFocus, settingsFocus, materialFocus, onChannel)
        PlayerPanel.EPG, PlayerPanel.CATCHUP -> PlayerCatchupDrawer(channel, playlistUrl, scale, drawer.width(925f * scale), guideFocus, onProgramSelect)
        PlayerPanel.EPISODES -> if (series) SeriesPlayerPicker(channel, playbackQueue, scale, materialFocus, Modifier.align(Alignment.BottomCenter).fillMaxWidth(), onChannel)
        else -> {
            fun tracks(list: List<TrackItem>, pick: (TrackItem) -> Unit) =
                list.map { track -> ((track.label ?: track.language ?: track.id) + if (track.isSelected) "  ●" else "") to { pick(track) } }
            val actions: List<Pair<String, () -> Unit>> = when (panel) {
                PlayerPanel.AUDIO -> tracks(audioTracks, onAudio)
                PlayerPanel.SUBTITLES -> tracks(subtitleTracks, onSubtitle)
                PlayerPanel.QUALITY -> tracks(videoTracks, onVideo)
                PlayerPanel.TRACKS -> tracks(audioTracks, onAudio) + tracks(subtitleTracks, onSubtitle) + tracks(videoTracks, onVideo)
                PlayerPanel.ENGINE -> PlayerEngine.entries.map { option -> option.displayName + if (option == engine) "  ●" else "" to { onEngineChange(option) } }
                PlayerPanel.ASPECT -> AspectRatioMode.entries.map { mode -> mode.displayName + if (mode == aspect) "  ●" else "" to { onAspect(mode) } }
                PlayerPanel.INFO -> listOf((if (channel.isFavorite) "Remove favorite" else "Add favorite") to onFavorite)
                else -> emptyList()
            }
            Column(Modifier.align(Alignment.BottomEnd).padding(end = 60f * scale, bottom = 274f * scale).width(520f * scale)
                .clip(RoundedCornerShape(40f * scale)).background(playerGlass).padding(30f * scale).focusGroup()) {
                PlayerText(panel.name, scale, emphasized = true)
                if (panel == PlayerPanel.INFO) PlayerText(metadataText(channel.tmdbOverview) ?: channel.name, scale)
                (actions + ("Close" to onClose)).forEachIndexed { index, (label, action) ->
                    PlayerOption(label, scale, if (index == 0) Modifier.focusRequester(settingsFocus) else Modifier, action)
                }
            }
        }
    }
}

// The bottom controls: position, transport buttons and the buttons that open the panels.
@Composable
private fun BoxWithConstraintsScope.ReferencePlayerControls(
    channel: Channel, isPlaying: Boolean, durationMs: Long, positionMs: Long, visible: Boolean, queue: List<Channel>,
    liveProgrammes: List<EpgProgram>, isLive: Boolean, isSeries: Boolean, currentEngine: PlayerEngine, aspect: AspectRatioMode,
    osdMessage: String?, audioManager: AudioManager, onBack: () -> Unit, onDismiss: (() -> Unit)?, onPrevious: () -> Unit,
    onNext: () -> Unit, onToggle: () -> Unit, onSeek: (Long) -> Unit, onChannel: (Channel) -> Unit, onChannels: () -> Unit,
    onEpg: () -> Unit, onInfo: () -> Unit, onEngine: () -> Unit, onTracks: () -> Unit, onAspect: () -> Unit,
    onAudio: (TrackItem) -> Unit, onSubtitle: () -> Unit, onCycleAspect: (AspectRatioMode) -> AspectRatioMode, onWake: () -> Unit,
    sleepMinutes: Int, onSleep: () -> Unit, onFavorite: () -> Unit, onExtra: (() -> Unit)?, rootFocus: FocusRequester,
    playFocus: FocusRequester, panelOpen: Boolean,
) {
    val scale = minOf(maxWidth / 1600f, maxHeight / 822f)
    Box(Modifier.fillMaxSize().focusRequester(rootFocus).focusable())
    osdMessage?.let { PlayerText(it, scale, modifier = Modifier.align(Alignment.Center)) }
    if (!visible) return
    val now = System.currentTimeMillis()
    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 50f * scale, topEnd = 50f * scale))
        .background(playerGlass).padding(horizontal = 117f * scale, vertical = 30f * scale)) {
        PlayerText(channel.name, scale)
        liveProgrammes.firstOrNull { now >= (it.startTimestampMs ?: Long.MAX_VALUE) && now < (it.endTimestampMs ?: 0L) }
            ?.let { PlayerText("Now: ${it.title}", scale, emphasized = true) }
        PlayerText(if (durationMs > 0L) "${playbackTime(positionMs)} / ${playbackTime(durationMs)}" else if (isLive) "LIVE" else "--:--", scale)
        Row(horizontalArrangement = Arrangement.spacedBy(20f * scale), verticalAlignment = Alignment.CenterVertically) {
            PlayerCircle(Icons.Outlined.SkipPrevious, if (isLive) "Previous channel" else "Previous", scale, enabled = !panelOpen, onClick = onPrevious)
            PlayerCircle(Icons.Outlined.FastRewind, "Rewind", scale, enabled = !panelOpen && durationMs > 0L) { clampedSeek(positionMs, -10_000L, durationMs)?.let(onSeek); onWake() }
            PlayerCircle(if (isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, if (isPlaying) "Pause" else "Play", scale,
                Modifier.focusRequester(playFocus), enabled = !panelOpen, onClick = onToggle)
            PlayerCircle(Icons.Outlined.FastForward, "Forward", scale, enabled = !panelOpen && durationMs > 0L) { clampedSeek(positionMs, 10_000L, durationMs)?.let(onSeek); onWake() }
            PlayerCircle(Icons.Outlined.SkipNext, if (isLive) "Next channel" else "Next", scale, enabled = !panelOpen, onClick = onNext)
            if (isLive) PlayerCircle(Icons.Outlined.Dvr, "Channels", scale, onClick = onChannels)
            if (isLive) PlayerCircle(Icons.Outlined.History, "EPG / Catch Up", scale, onClick = onEpg)
            PlayerCircle(Icons.Outlined.GraphicEq, "Tracks", scale, onClick = onTracks)
            PlayerCircle(Icons.Outlined.Fullscreen, "Aspect: ${aspect.displayName}, next ${onCycleAspect(aspect).displayName}", scale, onClick = onAspect)
            PlayerCircle(Icons.Outlined.Info, "Information", scale, onClick = onInfo)
            PlayerPill("Engine: ${currentEngine.displayName}", Icons.Outlined.Settings, scale, Modifier, true, onEngine)
            PlayerPill(if (sleepMinutes == 0) "Sleep: Off" else "Sleep: ${sleepMinutes}m", Icons.Outlined.Bedtime, scale, Modifier, true, onSleep)
            PlayerCircle(Icons.Outlined.FavoriteBorder, "Favorite", scale, onClick = onFavorite)
            onExtra?.let { PlayerCircle(Icons.Outlined.MoreVert, "More", scale, onClick = it) }
            PlayerCircle(Icons.Outlined.Close, "Back", scale, onClick = onDismiss ?: onBack)
        }
    }
}

private const val PLAYER_AUTO_HIDE_DELAY_MS = 5_500L
private val playerGlass = Color(0xDE1D2A2C)
