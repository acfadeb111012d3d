/*
 * Holds only a movie's numeric id, nothing else.
 */
package com.obreza.app

data class TmdbMovie(val id: Int)
