/*
 * Saves a MAG portal profile for a device, confirms with the provider that MAG access is really
 * granted, then loads the portal's playlist. Two network calls run in order: the save, then a
 * provider re-sync whose result must allow MAG and carry a profile before any shared state
 * changes. On success the sync data goes into the provider state, the session, the lease and the
 * MAG session, then everything is passed to loadPlaylist. Any failure except cancellation ends in
 * a toast and is not rethrown.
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

internal suspend fun addMagPlaylist(
    mac: String,
    licenseKey: String,
    magProfile: MagProfile,
    packageInfo: PackageInfo,
    authorizationLease: AuthorizationLease,
    activity: MainActivity,
    providerData: MutableState<ProviderSyncData?>,
    playlistCache: PlaylistCache,
    scope: CoroutineScope,
    accountSignedOut: MutableState<Boolean>,
    authError: MutableState<String?>,
    isLoadingPlaylist: MutableState<Boolean>,
    loadingPlaylistUrl: MutableState<String?>,
    playlistLoadGeneration: MutableIntState,
    isBackgroundLoad: MutableState<Boolean>,
    libraryProgress: MutableState<LibraryLoadProgress?>,
    playlistLoadError: MutableState<String?>,
    db: AppDatabase,
    screenStack: SnapshotStateList<String>,
    sourceCatalog: MutableState<List<Channel>>,
    selectedCategory: MutableState<ChannelCategory?>,
    parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    selectedVideoType: MutableState<VideoType>,
    activePlaylistUrl: MutableState<String>,
    appPreferences: AppPreferences,
    appSettings: MutableState<AppSettings>,
    allChannels: MutableState<List<Channel>>
) {
    try {
        val api = RetrofitClient.instance
        // The profile sent is the caller's profile with its MAC replaced by mac, then run through
        // validated(); this happens before any network call, so anything it throws reaches the
        // generic catch below.
        val profile = magProfile.copy(macAddress = mac).validated()
        val saveResponse = api.saveMagPlaylist(
            MagPlaylistRequest(
                macAddress = mac,
                deviceKey = licenseKey,
                profile = profile
            )
        )
        // A response that reports failure is turned into an exception so it shares the toast path,
        // preferring the server's error text.
        if (!saveResponse.success) {
            throw IllegalArgumentException(saveResponse.error ?: "Unable to save MAG portal.")
        }

        // Re-sync with the provider to confirm MAG access is actually granted
        val response = RetrofitClient.instance.syncProvider(
            ProviderSyncRequest(
                macAddress = mac,
                deviceKey = licenseKey,
                appVersion = packageInfo.versionName.orEmpty(),
                deviceModel = Build.MODEL
            )
        )
        val data = response.data ?: throw IllegalArgumentException("Could not verify MAG access.")
        // allowMag must be exactly true, so null counts as disabled; checking magProfile here lets
        // the configure call below use it as non-null.
        if (data.allowMag != true || data.magProfile == null) {
            throw IllegalArgumentException("Your provider has disabled MAG access.")
        }

        // Shared state changes only after both calls have succeeded, so a failure leaves the
        // earlier provider data in place.
        providerData.value = data
        ProviderSession.update(data)
        authorizationLease.verified(data.expiryDate)
        MagSession.configure(activity, data.magProfile, true, data.playlistUrl.orEmpty())
        loadPlaylist(
            authorizationLease,
            activity,
            playlistCache,
            scope,
            accountSignedOut,
            authError,
            isLoadingPlaylist,
            loadingPlaylistUrl,
            playlistLoadGeneration,
            isBackgroundLoad,
            libraryProgress,
            playlistLoadError,
            db,
            screenStack,
            sourceCatalog,
            selectedCategory,
            parsedData,
            selectedVideoType,
            activePlaylistUrl,
            appPreferences,
            appSettings,
            allChannels,
            providerData,
            url = data.playlistUrl.orEmpty(),
            label = "MAG Portal"
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the broader Exception catch does not swallow it and show a
        // toast for a cancelled coroutine.
        throw cancelled
    } catch (exc: Exception) {
        // A 403 always shows this fixed text; other errors show their own message, for example
        // "Your provider has disabled MAG access." from the check above.
        val message = if (exc is HttpException && exc.code() == 403) {
            "Your provider has not enabled MAG portal access."
        } else {
            exc.message ?: "Unable to save MAG portal."
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
