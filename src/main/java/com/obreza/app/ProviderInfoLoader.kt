package com.obreza.app

import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches (and caches, 5 min) the per-provider facts: which channels archive
 * (and for how many days), which EPG id each channel uses, the provider's
 * timezone, and the catch-up route base.
 *
 * Both metadata calls run in parallel. A missing or unknown panel timezone
 * falls back to the device default.
 */
internal suspend fun loadProviderInfo(scope: CoroutineScope, credentials: XtreamCredentials): XtreamEpgService.ProviderInfo {
    val acct = XtreamEpgService.account(credentials)
    val url = acct.playerApiUrl()
    synchronized(XtreamEpgService.providers) {
        // 300_000 ms is the 5-minute lifetime; a fresh entry returns while still holding the lock.
        XtreamEpgService.providers[url]?.takeIf { System.currentTimeMillis() - it.at < 300_000L }?.let { return it }
    }
    // Both calls start before either is awaited, so they run in parallel.
    val catD = scope.async(Dispatchers.IO) { CatalogFetch(acct)() }
    val srvD = scope.async(Dispatchers.IO) { ServerInfoFetch(url)() }
    val cat: JSONArray? = catD.await()
    val archive = LinkedHashMap<String, Int>()
    val epg = LinkedHashMap<String, String>()
    // A failed catalog leaves both maps empty, and that result is still cached.
    cat?.let { arr ->
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("stream_id")
            // Archive days, clamped to 0..7 (0 when no archive).
            archive[id] = if (o.optInt("tv_archive", 0) > 0) o.optInt("tv_archive_duration", 0).coerceIn(0, 7) else 0
            // A JSON null comes back from optString as the text "null", so it is skipped like a
            // blank id.
            val epgId = o.optString("epg_channel_id"); if (epgId.isNotBlank() && epgId != "null") epg[o.optString("stream_id")] = epgId
        }
    }
    val srv: JSONObject? = srvD.await()
    // Only known zone IDs are accepted, because TimeZone.getTimeZone quietly returns GMT for an
    // unknown ID; anything else uses the device default.
    val tz = srv?.optString("timezone")?.takeIf { it in TimeZone.getAvailableIDs() }
        ?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
    val info = XtreamEpgService.ProviderInfo(
        at = System.currentTimeMillis(), archive = archive, epgIds = epg, zone = tz,
        catchupBase = XtreamEpgService.providerCatchupBase(srv, credentials.baseUrl))
    synchronized(XtreamEpgService.providers) {
        XtreamEpgService.providers[url] = info
        // Keep at most 3 providers cached; the oldest entry goes first.
        while (XtreamEpgService.providers.size > 3) XtreamEpgService.providers.remove(XtreamEpgService.providers.keys.first())
    }
    return info
}
