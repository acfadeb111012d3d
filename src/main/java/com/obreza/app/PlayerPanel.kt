package com.obreza.app

/**
 * Panels the player overlay can show.
 */
internal enum class PlayerPanel { AUDIO, SUBTITLES, QUALITY, INFO, SETTINGS, CHANNELS, CATCHUP, EPISODES, ASPECT, ENGINE, TIMER, VOLUME, EPG, TRACKS }
