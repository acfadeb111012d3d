/*
 * Stores the app's playback, display, content and parental-control settings in one private
 * SharedPreferences file and rebuilds them as an AppSettings value, alongside helpers that apply
 * those settings to channel data and stream URLs. load reads every key with a fallback and clamps
 * numeric ranges, while save writes all fields through one editor. The parental PIN is kept only
 * as a SHA-256 hex digest, and a stored refresh timestamp drives the playlist refresh check. The
 * top-level functions flag adult categories by regex, rewrite live stream extensions, and hide and
 * sort categories and their channels.
 */
package com.obreza.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class AppPreferences(context: Context) {
    /**
     * Built from applicationContext, so the instance does not keep the passed Context itself
     * alive.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Unknown or missing enum names fall back through enumValue, and integers are clamped rather
     * than rejected: a stored seek of 3 reads as 5 and 90 reads as 60. String sets are copied with
     * toSet because SharedPreferences forbids changing the set it returns.
     */
    fun load(): AppSettings = AppSettings(
        playerEngine = enumValue(KEY_ENGINE, PlayerEngine.AUTO),
        bufferSize = enumValue(KEY_BUFFER, BufferSize.BALANCED),
        streamFormat = enumValue(KEY_STREAM_FORMAT, StreamOutputFormat.AUTO),
        decoderMode = enumValue(KEY_DECODER, HardwareDecoderMode.AUTO),
        defaultAspectRatio = enumValue(KEY_ASPECT, AspectRatioMode.FIT),
        seekSeconds = preferences.getInt(KEY_SEEK_SECONDS, 10).coerceIn(5, 60),
        contentSort = enumValue(KEY_SORT, ContentSort.DEFAULT),
        contentLayout = enumValue(KEY_LAYOUT, ContentLayout.GRID),
        deviceMode = enumValue(KEY_DEVICE_MODE, DeviceMode.AUTO),
        clockFormat = enumValue(KEY_CLOCK_FORMAT, ClockFormat.HOUR_12),
        language = enumValue(KEY_LANGUAGE, AppLanguage.SYSTEM),
        externalPlayer = enumValue(KEY_EXTERNAL_PLAYER, ExternalPlayerMode.INTERNAL),
        resumePlayback = preferences.getBoolean(KEY_RESUME_PLAYBACK, true),
        autoPlayNextEpisode = preferences.getBoolean(KEY_AUTO_NEXT_EPISODE, true),
        playlistRefresh = enumValue(KEY_PLAYLIST_REFRESH, PlaylistRefresh.DAILY),
        videoQuality = enumValue("video_quality", VideoQuality.AUTO),
        audioLanguage = preferences.getString("audio_language", "auto") ?: "auto",
        subtitlesEnabled = preferences.getBoolean(KEY_SUBTITLE_ENABLED, true),
        subtitleSizeSp = preferences.getInt(KEY_SUBTITLE_SIZE, 34).coerceIn(16, 56),
        subtitleTextColor = preferences.getLong(KEY_SUBTITLE_TEXT_COLOR, 0xFFFFFFFFL),
        subtitleBackgroundColor = preferences.getLong(KEY_SUBTITLE_BACKGROUND_COLOR, 0x66000000L),
        parentalControlEnabled = preferences.getBoolean(KEY_PARENTAL_ENABLED, false),
        hiddenLiveCategories = preferences.getStringSet(KEY_HIDDEN_LIVE, emptySet()).orEmpty().toSet(),
        hiddenMovieCategories = preferences.getStringSet(KEY_HIDDEN_MOVIES, emptySet()).orEmpty().toSet(),
        hiddenSeriesCategories = preferences.getStringSet(KEY_HIDDEN_SERIES, emptySet()).orEmpty().toSet(),
    )

    /**
     * Writes every field in one editor, and apply persists it asynchronously. No range checks
     * happen here; load clamps on the way back. The literal "video_quality" and "audio_language"
     * keys must stay identical to the ones load uses.
     */
    fun save(settings: AppSettings) {
        preferences.edit()
            .putString(KEY_ENGINE, settings.playerEngine.name)
            .putString(KEY_BUFFER, settings.bufferSize.name)
            .putString(KEY_STREAM_FORMAT, settings.streamFormat.name)
            .putString(KEY_DECODER, settings.decoderMode.name)
            .putString(KEY_ASPECT, settings.defaultAspectRatio.name)
            .putInt(KEY_SEEK_SECONDS, settings.seekSeconds)
            .putString(KEY_SORT, settings.contentSort.name)
            .putString(KEY_LAYOUT, settings.contentLayout.name)
            .putString(KEY_DEVICE_MODE, settings.deviceMode.name)
            .putString(KEY_CLOCK_FORMAT, settings.clockFormat.name)
            .putString(KEY_LANGUAGE, settings.language.name)
            .putString(KEY_EXTERNAL_PLAYER, settings.externalPlayer.name)
            .putBoolean(KEY_RESUME_PLAYBACK, settings.resumePlayback)
            .putBoolean(KEY_AUTO_NEXT_EPISODE, settings.autoPlayNextEpisode)
            .putString(KEY_PLAYLIST_REFRESH, settings.playlistRefresh.name)
            .putString("video_quality", settings.videoQuality.name)
            .putString("audio_language", settings.audioLanguage)
            .putBoolean(KEY_SUBTITLE_ENABLED, settings.subtitlesEnabled)
            .putInt(KEY_SUBTITLE_SIZE, settings.subtitleSizeSp)
            .putLong(KEY_SUBTITLE_TEXT_COLOR, settings.subtitleTextColor)
            .putLong(KEY_SUBTITLE_BACKGROUND_COLOR, settings.subtitleBackgroundColor)
            .putBoolean(KEY_PARENTAL_ENABLED, settings.parentalControlEnabled)
            .putStringSet(KEY_HIDDEN_LIVE, settings.hiddenLiveCategories)
            .putStringSet(KEY_HIDDEN_MOVIES, settings.hiddenMovieCategories)
            .putStringSet(KEY_HIDDEN_SERIES, settings.hiddenSeriesCategories)
            .apply()
    }

    /**
     * Accepts exactly four digit characters, so "12a4" or "12345" throws IllegalArgumentException.
     * Only the digest is stored, never the PIN itself.
     */
    fun setParentalPin(pin: String) {
        require(pin.length == 4 && pin.all { it.isDigit() }) { "PIN must contain exactly 4 digits" }
        preferences.edit().putString(KEY_PARENTAL_PIN_HASH, hash(pin)).apply()
    }

    /**
     * Until setParentalPin has stored a digest, getString returns the digest of DEFAULT_PIN, so
     * "0000" verifies. Input of any other shape simply fails to match.
     */
    fun verifyParentalPin(pin: String): Boolean =
        preferences.getString(KEY_PARENTAL_PIN_HASH, hash(DEFAULT_PIN)) == hash(pin)

    /**
     * Each assignment commits immediately through apply.
     */
    var hasPlaylist: Boolean
        get() = preferences.getBoolean(KEY_HAS_PLAYLIST, false)
        set(value) { preferences.edit().putBoolean(KEY_HAS_PLAYLIST, value).apply() }

    fun setActivePlaylistUrl(url: String) {
        preferences.edit().putString(KEY_ACTIVE_PLAYLIST_URL, url).apply()
    }

    /**
     * Records the time that shouldRefreshPlaylist measures against.
     */
    fun markPlaylistRefreshed(timestamp: Long = System.currentTimeMillis()) {
        preferences.edit().putLong(KEY_LAST_PLAYLIST_REFRESH, timestamp).apply()
    }

    /**
     * A null intervalMs means never refresh, and 0 means always refresh. Otherwise it compares
     * elapsed time with the interval: with an interval of 86,400,000 ms, a last refresh at 1,000
     * and now at 86,401,000, the difference equals the interval and it returns true. If no refresh
     * was ever recorded, the last time reads as 0.
     */
    fun shouldRefreshPlaylist(policy: PlaylistRefresh, now: Long = System.currentTimeMillis()): Boolean {
        val interval = policy.intervalMs ?: return false
        if (interval == 0L) return true
        return now - preferences.getLong(KEY_LAST_PLAYLIST_REFRESH, 0L) >= interval
    }

    /**
     * reified lets enumValueOf resolve T at runtime. runCatching turns the
     * IllegalArgumentException for a renamed or unknown constant name into the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(key: String, fallback: T): T =
        runCatching { enumValueOf<T>(preferences.getString(key, fallback.name) ?: fallback.name) }
            .getOrDefault(fallback)

    /**
     * Formats each byte as two lowercase hex characters, so the 32-byte digest becomes a
     * 64-character string. Changing this format would make previously stored PIN digests stop
     * matching.
     */
    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * These strings are the on-disk keys. Renaming one orphans the value already saved under the
     * old name.
     */
    companion object {
        private const val PREFS_NAME = "kalki_app_settings"
        private const val KEY_ENGINE = "player_engine"
        private const val KEY_BUFFER = "buffer_size"
        private const val KEY_STREAM_FORMAT = "stream_format"
        private const val KEY_DECODER = "decoder_mode"
        private const val KEY_ASPECT = "default_aspect"
        private const val KEY_SEEK_SECONDS = "seek_seconds"
        private const val KEY_SORT = "content_sort"
        private const val KEY_LAYOUT = "content_layout"
        private const val KEY_DEVICE_MODE = "device_mode"
        private const val KEY_CLOCK_FORMAT = "clock_format"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_EXTERNAL_PLAYER = "external_player"
        private const val KEY_RESUME_PLAYBACK = "resume_playback"
        private const val KEY_AUTO_NEXT_EPISODE = "auto_next_episode"
        private const val KEY_PLAYLIST_REFRESH = "playlist_refresh"
        private const val KEY_SUBTITLE_ENABLED = "subtitle_enabled"
        private const val KEY_SUBTITLE_SIZE = "subtitle_size"
        private const val KEY_SUBTITLE_TEXT_COLOR = "subtitle_text_color"
        private const val KEY_SUBTITLE_BACKGROUND_COLOR = "subtitle_background_color"
        private const val KEY_PARENTAL_ENABLED = "parental_enabled"
        private const val KEY_HIDDEN_LIVE = "hidden_live_categories"
        private const val KEY_HIDDEN_MOVIES = "hidden_movie_categories"
        private const val KEY_HIDDEN_SERIES = "hidden_series_categories"
        private const val KEY_PARENTAL_PIN_HASH = "parental_pin_hash"
        private const val KEY_LAST_PLAYLIST_REFRESH = "last_playlist_refresh"
        private const val KEY_HAS_PLAYLIST = "has_playlist"
        private const val KEY_ACTIVE_PLAYLIST_URL = "active_playlist_url"
        private const val DEFAULT_PIN = "0000"
    }
}

