/*
 * Builds the TV settings home as a four-column grid of ReferenceSetting tiles, plus the pages that
 * open over it. Three remembered states tie these together: lastState holds the index of the last
 * clicked tile, pinGateState the setting waiting behind the PIN dialog, and activeState the
 * setting whose page is open. ReplicatedSettingsTileAction writes these states on click, and
 * ReplicatedSettingsScreen reads them to choose which page to compose. referenceChoices maps each
 * selectable setting to its option labels, its current index and a function that returns an
 * updated AppSettings copy. Changes leave through onSettingsChanged and the other callbacks rather
 * than by mutating the settings passed in.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.focus.focusRequester
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The TV settings home: a grid of ReferenceSetting tiles. A tile opens its page (a choice list,
 * hidden categories, playlists or the MAG portal form) over the grid, runs its action, or first
 * asks for the PIN.
 */
@Composable
fun ReplicatedSettingsScreen(
    settings: AppSettings,
    playlists: List<PlaylistEntity>,
    categories: (VideoType) -> List<ChannelCategory>,
    verifyPin: (String) -> Boolean,
    onPin: (String) -> Unit,
    onSettingsChanged: (AppSettings) -> Unit,
    onSelectPlaylist: (PlaylistEntity) -> Unit,
    onDeletePlaylist: (PlaylistEntity) -> Unit,
    onClearHistory: (VideoType) -> Unit,
    onUpdate: () -> Unit,
    onCustomerLogin: () -> Unit,
    onMag: (MagProfile) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    // The tiles follow the enum's declaration order, and the index stored in lastState is a
    // position in this list.
    val kinds = ReferenceSetting.entries
    // Starts at 0, so the first tile holds menuFocus until another tile is clicked.
    val lastState = remember { mutableIntStateOf(0) }
    val activeState = remember { mutableStateOf<ReferenceSetting?>(null) }
    val pinGateState = remember { mutableStateOf<ReferenceSetting?>(null) }
    // Holds the playlist awaiting confirmation of removal. While it is set, the playlists page
    // shows the Remove/Cancel choice instead of the list.
    val removal = remember { mutableStateOf<PlaylistEntity?>(null) }
    val menuFocus = remember { FocusRequester() }
    // Closing a page only clears activeState. lastState is kept, so the tile that opened the page
    // still holds menuFocus.
    val close = { activeState.value = null }
    // Requested once on entry, on the tile at lastState (0 at first). A failure, such as the
    // requester not yet being attached, is swallowed.
    LaunchedEffect(Unit) { runCatching { menuFocus.requestFocus() } }
    SettingsPageFrame(false, onBack) {
        LazyVerticalGrid(GridCells.Fixed(4), contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Items are keyed by enum name, which is unique for each entry.
            items(kinds.size, ItemsIndexedKey({ _, item -> (item as ReferenceSetting).name }, kinds), null, ItemsIndexedContentType(kinds)) {
                // u = 0.75 scales every tile: height 155 × 0.75 = 116.25 dp, icon 44 × 0.75 = 33
                // dp, label 22 × 0.75 = 16.5 sp.
                ReferenceSettingTile(kinds, lastState, onUpdate, onCustomerLogin, activeState, 0.75f, menuFocus, pinGateState, settings)(this, it)
            }
        }
    }
    // The PIN dialog is composed whether or not a page is open. A verified PIN moves the gated
    // setting into activeState; dismissing only clears the gate, so no page opens.
    pinGateState.value?.let { gated ->
        ParentalPinDialog(gated.label, verifyPin, { pinGateState.value = null; activeState.value = gated }, { pinGateState.value = null })
    }
    // With no page open the function ends here, after the grid and any PIN dialog.
    val kind = activeState.value ?: return
    // Only the hide and clear entries read hiddenType. Every other kind also falls to SERIES, but
    // its branch below never uses the value.
    val hiddenType = when (kind) {
        ReferenceSetting.HIDE_LIVE, ReferenceSetting.CLEAR_LIVE -> VideoType.LIVE
        ReferenceSetting.HIDE_MOVIES, ReferenceSetting.CLEAR_MOVIES -> VideoType.MOVIE
        else -> VideoType.SERIES
    }
    when (kind) {
        // A new PIN is taken through the same four-digit dialog; every entry is accepted and saved.
        ReferenceSetting.PARENTAL -> ParentalPinDialog(kind.label, { onPin(it); true }, close, close)
        // Logout and the clear entries run once as effects keyed on kind, not as side effects of
        // composition, and they close their own page.
        ReferenceSetting.LOGOUT -> LaunchedEffect(kind) { close(); onLogout() }
        // Submitting forwards the profile and then closes. Cancel and outside dismissal only
        // close.
        ReferenceSetting.MAG -> MagPortalDialog({ onMag(it); close() }, close)
        ReferenceSetting.CLEAR_LIVE, ReferenceSetting.CLEAR_MOVIES, ReferenceSetting.CLEAR_SERIES ->
            LaunchedEffect(kind) { onClearHistory(hiddenType); close() }
        ReferenceSetting.HIDE_LIVE, ReferenceSetting.HIDE_MOVIES, ReferenceSetting.HIDE_SERIES -> ReferenceListDialog(kind.label, close) { focus ->
            val list = categories(hiddenType)
            items(list.size, ReferenceHiddenCategoriesKeyFunction({ _, c -> c.name }, list), ReferenceHiddenCategoriesContentTypeFunction(list)) {
                // The row callback gets a set of names. withHiddenCategories stores that set for
                // this type in a settings copy, which then goes out through onSettingsChanged.
                ReferenceHiddenCategoriesItemContent(list, settings.hiddenCategories(hiddenType), focus) { names -> onSettingsChanged(settings.withHiddenCategories(hiddenType, names)) }(this, it)
            }
        }
        // A pending removal replaces the list with a confirmation whose default is Cancel (index
        // 1). Choosing 0 deletes the playlist. Any choice or a dismissal clears the pending
        // playlist, which brings the list back.
        ReferenceSetting.PLAYLIST -> removal.value?.let { pending ->
            ReferenceChoice("${pending.name}?", listOf("Remove", "Cancel"), 1, { if (it == 0) onDeletePlaylist(pending); removal.value = null }, { removal.value = null })
        } ?: ReferenceListDialog(kind.label, close) { focus ->
            items(playlists.size, ReferencePlaylistsKeyFunction({ _, p -> p.id }, playlists), ReferencePlaylistsContentTypeFunction(playlists)) { i ->
                val p = playlists[i]
                // Only the first playlist row attaches the dialog's requester, so focus starts at
                // the top. A row shows the check when its playlist is active.
                ReferenceOption(p.name, p.isActive, if (i == 0) Modifier.focusRequester(focus) else Modifier, ReferencePlaylistsSelectAction(onSelectPlaylist, p, close))
                // Each playlist also gets a second row, and that row only stages the playlist in
                // removal.
                ReferenceOption("Remove ${p.name}", false, onClick = ReferencePlaylistsRemoveAction(p, removal))
            }
        }
        else -> referenceChoices(kind, settings)?.let { choice ->
            ReferenceChoice(kind.label, choice.options, choice.selected, { onSettingsChanged(choice.apply(it)); close() }, close)
        }
    }
}

