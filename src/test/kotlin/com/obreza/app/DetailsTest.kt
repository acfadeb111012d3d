package com.obreza.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ProviderServer

/**
 * Movie and series details (J14, J15) with title facts from the provider stand-in, from behind the
 * licence check: the panel is out of reach, so no licence; after the start the provider's library
 * is put in place as a load leaves it, a title is selected as browsing does, and its route opened.
 */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule(order = 0)
    val panel = PanelStandIn(up = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val provider = ProviderServer(Path.of("stubs/provider/data"))
    private val base = "http://127.0.0.1:${provider.start(0)}"
    private val playlist = "$base/get.php?username=demo&password=demo123&type=m3u_plus"

    @After
    fun stop() = provider.stop()

    private fun media(kind: String, id: Int) = "$base/$kind/demo/demo123/$id.ts"

    private val movie get() = Channel("The Long Chase", null, media("movie", 301), "Action Movies", videoType = VideoType.MOVIE)

    private fun open(route: String, selected: Channel, library: List<Channel>, mode: DeviceMode) {
        rule.waitUntil(30_000) { rule.activity.screenStack.lastOrNull() == "ACTIVATION" }
        rule.runOnUiThread {
            val a = rule.activity
            ProviderSession.metadataPlaylistUrl = playlist
            a.activePlaylistUrl.value = playlist
            a.sourceCatalog.value = library
            a.allChannels.value = library
            a.appSettings.value = a.appSettings.value.copy(deviceMode = mode)
            a.selectedChannel.value = selected
            a.screenStack.clear(); a.screenStack.add("DASHBOARD"); a.screenStack.add(route)
        }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun movieShowsTitleAndOverviewAndWatchNowPlays() {
        val chase = movie
        open("MOVIE_DETAILS", chase, listOf(chase), DeviceMode.TV)
        rule.onNodeWithText("THE LONG CHASE").assertExists()
        // The provider's answer is asked for, but its facts don't parse while VodMetadata's hidden patterns are empty,
        // so the code's own text stands for the overview.
        waitForText("The provider has not supplied a description for this title.")
        rule.onNodeWithText("Watch Now").performClick()
        rule.waitUntil(10_000) { rule.activity.screenStack.last() == "PLAYER" }
        assertEquals(chase.streamUrl, rule.activity.selectedChannel.value?.streamUrl)
    }

    private val riverTown = listOf(1 to 1, 1 to 2, 2 to 1).map { (s, e) ->
        Channel("River Town S0${s}E0$e", null, media("series", 4000 + 10 * s + e), "Drama Series", videoType = VideoType.SERIES, seriesName = "River Town", seasonNumber = s, episodeNumber = e)
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun seriesShowsSeasonsThenEpisodesAndAnEpisodePlays() {
        val episodes = riverTown
        open("SERIES", episodes[0], episodes, DeviceMode.TOUCH)
        rule.onNodeWithText("River Town").assertExists()
        rule.onNodeWithText("Season 1 ✓").assertExists()
        rule.onNodeWithText("S01E02").assertExists()
        rule.onNodeWithText("Season 2").performClick()
        rule.onNodeWithText("S01E02").assertDoesNotExist()
        rule.onNodeWithText("S02E01").performClick()
        rule.waitUntil(10_000) { rule.activity.screenStack.last() == "PLAYER" }
        assertEquals(episodes[2].streamUrl, rule.activity.selectedChannel.value?.streamUrl)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land") // a TV's screen: the phone-sized default lays the season pills out at zero size
    fun backInAnOpenSeasonReturnsToTheSeasonsOnTv() {
        open("SERIES", riverTown[0], riverTown, DeviceMode.TV)
        rule.onNodeWithText("Season 02").performClick()
        rule.onNodeWithText("Season 01").assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Season 01").assertExists()
        assertEquals("SERIES", rule.activity.screenStack.last())
    }

    @Test
    fun seriesWhoseEpisodesCannotBeFetchedShowsTheError() {
        // The catalogue lists the series only as an entry, and no copy of the playlist is saved.
        val entry = Channel("River Town", null, "$base/series/demo/demo123/401", "Drama Series", videoType = VideoType.SERIES, seriesName = "River Town", catalogueOnly = true)
        open("SERIES", entry, listOf(entry), DeviceMode.TV)
        waitForText("Could not load episodes from this device. Reload the playlist and try again.")
        assertEquals(false, rule.activity.loadingEpisodes.value)
    }

    @Test
    fun favouriteOnTheDetailsIsSavedAndItsLabelFlips() {
        val chase = movie
        open("MOVIE_DETAILS", chase, listOf(chase), DeviceMode.TOUCH)
        rule.onNodeWithText("Add favorite").performClick()
        rule.onNodeWithText("Remove favorite").assertExists()
        rule.waitUntil(10_000) { runBlocking { rule.activity.db.favoritesDao().isFavorite(chase.streamUrl).first() } }
    }

    @Test
    fun trailerWithoutOneFromTheProviderSaysSo() {
        open("MOVIE_DETAILS", movie, listOf(movie), DeviceMode.TV)
        rule.onNodeWithText("View Trailer").performClick()
        assertTrue(ShadowToast.showedToast("No trailer available for this title"))
    }
}
