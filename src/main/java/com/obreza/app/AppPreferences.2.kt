package com.obreza.app

private val adultCategoryPattern = Regex(
    """(?:\b(?:adults?|xxx|18\s*plus|porn|erotic|playboy)\b|18\s*\+)""",
    RegexOption.IGNORE_CASE
)

fun ChannelCategory.isAdultCategory(): Boolean {
    return adultCategoryPattern.containsMatchIn(name)
}

fun Channel.isAdultContent(): Boolean {
    return adultCategoryPattern.containsMatchIn(groupTitle.orEmpty())
}

/**
 * Only live URLs containing "/live/" are rewritten; any other type, an AUTO format, or a URL
 * without that path segment is returned unchanged.
 */
fun applyStreamFormat(url: String, format: StreamOutputFormat, type: VideoType): String {
    if (type != VideoType.LIVE || format == StreamOutputFormat.AUTO) return url
    if (!Regex("/live/", RegexOption.IGNORE_CASE).containsMatchIn(url)) return url

    val extension = when (format) {
        StreamOutputFormat.MPEG_TS -> "ts"
        StreamOutputFormat.HLS -> "m3u8"
        StreamOutputFormat.DASH -> "mpd"
        StreamOutputFormat.AUTO -> return url
    }
    // The fragment and then the query are split off first so the extension lands on the path, e.g.
    // "h/live/1.ts?x=1#a" with HLS gives "h/live/1.m3u8?x=1#a".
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

fun List<ChannelCategory>.applyContentSettings(type: VideoType, settings: AppSettings): List<ChannelCategory> {
    val hidden = settings.hiddenCategories(type)
    val categories = filterNot { it.name in hidden }.let { values ->
        when (settings.contentSort) {
            ContentSort.A_TO_Z -> values.sortedBy { it.name.lowercase() }
            ContentSort.Z_TO_A -> values.sortedByDescending { it.name.lowercase() }
            ContentSort.DEFAULT -> values
        }
    }
    // Channels inside each kept category get the same order as the categories, while DEFAULT keeps
    // the source order.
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
