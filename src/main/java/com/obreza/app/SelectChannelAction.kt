/*
 * A click handler that selects its channel only when the client allows playback, and clears the
 * catalog selection at the same time.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class SelectChannelAction(
    private val client: PlatformEnrollmentClient,
    private val channel: Channel,
    private val selectedCatalogId: MutableState<String?>,
    private val selected: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        if (client.mayPlay()) {
            selectedCatalogId.value = null
            selected.value = channel
        }
    }
}
