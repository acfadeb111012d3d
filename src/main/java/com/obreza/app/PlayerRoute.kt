/*
 * Drives playback: picking a stream and resetting the shared player state, changing per-stream
 * options, seeking, playing archive programmes, and the composable player and catch-up screens.
 * The companion functions take every MutableState holder they touch as a parameter and write to
 * them. PlayerScreen then reads the activity's own holders and hands them to VlcPlayer or
 * VideoPlayer, so each write is reflected in the player on the next recomposition. The counters
 * playbackRetryToken and seekRequestId are incremented to signal a reload or a seek even when the
 * target value repeats. PlayerScreen and CatchupRoute return early without a selected channel, so
 * selectStream has to have run before either one can show anything.
 */
package com.obreza.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** The offset to resume a history entry from; null when nothing was watched yet. */
internal fun resumePosition(entry: WatchHistory): Long? = entry.playbackPositionMs.takeIf { it > 0L }

/**
 * Builds a TrackItem whose id joins the prefix and the ordinal, so "audio" with ordinal 2 gives
 * "audio_2". A saved off choice gets index -1, which TrackItem.saved() in PlayerScreen turns back
 * into off, since it marks any negative index as off.
 */
private fun SavedPlaybackTrack.toTrack(prefix: String) = TrackItem("${prefix}_$ordinal", if (off) -1 else ordinal, language, label, true)

/**
 * Puts [channel] up for playback: the stream's saved options, the engine they or the settings
 * choose, a fresh position and track state, and the resume offset. An external player, where the
 * settings ask for one, takes the stream instead and false is returned.
 */
