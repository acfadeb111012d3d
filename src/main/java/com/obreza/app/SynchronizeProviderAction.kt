/*
 * Wraps provider synchronization in a top-level suspending function that passes every argument
 * straight to MainActivity.synchronizeProvider. Nothing is read, changed or computed here. The
 * callee gets the same Compose state objects and snapshot list that the caller holds, so anything
 * it writes through them is what UI code reading those objects sees.
 */
package com.obreza.app

import android.content.pm.PackageInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Callers must run inside a coroutine because this is a suspend function, and being internal it is
 * visible only within its module. Many parameters share a type, such as the several
 * MutableState<String> and MutableState<Boolean> holders, so the compiler cannot catch two of them
 * passed in swapped order.
 */
internal suspend fun synchronizeProviderAction(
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
    db: AppDatabase,
    appPreferences: AppPreferences,
    appSettings: MutableState<AppSettings>,
    archivePlayback: MutableState<ArchivePlayback?>,
    archivePlaybackUrl: MutableState<String>,
    pendingSeekPosition: MutableState<Long?>,
    pendingSeekAt: MutableLongState,
    seekCommand: MutableState<Long?>,
    seekRequestId: MutableIntState,
    playbackRetryToken: MutableIntState,
) {
    // Arguments are positional and follow the parameter list one for one. For example, swapping
    // accountStatus and accountExpiry here would still compile but send each value to the other
    // holder, so any parameter added above must be added at the same position in this call.
    MainActivity.synchronizeProvider(
        deviceMacAddress,
        deviceKey,
        packageInfo,
        authorizationLease,
        screenStack,
        activity,
        accountSignedOut,
        providerData,
        isPlayerPlaying,
        sourceCatalog,
        allChannels,
        parsedData,
        activePlaylistUrl,
        playlistLoadGeneration,
        isLoadingPlaylist,
        selectedChannel,
        providerRouting,
        authError,
        currentPositionMs,
        accountStatus,
        accountExpiry,
        providerSignature,
        selectedCategory,
        selectedVideoType,
        telegramContact,
        supportContact,
        whatsappContact,
        playlistCache,
        coroutineScope,
        loadingPlaylistUrl,
        isBackgroundLoad,
        libraryProgress,
        playlistLoadError,
        db,
        appPreferences,
        appSettings,
        archivePlayback,
        archivePlaybackUrl,
        pendingSeekPosition,
        pendingSeekAt,
        seekCommand,
        seekRequestId,
        playbackRetryToken,
    )
}
