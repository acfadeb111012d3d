/*
 * Resumes a channel from watch history. When resume is enabled, it reads the saved entry for the
 * channel's stream URL. It then hands the channel, the resume value and every player state holder
 * to MainActivity.selectStream on the main thread. Only when that call returns true does it push
 * the player screen. The many state parameters are passed straight through; the function itself
 * reads only appSettingsState directly.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resumePlaybackFromHistory(
    db: AppDatabase,
    channel: Channel,
    appSettingsState: MutableState<AppSettings>,
    activity: MainActivity,
    screenStack: SnapshotStateList<String>,
    strings: AppStrings,
    playbackOptionsStore: PlaybackOptionsStore,
    softwareVideoRecoveryState: MutableState<Boolean>,
    selectedChannelState: MutableState<Channel?>,
    playbackRetryTokenState: MutableIntState,
    currentEngineState: MutableState<PlayerEngine>,
    streamOptionsState: MutableState<PlaybackOptions>,
    playerDiagnosticsState: MutableState<PlaybackDiagnostics?>,
    showPlaybackToolsState: MutableState<Boolean>,
    healthyEngineSinceState: MutableLongState,
    lastHealthyPositionState: MutableLongState,
    healthyEngineState: MutableState<PlayerEngine>,
    activePlaylistUrlState: MutableState<String>,
    archivePlaybackState: MutableState<ArchivePlayback?>,
    archivePlaybackUrlState: MutableState<String>,
    selectedVideoTypeState: MutableState<VideoType>,
    seekCommandState: MutableState<Long?>,
    pendingSeekPositionState: MutableState<Long?>,
    currentPositionMsState: MutableLongState,
    durationMsState: MutableLongState,
    playbackStatusState: MutableState<PlaybackStatus>,
    playbackErrorMessageState: MutableState<String?>,
    availableAudioTracksState: MutableState<List<TrackItem>>,
    availableSubtitleTracksState: MutableState<List<TrackItem>>,
    availableVideoTracksState: MutableState<List<TrackItem>>,
    selectedVideoTrackState: MutableState<TrackItem?>,
    selectedAudioTrackState: MutableState<TrackItem?>,
    compatibilityAudioPreferenceState: MutableState<AudioTrackPreference?>,
    selectedSubtitleTrackState: MutableState<TrackItem?>,
    activeEngineForStreamState: MutableState<PlayerEngine>,
    isPlayerPlayingState: MutableState<Boolean>
) {
    // resumeFrom is null when the resume setting is off or when history holds no entry for this
    // stream URL, so selectStream then receives no start position.
    val resumeFrom = if (appSettingsState.value.resumePlayback) {
        // The history lookup runs on the caller's dispatcher, before the switch to Main below.
        db.watchHistoryDao().getEntry(channel.streamUrl)?.let { resumePosition(it) }
    } else null
    // selectStream and navigateTo run on Main because they receive Compose state holders and the
    // snapshot list that drives the screen stack.
    withContext(Dispatchers.Main) {
        if (MainActivity.selectStream(activity, screenStack, strings, playbackOptionsStore, softwareVideoRecoveryState, selectedChannelState, playbackRetryTokenState, appSettingsState, currentEngineState, streamOptionsState, playerDiagnosticsState, showPlaybackToolsState, healthyEngineSinceState, lastHealthyPositionState, healthyEngineState, activePlaylistUrlState, archivePlaybackState, archivePlaybackUrlState, selectedVideoTypeState, seekCommandState, pendingSeekPositionState, currentPositionMsState, durationMsState, playbackStatusState, playbackErrorMessageState, availableAudioTracksState, availableSubtitleTracksState, availableVideoTracksState, selectedVideoTrackState, selectedAudioTrackState, compatibilityAudioPreferenceState, selectedSubtitleTrackState, activeEngineForStreamState, isPlayerPlayingState, channel, resumeFrom, false)) {
            // A false result from selectStream leaves the current screen in place.
            MainActivity.navigateTo(screenStack, "PLAYER")
        }
    }
}
