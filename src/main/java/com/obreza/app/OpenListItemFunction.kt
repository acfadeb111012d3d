/*
 * Packages the state a list click needs into one callable object. An instance keeps references to
 * the screen's state holders and settings. Each call hands them, together with the clicked
 * channel, to the activity's openListItem. Because the holders are state objects rather than
 * copied values, the activity reads and writes whatever they hold at click time, not at
 * construction. No state is changed here; every effect comes from openListItem.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Implements (Channel) -> Unit, so an instance can be passed anywhere a channel callback is
 * expected and called like a lambda. The properties are read-only, so an instance stays bound to
 * the same state objects for its whole life. To point a callback at different holders, build a new
 * instance. As a plain class, two instances built from the same holders are not equal, because
 * they compare by identity.
 */
internal class OpenListItemFunction(
    val selectedSeriesName: MutableState<String?>,
    val allChannels: MutableState<List<Channel>>,
    val appSettings: MutableState<AppSettings>,
    val selectedSeriesEpisodes: MutableState<List<Channel>>,
    val screenStack: SnapshotStateList<String>,
    val selectedVideoType: MutableState<VideoType>,
    val selectedChannel: MutableState<Channel?>,
    val activity: MainActivity,
    val strings: AppStrings,
    val playbackOptionsStore: PlaybackOptionsStore,
    val softwareVideoRecovery: MutableState<Boolean>,
    val playbackRetryToken: MutableIntState,
    val currentEngine: MutableState<PlayerEngine>,
    val streamOptions: MutableState<PlaybackOptions>,
    val playerDiagnostics: MutableState<PlaybackDiagnostics?>,
    val showPlaybackTools: MutableState<Boolean>,
    val healthyEngineSince: MutableLongState,
    val lastHealthyPosition: MutableLongState,
    val healthyEngine: MutableState<PlayerEngine>,
    val activePlaylistUrl: MutableState<String>,
    val archivePlayback: MutableState<ArchivePlayback?>,
    val archivePlaybackUrl: MutableState<String>,
    val seekCommand: MutableState<Long?>,
    val pendingSeekPosition: MutableState<Long?>,
    val currentPositionMs: MutableLongState,
    val durationMs: MutableLongState,
    val playbackStatus: MutableState<PlaybackStatus>,
    val playbackErrorMessage: MutableState<String?>,
    val availableAudioTracks: MutableState<List<TrackItem>>,
    val availableSubtitleTracks: MutableState<List<TrackItem>>,
    val availableVideoTracks: MutableState<List<TrackItem>>,
    val selectedVideoTrack: MutableState<TrackItem?>,
    val selectedAudioTrack: MutableState<TrackItem?>,
    val compatibilityAudioPreference: MutableState<AudioTrackPreference?>,
    val selectedSubtitleTrack: MutableState<TrackItem?>,
    val activeEngineForStream: MutableState<PlayerEngine>,
    val isPlayerPlaying: MutableState<Boolean>
) : (Channel) -> Unit {
    // Every call forwards the same holders unchanged. Only the clicked channel varies, and it is
    // passed as channel.
    override fun invoke(channel: Channel) {
        // The activity is the receiver of this call rather than an argument, which is why it is
        // the only property not passed below. Named arguments keep the call correct regardless of
        // the order in which openListItem declares its parameters. Any property added to this
        // class must also be passed here by name before the activity can see it.
        activity.openListItem(
        selectedSeriesName = selectedSeriesName,
        allChannels = allChannels,
        appSettings = appSettings,
        selectedSeriesEpisodes = selectedSeriesEpisodes,
        screenStack = screenStack,
        selectedVideoType = selectedVideoType,
        selectedChannel = selectedChannel,
        strings = strings,
        playbackOptionsStore = playbackOptionsStore,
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
        channel = channel
        )
    }
}
