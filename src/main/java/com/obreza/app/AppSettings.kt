/*
 * Holds the user's playback, display, subtitle, parental and playlist preferences as one immutable
 * value, with a default for every field. It also looks up and replaces the set of hidden category
 * names for each VideoType. Changes go through copy, so callers swap in a new settings object
 * instead of mutating it.
 */
package com.obreza.app

data class AppSettings(
    val playerEngine: PlayerEngine = PlayerEngine.AUTO,
    val bufferSize: BufferSize = BufferSize.BALANCED,
    val streamFormat: StreamOutputFormat = StreamOutputFormat.AUTO,
    val decoderMode: HardwareDecoderMode = HardwareDecoderMode.AUTO,
    val defaultAspectRatio: AspectRatioMode = AspectRatioMode.FIT,
    val seekSeconds: Int = 10,
    val contentSort: ContentSort = ContentSort.DEFAULT,
    val contentLayout: ContentLayout = ContentLayout.GRID,
    val deviceMode: DeviceMode = DeviceMode.AUTO,
    val clockFormat: ClockFormat = ClockFormat.HOUR_12,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val externalPlayer: ExternalPlayerMode = ExternalPlayerMode.INTERNAL,
    val resumePlayback: Boolean = true,
    val autoPlayNextEpisode: Boolean = true,
    val playlistRefresh: PlaylistRefresh = PlaylistRefresh.DAILY,
    val videoQuality: VideoQuality = VideoQuality.AUTO,
    val audioLanguage: String = "auto",
    val subtitlesEnabled: Boolean = true,
    val subtitleSizeSp: Int = 34,
    val subtitleTextColor: Long = 0xFFFFFFFF,
    val subtitleBackgroundColor: Long = 0x66000000,
    val parentalControlEnabled: Boolean = false,
    val hiddenLiveCategories: Set<String> = emptySet(),
    val hiddenMovieCategories: Set<String> = emptySet(),
    val hiddenSeriesCategories: Set<String> = emptySet(),
    val hasPlaylist: Boolean = false,
    val activePlaylistUrl: String? = null,
) {
    /**
     * The when covers each VideoType with no else branch, so adding a new VideoType constant stops
     * this from compiling until it is mapped.
     */
    fun hiddenCategories(type: VideoType): Set<String> = when (type) {
        VideoType.LIVE -> hiddenLiveCategories
        VideoType.MOVIE -> hiddenMovieCategories
        VideoType.SERIES -> hiddenSeriesCategories
    }

    /**
     * Replaces the whole set for that type rather than merging. For example, passing MOVIE with
     * setOf("Kids") leaves the live and series sets and the receiver unchanged.
     */
    fun withHiddenCategories(type: VideoType, names: Set<String>): AppSettings = when (type) {
        VideoType.LIVE -> copy(hiddenLiveCategories = names)
        VideoType.MOVIE -> copy(hiddenMovieCategories = names)
        VideoType.SERIES -> copy(hiddenSeriesCategories = names)
    }
}
