/*
 * Detects frozen video while audio keeps playing. It is polled with frame and buffer counters and
 * keeps its state between calls. reported is never cleared, so each instance reports at most once.
 */
package com.obreza.app

class VideoStallTracker(
    private val timeoutMs: Long = 12000L
) {
    private var lastVideoFrames = -1L
    private var lastAudioBuffers = -1L
    private var lastVideoAt = 0L
    private var armed = false
    private var reported = false

    // Reports once when audio keeps advancing while the video frame count stays unchanged for timeoutMs.
    fun sample(nowMs: Long, videoFrames: Long, audioBuffers: Long, watch: Boolean): Boolean {
        if (!watch || videoFrames < 0L || audioBuffers < 0L) {
            armed = false
            return false
        }
        // Restarts the timer when just rearmed, when video advances, or when the audio count
        // drops, e.g. after a counter reset.
        if (!armed || videoFrames != lastVideoFrames || audioBuffers < lastAudioBuffers) {
            lastVideoAt = nowMs
            armed = true
        }
        // Audio must have grown since the previous sample, so paused audio never counts as a
        // stall.
        val stalled = !reported && lastAudioBuffers >= 0L && audioBuffers > lastAudioBuffers && nowMs - lastVideoAt >= timeoutMs
        lastVideoFrames = videoFrames
        lastAudioBuffers = audioBuffers
        if (stalled) reported = true
        return stalled
    }
}
