/*
 * Shows channel categories as a paged grid of tiles for TV and landscape layouts, and hands phones
 * in portrait to a separate mobile screen. The grid screen keeps two pieces of saved state, the
 * current page and the name of the last chosen category. From these it derives a clamped page,
 * that page's items, and which tile should take focus. Left or right on an edge tile, or the
 * pagination pill, changes the page. A launched effect then moves focus onto the new page once its
 * tiles exist, and clears a paging flag that blocks repeated presses until then.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun GroupSelectionScreen(
    title: String = "LIVE TV",
    categories: List<ChannelCategory>,
    onCategorySelected: (ChannelCategory) -> Unit,
    onSearchClicked: () -> Unit,
    onExit: () -> Unit
) {
    // Only a non-TV profile held in portrait counts as mobile, so phones in landscape also get the
    // paged grid.
    val isMobile = rememberDeviceProfile() != DeviceProfile.TV && isPortrait()

    if (isMobile) {
        MobileGroupSelectionScreen(
            title = title,
            categories = categories,
            onCategorySelected = onCategorySelected,
            onSearchClicked = onSearchClicked,
            onExit = onExit
        )
    } else {
        // Twelve items across four columns gives at most three rows per page.
        val pageSize = 12
        val columnCount = 4
        // Keyed on title, so a screen with a different title starts again at page 0 with no
        // selection.
        var currentPage by rememberSaveable(title) { mutableIntStateOf(0) }
        // The selection is kept by name rather than index, so it still finds its tile if the list
        // is rebuilt; with duplicate names, the first match on the page wins.
        var selectedCategoryName by rememberSaveable(title) { mutableStateOf<String?>(null) }
        // Ceiling division: 25 categories gives (25 + 11) / 12 = 3 pages. An empty list gives 0,
        // which is raised to 1 so the clamp below keeps a valid 0..0 range.
        val totalPages = ((categories.size + pageSize - 1) / pageSize).coerceAtLeast(1)
        // Guards against a saved page that no longer exists: page 2 saved, then the list shrinks
        // to 13 items, gives 2 pages, so safePage is 1.
        val safePage = currentPage.coerceIn(0, totalPages - 1)
        // The last page can be short: with 25 items, page 2 drops 24 and holds a single item.
        val pageItems = categories.drop(safePage * pageSize).take(pageSize)
        // A null name, or a name not on this page, gives -1, which becomes 0 so the first tile
        // receives the focus requester.
        val selectedIndex = pageItems.indexOfFirst { it.name == selectedCategoryName }.coerceAtLeast(0)
        val firstTileFocus = remember { FocusRequester() }
        // Plain remember, not saveable: the flag only covers the short time between a page flip
        // and focus landing on the new page.
        var isPaging by remember { mutableStateOf(false) }

        // Reruns when the page changes or when that page's first item changes. It writes the
        // clamped page back so the saved value agrees with what is shown.
        LaunchedEffect(safePage, pageItems.firstOrNull()?.name) {
            currentPage = safePage
            // An empty page has no tile to focus, so the flag is cleared at once; otherwise edge
            // presses would stay blocked.
            if (pageItems.isEmpty()) {
                isPaging = false
                return@LaunchedEffect
            }
            // Waits 120 ms so the new page's tiles can be composed and attach the requester before
            // focus is requested. runCatching absorbs the failure if no tile holds it yet.
            delay(120)
            runCatching { firstTileFocus.requestFocus() }
            isPaging = false
        }

        // Every size below is a multiple of the stage's unit `it`, so the layout scales as one
        // piece.
        ReferenceStage {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = it * 64f)
            ) {
                ReferenceHeader(title, it, onExit)
                Spacer(Modifier.height(it * 58f))

                // With no categories, totalPages is 1, so only this message shows and the pill
                // stays hidden.
                if (categories.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(LocalAppStrings.current.noCategories, color = homeInk, fontFamily = homeFont)
                    }
                } else {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(it * 58f)
                    ) {
                        // The row index from forEachIndexed, combined with the column, gives each
                        // tile's position on the page.
                        pageItems.chunked(columnCount).forEachIndexed { row, rowItems ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(it * 58f),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Always lays out four slots. Empty slots in a short last row
                                // become weighted spacers, so those tiles keep the same width as
                                // the tiles in full rows.
                                repeat(columnCount) { column ->
                                    val category = rowItems.getOrNull(column)
                                    if (category == null) {
                                        Spacer(Modifier.weight(1f))
                                    } else {
                                        // Position within the page, not the whole list: row 2,
                                        // column 1 gives 2 * 4 + 1 = 9.
                                        val itemIndex = row * columnCount + column
                                        // onClick records the name before calling back, so later
                                        // compositions attach the focus requester to this tile.
                                        ReferenceTile(
                                            onClick = {
                                                selectedCategoryName = category.name
                                                onCategorySelected(category)
                                            },
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(it * 164f)
                                                .onPreviewKeyEvent { event ->
                                                    // Left/right on an edge tile flips to the neighbouring page.
                                                    val isNext = event.key == Key.DirectionRight
                                                    val isPrevious = event.key == Key.DirectionLeft
                                                    // Only KeyDown is handled, so a single press flips
                                                    // at most one page even though KeyUp arrives as
                                                    // well.
                                                    if ((isNext || isPrevious) && event.type == KeyEventType.KeyDown) {
                                                        // A null result means no page change here. The event
                                                        // then returns false and normal focus movement goes
                                                        // ahead.
                                                        val targetPage = categoryEdgePage(
                                                            safePage,
                                                            totalPages,
                                                            itemIndex,
                                                            pageItems.size,
                                                            isNext
                                                        )
                                                        // While a flip is still settling, extra presses are
                                                        // consumed so they neither move focus nor flip
                                                        // again.
                                                        if (isPaging) {
                                                            true
                                                        } else if (targetPage != null) {
                                                            // Clearing the name makes selectedIndex 0 on the new
                                                            // page, so focus lands on its first tile.
                                                            selectedCategoryName = null
                                                            isPaging = true
                                                            currentPage = targetPage
                                                            true
                                                        } else {
                                                            false
                                                        }
                                                    } else {
                                                        false
                                                    }
                                                }
                                                .then(
                                                    if (itemIndex == selectedIndex) {
                                                        // Only the tile at selectedIndex carries the
                                                        // requester that the launched effect focuses.
                                                        Modifier.focusRequester(firstTileFocus)
                                                    } else {
                                                        Modifier
                                                    }
                                                ),
                                            u = it.value
                                        ) { focused ->
                                            FullNameText(
                                                text = category.name.uppercase(),
                                                style = TextStyle(
                                                    color = if (focused) Color.White else homeInk,
                                                    fontSize = (it.value * 36f).sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    fontFamily = homeFont,
                                                    textAlign = TextAlign.Center
                                                ),
                                                modifier = Modifier
                                                    .align(Alignment.Center)
                                                    .fillMaxWidth()
                                                    .padding(horizontal = it * 12f),
                                                marquee = focused
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Takes the remaining height, pushing the pagination pill to the bottom.
                    Spacer(Modifier.weight(1f))
                }

                if (totalPages > 1) {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = it * 8f),
                        contentAlignment = Alignment.Center
                    ) {
                        // The pill shows pages from 1. Its callbacks clamp at both ends, and
                        // unlike edge-key paging they do not set isPaging.
                        KalkiPaginationPill(
                            currentPage = safePage + 1,
                            totalPages = totalPages,
                            onPrev = { currentPage = (safePage - 1).coerceAtLeast(0) },
                            onNext = { currentPage = (safePage + 1).coerceAtMost(totalPages - 1) },
                            compact = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps KalkiTextTile with the category name as its label, passing click, selection and focus
 * state through unchanged.
 */