/**
 * The MAG portal's page: its URL, and the login and password where the portal asks for them;
 * addMagPlaylist puts in the device's MAC.
 */
@Composable
private fun MagPortalDialog(onSubmit: (MagProfile) -> Unit, onDismiss: () -> Unit) {
    // The fields start empty in remembered state. The dialog leaves composition when its page
    // closes, so reopening it starts blank again.
    val url = remember { mutableStateOf("") }
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Save stays disabled until the URL has non-blank text, while login and password may stay
    // empty. The second MagProfile field is always passed as an empty string here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSubmit(MagProfile(url.value, "", login.value, password.value)) }, enabled = url.value.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(ReferenceSetting.MAG.label) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(url.value, { url.value = it }, label = { Text("Portal URL") }, singleLine = true)
                OutlinedTextField(login.value, { login.value = it }, label = { Text("Login (optional)") }, singleLine = true)
                OutlinedTextField(password.value, { password.value = it }, label = { Text("Password (optional)") }, singleLine = true)
            }
        }
    )
}

/** The options a setting's page offers, the one chosen now, and the settings with option i. */
internal class ReferenceChoices(val options: List<String>, val selected: Int, val apply: (Int) -> AppSettings)

/**
 * Labels follow the order of entries, and the selected index is the current value's ordinal. These
 * line up because each caller passes the enum's full entries list. With entries A, B, C and
 * current B, selected is 1 and apply(2) sets C.
 */
