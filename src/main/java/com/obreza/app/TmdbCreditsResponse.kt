/*
 * Groups one credits result into its cast list and crew list.
 */
package com.obreza.app

data class TmdbCreditsResponse(val cast: List<TmdbCastMember>, val crew: List<TmdbCrewMember>)