internal fun MainActivity.Companion.selectStream(
    activity: MainActivity, screenStack: SnapshotStateList<String>, strings: AppStrings, playbackOptionsStore: PlaybackOptionsStore,
    softwareVideoRecovery: MutableState<Boolean>, selectedChannel: MutableState<Channel?>, playbackRetryToken: MutableIntState,
    appSettings: MutableState<AppSettings>, currentEngine: MutableState<PlayerEngine>, streamOptions: MutableState<PlaybackOptions>,
    playerDiagnostics: MutableState<PlaybackDiagnostics?>, showPlaybackTools: MutableState<Boolean>, healthyEngineSince: MutableLongState,
    lastHealthyPosition: MutableLongState, healthyEngine: MutableState<PlayerEngine>, activePlaylistUrl: MutableState<String>,
    archivePlayback: MutableState<ArchivePlayback?>, archivePlaybackUrl: MutableState<String>, selectedVideoType: MutableState<VideoType>,
    seekCommand: MutableState<Long?>, pendingSeekPosition: MutableState<Long?>, currentPositionMs: MutableLongState,
    durationMs: MutableLongState, playbackStatus: MutableState<PlaybackStatus>, playbackErrorMessage: MutableState<String?>,
    availableAudioTracks: MutableState<List<TrackItem>>, availableSubtitleTracks: MutableState<List<TrackItem>>,
    availableVideoTracks: MutableState<List<TrackItem>>, selectedVideoTrack: MutableState<TrackItem?>,
    selectedAudioTrack: MutableState<TrackItem?>, compatibilityAudioPreference: MutableState<AudioTrackPreference?>,
    selectedSubtitleTrack: MutableState<TrackItem?>, activeEngineForStream: MutableState<PlayerEngine>,
    isPlayerPlaying: MutableState<Boolean>, channel: Channel, savedPosition: Long?, openPlayer: Boolean,
): Boolean {
    // The settings are read once, so the external-player check and the engine fallback below both
    // see the same snapshot.
    val settings = appSettings.value
    // The URL handed out is first rewritten by applyStreamFormat for the configured format. A
    // successful external launch ends here and returns false, leaving all player state untouched.
    // An unavailable or failed launch shows a notice and goes on to the built-in player, as does
    // any other result.
    when (val launch = launchExternalPlayer(activity, channel, applyStreamFormat(channel.streamUrl, settings.streamFormat, channel.videoType), settings.externalPlayer, savedPosition)) {
        ExternalLaunchResult.Launched -> {
            Toast.makeText(activity, strings.openedExternalPlayer, Toast.LENGTH_SHORT).show()
            return false
        }
        is ExternalLaunchResult.Unavailable, is ExternalLaunchResult.Failed ->
            Toast.makeText(activity, strings.builtInPlayerFallback, Toast.LENGTH_SHORT).show()
        else -> Unit
    }
    // Options are looked up by the unformatted stream URL, which is the same key
    // updateStreamOptions saves under.
    val options = playbackOptionsStore.load(channel.streamUrl)
    // A saved engine name takes priority over the settings. A name that matches no PlayerEngine
    // entry falls back to settings.playerEngine.
    val engine = options.preferredEngine?.let { name -> PlayerEngine.entries.firstOrNull { it.name == name } } ?: settings.playerEngine
    streamOptions.value = options
    currentEngine.value = engine
    healthyEngine.value = engine
    // Only two engines actually run. VLC runs when it is chosen or when the options need the
    // timing player; otherwise ExoPlayer runs, so AUTO also maps to EXOPLAYER here.
    activeEngineForStream.value = if (engine == PlayerEngine.VLC || options.needsTimingPlayer) PlayerEngine.VLC else PlayerEngine.EXOPLAYER
    softwareVideoRecovery.value = false
    showPlaybackTools.value = false
    playerDiagnostics.value = null
    // Health tracking starts again from zero for the new stream.
    healthyEngineSince.longValue = 0L
    lastHealthyPosition.longValue = 0L
    selectedChannel.value = channel
    selectedVideoType.value = channel.videoType
    // With the archive cleared, archivePlaybackUrl is blank, so PlayerScreen falls back to the
    // formatted stream URL.
    archivePlayback.value = null
    archivePlaybackUrl.value = ""
    availableAudioTracks.value = emptyList()
    availableSubtitleTracks.value = emptyList()
    availableVideoTracks.value = emptyList()
    selectedVideoTrack.value = null
    // Saved audio and subtitle choices are preselected before the player reports its tracks. The
    // video track is not saved and starts unselected.
    selectedAudioTrack.value = options.audio?.toTrack("audio")
    selectedSubtitleTrack.value = options.subtitle?.toTrack("sub")
    compatibilityAudioPreference.value = null
    // A saved position is used in three places: as the shown position, as a pending seek, and as
    // the seek command. A null position starts at 0 with no seek.
    currentPositionMs.longValue = savedPosition ?: 0L
    durationMs.longValue = 0L
    pendingSeekPosition.value = savedPosition
    seekCommand.value = savedPosition
    playbackStatus.value = PlaybackStatus.BUFFERING
    playbackErrorMessage.value = null
    isPlayerPlaying.value = true
    // Incrementing the token changes VlcPlayer's reloadKey, so choosing the same stream again
    // still reloads it.
    playbackRetryToken.intValue += 1
    // Callers inside the player pass false, because the PLAYER screen is already on top.
    if (openPlayer) navigateTo(screenStack, "PLAYER")
    return true
}

