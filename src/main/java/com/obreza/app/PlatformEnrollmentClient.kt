/*
 * Enrolls this installation with the panel at issuer using an Android Keystore EC key, then
 * fetches signed configuration and playback leases. Pairing, or brand registration in automatic
 * mode, answers a server challenge by signing a message rebuilt locally, and stores the receipt in
 * no-backup storage. Each later call reads that receipt, which must match the current key.
 * configuration verifies the lease and sets authorization, cachedConfiguration and an
 * elapsed-realtime offline deadline, which playback checks, media headers and playlist loading
 * read. Network failures after a valid lease keep that state until the deadline; other failures
 * clear it.
 */
package com.obreza.app

import android.content.Context
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64 as B64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Serializes JSON with object keys sorted and no whitespace, so equal payloads give the same hash
 * in action whatever their key order. Keys are escaped through Gson, arrays keep their order, and
 * primitives and null use their JSON text. For example, {"b":1,"a":[true,"x"]} becomes
 * {"a":[true,"x"],"b":1}.
 */
internal fun canonicalPayload(value: JsonElement): String = when {
    value.isJsonObject -> value.asJsonObject.entrySet().sortedBy { it.key }.joinToString(",", "{", "}") {
        "${Gson().toJson(it.key)}:${canonicalPayload(it.value)}"
    }
    value.isJsonArray -> value.asJsonArray.joinToString(",", "[", "]") { canonicalPayload(it) }
    else -> value.toString()
}