@Composable
fun CategoryCard(
    category: ChannelCategory,
    onClick: () -> Unit,
    selected: Boolean = false,
    focused: Boolean = false,
    modifier: Modifier = Modifier
) {
    KalkiTextTile(
        label = category.name,
        onClick = onClick,
        modifier = modifier,
        selected = selected,
        focused = focused
    )
}

/**
 * Takes a page number that starts at 1. At either end the arrows are only dimmed and still call
 * onPrev or onNext, so clamping is left to the caller.
 */
@Composable
fun KalkiPaginationPill(
    currentPage: Int,
    totalPages: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Clipping comes before the background so the fill keeps its rounded shape, and the border
    // uses the same 50% corner shape to follow that outline.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF1E222A))
            .border(1.dp, Color(0x30FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // compact shrinks each arrow button from 32 dp to 26 dp and its glyph from 15 sp to 12 sp.
        KalkiFocusSurface(
            onClick = onPrev,
            modifier = Modifier.size(if (compact) 26.dp else 32.dp),
            shape = RoundedCornerShape(50),
            containerColor = Color.Transparent,
            focusedContainerColor = Color(0x33FFFFFF)
        ) { _ ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Dimmed on page 1, where there is no earlier page.
                Text(
                    text = "<",
                    color = if (currentPage > 1) Color.White else Color(0x55FFFFFF),
                    fontSize = if (compact) 12.sp else 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Reads as, for example, "2 / 3" on the second of three pages.
        Text(
            text = "$currentPage / $totalPages",
            color = Color(0xFFCBD5E1),
            fontSize = if (compact) 11.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp
        )
        KalkiFocusSurface(
            onClick = onNext,
            modifier = Modifier.size(if (compact) 26.dp else 32.dp),
            shape = RoundedCornerShape(50),
            containerColor = Color.Transparent,
            focusedContainerColor = Color(0x33FFFFFF)
        ) { _ ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Dimmed when currentPage equals totalPages, meaning there is no later page.
                Text(
                    text = ">",
                    color = if (currentPage < totalPages) Color.White else Color(0x55FFFFFF),
                    fontSize = if (compact) 12.sp else 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
