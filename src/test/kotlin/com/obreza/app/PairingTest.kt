package com.obreza.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PanelServer

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule(order = 0) val panel = PanelStandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** J29: reached from the activation screen, the panel's catalogue and messages show without Play; a pairing code is refused by the panel. */
    @Test
    fun pairingCodeIsRefusedAndCatalogueHasNoPlay() {
        // Blocks until the tenant configuration has been fetched, before waiting on the activity.
        runBlocking { TenantRuntime.configuration() }
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
        rule.onNodeWithText("ACTIVATION CODE").performClick()
        rule.onNodeWithText("PAIRING").performClick()
        waitForText("Kalki News")
        rule.onNodeWithText("Maintenance").assertExists()
        // The trailing space with substring matching catches any label that starts with "Play "; a
        // count of zero means there is nothing to play.
        rule.onAllNodesWithText("Play ", substring = true).assertCountEquals(0)

        // Reset pairing asks for confirmation; Reset confirms it, and the code field then appears.
        rule.onNodeWithText("Reset pairing").performClick()
        rule.onNodeWithText("Reset").performClick()
        waitForText("Pairing code")
        rule.onNodeWithText("Pairing code").performTextInput("0123-4567-89ab-cdef-0123")
        rule.onNodeWithText("Pair").performClick()
        waitForText(PanelServer.REFUSED)
        // After the refusal no catalogue entry is left on screen.
        rule.onAllNodesWithText("Kalki News").assertCountEquals(0)
    }
}
