/*
 * Runs a loopback HTTP proxy that fetches a link's media through OkHttp. An acceptor thread hands
 * each connection to a worker. The worker parses one GET or HEAD for /<secret>?url=<encoded
 * target>, fetches it and relays the status, selected headers and body. Link headers reach only
 * the link's own origin. HLS playlists are rewritten so their entries and URI attributes point
 * back here.
 */
package com.obreza.app

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class MagMediaGateway(private val link: MagLink) : AutoCloseable {
    private val origin = URI(link.url)
    /**
     * Requests whose path lacks this random segment are dropped.
     */
    private val secret = UUID.randomUUID().toString()
    /**
     * Port 0 lets the system choose a free port, and the server is bound to loopback only.
     */
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    /**
     * Nothing is queued, so a ninth concurrent connection is rejected and then closed by the
     * acceptor.
     */
    private val workers = ThreadPoolExecutor(0, 8, 30, TimeUnit.SECONDS, SynchronousQueue())
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addNetworkInterceptor { chain ->
            val request = chain.request()
            val sameOrigin = request.url.scheme == origin.scheme &&
                request.url.host == origin.host &&
                request.url.port == (if (origin.port >= 0) origin.port else if (origin.scheme == "https") 443 else 80)
            // This runs for each network hop, redirects included, so every hop is stripped before
            // same-origin link headers are added back.
            val builder = request.newBuilder()
                .removeHeader("Cookie").removeHeader("Authorization").removeHeader("Referer").removeHeader("X-User-Agent")
            // The link's headers go only to its own origin; other hosts get just the User-Agent.
            link.headers.forEach { (name, value) ->
                if (sameOrigin || name.equals("User-Agent", ignoreCase = true)) builder.header(name, value)
            }
            chain.proceed(builder.build())
        }.build()

    private val acceptor = thread(isDaemon = true, name = "MAG device transport") {
        while (!server.isClosed) {
            try {
                val socket = server.accept()
                try {
                    workers.execute { serve(socket) }
                } catch (e: RejectedExecutionException) {
                    socket.close()
                }
            } catch (e: IOException) {
                // An accept failure while the server is still open shuts the whole gateway.
                if (!server.isClosed) close()
            }
        }
    }

    val url get() = local(link.url)

    /**
     * The target is form-encoded, and serve() decodes it with URLDecoder.
     */
    private fun local(target: String) = "http://127.0.0.1:${server.localPort}/$secret?url=${URLEncoder.encode(target, "UTF-8")}"

    private fun serve(socket: Socket) = socket.use { client ->
        // Malformed, refused or failed requests just drop the connection.
        try {
            client.soTimeout = 15_000
            val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            // End of stream yields one empty part, so the connection is dropped.
            val parts = input.readLine().orEmpty().split(' ')
            if (parts.size < 2 || parts[0] !in listOf("GET", "HEAD") || !parts[1].startsWith("/$secret?url=")) return@use
            val headers = mutableMapOf<String, String>(); var total = 0
            while (true) {
                val line = input.readLine() ?: break; if (line.isEmpty()) break
                // Header text over 32 KiB throws and drops the connection, and a repeated name
                // keeps its last value.
                total += line.length; require(total < 32 * 1024)
                headers[line.substringBefore(':').lowercase()] = line.substringAfter(':', "").trim()
            }
            // Only http and https targets pass.
            val target = URLDecoder.decode(parts[1].substringAfter("?url="), "UTF-8").also { require(URI(it).scheme in listOf("http", "https")) }
            // Only the client's Range header is forwarded upstream.
            http.newCall(Request.Builder().url(target).method(parts[0], null).apply { headers["range"]?.let { header("Range", it) } }.build()).execute().use { relay(it, parts[0], client) }
        } catch (e: Exception) {
        }
    }

    private fun relay(response: Response, method: String, socket: Socket) {
        val body = response.body
        // response.request reflects redirects, so detection and resolving use the final URL.
        val playlist = (response.header("Content-Type").orEmpty().contains("mpegurl", true) ||
            response.request.url.encodedPath.endsWith(".m3u8", ignoreCase = true)) && method == "GET" && response.isSuccessful
        // Playlists are read whole (up to 4 MiB) so their entries can be pointed back at this gateway.
        val bytes = if (playlist) {
            // An unknown length is -1 and passes on to the buffer check.
            require((body?.contentLength() ?: 0L) <= 4 * 1024 * 1024)
            requireNotNull(body)
            // Buffering one byte past 4 MiB makes an oversized body fail the next check.
            val source = body.source().apply { request(4 * 1024 * 1024 + 1) }
            require(source.buffer.size <= 4 * 1024 * 1024)
            val text = source.readUtf8()
            val uri = URI(response.request.url.toString())
            text.lineSequence().map { line ->
                when {
                    line.isBlank() -> line
                    !line.startsWith('#') -> local(uri.resolve(line.trim()).toString())
                    else -> Regex("""URI="([^"]+)"""").replace(line) { match -> "URI=\"${local(uri.resolve(match.groupValues[1]).toString())}\"" }
                }
            }.joinToString("\n").toByteArray(Charsets.UTF_8)
        } else null
        val output = BufferedOutputStream(socket.getOutputStream())
        val head = buildString {
            append("HTTP/1.1 ${response.code} ${if (response.isSuccessful) "OK" else "Error"}\r\nConnection: close\r\n")
            listOf("Content-Type", "Content-Range", "Accept-Ranges").forEach { name -> response.header(name)?.let { append("$name: $it\r\n") } }
            // A rewritten playlist's length is counted from the new bytes.
            if (bytes != null) append("Content-Length: ${bytes.size}\r\n") else response.header("Content-Length")?.let { append("Content-Length: $it\r\n") }
            append("\r\n")
        }
        // Other bodies stream in 64 KiB chunks, and HEAD gets headers only.
        output.write(head.toByteArray()); if (method != "HEAD") bytes?.let(output::write) ?: body?.byteStream()?.use { it.copyTo(output, 65536) }
        output.flush()
    }

    /**
     * Closing the socket ends the acceptor loop, and the workers are interrupted.
     */
    override fun close() { runCatching { server.close() }; http.dispatcher.cancelAll(); http.connectionPool.evictAll(); workers.shutdownNow() }
}
