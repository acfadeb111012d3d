/*
 * Gives the grid and list content layouts, each with a display label.
 */
package com.obreza.app

enum class ContentLayout(val displayName: String) { GRID("Grid"), LIST("List") }
