/*
 * Shows the customer settings screen as a grid of category tiles that opens into one scrolling
 * detail page for the chosen category, plus a separate dialog that lists provider messages. The
 * screen never stores settings itself: each option builds a changed copy of the given AppSettings
 * and passes it to onSettings, so a selection only shows once the caller supplies the new value.
 * The selected index drives both layouts: null shows the grid, and back first clears it before
 * calling onBack. A shared FocusRequester is refocused after each page change, and the
 * Troubleshooting entry queues an action that runs only after the PIN dialog confirms.
 */
package com.obreza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.delay

/**
 * List order defines the indices that the detail page's when block switches on, while titles come
 * from this list; moving "Support" to the front would put the Support title over the Playback
 * options.
 */
private val customerSettings = listOf(
    CustomerSetting("Playback", Icons.Outlined.PlayCircleOutline),
    CustomerSetting("Video quality", Icons.Outlined.HighQuality),
    CustomerSetting("Language", Icons.Outlined.Translate),
    CustomerSetting("Audio", Icons.Outlined.GraphicEq),
    CustomerSetting("Subtitles", Icons.Outlined.Subtitles),
    CustomerSetting("Parental controls", Icons.Outlined.Lock),
    CustomerSetting("Account & app", Icons.Outlined.PersonOutline),
    CustomerSetting("Support", Icons.Outlined.HeadsetMic),
    CustomerSetting("Playlist refresh", Icons.Outlined.Autorenew),
)

