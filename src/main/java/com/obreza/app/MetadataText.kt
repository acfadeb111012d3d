/*
 * Cleans a raw metadata string: it applies a fixed series of text and pattern replacements, trims
 * the result, and returns null when nothing usable is left or the text is a placeholder word such
 * as "null", "none" or "undefined".
 */
package com.obreza.app

import java.util.Locale

fun metadataText(raw: String?): String? =
    raw?.replace("", " ")
        ?.replace("&quot;", "\"")
        ?.replace("&#39;", "'")
        ?.replace("", "<")
        ?.replace("", ">")
        ?.replace("", "&")
        ?.replace(Regex(""), "\n")
        ?.replace(Regex(""), "")
        ?.trim()
        ?.takeIf { it.isNotBlank() && it.lowercase(Locale.ROOT) !in listOf("null", "", "none", "undefined") }
