/*
 * Shows the main dashboard and lays two dialogs over it, one for account details and one for
 * provider messages or a subscription reminder. DashboardRoute reads MainActivity state, computes
 * library counts and wires each button to a screenStack navigation or an activity action.
 * MainDashboardScreen keeps only two dialog flags of its own, which the home layout's profile and
 * notifications buttons set. Both dialogs are built on InfoModalDialog, which closes itself before
 * running any action pill.
 */
package com.obreza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Apart from the two dialog flags, everything here comes from parameters. Only onTypeSelected and
 * onSettingsClicked have no default. The counts, history, expiry and identity values appear only
 * in the account dialog, not in the home layout.
 */
@Composable
fun MainDashboardScreen(
    providerMessages: List<ProviderMessage> = emptyList(),
    providerMessageText: String = "",
    liveTvCount: Int = 0,
    movieCount: Int = 0,
    seriesCount: Int = 0,
    favoriteCount: Int = 0,
    watchHistory: List<WatchHistory> = emptyList(),
    playlistExpiry: String? = null,
    subscriptionStatus: String? = null,
    appUpdates: String = "Not checked yet",
    deviceMac: String = "",
    appKey: String = "",
    accountName: String = "",
    accountEmail: String = "",
    accountId: String = "",
    onTypeSelected: (VideoType) -> Unit,
    onFavoritesClicked: () -> Unit = {},
    onSearchClicked: () -> Unit = {},
    onSettingsClicked: () -> Unit,
    onContinueWatching: ((WatchHistory) -> Unit)? = null,
    onLiveTvClicked: () -> Unit = {},
    onMoviesClicked: () -> Unit = {},
    onPlaylistClicked: () -> Unit = {},
    onBackClicked: () -> Unit = {},
    telegramContact: String = "",
    supportContact: String = "",
    whatsappContact: String = "",
    onClearCacheClicked: () -> Unit = {},
    onReloadClicked: () -> Unit = {},
) {
    // These flags use plain remember, so they last across recompositions but are reset when the
    // composable leaves the composition or the activity is recreated.
    var showAccountDialog by remember { mutableStateOf(false) }
    var showMessagesDialog by remember { mutableStateOf(false) }
    // Back is checked in a fixed order: the account dialog closes first, then the messages dialog.
    // onBackClicked runs only when neither flag is set.
    BackHandler {
        when {
            showAccountDialog -> showAccountDialog = false
            showMessagesDialog -> showMessagesDialog = false
            else -> onBackClicked()
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Only the messages dialog blurs the home layout, by 8dp. The account dialog leaves it
        // sharp, because the blur is keyed to showMessagesDialog alone.
        Box(Modifier
            .fillMaxSize()
            .blur(if (showMessagesDialog) 8.dp else 0.dp)
        ) {
            // deviceMac is handed on as deviceId. The notifications and profile callbacks only
            // raise the local flags and never reach the caller.
            DashboardHomeLayout(
                telegramContact = telegramContact,
                supportContact = supportContact,
                whatsappContact = whatsappContact,
                deviceId = deviceMac,
                appKey = appKey,
                onTypeSelected = onTypeSelected,
                onSettingsClicked = onSettingsClicked,
                onClearCacheClicked = onClearCacheClicked,
                onReloadClicked = onReloadClicked,
                onNotificationsClicked = { showMessagesDialog = true },
                onProfileClicked = { showAccountDialog = true }
            )
        }
        if (showAccountDialog) {
            // Five rows are always present. A blank or null value shows "Not available" or
            // "Unknown"; a null subscriptionStatus becomes "" through orEmpty and then "Unknown".
            // The count rows appear only when their count is above zero, so liveTvCount 120 gives
            // "Live TV / 120 channels" and 0 gives no row.
            val infoRows = buildList {
                add("Device MAC" to deviceMac.ifBlank { "Not available" })
                add("App Key" to appKey.ifBlank { "Not available" })
                add("Subscription Status" to subscriptionStatus.orEmpty().ifBlank { "Unknown" })
                add("Playlist Expiry" to playlistExpiry.orEmpty().ifBlank { "Unknown" })
                add("App Updates" to appUpdates)
                if (liveTvCount > 0) add("Live TV" to "$liveTvCount channels")
                if (movieCount > 0) add("Movies" to "$movieCount titles")
                if (seriesCount > 0) add("Series" to "$seriesCount series")
                if (favoriteCount > 0) add("Favorites" to "$favoriteCount saved")
            }

            // Search and Playlist are always offered. Favorites is offered only when favoriteCount
            // is above zero. Continue needs both a non-empty history and a callback, and it always
            // resumes the first entry of watchHistory as given.
            val actions = buildList {
                if (favoriteCount > 0) add("\u2605 Favorites" to onFavoritesClicked)
                add("\uD83D\uDD0D Search" to onSearchClicked)
                add("\uD83D\uDCFA Playlist" to onPlaylistClicked)
                if (watchHistory.isNotEmpty() && onContinueWatching != null) {
                    add("\u25B6 Continue" to { onContinueWatching(watchHistory.first()) })
                }
            }

            // Each pill dismisses this dialog before its action runs, so navigation happens with
            // showAccountDialog already false.
            InfoModalDialog(
                title = "OBREZA - ACCOUNT",
                info = infoRows,
                actions = actions,
                onDismiss = { showAccountDialog = false }
            )
        }
        if (showMessagesDialog) {
            // The provider dialog is chosen when any message exists, when the announcement is
            // non-blank, or when the status is exactly "Active" or "Trial", compared
            // case-sensitively. With no messages, for example, status "Expired", "active" or null
            // leads to the reminder.
            val hasStructuredMessages = providerMessages.isNotEmpty() || providerMessageText.isNotBlank()
            val hasActiveSubscription = subscriptionStatus == "Active" || subscriptionStatus == "Trial"

            if (hasStructuredMessages || hasActiveSubscription) {
                ProviderMessagesDialog(
                    messages = providerMessages,
                    announcement = providerMessageText,
                    onDismiss = { showMessagesDialog = false }
                )
            } else {
                SubscriptionReminderDialog(
                    accountName = accountName,
                    accountEmail = accountEmail,
                    accountId = accountId,
                    onDismiss = { showMessagesDialog = false }
                )
            }
        }
    }
}

/**
 * Lays out the title, an optional subtitle, a scrolling info list that takes the leftover height,
 * optional wrapped action pills and a Close button that always stays at the bottom.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InfoModalDialog(
    title: String,
    info: List<Pair<String, String>>,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    subtitle: String? = null,
    onDismiss: () -> Unit,
) {
    // The height cap is 86% of the screen height read from the current configuration: on an
    // 800dp-tall screen the card is at most 688dp.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    Dialog(onDismissRequest = onDismiss) {
        // The width is 92% of the window, capped at 460dp: a 400dp window gives 368dp, and any
        // window wider than about 500dp gives 460dp.
        Box(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = (screenHeightDp * 0.86f).dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xF21B1F28))
                .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(22.dp))
        ) {
            // Content column fills the entire Box — no vertical centering
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = KalkiColors.amber,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    textAlign = TextAlign.Center
                )
                // A blank subtitle is treated like a null one, so neither its spacer nor its text
                // is laid out.
                if (subtitle != null && subtitle.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = subtitle,
                        color = KalkiColors.textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp
                    )
                }
                Spacer(Modifier.height(18.dp))

                // Scrollable list weighted to fill remaining space,
                // pinning action buttons and close to the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // In each row the value has no weight, so the Row measures it first at full
                    // width. The label, weighted with fill=false, gets only the width left over
                    // and is ellipsized to one line when it runs out.
                    info.forEach { (label, value) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0x12FFFFFF))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = label,
                                modifier = Modifier.weight(1f, fill = false),
                                color = Color(0xFF94A3B8),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = value,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
                // The pill area appears only when at least one action exists. FlowRow wraps the
                // pills into centred lines, and once they pass 120dp tall that area scrolls on its
                // own, separately from the info list.
                if (actions.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 120.dp)
                            .verticalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        actions.forEach { (label, action) ->
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(Color(0x26FFFFFF))
                                    .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(50))
                                    .clickable {
                                        // onDismiss runs before the action, so the caller's dialog
                                        // flag is cleared even if the action navigates away or
                                        // launches work.
                                        onDismiss()
                                        action()
                                    }
                                    .padding(horizontal = 14.dp, vertical = 7.dp)
                            ) {
                                Text(
                                    text = label,
                                    color = Color.White,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    softWrap = false
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Close is always present, so a dialog with an empty info list and no actions can
                // still be dismissed without back.
                KalkiPillButton(
                    text = "Close",
                    onClick = onDismiss,
                    width = 150.dp
                )
            }
        }
    }
}

// Shown from the notifications button when the provider sent nothing and the subscription is
// neither Active nor Trial: the account it concerns and a prompt to renew.
@Composable
private fun SubscriptionReminderDialog(accountName: String, accountEmail: String, accountId: String, onDismiss: () -> Unit) {
    // Blank account fields are filtered out. If all three are blank the list is empty, and the
    // dialog shows only the subtitle and Close, the weighted list keeping its 56dp minimum.
    InfoModalDialog(
        title = "SUBSCRIPTION REMINDER",
        info = listOf("Account" to accountName, "Email" to accountEmail, "Account ID" to accountId).filter { it.second.isNotBlank() },
        subtitle = "Your subscription is not active. Contact your provider to renew it.",
        onDismiss = onDismiss,
    )
}

/** DASHBOARD: the dashboard over the activity's state, its buttons routed to their screens. */
@Composable
internal fun MainActivity.DashboardRoute() {
    // The history flow is created once inside remember, so recomposition does not open a new DAO
    // query each time. Until its first emission the list is empty, and Continue is not offered
    // yet.
    val history by remember { db.watchHistoryDao().getRecentHistory() }.collectAsState(emptyList())
    // providerData and parsedData are read once per composition. A null providerData yields no
    // messages and an empty announcement through orEmpty.
    val data = providerData.value
    // The Live and movie counts add channels.size over every group of that type, so groups of 10
    // and 25 give 35. A missing type counts as 0 through orEmpty, and favorites count every
    // channel whose isFavorite is set.
    val library = parsedData.value
    // onTypeSelected sets selectedVideoType before pushing GROUPS, so the type is in place when
    // that screen is reached. Clear cache runs clearImageCache on Dispatchers.IO. Reload does
    // nothing when activePlaylistUrl is blank and otherwise calls loadLibrary with forceRefresh
    // set.
    MainDashboardScreen(
        providerMessages = data?.messages.orEmpty(),
        providerMessageText = data?.settings?.announcementMessage.orEmpty(),
        liveTvCount = library[VideoType.LIVE].orEmpty().sumOf { it.channels.size },
        movieCount = library[VideoType.MOVIE].orEmpty().sumOf { it.channels.size },
        seriesCount = library[VideoType.SERIES].orEmpty().sumOf { it.seriesTitleCount() },
        favoriteCount = allChannels.value.count { it.isFavorite },
        watchHistory = history,
        playlistExpiry = accountExpiry.value,
        subscriptionStatus = accountStatus.value,
        appUpdates = appUpdateStatus.value.ifBlank { "Not checked yet" },
        deviceMac = identityState.value?.macAddress.orEmpty(),
        appKey = identityState.value?.deviceKey.orEmpty(),
        onTypeSelected = { selectedVideoType.value = it; MainActivity.navigateTo(screenStack, "GROUPS") },
        onFavoritesClicked = { MainActivity.navigateTo(screenStack, "FAVORITES") },
        onSearchClicked = { MainActivity.navigateTo(screenStack, "SEARCH") },
        onSettingsClicked = { MainActivity.navigateTo(screenStack, "CUSTOMER_SETTINGS") },
        onContinueWatching = { entry ->
            // The library's title for the saved stream, else one made from the history row.
            val channel = allChannels.value.firstOrNull { it.streamUrl == entry.streamUrl }
                ?: Channel(entry.name, entry.logoUrl, entry.streamUrl, entry.groupTitle, videoType = VideoType.valueOf(entry.videoType))
            lifecycleScope.launch {
                // The fallback Channel uses VideoType.valueOf, which throws if the stored
                // videoType is not an exact constant name. Resuming runs in lifecycleScope, so it
                // is cancelled with the activity's lifecycle. It receives the activity's playback
                // state holders to fill for the chosen channel.
                resumePlaybackFromHistory(db, channel, appSettings, this@DashboardRoute, screenStack, stringsFor(appSettings.value.language),
                    playbackOptionsStore, softwareVideoRecovery, selectedChannel, playbackRetryToken, currentEngine, streamOptions, playerDiagnostics,
                    showPlaybackTools, healthyEngineSince, lastHealthyPosition, healthyEngine, activePlaylistUrl, archivePlayback, archivePlaybackUrl,
                    selectedVideoType, seekCommand, pendingSeekPosition, currentPositionMs, durationMs, playbackStatus, playbackErrorMessage,
                    availableAudioTracks, availableSubtitleTracks, availableVideoTracks, selectedVideoTrack, selectedAudioTrack,
                    compatibilityAudioPreference, selectedSubtitleTrack, activeEngineForStream, isPlayerPlaying)
            }
        },
        onPlaylistClicked = { MainActivity.navigateTo(screenStack, "PLAYLIST_LOGIN") },
        onBackClicked = { goBack(screenStack, this) },
        telegramContact = telegramContact.value,
        supportContact = supportContact.value,
        whatsappContact = whatsappContact.value,
        onClearCacheClicked = { lifecycleScope.launch(Dispatchers.IO) { clearImageCache(this@DashboardRoute) } },
        onReloadClicked = { if (activePlaylistUrl.value.isNotBlank()) loadLibrary(activePlaylistUrl.value, "Reload", forceRefresh = true) },
    )
}
