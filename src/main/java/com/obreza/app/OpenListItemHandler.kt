/*
 * Turns MainActivity.openListItem into a plain (Channel) -> Unit value. The constructor captures
 * the activity, the strings, the options store and a long set of Compose state holders once. Each
 * invoke supplies only the channel and forwards everything else unchanged. Because the holders
 * themselves are passed and not their values, the callee reads state as it is at call time. Any
 * writes it makes land in the same state the rest of the UI observes. Nothing is kept or decided
 * here, and all behaviour lives in openListItem.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Every property maps one-to-one onto a same-named parameter of openListItem. When that function
 * gains a parameter without a default, a matching property must be added here and passed below, or
 * the call stops compiling. The constructor order differs from the call order, which is harmless
 * because every argument is named.
 */
internal class OpenListItemHandler(
    private val selectedSeriesName: MutableState<String?>,
    private val allChannels: MutableState<List<Channel>>,
    private val appSettings: MutableState<AppSettings>,
    private val selectedSeriesEpisodes: MutableState<List<Channel>>,
    private val screenStack: SnapshotStateList<String>,
    private val selectedVideoType: MutableState<VideoType>,
    private val selectedChannel: MutableState<Channel?>,
    private val activity: MainActivity,
    private val strings: AppStrings,
    private val playbackOptionsStore: PlaybackOptionsStore,
    private val softwareVideoRecovery: MutableState<Boolean>,
    private val playbackRetryToken: MutableIntState,
    private val currentEngine: MutableState<PlayerEngine>,
    private val streamOptions: MutableState<PlaybackOptions>,
    private val playerDiagnostics: MutableState<PlaybackDiagnostics?>,
    private val showPlaybackTools: MutableState<Boolean>,
    private val healthyEngineSince: MutableLongState,
    private val lastHealthyPosition: MutableLongState,
    private val healthyEngine: MutableState<PlayerEngine>,
    private val activePlaylistUrl: MutableState<String>,
    private val archivePlayback: MutableState<ArchivePlayback?>,
    private val archivePlaybackUrl: MutableState<String>,
    private val seekCommand: MutableState<Long?>,
    private val pendingSeekPosition: MutableState<Long?>,
    private val currentPositionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val playbackStatus: MutableState<PlaybackStatus>,
    private val playbackErrorMessage: MutableState<String?>,
    private val availableAudioTracks: MutableState<List<TrackItem>>,
    private val availableSubtitleTracks: MutableState<List<TrackItem>>,
    private val availableVideoTracks: MutableState<List<TrackItem>>,
    private val selectedVideoTrack: MutableState<TrackItem?>,
    private val selectedAudioTrack: MutableState<TrackItem?>,
    private val compatibilityAudioPreference: MutableState<AudioTrackPreference?>,
    private val selectedSubtitleTrack: MutableState<TrackItem?>,
    private val activeEngineForStream: MutableState<PlayerEngine>,
    private val isPlayerPlaying: MutableState<Boolean>,
) : (Channel) -> Unit {
    // Called with the chosen channel, for example from a list click. The handler holds no state of
    // its own, so repeated calls for the same channel each reach openListItem separately with
    // whatever the shared state holds at that moment.
    override fun invoke(channel: Channel) {
        // Returns nothing itself, and any exception thrown inside openListItem propagates to
        // whoever invoked the handler, since no call here catches it.
        activity.openListItem(
            channel = channel,
            playbackOptionsStore = playbackOptionsStore,
            screenStack = screenStack,
            selectedVideoType = selectedVideoType,
            selectedChannel = selectedChannel,
            strings = strings,
            softwareVideoRecovery = softwareVideoRecovery,
            playbackRetryToken = playbackRetryToken,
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
            selectedSeriesName = selectedSeriesName,
            allChannels = allChannels,
            appSettings = appSettings,
            selectedSeriesEpisodes = selectedSeriesEpisodes,
        )
    }
}
