/*
 * Draws the player overlay over video in two forms, both named ReferencePlayerOverlay but taking
 * different parameters, each keeping remembered state for whether the controls show, which
 * PlayerPanel is open, the last interaction time and the requester focus should return to. Both
 * forms hand those state holders to PlayerOverlayEffects, which writes them back when it runs the
 * sleep timer, hides idle controls and moves focus. Remote keys, taps and drags change that state
 * and call the host's callbacks for playback, seeking and selection, and the host sends back new
 * position, duration and track lists. The open panel decides what is drawn: channel or guide
 * drawers, an episode picker, or a column of labelled choices built from pairs of text and action.
 */
package com.obreza.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropUp
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Dvr
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Settings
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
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
    // Looked up once per context and passed down to the controls; the cast fails at once if the
    // audio service does not come back as an AudioManager.
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    // Both flags come from the video type alone, so an item that is neither live nor series leaves
    // both false and gets the on-demand layout.
    val isLive = channel.videoType == VideoType.LIVE
    val isSeries = channel.videoType == VideoType.SERIES
    // Programmes for the playing channel; the controls scan them for the one airing now.
    val liveProgrammes = rememberLiveProgrammes(channel, playlistUrl)
    // Rebuilt only when the stream URL or the host queue changes. Only series get a queue; every
    // other type gets an empty list, so nothing lists episodes for them.
    val playbackQueue = remember(channel.streamUrl, queue) { if (isSeries) playbackQueueFor(channel, emptyList(), queue) else emptyList() }
    val title = seriesTitle(channel)
    rememberTitleFacts(channel, isSeries, title, playbackQueue)
    // Kept as a State holder, not just a delegate, because PlayerOverlayEffects gets the holder
    // itself and writes false into it when the controls go idle.
    val visibleState = remember { mutableStateOf(true) }
    var visible by visibleState
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    // Also passed as a holder: the auto-hide loop reads it on each pass without restarting when it
    // changes, so nudge() only moves the deadline.
    val lastInteractionState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var lastInteractionAt by lastInteractionState
    // -1 until a remote fast-forward or rewind stores the time of that seek.
    var lastSeekAt by remember { mutableLongStateOf(-1L) }
    // 0 means off; the sleep button steps it through sleepTimerSteps with nextSleepTimerMinutes.
    var sleepMinutes by remember { mutableIntStateOf(0) }
    // Shown centred even while the controls are hidden; the effect below clears it 1.6 s after
    // each new value.
    var osdMessage by remember { mutableStateOf<String?>(null) }
    // rootFocus sits on a full-screen box in the controls and takes focus while they are hidden;
    // playFocus is the play button; panelFocus is the first choice of an open panel.
    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }
    // One requester for each PlayerPanel value, used by the key handler to record which control a
    // panel opened from a key should give focus back to.
    val panelFocusRequesters = remember { PlayerPanel.values().associateWith { FocusRequester() } }
    // Target for focus once the open panel closes; PlayerOverlayEffects reads it and then clears
    // it while no panel is open.
    val returnFocusState = remember { mutableStateOf<FocusRequester?>(null) }
    var returnFocus by returnFocusState
    // The setting is held to 5..60 seconds before conversion, so 3 becomes 5,000 ms and 120
    // becomes 60,000 ms.
    val hideDelayMs = hideSeconds.coerceIn(5, 60) * 1000L
    // Only moves the timestamp; the auto-hide loop measures from it on its next pass, which pushes
    // the hide back by the full delay.
    fun nudge() { lastInteractionAt = System.currentTimeMillis() }
    fun closePanel() { panel = null; nudge() }
    // Asking for the panel that is already open closes it, so each panel button works as a toggle;
    // otherwise the caller's requester becomes the return target and the controls are shown with a
    // fresh idle time.
    fun togglePanel(next: PlayerPanel, source: FocusRequester) { if (panel == next) { closePanel() } else { returnFocus = source; panel = next; visible = true; nudge() } }

    // Clears the keep-screen-on window flag when the overlay leaves composition or the activity
    // changes, whatever the playing state was then.
    DisposableEffect(activity) {
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Runs again each time playback starts or stops.
    LaunchedEffect(isPlaying) {
        updatePlaybackScreenAwake(activity, isPlaying)
    }

    // Keyed on the message, so a new message cancels the pending clear and starts a fresh 1.6 s
    // wait.
    LaunchedEffect(osdMessage) {
        if (osdMessage != null) {
            delay(1_600L)
            osdMessage = null
        }
    }

    // A new stream starts with no panel, the controls shown and the idle timer reset.
    LaunchedEffect(channel.streamUrl) {
        panel = null
        visible = true
        nudge()
    }

    // Runs on the first composition too; only the no-failure case acts, showing the controls again
    // with a fresh idle time, while a failure leaves them as they are.
    LaunchedEffect(failed) {
        if (!failed) {
            nudge()
            visible = true
        }
    }

    // The holders are passed, not their values, so the effects can hide the controls and forget
    // the return target.
    PlayerOverlayEffects(sleepMinutes, visibleState, panel, isPlaying, failed, lastInteractionState, hideDelayMs, panelFocus, rootFocus, playFocus, returnFocusState)

    // Each press undoes one level: an open panel closes first, then visible controls hide, and
    // only with both gone does the host's onBack run.
    BackHandler { if (panel != null) panel = null else if (visible) visible = false else onBack() }
    // The handler is rebuilt when any listed input changes, so its closure sees the current
    // position, duration and callbacks; panel, visible and returnFocus are read and written
    // through their State delegates, so they need no key.
    BoxWithConstraints(Modifier.fillMaxSize().onPreviewKeyEvent(remember(failed, onToggle, isPlaying, hideDelayMs, onNext, onPrevious, isLive, isSeries, durationMs, positionMs, onSeek, panelFocusRequesters) {
        { event: KeyEvent ->
            fun openPanel(next: PlayerPanel): Boolean { returnFocus = panelFocusRequesters[next]; panel = next; visible = true; nudge(); return true }
            // Only key-down is handled; key-up and other event types return false and go on to the
            // focused child.
            if (event.type != KeyEventType.KeyDown) {
                false
            } else when (event.key) {
                // The toggle is skipped after a failure, but the key is still consumed. isPlaying
                // is the value from before the toggle, so pausing shows the controls and starting
                // playback leaves them as they were.
                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                    if (!failed) onToggle()
                    if (isPlaying) visible = true
                    nudge()
                    true
                }
                // Channel and media next/previous always go to the host and are consumed, whatever
                // is open or visible.
                Key.ChannelUp, Key.MediaNext -> { onNext(); nudge(); true }
                Key.ChannelDown, Key.MediaPrevious -> { onPrevious(); nudge(); true }
                // After a failure or on live streams these keys are not consumed, so they pass on
                // unhandled.
                Key.MediaFastForward, Key.MediaRewind -> {
                    if (failed || isLive) {
                        false
                    } else {
                        // A fixed 10 s step, clamped to 0..duration with a negative duration
                        // counted as 0. Example: position 5,000 and rewind gives -5,000, held to
                        // 0; with duration 0 every seek lands on 0.
                        val step = if (event.key == Key.MediaFastForward) 10_000L else -10_000L
                        lastSeekAt = System.currentTimeMillis()
                        onSeek((positionMs + step).coerceIn(0L, durationMs.coerceAtLeast(0L)))
                        visible = true
                        nudge()
                        true
                    }
                }
                // Guide opens the EPG panel and Menu opens CHANNELS, but only when no panel is
                // open; otherwise the key is not consumed and reaches the panel.
                Key.Guide -> if (panel == null) openPanel(PlayerPanel.EPG) else false
                Key.Menu -> if (panel == null) openPanel(PlayerPanel.CHANNELS) else false
                // While everything is hidden, centre or Enter only shows the controls and is
                // consumed, so the press does not also click whatever holds focus; otherwise it
                // resets the idle time and passes through.
                Key.DirectionCenter, Key.Enter -> if (!visible && panel == null) { visible = true; nudge(); true } else { nudge(); false }
                else -> { nudge(); false }
            }
        }
    })) {
        // The drawer is sized from the available height; its callbacks close the panel before a
        // channel or programme choice goes to the host, and other choices only reset the idle time
        // so the panel stays open.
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
        // Every panel button toggles through togglePanel with playFocus as the return target, so
        // focus goes back to play when the panel closes; cycleAspectRatio is handed over only to
        // name the following mode in the aspect button's description.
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

/**
 * Minutes offered by the sleep control. nextSleepTimerMinutes takes the index after the current
 * value modulo the size, so 120 (index 6) goes to 7 % 7 = 0, off; a value not in the list has
 * index -1 and also goes to 0.
 */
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
    // Width over 1600 and height over 822, whichever is smaller, becomes a Dp unit that every size
    // is multiplied by. Example: 960 by 540 dp gives 0.6 and about 0.657, so scale is 0.6 dp and a
    // 452 drawer is 271.2 dp wide.
    val scale = minOf(maxWidth / 1600f, height / 822f)
    // Drawers start at the top left and stop 274 scaled units above the bottom, leaving room for
    // the controls bar.
    val drawer = Modifier.align(Alignment.TopStart).padding(start = 66f * scale).height(height - 274f * scale)
    when (panel) {
        null -> Unit
        PlayerPanel.CHANNELS -> PlayerChannelDrawer(channel, categories, scale, drawer.width(452f * scale), channelFocus, settingsFocus, materialFocus, onChannel)
        // The guide and catch-up panels open the same drawer.
        PlayerPanel.EPG, PlayerPanel.CATCHUP -> PlayerCatchupDrawer(channel, playlistUrl, scale, drawer.width(925f * scale), guideFocus, onProgramSelect)
        // Episodes are drawn only for series; otherwise the EPISODES panel draws nothing.
        PlayerPanel.EPISODES -> if (series) SeriesPlayerPicker(channel, playbackQueue, scale, materialFocus, Modifier.align(Alignment.BottomCenter).fillMaxWidth(), onChannel)
        else -> {
            // Track labels fall back from label to language to id, and the selected track gets a
            // trailing dot.
            fun tracks(list: List<TrackItem>, pick: (TrackItem) -> Unit) =
                list.map { track -> ((track.label ?: track.language ?: track.id) + if (track.isSelected) "  ●" else "") to { pick(track) } }
            // Each option is a label paired with its action; TRACKS joins the audio, subtitle and
            // video lists in that order.
            val actions: List<Pair<String, () -> Unit>> = when (panel) {
                PlayerPanel.AUDIO -> tracks(audioTracks, onAudio)
                PlayerPanel.SUBTITLES -> tracks(subtitleTracks, onSubtitle)
                PlayerPanel.QUALITY -> tracks(videoTracks, onVideo)
                PlayerPanel.TRACKS -> tracks(audioTracks, onAudio) + tracks(subtitleTracks, onSubtitle) + tracks(videoTracks, onVideo)
                PlayerPanel.ENGINE -> PlayerEngine.entries.map { option -> (option.displayName + if (option == engine) "  ●" else "") to { onEngineChange(option) } }
                PlayerPanel.ASPECT -> AspectRatioMode.entries.map { mode -> (mode.displayName + if (mode == aspect) "  ●" else "") to { onAspect(mode) } }
                // INFO offers only a favourite toggle whose wording follows the channel's current
                // favourite flag.
                PlayerPanel.INFO -> listOf((if (channel.isFavorite) "Remove favorite" else "Add favorite") to onFavorite)
                else -> emptyList()
            }
            // Placed at the bottom right, above the controls, as one focus group so directional
            // moves go between its options.
            Column(Modifier.align(Alignment.BottomEnd).padding(end = 60f * scale, bottom = 274f * scale).width(520f * scale)
                .clip(RoundedCornerShape(40f * scale)).background(playerGlass).padding(30f * scale).focusGroup()) {
                // The heading is the enum name. The first option, or Close when there are no
                // actions, carries settingsFocus, which the caller sets to panelFocus, the
                // requester PlayerOverlayEffects focuses when a panel opens.
                PlayerText(panel.name, scale, emphasized = true)
                // Shows the overview text when metadataText yields one, else the channel name.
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
    // Same scale rule as the drawer, but from this scope's own maxHeight.
    val scale = minOf(maxWidth / 1600f, maxHeight / 822f)
    // A full-screen focusable box drawn even while the controls are hidden, giving rootFocus a
    // node inside the overlay so the key handler on the parent still receives key presses.
    Box(Modifier.fillMaxSize().focusRequester(rootFocus).focusable())
    // Drawn before the early return, so the message shows while the controls are hidden.
    osdMessage?.let { PlayerText(it, scale, modifier = Modifier.align(Alignment.Center)) }
    // With the controls hidden nothing else is drawn, which also takes every button out of focus
    // traversal.
    if (!visible) return
    // Read during composition, so the Now line changes only when something else causes a
    // recomposition.
    val now = System.currentTimeMillis()
    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 50f * scale, topEnd = 50f * scale))
        .background(playerGlass).padding(horizontal = 117f * scale, vertical = 30f * scale)) {
        PlayerText(channel.name, scale)
        // A programme counts as current when start <= now < end; a missing start counts as never
        // begun and a missing end as already over, so entries missing either time are never
        // picked.
        liveProgrammes.firstOrNull { now >= (it.startTimestampMs ?: Long.MAX_VALUE) && now < (it.endTimestampMs ?: 0L) }
            ?.let { PlayerText("Now: ${it.title}", scale, emphasized = true) }
        // Known duration gives "position / duration", for example 65,000 and 3,725,000 ms give
        // "1:05 / 1:02:05"; otherwise live streams read LIVE and anything else "--:--".
        PlayerText(if (durationMs > 0L) "${playbackTime(positionMs)} / ${playbackTime(durationMs)}" else if (isLive) "LIVE" else "--:--", scale)
        Row(horizontalArrangement = Arrangement.spacedBy(20f * scale), verticalAlignment = Alignment.CenterVertically) {
            // Transport buttons are turned off while a panel is open; the panel buttons stay on so
            // pressing them again closes their panel.
            PlayerCircle(Icons.Outlined.SkipPrevious, if (isLive) "Previous channel" else "Previous", scale, enabled = !panelOpen, onClick = onPrevious)
            // clampedSeek gives null while the duration is unknown, so no seek is sent, but onWake
            // still resets the idle time.
            PlayerCircle(Icons.Outlined.FastRewind, "Rewind", scale, enabled = !panelOpen && durationMs > 0L) { clampedSeek(positionMs, -10_000L, durationMs)?.let(onSeek); onWake() }
            // Holds playFocus, the default target when focus comes back from a panel.
            PlayerCircle(if (isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, if (isPlaying) "Pause" else "Play", scale,
                Modifier.focusRequester(playFocus), enabled = !panelOpen, onClick = onToggle)
            PlayerCircle(Icons.Outlined.FastForward, "Forward", scale, enabled = !panelOpen && durationMs > 0L) { clampedSeek(positionMs, 10_000L, durationMs)?.let(onSeek); onWake() }
            PlayerCircle(Icons.Outlined.SkipNext, if (isLive) "Next channel" else "Next", scale, enabled = !panelOpen, onClick = onNext)
            // Channel list and guide buttons exist only for live streams.
            if (isLive) PlayerCircle(Icons.Outlined.Dvr, "Channels", scale, onClick = onChannels)
            if (isLive) PlayerCircle(Icons.Outlined.History, "EPG / Catch Up", scale, onClick = onEpg)
            PlayerCircle(Icons.Outlined.GraphicEq, "Tracks", scale, onClick = onTracks)
            // The description names both the current mode and the one after it in declaration
            // order.
            PlayerCircle(Icons.Outlined.Fullscreen, "Aspect: ${aspect.displayName}, next ${onCycleAspect(aspect).displayName}", scale, onClick = onAspect)
            PlayerCircle(Icons.Outlined.Info, "Information", scale, onClick = onInfo)
            PlayerPill("Engine: ${currentEngine.displayName}", Icons.Outlined.Settings, scale, Modifier, true, onEngine)
            // Shows the remaining choice in minutes, or Off at 0; each press moves to the next
            // step.
            PlayerPill(if (sleepMinutes == 0) "Sleep: Off" else "Sleep: ${sleepMinutes}m", Icons.Outlined.Bedtime, scale, Modifier, true, onSleep)
            PlayerCircle(Icons.Outlined.FavoriteBorder, "Favorite", scale, onClick = onFavorite)
            onExtra?.let { PlayerCircle(Icons.Outlined.MoreVert, "More", scale, onClick = it) }
            // Uses the host's dismiss callback when one is given, otherwise the back callback.
            PlayerCircle(Icons.Outlined.Close, "Back", scale, onClick = onDismiss ?: onBack)
        }
    }
}

/**
 * Shared background of the controls bar, panels and drawers.
 */
private val playerGlass = Color(0xDE1D2A2C)

/**
 * Plain accessors over the shared holders, letting the non-composable helpers open, seekBy and
 * handleBack read and write the state they are handed.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPanel(state: MutableState<PlayerPanel?>): PlayerPanel? = state.value

private fun readInteractionTime(state: MutableLongState): Long = state.longValue

private fun readTick(state: MutableLongState): Long = state.longValue

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readText(state: MutableState<String>): String = state.value

internal fun readVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readRevealedByKeyDownTime(state: MutableLongState): Long = state.longValue

internal fun writeRevealedByKeyDownTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun writeInteractionTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeLong(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writePanel(state: MutableState<PlayerPanel?>, value: PlayerPanel?) {
    state.value = value
}

private fun writeRequester(state: MutableState<FocusRequester?>, value: FocusRequester?) {
    state.value = value
}

/** Formats a position as m:ss, or h:mm:ss from an hour up. */
internal fun playbackTime(ms: Long): String {
    // Negative input counts as 0 and milliseconds are dropped by integer division. Example:
    // 3,725,000 ms is 3,725 s, at least 3,600, so "1:02:05"; 65,000 ms is 65 s, so "1:05".
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The position [deltaMs] away, held to 0..duration; null while the duration is unknown. */
internal fun clampedSeek(position: Long, deltaMs: Long, duration: Long): Long? =
    if (duration <= 0L) null else (position + deltaMs).coerceIn(0L, duration)

private fun readRequester(state: MutableState<FocusRequester?>): FocusRequester? = state.value

// Opens a panel unless it has nothing to show, then reveals the controls and records the interaction time.
internal fun open(
    panel: PlayerPanel,
    episodesAvailable: Boolean,
    channelsAvailable: Boolean,
    panelRequesters: Map<PlayerPanel, FocusRequester?>,
    requestedFocus: MutableState<FocusRequester?>,
    activePanel: MutableState<PlayerPanel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteractionAt: MutableLongState,
) {
    // EPISODES with no episodes and CHANNELS with no channels are ignored outright: focus, panel,
    // visibility and idle time all stay as they were.
    if ((panel == PlayerPanel.EPISODES && !episodesAvailable) ||
        (panel == PlayerPanel.CHANNELS && !channelsAvailable)
    ) {
        return
    }
    // The return target is that panel's requester; a panel missing from the map stores null, and
    // the effects then fall back to the play control.
    writeRequester(requestedFocus, panelRequesters[panel])
    writePanel(activePanel, panel)
    writeFlag(controlsVisible, true)
    // Resetting the time gives the controls a full idle delay once the panel closes.
    writeLong(lastInteractionAt, System.currentTimeMillis())
}

/**
 * Moves deltaMs from currentPosition through clampedSeek, then writes the target time as feedback;
 * an unknown duration does nothing. Example: position 55,000, duration 60,000, delta 10,000 clamps
 * to 60,000, and the feedback reads "1:00".
 */
internal fun seekBy(
    currentPosition: Long,
    duration: Long,
    onSeekTo: (Long) -> Unit,
    feedbackText: MutableState<String?>,
    deltaMs: Long,
) {
    clampedSeek(currentPosition, deltaMs, duration)?.let { target ->
        onSeekTo(target)
        writeText(feedbackText, playbackTime(target))
    }
}

// The first form's timers and focus moves, run by both forms: the sleep timer, the auto-hide of idle
// controls, and focus into an opened panel and back to the control that opened it.
@Composable
private fun PlayerOverlayEffects(
    sleepMinutes: Int, visibleState: MutableState<Boolean>, panel: PlayerPanel?, isPlaying: Boolean, failed: Boolean,
    lastInteractionAt: MutableLongState, hideDelayMs: Long, panelFocus: FocusRequester, rootFocus: FocusRequester,
    playFocus: FocusRequester, returnFocus: MutableState<FocusRequester?>,
) {
    // Null when the context is not an Activity, and then an expiring sleep timer does nothing.
    val activity = LocalContext.current as? Activity
    var visible by visibleState
    // Keyed on the minutes, so a new choice restarts the countdown and 0 cancels it; 15 minutes
    // waits 900,000 ms before finishing the activity.
    LaunchedEffect(sleepMinutes) {
        if (sleepMinutes > 0) {
            delay(sleepMinutes * 60_000L)
            activity?.finish()
        }
    }

    // Hides the controls once they have been idle long enough while playing.
    LaunchedEffect(visible, panel, isPlaying, failed) {
        // Runs only while the controls show, no panel is open, playback runs and nothing failed; a
        // change to any of those keys cancels the loop and starts it again.
        if (!visible || panel != null || !isPlaying || failed) return@LaunchedEffect
        while (true) {
            // lastInteractionAt is not an effect key, so nudge() does not restart this loop. Each
            // pass recomputes the time left from the latest interaction and sleeps only that long.
            // For example, with a 5 s delay an interaction 2,000 ms ago leaves 5,000 - 2,000 = 3,000 ms.
            val remaining = hideDelayMs - (System.currentTimeMillis() - readInteractionTime(lastInteractionAt))
            // Writing false changes a key of this effect, so it restarts and returns at once on
            // the guard above.
            if (remaining <= 0L) { visible = false; break }
            delay(remaining)
        }
    }

    // The short wait gives newly shown targets time to attach their requesters before focus is
    // requested.
    LaunchedEffect(visible, panel, failed) {
        if (failed) return@LaunchedEffect
        delay(100L)
        // requestFocus throws for a requester not attached to any node, so each attempt is
        // wrapped.
        runCatching {
            // An open panel takes focus first, hidden controls send it to the root box, and
            // otherwise the saved return target gets it, with the play control used when there is
            // none or when that request fails.
            when { panel != null -> panelFocus.requestFocus(); !visible -> rootFocus.requestFocus(); else -> runCatching { (readRequester(returnFocus) ?: playFocus).requestFocus() }.onFailure { playFocus.requestFocus() } }
        }
        // With no panel open the return target is used once and then forgotten, so later reveals
        // land on the play control.
        if (panel == null) writeRequester(returnFocus, null)
    }
}

// Back closes the open panel first, then hides the controls, and only then leaves the player.
private fun handleBack(
    onBack: () -> Unit,
    activePanel: MutableState<PlayerPanel?>,
    controlsVisible: MutableState<Boolean>,
) {
    when {
        readPanel(activePanel) != null -> writePanel(activePanel, null)
        readFlag(controlsVisible) -> writeFlag(controlsVisible, false)
        else -> onBack()
    }
}

/**
 * Second form of the overlay: the host supplies the guide, track lists, audio manager and seek
 * step, and it draws a draggable timeline, a bottom row of pills and circles, and bottom-right
 * option panels, with remote keys going to ReferencePlayerOverlayKeyHandler and the timers and
 * focus moves to PlayerOverlayEffects.
 */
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
    hideSeconds: Int,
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
    // Each value that the key handler, handleBack or PlayerOverlayEffects must write is kept as a
    // holder with a delegate over it for local use.
    val controlsState = remember { mutableStateOf(true) }
    var controls by controlsState
    val panelState = remember { mutableStateOf<PlayerPanel?>(null) }
    var panel by panelState
    val lastInteractionState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var lastInteraction by lastInteractionState
    val returnFocusState = remember { mutableStateOf<FocusRequester?>(null) }
    var returnFocus by returnFocusState
    var sleepMinutes by remember { mutableIntStateOf(0) }
    val seekPreviewState = remember { mutableStateOf<String?>(null) }
    var seekPreview by seekPreviewState
    // Starts at -1 and is handed only to the key handler.
    val revealedByKeyDownTime = remember { mutableLongStateOf(-1L) }
    // focusRequester is the full-screen tap box used as the root target while hidden; keysFocus is
    // the outer box that carries the key handler.
    val focusRequester = remember { FocusRequester() }
    val keysFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    val groupsFocus = remember { FocusRequester() }
    val channelsFocus = remember { FocusRequester() }
    val bottomControlsFocus = remember { FocusRequester() }
    val panelFocusRequesters = remember { PlayerPanel.values().associateWith { FocusRequester() } }
    // Not clamped: 10 s gives 10,000 ms and 0 makes the seek buttons and arrow keys go nowhere.
    val seekStepMs = seekStepSeconds * 1_000L

    // The centred seek preview stays for 1 s after its latest change; a new value restarts the
    // wait.
    LaunchedEffect(seekPreview) {
        if (seekPreview != null) {
            delay(1_000L)
            seekPreview = null
        }
    }

    // Opens a side panel from one of the bottom controls and remembers where focus came from.
    fun open(target: PlayerPanel) {
        // Unlike the top-level open, this one always records the return target and shows the
        // controls; EPISODES without episodes then leaves the panel null instead of skipping the
        // whole call.
        returnFocus = panelFocusRequesters.getValue(target)
        controls = true
        lastInteraction = System.currentTimeMillis()
        panel = if (target == PlayerPanel.EPISODES && !episodesAvailable) null else target
    }

    // Does nothing while the duration is unknown. Example: position 3,000 with a -10,000 step is
    // clamped to 0, shows "0:00" and seeks to 0.
    fun seekBy(deltaMs: Long) {
        if (duration <= 0L) return
        val target = (position + deltaMs).coerceIn(0L, duration)
        seekPreview = playbackTime(target)
        onSeek(target)
    }

    // Failure is passed as false, so this form never pauses the auto-hide or focus moves for a
    // failed stream; the tap box is the root target and the play circle the default return.
    PlayerOverlayEffects(sleepMinutes, controlsState, panel, isPlaying, false, lastInteractionState, hideSeconds.coerceIn(5, 60) * 1000L, panelFocus, focusRequester, bottomControlsFocus, returnFocusState)
    // Back goes through handleBack on the same holders the rest of this form uses.
    BackHandler { handleBack(onExit, panelState, controlsState) }
    // The remote's keys reach the handler from wherever focus is in the overlay.
    LaunchedEffect(Unit) { runCatching { keysFocus.requestFocus() } }
    // Taps anywhere update the interaction time, and the key handler is built again on each
    // recomposition with the current position and duration; the outer box is itself focusable so
    // keysFocus has a node.
    BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) { trackInteraction(lastInteractionState) }.onPreviewKeyEvent(ReferencePlayerOverlayKeyHandler(
        false, onPlayPause, isPlaying, seekStepMs, onNext, onPrevious, live, episodesAvailable, revealedByKeyDownTime,
        lastInteractionState, position, duration, onSeek, seekPreviewState, panelFocusRequesters, returnFocusState, panelState, controlsState,
    )).focusRequester(keysFocus).focusable()) {
        // The layout is designed for a 1600 x 822 reference surface and scaled to fit.
        val scale = minOf(maxWidth / 1600f, maxHeight / 822f)
        // Every bottom control and the timeline work only with no panel open and nothing loading.
        val timelineActive = panel == null && !loading

        // Focusable only while the controls are hidden and no panel or loading is shown; a tap
        // flips the controls and resets the idle time, and the gesture detector restarts whenever
        // the controls flag changes.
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
        // The preview is drawn above the video whether or not the controls show.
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
        // An open panel keeps the bar drawn even after the controls were hidden.
        if (controls || panel != null) {
            // The now and next card shows only for live channels with no panel open and no
            // liveSource, so catch-up items skip it.
            if (live && panel == null && channel.liveSource == null) {
                val now = System.currentTimeMillis()
                // Same current test as the first form: start <= now < end, with a missing time
                // ruling the entry out.
                val programme = epg.firstOrNull {
                    now >= (it.startTimestampMs ?: Long.MAX_VALUE) && now < (it.endTimestampMs ?: 0L)
                }
                // The first entry in list order that starts after now; a missing start counts as 0
                // and never qualifies.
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
            // The bar is 274 scaled units tall, 350 with the episode row, and 720 while the
            // episode picker is open.
            val episodesOpen = episodesAvailable && panel == PlayerPanel.EPISODES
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
                    // Position when the duration is known, else CATCH UP for items with a live
                    // source, LIVE for live streams and "--:--" for the rest.
                    PlayerText(
                        text = when {
                            duration > 0L -> playbackTime(position)
                            channel.liveSource != null -> "CATCH UP"
                            live -> "LIVE"
                            else -> "--:--"
                        },
                        scale = scale,
                    )
                    // Drag state lives inside the row, so only the timeline reads it.
                    var dragFraction by remember { mutableFloatStateOf(0f) }
                    var dragging by remember { mutableStateOf(false) }
                    var timelineFocused by remember { mutableStateOf(false) }
                    // While dragging the bar follows the finger; otherwise position over duration,
                    // held to 0..1. Example: 30,000 of 120,000 ms gives 0.25.
                    val progress = if (dragging) dragFraction else {
                        if (duration > 0L) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
                    }
                    // Focusable only with a known duration and an active timeline; a white circle
                    // border marks focus.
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
                                // With the timeline focused, left and right seek by the configured
                                // step and are consumed; other keys pass on.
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
                                // A tap seeks to its share of the width, and max(1, width) keeps a
                                // zero width from dividing by zero. Example: x 300 on a width of
                                // 1,200 is 0.25, so a 7,200,000 ms title seeks to 1,800,000.
                                detectTapGestures { pointer ->
                                    if (timelineActive && duration > 0L) {
                                        val fraction = (pointer.x / max(1f, size.width.toFloat())).coerceIn(0f, 1f)
                                        lastInteraction = System.currentTimeMillis()
                                        onSeek((fraction * duration).toLong())
                                    }
                                }
                            }
                            .pointerInput(duration, timelineActive) {
                                // Dragging only moves the bar; one seek is sent when the drag
                                // ends, and a cancelled drag drops the fraction without seeking.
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
                                            // Consuming each move keeps the drag from also
                                            // reaching other pointer handlers.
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
                        // The thumb radius insets both ends so the round caps and thumb stay
                        // inside the canvas. Example: width 1,000 px, radius 8 gives a track from
                        // 8 to 992, and progress 0.5 puts the thumb at 500.
                        val radius = (8f * scale).toPx()
                        val start = Offset(radius, size.height / 2f)
                        val end = Offset(size.width - radius, start.y)
                        val fill = Offset(start.x + (end.x - start.x) * progress, start.y)
                        // The grey track is always drawn; the white fill and thumb appear only
                        // when the duration is known.
                        drawLine(Color(0xFF465052), start, end, strokeWidth = (6f * scale).toPx(), cap = StrokeCap.Round)
                        if (duration > 0L) {
                            drawLine(Color.White, start, fill, strokeWidth = (6f * scale).toPx(), cap = StrokeCap.Round)
                            drawCircle(Color.White, radius, fill)
                        }
                    }
                    // Total duration on the right, or "--:--" while unknown.
                    PlayerText(if (duration > 0L) playbackTime(duration) else "--:--", scale)
                }
                // The gap shrinks while the episode picker is open so the picker has more height.
                Spacer(Modifier.height((if (episodesOpen) 24f else 50f) * scale))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 117f * scale)
                        .height(65f * scale),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The left slot takes a weighted share of the row: live streams show the
                    // channel list pill, other items the quality pill.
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
                            // The selected track's label, or Source when none is selected or the
                            // selected one has no label.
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
                    // Centre group: previous or restart, rewind, play, forward, and next or audio.
                    Row(horizontalArrangement = Arrangement.spacedBy(25f * scale), verticalAlignment = Alignment.CenterVertically) {
                        PlayerCircle(
                            icon = if (live) Icons.Outlined.SkipPrevious else Icons.Outlined.Replay,
                            contentDescription = if (live) "Previous channel" else "Restart",
                            scale = scale,
                            enabled = timelineActive,
                        ) {
                            // On demand this restarts from 0, but only when the duration is known.
                            if (live) onPrevious() else if (duration > 0L) onSeek(0L)
                        }
                        PlayerCircle(
                            Icons.Outlined.FastRewind,
                            "Rewind ${seekStepSeconds}s",
                            scale,
                            enabled = timelineActive && duration > 0L,
                        ) { seekBy(-seekStepMs) }
                        // Holds bottomControlsFocus, the default target when focus comes back from
                        // a panel.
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
                        // Live streams get next channel here; other items get the audio panel,
                        // whose requester this button carries as the return target.
                        PlayerCircle(
                            icon = if (live) Icons.Outlined.SkipNext else Icons.Outlined.GraphicEq,
                            contentDescription = if (live) "Next channel" else "Audio track",
                            scale = scale,
                            modifier = if (live) Modifier else Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.AUDIO)),
                            enabled = timelineActive,
                        ) {
                            if (live) onNext() else open(PlayerPanel.AUDIO)
                        }
                    }
                    // Right slot with the same weight as the left, its items pushed to the end.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(34f * scale, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (live) {
                            // Live streams get the guide pill and a volume button, each opening
                            // its panel.
                            PlayerPill("EPG / Catch Up", Icons.Outlined.History, scale, modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.CATCHUP)), enabled = timelineActive) { open(PlayerPanel.CATCHUP) }
                            PlayerCircle(Icons.Outlined.VolumeUp, "Volume", scale, modifier = Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.VOLUME)), enabled = timelineActive) { open(PlayerPanel.VOLUME) }
                        } else {
                            // On demand, subtitles, info and volume share one rounded pill split
                            // by thin dividers; active = false removes each circle's own border.
                            Row(
                                modifier = Modifier.clip(CircleShape).background(Color(0x556A6C69)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PlayerCircle(Icons.Outlined.ClosedCaption, "Subtitles", scale, Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.SUBTITLES)), timelineActive, false) { open(PlayerPanel.SUBTITLES) }
                                Spacer(Modifier.width(scale).height(46f * scale).background(Color(0xFF999D9A)))
                                PlayerCircle(Icons.Outlined.Info, "Title information", scale, Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.INFO)), timelineActive, false) { open(PlayerPanel.INFO) }
                                Spacer(Modifier.width(scale).height(46f * scale).background(Color(0xFF999D9A)))
                                PlayerCircle(Icons.Outlined.VolumeUp, "Volume", scale, Modifier.focusRequester(panelFocusRequesters.getValue(PlayerPanel.VOLUME)), timelineActive, false) { open(PlayerPanel.VOLUME) }
                            }
                            // Hides the controls directly without opening anything.
                            PlayerCircle(Icons.Outlined.Fullscreen, "Hide controls", scale, enabled = timelineActive) { controls = false }
                        }
                    }
                }
                // The episode row is drawn only when the host reports episodes.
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
                        // The next-episode pill shows only when the current item has a successor
                        // in episodeItems; it calls the same onNext as the other next controls.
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
                // The picker fills the enlarged bar below a divider, takes panelFocus, and closes
                // the panel after handing the choice to the host.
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
                        onSelectChannel(it)
                        panel = null
                    }
                }
            }

            // The channel drawer takes panelFocus for its first focus and closes after a channel
            // is chosen.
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
                    onSelectChannel(it)
                    panel = null
                }
            } else if (panel == PlayerPanel.CATCHUP) {
                // Choosing a programme replays it through the host but leaves the drawer open.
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
                // Most choices close the panel after calling the host; volume steps keep it open,
                // and some entries switch straight to another panel instead.
                val actions: List<Pair<String, () -> Unit>> = when (panel) {
                    // Auto / Source sends null, ahead of the listed quality tracks.
                    PlayerPanel.QUALITY -> listOf("Auto / Source" to {
                        onSelectQuality(null); panel = null
                    }) + quality.map { track ->
                        ((track.label ?: "Source") + if (track.isSelected) "  ●" else "  ○") to { onSelectQuality(track); panel = null }
                    }

                    // Off builds its own track item and sends it as the subtitle choice.
                    PlayerPanel.SUBTITLES -> listOf("Off" to {
                        onSelectSubtitle(TrackItem("sub_off", -1, null, "Off")); panel = null
                    }) + subtitles.map { track ->
                        ((track.label ?: track.language ?: "Subtitle") + if (track.isSelected) "  ●" else "  ○") to { onSelectSubtitle(track); panel = null }
                    }

                    PlayerPanel.AUDIO -> audio.map { track ->
                        ((track.label ?: track.language ?: "Audio") + if (track.isSelected) "  ●" else "  ○") to { onSelectAudio(track); panel = null }
                    }
                    // Each volume entry moves the music stream one step and shows the system
                    // volume UI without closing the panel.
                    PlayerPanel.VOLUME -> listOf(
                        "Volume +" to { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI) },
                        "Volume −" to { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI) },
                        "Audio track" to { panel = PlayerPanel.AUDIO },
                    )
                    PlayerPanel.ASPECT -> AspectRatioMode.entries.map { mode -> mode.displayName to { onSelectAspect(mode); panel = null } }
                    PlayerPanel.ENGINE -> PlayerEngine.entries.map { option -> option.displayName to { onSelectEngine?.invoke(option); panel = null } }
                    // Timer choices set the minutes directly, and PlayerOverlayEffects restarts
                    // its countdown from the new value.
                    PlayerPanel.TIMER -> sleepTimerSteps.map { minutes ->
                        (if (minutes == 0) "Off" else "$minutes minutes") to { sleepMinutes = minutes; panel = null }
                    }
                    // Settings entries appear only when their feature is available: playback
                    // tools, engine choice and picture in picture need host callbacks, channels
                    // need a live stream and episodes need episodeItems.
                    PlayerPanel.SETTINGS -> buildList<Pair<String, () -> Unit>> {
                        if (onPlaybackTools != null) add("Playback tools / timing" to { onPlaybackTools(); panel = null })
                        add((if (channel.isFavorite) "Remove favorite" else "Add favorite") to { onToggleFavorite(channel); panel = null })
                        // Shows the chosen engine followed by the one actually active.
                        if (onSelectEngine != null) add("Playback engine: ${engine.name} (${activeEngine.name})" to { panel = PlayerPanel.ENGINE })
                        add("Display: ${aspectMode.displayName}" to { panel = PlayerPanel.ASPECT })
                        // Channel and episode entries go through open, which also records a return
                        // target and shows the controls.
                        if (live) add("Channels" to { open(PlayerPanel.CHANNELS) })
                        if (episodesAvailable) add("Episodes & seasons" to { open(PlayerPanel.EPISODES) })
                        add("Sleep timer: ${if (sleepMinutes == 0) "Off" else "${sleepMinutes}m"}" to { panel = PlayerPanel.TIMER })
                        if (onPictureInPicture != null) add("Picture in picture" to { onPictureInPicture(); panel = null })
                        add("Exit player" to onExit)
                    }
                    else -> emptyList()
                }
                // Sits at the bottom right just above the bar, 292 scaled units wide for lists and
                // 520 for INFO and SETTINGS, with height capped to the space above the bar less 16
                // units.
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
                    // Audio and subtitle panels get fixed headings; any other panel shows its enum
                    // name.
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
                    // INFO shows the name, the overview text or a fixed notice, then the active
                    // engine and display mode.
                    if (panel == PlayerPanel.INFO) {
                        PlayerText(channel.name, scale)
                        Spacer(Modifier.height(16f * scale))
                        PlayerText(metadataText(channel.tmdbOverview) ?: "The provider has not supplied a description for this title.", scale)
                        Spacer(Modifier.height(16f * scale))
                        PlayerText("${activeEngine.name} · ${aspectMode.displayName}", scale, emphasized = true)
                    }
                    // Each empty track list gets a short notice above the options, so QUALITY
                    // still lists Auto / Source and SUBTITLES still lists Off.
                    if (panel == PlayerPanel.AUDIO && audio.isEmpty()) PlayerText("No audio tracks available", scale)
                    if (panel == PlayerPanel.SUBTITLES && subtitles.isEmpty()) PlayerText("No subtitles in this stream", scale)
                    if (panel == PlayerPanel.QUALITY && quality.isEmpty()) PlayerText("Source quality is controlled by this stream", scale)
                    // weight(1f, false) lets the list shrink to its content but never grow past
                    // the height left in the panel.
                    LazyColumn(
                        modifier = Modifier.weight(1f, false),
                        verticalArrangement = Arrangement.spacedBy(4f * scale),
                    ) {
                        // The first action takes panelFocus so the focus effect has a target in
                        // the panel.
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
                        // Close is always last and takes panelFocus only when there are no
                        // actions, so an empty panel still gets focus.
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

/**
 * A Close option drawn in a lazy item scope; clicking it clears the panel holder it was given.
 */
@Composable
private fun PlayerCloseItem(
    scale: Dp,
    groups: List<PlayerOptionGroup>,
    playFocus: FocusRequester,
    panel: MutableState<PlayerPanel?>,
    lazyItemScope: LazyItemScope,
) = with(lazyItemScope) {
    // Without option groups the close entry takes the initial focus.
    val closeModifier = Modifier.fillMaxWidth()
        .then(if (groups.isEmpty()) Modifier.focusRequester(playFocus) else Modifier)
    // Remembered without keys, so the lambda keeps the first panel holder passed in.
    val close = remember<() -> Unit> { { panel.value = null } }
    PlayerOption("Close", scale, closeModifier, close)
}

/**
 * Text at 20 scaled units with 25 line height, so scale 0.6 gives 12 sp; emphasized text is muted
 * grey, other text uses homeInk.
 */
@Composable
private fun PlayerText(
    text: String,
    scale: Dp,
    emphasized: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        color = if (emphasized) Color(0xFF939B9D) else homeInk,
        fontFamily = homeFont,
        fontSize = (20f * scale.value).sp,
        lineHeight = (25f * scale.value).sp,
        modifier = modifier,
    )
}

