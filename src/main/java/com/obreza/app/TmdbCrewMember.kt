/*
 * Holds a crew member's name and job, both non-null.
 */
package com.obreza.app

data class TmdbCrewMember(val name: String, val job: String)
