/*
 * Shows the channels, movies or series of one video type as a searchable, sortable poster grid,
 * filtered by a category chosen from a side panel (wide layout) or a chip row (portrait layout).
 * Categories flow into `items`, which applies adult gating, the category filter and series
 * collapsing. `visibleItems` then applies the query and the sort, and the grid draws the result.
 * Most state is saved per `type`, so switching sections starts fresh. Adult categories stay hidden
 * until `ParentalPinDialog` succeeds, and the unlock is always recorded before the selection.
 */
package com.obreza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun ReferenceListBrowser(
    type: VideoType,
    categories: List<ChannelCategory>,
    hideAdult: Boolean,
    verifyPin: (String) -> Boolean,
    onChannel: (Channel) -> Unit,
    onSection: (VideoType) -> Unit,
    onBack: () -> Unit,
    initialCategory: String? = null
) {
    // Every saveable value here is keyed by `type`, so moving to another section resets the
    // category, query, sort, selected item and panel visibility.
    var selectedCategory by rememberSaveable(type) { mutableStateOf(initialCategory) }
    var query by rememberSaveable(type) { mutableStateOf("") }
    var sort by rememberSaveable(type) { mutableIntStateOf(0) }
    var selectedItem by rememberSaveable(type) { mutableStateOf<String?>(null) }
    // These three values use plain `remember`, so an open sort menu, a pending PIN prompt and the
    // adult unlock do not survive a configuration change.
    var showSortMenu by remember { mutableStateOf(false) }
    // Live TV opens with the category panel hidden; movies and series open with it shown.
    var showList by rememberSaveable(type) { mutableStateOf(type != VideoType.LIVE) }
    var pinCategory by remember { mutableStateOf<ChannelCategory?>(null) }
    // Only one adult category can be unlocked at a time, so unlocking a second one locks the first
    // again.
    var adultUnlockedCategory by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }
    val gridState = rememberLazyGridState()
    val categoryState = rememberLazyListState()

    // Null both when nothing is selected and when the saved name matches no category; in either
    // case `items` falls back to every allowed category.
    val activeCategory = categories.firstOrNull { it.name == selectedCategory }
    LaunchedEffect(categories, selectedCategory) {
        // Clears a saved selection whose category has disappeared, for example after the category
        // list reloads, so the header stops naming it.
        if (selectedCategory != null && categories.none { it.name == selectedCategory }) selectedCategory = null
    }
    // Feeds the "All" row. When `hideAdult` is set, adult categories are left out whether or not
    // one is unlocked. Series count titles rather than episodes.
    val totalCount = remember(categories, hideAdult, type) {
        categories.filter { !hideAdult || !it.isAdultCategory() }
            .sumOf { if (type == VideoType.SERIES) it.seriesTitleCount() else it.channels.size }
    }
    // Channels keep provider order, category by category. For series, `toSeriesCatalog` collapses
    // the flattened list.
    val items = remember(categories, selectedCategory, adultUnlockedCategory, hideAdult, type) {
        // An adult category only shows when it is both selected and unlocked with the PIN.
        categories.filter { !(hideAdult && it.isAdultCategory() && (it.name != selectedCategory || it.name != adultUnlockedCategory)) }
            .filter { activeCategory == null || it.name == activeCategory.name }
            .flatMap { it.channels }
            .let { base -> if (type == VideoType.SERIES) base.toSeriesCatalog() else base }
    }
    // The query matches series titles for series and channel names otherwise. The sort codes are 0
    // for provider order, 1 for A to Z, 2 for Z to A (both case-insensitive) and 3 for favorites
    // only, which keeps provider order.
    val visibleItems = remember(items, query, sort) {
        items.filter { query.isBlank() || (if (type == VideoType.SERIES) seriesTitle(it) else it.name).contains(query, ignoreCase = true) }
            .let { filtered -> when (sort) {
                1 -> filtered.sortedBy { it.name.lowercase() }
                2 -> filtered.sortedByDescending { it.name.lowercase() }
                3 -> filtered.filter { it.isFavorite }
                else -> filtered
            } }
    }
    // The remembered item is matched by `streamUrl`, and index 0 is used when there is none or it
    // is filtered out. For example, after the sort changes, `selectedItem` is null and focus lands
    // on the first poster.
    val selectedIndex = run { val index = visibleItems.indexOfFirst { it.streamUrl == selectedItem }; if (index >= 0) index else 0 }
    // Used as an effect key so that new content with the same filters, such as a reloaded
    // category, still triggers a rescroll and refocus.
    val firstItemId = visibleItems.firstOrNull()?.id
    LaunchedEffect(type, selectedCategory, query, sort, firstItemId) {
        // With nothing to show, focus goes to the "All" row. `runCatching` absorbs the exception a
        // `FocusRequester` throws when it is not attached, as in the compact layout where no row
        // carries `listFocus`.
        if (visibleItems.isEmpty()) { if (showList) runCatching { listFocus.requestFocus() }; return@LaunchedEffect }
        // Scrolling first makes the grid compose the selected poster, which is the only one
        // carrying `firstFocus`. The short delay lets layout finish before the focus request.
        gridState.scrollToItem(selectedIndex)
        delay(120)
        runCatching { firstFocus.requestFocus() }
    }

    // While a query is typed, Back only clears it; with an empty query, Back falls through to the
    // other handlers.
    BackHandler(query.isNotEmpty()) { query = "" }
    rememberDeviceProfile()
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Portrait layouts count as compact. `scale` is the width measured against a 1600 dp
        // design: at 1920 dp it is 1.2, so a 20 dp padding becomes 24 dp.
        val compact = maxHeight > maxWidth
        val scale = maxWidth / 1600f
        Image(painterResource(R.drawable.reference_list_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // A half-transparent black layer dims the background image behind the content.
        Box(Modifier.fillMaxSize().background(Color(0x80000000)))
        Column(
            Modifier.fillMaxSize().padding(horizontal = if (compact) 12.dp else 20.dp * scale.value, vertical = if (compact) 10.dp else 12.dp * scale.value),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (compact) {
                KalkiScreenHeader(type.listSectionTitle(), onBack, compact = true)
                Spacer(Modifier.height(10.dp))
            }
            Row(Modifier.fillMaxWidth().height(if (compact) 44.dp else 65.dp * scale.value), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 12.dp * scale.value)) {
                ListNav("Home", false, onBack, scale = if (compact) 12.dp else 20.dp * scale.value)
                // One entry is drawn per video type, and the current section is highlighted.
                VideoType.values().forEach { item -> ListNav(item.listSectionTitle(), type == item, { onSection(item) }, scale = if (compact) 12.dp else 20.dp * scale.value) }
                if (!compact) {
                    // In the wide layout the search sits in the top bar. The compact layout draws
                    // it below the divider with a scale of 1.dp, so its fonts stay unscaled.
                    ListSearch(query, { query = it }, Modifier.weight(1f).height(45.dp * scale.value), scale)
                    HomeWordmark(Modifier.width(160.dp * scale.value).height(42.dp * scale.value), true)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x80EAEAEA)))
            if (compact) {
                Spacer(Modifier.height(10.dp))
                ListSearch(query, { query = it }, Modifier.fillMaxWidth().height(42.dp), 1.dp)
            }
            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            if (showList && !compact) {
                Column(Modifier.fillMaxHeight().fillMaxWidth(0.25f).padding(top = 24.dp * scale.value, end = 12.dp * scale.value), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(type.listSectionTitle().uppercase(), Modifier.padding(bottom = 20.dp * scale.value).align(Alignment.CenterHorizontally), color = Color.White, fontSize = 26.sp * scale.value, fontWeight = FontWeight.Bold)
                    ListNav("‹  Back", false, onBack, scale = 20.dp * scale.value)
                    Spacer(Modifier.height(12.dp * scale.value))
                    LazyColumn(Modifier.fillMaxSize(), state = categoryState, verticalArrangement = Arrangement.spacedBy(8.dp * scale.value)) {
                        // Choosing "All" also forgets the remembered item, so focus returns to the
                        // first poster.
                        item { ListCategoryRow("All", totalCount, selectedCategory == null, scale, { selectedCategory = null; selectedItem = null }, Modifier.focusRequester(listFocus)) }
                        // Rows are keyed by name, so category names must be unique; duplicate keys
                        // make the lazy list throw.
                        itemsIndexed(categories, key = { _, category -> category.name }) { _, category ->
                            ListCategoryRow(category.name, if (type == VideoType.SERIES) category.seriesTitleCount() else category.channels.size, selectedCategory == category.name, scale, {
                                // A locked adult category opens the PIN prompt instead of being
                                // selected; selection happens in the dialog's success callback.
                                if (hideAdult && category.isAdultCategory() && adultUnlockedCategory != category.name) pinCategory = category
                                else { selectedCategory = category.name; selectedItem = null }
                            })
                        }
                    }
                }
                Box(Modifier.fillMaxHeight().width(1.dp).background(Color(0x80EAEAEA)))
            }
            Column(Modifier.weight(1f).fillMaxHeight().padding(start = if (compact) 0.dp else 14.dp * scale.value, top = if (compact) 10.dp else 14.dp * scale.value)) {
                Row(Modifier.fillMaxWidth().padding(bottom = if (compact) 10.dp else 15.dp * scale.value), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp * scale.value)) {
                    // The label reads "Hide categories" only when the side panel is actually
                    // visible; in compact mode it always reads "Categories".
                    ListNav(if (showList && !compact) "Hide categories" else "Categories", false, { showList = !showList }, scale = if (compact) 13.dp else 20.dp * scale.value)
                    // The label is looked up by `sort`, so `sort` must stay within 0..3, which
                    // matches the four entries of the sort menu.
                    ListNav(listOf("Default ▾", "A to Z ▾", "Z to A ▾", "Favorites ▾")[sort], false, { showSortMenu = true }, scale = if (compact) 13.dp else 20.dp * scale.value)
                    Text(selectedCategory ?: "All ${type.listSectionTitle()}", Modifier.weight(1f), color = Color(0xFFFFCD37), fontSize = if (compact) 13.sp else 21.sp * scale.value, textAlign = TextAlign.End, maxLines = 3, overflow = TextOverflow.Clip)
                }
                // The compact chip row repeats the side panel's selection and PIN rules without
                // the counts.
                if (compact && showList) LazyRow(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { ListNav("All", selectedCategory == null, { selectedCategory = null; selectedItem = null }, scale = 13.dp) }
                    itemsIndexed(categories) { _, category ->
                        ListNav(category.name, selectedCategory == category.name, {
                            if (hideAdult && category.isAdultCategory() && adultUnlockedCategory != category.name) pinCategory = category
                            else { selectedCategory = category.name; selectedItem = null }
                        }, scale = 13.dp)
                    }
                }
                if (visibleItems.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) { Text("No items", color = Color.LightGray) } else LazyVerticalGrid(
                    columns = GridCells.Fixed(if (compact) 2 else if (type == VideoType.LIVE) 4 else 5),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp * scale.value),
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp * scale.value)
                ) {
                    // Keys include the index because series catalogs can repeat ids.
                    itemsIndexed(visibleItems, key = { index, channel -> "${channel.id}:$index" }) { index, channel ->
                        ListPoster(channel, index, type, if (compact) 1.dp else scale, if (index == selectedIndex) Modifier.focusRequester(firstFocus) else Modifier, { selectedItem = channel.streamUrl; onChannel(channel) })
                    }
                }
            }
        }
        }
    }
    // The unlock is set before the selection so that the same `items` pass admits the category,
    // since it must be both selected and unlocked.
    pinCategory?.let { category ->
        ParentalPinDialog(category.name, verifyPin, {
            adultUnlockedCategory = category.name
            selectedCategory = category.name
            selectedItem = null
            pinCategory = null
        }, { pinCategory = null })
    }
    // The menu entries line up with the sort codes used in `visibleItems`. Picking one clears the
    // selected item so that focus restarts at the top.
    if (showSortMenu) ReferenceChoice("Sort", listOf("Provider order", "A to Z", "Z to A", "Favorites"), sort, { sort = it; selectedItem = null; showSortMenu = false }, { showSortMenu = false })
}

