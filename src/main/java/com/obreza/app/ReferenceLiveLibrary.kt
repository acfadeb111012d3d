/*
 * Lays out the TV library pages, one for live channels and one for movies or series, as
 * fixed-column lazy grids under a shared header and pill row. Both public entry points look up the
 * tile whose stream URL equals scrollToChannelUrl and pass its index to ReferenceLibraryFrame. The
 * frame scrolls the grid to that index, so the tile that attaches firstTileFocus is composed. Tile
 * sizes come from the stage unit u that ReferenceStage supplies. ReferencePoster builds a poster
 * tile from a channel's TMDB poster path, or from its logo URL when the poster path is null.
 */
package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp

/**
 * TV live library: the reference stage with a grid of 4 live tiles a row. The tile of the last
 * opened channel (scrollToChannelUrl) is scrolled to and holds firstTileFocus, else the first.
 */
@Composable
fun ReferenceLiveLibrary(
    title: String,
    channels: List<Channel>,
    firstTileFocus: FocusRequester,
    onChannelSelected: (Channel) -> Unit,
    onSearchClicked: () -> Unit,
    onBackClicked: () -> Unit,
    scrollToChannelUrl: String?
) {
    // indexOfFirst gives -1 when no channel's streamUrl equals scrollToChannelUrl, and
    // coerceAtLeast turns that into 0, so the first tile takes focus. A match at position 9 stays
    // 9.
    val selectedIndex = channels.indexOfFirst { it.streamUrl == scrollToChannelUrl }.coerceAtLeast(0)
    // Four columns. Passing null for both filter arguments leaves the filter pill out of this
    // page.
    ReferenceLibraryFrame(title, channels, selectedIndex, 4, onSearchClicked, onBackClicked, null, null) { u ->
        items(channels.size, ReferenceLiveItemKey({ i, c -> "${c.id}:$i" }, channels), contentType = ReferenceLiveItemContentType(channels)) { i ->
            val channel = channels[i]
            // The click lambda is cached per callback and channel, so the tile does not get a new
            // one on each recomposition.
            val onClick = remember(onChannelSelected, channel) { ReferenceLiveChannelClick(onChannelSelected, channel) }
            // Tile height is 164 units of u, so u = 0.5 gives 82 dp. Only the tile at
            // selectedIndex attaches firstTileFocus, so a focus request lands on the last-opened
            // channel or, failing a match, on the first tile.
            ReferenceTile(onClick, Modifier.height(u * 164f).then(if (i == selectedIndex) Modifier.focusRequester(firstTileFocus) else Modifier), u = u.value) { focused ->
                ReferenceLiveTileContent(u, channel)(this, focused)
            }
        }
    }
}

/**
 * TV movie and series library: posters 6 a row, with search and filter pills.
 */
@Composable
fun MovieLibraryLayout(
    title: String,
    channels: List<Channel>,
    filterLabel: String,
    firstTileFocus: FocusRequester,
    onChannelSelected: (Channel) -> Unit,
    onSearchClicked: () -> Unit,
    onFilterClicked: () -> Unit,
    onBackClicked: () -> Unit,
    scrollToChannelUrl: String?
) {
    // Same lookup as the live page: when no stream URL matches, the index falls back to 0.
    val selectedIndex = channels.indexOfFirst { it.streamUrl == scrollToChannelUrl }.coerceAtLeast(0)
    // Six columns. The filter pill is shown here because both its label and its callback are
    // non-null.
    ReferenceLibraryFrame(title, channels, selectedIndex, 6, onSearchClicked, onBackClicked, filterLabel, onFilterClicked) { u ->
        items(channels.size, MovieLibraryItemKey({ i, c -> "${c.id}:$i" }, channels), contentType = MovieLibraryItemContentType(channels)) { i ->
            MovieLibraryItemContent(channels, u, selectedIndex, firstTileFocus, onChannelSelected)(this, i)
        }
    }
}

/**
 * Shared by both library pages. It draws the header, the search pill and the optional filter pill,
 * then either an empty-category message or the grid. The caller's block adds the grid items and
 * receives the unit u.
 */
@Composable
private fun ReferenceLibraryFrame(
    title: String,
    channels: List<Channel>,
    selectedIndex: Int,
    columns: Int,
    onSearchClicked: () -> Unit,
    onBackClicked: () -> Unit,
    filterLabel: String?,
    onFilterClicked: (() -> Unit)?,
    content: LazyGridScope.(Dp) -> Unit
) {
    // The grid state is owned here so that the effect below can scroll the grid the caller fills.
    val grid = rememberLazyGridState()
    // Brings the remembered tile into view so its focus requester is attached.
    LaunchedEffect(selectedIndex, channels.size) { if (channels.isNotEmpty()) grid.scrollToItem(selectedIndex) }
    // ReferenceStage supplies u. Every padding, gap and tile height below is a multiple of it,
    // such as 64 units of horizontal padding and 24 units between rows.
    ReferenceStage { u ->
        Column(Modifier.fillMaxSize().padding(horizontal = u * 64f, vertical = u * 24f)) {
            ReferenceHeader(title, u, onBackClicked)
            Spacer(Modifier.height(u * 24f))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(u * 24f), Alignment.CenterVertically) {
                KalkiSearchPill(LocalAppStrings.current.search, onSearchClicked)
                if (filterLabel != null && onFilterClicked != null) KalkiFilterPill(filterLabel, onFilterClicked)
            }
            Spacer(Modifier.height(u * 24f))
            // With no channels the grid is not composed at all. No tile can then hold
            // firstTileFocus, and the scroll effect above does nothing.
            if (channels.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) { Text(LocalAppStrings.current.noItemsInCategory, color = homeInk) }
            else LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize(), grid, verticalArrangement = Arrangement.spacedBy(u * 24f), horizontalArrangement = Arrangement.spacedBy(u * 24f)) { content(u) }
        }
    }
}

/** A library poster: the TMDB poster (or logo) with the title shown. */
@Composable
fun ReferencePoster(channel: Channel, unit: Dp, modifier: Modifier, onClick: () -> Unit) =
    KalkiPosterTile(channel.name, TmdbClient.getImageUrl(channel.tmdbPosterPath ?: channel.logoUrl, "w500"), onClick, modifier, showTitle = true, isFavorite = channel.isFavorite, compact = unit.value < 1f)