@Composable
private fun PlayerCircle(
    icon: ImageVector,
    contentDescription: String,
    scale: Dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled circle can neither take focus nor run its click, and its size is 56 scaled units
    // with a 36-unit icon.
    KalkiFocusSurface(
        onClick = { if (enabled) onClick() },
        modifier = modifier
            .size(56f * scale)
            .focusProperties { canFocus = enabled }
            .semantics { this.contentDescription = contentDescription },
        shape = CircleShape,
        focusScale = 1.08f,
        containerColor = Color.Transparent,
        focusedContainerColor = Color(0x666F7F7F),
        contentColor = if (active) homeIcon else Color.Transparent,
        borderWidth = if (active) scale else 0.dp,
        focusedBorderWidth = 2.5f * scale,
    ) {
        // The surface already carries `contentDescription` in its semantics, so a null description here
        // avoids announcing it twice.
        Icon(
            icon,
            contentDescription = null,
            tint = homeInk,
            modifier = Modifier.align(Alignment.Center).size(scale * 36f),
        )
    }
}

@Composable
private fun PlayerPill(
    label: String,
    icon: ImageVector,
    scale: Dp,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // A pill 65 scaled units tall with the same rule: disabled means unfocusable and clicks are
    // ignored.
    KalkiFocusSurface(
        onClick = { if (enabled) onClick() },
        modifier = modifier
            .height(65.dp * scale.value)
            .focusProperties { canFocus = enabled },
        shape = CircleShape,
        focusScale = 1.025f,
        containerColor = Color(0x666B716D),
        focusedContainerColor = Color(0xAA6B716D),
        borderColor = Color.Transparent,
        borderWidth = 2.dp * scale.value
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 20.dp * scale.value),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp * scale.value)
        ) {
            // Quality pills show the label before a smaller icon.
            if (label.startsWith("Quality")) {
                PlayerText(label, scale)
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp * scale.value), tint = homeInk)
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(34.dp * scale.value), tint = homeInk)
                PlayerText(label, scale)
            }
        }
    }
}

