/*
 * Binds one episode to the selection callback, so a no-argument click reports that episode.
 */
package com.obreza.app

internal class MobileSeriesEpisodeSelect(
    private val onEpisodeSelected: (Channel) -> Unit,
    private val episode: Channel
) : Function0<Unit> {
    override fun invoke() {
        onEpisodeSelected(episode)
    }
}
