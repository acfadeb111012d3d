/*
 * Records one saved track choice: its ordinal, optional language and label, and an off flag.
 */
package com.obreza.app

data class SavedPlaybackTrack(
    val ordinal: Int,
    val language: String?,
    val label: String?,
    val off: Boolean = false,
)
