/*
 * Defines a fixed catalogue of setting entries, each pairing a display label with a Material
 * outlined icon so that every entry can be drawn from the same two fields. The entries carry no
 * behaviour of their own, so any code that acts on a choice has to branch on the entry itself.
 * Declaration order is the order that values() returns and that each ordinal reflects.
 */
package com.obreza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SortByAlpha
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Both properties are set once per entry and cannot change, so each label and icon is fixed for
 * the life of the process.
 */
enum class ReferenceSetting(
    val label: String,
    val icon: ImageVector,
) {
    /**
     * Moving, inserting or removing an entry changes the ordinals and values() order of every
     * entry after it.
     */
    ADD("Add Playlist", Icons.Outlined.PlaylistAdd),
    PARENTAL("Parental Control", Icons.Outlined.Lock),
    PLAYLIST("Change Playlist", Icons.Outlined.List),
    LANGUAGE("Change Language", Icons.Outlined.Translate),
    LAYOUT("Change Layout", Icons.Outlined.GridView),
    /**
     * These three entries share one icon, so only the entry or its label tells them apart.
     */
    HIDE_LIVE("Hide Live Category", Icons.Outlined.VisibilityOff),
    HIDE_MOVIES("Hide VOD Category", Icons.Outlined.VisibilityOff),
    HIDE_SERIES("Hide Series Category", Icons.Outlined.VisibilityOff),
    /**
     * The three clearing entries also share one icon, distinguished only by label.
     */
    CLEAR_LIVE("Clear History Channels", Icons.Outlined.DeleteSweep),
    CLEAR_MOVIES("Clear History Movies", Icons.Outlined.DeleteSweep),
    CLEAR_SERIES("Clear History Series", Icons.Outlined.DeleteSweep),
    SORT("Live Sort", Icons.Outlined.SortByAlpha),
    /**
     * FORMAT and MAG use the same icon as each other.
     */
    FORMAT("Live Stream Format", Icons.Outlined.LiveTv),
    PLAYER("Change Player", Icons.Outlined.PlayCircleOutline),
    EXTERNAL("External Player", Icons.Outlined.OpenInNew),
    AUTOMATIC("Automatic", Icons.Outlined.Autorenew),
    CLOCK("Time Format", Icons.Outlined.Schedule),
    SUBTITLES("Subtitle Settings", Icons.Outlined.Subtitles),
    DEVICE("Select Device Type", Icons.Outlined.Devices),
    UPDATE("Update Now", Icons.Outlined.SystemUpdate),
    /**
     * PARENTAL_SWITCH is a separate entry from PARENTAL and uses a different lock icon.
     */
    PARENTAL_SWITCH("Parental Control ON/OFF", Icons.Outlined.LockOpen),
    MAG("MAG Portal", Icons.Outlined.LiveTv),
    LOGOUT("Log out", Icons.Outlined.ExitToApp),
}
