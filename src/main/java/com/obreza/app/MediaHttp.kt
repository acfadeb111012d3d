/*
 * Builds Media3 data-source factories for streams. Without headers it returns the plain HTTP
 * factory. With headers it builds an OkHttp client whose network interceptor strips credential
 * headers from each request. It adds the given headers back only on the stream URL's own origin
 * and sends other hosts just the User-Agent. With TenantRuntime enabled and no headers given,
 * tenant media headers that carry Authorization are used instead.
 */
package com.obreza.app

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

fun providerHttpFactory(): DefaultHttpDataSource.Factory =
    DefaultHttpDataSource.Factory()
        .setUserAgent("Obreza")
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)
        .setAllowCrossProtocolRedirects(
            !TenantRuntime.enabled || TenantRuntime.client.allowsInsecureTransport()
        )

fun magHttpFactory(streamUrl: String, headers: Map<String, String>): DataSource.Factory {
    if (TenantRuntime.enabled && headers.isEmpty()) {
        val media = TenantRuntime.client.mediaHeaders(streamUrl)
        // The recursive call passes a non-empty map, so it skips this block and goes straight to
        // the OkHttp path.
        if (media.containsKey("Authorization")) return magHttpFactory(streamUrl, media)
    }
    if (headers.isEmpty()) return providerHttpFactory()
    val origin = URI(streamUrl)
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        // No redirects between HTTP and HTTPS.
        .followSslRedirects(false)
        .addNetworkInterceptor { chain ->
            val request = chain.request()
            // URI reports -1 when the stream URL has no explicit port, so the scheme default is
            // used; an https origin without a port matches only requests to port 443.
            val sameOrigin = request.url.scheme == origin.scheme &&
                request.url.host == origin.host &&
                request.url.port == (if (origin.port >= 0) origin.port else if (origin.scheme == "https") 443 else 80)
            // Platform media URLs on the same origin use their own authorization headers.
            val requestHeaders =
                if (TenantRuntime.enabled && sameOrigin &&
                    request.url.toString().startsWith(installationIssuer("https://media-platform.example/") + "/api/v2/media/")
                ) TenantRuntime.client.mediaHeaders(request.url.toString()) else headers
            // As a network interceptor this runs on every hop, followed redirects included, so
            // headers from an earlier hop are dropped before the origin rule below is applied.
            val newRequest = request.newBuilder()
                .removeHeader("Cookie")
                .removeHeader("Authorization")
                .removeHeader("X-User-Agent")
                .removeHeader("Referer")
            // Other hosts only receive the User-Agent.
            requestHeaders.forEach { (name, value) ->
                if (sameOrigin || name.equals("User-Agent", ignoreCase = true)) {
                    newRequest.header(name, value)
                }
            }
            chain.proceed(newRequest.build())
        }
        .build()
    // Falls back to "Obreza" when the headers carry no User-Agent.
    return OkHttpDataSource.Factory(client).setUserAgent(headers["User-Agent"] ?: "Obreza")
}
