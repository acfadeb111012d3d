/*
 * Renders the settings as a row of tabs above a lazy column whose contents depend on two states:
 * the selected tab and the open menu action. With no action open, the column lists the tab's menu
 * sections, followed by the playlists on the playlists tab or the image cache row on the
 * maintenance tab. An open action replaces that list with hidden-category toggles or option rows.
 * Option rows reuse referenceChoices through the ReferenceSetting the action maps to. A separate
 * PIN step counter drives two PIN dialogs drawn after the frame.
 */
package com.obreza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tabs of playlists, playback and engine, device and storage. A menu entry does what the TV tile of
 * the same name does; its option list opens in place of the tab's menu, and Back closes it first.
 * Changes go through onSettingsChanged.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    playlists: List<PlaylistEntity>,
    categories: (VideoType) -> List<ChannelCategory>,
    onSettingsChanged: (AppSettings) -> Unit,
    onSelectPlaylist: (PlaylistEntity) -> Unit,
    onDeletePlaylist: (PlaylistEntity) -> Unit,
    onClearImageCache: () -> Unit,
    onClearHistory: (VideoType) -> Unit,
    verifyPin: (String) -> Boolean,
    onPin: (String) -> Unit,
    onUpdate: () -> Unit,
    onCustomerLogin: () -> Unit,
    onBack: () -> Unit,
) {
    val strings = LocalAppStrings.current
    // compact is true for every device profile except TV. It goes to the frame and to the section
    // cards, where it narrows the vertical padding.
    val compact = rememberDeviceProfile() != DeviceProfile.TV
    // rememberSaveable lets the tab survive configuration changes and process recreation. The open
    // action and the PIN step are only remembered, so they reset.
    val selectedTab = rememberSaveable { mutableStateOf<SettingsTab?>(SettingsTab.PLAYLISTS) }
    val selectedAction = remember { mutableStateOf<SettingsMenuAction?>(null) }
    // Parental control: 1 while the PIN is asked, 2 while a new one is taken.
    val pinStep = remember { mutableIntStateOf(0) }
    // The fallback keeps tab non-null for the tab row and the menu.
    val tab = selectedTab.value ?: SettingsTab.PLAYLISTS
    // Enabled only while an action is open, so system Back first closes the option list. Otherwise
    // Back passes on to other handlers.
    BackHandler(selectedAction.value != null) { selectedAction.value = null }
    // The frame's back callback keeps the same order: close the open action if there is one,
    // otherwise leave the screen.
    SettingsPageFrame(compact, { if (selectedAction.value != null) selectedAction.value = null else onBack() }) {
        Column(Modifier.fillMaxSize()) {
            val tabs = SettingsTab.entries
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(tabs.size, SettingsItemKey({ it.name }, tabs), SettingsItemContentType(SettingsItemDefaultContentType, tabs)) {
                    // The tab callback builds a select action for the chosen tab and runs it at
                    // once, handing it both the action state and the tab state.
                    settingsTabItem(tabs[it], tab, strings) { chosen -> SettingsScreenTabSelectAction(chosen, selectedAction, selectedTab)() }
                }
            }
            Spacer(Modifier.height(16.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The branch is picked from the open action on each recomposition. Any action
                // other than the hide actions opens the option rows of the TV setting it maps to;
                // picking one saves at once but leaves the list open.
                when (val action = selectedAction.value) {
                    SettingsMenuAction.HIDE_LIVE, SettingsMenuAction.HIDE_VOD, SettingsMenuAction.HIDE_SERIES -> {
                        val type = hiddenType(action)
                        val list = categories(type)
                        // Category rows are keyed by name, and the key cast expects every item to
                        // be a ChannelCategory.
                        items(list.size, SettingsContentCategoryKey({ (it as ChannelCategory).name }, list), SettingsContentCategoryType(SettingsContentNullContentType, list)) {
                            SettingsContentCategoryItem(list, settings, type, onSettingsChanged)(this, it)
                        }
                    }
                    null -> {
                        // Sections are rebuilt from the current settings, so each subtitle shows
                        // the value that was just saved.
                        val sections = settingsSections(tab, settings)
                        items(sections.size, SettingsMenuSectionKey({ (it as SettingsMenuSectionData).title }, sections), SettingsMenuSectionType(SettingsMenuNullContentType, sections)) {
                            SettingsMenuSectionItem(sections, compact) { chosen ->
                                // Actions without a tab run at once, parental control asks for the PIN, the others open their options.
                                when (chosen) {
                                    SettingsMenuAction.ADD_PLAYLIST -> onCustomerLogin()
                                    SettingsMenuAction.UPDATE_NOW -> onUpdate()
                                    // Parental control opens no option list. It starts the
                                    // two-step PIN dialogs below.
                                    SettingsMenuAction.PARENTAL_CONTROL -> pinStep.intValue = 1
                                    else -> if (chosen.tab == null) onClearHistory(clearedType(chosen)) else selectedAction.value = chosen
                                }
                            }.invoke(this, it)
                        }
                        // Playlists appear only on the PLAYLISTS tab, keyed by id, below the Add
                        // playlist section.
                        if (tab == SettingsTab.PLAYLISTS) items(playlists.size, SettingsContentItemKey({ (it as PlaylistEntity).id }, playlists), SettingsContentItemType(SettingsContentNullContentType, playlists)) {
                            SettingsContentPlaylistItem(playlists, onSelectPlaylist, onDeletePlaylist)(this, it)
                        }
                        // The cache row appears only on the MAINTENANCE tab, after its sections.
                        // The button calls onClearImageCache directly.
                        if (tab == SettingsTab.MAINTENANCE) item {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("Image and logo cache", Modifier.weight(1f), color = homeInk, fontFamily = homeFont)
                                Button(onClearImageCache, content = SettingsScreenLabels.clearLabel)
                            }
                        }
                    }
                    else -> referenceChoices(referenceSetting(action), settings)?.let { choice -> choices(choice.options, choice.selected) { onSettingsChanged(choice.apply(it)) } }
                }
            }
        }
    }
    // As on the TV tile, the PIN opens the page that takes a new PIN through the same dialog.
    when (pinStep.intValue) {
        // Step 1 checks the existing PIN. Success moves to step 2, and dismissal resets to 0.
        1 -> ParentalPinDialog("Parental control", verifyPin, { pinStep.intValue = 2 }, { pinStep.intValue = 0 })
        // Step 2 accepts any entry, saves it through onPin, and returns to 0 either way.
        2 -> ParentalPinDialog("Parental control", { onPin(it); true }, { pinStep.intValue = 0 }, { pinStep.intValue = 0 })
    }
}

