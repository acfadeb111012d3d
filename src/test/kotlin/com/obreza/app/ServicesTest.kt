package com.obreza.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PanelServer

/**
 * SDK 35 is the only level these tests run on; POST_NOTIFICATIONS exists only from API 33, and
 * PackageInfo.signingInfo and longVersionCode from API 28.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServicesTest {
    @get:Rule(order = 0) val panel = PanelStandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Polls up to 300 times with 50 ms sleeps, about 15 s plus idling time, for work outside
     * compose that the compose rule's own wait would not drive; the main looper is drained before
     * every check so posted callbacks have run.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        // Reached only when all 300 checks failed; the message names what was awaited.
        throw AssertionError("Timed out waiting for $what")
    }

    /** The host has no APK parser or signer: what it would read from a signed APK of this app is put in place. */
    private fun signedArchive(vararg files: File) {
        // The installed package and every archive given below get this one SigningInfo object, so
        // their signers compare equal.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        val packages = shadowOf(app.packageManager)
        // The shadow's own record of the installed package is changed in place, so later package
        // lookups return this signer.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        files.forEach { file ->
            packages.setPackageArchiveInfo(file.absolutePath, PackageInfo().apply { packageName = app.packageName; longVersionCode = 12; signingInfo = signing })
        }
    }

    /**
     * The fourth argument joins package name, version code, URL, checksum and byte count with
     * newlines; a null checksum or size becomes an empty line.
     */
    private fun transferOf(update: AppUpdateInfo) = ResumableApkDownload(
        File(app.filesDir, "updates"), update.apkUrl, update.latestVersionCode,
        listOf(app.packageName, update.latestVersionCode.toString(), update.apkUrl, update.sha256.orEmpty(), update.bytes?.toString().orEmpty()).joinToString("\n"),
        OkHttpClient()
    )

    @Test
    fun offeredUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
        // state.update is read only after the stage is AVAILABLE, where the test expects it to be
        // non-null.
        val update = AppUpdateController(app).run { check(manual = true); waitUntil("the panel's update offer") { state.stage == UpdateStage.AVAILABLE }; state.update!! }
        assertEquals(12, update.latestVersionCode)
        val transfer = transferOf(update)
        // Both the partial and the finished file paths get the archive info, whichever one is
        // read.
        signedArchive(transfer.part, transfer.apk)
        // canRequestPackageInstalls() now reports true for the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.runOnUiThread { MainActivity.navigateTo(rule.activity.screenStack, "CUSTOMER_SETTINGS") }
        rule.onNodeWithText("ACCOUNT & APP").performClick()
        rule.onNodeWithText("Check for app updates").performScrollTo().performClick()
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText("DOWNLOAD & INSTALL").assertExists() }.isSuccess }
        // Invokes the node's click action directly, without a touch at its position.
        rule.onNodeWithText("DOWNLOAD & INSTALL").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(60_000) { runCatching { rule.onNodeWithText("Complete the installation", substring = true).assertExists() }.isSuccess }
        // nextStartedActivity returns the next activity start recorded on the application and
        // removes it from the record.
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The finished APK stays on disk after being handed over.
        assertTrue(transfer.apk.isFile)
    }

    @Test
    fun updateWithAnotherChecksumIsRefusedAndNotKept() {
        // Needs no activity, so it polls with the local waitUntil.
        val updater = AppUpdateController(app)
        updater.check(manual = true)
        waitUntil("the panel's update offer") { updater.state.stage == UpdateStage.AVAILABLE }
        // The same offer with a well-formed checksum that differs from the published one.
        val forged = updater.state.update!!.copy(sha256 = "0".repeat(64))
        signedArchive(transferOf(forged).part)
        // The download runs on the test thread; runCatching keeps the thrown error so its message
        // can be compared.
        val refusal = runCatching { runBlocking { downloadAppUpdate(app, forged) {} } }.exceptionOrNull()
        assertEquals("Update checksum does not match the published artifact", refusal?.message)
        // listFiles() gives null when the directory is missing, so orEmpty() also counts that case
        // as no APK kept.
        assertTrue(File(app.filesDir, "updates").listFiles().orEmpty().none { it.name.endsWith(".apk") })
    }

    @Test
    fun panelRefusalOfTheVpnProfileShowsOnTheDashboardTile() {
        rule.waitUntil(30_000) { rule.activity.screenStack.toList() == listOf("ACTIVATION") }
        rule.runOnUiThread {
            // The policy a provider sync that permits a VPN profile leaves.
            ManagedVpn.updatePolicy(app, VpnPolicy(true, listOf(VpnProfileInfo("p1", "Home", "wireguard", "1", "Amsterdam"))))
            MainActivity.navigateTo(rule.activity.screenStack, "DASHBOARD")
        }
        rule.onNodeWithText("Connect · Amsterdam").performSemanticsAction(SemanticsActions.OnClick)
        // The user grants the system's VPN permission.
        val ask = shadowOf(rule.activity).nextStartedActivityForResult
        // Delivers RESULT_OK for the request the tile started, as if the user granted it.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null) }
        // Robolectric only records startService; the service is built from that recorded intent
        // and created, then onStartCommand runs with flags 0 and start id 1.
        Robolectric.buildService(ManagedVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val refusal = "VPN connection failed. Check the provider configuration and permission."
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText(refusal).assertExists() }.isSuccess }
        // After the refusal the managed VPN does not report itself active.
        assertFalse(ManagedVpn.state.active)
    }

    @Test
    fun pushMessagePostsTheAnnouncementThatOpensTheApp() {
        // Posting needs this runtime permission on API 33 and later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(AppMessagingService::class.java)
        // The message is handed straight to the service, carrying title and body as data entries.
        service.onMessageReceived(RemoteMessage.Builder("panel@fcm.googleapis.com").setMessageId("m-1").addData("title", "Tonight").addData("body", "New films added").build())
        // single() fails if no notification or more than one was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("brand_updates", posted.channelId)
        assertEquals("Tonight", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The tap intent's saved target is MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun recordedEventReachesTheBackendAndLeavesTheSpool() {
        AppDiagnostics.bind(DeviceIdentity("AA:BB:CC:00:11:22", "settings-test-key"))
        AppDiagnostics.record("SETTINGS_TEST", "info", "Diagnostics reach the backend")
        // The private queue is read by reflection to see what is still spooled.
        val queue = AppDiagnostics.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(AppDiagnostics) as DiagnosticQueue
        waitUntil("the backend's acknowledgement") {
            // Both halves are needed: the server may have the event before the spool drops it, so
            // only their conjunction shows the acknowledged removal.
            PanelServer.received.any { (it as Map<*, *>)["kind"] == "SETTINGS_TEST" } && queue.batch().none { it.kind == "SETTINGS_TEST" }
        }
    }
}
