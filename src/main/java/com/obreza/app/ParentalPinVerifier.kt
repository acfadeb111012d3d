/*
 * Same check as AltParentalPinVerifier: the preferences' verifyParentalPin result, passed straight
 * through.
 */
package com.obreza.app

internal class ParentalPinVerifier(
    private val preferences: AppPreferences,
) : (String) -> Boolean {
    override fun invoke(pin: String): Boolean {
        return preferences.verifyParentalPin(pin)
    }
}
