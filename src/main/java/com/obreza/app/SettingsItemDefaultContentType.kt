package com.obreza.app

// Default content type for lazy items: every item shares the null type.
internal object SettingsItemDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so it can stand in for any item type.
     */
    override fun invoke(item: Any?): Any? = null
}
