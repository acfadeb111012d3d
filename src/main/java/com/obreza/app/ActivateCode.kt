/*
 * Sends an activation code, with the device MAC address and key, through the shared Retrofit
 * client. A successful response first shows a confirmation toast and then goes to
 * synchronizeAndLoadCloudPlaylist together with the app's shared Compose state. A response marked
 * unsuccessful goes to showActivationError, and any exception goes to showVerificationError. Only
 * the UI steps are wrapped in withContext(Dispatchers.Main), so the request itself runs in
 * whatever context the caller's coroutine uses.
 */
package com.obreza.app

import android.content.pm.PackageInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only code, deviceMacAddress, deviceKey, activity and authError are read here. Every other
 * parameter is forwarded unchanged to synchronizeAndLoadCloudPlaylist, so a new shared state
 * holder must be added both here and at that call.
 */
internal suspend fun activateCode(
    code: String,
    deviceMacAddress: String,
    deviceKey: String,
    activity: MainActivity,
    packageInfo: PackageInfo,
    authorizationLease: AuthorizationLease,
    screenStack: SnapshotStateList<String>,
    activePlaylistUrl: MutableState<String>,
    playlistCache: PlaylistCache,
    coroutineScope: CoroutineScope,
    authError: MutableState<String?>,
    accountSignedOut: MutableState<Boolean>,
    providerData: MutableState<ProviderSyncData?>,
    isPlayerPlaying: MutableState<Boolean>,
    sourceCatalog: MutableState<List<Channel>>,
    allChannels: MutableState<List<Channel>>,
    parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    playlistLoadGeneration: MutableIntState,
    isLoadingPlaylist: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
    providerRouting: MutableState<Boolean>,
    currentPositionMs: MutableLongState,
    accountStatus: MutableState<String>,
    accountExpiry: MutableState<String>,
    providerSignature: MutableState<String?>,
    selectedCategory: MutableState<ChannelCategory?>,
    selectedVideoType: MutableState<VideoType>,
    telegramContact: MutableState<String>,
    supportContact: MutableState<String>,
    whatsappContact: MutableState<String>,
    loadingPlaylistUrl: MutableState<String?>,
    isBackgroundLoad: MutableState<Boolean>,
    libraryProgress: MutableState<LibraryLoadProgress?>,
    playlistLoadError: MutableState<String?>,
    db: AppDatabase,
    appPreferences: AppPreferences,
    appSettings: MutableState<AppSettings>,
    archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>,
    pendingSeekPosition: MutableState<Long?>,
    pendingSeekAt: MutableLongState,
    seekCommand: MutableState<Long?>,
    seekRequestId: MutableIntState,
    playbackRetryToken: MutableIntState
) {
    try {
        // The request carries code, MAC address and key in that order. The response r decides
        // every later branch.
        val r = RetrofitClient.instance.activateWithCode(
            ActivateCodeRequest(code, deviceMacAddress, deviceKey)
        )
        // The branch depends only on r.success. No other field of the response is checked before
        // the sync starts.
        if (r.success) {
            // These two main-thread blocks run in sequence, so the toast always shows before the
            // sync and cloud playlist load start.
            withContext(Dispatchers.Main) {
                showDeviceActivatedToast(activity)
            }
            withContext(Dispatchers.Main) {
                // The whole response r goes to the sync along with the MAC address and key, so the
                // callee gets the server's reply directly rather than a copy of selected fields.
                synchronizeAndLoadCloudPlaylist(r, deviceMacAddress, deviceKey, packageInfo, authorizationLease, screenStack, activity, activePlaylistUrl, playlistCache, coroutineScope, accountSignedOut, providerData, isPlayerPlaying, sourceCatalog, allChannels, parsedData, playlistLoadGeneration, isLoadingPlaylist, selectedChannel, providerRouting, authError, currentPositionMs, accountStatus, accountExpiry, providerSignature, selectedCategory, selectedVideoType, telegramContact, supportContact, whatsappContact, loadingPlaylistUrl, isBackgroundLoad, libraryProgress, playlistLoadError, db, appPreferences, appSettings, archivePlayback, archivePlaybackUrl, pendingSeekPosition, pendingSeekAt, seekCommand, seekRequestId, playbackRetryToken)
            }
        } else {
            // A response with success false counts as a rejection, not an error. It is handed to
            // showActivationError together with authError.
            withContext(Dispatchers.Main) {
                // The whole response is passed, not a fixed text, so the shown message can depend
                // on what the server returned.
                showActivationError(r, authError)
            }
        }
    } catch (e: Exception) {
        // Any Exception ends here, including one thrown by the toast or the sync. A failure after a
        // successful response therefore still shows the generic verification error.
        withContext(Dispatchers.Main) {
            // The caught exception e is not passed on, so the same verification error appears
            // whatever failed.
            showVerificationError(authError)
        }
    }
}