@Composable
internal fun PlayerOption(label: String, scale: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The focus surface passes its focused state to the content, which darkens the label on the
    // lighter focused fill.
    KalkiFocusSurface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(6.dp * scale.value),
        focusScale = 1.0f,
        containerColor = Color.Transparent,
        focusedContainerColor = Color(0xFF939A99),
        borderColor = Color.Transparent,
        borderWidth = scale
    ) { focused ->
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10f * scale, vertical = 10f * scale),
            color = if (focused) Color(0xFF101F6C) else homeInk,
            fontSize = (20f * scale.value).sp,
            fontFamily = homeFont,
            lineHeight = (23f * scale.value).sp
        )
    }
}

// The channel drawer: a two-column panel with the category list on the left and the channels of the
// selected category on the right, which scrolls to and focuses the playing channel.
@Composable
private fun PlayerChannelDrawer(channel: Channel, list: List<ChannelCategory>, scale: Dp, modifier: Modifier, focusRequester: FocusRequester, categoryFocus: FocusRequester, channelFocus: FocusRequester, onSelect:(Channel) -> Unit) {
    // A catch-up item is matched through its live source, so the drawer points at the live channel
    // it came from.
    val playing = channel.liveSource ?: channel
    // Remembered per playing channel; starts on the category that holds it and changes when
    // another category is picked.
    val categoryIndexState = remember(playing.streamUrl, playing.groupTitle) { mutableIntStateOf(playingCategoryIndex(playing, list)) }
    val categoryIndex by categoryIndexState
    // The chosen category's channels, or just the current channel when the category list is empty
    // or the index is out of range.
    val channels = list.getOrNull(categoryIndex)?.channels ?: listOf(channel)
    // Matched by stream URL; 0 when the playing channel is not in the list.
    val playingIndex = channels.indexOfFirst { it.streamUrl == playing.streamUrl }.coerceAtLeast(0)
    val categoryState = rememberLazyListState(categoryIndex)
    val channelState = rememberLazyListState(playingIndex)
    // On each category or channel change, scrolls to the playing row, waits 120 ms for the rows to
    // attach, then focuses the channel list, ignoring a request that throws.
    LaunchedEffect(categoryIndex, channel.streamUrl, channel.groupTitle) { channelState.scrollToItem(playingIndex); delay(120); runCatching { channelFocus.requestFocus() } }
    Row(modifier.clip(RoundedCornerShape(topStart = 50 * scale, topEnd = 50 * scale)).background(playerGlass).padding(25 * scale).focusGroup(), horizontalArrangement = Arrangement.spacedBy(18 * scale), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(162 * scale), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PlayerText("LANGUAGE", scale, true)
            Spacer(Modifier.height(22 * scale))
            LazyColumn(state = categoryState) {
                // Each row is drawn by calling the function PlayerCategoryItem returns with the
                // item scope and index.
                itemsIndexed(list) { index, _ ->
                    PlayerCategoryItem(list, scale, categoryIndexState, categoryFocus, channelFocus)(this, index)
                }
            }
        }
        Spacer(Modifier.width(2 * scale).fillMaxHeight().background(Color(0xFF949B9B)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PlayerText("CHANNELS", scale, true)
            Spacer(Modifier.height(22 * scale))
            LazyColumn(state = channelState) {
                // Rows are keyed by channel id so each row keeps its state when the list changes.
                itemsIndexed(channels, key = { _, it -> it.id }) { index, item ->
                    PlayerChannelItem(channels, onSelect, playing, playingIndex, focusRequester, channelFocus, categoryFocus, scale)(this, index)
                }
            }
        }
    }
}

