package com.obreza.app

/** One season within a series: its number and its episodes in playback order. */
