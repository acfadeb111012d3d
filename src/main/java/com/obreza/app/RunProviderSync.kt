/*
 * Runs one account sync against the provider and applies the answer to Compose state owned by
 * MainActivity. runProviderSync only hands every state holder to synchronizeProvider, which does
 * the request on the IO dispatcher and writes the states after it returns. The order of the writes
 * matters: the session and routing are updated before the catalogue signature is computed, and a
 * playlist is loaded last, only after that signature changes.
 */
package com.obreza.app

import android.content.pm.PackageInfo
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Both signatures must change together when a state is added, since this form only forwards its
 * arguments.
 */
internal suspend fun MainActivity.runProviderSync(
    deviceMacAddress: String, deviceKey: String, packageInfo: PackageInfo,
    authorizationLease: AuthorizationLease?,
    screenStack: SnapshotStateList<String>,
    accountSignedOut: MutableState<Boolean>,
    providerData: MutableState<ProviderSyncData?>,
    isPlayerPlaying: MutableState<Boolean>,
    sourceCatalog: MutableState<List<Channel>>,
    allChannels: MutableState<List<Channel>>,
    parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    activePlaylistUrl: MutableState<String>,
    playlistLoadGeneration: MutableIntState,
    isLoadingPlaylist: MutableState<Boolean>,
    selectedChannel: MutableState<Channel?>,
    providerRouting: MutableState<Boolean>,
    authError: MutableState<String?>,
    currentPositionMs: MutableLongState,
    accountStatus: MutableState<String>,
    accountExpiry: MutableState<String>,
    providerSignature: MutableState<String?>,
    selectedCategory: MutableState<ChannelCategory?>,
    selectedVideoType: MutableState<VideoType>,
    telegramContact: MutableState<String>,
    supportContact: MutableState<String>,
    whatsappContact: MutableState<String>,
    playlistCache: PlaylistCache,
    coroutineScope: CoroutineScope,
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
    // Arguments keep synchronizeProvider's order. This activity fills the activity slot, and db
    // and appPreferences become database and preferences.
    MainActivity.synchronizeProvider(
        deviceMacAddress, deviceKey, packageInfo, authorizationLease, screenStack, this,
        accountSignedOut, providerData, isPlayerPlaying, sourceCatalog, allChannels, parsedData,
        activePlaylistUrl, playlistLoadGeneration, isLoadingPlaylist, selectedChannel, providerRouting,
        authError, currentPositionMs, accountStatus, accountExpiry, providerSignature,
        selectedCategory, selectedVideoType, telegramContact, supportContact, whatsappContact,
        playlistCache, coroutineScope, loadingPlaylistUrl, isBackgroundLoad, libraryProgress,
        playlistLoadError, db, appPreferences, appSettings, archivePlayback, archivePlaybackUrl,
        pendingSeekPosition, pendingSeekAt, seekCommand, seekRequestId, playbackRetryToken
    )
}

/**
 * Syncs with the panel (api/sync) and puts its answer into the app's state: provider data with its
 * messages, ProviderSession, the lease, contacts, the VPN policy and the account texts. An inactive
 * or refused answer ends playback and returns to activation; a network failure changes nothing.
 * A changed playlist, catalogue or routing rebuilds the library, loads the new playlist and
 * restarts the playing stream at its position.
 */
