package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// Dashboard home layout. Inside the constraints box it lays out either the
// portrait arrangement (a scrolling column) or the landscape arrangement scaled
// to a 1598x877 design, with the header, feature cards, actions, VPN control and contacts.
// Members used here but declared elsewhere in this file:
//   @Composable fun HomeBackdrop(modifier: Modifier = Modifier)
//   @Composable fun HomeHeader(unit: Dp, onLeft: () -> Unit, onRight: () -> Unit, compact: Boolean) (compact has a default value)
//   @Composable fun HomeFeatureCard(title: String, type: FeatureIconType, width: Dp, onClick: () -> Unit, modifier: Modifier = Modifier)
//   @Composable fun HomeAction(label: String, symbol: HomeSymbol, width: Dp, onClick: () -> Unit)
//   @Composable fun HomeContacts(label: String, detail: String, note: String, width: Dp, framed: Boolean)
@Composable
fun DashboardHomeLayout(
    onVideoType: (VideoType) -> Unit,
    onSettings: () -> Unit,
    onHeaderLeft: () -> Unit,
    onHeaderRight: () -> Unit,
    onClearCache: () -> Unit,
    onReload: () -> Unit,
    vpnLabel: String,
    vpnDetail: String,
    contactLabel: String,
    contactDetail: String,
    contactNote: String,
) {
    // Starts at 0, so the LIVE TV card holds the focus requester until another landscape card is
    // clicked.
    val selectedCard = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // In portrait, one design unit is the width split over 390 (390.dp wide gives 1.dp). In
        // landscape it is the smaller of the two fits for a 1598x877 design, so the whole layout
        // stays visible. For example, 1920x1080 gives min(1.2015, 1.2315), which is 1.2015.dp.
        val scale = if (maxHeight > maxWidth) maxWidth / 390f else minOf(maxWidth / 1598f, maxHeight / 877f)
        HomeBackdrop(Modifier.fillMaxSize())
        val cards: List<Triple<String, FeatureIconType, () -> Unit>> = listOf(
            Triple("LIVE TV", FeatureIconType.LIVE) { onVideoType(VideoType.LIVE) },
            Triple("MOVIES", FeatureIconType.MOVIES) { onVideoType(VideoType.MOVIE) },
            Triple("SERIES", FeatureIconType.SERIES) { onVideoType(VideoType.SERIES) },
            Triple("SETTINGS", FeatureIconType.SETTINGS, onSettings),
        )
        if (maxHeight > maxWidth) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                HomeHeader(scale * 0.5f, onHeaderLeft, onHeaderRight, true)
                Spacer(Modifier.height(36.dp))
                // The 54.dp is the column's 20.dp padding on each side plus the 14.dp gap. At
                // 390.dp wide each card gets 168.dp, passed on as 168/294 (about 0.571.dp) per
                // design unit.
                val cardWidth = (maxWidth - 54.dp) / 2f
                // Four cards give two rows of two. An odd count would leave a single card in the
                // last row.
                cards.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { card ->
                            HomeFeatureCard(card.first, card.second, cardWidth / 294f, card.third)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // This uses the same 54.dp of padding and gap. At 390.dp wide the unit is
                    // 336/694, about 0.484.dp.
                    val actionWidth = (maxWidth - 54.dp) / 694f
                    HomeAction("CLEAR CACHE", HomeSymbol.CACHE, actionWidth, onClearCache)
                    HomeAction("RELOAD", HomeSymbol.RELOAD, actionWidth, onReload)
                }
                Spacer(Modifier.height(36.dp))
                // Only the 40.dp of column padding is taken off. At 390.dp wide the unit is
                // 350/346, about 1.012.dp.
                HomeVpnControl(vpnLabel, vpnDetail, (maxWidth - 40.dp) / 346f)
                Spacer(Modifier.height(20.dp))
                HomeContacts(contactLabel, contactDetail, contactNote, scale * 0.7f, true)
                Spacer(Modifier.height(20.dp))
            }
            // This ends the box content here, so the landscape layout below is never composed in
            // portrait.
            return@BoxWithConstraints
        }
        // The fixed scaled size is centred, leaving empty margins on the axis that did not set the
        // scale.
        Column(
            modifier = Modifier
                .size(scale * 1598f, scale * 877f)
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(scale * 72f))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = scale * 58f),
                contentAlignment = Alignment.TopStart,
            ) {
                HomeHeader(scale, onHeaderLeft, onHeaderRight)
            }
            Spacer(Modifier.height(scale * 107f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(scale * 39f),
                verticalAlignment = Alignment.Top,
            ) {
                // Portrait cards run their action directly, so only these clicks change
                // selectedCard and move the focus requester.
                cards.forEachIndexed { index, card ->
                    HomeFeatureCard(
                        title = card.first,
                        type = card.second,
                        width = scale,
                        onClick = { selectCard(index, card.third, selectedCard) },
                        modifier = if (index == selectedCard.intValue) Modifier.focusRequester(focusRequester) else Modifier,
                    )
                }
            }
            Spacer(Modifier.height(scale * 71f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(scale * 60f),
                verticalAlignment = Alignment.Top,
            ) {
                HomeAction("CLEAR CACHE", HomeSymbol.CACHE, scale, onClearCache)
                HomeAction("RELOAD", HomeSymbol.RELOAD, scale, onReload)
                HomeVpnControl(vpnLabel, vpnDetail, scale)
            }
            Spacer(Modifier.height(scale * 60f))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = scale * 59f),
                contentAlignment = Alignment.TopStart,
            ) {
                HomeContacts(contactLabel, contactDetail, contactNote, scale, false)
            }
        }
    }
}

// Marks the card as selected, then runs its action.
private fun selectCard(
    index: Int,
    onClick: () -> Unit,
    selection: MutableIntState,
) {
    // The index is stored before the action runs, so it is kept even if the action throws.
    selection.intValue = index
    onClick()
}
