/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.obreza.app

object SettingsContentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
