/*
 * Adapts a per-program key function into an index lookup over a fixed program list.
 */
package com.obreza.app

internal class ItemKeyLookup(
    private val key: (EpgProgram) -> Any?,
    private val items: List<EpgProgram>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
