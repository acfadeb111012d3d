/*
 * Polls the programme guide of a live channel every two minutes and exposes the latest list as
 * Compose state. A failed fetch keeps the previous list, and nothing is fetched for channels that
 * are not live.
 */
package com.obreza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Keeps the programme guide of a live channel fresh. */
@Composable
fun rememberLiveProgrammes(channel: Channel, playlistUrl: String): List<EpgProgram> {
    val programmes = remember(channel.streamUrl) { mutableStateOf<List<EpgProgram>>(emptyList()) }
    LaunchedEffect(channel.streamUrl, playlistUrl) {
        if (channel.videoType != VideoType.LIVE) return@LaunchedEffect
        while (true) {
            try {
                programmes.value = XtreamEpgService.fetchGuide(channel, playlistUrl)
            } catch (e: CancellationException) {
                // Rethrown so that leaving composition or a key change stops the loop instead of
                // the generic catch below swallowing it.
                throw e
            } catch (_: Exception) {
                // Keep the last known schedule.
            }
            // Refresh every two minutes.
            delay(120_000)
        }
    }
    return programmes.value
}
