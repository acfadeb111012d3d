/*
 * Shows the details page for one movie or series channel and picks one of three layouts. Non-TV
 * devices held in portrait get MobileMovieDetailsExperience, TV devices get ReferenceMovieDetails
 * in any orientation, and the remaining non-TV landscape case is built here. That layout stacks a
 * top bar, a hero row (poster beside the action buttons, title, metadata, description and chips)
 * and an optional cast row of CastCard items over an optional backdrop image. The favorite state
 * is held locally for an instant label change and is also written to the channel and passed to
 * onToggleFavorite.
 */
package com.obreza.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import coil.compose.AsyncImage

@Composable
fun MovieDetailsScreen(
    channel: Channel,
    onPlayClicked: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onBack: () -> Unit
) {
    val profile = rememberDeviceProfile()
    // The profile check comes first, so a TV in portrait never takes the mobile layout and falls
    // through to the TV branch below.
    if (profile != DeviceProfile.TV && isPortrait()) {
        MobileMovieDetailsExperience(
            channel = channel,
            onPlayClicked = onPlayClicked,
            onToggleFavorite = onToggleFavorite,
            onBack = onBack
        )
        return
    }
    if (rememberDeviceProfile() == DeviceProfile.TV) {
        ReferenceMovieDetails(channel, onPlayClicked, onToggleFavorite, onBack)
        return
    }
    // Only non-TV devices that are not in portrait reach this point.
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // The compact flag switches nearly every size, gap and font below to its smaller value.
    val compact = isCompactScreen()
    // Seeded from each channel shown. The favorite button flips this local state so its label
    // changes at once, and it also writes the value back to the channel.
    var isFavorite by remember(channel.streamUrl) { mutableStateOf(channel.isFavorite) }
    // The requester is kept across recompositions so the same instance stays attached to the WATCH
    // NOW button.
    val playFocusRequester = remember { FocusRequester() }
    // Keyed by streamUrl, so focus moves to WATCH NOW again for each new title. runCatching drops
    // the exception requestFocus throws when the requester is not yet attached to a node.
    LaunchedEffect(channel.streamUrl) { runCatching { playFocusRequester.requestFocus() } }
    val isSeries = channel.videoType == VideoType.SERIES
    val seriesTitle = seriesTitle(channel)
    // The fetched facts may be null, for example before they arrive, and the cast list below is
    // then empty.
    val details = rememberTitleFacts(channel, isSeries, seriesTitle)
    // Only cast members with a portrait are shown, up to 8.
    val cast = (details?.credits?.cast ?: emptyList())
        .filter { !it.profile_path.isNullOrBlank() }
        .take(8)

    // The screen brush is the base fill that shows when there is no backdrop.
    Box(modifier = Modifier.fillMaxSize().background(kalkiScreenBrush())) {
        // A null or blank backdrop path skips both the image and its overlay.
        if (!channel.tmdbBackdropPath.isNullOrBlank()) {
            AsyncImage(
                model = channel.tmdbBackdropPath,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient overlay sits on top of the backdrop so the text drawn over it stays
            // readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xF00A0C12), Color(0xE00A0C12), Color(0xB00A0C12))
                        )
                    )
            )
        }
        // The whole column scrolls vertically, so a long description or the cast row can extend
        // past the screen height. The horizontal LazyRow inside does not clash with this vertical
        // scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (compact) 24.dp else 44.dp,
                    vertical = if (compact) 14.dp else 24.dp
                )
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top bar — back pill left, clock right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back pill calls onBack directly and does no other work.
                KalkiBackPill(onBack = onBack, label = strings.backAction, compact = compact)
                TvClock(
                    color = KalkiColors.textSecondary,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Spacer(Modifier.height(if (compact) 14.dp else 26.dp))

            // Hero row — portrait left + info column right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 20.dp else 36.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Poster frame is fixed width with a 2:3 ratio, for example 190 dp wide gives 285
                // dp tall, and the dark fill shows behind a Fit-scaled image or placeholder.
                Box(
                    modifier = Modifier
                        .width(if (compact) 130.dp else 190.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF161B26))
                        .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The elvis only falls back on null, so a blank tmdbPosterPath does not try
                    // logoUrl and the text placeholder shows instead.
                    val posterUrl = channel.tmdbPosterPath ?: channel.logoUrl
                    if (!posterUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = posterUrl,
                            contentDescription = channel.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // Any video type other than MOVIE, not only SERIES, gets the series label
                        // here.
                        Text(
                            if (channel.videoType == VideoType.MOVIE) strings.movies.uppercase() else strings.series.uppercase(),
                            color = KalkiColors.textMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // Right info column.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Action pills row.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This is the button the focus request above targets.
                        KalkiPillButton(
                            "WATCH NOW",
                            onClick = { onPlayClicked(channel) },
                            modifier = Modifier.focusRequester(playFocusRequester),
                            icon = Icons.Outlined.PlayArrow,
                            compact = compact
                        )
                        // The trailer button plays nothing and only shows a short toast.
                        KalkiPillButton(
                            "TRAILER",
                            onClick = { Toast.makeText(context, "No trailer available for this title", Toast.LENGTH_SHORT).show() },
                            icon = Icons.Outlined.PlayArrow,
                            compact = compact
                        )
                        // The click flips the local state, writes it onto the channel object and
                        // then hands that same channel to onToggleFavorite. The caller therefore
                        // sees the updated flag.
                        KalkiPillButton(
                            if (isFavorite) "FAVORITE ★" else "FAVORITE ☆",
                            onClick = {
                                isFavorite = !isFavorite
                                channel.isFavorite = isFavorite
                                onToggleFavorite(channel)
                            },
                            icon = Icons.Outlined.StarOutline,
                            compact = compact
                        )
                    }

                    // The gap after the action row is 12 dp on compact screens and 20 dp
                    // otherwise.
                    Spacer(Modifier.height(if (compact) 12.dp else 20.dp))

                    // Title (big caps, breathing room).
                    Text(
                        channel.name.uppercase(),
                        color = KalkiColors.textPrimary,
                        fontSize = if (compact) 22.sp else 32.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    // The gap under the title is 8 dp in both layouts.
                    Spacer(Modifier.height(8.dp))

                    // Meta line: release year and rating. Only renders the line when there's at
                    // least one piece of data, so empty metadata doesn't leave an awkward gap.
                    val meta = buildList {
                        // A blank release year is dropped, so it neither shows nor adds a
                        // separator.
                        channel.releaseYear?.takeIf { it.isNotBlank() }?.let { add(it) }
                        // Only positive ratings appear. For example, 7.46 becomes "★ 7.5", and
                        // format uses the default locale, so some locales show "7,5".
                        channel.tmdbRating?.takeIf { it > 0.0 }?.let { add("★ ${"%.1f".format(it)}") }
                    }
                    // With year "2019" and rating 7.46 the line reads "2019     ★ 7.5"; with only
                    // one value there is no separator.
                    if (meta.isNotEmpty()) {
                        Text(
                            meta.joinToString("     "),
                            color = KalkiColors.textMuted,
                            fontSize = if (compact) 11.sp else 13.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 0.8.sp
                        )
                        // This spacer is inside the branch, so the gap disappears together with
                        // the meta line.
                        Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
                    }

                    // Description, clamped to 4 or 6 lines.
                    val description = metadataText(channel.tmdbOverview) ?: "The provider has not supplied a description for this title."
                    // Text past the line limit ends in an ellipsis rather than growing the hero
                    // row further.
                    Text(
                        description,
                        color = KalkiColors.textSecondary,
                        fontSize = if (compact) 11.5.sp else 13.5.sp,
                        lineHeight = if (compact) 17.sp else 21.sp,
                        maxLines = if (compact) 4 else 6,
                        overflow = TextOverflow.Ellipsis
                    )

                    // The gap before the chip row is 12 dp on compact screens and 18 dp otherwise.
                    Spacer(Modifier.height(if (compact) 12.dp else 18.dp))

                    // Group + content-type chips.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The group chip appears only for a non-blank group title.
                        channel.groupTitle?.takeIf { it.isNotBlank() }?.let {
                            KalkiTagChip(it, compact)
                        }
                        // The type chip always shows, with MOVIE getting the movies label and
                        // every other type the series label.
                        KalkiTagChip(if (channel.videoType == VideoType.MOVIE) strings.movies else strings.series, compact)
                    }
                }
            }

            // Cast row: "CAST :" header and portrait cards in a horizontally scrollable row,
            // each with the member's name below. Hidden when no cast member has a portrait.
            if (cast.isNotEmpty()) {
                // The top spacer is inside the check, so an empty cast leaves no extra gap under
                // the hero row.
                Spacer(Modifier.height(if (compact) 18.dp else 30.dp))
                Text(
                    "CAST :",
                    color = KalkiColors.textPrimary,
                    fontSize = if (compact) 13.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp
                )
                Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
                // Only the visible cards are composed as the row scrolls sideways.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp)
                ) {
                    // Keyed by place and cast id, as one person may be credited twice. LazyRow
                    // requires keys to be unique and throws on duplicates.
                    itemsIndexed(cast, key = { index, member -> "$index:${member.id}" }) { _, member ->
                        CastCard(member, compact)
                    }
                }
                // The bottom padding lets the last row clear the screen edge when the page is
                // scrolled to its end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Draws one cast card: a fixed-width column with a cropped portrait at ratio 0.78 and the name on
 * a single ellipsized line under it. Its only caller passes members already filtered to a
 * non-blank profile_path, so the image URL is always built from a real path.
 */
@Composable
private fun CastCard(member: TmdbCastMember, compact: Boolean) {
    // Card width is 82 dp compact or 112 dp otherwise, which fixes the portrait height at about
    // 105 or 144 dp through the 0.78 ratio.
    Column(
        modifier = Modifier.width(if (compact) 82.dp else 112.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The dark fill shows while the portrait loads or if it fails to load.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.78f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF161B26)),
            contentAlignment = Alignment.TopStart
        ) {
            // The path is turned into a full image URL through TmdbClient.getImageUrl with the
            // "w300" size string.
            AsyncImage(
                model = TmdbClient.getImageUrl(member.profile_path, "w300"),
                contentDescription = member.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(6.dp))
        // Names too long for the card width are cut to one line with an ellipsis.
        Text(
            member.name,
            color = KalkiColors.textSecondary,
            fontSize = if (compact) 9.sp else 10.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
