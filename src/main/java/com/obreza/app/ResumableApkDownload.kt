/*
 * Downloads an update APK over OkHttp into a directory and resumes interrupted transfers with HTTP
 * Range requests. Three files share one prefix: the finished apk, the growing part file, and a
 * properties file holding the ETag and total size, read by saved() and written by save().
 * download() removes leftovers of other versions, reuses a verified apk, checks or discards saved
 * state, then loops through withResponse requests that append bytes until the total is reached.
 * complete() then verifies the part file and renames it to the apk. withResponse follows redirects
 * and cancels the blocking call when the coroutine is cancelled.
 */
package com.obreza.app

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class ResumableApkDownload(
    private val directory: File,
    private val url: String,
    version: Int,
    identity: String,
    private val client: OkHttpClient,
    private val expectedBytes: Long? = null,
    private val expectedHash: String? = null,
    private val maxBytes: Long = 300L * 1024 * 1024,
) {
    /**
     * The identity is hashed with SHA-256 and cut to 24 hex characters, so two identities with the
     * same version get separate files; the cleanup regex expects exactly this form.
     */
    private val key = MessageDigest.getInstance("SHA-256")
        .digest(identity.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(24)
    private val prefix = "update-$version-$key"
    val apk = File(directory, "$prefix.apk")
    val part = File(directory, "$prefix.part")
    private val metadata = File(directory, "$prefix.properties")

    /**
     * Reports progress without any network access. A part file counts only if its size is in
     * 1..maxBytes, it can be resumed safely (there is a hash or an ETag), and it does not exceed
     * the saved total. For example, 40 bytes against a saved total of 100 gives (40, 100);
     * anything else gives an empty progress.
     */
    fun progress(): UpdateProgress {
        if (apk.isFile) return UpdateProgress(apk.length(), apk.length())
        val saved = saved() ?: return UpdateProgress()
        val downloaded = part.length()
        return if (downloaded in 1..maxBytes &&
            (expectedHash != null || saved.etag != null) &&
            (saved.total < 0 || downloaded <= saved.total)
        ) UpdateProgress(downloaded, saved.total)
        else UpdateProgress()
    }

    @Suppress("NestedBlockDepth")
    suspend fun download(
        verify: (File) -> Unit,
        onProgress: (UpdateProgress) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Rejects bad arguments before touching disk; the hash must be exactly 64 hex characters.
        expectedBytes?.let { require(it in 1..maxBytes) { "Update file is too large" } }
        expectedHash?.let { require(Regex("[a-fA-F0-9]{64}").matches(it)) { "Invalid update checksum" } }
        check(directory.isDirectory || directory.mkdirs()) { "Cannot save update download" }
        // Remove leftovers of other update versions.
        directory.listFiles().orEmpty()
            .filter {
                // Only files matching this naming pattern and not carrying the current prefix are
                // deleted; other files in the directory are left alone.
                it.name.matches(Regex("update-\\d+-[a-f0-9]{24}\\.(apk|part|properties|properties\\.tmp)")) &&
                    !it.name.startsWith("$prefix.")
            }
            .forEach { it.delete() }
        // An existing apk is reused only if verify does not throw; otherwise it is deleted and
        // downloaded again.
        if (apk.isFile) {
            if (runCatching { verify(apk) }.isSuccess) {
                onProgress(UpdateProgress(apk.length(), apk.length()))
                return@withContext apk
            }
            apk.delete()
        }
        var saved = saved()
        // A partial file is kept only when a hash or an ETag can detect a changed file on the
        // server, and its size fits both maxBytes and the saved total.
        if (saved == null || (expectedHash == null && saved.etag == null) ||
            part.length() > maxBytes || saved.total > 0 && part.length() > saved.total
        ) {
            discardPartial(); saved = null
        }
        // A saved total that disagrees with the published size means the partial belongs to a
        // different file.
        if (saved != null && expectedBytes != null && saved.total > 0 && saved.total != expectedBytes) {
            discardPartial(); saved = null
        }
        var offset = part.length()
        // Total comes from expectedBytes first, then the saved total; -1 means unknown.
        var total = expectedBytes ?: saved?.total ?: -1L
        // A part file that is already complete skips the network entirely.
        if (offset > 0 && total == offset) return@withContext complete(verify, onProgress)
        var refreshedAfterRangeFailure = false
        var attempts = 0
        var restart: Boolean
        do {
            coroutineContext.ensureActive()
            restart = false
            // Caps the number of requests; each response that stops short of the total triggers
            // another request from the new offset.
            check(++attempts <= 64) { "Update transfer paused. Resume to continue." }
            withResponse(offset, saved?.etag) { response ->
                // The server refused to resume; start over from scratch once.
                if (response.code in listOf(412, 416) && offset > 0 &&
                    !refreshedAfterRangeFailure
                ) {
                    // The restart flag forces one more loop even when total is now -1. The
                    // refreshed flag makes a second 412/416 fall through to the status check below
                    // and fail.
                    discardPartial(); saved = null; offset = 0L; total = expectedBytes ?: -1L
                    restart = true; refreshedAfterRangeFailure = true; return@withResponse
                }
                require(response.code == 200 || response.code == 206) {
                    "Update download failed (HTTP ${response.code}). Download progress is saved."
                }
                val body = response.body ?: error("Empty update response")
                // A missing header gives null, and null != false passes; only a header other than
                // "identity" fails.
                require(response.header("Content-Encoding")?.equals("identity", true) != false) {
                    "Unsupported update transfer encoding"
                }
                // Weak ETags such as W/"x" fail the quote check and are treated as absent.
                val etag = response.header("ETag")?.takeIf { it.startsWith('"') && it.endsWith('"') && it.length <= 512 }
                val bodyBytes = body.contentLength()
                // responseEnd is the exclusive end of this 206 body. For example, "bytes
                // 100-199/500" at offset 100 gives responseEnd 200 and total 500, so the loop
                // requests again from 200.
                val responseEnd = if (response.code == 206) {
                    val match = Regex("""bytes (\d+)-(\d+)/(\d+)""")
                        .matchEntire(response.header("Content-Range").orEmpty())
                    val start = match?.groupValues?.get(1)?.toLongOrNull()
                    val end = match?.groupValues?.get(2)?.toLongOrNull()
                    val responseTotal = match?.groupValues?.get(3)?.toLongOrNull()
                    // The range must start exactly at our offset, agree with every known total,
                    // match the body length, and carry the same ETag we resumed against.
                    val valid = start != null && end != null && responseTotal != null &&
                        start == offset && end >= start && responseTotal > end &&
                        responseTotal <= maxBytes &&
                        (expectedBytes == null || responseTotal == expectedBytes) &&
                        (total <= 0 || responseTotal == total) &&
                        (bodyBytes < 0 || bodyBytes == end - start + 1) &&
                        (saved?.etag == null || saved?.etag == etag)
                    if (!valid) {
                        discardPartial()
                        error("Update range changed. Retry to download a fresh copy.")
                    }
                    total = responseTotal; end + 1
                } else {
                    require(bodyBytes <= maxBytes && (expectedBytes == null || bodyBytes < 0 || bodyBytes == expectedBytes)) {
                        "Update file size does not match the published artifact"
                    }
                    // A 200 response always carries the whole file, so writing restarts at 0 and
                    // the old part is dropped. If the length is unknown, total becomes -1.
                    offset = 0L; total = expectedBytes ?: bodyBytes; discardPartial(); null
                }
                // The metadata is written before any bytes, so an interrupted stream leaves a part
                // file described by matching metadata.
                saved = Saved(etag, total); save(saved!!); onProgress(UpdateProgress(offset, total))
                // The file is appended only when a 206 resumes a non-zero offset; otherwise it is
                // truncated.
                FileOutputStream(part, response.code == 206 && offset > 0).buffered().use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024); var lastEmit = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer); if (read < 0) break
                            val next = offset + read
                            // Stops as soon as the bytes pass any known limit, not after the whole
                            // body has been read.
                            if (next > maxBytes || total > 0 && next > total || responseEnd != null && next > responseEnd) {
                                discardPartial(); error("Update file is larger than advertised")
                            }
                            out.write(buffer, 0, read); offset = next
                            val now = System.nanoTime() / 1_000_000
                            // Progress callbacks are throttled to one every 150 ms.
                            if (now - lastEmit >= 150) { onProgress(UpdateProgress(offset, total)); lastEmit = now }
                        }
                    }
                }
                // A body that ends early throws here but keeps the part file and metadata, so a
                // later call can resume.
                check(offset > 0 && (responseEnd == null || offset == responseEnd) &&
                    (response.code != 200 || total < 0 || offset == total)
                ) { "Update download interrupted. Download progress is saved." }
            }
        } while (restart || total >= 0 && offset != total)
        complete(verify, onProgress)
    }

    /**
     * A failed verify deletes the part and metadata so the next attempt starts fresh; the error is
     * rethrown.
     */
    private fun complete(verify: (File) -> Unit, onProgress: (UpdateProgress) -> Unit): File {
        try { verify(part) } catch (error: Exception) { discardPartial(); throw error }
        apk.delete(); check(part.renameTo(apk)) { "Could not prepare update" }
        metadata.delete(); onProgress(UpdateProgress(apk.length(), apk.length()))
        return apk
    }

    /**
     * The part and metadata are always removed together so they never describe different files.
     */
    private fun discardPartial() { part.delete(); metadata.delete() }

    /**
     * Returns null if the metadata is missing, larger than 4096 bytes, unparsable, or holds a
     * total of 0 or outside -1..maxBytes. A malformed ETag becomes null rather than failing.
     */
    private fun saved(): Saved? {
        if (!metadata.isFile || metadata.length() > 4096) return null
        return runCatching {
            val properties = Properties().also { metadata.inputStream().use(it::load) }
            val total = properties.getProperty("total").toLong()
            require(total in -1..maxBytes && total != 0L)
            Saved(properties.getProperty("etag")?.takeIf { it.startsWith('"') && it.endsWith('"') && it.length <= 512 }, total)
        }.getOrNull()
    }

    /**
     * Writes to a temporary file, syncs it to disk, then renames it, so the metadata file always
     * holds a complete properties file.
     */
    private fun save(value: Saved) {
        val temporary = File(directory, "$prefix.properties.tmp")
        temporary.outputStream().use {
            Properties().apply {
                setProperty("total", value.total.toString()); value.etag?.let { setProperty("etag", it) }
                store(it, null); it.fd.sync()
            }
        }
        check(!metadata.exists() || metadata.delete()) { "Could not replace update progress" }
        check(temporary.renameTo(metadata)) { "Could not save update progress" }
    }

    /**
     * Runs one request, following redirects, and passes the final non-redirect response to block,
     * which is closed afterwards.
     */
    private suspend fun withResponse(offset: Long, etag: String?, block: suspend (Response) -> Unit) = coroutineScope {
        val activeCall = AtomicReference<Call>()
        // Cancels the blocking call as soon as this scope is cancelled.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { activeCall.get()?.cancel() }
        }
        try {
            var requestUrl = URL(url)
            require(requestUrl.protocol in listOf("http", "https")) { "Unsupported update URL" }
            // Six iterations with the redirects < 5 check allow five redirects; a sixth redirect
            // response throws.
            repeat(6) { redirects ->
                val request = Request.Builder().url(requestUrl)
                    .header("Accept", "application/vnd.android.package-archive, application/octet-stream")
                    .header("Accept-Encoding", "identity")
                if (offset > 0) {
                    request.header("Range", "bytes=$offset-")
                    if (etag != null) request.header("If-Range", etag)
                }
                // ensureActive after storing the call covers a cancellation that arrives before
                // the watcher can see the call.
                val call = client.newCall(request.build()); activeCall.set(call); ensureActive()
                val response = call.execute()
                if (response.code !in listOf(301, 302, 303, 307, 308)) {
                    response.use { block(it) }; return@coroutineScope
                }
                val next = response.use { value ->
                    val location = value.header("Location") ?: error("Update redirect has no destination")
                    val nextUrl = URL(requestUrl, location)
                    // Only http/https targets are allowed, and a redirect from https to http is
                    // refused.
                    require(nextUrl.protocol in listOf("http", "https") &&
                        (requestUrl.protocol != "https" || nextUrl.protocol == "https")
                    ) { "Insecure update redirect" }
                    require(redirects < 5) { "Too many update redirects" }
                    nextUrl
                }
                requestUrl = next
            }
        } catch (error: Exception) {
            // If the scope was cancelled, this throws CancellationException in place of the I/O
            // error caused by the cancelled call.
            ensureActive()
            throw error
        } finally {
            // Stops the watcher and cancels the last call whether the block succeeded or failed.
            watcher.cancel(); activeCall.get()?.cancel()
        }
    }

    /**
     * Parsed metadata: the strong ETag used for If-Range, and the total size, where -1 means
     * unknown.
     */
    private data class Saved(val etag: String?, val total: Long)
}
