package com.obreza.app

import androidx.compose.runtime.DisposableEffectResult

class ChannelKeyHandlerDisposable(
    private val activity: MainActivity,
    private val handler: Function1<*, *>,
) : DisposableEffectResult {
    /**
     * Identity comparison keeps a handler that a newer effect installed before this disposal.
     */
    override fun dispose() {
        // Only clear the handler if it is still the one this effect installed.
        if (activity.liveChannelKeyHandler === handler) {
            activity.liveChannelKeyHandler = null
        }
    }
}
