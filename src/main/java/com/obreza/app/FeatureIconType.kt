/*
 * Four icon kinds: live, movies, series and settings.
 */
package com.obreza.app

enum class FeatureIconType { LIVE, MOVIES, SERIES, SETTINGS }
