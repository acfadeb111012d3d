/*
 * Sets the auth error state to the response's error text, or a fixed fallback when that is null.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal fun showActivationError(
    response: ActivateCodeResponse,
    authError: MutableState<String?>
) {
    authError.value = response.error ?: "Invalid or expired activation code."
}
