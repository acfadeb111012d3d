/*
 * Wraps one shared enrollment client so each operation registers the brand, optionally runs a
 * named action, then returns fresh configuration, all under one mutex. Call initialize before any
 * suspend function, because client is lateinit.
 */
package com.obreza.app

import android.content.Context
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TenantRuntime {
    val enabled: Boolean get() = "TENANT_ID_PLACEHOLDER".isNotBlank()
    lateinit var client: PlatformEnrollmentClient
        private set
    /**
     * Keeps each register, action and configuration sequence from interleaving across coroutines;
     * Mutex is not reentrant, so these functions must not call one another.
     */
    private val lock = Mutex()

    @Volatile
    var updateHash: String? = null

    @Volatile
    var updateVersion: Int = 0

    fun initialize(context: Context) {
        client = PlatformEnrollmentClient(context.applicationContext)
    }

    suspend fun configuration(): JsonObject = lock.withLock {
        client.registerBrand()
        client.configuration()
    }

    /**
     * Returns the configuration fetched after the voucher action, not the action's own reply.
     */
    suspend fun redeem(code: String): JsonObject = lock.withLock {
        client.registerBrand()
        client.action("redeem_voucher", JsonObject().apply {
            addProperty("code", code)
        })
        client.configuration()
    }

    suspend fun savePlaylist(request: ManualPlaylistRequest): JsonObject = lock.withLock {
        client.registerBrand()
        client.action("save_manual_playlist", JsonObject().apply {
            addProperty("sourceType", request.sourceType)
            addProperty("playlistUrl", request.playlistUrl)
            addProperty("versionCode", 11)
        })
        client.configuration()
    }
}
