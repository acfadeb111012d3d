/*
 * Fetches the endpoint's server_info object, or null when it is missing or on any failure.
 */
package com.obreza.app

import org.json.JSONObject

internal class ServerInfoFetch(private val endpoint: String) {
    suspend operator fun invoke(): JSONObject? = runCatching { JSONObject(XtreamEpgService.request(endpoint)).optJSONObject("server_info") }.getOrNull()
}