/**
 * Case-insensitive. It matches whole words such as "adult", "adults", "xxx" and "18 plus", or
 * "18+" with optional spaces. "XXX Movies" matches, but "Adultswim" does not, because of the word
 * boundary.
 */
private val adultCategoryPattern = Regex(
    """(?:\b(?:adults?|xxx|18\s*plus|porn|erotic|playboy)\b|18\s*\+)""",
    RegexOption.IGNORE_CASE
)

fun ChannelCategory.isAdultCategory(): Boolean {
    return adultCategoryPattern.containsMatchIn(name)
}

/**
 * A null groupTitle becomes empty text and never matches.
 */
fun Channel.isAdultContent(): Boolean {
    return adultCategoryPattern.containsMatchIn(groupTitle.orEmpty())
}

fun applyStreamFormat(url: String, format: StreamOutputFormat, type: VideoType): String {
    if (type != VideoType.LIVE || format == StreamOutputFormat.AUTO) return url
    if (!Regex("/live/", RegexOption.IGNORE_CASE).containsMatchIn(url)) return url

    val extension = when (format) {
        StreamOutputFormat.MPEG_TS -> "ts"
        StreamOutputFormat.HLS -> "m3u8"
        StreamOutputFormat.DASH -> "mpd"
        // AUTO has already returned above; this branch keeps the when exhaustive.
        StreamOutputFormat.AUTO -> return url
    }
    // The fragment is split off first, so a '?' inside the fragment is not mistaken for the query.
    val fragment = url.substringAfter('#', "").let {
        if (it.isEmpty()) "" else "#$it"
    }
    val withoutFragment = url.substringBefore('#')
    val query = withoutFragment.substringAfter('?', "").let {
        if (it.isEmpty()) "" else "?$it"
    }
    val pathWithoutQuery = withoutFragment.substringBefore('?')
    // Replace any existing stream extension with the requested one
    val basePath = pathWithoutQuery.replace(Regex("\\.(ts|m3u8|mpd)$", RegexOption.IGNORE_CASE), "")
    return "$basePath.$extension$query$fragment"
}

/**
 * Drops categories whose names are in settings.hiddenCategories(type), then sorts both the
 * categories and each category's channels in the same direction by lowercased name. DEFAULT keeps
 * the incoming order.
 */
fun List<ChannelCategory>.applyContentSettings(type: VideoType, settings: AppSettings): List<ChannelCategory> {
    val hidden = settings.hiddenCategories(type)
    val categories = filterNot { it.name in hidden }.let { values ->
        when (settings.contentSort) {
            ContentSort.A_TO_Z -> values.sortedBy { it.name.lowercase() }
            ContentSort.Z_TO_A -> values.sortedByDescending { it.name.lowercase() }
            ContentSort.DEFAULT -> values
        }
    }
    // Builds new ChannelCategory objects, so the receiver list and its categories are left
    // unmodified.
    return categories.map { category ->
        ChannelCategory(
            name = category.name,
            channels = when (settings.contentSort) {
                ContentSort.A_TO_Z -> category.channels.sortedBy { it.name.lowercase() }
                ContentSort.Z_TO_A -> category.channels.sortedByDescending { it.name.lowercase() }
                ContentSort.DEFAULT -> category.channels
            }
        )
    }
}
