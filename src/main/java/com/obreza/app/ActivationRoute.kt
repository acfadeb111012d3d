/*
 * Starts and drives MainActivity's account work and its activation screens. startAccountJobs waits
 * for identityReady, then runs three children in lifecycleScope: deviceAuthLoop,
 * runAccountWatchdog and playerAccessWatchdog. deviceAuthLoop is restarted whenever the top screen
 * or the signed-out flag changes. syncNow, submitPlaylist and the activation-code submit each
 * launch one call that receives the activity's state holders, so results land in the holders the
 * composables read. ActivationRoute and PlaylistLoginRoute read providerData to decide which
 * logins and defaults to offer.
 */
package com.obreza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The account jobs: once the device identity is recovered, deviceAuthLoop, relaunched whenever the top
 * screen or the sign-out changes; the account and player watchdogs.
 */
internal fun MainActivity.startAccountJobs() = lifecycleScope.launch {
    // Looked up once, before the wait, and shared by both account jobs.
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    // Suspends until identityReady turns true. The !! reads of identityState below assume it is
    // already non-null by then; otherwise they throw.
    snapshotFlow { identityReady.value }.first { it }
    // Runs as a child so the watchdogs below start without waiting for this collector, which never
    // completes on its own.
    launch {
        // snapshotFlow emits only on a real change of the pair. A new top screen or a flipped
        // signed-out flag therefore cancels the running deviceAuthLoop and starts another with the
        // new screen, and an empty stack gives "". The signed-out value here only triggers the
        // restart, because the loop is also handed the holder itself.
        snapshotFlow { screenStack.lastOrNull().orEmpty() to accountSignedOut.value }.collectLatest { (screen, _) ->
            val identity = identityState.value!!
            deviceAuthLoop(screen, identity.macAddress, identity.deviceKey, accountSignedOut, authError, packageInfo, authorizationLease,
                screenStack, this@startAccountJobs, providerData, isPlayerPlaying, sourceCatalog, allChannels, parsedData, activePlaylistUrl,
                playlistLoadGeneration, isLoadingPlaylist, selectedChannel, providerRouting, currentPositionMs, accountStatus, accountExpiry,
                providerSignature, selectedCategory, selectedVideoType, telegramContact, supportContact, whatsappContact, playlistCache,
                lifecycleScope, loadingPlaylistUrl, isBackgroundLoad, libraryProgress, playlistLoadError, db, appPreferences, appSettings,
                archivePlayback, archivePlaybackUrl, pendingSeekPosition, pendingSeekAt, seekCommand, seekRequestId, playbackRetryToken)
        }
    }
    // Read once, so the watchdog keeps this MAC and key for its whole run. The loop above instead
    // rereads identityState on every restart.
    val identity = identityState.value!!
    launch {
        runAccountWatchdog(screenStack, this@startAccountJobs, authorizationLease, identity.macAddress, identity.deviceKey, packageInfo,
            accountSignedOut, providerData, isPlayerPlaying, sourceCatalog, allChannels, parsedData, activePlaylistUrl, playlistLoadGeneration,
            isLoadingPlaylist, selectedChannel, providerRouting, authError, currentPositionMs, accountStatus, accountExpiry, providerSignature,
            selectedCategory, selectedVideoType, telegramContact, supportContact, whatsappContact, playlistCache, lifecycleScope,
            loadingPlaylistUrl, isBackgroundLoad, libraryProgress, playlistLoadError, db, appPreferences, appSettings, archivePlayback,
            archivePlaybackUrl, pendingSeekPosition, pendingSeekAt, seekCommand, seekRequestId, playbackRetryToken)
    }
    // The third job is started without the identity and works only from the screen, channel,
    // playing and error holders.
    launch { playerAccessWatchdog(screenStack, selectedChannel, isPlayerPlaying, authError) }
}

/** Syncs with the panel now (the activation screen's refresh). */
internal fun MainActivity.syncNow(identity: DeviceIdentity) = lifecycleScope.launch {
    // Each press launches a separate sync, and nothing here cancels an earlier one that is still
    // running.
    runProviderSync(identity.macAddress, identity.deviceKey, packageManager.getPackageInfo(packageName, 0), authorizationLease, screenStack,
        accountSignedOut, providerData, isPlayerPlaying, sourceCatalog, allChannels, parsedData, activePlaylistUrl, playlistLoadGeneration,
        isLoadingPlaylist, selectedChannel, providerRouting, authError, currentPositionMs, accountStatus, accountExpiry, providerSignature,
        selectedCategory, selectedVideoType, telegramContact, supportContact, whatsappContact, playlistCache, lifecycleScope,
        loadingPlaylistUrl, isBackgroundLoad, libraryProgress, playlistLoadError, db, appPreferences, appSettings, archivePlayback,
        archivePlaybackUrl, pendingSeekPosition, pendingSeekAt, seekCommand, seekRequestId, playbackRetryToken)
}

