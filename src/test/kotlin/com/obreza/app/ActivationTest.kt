package com.obreza.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PanelServer

private fun AndroidComposeTestRule<*, MainActivity>.onActivation() = waitUntil(30_000) {
    activity.screenStack.toList() == listOf("ACTIVATION") && activity.identityReady.value
}

private fun AndroidComposeTestRule<*, MainActivity>.submitVoucherOnActivation() {
    onActivation()
    onNodeWithText("VOUCHER").performClick()
    onNodeWithText("Activation voucher").performTextInput("0123456789abcdef0123456789abcdef")
    onNodeWithText("Activate").performClick()
}

/** Activation and account (J3, J4, J5, J6) against the panel stand-in, which refuses every licence. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule(order = 0) val panel = PanelStandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** J4: a voucher entered on ACTIVATION goes to the panel, which refuses it; the refusal shows. */
    @Test fun voucherIsRefusedAndShown() {
        rule.submitVoucherOnActivation()
        waitForText(PanelServer.REFUSED)
        assertEquals(listOf("ACTIVATION"), rule.activity.screenStack.toList())
    }

    /** J3: the app key and MAC shown are the device identity's (tenant: the automatic identity). */
    @Test fun appKeyAndMacShown() {
        rule.onActivation()
        val identity = rule.activity.identityState.value!!
        rule.onNodeWithText("ACTIVATION CODE").performClick()
        rule.onNodeWithText("App Key: ${identity.deviceKey}").assertExists()
        rule.onNodeWithText("MAC: ${identity.macAddress}").assertExists()
    }

    /** Back on ACTIVATION steps back a layer: from the app-key page, and from the playlist login opened on the landing. */
    @Test fun backStepsBackALayer() {
        rule.onActivation()
        rule.onNodeWithText("ACTIVATION CODE").performClick()
        rule.onNodeWithText("BACK").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("VOUCHER").assertExists()
        rule.waitUntil(30_000) { rule.activity.providerData.value != null }
        // As a sync that allows a manual M3U leaves it (the panel stand-in grants no licence).
        rule.runOnUiThread { rule.activity.providerData.value = rule.activity.providerData.value!!.copy(allowManualM3u = true) }
        rule.onNodeWithText("LOGIN").performClick()
        rule.onNodeWithText("M3U URL").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("VOUCHER").assertExists()
        assertEquals(false, rule.activity.isFinishing)
    }

    /** J6: a sync puts the panel's messages into the state; the refused licence clears the VPN policy and keeps ACTIVATION. */
    @Test fun syncBringsMessagesAndRefusal() {
        rule.onActivation()
        rule.runOnUiThread { rule.activity.providerData.value = null; rule.activity.authError.value = null }
        rule.onNodeWithText("ACTIVATION CODE").performClick()
        rule.onNodeWithText("REFRESH").performClick()
        rule.waitUntil(30_000) { rule.activity.providerData.value != null }
        assertEquals(listOf("Maintenance", "New channels"), rule.activity.providerData.value!!.messages!!.map { it.title })
        waitForText("Share your App Key or MAC with your reseller to activate or renew.")
        assertEquals(VpnPolicy(), ManagedVpn.policy)
    }
}

/** With the panel down: the network error of a voucher shows (J4); an expired account goes back to ACTIVATION (J5). */
@RunWith(RobolectricTestRunner::class)
class ActivationOfflineTest {
    @get:Rule(order = 0) val panel = PanelStandIn(up = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun voucherNetworkErrorShows() {
        rule.submitVoucherOnActivation()
        rule.waitUntil(30_000) { rule.activity.authError.value != null }
        rule.onNodeWithText("Unable to verify this code. Check the code and try again.").assertExists()
    }

    /** From behind the licence check: an account whose expiry has passed, on the dashboard, goes back to ACTIVATION with the reason and the expiry notice. */
    @Test fun expiredAccountGoesToActivation() {
        rule.onActivation()
        rule.runOnUiThread {
            rule.activity.providerData.value = ProviderSyncData(true, null, "2020-01-01T00:00:00Z", null, false, false, null, null, null, null, null, null)
            rule.activity.screenStack.clear()
            rule.activity.screenStack.add("DASHBOARD")
        }
        // The watchdog started by onCreate checks once a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
        rule.onNodeWithText("Please connect to your provider to verify or renew your subscription.").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Your subscription has expired").assertDoesNotExist()
    }
}

/** Saved before the start: the Arabic language (J1) and a signed-out account (J5). */
@RunWith(RobolectricTestRunner::class)
class SavedAccountStateTest {
    @get:Rule(order = 0) val panel = PanelStandIn(up = false)
    @get:Rule(order = 1) val saved = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            AppPreferences(context).save(AppSettings(language = AppLanguage.ARABIC))
            AccountSession(context).logout()
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /** J1: the saved language's strings show from the start. */
    @Test fun savedLanguageStrings() {
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
        rule.runOnUiThread { MainActivity.navigateTo(rule.activity.screenStack, "CUSTOMER_SETTINGS") }
        rule.onNodeWithText(stringsFor(AppLanguage.ARABIC).settingsTitle).assertExists()
    }

    /** J5: signed out, the start ends on the signed-out screen; sign in leaves it for the activation screen. */
    @Test fun signedOutThenSignIn() {
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
        rule.onNodeWithText("You are signed out").assertExists()
        rule.onNodeWithText("SIGN IN").performClick()
        rule.onNodeWithText("VOUCHER").assertExists()
        assertEquals(false, AccountSession(rule.activity).signedOut)
    }
}
