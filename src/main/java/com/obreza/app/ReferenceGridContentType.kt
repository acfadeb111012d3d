package com.obreza.app

// Every item shares the same (null) content type.
internal class ReferenceGridContentType(private val items: List<SettingsMenuItem>) : (Int) -> Any? {
    /**
     * The list lookup still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
