/*
 * Wraps MainActivity.synchronizeProvider as a top-level suspend function. The caller supplies the
 * device identity, package info, authorization lease, the activity, storage objects, a coroutine
 * scope and the Compose state holders, and all of them are forwarded by name in a single call.
 * Being suspend, it can only be called from a coroutine or another suspend function. It adds no
 * logic, retries or error handling, so its outcome and failures are exactly those of the forwarded
 * call.
 */
package com.obreza.app

import android.content.pm.PackageInfo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

/**
 * Parameters match synchronizeProvider's one for one, with the activity passed here as an ordinary
 * argument and handed on as that function's activity parameter. A new parameter there without a
 * default must be added to this list and to the call. The state holders are passed as references,
 * so the callee works on the live state seen by the UI rather than on copies of its values.
 */
internal suspend fun runSynchronizeProvider(
    deviceMacAddress: String,
    deviceKey: String,
    packageInfo: PackageInfo,
    authorizationLease: AuthorizationLease,
    screenStack: SnapshotStateList<String>,
    activity: MainActivity,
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
    database: AppDatabase,
    preferences: AppPreferences,
    appSettings: MutableState<AppSettings>,
    archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>,
    pendingSeekPosition: MutableState<Long?>,
    pendingSeekAt: MutableLongState,
    seekCommand: MutableState<Long?>,
    seekRequestId: MutableIntState,
    playbackRetryToken: MutableIntState,
) {
    // Called through the MainActivity type rather than on the activity instance. This wrapper
    // suspends only if synchronizeProvider does, and returns Unit once that call completes, so
    // callers get no result from it.
    MainActivity.synchronizeProvider(activity = activity,
        deviceMacAddress = deviceMacAddress,
        deviceKey = deviceKey,
        packageInfo = packageInfo,
        authorizationLease = authorizationLease,
        screenStack = screenStack,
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
}
