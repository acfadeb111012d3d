/*
 * Key function that returns null for every item, whatever the item is.
 */
package com.obreza.app

internal object MobileSeriesEpisodesItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
