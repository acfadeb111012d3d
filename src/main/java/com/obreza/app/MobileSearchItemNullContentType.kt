/*
 * Content-type function that returns null for any item, so every item reports the same type.
 */
package com.obreza.app

internal object MobileSearchItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
