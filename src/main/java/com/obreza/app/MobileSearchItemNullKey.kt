package com.obreza.app

/**
 * Yields null for any item; the argument is never read.
 */
internal object MobileSearchItemNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