/**
 * Called only from the hide branch. HIDE_SERIES and every other action fall to SERIES.
 */
private fun hiddenType(action: SettingsMenuAction) = when (action) {
    SettingsMenuAction.HIDE_LIVE -> VideoType.LIVE
    SettingsMenuAction.HIDE_VOD -> VideoType.MOVIE
    else -> VideoType.SERIES
}

/** The TV tile of the same name, whose options a choice action offers. */
private fun referenceSetting(action: SettingsMenuAction) = when (action) {
    // Actions whose names differ from their TV tile are mapped explicitly; the rest are looked up
    // by the same name, so PLAYER maps to ReferenceSetting.PLAYER. valueOf throws
    // IllegalArgumentException for a name that ReferenceSetting lacks.
    SettingsMenuAction.LIVE_SORT -> ReferenceSetting.SORT
    SettingsMenuAction.STREAM_FORMAT -> ReferenceSetting.FORMAT
    SettingsMenuAction.EXTERNAL_PLAYER -> ReferenceSetting.EXTERNAL
    SettingsMenuAction.TIME_FORMAT -> ReferenceSetting.CLOCK
    SettingsMenuAction.DEVICE_TYPE -> ReferenceSetting.DEVICE
    else -> ReferenceSetting.valueOf(action.name)
}

