package com.obreza.app

/** Retains the latest observed playback position and the request it belonged to. */
class PlaybackResumeState {
    private var observedRequest: Int? = null
    private var position = 0L

    fun observed(positionMs: Long, requestId: Int) {
        position = positionMs.coerceAtLeast(0); observedRequest = requestId
    }

    /**
     * A command applies only until this request reports a position. After that the observed
     * position wins, unless it is 0.
     */
    fun target(command: Long?, requestId: Int, isLive: Boolean): Long? =
        if (isLive) null else command?.takeIf { observedRequest != requestId } ?: position.takeIf { it > 0 } ?: command
}
