/*
 * Loads a channel's programme guide, working on its live source when one is set. Mag streams go
 * straight to MagSession. Other streams run under a 30-second timeout that fills missing catch-up
 * days and EPG id from provider info, returns a guide cached less than two minutes ago unless
 * refresh is set, and then tries two provider API actions before an XMLTV feed. Results are
 * sorted, deduplicated and stored in the shared XtreamEpgService.guides map, which is locked on
 * each access.
 */
package com.obreza.app

import java.io.IOException
import java.net.URI
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class FetchGuide(
    private val requestedChannel: Channel,
    private val playlistUrl: String,
    private val refresh: Boolean,
) {
    suspend operator fun invoke(): List<EpgProgram> {
        val channel = requestedChannel.liveSource ?: requestedChannel
        // Mag streams skip the cache, the timeout and the Xtream lookups.
        if (MagSession.isMag(channel.streamUrl)) return MagSession.guide(requestedChannel.liveSource ?: requestedChannel)
        return runCatching {
            withTimeout(30_000L) {
                val liveChannel = requestedChannel.liveSource ?: requestedChannel
                val credentials = XtreamEpgService.credentialsFor(liveChannel.streamUrl, playlistUrl)
                val id = XtreamEpgService.extractStreamId(liveChannel.streamUrl)
                // A change in stream, playlist or EPG settings gives a new key and so a cache
                // miss.
                val key = "${liveChannel.streamUrl}|$playlistUrl|${liveChannel.epgId}|${liveChannel.epgUrl}"
                val info = credentials?.let { XtreamEpgService.providerInfo(it) }
                if (!liveChannel.metadataManaged && id != null && liveChannel.catchupSource.isNullOrBlank()) info?.archive?.get(id)?.let { liveChannel.catchupDays = it }
                if (liveChannel.epgId.isNullOrBlank() && id != null) info?.epgIds?.get(id)?.let { liveChannel.epgId = it }
                if (!refresh) {
                    val cached = synchronized(XtreamEpgService.guides) {
                        // An entry stored 150 s ago is past the 120,000 ms limit and is fetched
                        // again.
                        XtreamEpgService.guides[key]?.takeIf { System.currentTimeMillis() - it.at < 120_000L }
                    }
                    if (cached != null) return@withTimeout cached.programs
                }
                var programs = emptyList<EpgProgram>()
                // Set once a provider endpoint returned a parseable response.
                var providerAnswered = false
                if (credentials != null && id != null) {
                    val session = XtreamEpgService.account(credentials)
                    for (action in listOf("get_simple_data_table", "get_short_epg")) {
                        try {
                            // Times are parsed in the provider's time zone, or in the device
                            // default when that is unknown.
                            programs = XtreamEpgService.parseResponse(
                                XtreamEpgService.request(
                                    session.playerApiUrl(action, id) +
                                        "&limit=1000".takeIf { action == "get_short_epg" }.orEmpty(),
                                ),
                                info?.zone ?: TimeZone.getDefault(),
                            )
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (e: Exception) {
                            continue
                        }
                        // Reached only after a parsed response, so an empty answer still counts as
                        // the provider answering; only a non-empty one stops the loop.
                        providerAnswered = true
                        if (programs.isNotEmpty()) break
                    }
                }
                var loaded = true
                if (programs.isEmpty()) {
                    val epgUrl = liveChannel.epgUrl
                    // The channel's epgUrl is resolved against the playlist URL and kept as given
                    // if resolving throws; without an epgUrl, the provider's xmltv.php with
                    // encoded credentials is used.
                    val xmltvUrl = epgUrl?.let {
                        runCatching {
                            URI(playlistUrl).resolve(
                                it,
                            ).toString()
                        }.getOrDefault(it)
                    } ?: credentials?.let { "${it.baseUrl}/xmltv.php?username=${XtreamEpgService.run { it.username.encode() }}&password=${XtreamEpgService.run { it.password.encode() }}" }
                    if (xmltvUrl != null) {
                        try {
                            programs = XtreamEpgService.readXmlGuide(
                                xmltvUrl,
                                liveChannel.epgId ?: id.orEmpty(),
                            )
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (e: Exception) {
                            // A failed XMLTV read is tolerated only if a provider endpoint had
                            // already answered.
                            loaded = providerAnswered
                        }
                    } else {
                        loaded = providerAnswered
                    }
                } else {
                    loaded = providerAnswered
                }
                // When a source answered but held nothing, an empty list is returned and cached
                // instead of this error.
                if (!loaded) throw IOException("Could not load the programme guide. Check your provider connection and try again.")
                // distinctBy keeps the first of the entries that share a start time and title.
                programs.sortedBy { it.startTimestampMs }.distinctBy { it.startTimestampMs to it.title }.also { result ->
                    synchronized(XtreamEpgService.guides) {
                        XtreamEpgService.guides[key] = XtreamEpgService.CachedGuide(System.currentTimeMillis(), result)
                        // Removes keys from the front of the map's iteration order until 64
                        // remain.
                        while (XtreamEpgService.guides.size > 64) XtreamEpgService.guides.remove(XtreamEpgService.guides.keys.first())
                    }
                }
            }
        }.getOrElse {
            // Only the timeout is reworded; other errors, including cancellation, are rethrown.
            when (it) {
                is TimeoutCancellationException -> throw IOException("Programme guide request timed out. Please try again.")
                else -> throw it
            }
        }
    }
}