internal suspend fun MainActivity.Companion.synchronizeProvider(
    deviceMacAddress: String, deviceKey: String, packageInfo: PackageInfo?, authorizationLease: AuthorizationLease?,
    screenStack: SnapshotStateList<String>, activity: MainActivity, accountSignedOut: MutableState<Boolean>,
    providerData: MutableState<ProviderSyncData?>, isPlayerPlaying: MutableState<Boolean>,
    sourceCatalog: MutableState<List<Channel>>, allChannels: MutableState<List<Channel>>,
    parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>, activePlaylistUrl: MutableState<String>,
    playlistLoadGeneration: MutableIntState, isLoadingPlaylist: MutableState<Boolean>, selectedChannel: MutableState<Channel?>,
    providerRouting: MutableState<Boolean>, authError: MutableState<String?>, currentPositionMs: MutableLongState,
    accountStatus: MutableState<String>, accountExpiry: MutableState<String>, providerSignature: MutableState<String?>,
    selectedCategory: MutableState<ChannelCategory?>, selectedVideoType: MutableState<VideoType>,
    telegramContact: MutableState<String>, supportContact: MutableState<String>, whatsappContact: MutableState<String>,
    playlistCache: PlaylistCache, coroutineScope: CoroutineScope, loadingPlaylistUrl: MutableState<String?>,
    isBackgroundLoad: MutableState<Boolean>, libraryProgress: MutableState<LibraryLoadProgress?>,
    playlistLoadError: MutableState<String?>, database: AppDatabase, preferences: AppPreferences,
    appSettings: MutableState<AppSettings>, archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>, pendingSeekPosition: MutableState<Long?>, pendingSeekAt: MutableLongState,
    seekCommand: MutableState<Long?>, seekRequestId: MutableIntState, playbackRetryToken: MutableIntState,
) {
    // Once signed out, no request is sent and no state is touched.
    if (accountSignedOut.value) return
    val response = try {
        withContext(Dispatchers.IO) {
            // Only the request runs on Dispatchers.IO. The code after the try resumes on the
            // caller's dispatcher, where the states are written.
            RetrofitClient.instance.syncProvider(
                ProviderSyncRequest(deviceMacAddress, deviceKey, packageInfo?.versionName.orEmpty(), "${Build.MANUFACTURER} ${Build.MODEL}")
            )
        }
    } catch (e: HttpException) {
        // HTTP 401 or 403 counts as a refusal: the response becomes null and falls into the
        // inactive branch with the default message. Any other status returns with no change, as a
        // network failure does.
        if (e.code() != 401 && e.code() != 403) return
        null
    } catch (e: IOException) {
        return
    }
    val data = response?.data
    // Three answers share this exit: success not true, no data, or data with isActive false. A
    // 403, for example, gives a null response, so success is not true.
    if (response?.success != true || data == null || !data.isActive) {
        authorizationLease?.revoke("Provider sync reported an inactive subscription")
        // Passes no VPN policy, where a successful sync passes data.vpn.
        ManagedVpn.updatePolicy(activity, null)
        // Data from an inactive answer is still stored when present.
        data?.let { providerData.value = it }
        isPlayerPlaying.value = false
        selectedChannel.value = null
        archivePlayback.value = null
        accountStatus.value = "Inactive"
        // The server's error text is used when there is one. Otherwise, or when no answer arrived,
        // the fixed message is shown.
        authError.value = response?.error ?: "Share your App Key or MAC with your reseller to activate or renew."
        // The whole stack is replaced, so Back cannot reach earlier screens. When ACTIVATION is
        // already on top, the stack is left as it is.
        if (screenStack.lastOrNull() != "ACTIVATION") { screenStack.clear(); screenStack.add("ACTIVATION") }
        return
    }
    providerData.value = data
    // Must run before the signature below, which reads ProviderSession.routingEnabled and not a
    // field of data.
    ProviderSession.update(data)
    authorizationLease?.verified(data.expiryDate)
    ManagedVpn.updatePolicy(activity, data.vpn)
    // A null isTrial counts as Active.
    accountStatus.value = if (data.isTrial == true) "Trial" else "Active"
    accountExpiry.value = data.expiryDate.orEmpty()
    // Contacts stay unchanged when the answer has no settings.
    data.settings?.let { ApplyContactSettings(it, telegramContact, supportContact, whatsappContact)() }
    authError.value = null
    // Null parts become the text null. For example, playlistUrl u, catalogVersion 3 and routing on
    // give u|3|true, and a missing URL gives null|3|true. An equal signature ends the sync here.
    val signature = listOf(data.playlistUrl, data.catalogVersion, ProviderSession.routingEnabled).joinToString("|")
    if (signature == providerSignature.value) return
    providerSignature.value = signature
    // Rebuilt from providerData, which holds this answer.
    MainActivity.rebuildProviderCatalog(providerData, sourceCatalog, allChannels, parsedData)
    if (providerRouting.value != ProviderSession.routingEnabled) {
        providerRouting.value = ProviderSession.routingEnabled
        // Playback is touched only when routing changed while playing. The position and the time
        // it was read are stored, and playbackRetryToken is incremented.
        if (isPlayerPlaying.value) {
            pendingSeekPosition.value = currentPositionMs.longValue
            pendingSeekAt.longValue = SystemClock.elapsedRealtime()
            playbackRetryToken.intValue++
        }
    }
    // A null or blank URL ends the sync after the catalogue and routing updates.
    val url = data.playlistUrl?.takeIf { it.isNotBlank() } ?: return
    // Loads only for a new URL with a lease present. isBackground is false on the first load, when
    // activePlaylistUrl is still empty.
    if (url != activePlaylistUrl.value && authorizationLease != null) {
        loadPlaylist(authorizationLease, activity, playlistCache, coroutineScope, accountSignedOut, authError, isLoadingPlaylist,
            loadingPlaylistUrl, playlistLoadGeneration, isBackgroundLoad, libraryProgress, playlistLoadError, database, screenStack,
            sourceCatalog, selectedCategory, parsedData, selectedVideoType, activePlaylistUrl, preferences, appSettings, allChannels,
            providerData, url, "Cloud Playlist", isBackground = activePlaylistUrl.value.isNotEmpty())
    }
}
