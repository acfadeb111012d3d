package com.obreza.app

// Orders official videos before unofficial ones.
class VideoOfficialComparator<T> : Comparator<T> {

	/**
	 * Arguments are swapped so official (true) sorts first; non-TmdbVideo items throw.
	 */
	override fun compare(a: T, b: T) = compareValues((b as TmdbVideo).official, (a as TmdbVideo).official)

}
