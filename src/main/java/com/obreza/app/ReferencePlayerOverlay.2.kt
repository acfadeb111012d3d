package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPanel(state: MutableState<PlayerPanel?>): PlayerPanel? = state.value

private fun readLastTick(state: MutableLongState): Long = state.longValue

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
    // An episodes or channels panel with nothing to show returns before any state changes, so the
    // visibility of the controls and the interaction time stay as they were.
    if ((panel == PlayerPanel.EPISODES && !episodesAvailable) ||
        (panel == PlayerPanel.CHANNELS && !channelsAvailable)
    ) {
        return
    }
    // A panel missing from panelRequesters sets the requested focus to null instead of keeping the
    // previous requester.
    writeRequester(requestedFocus, panelRequesters[panel])
    writePanel(activePanel, panel)
    writeFlag(controlsVisible, true)
    writeLong(lastInteractionAt, System.currentTimeMillis())
}

internal fun seekBy(
    currentPosition: Long,
    duration: Long,
    onSeekTo: (Long) -> Unit,
    feedbackText: MutableState<String?>,
    deltaMs: Long,
) {
    // When clampedSeek yields null, no seek happens and the feedback text keeps its previous
    // value.
    clampedSeek(currentPosition, deltaMs, duration)?.let { target ->
        onSeekTo(target)
        writeText(feedbackText, playbackTime(target))
    }
}

// Back closes the open panel first, then hides the controls, and only then leaves the player.
private fun handleBack(
    onBack: () -> Unit,
    activePanel: MutableState<PlayerPanel?>,
    controlsVisible: MutableState<Boolean>,
) {
    when {
        // Each press undoes only one layer, so closing a panel leaves the controls shown.
        readPanel(activePanel) != null -> writePanel(activePanel, null)
        readFlag(controlsVisible) -> writeFlag(controlsVisible, false)
        else -> onBack()
    }
}