/** Hands a playlist login to addManualPlaylist; its busy state and error show on the login screen. */
private fun MainActivity.submitPlaylist(identity: DeviceIdentity, url: String, type: String, name: String?) = lifecycleScope.launch {
    // Busy and error state go to manualLoginBusy and manualLoginError, the same holders
    // PlaylistLoginRoute shows while the user waits.
    addManualPlaylist(identity.macAddress, identity.deviceKey, packageManager.getPackageInfo(packageName, 0), type, null, url, this@submitPlaylist,
        authorizationLease, name, manualLoginBusy, manualLoginError, providerData, playlistCache, lifecycleScope, accountSignedOut, authError,
        isLoadingPlaylist, loadingPlaylistUrl, playlistLoadGeneration, isBackgroundLoad, libraryProgress, playlistLoadError, db, screenStack,
        sourceCatalog, selectedCategory, parsedData, selectedVideoType, activePlaylistUrl, appPreferences, appSettings, allChannels)
}

/**
 * ACTIVATION: the signed-out screen while signed out (sign in clears AccountSession's flag), else
 * QrActivationScreen with the device's MAC and key and the last refusal or error below it.
 */
@Composable
internal fun MainActivity.ActivationRoute(identity: DeviceIdentity) {
    // The early return hands the whole screen to SignedOutScreen. Sign-in calls AccountSession's
    // signIn before clearing the holder. Clearing it changes the pair that startAccountJobs
    // watches, so deviceAuthLoop restarts.
    if (accountSignedOut.value) return SignedOutScreen(onSignIn = { AccountSession(this).signIn(); accountSignedOut.value = false })
    // Read once per composition. Null provider data switches off both manual logins and the
    // default URL below, and makes a playlist login go out as "xtream".
    val data = providerData.value
    QrActivationScreen(
        macAddress = identity.macAddress,
        deviceKey = identity.deviceKey,
        webPanelUrl = "",
        qrBitmap = null,
        qrCode = null,
        onRefreshClick = { syncNow(identity) },
        onActivationCodeSubmit = { code ->
            lifecycleScope.launch {
                // Launched in lifecycleScope rather than a composition scope, so the activation
                // keeps running if this route leaves composition mid-request.
                activateCode(code, identity.macAddress, identity.deviceKey, this@ActivationRoute, packageManager.getPackageInfo(packageName, 0),
                    authorizationLease, screenStack, activePlaylistUrl, playlistCache, lifecycleScope, authError, accountSignedOut, providerData,
                    isPlayerPlaying, sourceCatalog, allChannels, parsedData, playlistLoadGeneration, isLoadingPlaylist, selectedChannel,
                    providerRouting, currentPositionMs, accountStatus, accountExpiry, providerSignature, selectedCategory, selectedVideoType,
                    telegramContact, supportContact, whatsappContact, loadingPlaylistUrl, isBackgroundLoad, libraryProgress, playlistLoadError,
                    db, appPreferences, appSettings, archivePlayback, archivePlaybackUrl, pendingSeekPosition, pendingSeekAt, seekCommand,
                    seekRequestId, playbackRetryToken)
            }
        },
        onSettingsClick = { MainActivity.navigateTo(screenStack, "CUSTOMER_SETTINGS") },
        onExitClick = { finish() },
        footer = authError.value.orEmpty(),
        hasPlaylist = data?.allowManualM3u == true,
        hasXtream = data?.allowManualXtream == true,
        defaultPlaylistUrl = data?.assignedDns,
        // The login here is opened from the landing's own button, so Back leaves it again.
        allowPlaylistDismiss = true,
        onPlaylistLogin = { url, name -> submitPlaylist(identity, url, if (data?.allowManualM3u == true) "m3u" else "xtream", name) },
        onPairingClick = { MainActivity.navigateTo(screenStack, "TENANT_PAIRING") }
    )
    // A subscription whose expiry is reached (the account watchdog's rule) gets its notice until OK.
    val expiry = parseProviderDate(data?.expiryDate)
    // Placed after the early return, so a sign-out drops this flag. The notice can then appear
    // again after the next sign-in, and again whenever the route re-enters composition.
    val expiredSeen = remember { mutableStateOf(false) }
    // Checked against the wall clock on every recomposition, and an expiry equal to now already
    // counts. For example, expiry 1000 and now 1000 shows the dialog. A null from
    // parseProviderDate never shows it.
    if (!expiredSeen.value && expiry != null && expiry <= System.currentTimeMillis()) SubscriptionExpiredDialog { expiredSeen.value = true }
}

/** PLAYLIST_LOGIN: the reseller's permissions from the provider data; a login goes to addManualPlaylist. */
@Composable
internal fun MainActivity.PlaylistLoginRoute(identity: DeviceIdentity) {
    // Missing provider data allows both M3U and Xtream here (!= false), whereas ActivationRoute
    // hides them (== true). A custom DNS needs an explicit true in both places.
    val data = providerData.value
    PlaylistLoginScreen(
        allowM3u = data?.allowManualM3u != false,
        allowXtream = data?.allowManualXtream != false,
        allowCustomDns = data?.allowCustomDns == true,
        assignedDns = data?.assignedDns,
        loading = manualLoginBusy.value,
        serverError = manualLoginError.value,
        onBack = { goBack(screenStack, this) },
        onSubmit = { url, type -> submitPlaylist(identity, url, type, null) }
    )
}
