package com.obreza.app

// Default content type for lazy items: every item shares the null type.
private object NestedItemDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every nested item gets the same type.
     */
    override fun invoke(item: Any?): Any? = null
}
