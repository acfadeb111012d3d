/*
 * Checks a parental PIN against the preferences, returning their verdict unchanged.
 */
package com.obreza.app

internal class AltParentalPinVerifier(
    private val preferences: AppPreferences,
) : (String) -> Boolean {
    override fun invoke(pin: String): Boolean {
        return preferences.verifyParentalPin(pin)
    }
}
