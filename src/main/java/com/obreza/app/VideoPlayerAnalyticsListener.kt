/*
 * Forwards two ExoPlayer analytics events to Compose. The audio decoder name is logged, stored in
 * state and passed to the newest callback. The first rendered video frame is logged with its delay
 * since openedAt and reported once.
 */
package com.obreza.app

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kotlin.jvm.internal.Ref

internal class VideoPlayerAnalyticsListener(
    private val audioDecoderName: MutableState<String>,
    private val latestOnAudioDecoder: State<((String) -> Unit)?>,
    private val firstFrame: Ref.BooleanRef,
    private val openedAt: Long,
    private val latestOnFirstVideoFrame: State<(() -> Unit)?>
) : AnalyticsListener {
    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        AppDiagnostics.breadcrumb("Exo audio decoder: $decoderName")
        audioDecoderName.value = decoderName
        latestOnAudioDecoder.value?.invoke(decoderName)
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        // firstFrame is a shared flag, so later frames are ignored; e.g. openedAt 1000 with the
        // clock at 1450 logs "450 ms" and fires the callback once.
        if (!firstFrame.element) {
            firstFrame.element = true
            val elapsed = SystemClock.elapsedRealtime() - openedAt
            AppDiagnostics.breadcrumb("Exo first video frame: ${elapsed} ms")
            latestOnFirstVideoFrame.value?.invoke()
        }
    }
}
