package com.obreza.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// Small state getters and setters used by the player overlay, its panels and the catch-up drawer.
private fun catchupSelectedIndex(state: MutableIntState): Int = state.intValue
/**
 * Each setter writes into the state holder it is given, so any composable that reads that holder
 * is recomposed with the new value.
 */
private fun setPlayerPanel(state: MutableState<PlayerPanel>, value: PlayerPanel) { state.value = value }
private fun setPositionMs(state: MutableLongState, value: Long) { state.longValue = value }
private fun setDurationMs(state: MutableLongState, value: Long) { state.longValue = value }
private fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setTitle(state: MutableState<String>, value: String) { state.value = value }
/**
 * Replacing the requester makes readers recompose against the new instance. Focus requests then go
 * to whichever requester is current.
 */
private fun setFocusRequester(state: MutableState<FocusRequester>, value: FocusRequester) { state.value = value }
private fun setScale(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setChannelIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCatchupIndex(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Reading intValue during composition subscribes the caller to later changes of this index.
 */
private fun catchupIndexValue(state: MutableIntState): Int = state.intValue
private fun catchupPrograms(state: MutableState<List<EpgProgram>>): List<EpgProgram> = state.value
/**
 * Readers are notified when a new list is assigned.
 */
private fun setCatchupPrograms(state: MutableState<List<EpgProgram>>, value: List<EpgProgram>) { state.value = value }
private fun catchupFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCatchupFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCatchupTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setCatchupSelectedIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun catchupTitle(state: MutableState<String>): String = state.value
