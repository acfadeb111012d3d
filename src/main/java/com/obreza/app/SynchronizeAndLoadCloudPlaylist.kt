/*
 * Runs the post-activation step that refreshes provider data and may switch to the playlist named
 * in an activation response. It hands one large set of shared Compose states, the database,
 * preferences and the cache to MainActivity.synchronizeProvider. Afterwards it may pass a subset
 * of those same states to loadPlaylist. Both callees write into the same state holders, so the
 * order matters: the playlist check reads activePlaylistUrl only after provider sync has returned
 * and left whatever value it set there.
 */
package com.obreza.app

import android.content.pm.PackageInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Each parameter is forwarded by reference, not copied, so changes the callees make show up
 * directly in the caller's UI state. The device identity fields, packageInfo and the archive, seek
 * and retry states reach only synchronizeProvider. loadPlaylist gets the playlist, catalog,
 * selection and loading states, plus a fixed label. appPreferences is renamed to preferences for
 * the sync call. Any new state that both steps must share has to be added to both argument lists
 * by hand.
 */
internal suspend fun synchronizeAndLoadCloudPlaylist(
    response: ActivateCodeResponse,
    deviceMacAddress: String,
    deviceKey: String,
    packageInfo: PackageInfo?,
    authorizationLease: AuthorizationLease,
    screenStack: SnapshotStateList<String>,
    activity: MainActivity,
    activePlaylistUrl: MutableState<String>,
    playlistCache: PlaylistCache,
    coroutineScope: CoroutineScope,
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
    loadingPlaylistUrl: MutableState<String?>,
    isBackgroundLoad: MutableState<Boolean>,
    libraryProgress: MutableState<LibraryLoadProgress?>,
    playlistLoadError: MutableState<String?>,
    database: AppDatabase,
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
    // Sync the provider first, then load the cloud playlist only if it differs from the active one.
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
        preferences = appPreferences,
        appSettings = appSettings,
        archivePlayback = archivePlayback,
        archivePlaybackUrl = archivePlaybackUrl,
        pendingSeekPosition = pendingSeekPosition,
        pendingSeekAt = pendingSeekAt,
        seekCommand = seekCommand,
        seekRequestId = seekRequestId,
        playbackRetryToken = playbackRetryToken
    )
    // A null playlistUrl or a blank one skips the load entirely, so the sync step alone decides
    // what is shown. For example, "" or "   " counts as absent. Only a non-blank URL goes on to
    // the comparison.
    response.playlistUrl?.takeIf { it.isNotBlank() }?.let { cloudPlaylistUrl ->
        if (activePlaylistUrl.value != cloudPlaylistUrl) {
            // The comparison is exact string equality. An identical URL causes no reload. One
            // differing only in case or a trailing slash, such as "…/list" versus "…/list/", does
            // trigger loadPlaylist with the label "Cloud Playlist".
            loadPlaylist(
                authorizationLease = authorizationLease,
                activity = activity,
                playlistCache = playlistCache,
                coroutineScope = coroutineScope,
                accountSignedOut = accountSignedOut,
                authError = authError,
                isLoadingPlaylist = isLoadingPlaylist,
                loadingPlaylistUrl = loadingPlaylistUrl,
                playlistLoadGeneration = playlistLoadGeneration,
                isBackgroundLoad = isBackgroundLoad,
                libraryProgress = libraryProgress,
                playlistLoadError = playlistLoadError,
                database = database,
                screenStack = screenStack,
                sourceCatalog = sourceCatalog,
                selectedCategory = selectedCategory,
                parsedData = parsedData,
                selectedVideoType = selectedVideoType,
                activePlaylistUrl = activePlaylistUrl,
                appPreferences = appPreferences,
                appSettings = appSettings,
                allChannels = allChannels,
                providerData = providerData,
                url = cloudPlaylistUrl,
                label = "Cloud Playlist"
            )
        }
    }
}
