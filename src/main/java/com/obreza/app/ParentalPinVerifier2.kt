/*
 * Checks an entered PIN through the preferences' parental PIN verification.
 */
package com.obreza.app

internal class ParentalPinVerifier2(
    private val preferences: AppPreferences
) : (String) -> Boolean {
    override fun invoke(pin: String): Boolean =
        preferences.verifyParentalPin(pin)
}
