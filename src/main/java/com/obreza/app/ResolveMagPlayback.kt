/*
 * Resolves a MAG playback URL into a playable link on the IO dispatcher and reports buffering,
 * failure and the result through the passed Compose states. When the VLC engine is active and the
 * resolved headers include Cookie or Authorization, it wraps the result in a MagMediaGateway and
 * publishes the gateway's URL with no headers instead.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveMagPlayback(
    isMagPlayback: Boolean,
    playbackStatus: MutableState<PlaybackStatus>,
    playbackErrorMessage: MutableState<String?>,
    canonicalPlaybackUrl: String,
    activeEngineForStream: MutableState<PlayerEngine>,
    magGateway: MutableState<MagMediaGateway?>,
    magLink: MutableState<MagLink?>
) {
    if (!isMagPlayback) return
    try {
        // Status and error are reset before resolving, so a previous error message is cleared
        // while the stream buffers.
        playbackStatus.value = PlaybackStatus.BUFFERING
        playbackErrorMessage.value = null
        val resolved = withContext(Dispatchers.IO) { MagSession.resolve(canonicalPlaybackUrl) }
        // VLC cannot send these headers itself, so the link is served through a local gateway
        val needsVlcGateway = activeEngineForStream.value == PlayerEngine.VLC &&
            resolved.headers.keys.any { it == "Cookie" || it == "Authorization" }
        if (needsVlcGateway) {
            val gateway = MagMediaGateway(resolved)
            magGateway.value = gateway
            magLink.value = MagLink(gateway.url, emptyMap())
        } else {
            magLink.value = resolved
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppDiagnostics.record("PLAYBACK_ERROR", "error", "MAG media link resolution failed", e)
        playbackStatus.value = PlaybackStatus.FAILED
        playbackErrorMessage.value = e.message ?: "Unable to open MAG stream."
    }
}
