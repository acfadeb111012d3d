/*
 * Turns a list index into the key computed for the item there.
 */
package com.obreza.app

internal class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
