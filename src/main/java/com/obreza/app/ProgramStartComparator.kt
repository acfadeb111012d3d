/*
 * Orders programmes by start timestamp, earliest first.
 */
package com.obreza.app

private class ProgramStartComparator : Comparator<EpgProgram> {
    override fun compare(o1: EpgProgram, o2: EpgProgram): Int = compareValues(o1.startTimestampMs, o2.startTimestampMs)
}