/**
 * Called for every chosen action whose tab is null. Anything other than the live and movie clears
 * falls to SERIES.
 */
private fun clearedType(action: SettingsMenuAction) = when (action) {
    SettingsMenuAction.CLEAR_LIVE -> VideoType.LIVE
    SettingsMenuAction.CLEAR_MOVIES -> VideoType.MOVIE
    else -> VideoType.SERIES
}

/**
 * Builds the menu sections for one tab. Subtitles carry each setting's current display value, so
 * this list is rebuilt from settings on every pass. MAINTENANCE falls to the else branch, which
 * holds the content, hidden-category and watch-history sections.
 */
private fun settingsSections(tab: SettingsTab, settings: AppSettings): List<SettingsMenuSectionData> = when (tab) {
    SettingsTab.PLAYLISTS -> listOf(
        SettingsMenuSectionData("Playlists", "📋", Color(0xFF4C8DF6), listOf(
            SettingsMenuItem(ReferenceSetting.ADD.icon, "Add playlist", SettingsMenuAction.ADD_PLAYLIST),
        ))
    )
    // The subtitle uses the same OFF/ON labels that onOff offers, so the menu value matches the
    // option list.
    SettingsTab.PLAYER -> listOf(
        SettingsMenuSectionData("Playback", "▶", Color(0xFF4C8DF6), listOf(
            SettingsMenuItem(Icons.Outlined.PlayCircleOutline, "Player engine", SettingsMenuAction.PLAYER, settings.playerEngine.displayName),
            SettingsMenuItem(Icons.Outlined.LiveTv, "Live stream format", SettingsMenuAction.STREAM_FORMAT, settings.streamFormat.displayName),
            SettingsMenuItem(ReferenceSetting.EXTERNAL.icon, "External player", SettingsMenuAction.EXTERNAL_PLAYER, settings.externalPlayer.displayName),
            SettingsMenuItem(ReferenceSetting.SUBTITLES.icon, "Subtitles", SettingsMenuAction.SUBTITLES, if (settings.subtitlesEnabled) "ON" else "OFF"),
        ))
    )
    // Update now has no subtitle, and the click handler runs it at once.
    SettingsTab.DEVICE_INFO -> listOf(
        SettingsMenuSectionData("Device", "📱", Color(0xFF39B37B), listOf(
            SettingsMenuItem(Icons.Outlined.Translate, "Language", SettingsMenuAction.LANGUAGE, settings.language.displayName),
            SettingsMenuItem(ReferenceSetting.CLOCK.icon, "Time format", SettingsMenuAction.TIME_FORMAT, settings.clockFormat.displayName),
            SettingsMenuItem(ReferenceSetting.DEVICE.icon, "Device type", SettingsMenuAction.DEVICE_TYPE, settings.deviceMode.displayName),
            SettingsMenuItem(ReferenceSetting.UPDATE.icon, "Update now", SettingsMenuAction.UPDATE_NOW),
        ))
    )
    else -> listOf(
        SettingsMenuSectionData("Content", "🔒", Color(0xFF39B37B), listOf(
            SettingsMenuItem(ReferenceSetting.PARENTAL.icon, "Parental control", SettingsMenuAction.PARENTAL_CONTROL),
            SettingsMenuItem(ReferenceSetting.LAYOUT.icon, "Layout", SettingsMenuAction.LAYOUT, settings.contentLayout.displayName),
            SettingsMenuItem(ReferenceSetting.SORT.icon, "Live sort", SettingsMenuAction.LIVE_SORT, settings.contentSort.displayName),
            SettingsMenuItem(ReferenceSetting.AUTOMATIC.icon, "Automatic playlist refresh", SettingsMenuAction.AUTOMATIC, settings.playlistRefresh.displayName),
        )),
        SettingsMenuSectionData("Hidden categories", "🙈", Color(0xFFB38B39), listOf(
            SettingsMenuItem(Icons.Outlined.VisibilityOff, "Hide live categories", SettingsMenuAction.HIDE_LIVE),
            SettingsMenuItem(Icons.Outlined.VisibilityOff, "Hide movie categories", SettingsMenuAction.HIDE_VOD),
            SettingsMenuItem(Icons.Outlined.VisibilityOff, "Hide series categories", SettingsMenuAction.HIDE_SERIES),
        )),
        SettingsMenuSectionData("Watch history", "🧹", Color(0xFFD9534F), listOf(
            SettingsMenuItem(Icons.Outlined.DeleteSweep, "Clear history channels", SettingsMenuAction.CLEAR_LIVE),
            SettingsMenuItem(Icons.Outlined.DeleteSweep, "Clear history movies", SettingsMenuAction.CLEAR_MOVIES),
            SettingsMenuItem(Icons.Outlined.DeleteSweep, "Clear history series", SettingsMenuAction.CLEAR_SERIES),
        )),
    )
}