@Composable
fun CustomerSettingsScreen(
    settings: AppSettings,
    appKey: String,
    deviceId: String,
    subscription: String?,
    subscriptionExpiry: String?,
    telegram: String,
    support: String,
    whatsapp: String,
    version: String,
    onSettings: (AppSettings) -> Unit,
    verifyPin: (String) -> Boolean,
    onPin: (String) -> Unit,
    onAdvanced: () -> Unit,
    onCheckUpdate: () -> Unit,
    onBack: () -> Unit
) {
    // Null means the tile grid is showing, otherwise it is an index into customerSettings;
    // rememberSaveable keeps the open page across configuration changes.
    val selectedIndex = rememberSaveable { mutableStateOf<Int?>(null) }
    val focusedIndex = rememberSaveable { mutableIntStateOf(0) }
    // A non-null value is an action waiting for PIN entry and makes the dialog at the bottom
    // appear; with plain remember the pending action and the typed PIN are lost if the activity is
    // recreated.
    val pinAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pinInput = remember { mutableStateOf("") }
    // Every profile other than TV counts as compact.
    val compact = rememberDeviceProfile() != DeviceProfile.TV
    val focus = remember { FocusRequester() }

    // Enabled only on a detail page, so on the grid the back press falls through to other
    // handlers.
    BackHandler(enabled = selectedIndex.value != null) { selectedIndex.value = null }
    // Keyed on the selected index so it reruns on every page switch; the delay gives the new page
    // time to attach the focus requester, and runCatching drops the exception requestFocus throws
    // if nothing is attached yet.
    LaunchedEffect(selectedIndex.value) {
        delay(150)
        runCatching { focus.requestFocus() }
    }
    // Shared by the frame and the compact header, so both back paths close a detail page before
    // leaving the screen.
    val backFromSettings = { if (selectedIndex.value == null) onBack() else selectedIndex.value = null }

    SettingsPageFrame(compact, backFromSettings) { Column(Modifier.fillMaxSize()) {
        if (compact) KalkiScreenHeader(LocalAppStrings.current.settingsTitle, backFromSettings, compact = true)
        if (selectedIndex.value == null) BoxWithConstraints {
            // Only a portrait compact screen uses the two-column phone layout.
            val phoneLayout = compact && maxHeight > maxWidth
            val designWidth = if (phoneLayout) 700f else if (compact) 1100f else 1480f
            // Dividing a Dp by a Float gives a Dp, so every spacing scales with width: a 350dp
            // portrait phone gives 350 / 700 = 0.5dp, making gaps 20dp and padding 2dp.
            val scale = maxWidth / designWidth
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (phoneLayout) 2 else 4),
                contentPadding = PaddingValues(4f * scale),
                verticalArrangement = Arrangement.spacedBy(40f * scale),
                horizontalArrangement = Arrangement.spacedBy(40f * scale)
            ) {
                // The tile helper returns a lambda that is invoked with the grid item scope and
                // index; it shares focus and selection state with this screen.
                itemsIndexed(customerSettings) { index, setting ->
                    CustomerSettingTile(customerSettings, focusedIndex, selectedIndex, scale.value, focus, pinAction).invoke(this, index)
                }
            }
        } else Column(
            Modifier
                .widthIn(max = 760.dp)
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xD91C2327))
                .verticalScroll(rememberScrollState())
                .padding(if (compact) 16.dp else 24.dp)
        ) {
            // This branch runs only when the index is non-null, and it must stay within the nine
            // entries of customerSettings.
            Text(customerSettings[selectedIndex.value!!].title, color = homeInk, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
            Spacer(Modifier.height(18.dp))
            // Only the first option on a page gets the focus requester.
            var firstItem = 0
            // The counter is a plain local, so it starts at zero on every recomposition and the
            // first option of whichever page is open receives focus.
            when (selectedIndex.value) {
                0 -> {
                    SettingOption("Resume unfinished videos", settings.resumePlayback, firstItem++ == 0, focus) { onSettings(settings.copy(resumePlayback = !settings.resumePlayback)) }
                    SettingOption("Play the next episode automatically", settings.autoPlayNextEpisode, firstItem++ == 0, focus) { onSettings(settings.copy(autoPlayNextEpisode = !settings.autoPlayNextEpisode)) }
                    // FIT and FILL act as a radio pair: clicking sets the mode rather than
                    // toggling it, so clicking the selected one changes nothing.
                    SettingOption("Fit video to screen", settings.defaultAspectRatio == AspectRatioMode.FIT, firstItem++ == 0, focus) { onSettings(settings.copy(defaultAspectRatio = AspectRatioMode.FIT)) }
                    SettingOption("Fill screen", settings.defaultAspectRatio == AspectRatioMode.FILL, firstItem++ == 0, focus) { onSettings(settings.copy(defaultAspectRatio = AspectRatioMode.FILL)) }
                }
                1 -> {
                    VideoQuality.values().forEach { quality -> SettingOption(quality.displayName, settings.videoQuality == quality, firstItem++ == 0, focus) { onSettings(settings.copy(videoQuality = quality)) } }
                    Text("Available picture quality depends on the programme and your connection.", color = homeIcon, fontSize = 12.sp, fontFamily = homeFont, modifier = Modifier.padding(top = 12.dp))
                }
                2 -> AppLanguage.values().forEach { language -> SettingOption(language.displayName, settings.language == language, firstItem++ == 0, focus) { onSettings(settings.copy(language = language)) } }
                // Audio language is stored as a code string; a stored code not in this list leaves
                // every option unmarked.
                3 -> listOf("auto" to "Programme default", "eng" to "English", "hin" to "Hindi", "urd" to "Urdu", "tam" to "Tamil", "tel" to "Telugu", "mal" to "Malayalam", "kan" to "Kannada").forEach { (code, label) -> SettingOption(label, settings.audioLanguage == code, firstItem++ == 0, focus) { onSettings(settings.copy(audioLanguage = code)) } }
                4 -> {
                    SettingOption("Show subtitles when available", settings.subtitlesEnabled, firstItem++ == 0, focus) { onSettings(settings.copy(subtitlesEnabled = !settings.subtitlesEnabled)) }
                    // Sizes are stored in sp, so a stored value other than 28, 34, 40 or 48 shows
                    // no size selected.
                    listOf(28 to "Normal", 34 to "Large", 40 to "Extra large", 48 to "Largest").forEach { (size, label) -> SettingOption(label, settings.subtitleSizeSp == size, firstItem++ == 0, focus) { onSettings(settings.copy(subtitleSizeSp = size)) } }
                }
                5 -> {
                    SettingOption("Lock adult categories", settings.parentalControlEnabled, firstItem++ == 0, focus) { onSettings(settings.copy(parentalControlEnabled = !settings.parentalControlEnabled)) }
                    Spacer(Modifier.height(16.dp))
                    Text("New 4-digit PIN", color = homeIcon, fontSize = 12.sp, fontFamily = homeFont)
                    // Non-digits are dropped and input is capped at four, so pasting "12a345"
                    // leaves "1234".
                    BasicTextField(pinInput.value, { pinInput.value = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth().padding(vertical = 12.dp).background(Color(0xFF30383D)).padding(16.dp), textStyle = TextStyle(color = homeInk, fontSize = 20.sp, fontFamily = homeFont), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), visualTransformation = PasswordVisualTransformation())
                    // Clicks are ignored until exactly four digits are entered; after a save the
                    // field is cleared.
                    SettingOption("Save PIN", false, firstItem++ == 0, focus) { if (pinInput.value.length == 4) { onPin(pinInput.value); pinInput.value = "" } }
                }
                6 -> {
                    // Groups the key in fours for reading, so "ABCDEFGHIJ" shows as "ABCD EFGH
                    // IJ".
                    SettingInfo("App Key", appKey.chunked(4).joinToString(" "))
                    SettingInfo("Subscription", subscription)
                    SettingInfo("Subscription expiry", subscriptionExpiry)
                    SettingInfo("App version", version)
                    SettingInfo("Open source audio", "This app uses libraries from the FFmpeg project. FFmpeg 6.0.1, LGPL 2.1 or later. ffmpeg.org")
                    SettingInfo("Device ID", deviceId)
                    ProviderVpnSettings(deviceId, appKey)
                    SettingOption("Check for app updates", false, firstItem++ == 0, focus, onCheckUpdate)
                    // Only queues onAdvanced; it runs after the PIN dialog confirms.
                    SettingOption("Troubleshooting", false, firstItem++ == 0, focus) { pinAction.value = onAdvanced }
                }
                7 -> {
                    SettingInfo("Telegram", telegram)
                    SettingInfo("Support", support)
                    SettingInfo("Call / WhatsApp", whatsapp)
                    SettingOption("Back to settings", false, firstItem++ == 0, focus) { selectedIndex.value = null }
                }
                8 -> {
                    SettingInfo("Refresh schedule", settings.playlistRefresh.displayName)
                    Text("Saved channels open from this device's cache between refreshes. Home > Reload always downloads the latest playlist.", color = homeIcon, fontSize = 13.sp, fontFamily = homeFont)
                    Spacer(Modifier.height(12.dp))
                    PlaylistRefresh.values().forEach { refresh -> SettingOption(refresh.displayName, settings.playlistRefresh == refresh, firstItem++ == 0, focus) { onSettings(settings.copy(playlistRefresh = refresh)) } }
                }
            }
        }
    } }
    // On confirm the pending action is cleared before it runs, so the dialog closes even if the
    // action navigates; the trailing lambda only clears it.
    pinAction.value?.let { action -> ParentalPinDialog("Settings", verifyPin, { pinAction.value = null; action() }) { pinAction.value = null } }
}

