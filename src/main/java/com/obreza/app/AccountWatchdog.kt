/*
 * Runs an endless loop that keeps the account in line with the provider while the app is in the
 * foreground. On each pass it first re-syncs through MainActivity.synchronizeProvider. It then
 * locks the account if the provider's expiry date has passed, or if the authorization lease no
 * longer permits offline use and the activation screen is not already on top. A lock clears the
 * VPN policy, revokes the lease, stops playback, resets navigation to the activation screen and
 * shows an error. Most of the state holders are only passed through to the sync call.
 */
package com.obreza.app

import android.content.pm.PackageInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The function never returns on its own, because the loop has no exit; it ends only when the
 * calling coroutine is cancelled, and the delay at the end of each pass is where that cancellation
 * takes effect.
 */
internal suspend fun runAccountWatchdog(
    screenStack: SnapshotStateList<String>,
    activity: MainActivity,
    authorizationLease: AuthorizationLease,
    deviceMacAddress: String,
    deviceKey: String,
    packageInfo: PackageInfo,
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
    // Every minute while in the foreground: re-sync with the provider, then enforce expiry and the offline lease.
    while (true) {
        // An empty screenStack gives null here, which is not "SPLASH", so the checks still run. A
        // pass that happens while the activity is below STARTED does nothing but wait.
        if (screenStack.lastOrNull() != "SPLASH" && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Sync runs before the expiry check, so the expiry read below sees providerData as
            // this call left it.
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
                playbackRetryToken
            )
            // If readProviderData gives null, the safe call passes a null date on. Whenever the
            // parsed expiry is null, the account counts as not expired.
            val expiry = parseProviderDate(MainActivity.readProviderData(providerData)?.expiryDate)
            // The comparison uses <=, so the account expires at the exact moment: an expiry of
            // 1_000 ms checked at 1_000 ms counts as expired.
            val expired = expiry != null && expiry <= System.currentTimeMillis()
            // The activation exception applies only to the lease check. It stops a lapsed lease
            // from resetting the stack every minute while activation is already shown. A passed
            // expiry date resets the stack regardless.
            if (expired || (!authorizationLease.permitsOffline() && screenStack.lastOrNull() != "ACTIVATION")) {
                ManagedVpn.updatePolicy(activity, null)
                // When the subscription has expired and the lease has also lapsed, the expiry
                // reason is the one recorded.
                authorizationLease.revoke(
                    if (expired) "Subscription expiry reached"
                    else "Offline authorization lease expired or device clock changed"
                )
                // Playback is stopped before the player screen is dropped from the stack.
                MainActivity.setPlayerPlaying(isPlayerPlaying, false)
                // The stack is cleared first, so activation becomes the only entry and back
                // navigation cannot return to earlier screens.
                screenStack.clear()
                screenStack.add("ACTIVATION")
                MainActivity.setAuthError(authError, "Please connect to your provider to verify or renew your subscription.")
            }
        }
        // The wait starts after the sync finishes, so the real period is one minute plus the time
        // the sync takes.
        delay(60_000L)
    }
}
