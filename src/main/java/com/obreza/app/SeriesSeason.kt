package com.obreza.app

/** One season within a series: its number and its episodes in playback order. */
data class SeriesSeason(val number: Int, val episodes: List<Channel>)
