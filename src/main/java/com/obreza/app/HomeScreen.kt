/*
 * Shows one category's channels as a browsable screen, and hands portrait non-TV devices off to
 * MobileContentBrowserScreen before any state is created. Otherwise the channels go through
 * toSeriesCatalog, get a live-versus-other ratio check, and then a saveable filter or sort. The
 * result is drawn by one of three presentations: ReferenceLiveLibrary on TV, MovieLibraryLayout,
 * or an inline header with search and filter pills over a list or grid. Filter choice and
 * last-opened stream URL are saved per category name, and the filter dialog writes its choice back
 * into the same filter state that drives the displayed list. ChannelCard picks a wide tile or a
 * poster tile from a channel's video type.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A null layout matches neither GRID branch nor the LIST check, so it reaches the inline Box and
 * is drawn as one of its grids.
 */
@Composable
fun HomeScreen(
    category: ChannelCategory,
    layout: ContentLayout? = ContentLayout.GRID,
    onChannelSelected: (Channel) -> Unit,
    onSearchClicked: () -> Unit,
    onBack: () -> Unit
) {
    // Portrait phones (not TVs) get a dedicated mobile browser.
    if (rememberDeviceProfile() != DeviceProfile.TV && isPortrait()) {
        MobileContentBrowserScreen(
            category = category,
            initialLayout = layout,
            onChannelSelected = onChannelSelected,
            onSearchClicked = onSearchClicked,
            onBack = onBack
        )
        // Returning here skips every remember call below, so none of the filter, focus or
        // last-selection state exists on the mobile path.
        return
    }

    val strings = LocalAppStrings.current
    val compactScreen = isCompactScreen()
    val portrait = isPortrait()
    val channels = category.channels
    // Recomputed only when the channels list is unequal to the previous one, so recompositions for
    // filter or dialog changes reuse the same catalog.
    val catalog = remember(channels) { channels.toSeriesCatalog() }
    // Example: 3 live items of 5 gives 6 >= 5, so true; 2 of 5 gives 4 >= 5, so false; an empty
    // catalog counts as live.
    val liveAtLeastHalf = remember(catalog) {
        catalog.isEmpty() || catalog.count { it.videoType == VideoType.LIVE } * 2 >= catalog.size
    }
    // One requester is shared by whichever layout is shown and is attached only to its first item.
    val firstTileFocus = remember { FocusRequester() }
    // Keyed by category name, so opening another category starts again at ALL, while the saved
    // value survives configuration changes.
    val filterState = rememberSaveable(category.name) { mutableStateOf(BrowseFilter.ALL) }
    // Stream URL of the last channel opened from this category.
    val lastSelectedUrlState = rememberSaveable(category.name) { mutableStateOf<String?>(null) }
    // Only ReferenceLiveLibrary and MovieLibraryLayout receive this wrapper and read the saved URL
    // back as scrollToChannelUrl; the inline list and grids call onChannelSelected directly, so
    // their clicks do not update it.
    val onChannelClick: (Channel) -> Unit = remember(lastSelectedUrlState, onChannelSelected) {
        { channel ->
            lastSelectedUrlState.value = channel.streamUrl
            onChannelSelected(channel)
        }
    }
    // Plain remember, so an open dialog is closed again after a configuration change.
    var filterDialogOpen by remember { mutableStateOf(false) }
    val filter = filterState.value
    // ALL keeps catalog order; sorts compare lowercased names so case does not split the order;
    // FAVORITES may leave an empty list, which the inline branch shows as the empty message.
    val displayChannels = remember(catalog, filter) {
        when (filter) {
            BrowseFilter.ALL -> catalog
            BrowseFilter.A_TO_Z -> catalog.sortedBy { it.name.lowercase() }
            BrowseFilter.Z_TO_A -> catalog.sortedByDescending { it.name.lowercase() }
            BrowseFilter.FAVORITES -> catalog.filter { it.isFavorite }
        }
    }
    // Re-runs when the category or the first displayed item changes, such as after a sort. The 120
    // ms delay gives the lazy layout time to compose item 0 and attach the requester. runCatching
    // absorbs the exception requestFocus throws when nothing is attached yet.
    LaunchedEffect(category.name, displayChannels.firstOrNull()?.id) {
        if (displayChannels.isNotEmpty()) {
            delay(120)
            runCatching { firstTileFocus.requestFocus() }
        }
    }

    // ALL shows the generic prompt instead of its own label.
    val filterLabel = filter.takeUnless { it == BrowseFilter.ALL }?.label ?: "Filter by"

    // Example: a TV with a mostly live catalog and GRID gets the reference library; any device
    // with a mostly non-live catalog and GRID gets the movie library; LIST, null, or live-heavy
    // GRID off TV fall through to the inline Box.
    when {
        liveAtLeastHalf && layout == ContentLayout.GRID && rememberDeviceProfile() == DeviceProfile.TV -> {
            ReferenceLiveLibrary(
                title = category.name,
                channels = displayChannels,
                firstTileFocus = firstTileFocus,
                onChannelSelected = onChannelClick,
                onSearchClicked = onSearchClicked,
                onBackClicked = onBack,
                scrollToChannelUrl = lastSelectedUrlState.value
            )
        }
        // Not limited to TV, unlike the branch above.
        !liveAtLeastHalf && layout == ContentLayout.GRID -> {
            MovieLibraryLayout(
                title = category.name,
                channels = displayChannels,
                filterLabel = filterLabel,
                firstTileFocus = firstTileFocus,
                onChannelSelected = onChannelClick,
                onSearchClicked = onSearchClicked,
                onFilterClicked = { filterDialogOpen = true },
                onBackClicked = onBack,
                scrollToChannelUrl = lastSelectedUrlState.value
            )
        }
    else -> Box(
        modifier = Modifier
            .fillMaxSize()
            .background(kalkiScreenBrush())
            .padding(
                horizontal = if (compactScreen) 24.dp else 44.dp,
                vertical = if (compactScreen) 14.dp else 24.dp
            )
    ) {
        // Drawn before the Column, so the content is painted over the glow.
        KalkiFloorGlow(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp))
        Column(modifier = Modifier.fillMaxSize()) {
                KalkiScreenHeader(
                    title = category.name,
                    onBackClicked = onBack,
                    backLabel = strings.backAction,
                    compact = compactScreen
                )
                Spacer(Modifier.height(if (compactScreen) 12.dp else 20.dp))

                // Live-heavy catalogs get only a centered search pill, so this branch offers no
                // way to open the filter dialog.
                if (liveAtLeastHalf) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        KalkiSearchPill(
                            label = strings.search,
                            onClick = onSearchClicked,
                            modifier = Modifier.width(if (compactScreen) 240.dp else 320.dp),
                            compact = compactScreen
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        KalkiSearchPill(
                            label = strings.search,
                            onClick = onSearchClicked,
                            modifier = Modifier.width(if (compactScreen) 200.dp else 280.dp),
                            compact = compactScreen
                        )
                        KalkiFilterPill(
                            label = filterLabel,
                            onClick = { filterDialogOpen = true },
                            compact = compactScreen
                        )
                    }
                }

                Spacer(Modifier.height(if (compactScreen) 12.dp else 20.dp))

                if (displayChannels.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(strings.noItemsInCategory, color = KalkiColors.textSecondary, fontSize = 14.sp)
                    }
                } else if (layout == ContentLayout.LIST) {
                    // LIST takes priority over the live ratio, so a mostly non-live catalog is
                    // still shown as rows here.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(if (compactScreen) 8.dp else 11.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // Keys are channel ids, and LazyColumn requires them to be unique across
                        // displayChannels.
                        items(displayChannels.size, key = { displayChannels[it].id }) { index ->
                            val channel = displayChannels[index]
                            KalkiLiveListRow(
                                name = channel.name,
                                logoUrl = channel.logoUrl,
                                onClick = { onChannelSelected(channel) },
                                modifier = if (index == 0) Modifier.focusRequester(firstTileFocus) else Modifier,
                                height = if (compactScreen) 52.dp else 64.dp,
                                compact = compactScreen,
                                isFavorite = channel.isFavorite
                            )
                        }
                    }
                } else if (liveAtLeastHalf) {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        val gap = if (compactScreen) 10.dp else 16.dp
                        // Example: portrait at 600 dp gives 2 columns, landscape at 600 dp gives
                        // 3, and any width of 700 dp or more gives 4.
                        val cols = when {
                            portrait && maxWidth < 700.dp -> 2
                            maxWidth < 480.dp -> 2
                            maxWidth < 700.dp -> 3
                            else -> 4
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(cols),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(gap),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            contentPadding = PaddingValues(bottom = 20.dp)
                        ) {
                            items(displayChannels.size, key = { displayChannels[it].id }) { index ->
                                val channel = displayChannels[index]
                                KalkiChannelTile(
                                    name = channel.name,
                                    logoUrl = channel.logoUrl,
                                    onClick = { onChannelSelected(channel) },
                                    modifier = if (index == 0) Modifier.focusRequester(firstTileFocus) else Modifier,
                                    compact = compactScreen,
                                    isFavorite = channel.isFavorite
                                )
                            }
                        }
                    }
                } else {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        val gap = if (compactScreen) 10.dp else 16.dp
                        // Example: portrait at 600 dp gives 3, any width under 480 dp gives 3,
                        // landscape at 600 dp gives 4, and 700 dp or more gives 5.
                        val cols = when {
                            portrait && maxWidth < 700.dp -> 3
                            maxWidth < 480.dp -> 3
                            maxWidth >= 700.dp -> 5
                            else -> 4
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(cols),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(gap),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            contentPadding = PaddingValues(bottom = 16.dp)
                        ) {
                            items(displayChannels.size, key = { displayChannels[it].id }) { index ->
                                val channel = displayChannels[index]
                                KalkiPosterTile(
                                    name = channel.name,
                                    posterUrl = channel.tmdbPosterPath ?: channel.logoUrl,
                                    onClick = { onChannelSelected(channel) },
                                    modifier = if (index == 0) Modifier.focusRequester(firstTileFocus) else Modifier,
                                    compact = compactScreen,
                                    isFavorite = channel.isFavorite
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed after the screen content, outside the when, so it can open over any of the three
    // presentations.
    if (filterDialogOpen) {
        val filterOptions = BrowseFilter.entries.map { it.label }
        ModalOptionDialog(
            title = "Filter by",
            options = filterOptions,
            selectedOption = filter.label,
            onSelect = { label ->
                filterState.value = BrowseFilter.entries.firstOrNull { it.label == label } ?: BrowseFilter.ALL
                filterDialogOpen = false
            },
            onDismiss = { filterDialogOpen = false }
        )
    }
}

/**
 * Live channels get a wide tile (2.1 wide, or 2.6 when compact), and every other type gets a 2:3
 * poster that falls back to the logo when no poster path is set.
 */
@Composable
fun ChannelCard(channel: Channel, onClick: () -> Unit) {
    val compactScreen = isCompactScreen()
    if (channel.videoType == VideoType.LIVE) {
        KalkiChannelTile(
            name = channel.name,
            logoUrl = channel.logoUrl,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (compactScreen) 2.6f else 2.1f),
            compact = compactScreen,
            isFavorite = channel.isFavorite
        )
    } else {
        KalkiPosterTile(
            name = channel.name,
            posterUrl = channel.tmdbPosterPath ?: channel.logoUrl,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f),
            compact = compactScreen,
            isFavorite = channel.isFavorite
        )
    }
}
