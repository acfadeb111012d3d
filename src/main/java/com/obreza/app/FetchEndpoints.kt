/*
 * Tries each action for one stream id in order and returns the first non-empty parsed programme
 * list. It returns an empty list when every action throws or parses to nothing.
 */
package com.obreza.app

import java.util.concurrent.CancellationException

internal class FetchEndpoints(
    private val actions: List<String>,
    private val credentials: XtreamCredentials,
    private val id: String,
    private val limit: Int,
) {
    @Suppress("InstanceOfCheckForException")
    suspend operator fun invoke(): List<EpgProgram> {
        actions.forEach { action ->
            try {
                XtreamEpgService.parseResponse(
                    XtreamEpgService.request(
                        XtreamEpgService.account(credentials).playerApiUrl(action, id) +
                            "&limit=$limit".takeIf { action == "get_short_epg" }.orEmpty(),
                    ),
                ).takeIf { it.isNotEmpty() }
                    ?.let { return it }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other failure moves on to
                // the next action.
                throw cancellation
            } catch (e: Exception) {
                // Fall through to the next endpoint.
            }
        }
        // Reached when every action threw or returned no programmes.
        return emptyList()
    }
}
