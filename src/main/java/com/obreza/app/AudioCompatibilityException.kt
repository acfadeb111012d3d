/*
 * Signals that the preferred audio track requires compatible PCM decoding.
 */
package com.obreza.app

internal class AudioCompatibilityException(
    val preference: AudioTrackPreference,
    val mimeType: String? = null
) : IllegalStateException("This audio track needs compatible PCM decoding")
