/*
 * Server address and login used for Xtream requests, provider flag defaulting false.
 */
package com.obreza.app

data class XtreamCredentials(
    val baseUrl: String,
    val username: String,
    val password: String,
    val configuredProvider: Boolean = false
)