/**
 * Rows have no key beyond their position. The row at selected shows the Selected label and the
 * others an empty one. Tapping a row passes its index to onSelect.
 */
private fun LazyListScope.choices(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    items(labels.size) { index ->
        SettingToggleRow(labels[index], index == selected, "Selected", "", { onSelect(index) })
    }
}

/**
 * Both this when and settingsTabIcon are exhaustive expressions over the four tabs, so a new tab
 * fails to compile until both handle it.
 */
internal fun SettingsTab.localizedTitle(strings: AppStrings): String = when (this) {
    SettingsTab.PLAYLISTS -> strings.playlists
    SettingsTab.PLAYER -> strings.playbackEngine
    SettingsTab.DEVICE_INFO -> strings.devicePortal
    SettingsTab.MAINTENANCE -> strings.storageCache
}

internal fun settingsTabIcon(tab: SettingsTab): ImageVector = when (tab) {
    SettingsTab.PLAYLISTS -> Icons.Outlined.List
    SettingsTab.PLAYER -> Icons.Outlined.PlayCircleOutline
    SettingsTab.DEVICE_INFO -> Icons.Outlined.Devices
    SettingsTab.MAINTENANCE -> Icons.Outlined.DeleteSweep
}

/**
 * Used for option rows. The title takes the remaining width, and the right-hand text is
 * checkedLabel or uncheckedLabel.
 */
@Composable
fun SettingToggleRow(title: String, checked: Boolean, checkedLabel: String, uncheckedLabel: String, onToggle: () -> Unit) {
    KalkiFocusSurface(onToggle, Modifier.fillMaxWidth(), focusScale = 1f) { _ ->
        Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = homeInk, fontSize = 15.sp, fontFamily = homeFont)
            Text(if (checked) checkedLabel else uncheckedLabel, color = homeIcon, fontSize = 13.sp, fontFamily = homeFont)
        }
    }
}

/**
 * Shows the section title with its emoji and accent color, then one focusable row per item.
 * Clicking a row hands its action to onSelect.
 */
@Composable
fun SettingsMenuSectionCard(section: SettingsMenuSectionData, isMobile: Boolean, onSelect: (SettingsMenuAction) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = if (isMobile) 4.dp else 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${section.icon}  ${section.title}", color = section.accentColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
        section.items.forEach { item ->
            KalkiFocusSurface({ onSelect(item.action) }, Modifier.fillMaxWidth(), focusScale = 1f) { _ ->
                Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(item.icon, null, Modifier.padding(end = 12.dp).size(22.dp), tint = homeIcon)
                    Text(item.label, Modifier.weight(1f), color = homeInk, fontSize = 15.sp, fontFamily = homeFont)
                    // The value text appears only when the item has a subtitle, so action entries
                    // show just icon and label.
                    item.subtitle?.let { Text(it, color = homeIcon, fontSize = 13.sp, fontFamily = homeFont) }
                }
            }
        }
    }
}
