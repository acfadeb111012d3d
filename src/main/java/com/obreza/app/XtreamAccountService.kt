/*
 * Checks an Xtream login by fetching the bare player API URL on the IO dispatcher and mapping the
 * JSON reply to an XtreamAuthResult. Any exception from URL building, the connection or JSON
 * parsing becomes an unauthorized "Connection failed" result carrying the exception message.
 */
package com.obreza.app

import java.net.HttpURLConnection
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object XtreamAccountService {
    suspend fun authenticate(account: XtreamAccount): XtreamAuthResult = withContext(Dispatchers.IO) {
        try {
            val url = URI(account.playerApiUrl()).toURL()
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Obreza/1.4")
            }

            conn.inputStream.bufferedReader().use { reader ->
                val json = JSONObject(reader.readText())
                // Uses the top-level object when the reply has no user_info wrapper.
                val userInfo = json.optJSONObject("user_info") ?: json
                // Accepts numeric or boolean auth: a boolean true fails the int read, so the
                // fallback computed from it becomes 1.
                val authValue = userInfo.optInt("auth", if (userInfo.optBoolean("auth", false)) 1 else 0)
                val status = userInfo.optString("status", "Unknown")
                // A Disabled or Banned status, in any letter case, overrides auth=1.
                val isAuthorized = authValue == 1 && !status.equals("Disabled", true) && !status.equals("Banned", true)
                // Blank text or the literal text "null" counts as no expiry.
                val expiry = userInfo.optString("exp_date").takeIf { it.isNotBlank() && it != "null" }
                XtreamAuthResult(
                    isAuthorized = isAuthorized,
                    status = status,
                    expiry = expiry,
                    message = userInfo.optString("message").takeIf { it.isNotBlank() }
                )
            }
        } catch (e: Exception) {
            XtreamAuthResult(false, "Connection failed", message = e.message)
        }
    }
}
