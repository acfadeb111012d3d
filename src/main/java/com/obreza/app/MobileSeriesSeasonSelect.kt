/*
 * Selects a season by writing its number into the shared MutableIntState, so every composable
 * reading that state sees the new season.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState

internal class MobileSeriesSeasonSelect(
    private val season: SeriesSeason,
    private val selectedSeasonNumber: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        selectedSeasonNumber.intValue = season.number
    }
}
