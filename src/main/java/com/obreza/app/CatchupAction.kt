/*
 * Zero-argument callback that passes its program to onCatchup only when replay is true.
 */
package com.obreza.app

internal class CatchupAction(
    private val replay: Boolean,
    private val onCatchup: ((EpgProgram) -> Unit)?,
    private val program: EpgProgram
) : () -> Unit {
    override fun invoke() {
        if (replay) onCatchup?.invoke(program)
    }
}
