package com.obreza.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote-key handling for the player overlay. Returns whether the event was
 * consumed.
 */
internal class ReferencePlayerOverlayKeyHandler(
    private val failed: Boolean,
    private val onToggle: () -> Unit,
    private val isPlaying: Boolean,
    private val seekMs: Long,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val live: Boolean,
    private val series: Boolean,
    // Down time of the select key that last revealed the OSD, or -1.
    private val revealedByKeyDownTime: MutableLongState,
    // Time of the last user interaction.
    private val interaction: MutableLongState,
    private val position: Long,
    private val duration: Long,
    private val onSeek: (Long) -> Unit,
    private val osd: MutableState<String?>,
    private val openers: Map<PlayerPanel, FocusRequester?>,
    private val returnFocus: MutableState<FocusRequester?>,
    private val panel: MutableState<PlayerPanel?>,
    // Whether the OSD is showing.
    private val visible: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    /**
     * Only a select Up that matches the revealing press is consumed on KeyUp. A failed player
     * passes every Down through unhandled and records no interaction time.
     */
    override fun invoke(event: KeyEvent): Boolean {
        var consumed = false
        val key = event.key
        val isSelect = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
        if (event.type == KeyEventType.KeyUp) {
            // Swallow the Up of a select key whose Down revealed the OSD;
            // any select Up clears the marker.
            consumed =
                isSelect && event.nativeKeyEvent.downTime == readRevealedByKeyDownTime(
                    revealedByKeyDownTime,
                )
            // The marker is cleared on every select Up, matched or not, so it never outlives a
            // single press.
            if (isSelect) writeRevealedByKeyDownTime(revealedByKeyDownTime, -1L)
            return consumed
        }
        if (event.type != KeyEventType.KeyDown || failed) return false
        // Assume consumed: media, channel and Menu keys are consumed even while the OSD or a panel
        // is open. Only unknown navigation keys reset this.
        consumed = true
        // Written for every handled Down, including keys that end up unconsumed.
        writeInteractionTime(interaction, System.currentTimeMillis())
        when (key) {
            Key.MediaPlayPause -> {
                onToggle()
            }
            Key.MediaPlay -> {
                // Play and Pause only toggle when the state differs, so Play while playing does
                // nothing but is still consumed.
                if (!isPlaying) onToggle()
            }
            Key.MediaPause -> {
                if (isPlaying) onToggle()
            }
            Key.MediaRewind -> {
                seekBy(position, duration, onSeek, osd, -seekMs)
            }
            Key.MediaFastForward -> {
                seekBy(position, duration, onSeek, osd, seekMs)
            }
            Key.ChannelUp, Key.MediaNext -> {
                onNext()
            }
            Key.ChannelDown, Key.MediaPrevious -> {
                onPrevious()
            }
            Key.Menu -> {
                open(PlayerPanel.SETTINGS, series, live, openers, returnFocus, panel, visible, interaction)
            }
            else -> {
                // Navigation keys are only handled while the OSD and panels are closed.
                if (readVisible(visible) || readPanel(panel) != null) return false
                when (key) {
                    // Select reveals the OSD and remembers which key press did it,
                    // so its matching Up can be swallowed. Arrows seek (VOD) or
                    // switch channel (live) without revealing the OSD.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // The Up of the same press carries the same down time, which lets the
                        // KeyUp branch match it.
                        writeRevealedByKeyDownTime(revealedByKeyDownTime, event.nativeKeyEvent.downTime)
                        writeVisible(visible, true)
                    }
                    Key.DirectionLeft ->
                        if (live) onPrevious() else seekBy(position, duration, onSeek, osd, -seekMs)
                    Key.DirectionRight ->
                        if (live) onNext() else seekBy(position, duration, onSeek, osd, seekMs)
                    Key.DirectionUp ->
                        if (live) {
                            onNext()
                        } else {
                            writeVisible(visible, true)
                        }
                    // Down switches channel when live, opens the episodes panel for a series, and
                    // otherwise just reveals the OSD.
                    Key.DirectionDown -> {
                        if (live) {
                            onPrevious()
                        } else if (series) {
                            open(PlayerPanel.EPISODES, series, live, openers, returnFocus, panel, visible, interaction)
                        } else {
                            writeVisible(visible, true)
                        }
                    }
                    else -> consumed = false
                }
            }
        }
        return consumed
    }
}
