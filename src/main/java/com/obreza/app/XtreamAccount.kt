package com.obreza.app

data class XtreamAccount(
    val name: String,
    val dns: String,
    val username: String,
    val password: String
) {
    /**
     * Recomputed on every access. It throws IllegalArgumentException for a blank or hostless DNS,
     * so every URL builder below can throw.
     */
    val normalizedDns: String get() = normalizeXtreamDns(dns)

    fun m3uPlusUrl(output: String = "ts"): String {
        return "$normalizedDns/get.php?username=${username.urlEncode()}&password=${password.urlEncode()}&type=m3u_plus&output=$output"
    }

    /**
     * With no action, this builds the request that authenticate reads user_info from.
     */
    fun playerApiUrl(action: String? = null, streamId: String? = null): String {
        return buildString {
            append("$normalizedDns/player_api.php?username=${username.urlEncode()}&password=${password.urlEncode()}")
            if (action != null) append("&action=${action.urlEncode()}")
            if (streamId != null) append("&stream_id=${streamId.urlEncode()}")
        }
    }

    fun xmlTvUrl(): String {
        return "$normalizedDns/xmltv.php?username=${username.urlEncode()}&password=${password.urlEncode()}"
    }

    fun toCredentials(): XtreamCredentials {
        return XtreamCredentials(normalizedDns, username, password)
    }
}
