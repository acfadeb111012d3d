/*
 * Compose screens for browsing on a phone held upright: a two-column grid of categories, a
 * category's contents as a grid or list, a search list, and a dashboard action tile for the
 * landscape layout. Every screen is built through MobileScreen, which draws the dark backdrop and
 * a compact header with a back action, then stacks the screen's own content under it. Lazy items
 * are set up with key, content-type and content factory objects built from the item list, and each
 * content factory is then called with the lazy scope and an index. Selections go straight up
 * through callbacks. The only state kept here is the layout choice and the search query, and both
 * survive configuration changes.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The portrait phone forms of the browse screens.

internal val mobileMuted = Color(0x99FFFFFF)

/**
 * Shared frame for each screen in this file: a full-size column with 12 dp padding and 10 dp
 * between children. Whatever content() emits is laid out as further rows under the header.
 */
@Composable
private fun MobileScreen(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color(0xFF090D12)).padding(12.dp), Arrangement.spacedBy(10.dp)) {
        KalkiScreenHeader(title, onBack, compact = true)
        content()
    }
}

/**
 * Categories in a two-column grid under a search pill. The whole body is MobileScreen's content,
 * and onExit is wired to the header's back action.
 */
@Composable
fun MobileGroupSelectionScreen(
    title: String,
    categories: List<ChannelCategory>,
    onCategorySelected: (ChannelCategory) -> Unit,
    onSearchClicked: () -> Unit,
    onExit: () -> Unit
) = MobileScreen(title, onExit) {
    KalkiSearchPill(LocalAppStrings.current.search, onSearchClicked, Modifier.fillMaxWidth(), compact = true)
    // An empty list still builds the grid below with zero items, so the message sits above an
    // empty grid and does not replace it.
    if (categories.isEmpty()) Text(LocalAppStrings.current.noCategories, color = homeInk)
    // Adapts the callback to take a nullable category and drops null picks. Because remember is
    // keyed on onCategorySelected, the same lambda is reused across recompositions until the
    // callback itself changes.
    val onPick: (ChannelCategory?) -> Unit = remember(onCategorySelected) { { it?.let(onCategorySelected) } }
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The key lambda reads the category name, so names act as lazy keys and need to be
        // distinct within the list. The content-type lambda returns null for every item, which
        // puts all cards in one type.
        items(categories.size, MobileGroupSelectionItemKey({ (it as ChannelCategory).name }, categories), contentType = MobileGroupSelectionItemContentType({ null }, categories)) {
            // The factory is built from the list and onPick, then invoked with the lazy item scope
            // and the index to draw the card at that position.
            MobileGroupSelectionItemContent(categories, onPick)(this, it)
        }
    }
}

/**
 * A 76 dp focusable card showing the category name on up to two lines. Below the name, in muted
 * text, is the number from seriesTitleCount(), which is not the raw size of the channel list.
 */
@Composable
fun MobileCategoryCard(category: ChannelCategory, onClick: () -> Unit) {
    KalkiFocusSurface(onClick, Modifier.fillMaxWidth().height(76.dp)) { _ ->
        Column(Modifier.align(Alignment.CenterStart).padding(horizontal = 14.dp)) {
            Text(category.name, color = Color.White, fontSize = 14.sp, maxLines = 2)
            Text(category.seriesTitleCount().toString(), color = mobileMuted, fontSize = 11.sp)
        }
    }
}

/**
 * A category's channels as a grid (live tiles or posters) or a list; the layout pill switches them.
 */
@Composable
fun MobileContentBrowserScreen(
    category: ChannelCategory,
    initialLayout: ContentLayout?,
    onChannelSelected: (Channel) -> Unit,
    onSearchClicked: () -> Unit,
    onBack: () -> Unit
) = MobileScreen(category.name, onBack) {
    // The layout is saved under the category name. Coming back to the same category restores the
    // last choice, while a different category starts from initialLayout, or from GRID when that is
    // null.
    var layout by rememberSaveable(category.name) { mutableStateOf(initialLayout ?: ContentLayout.GRID) }
    // Shows the channels passed through toSeriesCatalog. The result is recomputed only when the
    // channel list changes.
    val items = remember(category.channels) { category.channels.toSeriesCatalog() }
    // One FocusRequester is created here and shared by whichever tile or row factory is used
    // below.
    val focus = remember { FocusRequester() }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
        KalkiSearchPill(LocalAppStrings.current.search, onSearchClicked, Modifier.weight(1f), compact = true)
        // The label is the current layout's name. A tap turns GRID into LIST and any other value
        // into GRID.
        KalkiPillButton(layout.displayName, { layout = if (layout == ContentLayout.GRID) ContentLayout.LIST else ContentLayout.GRID }, compact = true)
    }
    // Keys join the channel id and the index: id 42 at position 3 gives "42:3". A channel that
    // appears twice therefore still gets two distinct keys.
    val key: (Int, Channel) -> Any = { i, c -> "${c.id}:$i" }
    when {
        // Cases are checked in order: an empty list first, then an explicit LIST choice, then the
        // type of the first item, which picks between two-column live tiles and three-column
        // posters.
        items.isEmpty() -> Text(LocalAppStrings.current.noItemsInCategory, color = KalkiColors.textSecondary)
        layout == ContentLayout.LIST -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items.size, ListTileKey(key, items), ListTileContentType(items)) { ListTileContent(items, true, focus, onChannelSelected)(this, it) }
        }
        // Only the first item is checked, so a category with mixed types follows the type of its
        // first entry.
        items.first().videoType == VideoType.LIVE -> LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(items.size, GridTileKey(key, items), contentType = GridTileContentType(items)) { GridTileContent(items, true, focus, onChannelSelected)(this, it) }
        }
        else -> LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Posters are laid out in three columns. GridPosterContent takes the flag after the
            // callback, unlike the tile and list factories.
            items(items.size, GridPosterKey(key, items), contentType = GridPosterContentType(items)) { GridPosterContent(items, focus, onChannelSelected, true)(this, it) }
        }
    }
}

