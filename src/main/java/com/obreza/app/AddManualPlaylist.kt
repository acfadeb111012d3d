/*
 * Checks the device's provider permissions, optionally checks Xtream credentials, saves a manual
 * M3U or Xtream playlist on the backend, and then hands the URL to loadPlaylist. manualLoginBusy
 * and manualLoginError are Compose state shared with the UI. The busy flag stays true for the
 * whole attempt and is cleared in finally. Any failure becomes a message in manualLoginError plus
 * a long toast, except cancellation, which is rethrown.
 */
package com.obreza.app

import android.content.pm.PackageInfo
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal suspend fun addManualPlaylist(macAddress: String, deviceKey: String, packageInfo: PackageInfo, playlistType: String, xtreamAccount: XtreamAccount?, url: String, activity: MainActivity, authorizationLease: AuthorizationLease, name: String?, manualLoginBusy: MutableState<Boolean>, manualLoginError: MutableState<String?>, providerData: MutableState<ProviderSyncData?>, playlistCache: PlaylistCache, coroutineScope: CoroutineScope, accountSignedOut: MutableState<Boolean>, authError: MutableState<String?>, isLoadingPlaylist: MutableState<Boolean>, loadingPlaylistUrl: MutableState<String?>, playlistLoadGeneration: MutableIntState, isBackgroundLoad: MutableState<Boolean>, libraryProgress: MutableState<LibraryLoadProgress?>, playlistLoadError: MutableState<String?>, db: AppDatabase, screenStack: SnapshotStateList<String>, sourceCatalog: MutableState<List<Channel>>, selectedCategory: MutableState<ChannelCategory?>, parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>, selectedVideoType: MutableState<VideoType>, activePlaylistUrl: MutableState<String>, appPreferences: AppPreferences, appSettings: MutableState<AppSettings>, allChannels: MutableState<List<Channel>>) {
            manualLoginBusy.value = true
            manualLoginError.value = null
            try {
                // A null versionName is sent as an empty string. The device label is the
                // manufacturer and model joined by a space.
                val response = RetrofitClient.instance.syncProvider(ProviderSyncRequest(macAddress, deviceKey, packageInfo.versionName ?: "", "${Build.MANUFACTURER} ${Build.MODEL}"))
                val resolvedProvider = response.data
                    ?: throw IllegalArgumentException("Unable to verify your provider permissions.")
                // Both the response's success flag and the provider's isActive must be true before
                // any manual option is considered.
                if (!response.success || !resolvedProvider.isActive) throw IllegalArgumentException(
                    "Activate or renew this app using your App Key or activation code before playlist login.",
                )
                // Any playlistType other than "m3u" is checked against the Xtream permission.
                // Because the test is != true, a null permission counts as disabled.
                val manualEnabled = if (playlistType == "m3u") resolvedProvider.allowManualM3u else resolvedProvider.allowManualXtream
                if (manualEnabled != true) throw IllegalArgumentException("Your provider has not enabled this manual playlist option.")
                providerData.value = resolvedProvider
                // Xtream credentials are checked on the device only when an account is given and
                // TenantRuntime is off.
                if (xtreamAccount != null && !TenantRuntime.enabled) {
                    val xtreamAuth = XtreamAccountService.authenticate(xtreamAccount)
                    if (!xtreamAuth.isAuthorized) throw IllegalArgumentException(xtreamAuth.message ?: "Xtream login was not accepted.")
                }
                val saveResponse = RetrofitClient.instance.saveManualPlaylist(ManualPlaylistRequest(macAddress, deviceKey, url, playlistType))
                if (!saveResponse.success) throw IllegalArgumentException(saveResponse.error ?: "Playlist could not be saved.")
                // The MAG session is cleared and magProfile is nulled below, so the saved manual
                // playlist replaces any MAG setup.
                MagSession.clear(activity)
                val savedProvider = resolvedProvider.copy(
                    playlistUrl = url,
                    catchupBaseUrl = if (resolvedProvider.playlistUrl == url) resolvedProvider.catchupBaseUrl else null,
                    magProfile = null,
                )
                providerData.value = savedProvider
                ProviderSession.update(savedProvider)
                // The lease is marked verified with the provider's expiry only after the save
                // succeeded.
                authorizationLease.verified(savedProvider.expiryDate)
                loadPlaylist(authorizationLease, activity, playlistCache, coroutineScope, accountSignedOut, authError, isLoadingPlaylist, loadingPlaylistUrl, playlistLoadGeneration, isBackgroundLoad, libraryProgress, playlistLoadError, db, screenStack, sourceCatalog, selectedCategory, parsedData, selectedVideoType, activePlaylistUrl, appPreferences, appSettings, allChannels, providerData, url, name)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not shown to the user
                // as a playlist error.
                throw error
            } catch (error: Exception) {
                val safeManualPlaylistError = if (TenantRuntime.enabled) {
                    // In tenant mode, a message containing "http" in any case, or a null message,
                    // is replaced by generic text. For example, "HTTP 500" becomes the
                    // permissions-and-connection message.
                    error.message?.takeUnless { it.contains("http", ignoreCase = true) }
                        ?: "Unable to save playlist. Check your permissions and connection."
                } else {
                    error.message
                }
                manualLoginError.value = safeManualPlaylistError
                Toast.makeText(
                    activity,
                    if (error is HttpException && error.code() == 403) {
                        "Your provider has disabled this manual playlist option."
                    } else {
                        // Outside tenant mode, a null message falls back to this connection hint.
                        safeManualPlaylistError ?: "Unable to save playlist. Check your connection."
                    },
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // This runs on success, failure and cancellation, so the busy flag is always
                // released.
                manualLoginBusy.value = false
            }
}