/** Keeps [opts] for the playing stream and applies its engine and tracks. */
internal fun MainActivity.Companion.updateStreamOptions(
    activity: MainActivity, appSettings: MutableState<AppSettings>, currentEngine: MutableState<PlayerEngine>,
    activeEngineForStream: MutableState<PlayerEngine>, archivePlayback: MutableState<ArchivePlayback?>,
    currentPositionMs: MutableLongState, selectedChannel: MutableState<Channel?>, seekCommand: MutableState<Long?>,
    seekRequestId: MutableIntState, availableAudioTracks: MutableState<List<TrackItem>>,
    availableSubtitleTracks: MutableState<List<TrackItem>>, availableVideoTracks: MutableState<List<TrackItem>>,
    selectedAudioTrack: MutableState<TrackItem?>, selectedSubtitleTrack: MutableState<TrackItem?>,
    selectedVideoTrack: MutableState<TrackItem?>, playbackStatus: MutableState<PlaybackStatus>,
    streamOptions: MutableState<PlaybackOptions>, playbackOptionsStore: PlaybackOptionsStore, opts: PlaybackOptions,
) {
    // Nothing happens, not even saving, when no channel is selected.
    val channel = selectedChannel.value ?: return
    val previous = streamOptions.value
    // The state holds the safe() form of the options, while the store is given opts exactly as
    // passed.
    streamOptions.value = opts.safe()
    playbackOptionsStore.save(channel.streamUrl, opts)
    // A null audio or subtitle choice leaves the current selection untouched.
    opts.audio?.let { selectedAudioTrack.value = it.toTrack("audio") }
    opts.subtitle?.let { selectedSubtitleTrack.value = it.toTrack("sub") }
    // The engine is resolved the same way as in selectStream, so the saved options pick the same
    // engine when the stream is reopened.
    val engine = opts.preferredEngine?.let { name -> PlayerEngine.entries.firstOrNull { it.name == name } } ?: appSettings.value.playerEngine
    val active = if (engine == PlayerEngine.VLC || opts.needsTimingPlayer) PlayerEngine.VLC else PlayerEngine.EXOPLAYER
    // The stream restarts when either the running engine or the chosen engine changes. For
    // example, going from AUTO to EXOPLAYER keeps ExoPlayer running but still restarts, because
    // the chosen engine differs.
    if (active != activeEngineForStream.value || engine != currentEngine.value) {
        // A new engine restarts the stream where it was.
        currentEngine.value = engine
        activeEngineForStream.value = active
        availableAudioTracks.value = emptyList()
        availableSubtitleTracks.value = emptyList()
        availableVideoTracks.value = emptyList()
        selectedVideoTrack.value = null
        playbackStatus.value = PlaybackStatus.BUFFERING
        // For archive playback no seek command is set, because its position travels with the
        // archive URL (see requestSeek). seekRequestId is incremented in both cases.
        if (archivePlayback.value == null) seekCommand.value = currentPositionMs.longValue
        seekRequestId.intValue += 1
    } else if (previous.speed != opts.speed) {
        // A change of speed alone only shows this notice. The new speed reaches the player through
        // streamOptions, which PlayerScreen passes as playbackSpeed.
        Toast.makeText(activity, "Speed ${opts.speed}x", Toast.LENGTH_SHORT).show()
    }
}

