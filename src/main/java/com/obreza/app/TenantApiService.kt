/*
 * Answers every ApiService call from tenant data held in TenantRuntime rather than from separate
 * endpoints. Authentication, provider sync and settings read TenantRuntime.configuration(), code
 * activation reads the JSON returned by redeem, and update checks read the client's update
 * manifest. The private helpers active, playlist, expiry and settings turn the license,
 * privateProvider and configuration sections into response models, so every source that feeds them
 * must share those shapes. Playback is allowed only when the license and client.mayPlay() both
 * agree. checkAppUpdate also stores the advertised hash and version code in TenantRuntime for
 * later use.
 */
package com.obreza.app

import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

class TenantApiService : ApiService {
    /**
     * An unlicensed device still gets success = true, but with an empty playlistUrl, isActive
     * false and the activation hint in error. A SecurityException from any read becomes a failed
     * reply instead.
     */
    override suspend fun authenticateDevice(request: AuthRequest): AuthResponse {
        return try {
            val json = TenantRuntime.configuration()
            val canPlay = active(json)
            // hasContent is true only when playback is allowed and there is either a playlist URL
            // or at least one catalog item.
            AuthResponse(
                success = true,
                data = AuthData(
                    macAddress = request.macAddress,
                    playlistUrl = if (canPlay) playlist(json) else "",
                    isActive = canPlay,
                    expiryDate = expiry(json),
                    hasContent = canPlay && (playlist(json).isNotBlank() || json.getAsJsonObject("catalog").getAsJsonArray("items").size() > 0)
                ),
                error = if (canPlay) null else "Share your App Key or MAC with your reseller to activate or renew."
            )
        } catch (error: SecurityException) {
            // Only this method clears the client's authorization on a SecurityException;
            // activateWithCode and saveManualPlaylist just return the exception message.
            TenantRuntime.client.clearAuthorization()
            AuthResponse(success = false, data = null, error = error.message)
        }
    }

    /**
     * The redeemed JSON is passed through the same helpers as the configuration. Unlike
     * authenticateDevice, the playlist URL is returned even when active is false.
     */
    override suspend fun activateWithCode(request: ActivateCodeRequest): ActivateCodeResponse {
        return try {
            val json = TenantRuntime.redeem(request.code)
            ActivateCodeResponse(active(json), playlist(json), expiry(json), null)
        } catch (error: SecurityException) {
            ActivateCodeResponse(false, null, null, error.message)
        }
    }

