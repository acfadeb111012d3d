package com.obreza.app

// Gives no key for any item.
internal object ItemsDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
