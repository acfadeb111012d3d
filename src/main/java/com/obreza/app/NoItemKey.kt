package com.obreza.app

// Default per-item lookup for the program list: always yields null.
internal object NoItemKey : (Any) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type allows only null.
     */
    override fun invoke(item: Any): Nothing? = null
}
