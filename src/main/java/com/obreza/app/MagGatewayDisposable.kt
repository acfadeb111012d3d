/*
 * Compose effect cleanup that closes whichever gateway the shared state holds when disposed, not
 * when created; a null value closes nothing.
 */
package com.obreza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MagGatewayDisposable(
    private val magGateway: MutableState<MagMediaGateway?>,
) : DisposableEffectResult {
    override fun dispose() {
        magGateway.value?.close()
    }
}
