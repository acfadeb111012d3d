package com.obreza.app

/**
 * Returns null for every item; the argument is never read.
 */
internal object MobileSeriesEpisodesItemNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
