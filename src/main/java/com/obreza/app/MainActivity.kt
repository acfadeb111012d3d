/*
 * Holds the app's state as Compose snapshot holders and starts the background jobs that keep it
 * current: settings saving, playlist refresh for the active URL, identity recovery, account and
 * update checks, and resuming playback after a VPN change. The screen shown is the last string in
 * screenStack, so navigation means pushing, popping or replacing those strings, and any change
 * recomposes the screen. Helper functions get the holders they need as parameters, and the
 * companion object gives them plain read and write calls. onCreate assigns db, appPreferences,
 * settings and the device identity before setContent, because the composed screens read all of
 * them at once.
 */
package com.obreza.app

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * As the ForegroundScreenAwakeOwner, the activity is passed to keepForegroundDisplayAwake in
 * onCreate together with its own lifecycle.
 */
class MainActivity : ComponentActivity(), ForegroundScreenAwakeOwner {
    // The app's state: the holders the screens and jobs take, each once.
    val screenStack = mutableStateListOf("SPLASH")
    /**
     * It stays null until onCreate stores identityStore.current(). The composed content then reads
     * it with !!.
     */
    val identityState = mutableStateOf<DeviceIdentity?>(null)
    /**
     * Only recoverDeviceIdentity receives this flag, in onCreate.
     */
    val identityReady = mutableStateOf(false)
    /**
     * This is assigned in onCreate before any job or screen that uses it starts. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var db: AppDatabase
    lateinit var appPreferences: AppPreferences
    /**
     * The default value is replaced by the saved settings in onCreate. After that, every
     * assignment is saved by the snapshotFlow collector.
     */
    val appSettings = mutableStateOf(AppSettings())
    val accountSignedOut = mutableStateOf(false)
    val authError = mutableStateOf<String?>(null)
    val accountStatus = mutableStateOf("")
    val accountExpiry = mutableStateOf("")
    val providerSignature = mutableStateOf<String?>(null)
    val providerRouting = mutableStateOf(false)
    val providerData = mutableStateOf<ProviderSyncData?>(null)
    val telegramContact = mutableStateOf("")
    val supportContact = mutableStateOf("")
    val whatsappContact = mutableStateOf("")
    val appUpdateStatus = mutableStateOf("")
    /**
     * Because it is a ViewModel, the same controller survives configuration changes. It is created
     * the first time it is used, after onCreate has begun.
     */
    private val updater by lazy { ViewModelProvider(this)[AppUpdateController::class.java] }
    // The library
    val sourceCatalog = mutableStateOf<List<Channel>>(emptyList())
    val allChannels = mutableStateOf<List<Channel>>(emptyList())
    /**
     * Channels by video type, then by category. Types with no channels have no key, so readers use
     * orEmpty().
     */
    val parsedData = mutableStateOf<Map<VideoType, List<ChannelCategory>>>(emptyMap())
    val activePlaylistUrl = mutableStateOf("")
    /**
     * This is passed to loadPlaylist and scheduledPlaylistRefresh and read back through
     * currentLoadGeneration.
     */
    val playlistLoadGeneration = mutableIntStateOf(0)
    val isLoadingPlaylist = mutableStateOf(false)
    val loadingPlaylistUrl = mutableStateOf<String?>(null)
    val isBackgroundLoad = mutableStateOf(false)
    val libraryProgress = mutableStateOf<LibraryLoadProgress?>(null)
    val playlistLoadError = mutableStateOf<String?>(null)
    val selectedCategory = mutableStateOf<ChannelCategory?>(null)
    /**
     * LIVE is the type selected before any browsing.
     */
    val selectedVideoType = mutableStateOf(VideoType.LIVE)
    val selectedChannel = mutableStateOf<Channel?>(null)
    // A series' page (SERIES)
    val selectedSeriesName = mutableStateOf<String?>(null)
    val selectedSeriesEpisodes = mutableStateOf<List<Channel>>(emptyList())
    val loadingEpisodes = mutableStateOf(false)
    val episodeLoadError = mutableStateOf<String?>(null)
    val manualLoginBusy = mutableStateOf(false)
    val manualLoginError = mutableStateOf<String?>(null)
    /**
     * It is built on first use from this activity's context.
     */
    val playlistCache by lazy { PlaylistCache(this) }
    internal val authorizationLease by lazy { AuthorizationLease(this) }
    // Playback and seeking
    val isPlayerPlaying = mutableStateOf(false)
    val currentPositionMs = mutableLongStateOf(0L)
    internal val archivePlayback = mutableStateOf<ArchivePlayback?>(null)
    val archivePlaybackUrl = mutableStateOf("")
    /**
     * A pending seek position, its time in pendingSeekAt, and a seek command with its request id.
     * These four holders, along with position and retry token, all go to syncVpnPlayer when the
     * VPN state changes.
     */
    val pendingSeekPosition = mutableStateOf<Long?>(null)
    val pendingSeekAt = mutableLongStateOf(0L)
    val seekCommand = mutableStateOf<Long?>(null)
    val seekRequestId = mutableIntStateOf(0)
    /**
     * Read and written through readPlaybackRetryToken and writePlaybackRetryToken.
     */
    val playbackRetryToken = mutableIntStateOf(0)
    val previousVpnConnected = mutableStateOf(false)
    // The player
    val playbackOptionsStore by lazy { PlaybackOptionsStore(this) }
    val currentEngine = mutableStateOf(PlayerEngine.AUTO)
    val activeEngineForStream = mutableStateOf(PlayerEngine.EXOPLAYER)
    val healthyEngine = mutableStateOf(PlayerEngine.AUTO)
    val streamOptions = mutableStateOf(PlaybackOptions())
    val playerDiagnostics = mutableStateOf<PlaybackDiagnostics?>(null)
    val softwareVideoRecovery = mutableStateOf(false)
    val showPlaybackTools = mutableStateOf(false)
    val healthyEngineSince = mutableLongStateOf(0L)
    val lastHealthyPosition = mutableLongStateOf(0L)
    val durationMs = mutableLongStateOf(0L)
    val playbackStatus = mutableStateOf(PlaybackStatus.IDLE)
    val playbackErrorMessage = mutableStateOf<String?>(null)
    val availableAudioTracks = mutableStateOf<List<TrackItem>>(emptyList())
    val availableSubtitleTracks = mutableStateOf<List<TrackItem>>(emptyList())
    val availableVideoTracks = mutableStateOf<List<TrackItem>>(emptyList())
    val selectedAudioTrack = mutableStateOf<TrackItem?>(null)
    val selectedSubtitleTrack = mutableStateOf<TrackItem?>(null)
    val selectedVideoTrack = mutableStateOf<TrackItem?>(null)
    internal val compatibilityAudioPreference = mutableStateOf<AudioTrackPreference?>(null)
    /** Live TV installs this to see the remote's keys first (ChannelKeyHandlerDisposable clears it). */
    var liveChannelKeyHandler: ((KeyEvent) -> Boolean)? = null

