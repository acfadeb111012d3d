/*
 * Outcomes of an outside-player launch: started, defer to the internal player, no handler, or an
 * error.
 */
package com.obreza.app

sealed interface ExternalLaunchResult {
    data object Launched : ExternalLaunchResult
    data object UseInternal : ExternalLaunchResult
    data class Unavailable(val playerName: String) : ExternalLaunchResult
    data class Failed(val message: String?) : ExternalLaunchResult
}
