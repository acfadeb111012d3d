/*
 * Launches MainActivity with the panel down and checks its start: the splash text shows first,
 * then ACTIVATION becomes the only screen. navigateTo pushes a route onto screenStack and back
 * pops one. A back press on the last route finishes the activity instead.
 */
package com.obreza.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val panel = PanelStandIn(up = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSplash() {
        // Checked at once after launch, before the licence check has settled.
        rule.onNodeWithText("Opening your library").assertExists()
    }

    @Test
    fun pushedRouteAndBack() {
        val stack = rule.activity.screenStack
        rule.waitUntil(30_000) { stack.last() == "ACTIVATION" }
        rule.runOnUiThread { MainActivity.navigateTo(stack, "PLAYLIST_LOGIN") }
        assertEquals(listOf("ACTIVATION", "PLAYLIST_LOGIN"), stack.toList())
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(listOf("ACTIVATION"), stack.toList())
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Back with only the root route left finishes the activity rather than emptying the stack.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun unreachablePanelGoesFromSplashToActivation() {
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
    }
}
