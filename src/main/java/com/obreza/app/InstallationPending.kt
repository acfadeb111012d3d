/*
 * Wraps the single InstallationChallenge that is still pending.
 */
package com.obreza.app

data class InstallationPending(val challenge: InstallationChallenge)
