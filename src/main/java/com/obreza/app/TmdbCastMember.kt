/*
 * Holds one cast entry; profile_path may be null, which TmdbClient.getImageUrl accepts.
 */
package com.obreza.app

data class TmdbCastMember(val id: Int, val name: String, val character: String?, val profile_path: String?)
