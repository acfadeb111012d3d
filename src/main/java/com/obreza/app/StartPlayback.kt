/*
 * Starts playback of an episode in two steps. It first reads a resume position from watch history,
 * but only when the resume setting is on. Then, on the main thread, it passes the episode, that
 * position and all the shared player state holders to MainActivity.selectStream. selectStream is
 * told not to open the player itself (openPlayer = false). This function pushes "PLAYER" onto the
 * screen stack, and only when selectStream reports that the stream started.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends while it runs. The history lookup runs on the caller's dispatcher, and only the
 * selectStream call and the navigation are moved to Main.
 */
internal suspend fun startPlayback(
    db: AppDatabase,
    episode: Channel,
    appSettings: MutableState<AppSettings>,
    activity: MainActivity,
    screenStack: SnapshotStateList<String>,
    strings: AppStrings,
    playbackOptionsStore: PlaybackOptionsStore,
    softwareVideoRecovery: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
    playbackRetryToken: MutableIntState,
    currentEngine: MutableState<PlayerEngine>,
    streamOptions: MutableState<PlaybackOptions>,
    playerDiagnostics: MutableState<PlaybackDiagnostics?>,
    showPlaybackTools: MutableState<Boolean>,
    healthyEngineSince: MutableLongState,
    lastHealthyPosition: MutableLongState,
    healthyEngine: MutableState<PlayerEngine>,
    activePlaylistUrl: MutableState<String>,
    archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>,
    selectedVideoType: MutableState<VideoType>,
    seekCommand: MutableState<Long?>,
    pendingSeekPosition: MutableState<Long?>,
    currentPositionMs: MutableLongState,
    durationMs: MutableLongState,
    playbackStatus: MutableState<PlaybackStatus>,
    playbackErrorMessage: MutableState<String?>,
    availableAudioTracks: MutableState<List<TrackItem>>,
    availableSubtitleTracks: MutableState<List<TrackItem>>,
    availableVideoTracks: MutableState<List<TrackItem>>,
    selectedVideoTrack: MutableState<TrackItem?>,
    selectedAudioTrack: MutableState<TrackItem?>,
    compatibilityAudioPreference: MutableState<AudioTrackPreference?>,
    selectedSubtitleTrack: MutableState<TrackItem?>,
    activeEngineForStream: MutableState<PlayerEngine>,
    isPlayerPlaying: MutableState<Boolean>
) {
    // Resume position is keyed by the episode's stream URL. savedPosition is null when resuming is
    // disabled or no history entry exists. Otherwise it is whatever resumePosition derives from
    // the stored entry.
    val savedPosition = if (appSettings.value.resumePlayback) {
        db.watchHistoryDao().getEntry(episode.streamUrl)?.let { saved ->
            resumePosition(saved)
        }
    } else {
        null
    }
    // selectStream receives the activity and Compose snapshot state, so the call and any
    // navigation are made on the main thread.
    withContext(Dispatchers.Main) {
        // Passes null for savedPosition when there is nothing to resume. openPlayer = false leaves
        // showing the player screen to the check below.
        val started = MainActivity.selectStream(
            activity = activity,
            screenStack = screenStack,
            strings = strings,
            playbackOptionsStore = playbackOptionsStore,
            softwareVideoRecovery = softwareVideoRecovery,
            selectedChannel = selectedChannel,
            playbackRetryToken = playbackRetryToken,
            appSettings = appSettings,
            currentEngine = currentEngine,
            streamOptions = streamOptions,
            playerDiagnostics = playerDiagnostics,
            showPlaybackTools = showPlaybackTools,
            healthyEngineSince = healthyEngineSince,
            lastHealthyPosition = lastHealthyPosition,
            healthyEngine = healthyEngine,
            activePlaylistUrl = activePlaylistUrl,
            archivePlayback = archivePlayback,
            archivePlaybackUrl = archivePlaybackUrl,
            selectedVideoType = selectedVideoType,
            seekCommand = seekCommand,
            pendingSeekPosition = pendingSeekPosition,
            currentPositionMs = currentPositionMs,
            durationMs = durationMs,
            playbackStatus = playbackStatus,
            playbackErrorMessage = playbackErrorMessage,
            availableAudioTracks = availableAudioTracks,
            availableSubtitleTracks = availableSubtitleTracks,
            availableVideoTracks = availableVideoTracks,
            selectedVideoTrack = selectedVideoTrack,
            selectedAudioTrack = selectedAudioTrack,
            compatibilityAudioPreference = compatibilityAudioPreference,
            selectedSubtitleTrack = selectedSubtitleTrack,
            activeEngineForStream = activeEngineForStream,
            isPlayerPlaying = isPlayerPlaying,
            channel = episode,
            savedPosition = savedPosition,
            openPlayer = false
        )
        // If the stream did not start, the screen stack is left as it was and the user stays on
        // the current screen.
        if (started) MainActivity.navigateTo(screenStack, "PLAYER")
    }
}
