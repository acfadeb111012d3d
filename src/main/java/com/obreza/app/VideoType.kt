/*
 * Kinds of content; LIVE turns on retry handling in the listener.
 */
package com.obreza.app

enum class VideoType { LIVE, MOVIE, SERIES }
