/*
 * Holds a genre by its name only, with no id.
 */
package com.obreza.app

data class TmdbGenre(val name: String)