internal fun VideoType.listSectionTitle(): String = when (this) { VideoType.LIVE -> "Live TV"; VideoType.MOVIE -> "Movies"; VideoType.SERIES -> "Series" }

/**
 * Draws a one-line text button. `scale` sets the font size in sp, so 20.dp gives 20.sp text. A
 * selected button gets a tinted background and gold text.
 */
@Composable
internal fun ListNav(text: String, selected: Boolean, onClick: () -> Unit, scale: Dp) {
    KalkiFocusSurface(onClick, Modifier, RoundedCornerShape(3.dp), focusScale = 1f, containerColor = if (selected) Color(0x665C4329) else Color.Transparent, focusedContainerColor = Color(0xFF8A5B2E), contentColor = Color(0xFFFFCD37), borderWidth = 0.dp) { _ ->
        Text(text, Modifier.padding(10.dp, 7.dp), color = Color(if (selected) 0xFFFFCD37 else 0xFFD0D0D0), fontSize = scale.value.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Draws a search field with a magnifier glyph. The "Search" placeholder is drawn beneath the inner
 * field only while the query is empty.
 */
@Composable
private fun ListSearch(query: String, onQueryChange: (String) -> Unit, modifier: Modifier, scale: Dp) {
    val shape = RoundedCornerShape(4.dp)
    Row(modifier.clip(shape).background(Color(0x663A454A)).border(1.dp, Color(0x80EAEAEA), shape).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("⌕", Modifier.padding(end = 8.dp), color = Color.LightGray, fontSize = 25.sp * scale.value)
        BasicTextField(query, onQueryChange, Modifier.fillMaxWidth().semantics { contentDescription = "Search titles" }, singleLine = true, textStyle = TextStyle(color = Color.White, fontSize = 19.sp * scale.value), cursorBrush = SolidColor(Color.White), decorationBox = { inner -> if (query.isEmpty()) Text("Search", color = Color(0xFFAAAAAA), fontSize = 19.sp * scale.value); inner() })
    }
}

/**
 * Draws a full-width category button with its name on the left and its item count on the right;
 * every size is multiplied by `scale`.
 */
@Composable
internal fun ListCategoryRow(text: String, count: Int, selected: Boolean, scale: Dp, onClick: () -> Unit, modifier: Modifier = Modifier) {
    KalkiFocusSurface(onClick, modifier.fillMaxWidth(), RoundedCornerShape(12.dp * scale.value), focusScale = 1f, containerColor = if (selected) Color(0xFFB8854A) else Color(0xFF674326), focusedContainerColor = Color(0xFFB8854A), contentColor = Color(0xFFFFCD37)) { _ ->
        Row(Modifier.fillMaxWidth().padding(14.dp * scale.value, 20.dp * scale.value), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = Color.White, fontSize = 21.sp * scale.value, fontWeight = FontWeight.Medium)
            Text(count.toString(), Modifier.padding(start = 8.dp * scale.value), color = Color(0xFFE6FFFFFF), fontSize = 18.sp * scale.value)
        }
    }
}

/**
 * Draws one grid tile: the artwork or a wordmark placeholder, a position badge for live channels,
 * a star for favorites, and the title underneath.
 */
@Composable
internal fun ListPoster(channel: Channel, index: Int, type: VideoType, scale: Dp, modifier: Modifier, onClick: () -> Unit) {
    val live = type == VideoType.LIVE
    val title = if (type == VideoType.SERIES) seriesTitle(channel) else channel.name
    // Live tiles are nearly square (0.89), while movie and series tiles use a portrait poster
    // ratio (0.636).
    KalkiFocusSurface(onClick, modifier.fillMaxWidth().aspectRatio(if (live) 0.89f else 0.636f), RoundedCornerShape(4.dp), focusScale = 1.025f, containerColor = Color(0x99273B42), focusedContainerColor = Color(0xCC273B42), contentColor = Color(0xFFFFCD37)) { focused ->
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0x33273B42), Color(0x99273B42)))), contentAlignment = Alignment.Center) {
                // Live channels always use the logo. Other types prefer the TMDB poster and fall
                // back to the logo. A value starting with '/' is treated as a TMDB relative path
                // and gets the w500 image base prepended, while full URLs pass through unchanged.
                val poster = ((if (live) null else channel.tmdbPosterPath) ?: channel.logoUrl)?.let { if (it.startsWith('/')) "https://image.tmdb.org/t/p/w500$it" else it }
                // Resets whenever the image source changes. The wordmark stays visible for a null
                // source or a failed load, because only `onSuccess` sets this flag.
                var posterLoaded by remember(poster) { mutableStateOf(false) }
                if (!posterLoaded) HomeWordmark(Modifier.fillMaxWidth(0.8f).height(36.dp * scale.value), true)
                AsyncImage(poster, null, Modifier.fillMaxSize().padding(if (live) 20.dp * scale.value else 0.dp), contentScale = ContentScale.Fit, onSuccess = { posterLoaded = true })
                // The badge shows the 1-based grid position padded to three digits (index 6 shows
                // "007"; index 1234 shows "1235"), so it changes with filtering and sorting.
                if (live) Text((index + 1).toString().padStart(3, '0'), Modifier.align(Alignment.TopStart).padding(6.dp * scale.value).background(Color(0x99000000)).padding(5.dp * scale.value), color = Color.White, fontSize = 16.sp * scale.value)
                if (channel.isFavorite) Text("★", Modifier.align(Alignment.TopEnd).padding(8.dp * scale.value), color = Color(0xFFFFCD37), fontSize = 22.sp * scale.value)
            }
            Box(Modifier.fillMaxWidth().heightIn(min = 50.dp * scale.value), contentAlignment = Alignment.Center) {
                // The focus flag from the surface is passed along so the title can react when this
                // tile is focused.
                FullNameText(title, TextStyle(color = Color.White, fontSize = 19.sp * scale.value, textAlign = TextAlign.Center), Modifier.fillMaxWidth().padding(horizontal = 5.dp * scale.value, vertical = 7.dp * scale.value), focused)
            }
        }
    }
}
