package com.obreza.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MagPortalServer
import stubs.ProviderServer

/** Playlists and the library (J6–J11), against the panel, provider and MAG portal stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LibraryTest {
    @get:Rule(order = 0) val panel = PanelStandIn()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val provider = ProviderServer(Path.of("stubs/provider/data"))
    private val portal = MagPortalServer(Path.of("stubs/mag/data"))

    @After fun stopStandIns() { provider.stop(); portal.stop() }

    private val activity get() = compose.activity

    /** Runs the main looper (Robolectric's paused one) until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // At most 1200 passes with a 50 ms sleep each, so the wait lasts about a minute before it
        // fails.
        repeat(1200) {
            // Work posted to Robolectric's paused main looper runs only when it is idled, so
            // results posted by a load land here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not reached")
    }

    @Test fun portalLibraryFillsTheCounts() {
        val port = portal.start(0)
        val profile = MagProfile("http://127.0.0.1:$port/c/", "00:1A:79:00:00:01")
        // As addMagPlaylist leaves it after the panel allowed MAG; the catalogue is read from just
        // behind MagSession's licence check.
        MagSession.configure(activity, profile, true, profile.id())
        // Reads the catalogue synchronously on the test thread; client is set once configure has
        // run.
        val entries = MagSession.client!!.catalog()
        compose.runOnUiThread {
            activity.sourceCatalog.value = entries.map(MagSession::channel)
            // Builds allChannels and parsedData from the provider data and the source catalogue
            // just written.
            MainActivity.rebuildProviderCatalog(activity.providerData, activity.sourceCatalog, activity.allChannels, activity.parsedData)
        }
        val counts = activity.parsedData.value.mapValues { (_, groups) -> groups.sumOf { it.channels.size } }
        assertEquals(mapOf(VideoType.LIVE to 3, VideoType.MOVIE to 2, VideoType.SERIES to 1), counts)
        assertEquals(listOf("News", "Sports"), activity.parsedData.value[VideoType.LIVE]!!.map { it.name })
    }

    @Test fun failedLoadShowsItsError() {
        // Nothing listens at this address.
        compose.runOnUiThread { activity.loadLibrary("http://127.0.0.1:9/get.php?username=demo&password=none&type=m3u_plus&output=ts", "Test") }
        await { !activity.isLoadingPlaylist.value }
        assertEquals("Could not load library. Check URL/network.", activity.playlistLoadError.value)
    }

    /** A playlist the provider refuses (wrong password) goes to ACTIVATION with the provider's answer. */
    @Test fun refusedAccountShowsTheRefusalOnActivation() {
        val port = provider.start(0)
        compose.runOnUiThread { activity.loadLibrary("http://127.0.0.1:$port/get.php?username=demo&password=wrong&type=m3u_plus&output=ts", "Test") }
        await { !activity.isLoadingPlaylist.value }
        // A refusal is not a load error: playlistLoadError stays null, the stack goes back to
        // [ACTIVATION], and the provider's HTTP 401 text is shown.
        assertEquals(null, activity.playlistLoadError.value)
        assertEquals(listOf("ACTIVATION"), activity.screenStack.toList())
        compose.onNodeWithText("The provider denied this playlist (HTTP 401)", substring = true).assertExists()
    }

    @Test fun cachedLibraryIsReusedWithoutDownload() {
        // Nothing listens at this address, so only the cache can give a library.
        val url = "http://127.0.0.1:9/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
        // The hex SHA-256 of the URL (32 bytes, so 64 characters). The cached playlist is named
        // playlist-<hex>.m3u, with its snapshot at that path plus ".catalog".
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val source = File(activity.filesDir, "playlist-$key.m3u").apply { writeText("#EXTM3U\n") }
        val channels = listOf(Channel("World News", null, "http://127.0.0.1:9/live/demo/demo123/101.ts", "News"))
        // The snapshot records the source file, the URL and the grouped library that a load from
        // cache is expected to return.
        CatalogSnapshot.write(File("${source.path}.catalog"), source, url, mapOf(VideoType.LIVE to listOf(ChannelCategory("News", channels))))
        compose.runOnUiThread { activity.loadLibrary(url, "Test") }
        await { !activity.isLoadingPlaylist.value }
        val saved = runBlocking { activity.db.playlistsDao().getActivePlaylist() }
        assertEquals(url, saved?.url)
        // The one channel in the snapshot becomes the saved playlist's channelCount.
        assertEquals(1, saved?.channelCount)
    }

    /** J7: a playlist submitted on PLAYLIST_LOGIN goes to addManualPlaylist, and the panel's answer (no licence) shows. */
    @Test fun playlistLoginShowsThePanelsAnswer() {
        // Also waits for identityReady, so the login form is used only after the device identity
        // exists.
        compose.waitUntil(30_000) { activity.screenStack.toList() == listOf("ACTIVATION") && activity.identityReady.value }
        compose.runOnUiThread { MainActivity.navigateTo(activity.screenStack, "PLAYLIST_LOGIN") }
        compose.onNodeWithText("M3U URL").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:9/list.m3u")
        compose.onNodeWithText("LOGIN").performClick()
        // manualLoginError is set once the panel has answered, and the screen then shows its text.
        compose.waitUntil(30_000) { activity.manualLoginError.value != null }
        compose.onNodeWithText("Activate or renew this app using your App Key or activation code before playlist login.").assertExists()
    }

    /** J10: the dashboard's RELOAD downloads the active playlist again instead of taking its cached copy. */
    @Test fun reloadSkipsTheCachedCopy() {
        val url = "http://127.0.0.1:9/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val source = File(activity.filesDir, "playlist-$key.m3u").apply { writeText("#EXTM3U\n") }
        CatalogSnapshot.write(File("${source.path}.catalog"), source, url, mapOf(VideoType.LIVE to listOf(ChannelCategory("News", listOf(Channel("World News", null, "http://127.0.0.1:9/live/1.ts", "News"))))))
        compose.waitUntil(30_000) { activity.screenStack.toList() == listOf("ACTIVATION") }
        compose.runOnUiThread { activity.activePlaylistUrl.value = url; MainActivity.navigateTo(activity.screenStack, "DASHBOARD") }
        // playlistLoadGeneration rises with each load, so a larger value later shows that RELOAD
        // started a new one.
        val before = activity.playlistLoadGeneration.intValue
        compose.onNodeWithText("RELOAD").performClick()
        await { activity.playlistLoadGeneration.intValue > before && !activity.isLoadingPlaylist.value }
        // The cache would have given a library with no error; this error shows a download was
        // tried instead.
        assertEquals("Could not load library. Check URL/network.", activity.playlistLoadError.value)
    }

    /** J10: the scheduled refresh's hourly tick reloads the active playlist only once its interval has passed since the last refresh. */
    @Test fun scheduledRefreshRunsOnlyWhenDue() {
        compose.waitUntil(30_000) { activity.screenStack.toList() == listOf("ACTIVATION") }
        // Stamps the last refresh as now, before the interval is set to six hours.
        activity.appPreferences.markPlaylistRefreshed()
        compose.runOnUiThread {
            activity.appSettings.value = activity.appSettings.value.copy(playlistRefresh = PlaylistRefresh.EVERY_SIX_HOURS)
            activity.activePlaylistUrl.value = "http://127.0.0.1:9/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
        }
        compose.waitForIdle()
        val before = activity.playlistLoadGeneration.intValue
        // Moves the looper's clock past one hourly tick. Six hours have not passed since the
        // stamp, so no load starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertEquals(before, activity.playlistLoadGeneration.intValue)
        // With the last refresh put back at 0, the interval counts as passed at the next tick.
        activity.appPreferences.markPlaylistRefreshed(0)
        // Another 60 minutes, 121 in all, reaches the next hourly tick, which now starts a load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60))
        await { activity.playlistLoadGeneration.intValue > before && !activity.isLoadingPlaylist.value }
    }

    /** J11: the contacts the panel's configuration gives reach the state at the start (LoadSettingsOnIo). */
    @Test fun panelContactsReachTheState() = compose.waitUntil(30_000) { activity.supportContact.value == "@kalki_support" }
}
