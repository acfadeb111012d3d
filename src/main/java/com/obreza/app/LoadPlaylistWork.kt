/*
 * Loads a channel library from an M3U URL or a MAG portal, stores it as the active playlist, and
 * publishes it into Compose state shared with the UI. loadPlaylist bumps a generation counter,
 * sets loading flags, then runs a LoadPlaylistWork on the IO dispatcher. That work fetches or
 * reuses a catalogue, writes the database row, and switches to Main to apply the result and clear
 * the flags. Steps that touch state first compare their generation with playlistLoadGeneration, so
 * a newer load makes an older one end with CancellationException instead of overwriting state;
 * failures become a message, the Auth screen, or a Toast.
 */
package com.obreza.app

import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all the state one load needs so invoke takes no arguments; inside invoke the shared
 * Compose state is written only on Dispatchers.Main.
 */
internal class LoadPlaylistWork(
    private val allowCache: Boolean,
    private val effectiveUrl: String,
    private val playlistCache: PlaylistCache,
    private val activity: MainActivity,
    private val db: AppDatabase,
    private val generation: Int,
    private val playlistName: String,
    private val sourceType: String,
    private val coroutineScope: CoroutineScope,
    private val authorizationLease: AuthorizationLease,
    private val isBackgroundRefresh: Boolean,
    private val partialPublished: Ref.BooleanRef,
    private val screenStack: SnapshotStateList<String>,
    private val playlistLoadGeneration: MutableIntState,
    private val libraryProgress: MutableState<LibraryLoadProgress?>,
    private val sourceCatalog: MutableState<List<Channel>>,
    private val selectedCategory: MutableState<ChannelCategory?>,
    private val parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    private val selectedVideoType: MutableState<VideoType>,
    private val activePlaylistUrl: MutableState<String>,
    private val isBackgroundLoad: MutableState<Boolean>,
    private val loadStarted: Long,
    private val appPreferences: AppPreferences,
    private val isLoadingPlaylist: MutableState<Boolean>,
    private val appSettings: MutableState<AppSettings>,
    private val authError: MutableState<String?>,
    private val playlistLoadError: MutableState<String?>,
    private val allChannels: MutableState<List<Channel>>,
    private val providerData: MutableState<ProviderSyncData?>,
    private val accountSignedOut: MutableState<Boolean>,
    private val loadingPlaylistUrl: MutableState<String?>,
) {
    // Runs on the caller's dispatcher (IO when started by loadPlaylist) for network and database
    // work, then switches to Main. It catches Exception and reports it into state, so only
    // CancellationException, non-Exception throwables, or errors raised while reporting leave it.
    suspend operator fun invoke() {
                try {
                    // Local cache is consulted only for M3U sources when caching is allowed; for
                    // MAG ids cachedCatalog is always null, so catalogFromCache starts false until
                    // onCache changes it.
                    val cachedCatalog = if (allowCache && !MagSession.isMag(effectiveUrl)) playlistCache.loadCatalog(effectiveUrl) else null
                    // MAG sources report themselves whether the catalogue came from cache
                    var catalogFromCache = cachedCatalog != null
                    // MAG channels arrive flat and are grouped first by videoType, then by
                    // groupTitle, with untitled channels under "Library"; e.g. two channels of one
                    // type titled Drama and one untitled give that type two categories, Drama with
                    // two channels and Library with one.
                    val channelsByCategory = if (MagSession.isMag(effectiveUrl)) {
                        MagSession.catalog(
                            context = activity,
                            id = effectiveUrl,
                            useCache = allowCache,
                            onCache = { fromCache -> catalogFromCache = fromCache },
                            onPartial = { partial ->
                                if (!coroutineScope.isActive) {
                                    // A stopped scope aborts the import with
                                    // CancellationException, which the catch blocks below rethrow
                                    // instead of reporting it as a load failure.
                                    throw CancellationException("Catalogue import cancelled")
                                }
                                coroutineScope.launch(Dispatchers.Main) {
                                    // Each partial batch is posted to Main as its own coroutine
                                    // without waiting; catalogFromCache is read when that
                                    // coroutine runs, not when the batch arrived.
                                    applyParsedPlaylist(effectiveUrl, authorizationLease, generation, catalogFromCache, partial, isBackgroundRefresh, partialPublished, screenStack, playlistLoadGeneration, libraryProgress, sourceCatalog, selectedCategory, parsedData, selectedVideoType, activePlaylistUrl, isBackgroundLoad, providerData, allChannels)
                                }
                            },
                        ).groupBy { it.videoType }.mapValues { (_, list) ->
                            list.groupBy { it.groupTitle ?: "Library" }.map { ChannelCategory(it.key, it.value) }
                        }
                    } else {
                        // Download progress is also posted to Main without waiting, and a stage is
                        // shown only while this load is still the current generation.
                        cachedCatalog ?: PlaylistDownload.load(effectiveUrl, cache = playlistCache) { stage ->
                            coroutineScope.launch(Dispatchers.Main) {
                                // E.g. this load took generation 5 and a newer call set the
                                // counter to 6: the stage is dropped so it cannot overwrite the
                                // newer load's progress.
                                if (generation == playlistLoadGeneration.intValue) {
                                    libraryProgress.value = stage
                                }
                            }
                        }
                    }
                    // Flattens type, then categories, then channels into one list, used for the
                    // empty check, the stored channel count and the final publish.
                    val flatChannels = channelsByCategory.values.flatten().flatMap { it.channels }
                    // An empty catalogue throws IllegalArgumentException, which the generic catch
                    // reports as a load failure rather than as an empty library.
                    require(flatChannels.isNotEmpty()) {
                        "Provider returned an empty M3U+ playlist"
                    }
                    // The database is left alone only when the catalogue came from cache and the
                    // active playlist row already has this URL; a fresh download, or a cached
                    // catalogue for a URL that is not active, is written again.
                    val shouldPersist = !(catalogFromCache &&
                        db.playlistsDao().getActivePlaylist()?.url == effectiveUrl
                    )
                    if (shouldPersist) {
                        // Checked before writing so a stale load does not change which playlist is
                        // active; writes already made are not undone if the generation changes
                        // later.
                        if (generation != playlistLoadGeneration.intValue) {
                            throw CancellationException("Playlist source changed")
                        }
                        db.playlistsDao().deactivateAllPlaylists()
                        // Deactivating all rows first lets this URL become the active one; its id
                        // is String.hashCode of the trimmed URL, so the same URL always gets the
                        // same id.
                        db.playlistsDao().insertPlaylist(
                            PlaylistEntity(
                                id = effectiveUrl.hashCode().toString(),
                                name = playlistName,
                                url = effectiveUrl,
                                isActive = true,
                                channelCount = flatChannels.size,
                                lastUpdated = System.currentTimeMillis(),
                            )
                        )
                    }
                    // The generation check throws before any shared state in this block is
                    // changed, so a superseded load publishes nothing here.
                    withContext(Dispatchers.Main) {
                        if (generation != playlistLoadGeneration.intValue) {
                            throw CancellationException("Playlist source changed")
                        }
                        authorizationLease.requireActive()
                        // Monotonic time since loadStarted, which loadPlaylist samples before its
                        // cache probe, so it covers cache lookup, download, parsing and the
                        // database write.
                        val elapsedMs = SystemClock.elapsedRealtime() - loadStarted
                        AppDiagnostics.record("LIBRARY_SUCCESS", "info", "Library import completed", details = mapOf(
                            "sourceType" to sourceType,
                            "channels" to flatChannels.size.toString(),
                            "elapsedMs" to elapsedMs.toString(),
                            "cacheFresh" to catalogFromCache.toString(),
                        ))
                        if (BuildConfig.DEBUG) {
                            Log.d("PlaylistLoad", "source=$sourceType channels=${flatChannels.size} cacheFresh=$catalogFromCache elapsedMs=$elapsedMs")
                        }
                        // The final list is applied unless all three hold: catalogue from cache,
                        // background refresh, and a partial list already published; e.g. a cached
                        // background refresh that already showed a partial list keeps it instead
                        // of publishing again.
                        if (!catalogFromCache || !isBackgroundRefresh || !partialPublished.element) {
                            applyParsedPlaylist(effectiveUrl, authorizationLease, generation, catalogFromCache, flatChannels, isBackgroundRefresh, partialPublished, screenStack, playlistLoadGeneration, libraryProgress, sourceCatalog, selectedCategory, parsedData, selectedVideoType, activePlaylistUrl, isBackgroundLoad, providerData, allChannels)
                        }
                        // In-memory settings and both persisted stores record that a playlist
                        // exists and which URL is active; then loading flags, progress and both
                        // error messages are cleared.
                        appSettings.value = appSettings.value.copy(hasPlaylist = true, activePlaylistUrl = effectiveUrl)
                        playlistCache.saveHasPlaylist(true)
                        appPreferences.hasPlaylist = true
                        appPreferences.setActivePlaylistUrl(effectiveUrl)
                        isLoadingPlaylist.value = false
                        isBackgroundLoad.value = false
                        libraryProgress.value = null
                        authError.value = null
                        playlistLoadError.value = null
                        CacheMaintenance.clearTemporaryAndPreviewImageCachesOnce(activity)
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation, including the stale-generation throws above, passes through so
                    // the coroutine ends without showing an error.
                    throw cancelled
                } catch (e: Exception) {
                    // Recorded before the generation check, so a superseded load still logs its
                    // failure to diagnostics.
                    AppDiagnostics.record("LIBRARY_ERROR", "error", "Library import failed: ${e.javaClass.simpleName}", e, mapOf("sourceType" to sourceType))
                    withContext(Dispatchers.Main) {
                        // A failure from a superseded load becomes cancellation, so it cannot
                        // replace the newer load's messages or screen.
                        if (generation != playlistLoadGeneration.intValue) {
                            throw CancellationException("Playlist source changed")
                        }
                        isLoadingPlaylist.value = false
                        // A background refresh with saved channels gets the fixed refresh text;
                        // otherwise the exception text is used only when it reads as an
                        // authentication failure, else the generic URL/network text, and
                        // friendlyPlaybackError maps the chosen text.
                        val message = friendlyPlaybackError(if (isBackgroundRefresh && allChannels.value.isNotEmpty())
                            "Could not refresh library. Showing saved data."
                        else
                            // A refused account keeps the provider's own text, which the check below reads.
                            e.message?.takeIf { it.isAuthenticationFailure() } ?: "Could not load library. Check URL/network."
                        )
                        // Same condition as above: a Toast leaves the saved channels on screen,
                        // while other failures go into state.
                        if (isBackgroundRefresh && allChannels.value.isNotEmpty()) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        } else {
                            // Authentication failures set authError and replace the screen with
                            // Auth, other failures set playlistLoadError; each branch clears the
                            // other error so only one is shown.
                            if (message.isAuthenticationFailure()) {
                                authError.value = message
                                playlistLoadError.value = null
                                replaceScreen(screenStack, PlayerScreen.Auth)
                            } else {
                                authError.value = null
                                playlistLoadError.value = message
                            }
                        }
                    }
                }
    }
}