class PlatformEnrollmentClient(context: Context) {
    private val context = context
    private val gson = Gson()
    /**
     * Base URL for every panel request; mediaHeaders gives the lease token only to URLs under its
     * /api/v2/media/ path.
     */
    val issuer: String = installationIssuer("https://panel.example/")
    val appId = this.context.packageName
    private val brandId = "YOUR_BRAND_ID"
    /**
     * True for any non-blank brandId. It picks the key alias and the receipt file, so each mode
     * keeps its own key and receipt, and it turns on the brand checks in updateManifest and
     * configuration.
     */
    val automatic = brandId.isNotBlank()
    private val alias = if (automatic) "obreza_brand_p256_v2" else "obreza_installation_p256_v1"
    /**
     * Lives in noBackupFilesDir; receipt() rejects any stored receipt whose fingerprint differs
     * from the current Keystore key.
     */
    private val receiptFile = AtomicFile(File(
        this.context.noBackupFilesDir, if (automatic) "brand-installation.json" else "platform-installation.json"
    ))
    /**
     * Holds the enrollment challenge between the challenge and complete requests, so resumePending
     * can finish an interrupted pairing.
     */
    private val pendingFile = AtomicFile(File(
        this.context.noBackupFilesDir, "platform-enrollment-pending.json"
    ))
    /**
     * Redirects are not followed, so panel calls and provider playlists must be answered by the
     * URL requested.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
    /**
     * Set only by configuration after the lease token verifies; cleared together with
     * offlineDeadlineElapsed whenever playback must stop.
     */
    private var authorization: VerifiedPlaybackAuthorization? = null
    private var cachedConfiguration: JsonObject? = null
    /**
     * Both times use elapsedRealtime, so changing the wall clock after verification cannot
     * lengthen the offline window; 0 means no window has been granted.
     */
    private var offlineDeadlineElapsed = 0L
    private var onlineElapsed = 0L
    /**
     * Needs both a verified lease and a deadline that has not passed.
     */
    fun mayPlay(): Boolean =
        authorization != null && SystemClock.elapsedRealtime() < offlineDeadlineElapsed
    /**
     * False when no configuration is cached or its policy lacks the flag.
     */
    fun allowsInsecureTransport(): Boolean = cachedConfiguration
        ?.getAsJsonObject("policy")
        ?.get("allowInsecureTransport")
        ?.asBoolean == true
    /**
     * && binds tighter than ||, so https URLs need only mayPlay, while http URLs also need the
     * insecure-transport policy.
     */
    fun mediaAllowed(url: String): Boolean =
        mayPlay() && (url.startsWith("https://") || allowsInsecureTransport() && url.startsWith("http://"))
    /**
     * Always returns a one-entry map: a bearer token for issuer media URLs when the cached lease
     * has a token, otherwise only the User-Agent, which magHttpFactory treats as no authorization.
     */
    fun mediaHeaders(url: String): Map<String, String> {
        val token = cachedConfiguration
            ?.getAsJsonObject("lease")
            ?.get("token")
            ?.asString
        val attach = token != null && url.startsWith("$issuer/api/v2/media/")
        return mapOf(if (attach) "Authorization" to "Bearer $token" else "User-Agent" to "Obreza")
    }
    /**
     * AndroidKeyStore must be loaded, with a null parameter, before any entry is read.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Synchronized so two callers cannot both find no certificate and each generate a key under
     * the alias. Creates the P-256 signing key on first use and derives the identity from brandId
     * and the public key's fingerprint.
     */
    @Synchronized
    fun automaticIdentity(): DeviceIdentity {
        check(automatic)
        if (keyStore().getCertificate(alias) == null) {
            KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
                initialize(KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_SIGN
                ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build())
                generateKeyPair()
            }
        }
        val nonce = installationFingerprint(publicKey().encoded)
        return permanentIdentity("$brandId|$nonce")
    }
    /**
     * Registers this brand build once; a stored receipt ends the call early. Otherwise it sends
     * the public key, checks the challenge against values it builds itself, signs the message and
     * stores the completed receipt.
     */
    suspend fun registerBrand() = withContext(Dispatchers.IO) {
        check(automatic)
        automaticIdentity()
        if (receipt() != null) return@withContext
        val body = mapOf("brandId" to brandId, "applicationId" to appId)
        val challenge = post("/api/v2/brand/register/challenge", body + mapOf(
            "publicKey" to B64.encodeToString(publicKey().encoded, B64.NO_WRAP)
        ))
        val fingerprint = installationFingerprint(publicKey().encoded)
        // The message is rebuilt locally and must equal the server's copy, so only text this
        // client composed gets signed.
        val message = listOf(
            "obreza-brand-registration-v1", issuer,
            brandId, appId,
            challenge["challengeId"].asString, challenge["nonce"].asString,
            fingerprint
        ).joinToString("\n")
        require(challenge["issuer"].asString == issuer &&
            challenge["brandId"].asString == brandId &&
            challenge["applicationId"].asString == appId &&
            challenge["keyFingerprint"].asString == fingerprint &&
            challenge["message"].asString == message)
        val request = body + mapOf(
            "challengeId" to challenge["challengeId"].asString,
            "nonce" to challenge["nonce"].asString,
            "signature" to sign(message)
        )
        // The completion must echo the same brand, app and key fingerprint before the receipt is
        // written; any mismatch throws and stores nothing.
        val result = post("/api/v2/brand/register/complete", request)
        require(result["brandId"].asString == brandId &&
            result["applicationId"].asString == appId &&
            result["keyFingerprint"].asString == fingerprint
        )
        write(receiptFile, gson.fromJson(result, InstallationReceipt::class.java))
    }
    /**
     * Drops only in-memory lease state; the receipt and key stay, so a later configuration call
     * can restore playback.
     */
    fun clearAuthorization() {
        authorization = null
        offlineDeadlineElapsed = 0L
        cachedConfiguration = null
    }
    /**
     * Null after clearLocalPairing or if the Keystore entry is missing; every flow that needs the
     * key then fails with this message.
     */
    private fun publicKey(): PublicKey = checkNotNull(
        keyStore().getCertificate(alias)?.publicKey
    ) { "Installation key unavailable. Ask your provider to revoke this installation and issue a new code." }
    /**
     * Signs the UTF-8 bytes with SHA-256 ECDSA and returns the DER signature as unwrapped Base64.
     */
    private fun sign(message: String): String {
        val priv = keyStore().getKey(alias, null) as? PrivateKey
        checkNotNull(priv) { "Installation key unavailable" }
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(priv)
            update(message.toByteArray())
            B64.encodeToString(this.sign(), B64.NO_WRAP)
        }
    }
    /**
     * finishWrite replaces the file in one step. On failure, failWrite discards the partial write
     * and keeps the previous contents, and the error is rethrown.
     */
    private fun write(file: AtomicFile, value: Any) {
        val stream = file.startWrite()
        try {
            stream.write(gson.toJson(value).toByteArray())
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }
    /**
     * Null when nothing is stored; a stored receipt for another app id or key fingerprint throws
     * instead of being returned.
     */
    fun receipt(): InstallationReceipt? {
        if (!receiptFile.baseFile.exists()) return null
        val value = receiptFile.openRead().bufferedReader().use {
            gson.fromJson(it, InstallationReceipt::class.java)
        }
        require(value.applicationId == appId &&
            value.keyFingerprint == installationFingerprint(publicKey().encoded)) {
            "Stored enrollment does not match this installation key. Contact your provider."
        }
        return value
    }
    /**
     * Every panel call is a JSON POST to issuer plus path, parsed and checked by execute.
     */
    fun post(path: String, body: Any): JsonObject = execute(
        Request.Builder()
            .url("$issuer$path")
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
    )
    /**
     * Rejects a declared length over 512 KiB, though an unknown length of -1 passes, then caps the
     * text actually read at 128 KiB. A non-2xx status, or a body whose success is not true, throws
     * IOException for 5xx and SecurityException otherwise. configuration relies on that split to
     * keep offline playback only on IOException.
     */
    private fun execute(request: Request): JsonObject = http.newCall(request).execute().use { response ->
        require((response.body?.contentLength() ?: 0L) <= 512L * 1024L) {
            "Unexpected panel response"
        }
        val body = response.body?.charStream()?.use { reader ->
            // Read the response text, rejecting anything over 128 KiB
            val builder = StringBuilder()
            val buffer = CharArray(4096)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                // With 129,024 characters already read, a further full 4,096-character read would
                // reach 133,120, above the 131,072 limit, and is rejected.
                require(builder.length + read <= 128 * 1024) { "Unexpected panel response" }
                builder.append(buffer, 0, read)
            }
            builder.toString()
        } ?: error("Panel returned an empty response")
        val value = gson.fromJson(body, JsonObject::class.java)
        val success = value["success"]?.asBoolean == true
        if (!response.isSuccessful || !success) {
            if (response.code >= 500) throw IOException("Panel temporarily unavailable")
            throw SecurityException(value["error"]?.asString ?: "Panel request rejected")
        }
        value
    }
    /**
     * Fetches the stable-channel manifest and checks its app and, in automatic mode, its brand. An
     * update entry that is not JSON null must point under issuer's media path and carry 64
     * lowercase hex digits.
     */
    suspend fun updateManifest(): JsonObject = withContext(Dispatchers.IO) {
        val url = "$issuer/api/v2/brand/manifest".toHttpUrl().newBuilder()
            .addQueryParameter("applicationId", appId)
            .addQueryParameter("channel", "stable")
            .build()
        val value = execute(Request.Builder().url(url).build())
        require(value["applicationId"].asString == appId)
        if (automatic) require(value["brandId"].asString == brandId) { "App brand does not match this build" }
        val update = value["update"]?.takeUnless { it.isJsonNull }?.asJsonObject
        if (update != null) {
            val itemUrl = update["url"].asString
            val checksum = update["sha256"].asString
            require(itemUrl.startsWith("$issuer/api/v2/media/") &&
                checksum.matches(Regex("[a-f0-9]{64}")))
        }
        value
    }
    /**
     * Validates a server challenge and signs it. Every echoed field and the server's message must
     * equal what this client expects, and installationId is empty during enrollment. Returns the
     * fields the panel needs, including the signature.
     */
    fun challengeProof(
        challenge: InstallationChallenge,
        purpose: String,
        installationId: String = ""
    ): Map<String, String> {
        require(challenge.issuer == issuer &&
            challenge.purpose == purpose &&
            challenge.applicationId == appId &&
            challenge.installationId == installationId
        )
        val fingerprint = installationFingerprint(publicKey().encoded)
        require(challenge.keyFingerprint == fingerprint)
        val message = installationProofMessage(
            issuer, purpose, challenge.challengeId, challenge.nonce,
            appId, fingerprint, installationId
        )
        require(message == challenge.message) {
            "Panel challenge does not match this installation"
        }
        return mapOf(
            "challengeId" to challenge.challengeId,
            "nonce" to challenge.nonce,
            "applicationId" to appId,
            "signature" to sign(message),
            "installationId" to installationId
        )
    }
    /**
     * Finishes enrollment; the receipt must match this app and key, and the license must not yet
     * allow playback.
     */
    private fun complete(challenge: InstallationChallenge): InstallationReceipt {
        val result = post("/api/v2/enrollment/complete", challengeProof(challenge, "enroll"))
        val receipt = gson.fromJson(result, InstallationReceipt::class.java)
        require(receipt.applicationId == appId &&
            receipt.keyFingerprint == installationFingerprint(publicKey().encoded)
        )
        val status = result.getAsJsonObject("license")
        require(!status["canPlay"].asBoolean)
        // The receipt is written before the pending file is deleted, so a crash between the two
        // leaves a receipt that resumePending returns first.
        write(receiptFile, receipt)
        pendingFile.delete()
        return receipt
    }
    /**
     * Accepts 20 hex digits with dashes and spaces ignored, so 0123-4567-89ab-cdef-0123 passes.
     * Any earlier pending challenge and key are discarded, and a fresh key is generated before the
     * challenge request.
     */
    suspend fun pair(code: String): InstallationReceipt = withContext(Dispatchers.IO) {
        check(receipt() == null) { "This installation is already paired" }
        val clean = code.replace("-", "").replace(" ", "")
        require(clean.matches(Regex("[a-fA-F0-9]{20}"))) {
            "Enter the pairing code supplied by your provider"
        }
        pendingFile.delete()
        keyStore().deleteEntry(alias)
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN
            ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build())
            generateKeyPair()
        }
        val challenge = gson.fromJson(
            post("/api/v2/enrollment/challenge", mapOf(
                "code" to code, "applicationId" to appId,
                "publicKey" to B64.encodeToString(publicKey().encoded, B64.NO_WRAP)
            )),
            InstallationChallenge::class.java
        )
        // Called only for its checks, so a mismatched challenge throws before anything is
        // persisted.
        challengeProof(challenge, "enroll")
        // Saved before complete, so a failed or interrupted completion can be retried by
        // resumePending with the same challenge.
        write(pendingFile, InstallationPending(challenge))
        complete(challenge)
    }
    /**
     * Returns an existing receipt, completes a saved pending challenge, or returns null when
     * neither exists.
     */
    suspend fun resumePending(): InstallationReceipt? = withContext(Dispatchers.IO) {
        receipt()?.let { return@withContext it }
        if (!pendingFile.baseFile.exists()) return@withContext null
        val pending = pendingFile.openRead().bufferedReader().use {
            gson.fromJson(it, InstallationPending::class.java)
        }
        complete(pending.challenge)
    }
    /**
     * Each call runs a fresh device challenge and requests the given pages, each from 1 to 10,000.
     * It then checks that the reply names this installation, this app and, in automatic mode, this
     * brand.
     */
    suspend fun configuration(catalogPage: Int = 1, messagesPage: Int = 1): JsonObject =
        try {
        withContext(Dispatchers.IO) {
        require(catalogPage in 1..10_000 && messagesPage in 1..10_000)
        val receipt = receipt() ?: error("Pair this app with your provider first")
        val challenge = gson.fromJson(post("/api/v2/device/challenge", mapOf(
            "installationId" to receipt.installationId, "applicationId" to appId
        )), InstallationChallenge::class.java)
        val result = post("/api/v2/device/config", challengeProof(
            challenge, "config", receipt.installationId
        ) + mapOf(
            "catalogPage" to catalogPage.toString(),
            "messagesPage" to messagesPage.toString(),
            "versionCode" to "11"
        ))
        require(result["installationId"].asString == receipt.installationId &&
            result.getAsJsonObject("brand")["applicationId"].asString == appId
        )
        if (automatic) {
            require(result.getAsJsonObject("brand")["id"].asString == brandId) {
                "App brand does not match this build"
            }
        }
        val status = result.getAsJsonObject("license")
        // A playable license must carry a lease token that verifies against the embedded key; any
        // failure throws into the handler below.
        if (status["canPlay"].asBoolean) {
            val token = result.getAsJsonObject("lease")["token"].asString
            val publicKey = B64.decode(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY/OhgGtEPOsUeKBvjoqK8gpBubzcxBct+qKckITMfzrp0/R8FZQLoegFFPILuH2NHU6/9D4MSb4fF1vLZtBo2Q==",
                B64.DEFAULT
            )
            val verified = verifyPlaybackAuthorization(
                token, publicKey, issuer, appId,
                receipt.installationId,
                receipt.keyFingerprint,
                result.getAsJsonObject("brand")["id"].asString,
                result.getAsJsonObject("device")["id"].asString,
                System.currentTimeMillis()
            ) { B64.decode(it, B64.URL_SAFE or B64.NO_WRAP or B64.NO_PADDING) }
            authorization = verified
            onlineElapsed = SystemClock.elapsedRealtime()
            // Moves the remaining wall-clock offline time onto elapsedRealtime: with offlineUntil
            // one hour ahead, the deadline is now plus 3,600,000 ms, and it never goes negative.
            offlineDeadlineElapsed = onlineElapsed + (
                verified.offlineUntilMillis - System.currentTimeMillis()
                ).coerceAtLeast(0)
        } else {
            authorization = null
            offlineDeadlineElapsed = 0L
        }
        // Cached even when the license cannot play, so policy and lease lookups see the latest
        // reply.
        cachedConfiguration = result
        result
        }
        } catch (error: Exception) {
        // Cancellation passes through with state untouched.
        if (error is CancellationException) throw error
        // State is kept only for an IOException while the lease is within its offline window and
        // elapsedRealtime is not below the last online time. Every other failure clears the state
        // and rethrows.
        if (error !is IOException ||
            !mayPlay() ||
            SystemClock.elapsedRealtime() < onlineElapsed
        ) {
            authorization = null
            offlineDeadlineElapsed = 0L
            cachedConfiguration = null
            throw error
        }
        // Offline case: the last configuration is returned in place of the failed refresh.
        cachedConfiguration ?: throw error
        }
    /**
     * Runs a signed device action. Before signing, the challenge must echo this installation, this
     * app, the fingerprint of the canonical payload, and a message identical to the one built
     * here.
     */
    suspend fun action(action: String, payload: JsonObject): JsonObject =
        withContext(Dispatchers.IO) {
        val receipt = receipt() ?: error("Pair this app first")
        val challenge = post("/api/v2/device/action/challenge", mapOf(
            "installationId" to receipt.installationId,
            "applicationId" to appId,
            "action" to action,
            "payload" to payload
        ))
        val hash = installationFingerprint(canonicalPayload(payload).toByteArray())
        val fp = installationFingerprint(publicKey().encoded)
        val message = listOf(
            "obreza-action-v1",
            issuer, action, challenge["challengeId"].asString, challenge["nonce"].asString,
            appId, fp, receipt.installationId, hash
        ).joinToString("\n")
        require(challenge["issuer"].asString == issuer &&
            challenge["applicationId"].asString == appId &&
            challenge["installationId"].asString == receipt.installationId &&
            challenge["requestHash"].asString == hash &&
            challenge["message"].asString == message)
        post("/api/v2/device/action", mapOf(
            "installationId" to receipt.installationId,
            "applicationId" to appId,
            "action" to action,
            "payload" to payload,
            "challengeId" to challenge["challengeId"].asString,
            "nonce" to challenge["nonce"].asString,
            "signature" to sign(message)
        ))
        }
    /**
     * Loads the private provider's playlist, and only while mayPlay holds; a missing or JSON-null
     * privateProvider gives an empty list. Xtream providers get a get.php URL with the credentials
     * in the query; others use playlistUrl.
     */
    suspend fun providerChannels(configuration: JsonObject): List<Channel> =
        withContext(Dispatchers.IO) {
        check(mayPlay()) { "A valid license is required" }
        val provider = configuration["privateProvider"]?.takeUnless { it.isJsonNull }?.asJsonObject
            ?: return@withContext emptyList()
        val origin = provider["baseUrl"].asString.toHttpUrl()
        val url = if (provider["kind"].asString == "xtream") {
            origin.newBuilder().addPathSegment("get.php")
                .addQueryParameter("username", provider["username"].asString)
                .addQueryParameter("password", provider["password"].asString)
                .addQueryParameter("type", "m3u_plus")
                .addQueryParameter("output", "ts")
                .build()
        } else provider["playlistUrl"].asString.toHttpUrl()
        // The playlist must share scheme, host and port with baseUrl, and plain http needs the
        // insecure-transport policy.
        require(url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port)
        require(url.isHttps || configuration.getAsJsonObject("policy")
            .get("allowInsecureTransport").asBoolean)
        val body = http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "Provider playlist could not be loaded" }
            val input = response.body ?: error("Empty provider playlist")
            // Declared lengths over 16 MiB are refused before reading; an unknown length of -1
            // passes, and only the character cap below applies.
            require(input.contentLength() <= 16L * 1024L * 1024L) { "Provider playlist is too large" }
            input.charStream().use { reader ->
                // Read the playlist text, rejecting anything over 8 Mi characters
                val builder = StringBuilder()
                val buffer = CharArray(8192)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    require(builder.length + read <= 8 * 1024 * 1024) { "Provider playlist is too large" }
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
        }
        // Checked again because the lease can run out while the playlist downloads.
        check(mayPlay()) { "Playback authorization expired" }
        // Flattens all categories and keeps https streams, plus http streams under the
        // insecure-transport policy. Returns at most 20,000 channels.
        M3uParser.parse(body).values.flatMap { categories -> categories.flatMap { it.channels } }
            .filter { it.streamUrl.startsWith("https://") ||
                configuration.getAsJsonObject("policy")
                    .get("allowInsecureTransport").asBoolean &&
                it.streamUrl.startsWith("http://") }
            .take(20_000)
        }
    /**
     * Forgets the pairing entirely: receipt, pending challenge, key and in-memory lease state.
     * After this, pair can run again.
     */
    suspend fun clearLocalPairing() = withContext(Dispatchers.IO) {
        receiptFile.delete()
        pendingFile.delete()
        keyStore().deleteEntry(alias)
        cachedConfiguration = null
        authorization = null
        offlineDeadlineElapsed = 0L
    }
}
