/*
 * Turns remote and keyboard key-downs into player actions, and can be passed directly to a key
 * listener as a (KeyEvent) -> Boolean. Playing state, position, duration, seek step and channel
 * arrive as fixed constructor values. Overlay and modal visibility live in shared Compose state
 * that the handler both reads and writes. Each event passes through the same order of checks:
 * screen lock, then any open modal, then whether the overlay is hidden or shown, and each stage
 * narrows which keys are consumed. Returning false leaves a key for other handlers.
 */
package com.obreza.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles the D-pad / remote and media key navigation for the main video surface of the player.
 * Returns true when the key-down event was consumed.
 */
internal class KeyEventHandler(
    private val onTogglePlayPause: () -> Unit,
    private val isPlaying: Boolean,
    private val isVod: Boolean,
    private val currentChannel: Channel,
    private val currentPositionMs: Long,
    private val seekIncrementMs: Long,
    private val onSeek: (Long) -> Unit,
    private val seekSeconds: Int,
    private val durationMs: Long,
    private val onPreviousChannel: () -> Unit,
    private val onNextChannel: () -> Unit,
    private val isScreenLockedState: MutableState<Boolean>,
    private val showOverlayState: MutableState<Boolean>,
    private val lastInteractionAtState: MutableLongState,
    private val showSeriesPickerState: MutableState<Boolean>,
    private val showChannelsDrawerState: MutableState<Boolean>,
    private val showAudioModalState: MutableState<Boolean>,
    private val showSubtitleModalState: MutableState<Boolean>,
    private val showTitleInfoState: MutableState<Boolean>,
    private val showAspectModalState: MutableState<Boolean>,
    private val showSleepTimerModalState: MutableState<Boolean>,
    private val showEngineModalState: MutableState<Boolean>,
    private val focusCarouselOnOpenState: MutableState<Boolean>,
    private val seekOsdTextState: MutableState<String>,
    private val showMiniBannerState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    /**
     * Only key-down events are handled; any other event type returns false and is left unconsumed.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // While locked, every key-down is swallowed and only reveals the overlay, so no seek,
        // channel or play change can happen, and the interaction timestamp is not refreshed.
        if (isScreenLockedState.value) {
            showOverlayState.value = true
            return true
        }
        // Stamped before the modal and overlay checks, so any key that gets past the lock counts
        // as activity, even one that is later returned as unconsumed.
        lastInteractionAtState.longValue = System.currentTimeMillis()
        val anyModalOpen =
            showSeriesPickerState.value ||
                showChannelsDrawerState.value ||
                showAudioModalState.value ||
                showSubtitleModalState.value ||
                showTitleInfoState.value ||
                showAspectModalState.value ||
                showSleepTimerModalState.value ||
                showEngineModalState.value
        // With any modal open, only the media play and pause keys act; every other key returns
        // false so the modal's own handling can take it.
        if (anyModalOpen) {
            when (event.key) {
                Key.MediaPlayPause -> onTogglePlayPause()
                // Play and Pause toggle only when the current state differs, so pressing Play
                // while already playing does nothing but is still consumed.
                Key.MediaPlay ->
                    if (!isPlaying) onTogglePlayPause()
                Key.MediaPause ->
                    if (isPlaying) onTogglePlayPause()
                else -> return false
            }
            return true
        }
        // Overlay hidden: the D-pad drives overlay opening, seeking or channel zapping directly.
        if (!showOverlayState.value) {
            when (event.key) {
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    showOverlayState.value = true
                }
                // For live content, Up opens the channels drawer and hides the overlay in the same
                // step; for VOD it only shows the overlay.
                Key.DirectionUp -> {
                    if (isVod) {
                        showOverlayState.value = true
                    } else {
                        showChannelsDrawerState.value = true
                        showOverlayState.value = false
                    }
                }
                Key.DirectionDown -> {
                    // Asks the opening overlay to focus its carousel only when the current
                    // channel's videoType is LIVE; this tests the channel itself, not isVod.
                    focusCarouselOnOpenState.value =
                        currentChannel.videoType == VideoType.LIVE
                    showOverlayState.value = true
                }
                Key.DirectionLeft -> {
                    if (isVod) {
                        // Clamped at zero. For example, at 5000 ms with a 10000 ms step the result
                        // of -5000 becomes 0, and the on-screen text shows the clamped time, while
                        // the label uses seekSeconds.
                        val newPos = (currentPositionMs - seekIncrementMs).coerceAtLeast(0L)
                        onSeek(newPos)
                        seekOsdTextState.value =
                            "⏪ -${seekSeconds}s (${playbackTime(newPos)} / ${playbackTime(durationMs)})"
                    } else {
                        onPreviousChannel()
                        showMiniBannerState.value = true
                    }
                }
                Key.DirectionRight -> {
                    if (isVod) {
                        // Clamped to the duration. For example, 95000 + 10000 with a duration of
                        // 100000 seeks to 100000.
                        val newPos = (currentPositionMs + seekIncrementMs).coerceAtMost(durationMs)
                        onSeek(newPos)
                        seekOsdTextState.value =
                            "⏩ +${seekSeconds}s (${playbackTime(newPos)} / ${playbackTime(durationMs)})"
                    } else {
                        onNextChannel()
                        showMiniBannerState.value = true
                    }
                }
                // Channel and next/previous keys always zap, even for VOD, unlike Left and Right.
                Key.ChannelUp, Key.MediaNext -> {
                    onNextChannel()
                    showMiniBannerState.value = true
                }
                Key.ChannelDown, Key.MediaPrevious -> {
                    onPreviousChannel()
                    showMiniBannerState.value = true
                }
                // FastForward repeats the Right-key behaviour and Rewind repeats the Left-key
                // behaviour.
                Key.MediaFastForward -> {
                    if (isVod) {
                        val newPos = (currentPositionMs + seekIncrementMs).coerceAtMost(durationMs)
                        onSeek(newPos)
                        seekOsdTextState.value =
                            "⏩ +${seekSeconds}s (${playbackTime(newPos)} / ${playbackTime(durationMs)})"
                    } else {
                        onNextChannel()
                        showMiniBannerState.value = true
                    }
                }
                Key.MediaRewind -> {
                    if (isVod) {
                        val newPos = (currentPositionMs - seekIncrementMs).coerceAtLeast(0L)
                        onSeek(newPos)
                        seekOsdTextState.value =
                            "⏪ -${seekSeconds}s (${playbackTime(newPos)} / ${playbackTime(durationMs)})"
                    } else {
                        onPreviousChannel()
                        showMiniBannerState.value = true
                    }
                }
                Key.MediaPlayPause -> onTogglePlayPause()
                Key.MediaPlay ->
                    if (!isPlaying) onTogglePlayPause()
                Key.MediaPause ->
                    if (isPlaying) onTogglePlayPause()
                // Menu behaves the same as Up while the overlay is hidden.
                Key.Menu -> {
                    if (isVod) {
                        showOverlayState.value = true
                    } else {
                        showChannelsDrawerState.value = true
                        showOverlayState.value = false
                    }
                }
                else -> return false
            }
        } else {
            // Overlay shown: D-pad keys return false so the overlay's controls can handle them.
            // Menu hides the overlay, and channel keys zap without raising the mini banner.
            when (event.key) {
                Key.MediaPlayPause -> onTogglePlayPause()
                Key.MediaPlay ->
                    if (!isPlaying) onTogglePlayPause()
                Key.MediaPause ->
                    if (isPlaying) onTogglePlayPause()
                Key.ChannelUp, Key.MediaNext -> onNextChannel()
                Key.ChannelDown, Key.MediaPrevious -> onPreviousChannel()
                Key.Menu -> showOverlayState.value = false
                else -> return false
            }
        }
        // Reached only by branches that handled the key, including the Play and Pause presses that
        // change nothing.
        return true
    }
}
