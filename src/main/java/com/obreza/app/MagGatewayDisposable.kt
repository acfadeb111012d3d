package com.obreza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MagGatewayDisposable(
    private val magGatewayDelegate: MutableState<MagMediaGateway?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Closes whichever gateway the state holds at disposal; null skips closing.
        magGatewayDelegate.value?.close()
    }
}