/** PLAYER: the chosen engine over the whole screen, its error text, and the remote's keys. */
@Composable
internal fun MainActivity.PlayerScreen() {
    // Draws nothing when no channel is selected.
    val channel = selectedChannel.value ?: return
    val settings = appSettings.value
    // An archive URL, when one is set, takes the place of the formatted stream URL.
    val url = archivePlaybackUrl.value.ifBlank { applyStreamFormat(channel.streamUrl, settings.streamFormat, channel.videoType) }
    // These callbacks are given to both players, so either engine reports status, position and
    // tracks into the same holders.
    val status: (PlaybackStatus) -> Unit = { playbackStatus.value = it }
    val position: (Long, Long, Boolean) -> Unit = { positionMs, lengthMs, playing ->
        currentPositionMs.longValue = positionMs
        durationMs.longValue = lengthMs
        isPlayerPlaying.value = playing
    }
    val tracks: (List<TrackItem>, List<TrackItem>) -> Unit = { audio, text ->
        availableAudioTracks.value = audio
        availableSubtitleTracks.value = text
    }
    // Leaving the player keeps the position for continue watching.
    DisposableEffect(channel.streamUrl) {
        // Because the effect is keyed on the stream URL, it runs when another stream is chosen as
        // well as when the screen leaves. Position and duration are read at that moment, and
        // nothing is saved during archive playback or at position 0.
        onDispose {
            val pos = currentPositionMs.longValue
            val dur = durationMs.longValue
            if (archivePlayback.value == null && pos > 0L) lifecycleScope.launch { saveWatchPosition(db, channel, pos, dur, System.currentTimeMillis()) }
        }
    }
    // The pause flag is local to this screen and goes back to playing for each new stream URL.
    val paused = remember(channel.streamUrl) { mutableStateOf(false) }
    // A MAG item plays the link its portal gives (through a local gateway under VLC); the gateway closes with it.
    val engine = activeEngineForStream.value
    // Both MAG holders are recreated whenever the URL or the running engine changes, and the
    // effect below fills them again.
    val magGateway = remember(url, engine) { mutableStateOf<MagMediaGateway?>(null) }
    val magLink = remember(url, engine) { mutableStateOf<MagLink?>(null) }
    // resolveMagPlayback is told whether this URL is a MAG one and gets the holders for the
    // status, the error text, the engine, the gateway and the link.
    LaunchedEffect(url, engine) { resolveMagPlayback(MagSession.isMag(url), playbackStatus, playbackErrorMessage, url, activeEngineForStream, magGateway, magLink) }
    // The disposable tied to the same keys ends the gateway held for the previous URL and engine.
    DisposableEffect(url, engine) { MagGatewayDisposable(magGateway) }
    // For a MAG URL the link stays null until it is resolved, and until then only the error text
    // and the overlay are drawn. Any other URL plays as it is, with no extra headers.
    val link = if (MagSession.isMag(url)) magLink.value else MagLink(url, emptyMap())
    // A series' episodes are fetched for the queue where the list doesn't hold the playing one.
    LaunchedEffect(channel.streamUrl) { refreshSelectedSeriesEpisodes(selectedChannel, selectedSeriesEpisodes, playlistCache, activePlaylistUrl, sourceCatalog) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // VLC draws when it is the running engine for the stream; any other value draws
        // VideoPlayer.
        if (link != null && engine == PlayerEngine.VLC) {
            VlcPlayer(
                Modifier.fillMaxSize(), streamUrl = link.url, isPlaying = !paused.value, reloadKey = playbackRetryToken.intValue, aspectRatioMode = appSettings.value.defaultAspectRatio,
                seekCommand = seekCommand.value, seekCommandId = seekRequestId.intValue, selectedAudioTrack = selectedAudioTrack.value,
                audioTrackPreference = compatibilityAudioPreference.value, subtitleTrack = selectedSubtitleTrack.value, contentType = channel.videoType,
                subtitlesEnabled = settings.subtitlesEnabled, subtitleSize = settings.subtitleSizeSp, quality = settings.videoQuality,
                audioLanguage = settings.audioLanguage, audioDelayMs = streamOptions.value.audioDelayMs, subtitleDelayMs = streamOptions.value.subtitleDelayMs,
                playbackSpeed = streamOptions.value.speed, onTracksAvailable = tracks,
                onPlayerError = { playbackErrorMessage.value = it }, onPlaybackStatus = status, onPositionUpdate = position, headers = link.headers,
            )
        } else if (link != null) {
            VideoPlayer(
                Modifier.fillMaxSize(), streamUrl = link.url, isPlaying = !paused.value, seekCommand = seekCommand.value,
                seekCommandId = seekRequestId.intValue, selectedAudioTrack = selectedAudioTrack.value, videoTrack = selectedVideoTrack.value,
                subtitleTrack = selectedSubtitleTrack.value, contentType = channel.videoType, audioLanguage = settings.audioLanguage,
                playbackSpeed = streamOptions.value.speed, headers = link.headers, onTracksAvailable = tracks, onVideoTracksAvailable = { availableVideoTracks.value = it },
                onPlayerError = { error ->
                    // Where the error allows it, VLC takes over the stream (audio the device can't decode with its
                    // track preference); otherwise its text shows.
                    if (error is AudioCompatibilityException) compatibilityAudioPreference.value = error.preference
                    if (canFallbackToVlc(error)) {
                        // Changing the running engine also changes the keys of the MAG effects
                        // above, so a MAG link is resolved again for VLC.
                        activeEngineForStream.value = PlayerEngine.VLC
                    } else {
                        // The error text is set only when no fallback happens.
                        playbackErrorMessage.value = playbackFailureMessage(error)
                    }
                },
                onPlaybackStatus = status, onPositionUpdate = position,
            )
        }
        // The error text is drawn at the bottom, over whichever player is showing.
        playbackErrorMessage.value?.let { Text(it, Modifier.align(Alignment.BottomCenter).padding(24.dp), color = Color.White) }
        val strings = LocalAppStrings.current
        // Picks another item inside the player. It passes no saved position and openPlayer false,
        // so the screen stack stays as it is.
        val select: (Channel) -> Unit = { next ->
            MainActivity.selectStream(
                this@PlayerScreen, screenStack, strings, playbackOptionsStore, softwareVideoRecovery, selectedChannel, playbackRetryToken,
                appSettings, currentEngine, streamOptions, playerDiagnostics, showPlaybackTools, healthyEngineSince, lastHealthyPosition,
                healthyEngine, activePlaylistUrl, archivePlayback, archivePlaybackUrl, selectedVideoType, seekCommand, pendingSeekPosition,
                currentPositionMs, durationMs, playbackStatus, playbackErrorMessage, availableAudioTracks, availableSubtitleTracks,
                availableVideoTracks, selectedVideoTrack, selectedAudioTrack, compatibilityAudioPreference, selectedSubtitleTrack,
                activeEngineForStream, isPlayerPlaying, next, null, false,
            )
        }
        // StreamOptionsUpdater is built from the same holders that updateStreamOptions takes. The
        // overlay callbacks below call it with a changed copy of the current options.
        val updateOptions = StreamOptionsUpdater(
            this@PlayerScreen, appSettings, currentEngine, activeEngineForStream, archivePlayback, currentPositionMs, selectedChannel,
            seekCommand, seekRequestId, availableAudioTracks, availableSubtitleTracks, availableVideoTracks, selectedAudioTrack,
            selectedSubtitleTrack, selectedVideoTrack, playbackStatus, streamOptions, playbackOptionsStore,
        )
        // Converts a track back into a saved choice. A negative index, such as the -1 that toTrack
        // gives for off, marks the choice as off.
        fun TrackItem.saved() = SavedPlaybackTrack(index, language, label, index < 0)
        // Only live categories are searched for neighbours.
        val categories = parsedData.value[VideoType.LIVE].orEmpty()
        // The episode queue is built only for a series and is empty otherwise.
        val episodes = if (channel.videoType == VideoType.SERIES) playbackQueueFor(channel, allChannels.value, selectedSeriesEpisodes.value) else emptyList()
        // Previous and next step through the playing channel's category, or a series' episodes.
        val around = categories.firstOrNull { group -> group.channels.any { it.streamUrl == channel.streamUrl } }?.channels ?: episodes
        val live = channel.videoType == VideoType.LIVE
        // At the end of an episode the next one plays, where the settings ask for it.
        LaunchedEffect(playbackStatus.value) {
            // Runs on each status change. Only ENDED with autoplay enabled moves on, and nothing
            // happens when adjacentPlaybackItem returns null.
            if (playbackStatus.value == PlaybackStatus.ENDED && settings.autoPlayNextEpisode) adjacentPlaybackItem(channel, episodes, true)?.let(select)
        }
        // Arguments are passed by position, so their order must match the overlay's parameters.
        // The literal 5 is passed as it stands, between the seek seconds and the track lists.
        // Previous and next go through select. Track and engine picks go through updateOptions,
        // which saves them per stream. The aspect choice is written into the app settings. The
        // favourite flag is flipped on the channel object first and then persisted in
        // lifecycleScope. Picture-in-picture is offered only from API 24, where
        // enterPictureInPictureMode exists.
        ReferencePlayerOverlay(
            playbackStatus.value == PlaybackStatus.BUFFERING, live, channel, rememberLiveProgrammes(channel, activePlaylistUrl.value),
            episodes.size > 1, categories, seriesTitle(channel), activePlaylistUrl.value, episodes, currentPositionMs.longValue,
            durationMs.longValue, appSettings.value.seekSeconds, 5, availableVideoTracks.value, availableAudioTracks.value,
            availableSubtitleTracks.value, !paused.value, currentEngine.value, activeEngineForStream.value, appSettings.value.defaultAspectRatio,
            getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager, select, { source, program -> playArchive(source, program) },
            { target ->
                MainActivity.requestSeek(
                    archivePlayback, archivePlaybackUrl, pendingSeekPosition, pendingSeekAt, currentPositionMs, seekCommand, seekRequestId,
                    playbackRetryToken, target,
                )
            },
            { adjacentPlaybackItem(channel, around, false)?.let(select) }, { paused.value = !paused.value },
            { adjacentPlaybackItem(channel, around, true)?.let(select) },
            { updateOptions(streamOptions.value.copy(audio = it.saved())) }, { updateOptions(streamOptions.value.copy(subtitle = it.saved())) },
            { selectedVideoTrack.value = it }, { appSettings.value = appSettings.value.copy(defaultAspectRatio = it) },
            { updateOptions(streamOptions.value.copy(preferredEngine = it.name)) }, null, { it.isFavorite = !it.isFavorite; lifecycleScope.launch { toggleFavorite(it, db) } },
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) this@PlayerScreen::enterPictureInPictureMode else null,
            { navigateBack(screenStack, this@PlayerScreen) },
        )
    }
}