/**
 * Starts loading a playlist (an M3U URL or a MAG portal id) as a new generation, so any older
 * load drops its results. LoadPlaylistWork runs on IO; once it has published the library,
 * handlePlaylistLoaded finishes it, and a failure that escapes it goes to
 * handlePlaylistLoadFailure.
 */
internal fun loadPlaylist(
    authorizationLease: AuthorizationLease,
    activity: MainActivity,
    playlistCache: PlaylistCache,
    coroutineScope: CoroutineScope,
    accountSignedOut: MutableState<Boolean>,
    authError: MutableState<String?>,
    isLoadingPlaylist: MutableState<Boolean>,
    loadingPlaylistUrl: MutableState<String?>,
    playlistLoadGeneration: MutableIntState,
    isBackgroundLoad: MutableState<Boolean>,
    libraryProgress: MutableState<LibraryLoadProgress?>,
    playlistLoadError: MutableState<String?>,
    database: AppDatabase,
    screenStack: SnapshotStateList<String>,
    sourceCatalog: MutableState<List<Channel>>,
    selectedCategory: MutableState<ChannelCategory?>,
    parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    selectedVideoType: MutableState<VideoType>,
    activePlaylistUrl: MutableState<String>,
    appPreferences: AppPreferences,
    appSettings: MutableState<AppSettings>,
    allChannels: MutableState<List<Channel>>,
    providerData: MutableState<ProviderSyncData?>,
    url: String,
    label: String?,
    isBackground: Boolean = false,
    forceRefresh: Boolean = false,
) {
    // The trimmed URL is used for every cache key, database row and state comparison in this load.
    val effectiveUrl = url.trim()
    // Taking the next number marks all earlier loads stale: e.g. counter 4 makes this load 5, and
    // an earlier load's checks against its own 4 now fail.
    val generation = playlistLoadGeneration.intValue + 1
    playlistLoadGeneration.intValue = generation
    isLoadingPlaylist.value = true
    isBackgroundLoad.value = isBackground
    loadingPlaylistUrl.value = effectiveUrl
    playlistLoadError.value = null
    libraryProgress.value = LibraryLoadProgress()
    val sourceType = if (MagSession.isMag(effectiveUrl)) "mag" else "m3u"
    // Shared by this call, the work and handlePlaylistLoaded, so whether a partial list was
    // published is known at the final apply and afterwards.
    val partialPublished = Ref.BooleanRef()
    coroutineScope.launch(Dispatchers.IO) {
        val loadStarted = SystemClock.elapsedRealtime()
        // A probe taken before loading: false whenever forceRefresh is set, otherwise whether
        // MagSession or playlistCache already holds a catalogue for this URL; it goes to
        // handlePlaylistLoaded and is separate from the work's own catalogFromCache.
        val fromCache = Ref.BooleanRef().apply {
            element = !forceRefresh && if (MagSession.isMag(effectiveUrl)) MagSession.hasCachedCatalog(activity, effectiveUrl) else playlistCache.hasCacheFor(effectiveUrl)
        }
        try {
            // forceRefresh becomes allowCache = false, and a null label stores the playlist under
            // the name "Playlist".
            LoadPlaylistWork(!forceRefresh, effectiveUrl, playlistCache, activity, database, generation, label ?: "Playlist", sourceType,
                coroutineScope, authorizationLease, isBackground, partialPublished, screenStack, playlistLoadGeneration, libraryProgress,
                sourceCatalog, selectedCategory, parsedData, selectedVideoType, activePlaylistUrl, isBackgroundLoad, loadStarted,
                appPreferences, isLoadingPlaylist, appSettings, authError, playlistLoadError, allChannels, providerData,
                accountSignedOut, loadingPlaylistUrl)()
            withContext(Dispatchers.Main) {
                // handlePlaylistLoaded runs only when no load error is set and activePlaylistUrl
                // equals this URL, so it is skipped when the work left playlistLoadError set or
                // the active URL points elsewhere.
                if (playlistLoadError.value == null && activePlaylistUrl.value == effectiveUrl) {
                    handlePlaylistLoaded(generation, authorizationLease, sourceCatalog.value, sourceType, loadStarted, fromCache,
                        effectiveUrl, appPreferences, isBackground, partialPublished, screenStack, playlistLoadGeneration, sourceCatalog,
                        activePlaylistUrl, selectedCategory, parsedData, selectedVideoType, isLoadingPlaylist, appSettings, activity,
                        playlistCache, coroutineScope, providerData, allChannels, accountSignedOut, authError, loadingPlaylistUrl,
                        isBackgroundLoad, libraryProgress, playlistLoadError, database)
                }
            }
        } catch (cancelled: CancellationException) {
            // Stale-generation exits arrive here as CancellationException and are rethrown, so
            // they never reach handlePlaylistLoadFailure.
            throw cancelled
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Reached only by exceptions that escape the work's own handling or are thrown by
                // handlePlaylistLoaded; the handler receives this load's generation along with the
                // shared state.
                handlePlaylistLoadFailure(generation, e, isBackground, activity, screenStack, playlistLoadGeneration, isLoadingPlaylist,
                    authError, playlistLoadError, allChannels)
            }
        }
    }
}
