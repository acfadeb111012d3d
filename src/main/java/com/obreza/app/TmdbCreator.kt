/*
 * Holds only a creator's name; no other field is kept.
 */
package com.obreza.app

data class TmdbCreator(val name: String)
