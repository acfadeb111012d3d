package com.obreza.app

import androidx.compose.runtime.MutableIntState

internal class SelectIndexAction(
    private val index: Int,
    private val selection: MutableIntState
) : () -> Unit {
    /**
     * Writing this state recomposes everything that reads selection.
     */
    override fun invoke() {
        selection.intValue = index
    }
}