/**
 * A 56 dp row. The surface's focused value is handed to ChannelItemContent so the row can draw its
 * focus state.
 */
@Composable
fun MobileChannelRow(channel: Channel, onClick: () -> Unit) {
    KalkiFocusSurface(onClick, Modifier.fillMaxWidth().height(56.dp)) { focused -> ChannelItemContent(channel, true, false, focused) }
}

/**
 * Search as on TV (series collapsed, name or group, at most 60), shown as a list of rows.
 */
@Composable
fun MobileSearchExperience(allChannels: List<Channel>, onChannelSelected: (Channel) -> Unit, onBack: () -> Unit) = MobileScreen(LocalAppStrings.current.search, onBack) {
    // The query survives rotation. The results below are rebuilt from it on every change.
    var query by rememberSaveable { mutableStateOf("") }
    val displayable = remember(allChannels) {
        // Channels that are not series keep their order and come first. All series entries are
        // appended after them as one catalog, so a series match is always listed after any
        // non-series match.
        allChannels.filter { it.videoType != VideoType.SERIES } + allChannels.filter { it.videoType == VideoType.SERIES }.toSeriesCatalog()
    }
    val results = remember(query, displayable) {
        // A query made only of spaces trims to empty and gives no results, not the whole list.
        val q = query.trim().lowercase()
        // Matches on the name or the group title, both lowercased, and a null group never matches.
        // Only the first 60 matches are kept, in list order.
        if (q.isEmpty()) emptyList() else displayable.filter { it.name.lowercase().contains(q) || it.groupTitle?.lowercase()?.contains(q) == true }.take(60)
    }
    Box(Modifier.fillMaxWidth().background(Color(0x14FFFFFF)).padding(14.dp)) {
        // The hint is drawn under the text field in the same Box and shows only while the query is
        // empty, so it acts as a placeholder.
        if (query.isEmpty()) Text(LocalAppStrings.current.searchChannelsMovies, color = KalkiColors.textMuted)
        BasicTextField(query, { query = it }, Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.White, fontSize = 16.sp), cursorBrush = SolidColor(Color.White))
    }
    // This message appears only for a non-empty query with no hits. It quotes the raw query, not
    // the trimmed one.
    if (query.isNotEmpty() && results.isEmpty()) Text("${LocalAppStrings.current.searchNoResults}: \"$query\"", color = KalkiColors.textSecondary)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by channel id, and MobileSearchItemNullContentType gives every row the
        // null content type.
        items(results.size, MobileSearchItemKey({ (it as Channel).id }, results), MobileSearchItemContentType(MobileSearchItemNullContentType, results)) {
            MobileSearchItemContent(results, onChannelSelected)(this, it)
        }
    }
}

/** A dashboard action in the landscape phone layout: icon, title and an optional badge (the favourites count). */
@Composable
fun MobileLandscapeAction(icon: ImageVector, title: String, badge: String?, onClick: () -> Unit) {
    // The contents sit at the start, vertically centred, in a full-width surface 64 dp tall. The
    // surface's focus state is not used.
    KalkiFocusSurface(onClick, Modifier.fillMaxWidth().height(64.dp)) { _ ->
        Row(Modifier.align(Alignment.CenterStart).padding(horizontal = 14.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
            Icon(icon, null, tint = Color.White)
            Text(title, color = Color.White, fontSize = 14.sp)
            // A null badge is omitted. An empty string would still take a slot in the row, with 10
            // dp of spacing before it.
            if (badge != null) Text(badge, color = mobileMuted, fontSize = 12.sp)
        }
    }
}