    // The calls the files make on it.
    companion object {
        /**
         * It pushes without checking for duplicates. Pushing SETTINGS twice leaves two entries, so
         * two back presses are needed to leave it.
         */
        fun navigateTo(screenStack: SnapshotStateList<String>, route: String) {
            screenStack.add(route)
        }
        /**
         * Each accessor just reads or assigns the holder it is given. The generic ones accept a
         * MutableState of any type, so a call's type comes from the holder passed in.
         */
        fun currentLoadGeneration(state: MutableIntState): Int = state.intValue
        fun readCurrentPositionMs(state: MutableLongState): Long = state.longValue
        fun readPlaybackRetryToken(state: MutableIntState): Int = state.intValue
        fun writePlaybackRetryToken(state: MutableIntState, value: Int) { state.intValue = value }
        fun <T> readProviderData(state: MutableState<T>): T = state.value
        fun <T> readAllParsedEntries(state: MutableState<T>): T = state.value
        fun <T> readAllChannels(state: MutableState<T>): T = state.value
        fun <T> readSelectedCategory(state: MutableState<T>): T = state.value
        fun <T> readParsedData(state: MutableState<T>): T = state.value
        fun <T> readSelectedVideoType(state: MutableState<T>): T = state.value
        fun <T> readSelectedChannel(state: MutableState<T>): T = state.value
        fun <T> readAppSettings(state: MutableState<T>): T = state.value
        fun <T> readPreviousVpnConnected(state: MutableState<T>): T = state.value
        fun <T> writePreviousVpnConnected(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setPlayerPlaying(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setAuthError(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setAppUpdateStatus(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setLibraryProgress(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setSourceCatalog(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setSelectedCategory(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setActivePlaylistUrl(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setBackgroundLoad(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setPlaylistLoading(state: MutableState<T>, value: T) { state.value = value }
        fun <T> setPlaylistLoadError(state: MutableState<T>, value: T) { state.value = value }
    }

    /**
     * The live handler sees every key first. If it returns true, the event is consumed. A null
     * handler or a false result passes the event on to the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        liveChannelKeyHandler?.invoke(event) == true || super.dispatchKeyEvent(event)

    /** Loads a playlist (or reloads the active one with forceRefresh) into the library state. */
    internal fun loadLibrary(url: String, label: String?, forceRefresh: Boolean = false) = loadPlaylist(
        authorizationLease, this, playlistCache, lifecycleScope, accountSignedOut, authError, isLoadingPlaylist, loadingPlaylistUrl,
        playlistLoadGeneration, isBackgroundLoad, libraryProgress, playlistLoadError, db, screenStack, sourceCatalog, selectedCategory,
        parsedData, selectedVideoType, activePlaylistUrl, appPreferences, appSettings, allChannels, providerData, url, label,
        forceRefresh = forceRefresh)

    /**
     * The order matters. Settings must be loaded before the save collector starts, and the
     * identity must be set before setContent reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this lifecycle, so the helper can follow it.
        keepForegroundDisplayAwake(this, lifecycle)
        db = AppDatabase.getDatabase(this)
        appPreferences = AppPreferences(this)
        // The saved settings replace the default before the collector below starts, so its first
        // emission is this loaded value.
        appSettings.value = appPreferences.load()
        // drop(1) skips the first emission, which is the value just loaded, so only later changes
        // are saved. Without it, every launch would write the settings straight back.
        lifecycleScope.launch { snapshotFlow { appSettings.value }.drop(1).collect { appPreferences.save(it) } }
        lifecycleScope.launch {
            // collectLatest cancels the refresh still running for the previous URL when
            // activePlaylistUrl changes. So at most one scheduled refresh is active, for the
            // current URL.
            snapshotFlow { activePlaylistUrl.value }.collectLatest {
                scheduledPlaylistRefresh(appPreferences, appSettings, activePlaylistUrl, isLoadingPlaylist, authorizationLease, this@MainActivity,
                    playlistCache, lifecycleScope, accountSignedOut, authError, loadingPlaylistUrl, playlistLoadGeneration, isBackgroundLoad,
                    libraryProgress, playlistLoadError, db, screenStack, sourceCatalog, selectedCategory, parsedData, selectedVideoType,
                    allChannels, providerData)
            }
        }
        val identityStore = DeviceIdentityStore(this)
        // The stored identity is used at once so the content has one to read. The coroutine below
        // may then replace it.
        identityState.value = identityStore.current()
        lifecycleScope.launch { recoverDeviceIdentity(identityStore, identityState, identityReady) }
        startAccountJobs()
        // Set from the stored session. SplashScreen receives it as signedOut.
        accountSignedOut.value = AccountSession(this).signedOut
        lifecycleScope.launch { periodicUpdateCheck(updater, this@MainActivity) }
        lifecycleScope.launch { keepFavoriteFlags() }
        // A VPN change while playing resumes the stream where it was.
        lifecycleScope.launch {
            // snapshotFlow emits the current connection state first and then each distinct change.
            // syncVpnPlayer also gets previousVpnConnected, so it can compare against the last
            // state.
            snapshotFlow { ManagedVpn.state.connected }.collect {
                syncVpnPlayer(it, screenStack, previousVpnConnected, selectedChannel, currentPositionMs, archivePlayback, archivePlaybackUrl,
                    pendingSeekPosition, pendingSeekAt, seekCommand, seekRequestId, playbackRetryToken)
            }
        }
        setContent {
            // Reading settings here makes any settings change recompose the whole tree with new
            // strings, direction, device mode and clock format.
            val settings = appSettings.value
            // For example, a language for which isRtlLanguage is true switches the whole layout to
            // right-to-left.
            CompositionLocalProvider(
                LocalAppStrings provides stringsFor(settings.language),
                LocalLayoutDirection provides if (isRtlLanguage(settings.language)) LayoutDirection.Rtl else LayoutDirection.Ltr,
                LocalDeviceMode provides settings.deviceMode,
                LocalClockFormat provides settings.clockFormat
            ) {
                // The top of the stack picks the route below. Pushing or popping recomposes with
                // the new top.
                val screen = screenStack.last()
                // Saved state is kept per browse route name, so going back to GROUPS restores what
                // GROUPS had.
                val browseState = rememberSaveableStateHolder()
                // This throws if identityState is still null. onCreate assigns it before
                // setContent.
                val identity = identityState.value!!
                // Keyed on the route, so the setup runs again on every screen change and is
                // cancelled when the screen changes mid-run.
                LaunchedEffect(screen) { applyScreenSetup(screen, this@MainActivity, appSettings) }
                // Keyed on Unit, so it runs once while this content stays in composition. The
                // constructed object is invoked right away.
                LaunchedEffect(Unit) { LoadSettingsOnIo(telegramContact, supportContact, whatsappContact)() }
                // Back goes to navigateBack, not goBack. The settings screens call goBack through
                // their own onBack.
                BackHandler { navigateBack(screenStack, this@MainActivity) }
                // A route not listed here renders nothing, but the update dialog below is still
                // composed.
                when (screen) {
                    "DASHBOARD" -> DashboardRoute()
                    "ACTIVATION" -> ActivationRoute(identity)
                    "PLAYLIST_LOGIN" -> PlaylistLoginRoute(identity)
                    "PLAYER" -> PlayerScreen()
                    "CATCHUP" -> CatchupRoute()
                    "GROUPS", "HOME", "FAVORITES", "SEARCH" -> browseState.SaveableStateProvider(screen) { BrowseRoute(screen) }
                    "MOVIE_DETAILS", "SERIES" -> DetailsRoute(screen)
                    "SPLASH" -> SplashScreen(
                        db = db,
                        deviceMacAddress = identity.macAddress,
                        deviceKey = identity.deviceKey,
                        onPlaylistFound = { url, name -> loadLibrary(url, name) },
                        onSplashFinish = { hasLibrary ->
                            screenStack.clear()
                            screenStack.add(if (hasLibrary) "DASHBOARD" else "ACTIVATION")
                        },
                        signedOut = accountSignedOut.value
                    )
                    "CUSTOMER_SETTINGS" -> CustomerSettingsScreen(
                        settings, identity.deviceKey, identity.macAddress, accountStatus.value, accountExpiry.value,
                        telegramContact.value, supportContact.value, whatsappContact.value,
                        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
                        onSettings = { appSettings.value = it },
                        verifyPin = ParentalPinVerifier(appPreferences),
                        onPin = appPreferences::setParentalPin,
                        onAdvanced = { navigateTo(screenStack, "SETTINGS") },
                        onCheckUpdate = { updater.check(true) },
                        onBack = { goBack(screenStack, this@MainActivity) }
                    )
                    "SETTINGS" -> {
                        // Both settings screens work on the same saved playlists, categories and history.
                        val playlists = remember { db.playlistsDao().getAllPlaylists() }.collectAsState(emptyList()).value
                        // It reads parsedData each time it is called, so categories reflect the
                        // latest library. A type with no entries gives an empty list.
                        val categories = { type: VideoType -> parsedData.value[type].orEmpty() }
                        val onSettingsChanged = { changed: AppSettings -> appSettings.value = changed }
                        // The database change runs in a coroutine, while loadLibrary starts
                        // immediately. The load does not wait for the active flag to be written.
                        val onSelectPlaylist: (PlaylistEntity) -> Unit = {
                            lifecycleScope.launch { db.playlistsDao().deactivateAllPlaylists(); db.playlistsDao().setActivePlaylist(it.id) }
                            loadLibrary(it.url, it.name)
                        }
                        // Deleting and clearing history run on lifecycleScope and end if the
                        // activity is destroyed.
                        val onDeletePlaylist: (PlaylistEntity) -> Unit = { lifecycleScope.launch { deletePlaylistEntry(db, it) } }
                        val onClearHistory: (VideoType) -> Unit = { lifecycleScope.launch { clearWatchHistory(it, db, this@MainActivity) } }
                        // Both settings screens get the same verifier over appPreferences.
                        val verifyPin = ParentalPinVerifier(appPreferences)
                        val onUpdate: () -> Unit = { updater.check(true) }
                        val onCustomerLogin = { navigateTo(screenStack, "PLAYLIST_LOGIN") }
                        // Every settings back action pops the stack or finishes the activity on
                        // the last screen.
                        val onBack = { goBack(screenStack, this@MainActivity) }
                        // TV profiles get the screen with MAG playlist and logout actions. Other
                        // profiles get the image cache action instead.
                        if (rememberDeviceProfile() == DeviceProfile.TV) ReplicatedSettingsScreen(
                            settings, playlists, categories, verifyPin, appPreferences::setParentalPin,
                            onSettingsChanged, onSelectPlaylist, onDeletePlaylist, onClearHistory, onUpdate, onCustomerLogin,
                            onMag = { profile ->
                                lifecycleScope.launch {
                                    // It gets the same state holders as loadLibrary, plus this
                                    // app's package info.
                                    addMagPlaylist(identity.macAddress, identity.deviceKey, profile, packageManager.getPackageInfo(packageName, 0),
                                        authorizationLease, this@MainActivity, providerData, playlistCache, lifecycleScope, accountSignedOut, authError,
                                        isLoadingPlaylist, loadingPlaylistUrl, playlistLoadGeneration, isBackgroundLoad, libraryProgress,
                                        playlistLoadError, db, screenStack, sourceCatalog, selectedCategory, parsedData, selectedVideoType,
                                        activePlaylistUrl, appPreferences, appSettings, allChannels)
                                }
                            },
                            onLogout = { AccountSession(this@MainActivity).logout(); accountSignedOut.value = true; screenStack.clear(); screenStack.add("ACTIVATION") },
                            onBack = onBack
                        ) else SettingsScreen(
                            settings, playlists, categories, onSettingsChanged, onSelectPlaylist, onDeletePlaylist,
                            onClearImageCache = { lifecycleScope.launch { clearImageCache(this@MainActivity) } },
                            onClearHistory = onClearHistory,
                            verifyPin = verifyPin,
                            onPin = appPreferences::setParentalPin,
                            onUpdate = onUpdate,
                            onCustomerLogin = onCustomerLogin,
                            onBack = onBack
                        )
                    }
                    "TENANT_PAIRING" -> TenantPairingScreen(TenantRuntime.client, onPlay = { playNow(it) }, onBack = { navigateBack(screenStack, this@MainActivity) })
                }
                // Composed after the route, so the dialog sits on top of whichever screen is
                // shown.
                AppUpdateDialog(updater.state, DownloadUpdate(updater), InstallUpdate(updater), { updater.check(true) }, DismissUpdate(updater), PauseUpdate(updater))
                // It runs again whenever updater.state is a different value.
                LaunchedEffect(updater.state) { updateAppUpdateStatus(updater.state, appUpdateStatus) }
            }
        }
    }

    /**
     * Each resume is reported to the update controller.
     */
    override fun onResume() {
        super.onResume()
        updater.resumed()
    }
}

/** Back pops the top screen; on the last screen it leaves the app. */
fun goBack(screenStack: SnapshotStateList<String>, activity: MainActivity) {
    // Only the last entry finishes the app, so this never leaves the stack empty. For example,
    // [SPLASH, DASHBOARD] becomes [SPLASH], and a second press finishes.
    if (screenStack.size > 1) screenStack.removeAt(screenStack.lastIndex) else activity.finish()
}
