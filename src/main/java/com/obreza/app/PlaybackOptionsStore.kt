/*
 * Persists PlaybackOptions per stream URL as JSON in private shared preferences, under a SHA-256
 * hex key of the URL. Loading discards entries stamped in the future or over 30 days old; saving
 * stamps the current time and prunes other entries.
 */
package com.obreza.app

import android.content.Context
import com.google.gson.Gson
import java.security.MessageDigest

class PlaybackOptionsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("playback_options_v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    private fun key(url: String) = "stream_" + MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    fun load(url: String, now: Long = System.currentTimeMillis()): PlaybackOptions {
        val saved = runCatching { gson.fromJson(prefs.getString(key(url), null), PlaybackOptions::class.java) }.getOrNull() ?: return PlaybackOptions()
        // Either a future updatedAt or an age above 30 days yields defaults.
        if (saved.updatedAt > now || now - saved.updatedAt > 30L * 24 * 60 * 60 * 1000) return PlaybackOptions()
        return saved.safe()
    }

    fun save(url: String, value: PlaybackOptions, now: Long = System.currentTimeMillis()) {
        val editor = prefs.edit().putString(key(url), gson.toJson(value.safe().copy(updatedAt = now)))
        // Other entries are ranked newest first, with unparseable ones counting as 0. Those ranked
        // 199th or later, or over 30 days old, are removed, leaving at most 200 including this
        // key.
        prefs.all.entries.filter { it.key.startsWith("stream_") && it.key != key(url) }.map { it.key to runCatching { gson.fromJson(it.value as String, PlaybackOptions::class.java).updatedAt }.getOrDefault(0L) }
            .sortedByDescending { it.second }.forEachIndexed { index, (k, updatedAt) -> if (index >= 199 || now - updatedAt > 30L * 24 * 60 * 60 * 1000) editor.remove(k) }
        editor.apply()
    }
}
