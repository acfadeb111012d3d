/*
 * Click action that reports its fixed index to onSelect when invoked.
 */
package com.obreza.app

internal class ReferenceChoiceSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