/** Plays [program] of [channel] from the provider's archive, where it has one. */
private fun MainActivity.playArchive(channel: Channel, program: EpgProgram) {
    // The playlist URL is read once, so the catch-up URL and the stored archive both use the same
    // value.
    val playlistUrl = activePlaylistUrl.value
    // Nothing changes when the service gives no catch-up URL for the programme.
    XtreamEpgService.catchupUrl(channel, playlistUrl, program)?.let { archive ->
        archivePlayback.value = ArchivePlayback(channel.liveSource ?: channel, playlistUrl, program)
        archivePlaybackUrl.value = archive
        playbackStatus.value = PlaybackStatus.BUFFERING
        // The token is incremented so VlcPlayer reloads even when a new archive URL arrives while
        // it is already playing.
        playbackRetryToken.intValue += 1
        // Navigates only when the player is not already on top, so a programme picked from the
        // overlay does not stack a second PLAYER entry.
        if (screenStack.last() != "PLAYER") MainActivity.navigateTo(screenStack, "PLAYER")
    }
}

/** CATCHUP: the selected channel's guide; a past programme plays from the provider's archive. */
@Composable
internal fun MainActivity.CatchupRoute() {
    // Draws nothing when no channel is selected.
    val channel = selectedChannel.value ?: return
    val playlistUrl = activePlaylistUrl.value
    CatchupScreen(channel.name, channel.logoUrl, playlistUrl, channel.streamUrl, channel, onProgramClick = { playArchive(channel, it) },
        onBack = { navigateBack(screenStack, this) })
}

