package com.obreza.app

class ProgramItemType(
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Always null, so every program row shares one content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only for the list's bounds check; no content type is used.
        items[index]
        return null
    }
}
