/*
 * Saved audio track choice, matched by ordinal first and then by language.
 */
package com.obreza.app

internal data class AudioTrackPreference(
    val ordinal: Int, val language: String?, val label: String?
)
