/*
 * Shows a search screen that filters channels by a typed query and lays out the matches as a grid
 * of tiles. On a device other than a TV held in portrait, it hands the whole screen to
 * MobileSearchExperience and returns. Otherwise it builds a searchable list in which series
 * entries are folded by toSeriesCatalog. It then filters that list without regard to case on name
 * or group title and keeps at most 60 hits. The query is kept across recreation by
 * rememberSaveable, and the screen reports choices and back navigation only through the two
 * callbacks.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(
    allChannels: List<Channel>,
    onChannelSelected: (Channel) -> Unit,
    onBack: () -> Unit
) {
    // When this branch is taken, none of the state below is created, so a query typed on this
    // screen is not carried into MobileSearchExperience.
    if (rememberDeviceProfile() != DeviceProfile.TV && isPortrait()) {
        MobileSearchExperience(allChannels, onChannelSelected, onBack)
        return
    }
    val strings = LocalAppStrings.current
    val deviceProfile = rememberDeviceProfile()
    val compactScreen = isCompactScreen()
    val isMobile = deviceProfile != DeviceProfile.TV
    val portrait = isPortrait()
    var query by rememberSaveable { mutableStateOf("") }

    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once when the screen enters composition. The short delay lets the
    // text field attach its focus requester first, and runCatching absorbs any exception
    // requestFocus throws if it still is not attached.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { focusRequester.requestFocus() }
    }

    // Series episodes are collapsed into catalog entries before searching
    val displayable = remember(allChannels) {
        // Non-series entries keep their order and the series catalog entries are appended after
        // them, so in the results series entries always follow the other matches. The list is
        // rebuilt only when allChannels changes.
        allChannels.filter { it.videoType != VideoType.SERIES } +
            allChannels.filter { it.videoType == VideoType.SERIES }.toSeriesCatalog()
    }

    val filteredResults = remember(query, displayable) {
        // A query of spaces alone is blank, so it yields no results even though it is not empty.
        if (query.isBlank()) emptyList()
        else {
            // For example, " News " becomes "news" and matches a name such as "BBC News" or a
            // group titled "News".
            val q = query.trim().lowercase()
            // An entry matches if its name or its group title contains the query. A null
            // groupTitle gives null, which fails the == true test. take(60) keeps the first 60
            // matches in the order of the displayable list.
            displayable.filter {
                it.name.lowercase().contains(q) ||
                it.groupTitle?.lowercase()?.contains(q) == true
            }.take(60)
        }
    }

    // Padding is picked in order of mobile, then compact, then full: 12/8, 20/12 or 40/24 dp
    // horizontal/vertical.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = kalkiScreenBrush())
            .padding(
                horizontal = if (isMobile) 12.dp else if (compactScreen) 20.dp else 40.dp,
                vertical = if (isMobile) 8.dp else if (compactScreen) 12.dp else 24.dp
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            KalkiScreenHeader(strings.search, onBack, Modifier.padding(bottom = if (compactScreen) 14.dp else 22.dp), compact = compactScreen, backLabel = strings.backAction)

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x14FFFFFF))
                    .border(1.dp, Color(0x2EFFFFFF), RoundedCornerShape(50))
                    .padding(horizontal = 22.dp, vertical = 14.dp)
            ) {
                // The hint is drawn under the text field in the same Box and only while the query
                // is empty. It disappears at the first typed character.
                if (query.isEmpty()) {
                    Text(strings.searchChannelsMovies + "...", color = KalkiColors.textMuted, style = MaterialTheme.typography.titleMedium)
                }
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    cursorBrush = SolidColor(Color(0xFF3B82F6)),
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // The branches are checked in order, so a whitespace-only query falls into the first
            // one and shows "no results" rather than the prompt.
            when {
                query.isNotEmpty() && filteredResults.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("${strings.searchNoResults}: \"$query\"", color = KalkiColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                query.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            strings.searchChannelsMovies,
                            color = Color(0xFF64748B),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                else -> {
                    // GridCells.Adaptive fits as many columns as the width allows, each at least
                    // the given minimum. For example, 160 dp columns with 16 dp gaps fit four
                    // across on a 700 dp wide area.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(
                            if (isMobile && portrait) 100.dp
                            else if (isMobile) 120.dp
                            else if (compactScreen) 130.dp
                            else 160.dp
                        ),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(if (isMobile) 10.dp else 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isMobile) 10.dp else 16.dp)
                    ) {
                        // Lazy grid keys must be unique, so two results sharing an id would fail
                        // at layout time.
                        items(filteredResults, key = { it.id }) { channel ->
                            if (channel.videoType == VideoType.LIVE) {
                                // Only LIVE entries use the wide logo tile, at a 2.6:1 ratio when
                                // compact and 2.1:1 otherwise.
                                KalkiChannelTile(
                                    name = channel.name,
                                    logoUrl = channel.logoUrl,
                                    onClick = { onChannelSelected(channel) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(if (compactScreen) 2.6f else 2.1f),
                                    isFavorite = channel.isFavorite,
                                    compact = compactScreen
                                )
                            } else {
                                // Every other type gets a near-square poster tile that uses
                                // tmdbPosterPath and falls back to logoUrl when it is null.
                                KalkiPosterTile(
                                    name = channel.name,
                                    posterUrl = channel.tmdbPosterPath ?: channel.logoUrl,
                                    onClick = { onChannelSelected(channel) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1.02f),
                                    isFavorite = channel.isFavorite,
                                    compact = compactScreen
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
