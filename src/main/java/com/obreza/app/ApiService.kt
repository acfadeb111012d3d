/*
 * Declares the panel's HTTP endpoints as Retrofit suspend functions, so each call must run inside
 * a coroutine. Request and reply types are converted to and from JSON bodies by whatever converter
 * the Retrofit instance is built with. Paths have no leading slash, so they resolve against that
 * instance's base URL.
 */
package com.obreza.app

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @POST("api/auth")
    suspend fun authenticateDevice(@Body request: AuthRequest): AuthResponse

    @POST("api/sync")
    suspend fun syncProvider(@Body request: ProviderSyncRequest): ProviderSyncResponse

    @GET("api/settings")
    suspend fun getAppSettings(): SettingsResponse

    @POST("api/identity")
    suspend fun recoverIdentity(@Body request: IdentityRecoveryRequest): IdentityRecoveryReply

    @GET("api/version")
    suspend fun checkAppUpdate(): VersionResponse

    @POST("api/upload")
    suspend fun saveManualPlaylist(@Body request: ManualPlaylistRequest): ManualPlaylistReply

    @POST("api/vpn")
    suspend fun vpn(@Body request: VpnRequest): VpnReply

    @POST("api/activate-code")
    suspend fun activateWithCode(@Body request: ActivateCodeRequest): ActivateCodeResponse

    @POST("api/mag")
    suspend fun saveMagPlaylist(@Body request: MagPlaylistRequest): MagPlaylistReply
}
