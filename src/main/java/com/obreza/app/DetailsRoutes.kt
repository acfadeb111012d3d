package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The details routes of MainActivity's content for the selected channel: a movie's details
 * (MOVIE_DETAILS) and its series' seasons and episodes (SERIES). Episodes come from the library;
 * a series listed only as a catalogue entry has them fetched (loadSeriesEpisodes).
 */
@Composable
internal fun MainActivity.DetailsRoute(screen: String) {
    val channel = selectedChannel.value ?: return
    val strings = LocalAppStrings.current
    val back: () -> Unit = { goBack(screenStack, this) }
    val play: (Channel) -> Unit = { playTitle(it, strings) }
    val favorite: (Channel) -> Unit = { lifecycleScope.launch { toggleFavorite(it, db) } }
    if (screen == "MOVIE_DETAILS") return MovieDetailsScreen(channel, play, favorite, back)
    val title = seriesTitle(channel)
    LaunchedEffect(title) {
        // Back from an episode's player keeps the series as it was.
        if (selectedSeriesName.value == title && episodeLoadError.value == null) return@LaunchedEffect
        selectedSeriesName.value = title
        selectedSeriesEpisodes.value = playbackQueueFor(channel, allChannels.value, emptyList())
        episodeLoadError.value = null
        loadSeriesEpisodes(selectedSeriesEpisodes, loadingEpisodes, episodeLoadError, playlistCache, activePlaylistUrl, selectedSeriesName, appSettings)
    }
    Box(Modifier.fillMaxSize()) {
        SeriesEpisodesScreen(title, selectedSeriesEpisodes.value, play, favorite, back, onSearch = { MainActivity.navigateTo(screenStack, "SEARCH") })
        episodeLoadError.value?.let { Text(it, Modifier.align(Alignment.BottomCenter).background(Color(0xCC000000)).padding(16.dp), color = Color.White) }
    }
}

/** Plays a movie or an episode through startPlayback, which opens PLAYER once the stream starts. */
internal fun MainActivity.playTitle(channel: Channel, strings: AppStrings) = lifecycleScope.launch {
    startPlayback(db, channel, appSettings, this@playTitle, screenStack, strings, playbackOptionsStore, softwareVideoRecovery, selectedChannel,
        playbackRetryToken, currentEngine, streamOptions, playerDiagnostics, showPlaybackTools, healthyEngineSince, lastHealthyPosition,
        healthyEngine, activePlaylistUrl, archivePlayback, archivePlaybackUrl, selectedVideoType, seekCommand, pendingSeekPosition,
        currentPositionMs, durationMs, playbackStatus, playbackErrorMessage, availableAudioTracks, availableSubtitleTracks,
        availableVideoTracks, selectedVideoTrack, selectedAudioTrack, compatibilityAudioPreference, selectedSubtitleTrack,
        activeEngineForStream, isPlayerPlaying)
}

/** The phone portrait form of a movie's details: its provider facts, then MobilePortraitDetails. */
@Composable
fun MobileMovieDetailsExperience(channel: Channel, onPlayClicked: (Channel) -> Unit, onToggleFavorite: (Channel) -> Unit, onBack: () -> Unit) {
    rememberTitleFacts(channel, false, channel.name)
    MobilePortraitDetails(channel, channel.name, null, onPlayClicked, onToggleFavorite, onBack)
}

/** The phone portrait form of a series: its facts on every episode, then seasons and episodes. */
@Composable
fun MobileSeriesEpisodesExperience(seriesName: String, episodes: List<Channel>, onEpisodeSelected: (Channel) -> Unit, onToggleFavorite: (Channel) -> Unit, onBack: () -> Unit, showHeader: Boolean) {
    val series = episodes.firstOrNull()
    rememberTitleFacts(series, true, seriesName, episodes)
    MobilePortraitDetails(series, seriesName, episodes, onEpisodeSelected, onToggleFavorite, onBack, showBanner = showHeader)
}

/** The heading over a series' seasons and episodes. */
@Composable
fun SeriesMediaBanner() = Text("EPISODES", color = homeInk, fontSize = 15.sp, letterSpacing = 1.5.sp, fontFamily = homeFont)
