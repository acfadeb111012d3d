package com.obreza.app

import org.json.JSONObject

internal class ServerInfoFetch(private val key: String) {
    /**
     * Null on request failure, a non-JSON body, or a missing server_info object.
     */
    suspend operator fun invoke(): JSONObject? = runCatching { JSONObject(XtreamEpgService.request(key)).optJSONObject("server_info") }.getOrNull()
}
