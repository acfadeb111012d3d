/*
 * Lifecycle states a playback session can report.
 */
package com.obreza.app

enum class PlaybackStatus { IDLE, BUFFERING, READY, RETRYING, ENDED, FAILED }
