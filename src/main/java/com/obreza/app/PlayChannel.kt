/*
 * Starts playback of one channel. The channel, an optional saved position and all player-related
 * Compose state go to MainActivity.selectStream. The app then pushes the "PLAYER" screen only when
 * selectStream reports that the stream plays inside the app. The trailing false argument is the
 * same for every call made from here.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * None of the state holders are read here; all are forwarded to selectStream. savedPos may be null
 * and is passed through unchanged, so any resume rule is applied inside selectStream.
 */
internal fun playChannel(
    channel: Channel,
    savedPos: Long?,
    activity: MainActivity,
    screenStack: SnapshotStateList<String>,
    strings: AppStrings,
    store: PlaybackOptionsStore,
    softwareVideoRecovery: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
    playbackRetryToken: MutableIntState,
    appSettings: MutableState<AppSettings>,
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
    // selectStream finishes before any navigation happens, so its changes to the player state are
    // in place before the "PLAYER" screen is pushed. Its Boolean result is the only input to that
    // navigation choice, and the fixed false at the end is interpreted inside selectStream.
    val playsInApp = MainActivity.selectStream(activity, screenStack, strings, store, softwareVideoRecovery, selectedChannel, playbackRetryToken, appSettings, currentEngine, streamOptions, playerDiagnostics, showPlaybackTools, healthyEngineSince, lastHealthyPosition, healthyEngine, activePlaylistUrl, archivePlayback, archivePlaybackUrl, selectedVideoType, seekCommand, pendingSeekPosition, currentPositionMs, durationMs, playbackStatus, playbackErrorMessage, availableAudioTracks, availableSubtitleTracks, availableVideoTracks, selectedVideoTrack, selectedAudioTrack, compatibilityAudioPreference, selectedSubtitleTrack, activeEngineForStream, isPlayerPlaying, channel, savedPos, false)
    // When playsInApp is false, navigateTo is not called here. The screen stack is then left as
    // selectStream left it.
    if (playsInApp) MainActivity.navigateTo(screenStack, "PLAYER")
}
