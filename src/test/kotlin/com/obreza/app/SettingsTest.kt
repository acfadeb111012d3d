package com.obreza.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The settings screens with the state and calls MainActivity hands them (its own start needs the
 * keystore stand-in's EC keys, which Robolectric lacks for now).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { AppPreferences(app) }
    private val settings by lazy { mutableStateOf(prefs.load()) }

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompositionLocalProvider(
                LocalAppStrings provides stringsFor(settings.value.language),
                LocalLayoutDirection provides if (isRtlLanguage(settings.value.language)) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) { content() }
        }
        compose.waitForIdle()
    }

    private fun customerSettings() = show {
        CustomerSettingsScreen(
            settings.value, "APPKEY", "AA:BB:CC:00:11:22", null, null, "", "", "", "1.0",
            onSettings = { settings.value = it; prefs.save(it) },
            verifyPin = ParentalPinVerifier(prefs),
            onPin = prefs::setParentalPin,
            onAdvanced = {}, onCheckUpdate = {}, onBack = {}
        )
    }

    private fun enterPin(pin: String) {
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
        assertFalse(AppPreferences(app).load().resumePlayback)
    }

    @Test
    fun parentalPageOpensOnlyWithThePinAndTheNewPinUnlocksAdultCategories() {
        customerSettings()
        compose.onNodeWithText("PARENTAL CONTROLS").performClick()
        enterPin("1234")
        compose.onNodeWithText("Incorrect PIN").assertExists()
        compose.onNodeWithText("Lock adult categories", substring = true).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        enterPin("0000")
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("Save PIN").performClick()
        val verifyPin = ParentalPinVerifier(AppPreferences(app))
        assertTrue(ChannelCategory("Adults 18+", emptyList()).isAdultCategory())
        assertTrue(verifyPin("4321"))
        assertFalse(verifyPin("0000"))
    }
}
