/*
 * Fetches live streams as a JSON array, returning null on any failure.
 */
package com.obreza.app

import org.json.JSONArray

internal class CatalogFetch(private val account: XtreamAccount) {
    suspend operator fun invoke(): JSONArray? = runCatching { JSONArray(XtreamEpgService.request(account.playerApiUrl("get_live_streams"))) }.getOrNull()
}
