/*
 * A key function that returns null for every item.
 */
package com.obreza.app

private object DashboardGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
