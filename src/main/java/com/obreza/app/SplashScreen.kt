package com.obreza.app

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.HttpException

@Composable
fun SplashScreen(
    db: AppDatabase,
    deviceMacAddress: String,
    deviceKey: String,
    onPlaylistFound: (String, String) -> Unit,
    onSplashFinish: (Boolean) -> Unit,
    signedOut: Boolean = false
) {
    val leaseContext = LocalContext.current
    val lease = AuthorizationLease(leaseContext)
    // Keyed on Unit, so this startup sequence runs once while the splash stays in composition.
    LaunchedEffect(Unit) {
        // An explicit logout finishes straight to the signed-out state.
        if (signedOut) {
            onSplashFinish(false)
            return@LaunchedEffect
        }

        // Launch straight from the saved playlist when the lease permits
        // offline use and its media is already cached.
        val saved = withContext(Dispatchers.IO) {
            if (!lease.permitsOffline()) return@withContext null
            val active = db.playlistsDao().getActivePlaylist() ?: return@withContext null
            val cached = if (MagSession.isMag(active.url)) {
                // The session must restore first; the && skips the catalog check when restore
                // fails.
                MagSession.restore(leaseContext) && MagSession.hasCachedCatalog(leaseContext, active.url)
            } else {
                PlaylistCache(leaseContext).hasCacheFor(active.url)
            }
            active.takeIf { cached }
        }
        if (saved != null) {
            onPlaylistFound(saved.url, saved.name)
            onSplashFinish(true)
            return@LaunchedEffect
        }

        // Short pause before the network work.
        delay(400)

        var hasLibrary = false
        var foundUrl: String? = null
        var foundName: String = "Primary Playlist"

        withContext(Dispatchers.IO) {
            var backendSynced = false
            var offlineFallbackAllowed = true
            var cloudUrl: String? = null

            // Confirm with /devices/authenticate that the device is still allowed
            // and learn whether it has content and a cloud playlist URL.
            try {
                val authResponse = RetrofitClient.instance.authenticateDevice(
                    AuthRequest(deviceMacAddress, deviceKey)
                )
                if (authResponse.success && authResponse.data != null) {
                    if (authResponse.data.isActive) {
                        backendSynced = true
                        lease.verified(authResponse.data.expiryDate)
                        hasLibrary = authResponse.data.hasContent
                        val playlistUrl = authResponse.data.playlistUrl
                        cloudUrl = if (playlistUrl.isBlank()) null else playlistUrl
                    } else {
                        lease.revoke("Startup authentication reported an inactive subscription")
                    }
                }
                // Reaching this line means the server answered, so even an unsuccessful or empty
                // reply rules out the offline fallback and ends with no playlist.
                offlineFallbackAllowed = false
            } catch (e: Exception) {
                // A rejected credential is conclusive; any other failure allows the
                // offline fallback below.
                if (e is HttpException && e.code() in listOf(401, 403)) {
                    lease.revoke("Startup authentication rejected with HTTP ${e.code()}")
                    offlineFallbackAllowed = false
                }
            }

            // Only network or non-auth failures get here; the saved playlist is used only while
            // the lease still permits offline use, and portal URLs are not excluded on this path.
            if (offlineFallbackAllowed) {
                if (lease.permitsOffline()) {
                    MagSession.restore(leaseContext)
                    val active = db.playlistsDao().getActivePlaylist()
                    if (active != null && active.url.isNotBlank()) {
                        foundUrl = active.url
                        foundName = active.name
                    }
                }
                return@withContext
            }

            if (!backendSynced) {
                foundUrl = null
                return@withContext
            }

            // STB portal URLs are only usable once the provider config enables MAG
            // and supplies a profile.
            if (cloudUrl != null && cloudUrl.startsWith("mag://")) {
                val providerConfig = runCatching {
                    RetrofitClient.instance.syncProvider(
                        ProviderSyncRequest(deviceMacAddress, deviceKey, "", Build.MODEL)
                    ).data
                }.getOrNull()
                if (providerConfig != null) {
                    MagSession.configure(
                        leaseContext,
                        providerConfig.magProfile,
                        providerConfig.allowMag == true,
                        providerConfig.playlistUrl ?: ""
                    )
                    // Any received provider config counts as having a library, even when MAG is
                    // not allowed and the portal URL is dropped below.
                    hasLibrary = true
                }
                // A portal URL is dropped when the provider sync fails, MAG is not allowed, or no
                // profile arrives; the device then falls through to the local playlist check.
                if (providerConfig?.allowMag != true || providerConfig?.magProfile == null) cloudUrl = null
            }

            if (cloudUrl != null) {
                foundUrl = cloudUrl
                foundName = "Cloud Playlist"
                return@withContext
            }

            // Outside tenant mode, fall back to the locally saved non-portal playlist.
            if (TenantRuntime.enabled) return@withContext
            val active = db.playlistsDao().getActivePlaylist()
            if (active != null && active.url.isNotBlank() && !active.url.startsWith("mag://")) {
                foundUrl = active.url
                foundName = active.name
            }
        }

        delay(300)

        if (foundUrl == null) {
            delay(350)
            // On the offline path this is always false, since hasLibrary is set only from a
            // server reply.
            onSplashFinish(hasLibrary)
        } else {
            delay(350)
            onPlaylistFound(foundUrl!!, foundName)
            onSplashFinish(true)
        }
    }
    SplashBrandScreen("Opening your library")
}