@Composable
private fun SettingOption(text: String, selected: Boolean, requestFocus: Boolean, focus: FocusRequester, onClick: () -> Unit) {
    // Only the option chosen by requestFocus gets the focus requester, and selected options get a
    // different container colour.
    KalkiFocusSurface(onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp).then(if (requestFocus) Modifier.focusRequester(focus) else Modifier), focusScale = 1f, containerColor = if (selected) Color(0xFF3D4549) else Color(0xFF272E32), focusedContainerColor = Color(0xFF50595E)) {
        // A bullet prefix marks the selected option, since the colour change alone is slight.
        _ -> Text((if (selected) "●  " else "") + text, Modifier.padding(horizontal = 18.dp, vertical = 15.dp), color = homeInk, fontSize = 15.sp, fontFamily = homeFont)
    }
}

@Composable
private fun SettingInfo(label: String, value: String?) {
    Text(label, color = homeIcon, fontSize = 12.sp, fontFamily = homeFont)
    // Null and blank values both fall back to "Not available".
    Text(value?.takeIf { it.isNotBlank() } ?: "Not available", color = homeInk, fontSize = 16.sp, fontFamily = homeFont, modifier = Modifier.padding(top = 5.dp, bottom = 18.dp))
}


/**
 * Shows the announcement, then each message's title and body, with a fallback line when both are
 * empty; focus starts on Close.
 */
@Composable
fun ProviderMessagesDialog(
    messages: List<ProviderMessage>,
    announcement: String,
    onDismiss: () -> Unit
) {
    val closeFocus = remember { FocusRequester() }
    // Keyed on Unit so it runs once when the dialog enters composition; the delay lets Close
    // attach its requester first.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { closeFocus.requestFocus() }
    }
    KalkiModalBackdrop(onDismiss, Modifier.fillMaxSize().background(Color(0xCC000000)), Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(0.88f)
                .heightIn(max = 430.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xF21E272B))
                .padding(26.dp)
        ) {
            Text("Service messages", color = homeInk, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
            // A non-filling weight lets the text shrink and scroll within the 430dp height cap so
            // Close stays visible, without stretching the dialog when there is little text.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(vertical = 18.dp)) {
                if (announcement.isNotBlank()) Text(announcement, color = homeInk, fontSize = 15.sp, fontFamily = homeFont)
                messages.forEach { message ->
                    Text(message.title, color = homeInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp))
                    Text(message.message, color = homeInk, fontSize = 15.sp, fontFamily = homeFont)
                }
                // Shown only when there is neither an announcement nor any message.
                if (messages.isEmpty() && announcement.isBlank()) Text("No new messages from your provider.", color = homeIcon, fontSize = 15.sp, fontFamily = homeFont)
            }
            KalkiPillButton("Close", onDismiss, Modifier.align(Alignment.CenterHorizontally).focusRequester(closeFocus))
        }
    }
}
