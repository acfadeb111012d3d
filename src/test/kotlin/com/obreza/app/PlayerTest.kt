package com.obreza.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import android.media.MediaFormat
import java.time.Duration
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import stubs.MagPortalServer
import stubs.ProviderServer

/**
 * The player from behind the licence check: the panel stand-in refuses the licence, so the app
 * rests on ACTIVATION; each test then puts a channel in place as the library would after a valid
 * licence and plays it through the app's own calls (playChannel, resumePlaybackFromHistory).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule(order = 0)
    val panel = PanelStandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val provider = ProviderServer(Path.of("stubs/provider/data"))
    private val portal = MagPortalServer(Path.of("stubs/mag/data"))
    private var port = 0

    @Before
    fun up() {
        port = provider.start(0)
        rule.waitUntil(30_000) { rule.activity.screenStack.last() == "ACTIVATION" }
    }

    @After
    fun down() { provider.stop(); portal.stop() }

    private fun live(id: Int, user: String = "demo", pass: String = "demo123") =
        Channel("Live $id", null, "http://127.0.0.1:$port/live/$user/$pass/$id.ts", "News")

    /** A 40-second film as an HLS playlist, with two audio tracks. */
    private fun film(): Channel {
        val file = File.createTempFile("film", ".m3u8")
        file.writeText(
            "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"English\"\n#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"French\"\n" +
                "#EXTINF:20.0,\na.ts\n#EXTINF:20.0,\nb.ts\n#EXT-X-ENDLIST\n",
        )
        return Channel("Quiet Harbour", null, file.toURI().toString(), "Drama", videoType = VideoType.MOVIE)
    }

    private fun engine(engine: PlayerEngine) = rule.runOnUiThread {
        rule.activity.appSettings.value = rule.activity.appSettings.value.copy(playerEngine = engine)
    }

    private fun play(channel: Channel, saved: Long? = null) = rule.runOnUiThread {
        with(rule.activity) {
            playChannel(
                channel, saved, this, screenStack, stringsFor(appSettings.value.language), playbackOptionsStore,
                softwareVideoRecovery, selectedChannel, playbackRetryToken, appSettings, currentEngine, streamOptions,
                playerDiagnostics, showPlaybackTools, healthyEngineSince, lastHealthyPosition, healthyEngine, activePlaylistUrl,
                archivePlayback, archivePlaybackUrl, selectedVideoType, seekCommand, pendingSeekPosition, currentPositionMs,
                durationMs, playbackStatus, playbackErrorMessage, availableAudioTracks, availableSubtitleTracks,
                availableVideoTracks, selectedVideoTrack, selectedAudioTrack, compatibilityAudioPreference,
                selectedSubtitleTrack, activeEngineForStream, isPlayerPlaying,
            )
        }
    }

    /** Back, pressed until the player is left: it closes a panel, then the controls, then leaves. */
    private fun leave() = rule.runOnUiThread {
        while (rule.activity.screenStack.last() == "PLAYER") rule.activity.onBackPressedDispatcher.onBackPressed()
    }

    private fun waitPlaying() = rule.waitUntil(30_000) { rule.activity.playbackStatus.value == PlaybackStatus.READY }

    @Test
    fun exoPlayerEnginePlaysTheChannel() {
        // The host has no decoders: Robolectric's codec shadows give one for AAC, putting out silence.
        val aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio/mp4a-latm")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build())
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { _, out -> out.put(ByteArray(4096)) })
        engine(PlayerEngine.EXOPLAYER)
        play(live(101))
        waitPlaying()
        rule.waitUntil(10_000) { rule.activity.isPlayerPlaying.value }
        // ExoPlayer itself plays: no fallback to VLC was taken.
        assertEquals(PlayerEngine.EXOPLAYER, rule.activity.activeEngineForStream.value)
    }

    @Test
    fun channelOpensThePlayerAndPlays() {
        engine(PlayerEngine.VLC)
        play(live(101))
        assertEquals("PLAYER", rule.activity.screenStack.last())
        waitPlaying()
        rule.waitUntil(10_000) { rule.activity.isPlayerPlaying.value }
    }

    @Test
    fun refusedStreamShowsTheEngineErrorText() {
        engine(PlayerEngine.VLC)
        play(Channel("The Long Chase", null, "http://127.0.0.1:$port/movie/blocked/blocked123/301.ts", "Action", videoType = VideoType.MOVIE))
        rule.waitUntil(30_000) { rule.activity.playbackErrorMessage.value != null }
        assertEquals("VLC playback encountered an error", rule.activity.playbackErrorMessage.value)
        rule.onNodeWithText("VLC playback encountered an error").assertExists()
        // The failure ends the wait: the stall watchdog's 30 s then pass without a second error. The
        // time passes as sleep, so the licence watchdog's next look (on the uptime clock) stays away.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(31))
        rule.mainClock.advanceTimeBy(600)
        assertEquals("VLC playback encountered an error", rule.activity.playbackErrorMessage.value)
    }

    @Test
    fun remoteSeeksAndTheTrackChoiceIsKeptForTheStream() {
        engine(PlayerEngine.VLC)
        val film = film()
        play(film)
        waitPlaying()
        rule.waitUntil(10_000) { rule.activity.durationMs.longValue > 0L }
        // The overlay's key handler seeks one step (10 s) at once.
        rule.onRoot().performKeyInput { pressKey(Key.MediaFastForward) }
        rule.waitUntil(3_000) { rule.activity.currentPositionMs.longValue >= 10_000L }
        // Up shows the controls again if they have hidden meanwhile.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        rule.onNodeWithContentDescription("Audio track").performClick()
        rule.onNodeWithText("French", substring = true).performClick()
        leave()
        play(film)
        waitPlaying()
        rule.waitUntil(10_000) { rule.activity.availableAudioTracks.value.any { it.label == "French" && it.isSelected } }
    }

    @Test
    fun backClosesAnOpenPanelFirstAndIdleControlsHide() {
        engine(PlayerEngine.VLC)
        play(live(101))
        waitPlaying()
        rule.onRoot().performKeyInput { pressKey(Key.Menu) }
        rule.onNodeWithText("SETTINGS").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("SETTINGS").assertDoesNotExist()
        assertEquals("PLAYER", rule.activity.screenStack.last())
        // The controls stay; left alone, they hide after the 5 s delay, which counts on the wall clock
        // while the overlay's waits run on the test clock (held, so the account watchdog stays asleep).
        rule.onNodeWithContentDescription("Next channel").assertExists()
        rule.mainClock.autoAdvance = false
        try {
            Thread.sleep(5_000)
            rule.mainClock.advanceTimeBy(5_000)
            rule.onNodeWithContentDescription("Next channel").assertDoesNotExist()
        } finally {
            // The held clock outlives this test's rule and would stop the next test's frames.
            rule.mainClock.autoAdvance = true
        }
    }

    @Test
    fun positionSavedOnLeavingResumesFromTheDashboardsContinue() {
        engine(PlayerEngine.VLC)
        val film = film()
        play(film)
        waitPlaying()
        rule.runOnUiThread { rule.activity.seekCommand.value = 25_000L; rule.activity.seekRequestId.intValue += 1 }
        rule.waitUntil(10_000) { rule.activity.currentPositionMs.longValue >= 25_000L }
        leave()
        val db = rule.activity.db
        rule.waitUntil(10_000) { runBlocking { db.watchHistoryDao().getRecentHistory().first() }.isNotEmpty() }
        val history = runBlocking { db.watchHistoryDao().getRecentHistory().first() }
        assertEquals(film.streamUrl, history.first().streamUrl)
        val saved = history.first().playbackPositionMs
        assertTrue(saved >= 25_000L)
        // Continue in the dashboard's account dialog resumes the latest entry.
        rule.runOnUiThread { rule.activity.screenStack.clear(); rule.activity.screenStack.add("DASHBOARD") }
        rule.onNodeWithContentDescription("Device Profile").performClick()
        rule.onNodeWithText("\u25B6 Continue").performClick()
        // The player reopens with the saved offset as its seek target.
        rule.waitUntil(10_000) { rule.activity.screenStack.last() == "PLAYER" }
        assertEquals(saved, rule.activity.pendingSeekPosition.value)
        assertEquals(saved, rule.activity.seekCommand.value)
    }

    @Test
    fun magChannelIsResolvedThroughItsPortal() {
        val profile = MagProfile("http://127.0.0.1:${portal.start(0)}/c/", "00:1A:79:00:00:01")
        // As addMagPlaylist and a load leave the library; the catalogue is read from just behind MagSession's licence check.
        MagSession.configure(rule.activity, profile, true, profile.id())
        val news = MagSession.channel(MagSession.client!!.catalog().first { it.name == "Portal News" })
        engine(PlayerEngine.VLC)
        play(news)
        // The link is asked of the portal through MagSession, whose licence check the refused licence stops; the
        // mag:// address never reaches the engine.
        rule.waitUntil(30_000) { rule.activity.playbackStatus.value == PlaybackStatus.FAILED }
        rule.onNodeWithText("Subscription verification is required.").assertExists()
    }

    @Test
    fun fetchedSeriesEpisodePlaysAndNextEpisodePlaysTheFollowingOne() {
        val playlist = "http://127.0.0.1:$port/get.php?username=demo&password=demo123&type=m3u_plus"
        fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        // Each episode a 40-second HLS playlist.
        val episodes = listOf(1, 2).map { e ->
            val file = File.createTempFile("episode", ".m3u8").apply { writeText("#EXTM3U\n#EXTINF:40.0,\na.ts\n#EXT-X-ENDLIST\n") }
            Channel("River Town S01E0$e", null, file.toURI().toString(), "Drama Series",
                videoType = VideoType.SERIES, seriesName = "River Town", seasonNumber = 1, episodeNumber = e)
        }
        // The saved playlist and its series snapshot, as PlaylistCache keeps them after a load.
        val source = File(rule.activity.filesDir, "playlist-${sha(playlist).joinToString("") { "%02x".format(it) }}.m3u").apply { writeText("#EXTM3U\n") }
        CatalogSnapshot.write(File("${source.path}.series-${sha("River Town").take(16).joinToString("") { "%02x".format(it) }}"), source,
            "$playlist\nRiver Town", mapOf(VideoType.SERIES to listOf(ChannelCategory("Drama Series", episodes))))
        // The library lists the series only as a catalogue entry.
        val entry = Channel("River Town", null, "http://127.0.0.1:$port/series/demo/demo123/401", "Drama Series",
            videoType = VideoType.SERIES, seriesName = "River Town", catalogueOnly = true)
        engine(PlayerEngine.VLC)
        rule.runOnUiThread {
            with(rule.activity) {
                activePlaylistUrl.value = playlist
                sourceCatalog.value = listOf(entry)
                allChannels.value = listOf(entry)
            }
        }
        // The player fetches the playing episode's series for its queue; Next is enabled once the episode has left buffering.
        play(episodes[0])
        waitPlaying()
        rule.onNodeWithText("Next episode").performClick()
        assertEquals(episodes[1].streamUrl, rule.activity.selectedChannel.value?.streamUrl)
        waitPlaying()
    }

    @Test
    fun episodeAtItsEndIsFollowedByTheNext() {
        // Two episodes as HLS playlists, the first ten seconds long: one step of the remote's fast forward.
        val (first, second) = listOf(10, 40).mapIndexed { i, seconds ->
            val file = File.createTempFile("episode", ".m3u8").apply { writeText("#EXTM3U\n#EXTINF:$seconds.0,\na.ts\n#EXT-X-ENDLIST\n") }
            Channel("River Town S01E0${i + 1}", null, file.toURI().toString(), "Drama Series", videoType = VideoType.SERIES,
                seriesName = "River Town", seasonNumber = 1, episodeNumber = i + 1)
        }
        engine(PlayerEngine.VLC)
        rule.runOnUiThread { rule.activity.allChannels.value = listOf(first, second) }
        play(first)
        waitPlaying()
        rule.waitUntil(10_000) { rule.activity.durationMs.longValue > 0L }
        rule.onRoot().performKeyInput { pressKey(Key.MediaFastForward) }
        rule.waitUntil(10_000) { rule.activity.selectedChannel.value?.streamUrl == second.streamUrl }
        waitPlaying()
    }

    @Test
    fun clearingHistoryEmptiesIt() {
        val db = rule.activity.db
        runBlocking { saveWatchPosition(db, film(), 5_000L, 40_000L, System.currentTimeMillis()) }
        assertTrue(runBlocking { db.watchHistoryDao().getRecentHistory().first() }.isNotEmpty())
        rule.activity.lifecycleScope.launch { clearWatchHistory(null, db, rule.activity) }
        rule.waitUntil(10_000) { runBlocking { db.watchHistoryDao().getRecentHistory().first() }.isEmpty() }
    }
}
