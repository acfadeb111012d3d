package com.obreza.app

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The dashboard (J12) from behind the licence check: the panel is out of reach, so no licence, and
 * after the start a library is put in place as a load would publish it, and the app is on DASHBOARD.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0)
    val panel = PanelStandIn(up = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val activity get() = rule.activity

    @Before
    fun libraryInPlace() {
        // With no licence the start settles on exactly [ACTIVATION], and the library is written
        // only after that.
        rule.waitUntil(30_000) { activity.screenStack.toList() == listOf("ACTIVATION") }
        rule.runOnUiThread {
            val live = listOf(Channel("One", null, "http://127.0.0.1/1", "News"), Channel("Two", null, "http://127.0.0.1/2", "News", initialFavorite = true))
            // Saves "Two" as a favourite, so the account dialog counts "1 saved".
            runBlocking { toggleFavorite(live[1], activity.db) }
            val movie = Channel("Film", null, "http://127.0.0.1/3", "Films", videoType = VideoType.MOVIE)
            activity.allChannels.value = live + movie
            activity.parsedData.value = mapOf(VideoType.LIVE to listOf(ChannelCategory("News", live)), VideoType.MOVIE to listOf(ChannelCategory("Films", listOf(movie))))
            // An inactive status; with no provider messages, the notifications dialog shows the
            // subscription reminder.
            activity.accountStatus.value = "Expired"
            activity.screenStack.clear()
            // DASHBOARD is the only route, so the back-press test can check that the stack is
            // unchanged.
            activity.screenStack.add("DASHBOARD")
        }
        rule.waitForIdle()
    }

    @Test
    fun cardsShowAndACardOpensItsRoute() {
        listOf("LIVE TV", "SERIES", "SETTINGS").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("MOVIES").performClick()
        assertEquals("GROUPS", activity.screenStack.last())
        assertEquals(VideoType.MOVIE, activity.selectedVideoType.value)
    }

    @Test
    fun settingsCardOpensTheCustomerPage() {
        rule.onNodeWithText("SETTINGS").performClick()
        assertEquals("CUSTOMER_SETTINGS", activity.screenStack.last())
    }

    @Test
    fun accountDialogShowsMacKeyAndCountsAndBackClosesItFirst() {
        rule.onNodeWithContentDescription("Device Profile").performClick()
        val identity = activity.identityState.value!!
        rule.onNodeWithText(identity.macAddress).assertExists()
        rule.onNodeWithText(identity.deviceKey).assertExists()
        // Two live channels, one movie as "1 titles", and the favourite saved in libraryInPlace as
        // "1 saved".
        rule.onNodeWithText("2 channels").assertExists()
        rule.onNodeWithText("1 titles").assertExists()
        rule.onNodeWithText("1 saved").assertExists()
        // Back closes the open dialog first and does not pop DASHBOARD.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Device MAC").assertDoesNotExist()
        assertEquals(listOf("DASHBOARD"), activity.screenStack.toList())
    }

    @Test
    fun messagesDialogShowsTheProviderMessages() {
        // Only the message list is filled in; every other field of ProviderSyncData is false or
        // null.
        rule.runOnUiThread { activity.providerData.value = ProviderSyncData(false, null, null, null, null, null, null, null, null, null, listOf(ProviderMessage("1", "Maintenance", "Tonight at 2")), null) }
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("Service messages").assertExists()
        rule.onNodeWithText("Tonight at 2").assertExists()
    }

    @Test
    fun withoutMessagesAnInactiveSubscriptionShowsTheReminder() {
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("SUBSCRIPTION REMINDER").assertExists()
        rule.onNodeWithText("Service messages").assertDoesNotExist()
    }

    @Test
    fun clearCacheShowsItsToast() {
        rule.onNodeWithText("CLEAR CACHE").performClick()
        // Each pass idles the main looper, so the toast posted by the clearing gets shown before
        // its text is read.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Image and logo cache cleared" }
    }
}
