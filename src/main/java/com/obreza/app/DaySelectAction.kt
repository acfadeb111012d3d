package com.obreza.app

import androidx.compose.runtime.MutableIntState

internal class DaySelectAction(
    private val index: Int,
    private val selectedDay: MutableIntState
) : () -> Unit {
    /**
     * Writing this state recomposes everything that reads selectedDay.
     */
    override fun invoke() {
        selectedDay.intValue = index
    }
}