private fun <E : Enum<E>> choices(entries: List<E>, label: (E) -> String, current: E, set: (E) -> AppSettings) =
    ReferenceChoices(entries.map(label), current.ordinal) { set(entries[it]) }

/**
 * OFF is index 0 and ON is index 1. current = true selects 1; apply(1) sets true, and any other
 * index sets false.
 */
private fun onOff(current: Boolean, set: (Boolean) -> AppSettings) =
    ReferenceChoices(listOf("OFF", "ON"), if (current) 1 else 0) { set(it == 1) }

/**
 * Returns null for settings without an option list. Tile content then omits the value line, and
 * the screen opens no choice page.
 */
internal fun referenceChoices(kind: ReferenceSetting, s: AppSettings): ReferenceChoices? = when (kind) {
    ReferenceSetting.LANGUAGE -> choices(AppLanguage.entries, { it.displayName }, s.language) { s.copy(language = it) }
    ReferenceSetting.LAYOUT -> choices(ContentLayout.entries, { it.displayName }, s.contentLayout) { s.copy(contentLayout = it) }
    ReferenceSetting.SORT -> choices(ContentSort.entries, { it.displayName }, s.contentSort) { s.copy(contentSort = it) }
    ReferenceSetting.FORMAT -> choices(StreamOutputFormat.entries, { it.displayName }, s.streamFormat) { s.copy(streamFormat = it) }
    ReferenceSetting.PLAYER -> choices(PlayerEngine.entries, { it.displayName }, s.playerEngine) { s.copy(playerEngine = it) }
    ReferenceSetting.EXTERNAL -> choices(ExternalPlayerMode.entries, { it.displayName }, s.externalPlayer) { s.copy(externalPlayer = it) }
    ReferenceSetting.AUTOMATIC -> choices(PlaylistRefresh.entries, { it.displayName }, s.playlistRefresh) { s.copy(playlistRefresh = it) }
    ReferenceSetting.CLOCK -> choices(ClockFormat.entries, { it.displayName }, s.clockFormat) { s.copy(clockFormat = it) }
    ReferenceSetting.DEVICE -> choices(DeviceMode.entries, { it.displayName }, s.deviceMode) { s.copy(deviceMode = it) }
    ReferenceSetting.SUBTITLES -> onOff(s.subtitlesEnabled) { s.copy(subtitlesEnabled = it) }
    ReferenceSetting.PARENTAL_SWITCH -> onOff(s.parentalControlEnabled) { s.copy(parentalControlEnabled = it) }
    else -> null
}

/**
 * A tile's click: it is remembered as the focused tile; UPDATE checks for an update, ADD goes to the
 * login, the parental entries wait for the PIN, the others open their page (LOGOUT signs out).
 */
fun ReplicatedSettingsTileAction(
    index: Int,
    kind: ReferenceSetting,
    onUpdate: () -> Unit,
    onCustomerLogin: () -> Unit,
    lastState: MutableIntState,
    pinGateState: MutableState<ReferenceSetting?>,
    activeState: MutableState<ReferenceSetting?>,
): () -> Unit = {
    lastState.intValue = index
    when (kind) {
        // Both run at once; neither touches activeState or pinGateState, so no page opens.
        ReferenceSetting.UPDATE -> onUpdate()
        ReferenceSetting.ADD -> onCustomerLogin()
        // Both parental entries wait for the PIN and reach activeState only after it is verified.
        ReferenceSetting.PARENTAL, ReferenceSetting.PARENTAL_SWITCH -> pinGateState.value = kind
        else -> activeState.value = kind
    }
}

/**
 * Used as the tile's accessibility content description.
 */
fun ReplicatedSettingsTileLabel(kind: ReferenceSetting): String = kind.label

/** A tile's icon, label and, where the setting has one, its current value; sizes scale with u. */
fun ReplicatedSettingsTileContent(u: Float, kind: ReferenceSetting, settings: AppSettings): @Composable BoxScope.(Boolean) -> Unit = {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Icon(kind.icon, null, Modifier.size((44f * u).dp), tint = homeIcon)
        Text(kind.label, color = homeInk, fontSize = (22f * u).sp, fontFamily = homeFont)
        // The value line appears only for settings that have choices. With subtitles disabled, the
        // SUBTITLES tile shows OFF under its label.
        referenceChoices(kind, settings)?.let { Text(it.options[it.selected], color = homeIcon, fontSize = (17f * u).sp, fontFamily = homeFont) }
    }
}
