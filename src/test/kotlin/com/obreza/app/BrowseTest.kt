/*
 * Drives MainActivity's browsing screens under Robolectric with a small fixed library of three
 * live channels and two movies. The panel rule is set up first, then the compose rule starts the
 * activity. Each test calls open, which waits for the start to leave SPLASH and then, on the UI
 * thread, writes the library, the saved favourites, the settings and the section into the
 * activity's state, and replaces the screen stack with one route. Tests then click Compose nodes
 * by their text and check screenStack, selectedChannel or what is on screen.
 */
package com.obreza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Categories, the adult lock, search and favourites (J13, J16, J17), from just behind the licence
 * check: the panel is out of reach, so no licence; a library is then put in place as a load
 * publishes it.
 */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the compose rule launches
     * MainActivity and stays until the activity is gone.
     */
    @get:Rule(order = 0)
    val panel = PanelStandIn(up = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun live(name: String, group: String, id: Int) = Channel(name, null, "http://127.0.0.1:9/live/u/p/$id.ts", group)
    /**
     * Every movie falls in the one "Action Movies" group. favorite becomes initialFavorite, and
     * open saves or removes the favourite from that flag.
     */
    private fun movie(name: String, id: Int, favorite: Boolean = false) =
        Channel(name, null, "http://127.0.0.1:9/movie/u/p/$id.mp4", "Action Movies", videoType = VideoType.MOVIE, initialFavorite = favorite)

    /** Puts a fresh copy of the library in place, with [settings] applied, and opens [route]. */
    private fun open(route: String, type: VideoType = VideoType.LIVE, settings: (AppSettings) -> AppSettings = { it }) {
        // lastOrNull is null on an empty stack, which also ends the wait. The test fails if the
        // top is still SPLASH after 30 000 ms.
        rule.waitUntil(30_000) { rule.activity.screenStack.lastOrNull() != "SPLASH" }
        rule.runOnUiThread {
            val a = rule.activity
            // The live channels fall in three groups (News, Sports, Adults XXX), and the two
            // movies share one group, where only Quiet Harbour (302) is a favourite.
            val channels = listOf(live("World News", "News", 101), live("Match Day", "Sports", 102), live("Late Show", "Adults XXX", 900),
                movie("The Long Chase", 301), movie("Quiet Harbour", 302, favorite = true))
            a.allChannels.value = channels
            // Favourites are the saved ones (syncFavoriteFlags marks the library from them); the database
            // outlives a test, so each channel's flag is saved or removed.
            runBlocking { channels.forEach { toggleFavorite(it, a.db) } }
            // Groups by section and then by group title, keeping first-seen order: LIVE gives
            // News, Sports, Adults XXX and MOVIE gives Action Movies with both titles. The !!
            // holds because every channel here has a group title.
            a.parsedData.value = channels.groupBy { it.videoType }.mapValues { (_, c) -> c.groupBy { it.groupTitle!! }.map { ChannelCategory(it.key, it.value) } }
            // The default lambda leaves the settings unchanged.
            a.appSettings.value = settings(a.appSettings.value)
            // Chooses which section's categories GROUPS and HOME list; the default is LIVE.
            a.selectedVideoType.value = type
            // Leaves route as the only entry, so a back press has no earlier screen in the stack.
            a.screenStack.clear(); a.screenStack.add(route)
        }
        // Lets the state written above recompose before the test looks for nodes.
        rule.waitForIdle()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun aCardsCategoryOpensItsListAndAChannelPlays() {
        // TV mode, with the 960×540 qualifier, shows the dashboard cards and the category cards in
        // upper case.
        open("DASHBOARD") { it.copy(deviceMode = DeviceMode.TV) }
        rule.onNodeWithText("LIVE TV").performClick()
        rule.onNodeWithText("NEWS").performClick()
        // A category card opens HOME, listing that category's channels.
        assertEquals("HOME", rule.activity.screenStack.last())
        rule.onNodeWithText("World News").performClick()
        // PLAYER is pushed after the click has been handled, so the test waits for it and does not
        // assert at once.
        rule.waitUntil(10_000) { rule.activity.screenStack.last() == "PLAYER" }
        assertEquals("World News", rule.activity.selectedChannel.value?.name)
    }

    @Test
    fun adultCategoryAsksForThePinAndOnlyTheRightPinOpensIt() {
        // With parental control on, the adult group asks for a PIN. In this test "1234" is refused
        // and "0000" is accepted.
        open("GROUPS") { it.copy(parentalControlEnabled = true) }
        rule.onNodeWithText("Adults XXX").performClick()
        rule.onNodeWithText("Parental Control").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Unlock").performClick()
        rule.onNodeWithText("Incorrect PIN").assertExists()
        // A wrong PIN leaves the dialog open and the stack on GROUPS.
        assertEquals("GROUPS", rule.activity.screenStack.last())
        // Replaces the whole field; performTextInput would append to the "1234" already typed.
        rule.onNode(hasSetTextAction()).performTextReplacement("0000")
        rule.onNodeWithText("Unlock").performClick()
        rule.waitForIdle()
        assertEquals("HOME", rule.activity.screenStack.last())
        rule.onNodeWithText("Late Show").assertExists()
    }

    @Test
    fun searchFindsByPartOfTheNameOrSaysNoResults() {
        open("DASHBOARD")
        // Search is reached through the Device Profile dialog.
        rule.onNodeWithContentDescription("Device Profile").performClick()
        rule.onNodeWithText("\uD83D\uDD0D Search").performClick()
        // The lower-case "chase" still finds "The Long Chase", so the search ignores case and
        // matches part of a name.
        rule.onNode(hasSetTextAction()).performTextInput("chase")
        rule.onNodeWithText("The Long Chase").assertExists()
        rule.onNodeWithText("World News").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        // The empty result quotes the query back.
        rule.onNodeWithText("No results found: \"zzz\"").assertExists()
    }

    @Test
    fun aSavedFavouriteMarksTheLoadedLibraryAndShowsInTheCountAndFavourites() {
        open("DASHBOARD")
        // What a details screen's favourite button saves.
        runBlocking { toggleFavorite(movie("The Long Chase", 301, favorite = true), rule.activity.db) }
        // Waits until the saved favourite has reached the flag on the loaded library's copy of the
        // channel.
        rule.waitUntil(30_000) { rule.activity.allChannels.value.first { it.name == "The Long Chase" }.isFavorite }
        rule.onNodeWithContentDescription("Device Profile").performClick()
        // Two favourites: Quiet Harbour, saved by open, and The Long Chase, saved just above.
        rule.onNodeWithText("2 saved").assertExists()
        rule.onNodeWithText("\u2605 Favorites").performClick()
        assertEquals("FAVORITES", rule.activity.screenStack.last())
        rule.onNodeWithText("The Long Chase").assertExists()
        rule.onNodeWithText("World News").assertDoesNotExist()
    }

    @Test
    fun hiddenCategoriesAreLeftOutOfTheSection() {
        // Sports is hidden only for LIVE, so News still shows.
        open("GROUPS") { it.withHiddenCategories(VideoType.LIVE, setOf("Sports")) }
        rule.onNodeWithText("News").assertExists()
        rule.onNodeWithText("Sports").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun theFavouritesFilterKeepsOnlyFavouritesAndStaysWhenATitleIsLeft() {
        open("GROUPS", VideoType.MOVIE) { it.copy(deviceMode = DeviceMode.TV) }
        // The movie section's single category card in TV mode.
        rule.onNodeWithText("ACTION MOVIES").performClick()
        rule.onNodeWithText("Filter by").performClick()
        rule.onNodeWithText("Favorites").performClick()
        rule.onNodeWithText("Quiet Harbour").performClick()
        rule.waitForIdle()
        assertEquals("MOVIE_DETAILS", rule.activity.screenStack.last())
        // Going back from MOVIE_DETAILS must keep the Favorites filter, so only Quiet Harbour is
        // listed.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Quiet Harbour").assertExists()
        rule.onNodeWithText("The Long Chase").assertDoesNotExist()
    }
}
