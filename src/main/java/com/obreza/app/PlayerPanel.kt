package com.obreza.app

/**
 * Panels the player overlay can show, visible only in this file.
 */
private enum class PlayerPanel { AUDIO, SUBTITLES, QUALITY, INFO, SETTINGS, CHANNELS, CATCHUP, EPISODES, ASPECT, ENGINE, TIMER, VOLUME }
