package com.obreza.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderServer

/**
 * The guide and catch-up from behind the licence check, against the provider stand-in: a live
 * channel of the provider's playlist is put in place as a library load would after a valid licence,
 * then CATCHUP shows its guide.
 */
@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @get:Rule(order = 0)
    val panel = PanelStandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val provider = ProviderServer(Path.of("stubs/provider/data"))
    private var port = 0

    @Before
    fun up() {
        port = provider.start(0)
        rule.waitUntil(30_000) { rule.activity.screenStack.last() == "ACTIVATION" }
    }

    @After
    fun down() = provider.stop()

    /** Channel 101 keeps 3 days of archive at the provider, 102 none. */
    private fun openGuide(id: Int, catchupDays: Int) = rule.runOnUiThread {
        with(rule.activity) {
            appSettings.value = appSettings.value.copy(playerEngine = PlayerEngine.VLC)
            activePlaylistUrl.value = "http://127.0.0.1:$port/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
            // The channel plays first, as when the guide is opened from the player.
            playChannel(
                Channel("News $id", null, "http://127.0.0.1:$port/live/demo/demo123/$id.ts", "News", catchupDays), null, this,
                screenStack, stringsFor(appSettings.value.language), playbackOptionsStore, softwareVideoRecovery, selectedChannel,
                playbackRetryToken, appSettings, currentEngine, streamOptions, playerDiagnostics, showPlaybackTools, healthyEngineSince,
                lastHealthyPosition, healthyEngine, activePlaylistUrl, archivePlayback, archivePlaybackUrl, selectedVideoType,
                seekCommand, pendingSeekPosition, currentPositionMs, durationMs, playbackStatus, playbackErrorMessage,
                availableAudioTracks, availableSubtitleTracks, availableVideoTracks, selectedVideoTrack, selectedAudioTrack,
                compatibilityAudioPreference, selectedSubtitleTrack, activeEngineForStream, isPlayerPlaying,
            )
            MainActivity.navigateTo(screenStack, "CATCHUP")
        }
    }

    // The provider sends titles in Base64; the app's decoding pattern is a hidden (empty) string, so
    // the guide shows them as sent.
    private fun title(text: String) = java.util.Base64.getEncoder().encodeToString(text.toByteArray())

    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun dayGuideListsItsProgrammesOrSaysThereAreNone() {
        openGuide(101, 3)
        waitFor(title("World News at 00"))
        // The provider keeps no guide further back than the channel's archive.
        rule.onNodeWithText("Yesterday").performClick()
        waitFor(title("World News at 12"))
        openGuide(102, 0)
        rule.onNodeWithText("Yesterday").performClick()
        waitFor("No programs found for this day")
    }

    @Test
    fun pastProgrammeWithCatchupPlaysItsArchive() {
        openGuide(101, 3)
        waitFor(title("World News at 00"))
        rule.onNodeWithText("Yesterday").performClick()
        waitFor(title("World News at 12"))
        rule.onNodeWithText(title("World News at 12")).performClick()
        rule.waitUntil(10_000) { rule.activity.screenStack.last() == "PLAYER" }
        val url = rule.activity.archivePlaybackUrl.value
        assertTrue(url, url.startsWith("http://127.0.0.1:$port/timeshift/demo/demo123/180/"))
        assertTrue(url, url.endsWith(":12-00/101"))
        rule.waitUntil(30_000) { rule.activity.playbackStatus.value == PlaybackStatus.READY }
    }

    @Test
    fun programmeOfAChannelWithoutCatchupDoesNotPlay() {
        openGuide(102, 0)
        waitFor(title("Local News at 00"))
        rule.onAllNodesWithText("↻").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        rule.onNode(hasText(title("Local News at 00"))).performClick()
        rule.waitForIdle()
        assertEquals("CATCHUP", rule.activity.screenStack.last())
    }
}