/** Seeks the playing stream; an archive reopens at the minute the target falls in. */
internal fun MainActivity.Companion.requestSeek(
    archivePlayback: MutableState<ArchivePlayback?>, archivePlaybackUrl: MutableState<String>, pendingSeekPosition: MutableState<Long?>,
    pendingSeekAt: MutableLongState, currentPositionMs: MutableLongState, seekCommand: MutableState<Long?>,
    seekRequestId: MutableIntState, playbackRetryToken: MutableIntState, target: Long,
) {
    // The archive branch and the normal branch never both run, because the archive branch always
    // returns.
    val archive = archivePlayback.value
    if (archive != null) {
        // archive.seek gives a moved archive, and its segment programme yields the catch-up URL
        // for the stream to restart from.
        val moved = archive.seek(target)
        XtreamEpgService.catchupUrl(archive.source, archive.playlistUrl, moved.segmentProgram())?.let { url ->
            archivePlayback.value = moved
            archivePlaybackUrl.value = url
            // The shown position becomes the moved archive's position at offset 0, since the
            // reopened URL starts at the segment's beginning.
            currentPositionMs.longValue = moved.position(0L)
            playbackRetryToken.intValue += 1
        }
        // An archive seek never sets a seek command. When no URL comes back, nothing changes at
        // all.
        return
    }
    pendingSeekPosition.value = target
    // The request time uses elapsedRealtime, which does not jump when the wall clock is changed.
    pendingSeekAt.longValue = android.os.SystemClock.elapsedRealtime()
    seekCommand.value = target
    // Incrementing the id lets a seek to the same target as the previous one still reach the
    // player.
    seekRequestId.intValue += 1
}

