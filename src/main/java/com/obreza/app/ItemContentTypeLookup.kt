/*
 * Adapts a per-program content-type function into an index lookup over a fixed program list.
 */
package com.obreza.app

internal class ItemContentTypeLookup(
    private val contentType: (EpgProgram) -> Any?,
    private val items: List<EpgProgram>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
