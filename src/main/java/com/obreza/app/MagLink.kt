/*
 * Pairs a URL with a map of header names to values.
 */
package com.obreza.app

data class MagLink(
    val url: String,
    val headers: Map<String, String>
)
