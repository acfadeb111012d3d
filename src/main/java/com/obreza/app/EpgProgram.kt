/*
 * Holds one program guide entry; the millisecond timestamps and the portal id are optional and
 * default to null.
 */
package com.obreza.app

data class EpgProgram(
    val title: String,
    val description: String,
    val startTime: String,
    val endTime: String,
    val startTimestampMs: Long? = null,
    val endTimestampMs: Long? = null,
    val isLiveNow: Boolean = false,
    val catchupAvailable: Boolean = false,
    val portalProgramId: String? = null
)
