/*
 * Bundles the player's shared Compose states and the options store into one object that can be
 * passed wherever a (PlaybackOptions) -> Unit callback is expected. Each call forwards every
 * captured state, together with the new options, to MainActivity.updateStreamOptions. Callers
 * supply only the options, while the state references stay fixed for the updater's lifetime.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Holds references to the state holders rather than snapshots of their values, so each invocation
 * sees whatever they contain at that moment.
 */
internal class StreamOptionsUpdater(
    private val activity: MainActivity,
    private val appSettings: MutableState<AppSettings>,
    private val currentEngine: MutableState<PlayerEngine>,
    private val activeEngineForStream: MutableState<PlayerEngine>,
    private val archivePlayback: MutableState<ArchivePlayback?>,
    private val currentPositionMs: MutableLongState,
    private val selectedChannel: MutableState<Channel?>,
    private val seekCommand: MutableState<Long?>,
    private val seekRequestId: MutableIntState,
    private val availableAudioTracks: MutableState<List<TrackItem>>,
    private val availableSubtitleTracks: MutableState<List<TrackItem>>,
    private val availableVideoTracks: MutableState<List<TrackItem>>,
    private val selectedAudioTrack: MutableState<TrackItem?>,
    private val selectedSubtitleTrack: MutableState<TrackItem?>,
    private val selectedVideoTrack: MutableState<TrackItem?>,
    private val playbackStatus: MutableState<PlaybackStatus>,
    private val streamOptions: MutableState<PlaybackOptions>,
    private val playbackOptionsStore: PlaybackOptionsStore
) : (PlaybackOptions) -> Unit {
    /**
     * Several parameters share a type, such as the three track lists, so a swapped argument would
     * still compile; keep this order aligned with the parameters of updateStreamOptions.
     */
    override fun invoke(opts: PlaybackOptions) =
        MainActivity.updateStreamOptions(
            activity,
            appSettings,
            currentEngine,
            activeEngineForStream,
            archivePlayback,
            currentPositionMs,
            selectedChannel,
            seekCommand,
            seekRequestId,
            availableAudioTracks,
            availableSubtitleTracks,
            availableVideoTracks,
            selectedAudioTrack,
            selectedSubtitleTrack,
            selectedVideoTrack,
            playbackStatus,
            streamOptions,
            playbackOptionsStore,
            opts
        )
}