    /**
     * There is no try/catch here, so a SecurityException from configuration() reaches the caller.
     */
    override suspend fun syncProvider(request: ProviderSyncRequest): ProviderSyncResponse {
        val json = TenantRuntime.configuration()
        val canPlay = active(json)
        val capabilities = json.getAsJsonObject("capabilities")
        // Catalog items are mapped only when playback is allowed. The positional nulls fill the
        // ProviderContent parameters that this source does not supply.
        val items = if (canPlay) json.getAsJsonObject("catalog").getAsJsonArray("items").map {
            val item = it.asJsonObject
            ProviderContent(
                id = item["id"].asString,
                type = item["contentType"].asString,
                title = item["title"].asString,
                category = item["category"].asString,
                streamUrl = item["streamUrl"].asString,
                description = item["description"].asString,
                null,
                null,
                artwork = item["artworkUrl"].asString,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
        } else emptyList()
        // Messages are mapped whether or not the device can play, so inactive devices still
        // receive them.
        val messages = json.getAsJsonObject("messages").getAsJsonArray("items").map {
            val item = it.asJsonObject
            ProviderMessage(item["id"].asString, item["title"].asString, item["body"].asString)
        }
        return ProviderSyncResponse(
            success = true,
            data = ProviderSyncData(
                isActive = canPlay,
                playlistUrl = if (canPlay) playlist(json) else "",
                expiryDate = expiry(json),
                null,
                false,
                false,
                null,
                catalogVersion = json.getAsJsonObject("catalog").toString(),
                content = items,
                emptyMap(),
                messages = messages,
                settings = settings(json),
                allowManualM3u = capabilities.get("manualM3u")?.asBoolean == true,
                allowManualXtream = capabilities.get("manualXtream")?.asBoolean == true,
                allowMag = false,
                allowCustomDns = capabilities.get("customDns")?.asBoolean == true,
                assignedDns = capabilities.get("assignedDns")?.takeIf { !it.isJsonNull }?.asString
            ),
            error = null
        )
    }

    override suspend fun getAppSettings(): SettingsResponse {
        return SettingsResponse(true, settings(TenantRuntime.configuration()))
    }

    /**
     * When the manifest has no update, or update is JSON null, the reply carries no info and
     * TenantRuntime's stored hash and version are left as they were.
     */
    override suspend fun checkAppUpdate(): VersionResponse {
        val json = TenantRuntime.client.updateManifest()
        val update = json.get("update")?.takeIf { !it.isJsonNull }?.asJsonObject ?: return VersionResponse(true, null)
        // The hash and version code are stored before the reply is built, so later readers of
        // TenantRuntime see the update most recently advertised.
        TenantRuntime.updateHash = update["sha256"].asString
        TenantRuntime.updateVersion = update["versionCode"].asInt
        return VersionResponse(
            true,
            AppUpdateInfo(
                latestVersionCode = update["versionCode"].asInt,
                latestVersionName = update["versionName"].asString,
                apkUrl = update["url"].asString,
                releaseNotes = update["releaseNotes"].asString,
                isMandatory = json["minimumVersionCode"].asInt > 11,
                sha256 = update["sha256"].asString,
                bytes = update["bytes"].asLong
            )
        )
    }

    override suspend fun saveManualPlaylist(request: ManualPlaylistRequest): ManualPlaylistReply {
        return try {
            TenantRuntime.savePlaylist(request)
            ManualPlaylistReply(true)
        } catch (error: SecurityException) {
            ManualPlaylistReply(false, error.message)
        }
    }

    /**
     * These three replies are fixed and touch no runtime state.
     */
    override suspend fun recoverIdentity(request: IdentityRecoveryRequest) =
        IdentityRecoveryReply(true, null)
    override suspend fun saveMagPlaylist(request: MagPlaylistRequest) =
        MagPlaylistReply(false, error = "Ask your reseller to assign a supported provider account.")
    override suspend fun vpn(request: VpnRequest) =
        VpnReply(false, null, "VPN is not enabled for this app.")

    /**
     * && short-circuits, so mayPlay() is called only when the license's canPlay is true.
     */
    private fun active(json: JsonObject) =
        json.getAsJsonObject("license").get("canPlay").asBoolean && TenantRuntime.client.mayPlay()

    /**
     * Returns "" when privateProvider is absent or JSON null. The kind "m3u" returns its
     * playlistUrl unchanged, and any other kind is treated as credentials for building a URL. For
     * a baseUrl with no path, the result has the path /get.php and the query parameters username,
     * password, type=m3u_plus and output=ts, in that order.
     */
    private fun playlist(json: JsonObject): String {
        val provider = json.get("privateProvider")?.takeIf { !it.isJsonNull }?.asJsonObject ?: return ""
        if (provider["kind"].asString == "m3u") return provider["playlistUrl"].asString
        // Xtream-style provider: build the M3U download URL from its credentials
        return provider["baseUrl"].asString.toHttpUrl().newBuilder()
            .addPathSegment("get.php")
            .addQueryParameter("username", provider["username"].asString)
            .addQueryParameter("password", provider["password"].asString)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", "ts")
            .build().toString()
    }

    private fun expiry(json: JsonObject): String? =
        json.getAsJsonObject("license").get("expiresAt")?.asString

    /**
     * Only supportContact and announcement come from the configuration; the version fields stay
     * null because update details come from checkAppUpdate.
     */
    private fun settings(json: JsonObject): SettingsData {
        val config = json.getAsJsonObject("configuration")
        return SettingsData(
            telegramContact = null,
            supportContact = config["supportContact"].asString,
            whatsappContact = null,
            announcementMessage = config["announcement"].asString,
            latestVersionName = null,
            latestVersionCode = null,
            apkDownloadUrl = null
        )
    }
}
