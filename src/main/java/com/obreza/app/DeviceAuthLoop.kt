/*
 * Polls the device-authentication endpoint every five seconds with the device MAC address and key
 * while the activation screen is shown. Each successful reply with data clears the auth error and
 * hands all the shared Compose state to MainActivity.synchronizeProvider. A failed reply stores
 * the server's error text, and a thrown exception changes nothing. The loop keeps no state of its
 * own: it only reads accountSignedOut and writes authError before handing off.
 */
package com.obreza.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * currentScreen is a plain String passed once, so the loop condition never changes during the
 * call. The loop ends only when accountSignedOut turns true or the calling coroutine is cancelled
 * at a suspend point. The long parameter list is passed unchanged to synchronizeProvider.
 */
internal suspend fun deviceAuthLoop(
    currentScreen: String,
    deviceMacAddress: String,
    deviceKey: String,
    accountSignedOut: androidx.compose.runtime.MutableState<Boolean>,
    authError: androidx.compose.runtime.MutableState<String?>,
    packageInfo: android.content.pm.PackageInfo?,
    authorizationLease: AuthorizationLease,
    screenStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    activity: MainActivity,
    providerData: androidx.compose.runtime.MutableState<ProviderSyncData?>,
    isPlayerPlaying: androidx.compose.runtime.MutableState<Boolean>,
    sourceCatalog: androidx.compose.runtime.MutableState<List<Channel>>,
    allChannels: androidx.compose.runtime.MutableState<List<Channel>>,
    parsedData: androidx.compose.runtime.MutableState<Map<VideoType, List<ChannelCategory>>>,
    activePlaylistUrl: androidx.compose.runtime.MutableState<String>,
    playlistLoadGeneration: androidx.compose.runtime.MutableIntState,
    isLoadingPlaylist: androidx.compose.runtime.MutableState<Boolean>,
    selectedChannel: androidx.compose.runtime.MutableState<Channel?>,
    providerRouting: androidx.compose.runtime.MutableState<Boolean>,
    currentPositionMs: androidx.compose.runtime.MutableLongState,
    accountStatus: androidx.compose.runtime.MutableState<String>,
    accountExpiry: androidx.compose.runtime.MutableState<String>,
    providerSignature: androidx.compose.runtime.MutableState<String?>,
    selectedCategory: androidx.compose.runtime.MutableState<ChannelCategory?>,
    selectedVideoType: androidx.compose.runtime.MutableState<VideoType>,
    telegramContact: androidx.compose.runtime.MutableState<String>,
    supportContact: androidx.compose.runtime.MutableState<String>,
    whatsappContact: androidx.compose.runtime.MutableState<String>,
    playlistCache: PlaylistCache,
    coroutineScope: CoroutineScope,
    loadingPlaylistUrl: androidx.compose.runtime.MutableState<String?>,
    isBackgroundLoad: androidx.compose.runtime.MutableState<Boolean>,
    libraryProgress: androidx.compose.runtime.MutableState<LibraryLoadProgress?>,
    playlistLoadError: androidx.compose.runtime.MutableState<String?>,
    database: AppDatabase,
    preferences: AppPreferences,
    appSettings: androidx.compose.runtime.MutableState<AppSettings>,
    archivePlayback: androidx.compose.runtime.MutableState<ArchivePlayback?>,
    archivePlaybackUrl: androidx.compose.runtime.MutableState<String>,
    pendingSeekPosition: androidx.compose.runtime.MutableState<Long?>,
    pendingSeekAt: androidx.compose.runtime.MutableLongState,
    seekCommand: androidx.compose.runtime.MutableState<Long?>,
    seekRequestId: androidx.compose.runtime.MutableIntState,
    playbackRetryToken: androidx.compose.runtime.MutableIntState,
) {
    while (currentScreen == "ACTIVATION") {
        // The sign-out flag is checked at the top of each pass, so a sign-out set during the
        // request or the delay takes effect on the next pass, up to about five seconds plus
        // request time later.
        if (accountSignedOut.value) break
        try {
            // This is a suspend call on the shared RetrofitClient instance. Any exception it
            // throws, from the network or from parsing, is caught below, and authError keeps its
            // previous value.
            val response = RetrofitClient.instance.authenticateDevice(
                AuthRequest(
                    deviceMacAddress,
                    deviceKey
                )
            )
            // Both conditions are required: a success flag with null data falls to the else
            // branch, which then copies response.error into authError, possibly as null.
            if (response.success && response.data != null) {
                // Cleared before synchronizing so an earlier failure message does not stay on
                // screen once the device is accepted.
                authError.value = null
                // No break follows this call, so while the sign-out flag stays false the device is
                // re-authenticated and synchronized again on every pass.
                MainActivity.synchronizeProvider(
                    deviceMacAddress = deviceMacAddress,
                    deviceKey = deviceKey,
                    packageInfo = packageInfo,
                    authorizationLease = authorizationLease,
                    screenStack = screenStack,
                    activity = activity,
                    accountSignedOut = accountSignedOut,
                    providerData = providerData,
                    isPlayerPlaying = isPlayerPlaying,
                    sourceCatalog = sourceCatalog,
                    allChannels = allChannels,
                    parsedData = parsedData,
                    activePlaylistUrl = activePlaylistUrl,
                    playlistLoadGeneration = playlistLoadGeneration,
                    isLoadingPlaylist = isLoadingPlaylist,
                    selectedChannel = selectedChannel,
                    providerRouting = providerRouting,
                    authError = authError,
                    currentPositionMs = currentPositionMs,
                    accountStatus = accountStatus,
                    accountExpiry = accountExpiry,
                    providerSignature = providerSignature,
                    selectedCategory = selectedCategory,
                    selectedVideoType = selectedVideoType,
                    telegramContact = telegramContact,
                    supportContact = supportContact,
                    whatsappContact = whatsappContact,
                    playlistCache = playlistCache,
                    coroutineScope = coroutineScope,
                    loadingPlaylistUrl = loadingPlaylistUrl,
                    isBackgroundLoad = isBackgroundLoad,
                    libraryProgress = libraryProgress,
                    playlistLoadError = playlistLoadError,
                    database = database,
                    preferences = preferences,
                    appSettings = appSettings,
                    archivePlayback = archivePlayback,
                    archivePlaybackUrl = archivePlaybackUrl,
                    pendingSeekPosition = pendingSeekPosition,
                    pendingSeekAt = pendingSeekAt,
                    seekCommand = seekCommand,
                    seekRequestId = seekRequestId,
                    playbackRetryToken = playbackRetryToken,
                )
            } else {
                authError.value = response.error
            }
        } catch (e: Exception) {
            // Silent failure, stay on activation
        }
        // The wait runs after every outcome, exceptions included, so network errors retry every
        // five seconds rather than in a tight loop. Because delay suspends, cancelling the
        // coroutine stops the loop here.
        delay(5000)
    }
}