/** A list item: a live channel plays with the given holders; a movie or series opens its details (openBrowseItem). */
internal fun MainActivity.openListItem(
    channel: Channel, playbackOptionsStore: PlaybackOptionsStore, screenStack: SnapshotStateList<String>,
    selectedVideoType: MutableState<VideoType>, selectedChannel: MutableState<Channel?>, strings: AppStrings,
    softwareVideoRecovery: MutableState<Boolean>, playbackRetryToken: MutableIntState, currentEngine: MutableState<PlayerEngine>,
    streamOptions: MutableState<PlaybackOptions>, playerDiagnostics: MutableState<PlaybackDiagnostics?>,
    showPlaybackTools: MutableState<Boolean>, healthyEngineSince: MutableLongState, lastHealthyPosition: MutableLongState,
    healthyEngine: MutableState<PlayerEngine>, activePlaylistUrl: MutableState<String>, archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>, seekCommand: MutableState<Long?>, pendingSeekPosition: MutableState<Long?>,
    currentPositionMs: MutableLongState, durationMs: MutableLongState, playbackStatus: MutableState<PlaybackStatus>,
    playbackErrorMessage: MutableState<String?>, availableAudioTracks: MutableState<List<TrackItem>>,
    availableSubtitleTracks: MutableState<List<TrackItem>>, availableVideoTracks: MutableState<List<TrackItem>>,
    selectedVideoTrack: MutableState<TrackItem?>, selectedAudioTrack: MutableState<TrackItem?>,
    compatibilityAudioPreference: MutableState<AudioTrackPreference?>, selectedSubtitleTrack: MutableState<TrackItem?>,
    activeEngineForStream: MutableState<PlayerEngine>, isPlayerPlaying: MutableState<Boolean>, selectedSeriesName: MutableState<String?>,
    allChannels: MutableState<List<Channel>>, appSettings: MutableState<AppSettings>, selectedSeriesEpisodes: MutableState<List<Channel>>,
) {
    // Only live channels start playback here; any other type returns after openBrowseItem.
    if (channel.videoType != VideoType.LIVE) return openBrowseItem(channel)
    // No saved position is passed, and openPlayer is true, so the PLAYER screen is pushed after
    // selection.
    MainActivity.selectStream(
        this, screenStack, strings, playbackOptionsStore, softwareVideoRecovery, selectedChannel, playbackRetryToken, appSettings,
        currentEngine, streamOptions, playerDiagnostics, showPlaybackTools, healthyEngineSince, lastHealthyPosition, healthyEngine,
        activePlaylistUrl, archivePlayback, archivePlaybackUrl, selectedVideoType, seekCommand, pendingSeekPosition, currentPositionMs,
        durationMs, playbackStatus, playbackErrorMessage, availableAudioTracks, availableSubtitleTracks, availableVideoTracks,
        selectedVideoTrack, selectedAudioTrack, compatibilityAudioPreference, selectedSubtitleTrack, activeEngineForStream,
        isPlayerPlaying, channel, null, true,
    )
}