/** The index of the category holding the playing channel, or 0. */
private fun playingCategoryIndex(playing: Channel, list: List<ChannelCategory>): Int =
    list.indexOfFirst { category -> category.channels.any { it.streamUrl == playing.streamUrl } }.coerceAtLeast(0)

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
    // Day and programmes reset when the stream changes; loading and error state do not, and the
    // fetch below sets them again.
    var selectedDay by remember(channel.streamUrl) { mutableIntStateOf(0) }
    var programs by remember(channel.streamUrl) { mutableStateOf<List<EpgProgram>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // All eight days are counted from the moment the drawer first composed.
    val requestedAt = remember { System.currentTimeMillis() }
    val sourceChannel = channel.liveSource ?: channel
    var refreshToken by remember { mutableIntStateOf(0) }
    // Both formats use the device locale: one for the date, one for the weekday name.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()) }
    val dayFormat = remember { SimpleDateFormat("EEEE", Locale.getDefault()) }
    // Start of each selectable day, today first.
    val availableDays = remember {
        // The first value of each dayBounds pair serves as that day's start, for today and the
        // seven days after.
        List(8) { dayBounds(requestedAt, it).first }
    }
    val dayFocus = remember { FocusRequester() }
    val programFocus = remember { FocusRequester() }
    // Fetches again when the stream, playlist or retry count changes; the third argument is true
    // only after a retry. Cancellation is rethrown so the coroutine still stops, while any other
    // error becomes a message and leaves the last list in place.
    LaunchedEffect(channel.streamUrl, playlistUrl, refreshToken) {
        isLoading = true
        error = null
        try {
            programs = XtreamEpgService.fetchGuide(sourceChannel, playlistUrl, refreshToken > 0)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            error = "Could not load the programme guide."
        }
        isLoading = false
    }
    // Only programmes whose start falls in the chosen day's range are listed, in start order;
    // programmes without a start time are dropped.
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
                                    // The first day carries both the caller's requester, so the
                                    // panel focus lands here, and dayFocus, the target for left
                                    // moves from the programmes.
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
                // Loading wins over error, error over empty, and only then is the list drawn.
                isLoading -> KalkiLoadingCard(
                    "Loading guide",
                    "Fetching programmes",
                    compact = true,
                )
                error != null -> {
                    PlayerText(error!!, scale)
                    // Raising the retry count restarts the fetch effect.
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
            // Shown after loading whenever the source channel allows zero or fewer catch-up days.
            if (!isLoading && sourceChannel.catchupDays <= 0) PlayerText(
                "Catch up is not enabled by this channel's provider.",
                scale,
                true,
            )
        }
    }
}

internal fun playerChannelDrawerCategoryIndex(state: MutableIntState): Int = state.intValue

/** An option group of a panel: a heading and its choices. */
private class PlayerOptionGroup(val label: String, val actions: List<Pair<String, () -> Unit>>)

/** The item before or after [channel] in [items], or null at either end or when it is not there. */
internal fun adjacentPlaybackItem(channel: Channel, items: List<Channel>, next: Boolean): Channel? {
    /**
     * Matched by stream URL. Example: items a, b, c with channel b gives c for next and a for
     * previous; channel c gives null for next, as does a channel not in the list.
     */
    val index = items.indexOfFirst { it.streamUrl == channel.streamUrl }
    return if (index < 0) null else items.getOrNull(if (next) index + 1 else index - 1)
}
