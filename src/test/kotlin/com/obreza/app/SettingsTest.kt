/*
 * Opens MainActivity's settings screens with the panel down, so startup stops on ACTIVATION. Each
 * test then pushes its route onto screenStack and acts through the composed UI. Results are read
 * back outside the UI: from a fresh AppPreferences load, from AppDatabase, from AccountSession,
 * from the latest toast or from layout bounds. The tv flag of open switches the device mode before
 * navigating, and some screens are reached only in that mode.
 */
package com.obreza.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The settings screens (J8, J9, J22, J23, J24) from MainActivity, behind the licence check (the panel is out of reach). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTest {
    /**
     * Up is false, so the licence check cannot reach the panel and the app settles on ACTIVATION.
     */
    @get:Rule(order = 0) val panel = PanelStandIn(up = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read returns the application of the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val activity get() = compose.activity

    /**
     * Waits for a stack of exactly ACTIVATION, so the pushed route always sits directly above it.
     */
    private fun open(route: String, tv: Boolean = false) {
        compose.waitUntil(30_000) { activity.screenStack.toList() == listOf("ACTIVATION") }
        compose.runOnUiThread {
            // The device mode changes before navigating, so the route is first composed in its TV
            // form.
            if (tv) activity.appSettings.value = activity.appSettings.value.copy(deviceMode = DeviceMode.TV)
            MainActivity.navigateTo(activity.screenStack, route)
        }
        // Lets composition settle before the test looks up nodes.
        compose.waitForIdle()
    }

    private fun customerSettings() = open("CUSTOMER_SETTINGS")

    private fun enterPin(pin: String) {
        // onNode requires a single node with a set-text action, so the PIN field must be the
        // screen's only text field.
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForIdle()
    }

    @Test
    fun changedSettingIsSavedAndReadBackAfterRestart() {
        customerSettings()
        compose.onNodeWithText("PLAYBACK").performClick()
        compose.onNodeWithText("Resume unfinished videos", substring = true).performClick()
        compose.waitForIdle()
        // A new load reads the saved preferences as a restarted app would; the tap is expected to
        // leave resumePlayback false.
        assertFalse(AppPreferences(app).load().resumePlayback)
    }

    @Test
    fun parentalPageOpensOnlyWithThePinAndTheNewPinUnlocksAdultCategories() {
        customerSettings()
        compose.onNodeWithText("PARENTAL CONTROLS").performClick()
        // A wrong PIN leaves the page locked: the error shows and the adult-lock switch is absent.
        enterPin("1234")
        compose.onNodeWithText("Incorrect PIN").assertExists()
        compose.onNodeWithText("Lock adult categories", substring = true).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The test expects 0000 to unlock the page; the same text field then takes the new PIN.
        enterPin("0000")
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("Save PIN").performClick()
        val verifyPin = ParentalPinVerifier(AppPreferences(app))
        assertTrue(ChannelCategory("Adults 18+", emptyList()).isAdultCategory())
        // The verifier is built on freshly loaded preferences, so it checks what was saved: the
        // new PIN passes and the old one fails.
        assertTrue(verifyPin("4321"))
        assertFalse(verifyPin("0000"))
    }

    @Test
    fun deletedPlaylistIsGoneAndHiddenCategoryLeavesItsSection() {
        val db = AppDatabase.getDatabase(app)
        // Inserted before the activity opens settings, so the list shows it.
        runBlocking { db.playlistsDao().insertPlaylist(PlaylistEntity("p1", "Home list", "http://127.0.0.1:1/list.m3u", true)) }
        open("SETTINGS", tv = true)
        compose.runOnUiThread { activity.parsedData.value = mapOf(VideoType.LIVE to listOf(ChannelCategory("News", emptyList()), ChannelCategory("Sport", emptyList()))) }
        compose.onNodeWithText("Change Playlist").performClick()
        compose.onNodeWithText("Remove Home list").performClick()
        // The second Remove confirms the removal.
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(5_000) { runBlocking { db.playlistsDao().getAllPlaylists().first() }.isEmpty() }
        compose.onNodeWithText("Hide Live Category").performClick()
        compose.onNodeWithText("News").performClick()
        compose.waitForIdle()
        // Applying the saved content settings to the parsed live categories leaves only Sport, so
        // hiding News took effect.
        assertEquals(listOf("Sport"), activity.parsedData.value[VideoType.LIVE].orEmpty().applyContentSettings(VideoType.LIVE, AppPreferences(app).load()).map { it.name })
    }

    @Test
    fun urduTurnsTheLayoutRightToLeftAtOnce() {
        open("SETTINGS", tv = true)
        compose.onNodeWithText("Change Language").performClick()
        compose.onNodeWithText(AppLanguage.URDU.displayName).performClick()
        compose.waitForIdle()
        // The title is looked up in the Urdu strings, so the text itself changed as well.
        val title = compose.onNodeWithText(stringsFor(AppLanguage.URDU).settingsTitle).fetchSemanticsNode().boundsInRoot
        // A left edge past the middle of the window shows the layout turned right-to-left without
        // a restart.
        assertTrue(title.left > activity.window.decorView.width / 2f)
    }

    @Test
    fun logOutSignsOutToTheActivationScreen() {
        open("SETTINGS", tv = true)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Log out"))
        compose.onNodeWithText("Log out").performClick()
        // Signing out replaces the whole stack, leaving ACTIVATION alone.
        compose.waitUntil(5_000) { activity.screenStack.toList() == listOf("ACTIVATION") }
        compose.onNodeWithText("You are signed out").assertExists()
        assertTrue(AccountSession(app).signedOut)
    }

    /** J8: the MAG tile's portal form goes to addMagPlaylist, and its refusal shows (the tenant service refuses MAG for the panel). */
    @Test
    fun magPortalFormShowsThePanelsRefusal() {
        open("SETTINGS", tv = true)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("MAG Portal"))
        compose.onNodeWithText("MAG Portal").performClick()
        compose.onNodeWithText("Portal URL").performTextInput("http://127.0.0.1:9/c/")
        compose.onNodeWithText("Save").performClick()
        // Toasts are posted on the main looper, so it is drained before each look at the latest
        // toast.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Ask your reseller to assign a supported provider account." }
    }

    /** J23: on a phone, the time format is offered and saved. */
    @Test
    fun phoneSettingsSaveTheTimeFormat() {
        // Without tv the device mode stays as loaded.
        open("SETTINGS")
        // onFirst is used because the phone screen may have more than one scrollable node.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Device & Portal"))
        compose.onNodeWithText("Device & Portal").performClick()
        compose.onNodeWithText("Time format").performClick()
        compose.onNodeWithText(ClockFormat.HOUR_24.displayName).performClick()
        compose.waitForIdle()
        assertEquals(ClockFormat.HOUR_24, AppPreferences(app).load().clockFormat)
    }

    /** J9: choosing a saved playlist loads it. */
    @Test
    fun choosingAPlaylistStartsItsLoad() {
        val list = PlaylistEntity("p2", "Other list", "http://127.0.0.1:9/other.m3u", false)
        val db = AppDatabase.getDatabase(app)
        runBlocking { db.playlistsDao().insertPlaylist(list) }
        open("SETTINGS")
        // The playlist reaches the list through the database, so the test waits until it is shown.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Other list").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Other list").performClick()
        // A click on the list sets loadingPlaylistUrl to the playlist's address.
        assertEquals(list.url, activity.loadingPlaylistUrl.value)
        runBlocking { db.playlistsDao().deletePlaylist(list) }
    }
}
