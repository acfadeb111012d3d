/*
 * Sets the auth error state to one fixed code-verification failure message.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal fun showVerificationError(authError: MutableState<String?>) {
    authError.value = "Unable to verify this code. Check the code and try again."
}
