/*
 * Shows the app update dialog, built entirely from an AppUpdateState and a set of caller-supplied
 * callbacks; the composable never changes the state itself. It adds parts in a fixed order: a
 * title, then version and release notes when update data exists, then status text or progress for
 * the current stage, then any error message, then the action buttons. The button labels and
 * callbacks are chosen from the stage, the downloaded byte count and whether update data is
 * present. After each stage change it moves keyboard focus to the main button.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun AppUpdateDialog(
    state: AppUpdateState,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onPause: () -> Unit = {}
) {
    // When the state is not visible nothing is composed, so the Dialog leaves composition and
    // closes without calling onDismiss.
    if (!state.visible) return
    val context = LocalContext.current
    // The label is keyed on the context, so it is loaded again only if the context changes, not on
    // every recomposition.
    val appName = remember(context) { context.applicationInfo.loadLabel(context.packageManager).toString() }
    val focusRequester = remember { FocusRequester() }

    // Back press closes the dialog only when the update is neither required nor busy, and taps
    // outside never close it, so a required update cannot be skipped this way.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !state.required && !state.busy,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Width is 92% of the window up to 620dp, and height is capped at 650dp with scrolling, so
        // long notes or messages stay reachable on small screens.
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = 650.dp)
                .background(Color(0xFF1C2128), RoundedCornerShape(26.dp))
                .padding(28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            val title = if (state.required) {
                "Update required"
            } else {
                "App update"
            }
            Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            state.update?.let { update ->
                Text(
                    "$appName ${update.latestVersionName}",
                    color = Color(0xFFD4D7DD),
                    fontSize = 18.sp
                )
                if (state.required) {
                    Text(
                        "Install this update to continue using $appName.",
                        color = Color(0xFFE4C86A)
                    )
                }
                if (update.releaseNotes.isNotBlank()) {
                    Text("Fixes & improvements", color = Color.White, fontWeight = FontWeight.Bold)
                    // The notes get their own scroll capped at 180dp, so long notes do not push
                    // the buttons far down.
                    Text(
                        update.releaseNotes,
                        modifier = Modifier
                            .heightIn(max = 180.dp)
                            .verticalScroll(rememberScrollState()),
                        color = Color(0xFFBEC4CE)
                    )
                }
            }
            when (state.stage) {
                UpdateStage.CHECKING -> {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text("Checking for updates...", color = Color.White)
                }
                UpdateStage.DOWNLOADING -> {
                    // A null percent gives an indeterminate bar; for example, 42 becomes progress
                    // 0.42 and the text "Downloading update - 42%".
                    val percent = state.progress.percent
                    if (percent == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(
                            progress = percent / 100f,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF859BFF)
                        )
                    }
                    Text(
                        "Downloading update" + percent?.let { " - $it%" }.orEmpty(),
                        color = Color.White
                    )
                    // The total is added only when it is above zero, so an unknown size shows just
                    // the downloaded amount, for example "5.0 MB".
                    Text(
                        "${formatMegabytes(state.progress.downloaded)}${if (state.progress.total > 0L) " / " + formatMegabytes(state.progress.total) else ""}",
                        color = Color(0xFFBEC4CE)
                    )
                    // The pause button is only offered here, in the DOWNLOADING stage.
                    KalkiPillButton("PAUSE DOWNLOAD", onPause)
                }
                // Stages not listed here, such as FAILED, show no status text and rely on the
                // message line below.
                UpdateStage.PAUSED -> Text("Download saved. Resume to continue from the saved position.", color = Color.White)
                UpdateStage.PERMISSION -> Text("Allow updates from $appName in Android settings, then choose Install update.", color = Color.White)
                UpdateStage.INSTALLER -> Text("Complete the installation in Android. If you cancelled, choose Install update to try again.", color = Color.White)
                UpdateStage.READY -> Text("Download verified. Ready to install.", color = Color.White)
                UpdateStage.CURRENT -> Text("$appName is up to date.", color = Color.White)
                else -> Unit
            }
            state.message?.let {
                Text(it, color = Color(0xFFFFB4AB))
            }
            // While busy, no download, install or close buttons appear and the focus effect is not
            // started.
            if (!state.busy) {
                val installStage = state.stage in listOf(UpdateStage.READY, UpdateStage.PERMISSION, UpdateStage.INSTALLER)
                val showAction = state.stage != UpdateStage.CURRENT
                if (showAction) {
                    KalkiPillButton(
                        when {
                            installStage -> "INSTALL UPDATE"
                            state.progress.downloaded > 0L -> "RESUME DOWNLOAD"
                            state.stage == UpdateStage.FAILED -> "RETRY"
                            else -> "DOWNLOAD & INSTALL"
                        },
                        when {
                            installStage -> onInstall
                            state.stage == UpdateStage.FAILED && state.update == null -> onRetry
                            else -> onDownload
                        },
                        modifier = Modifier.focusRequester(focusRequester)
                    )
                }
                // Required updates get no close button, which matches the blocked back press.
                if (!state.required) {
                    val closeLabel = if (state.stage == UpdateStage.CURRENT) "CLOSE" else "LATER"
                    KalkiPillButton(
                        closeLabel,
                        onDismiss,
                        modifier = if (!showAction) Modifier.focusRequester(focusRequester) else Modifier
                    )
                }
                // Give the buttons a moment to attach before moving focus to them.
                LaunchedEffect(state.stage) {
                    // The effect restarts on each stage change. The short delay lets the buttons
                    // attach, and runCatching ignores the failure when no button holds the
                    // requester.
                    delay(100)
                    runCatching { focusRequester.requestFocus() }
                }
            }
        }
    }
}

/**
 * The value is divided by 1,048,576 and Locale.US keeps a dot as the decimal mark, so 1,572,864
 * bytes prints "1.5 MB".
 */
private fun formatMegabytes(value: Long): String =
    "%.1f MB".format(Locale.US, value.toDouble() / 1_048_576.0)
