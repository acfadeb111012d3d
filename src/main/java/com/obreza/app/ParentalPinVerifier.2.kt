package com.obreza.app

internal class ParentalPinVerifier(
    private val preferences: AppPreferences
) : (String) -> Boolean {
    /**
     * True exactly when preferences.verifyParentalPin accepts the PIN; nothing else is checked.
     */
    override fun invoke(pin: String): Boolean =
        preferences.verifyParentalPin(pin)
}
