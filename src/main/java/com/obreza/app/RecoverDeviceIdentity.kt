/*
 * Swaps the current device identity for the store's recovered one, binds diagnostics to it, then
 * flags identity as ready.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

suspend fun recoverDeviceIdentity(
    identityStore: DeviceIdentityStore,
    identityState: MutableState<DeviceIdentity?>,
    identityReadyState: MutableState<Boolean>
) {
    // A null identity throws here, so the ready flag is never set.
    val localIdentity = identityState.value!!
    val recoveredIdentity = identityStore.recover(localIdentity)
    identityState.value = recoveredIdentity
    AppDiagnostics.bind(identityState.value!!)

    identityReadyState.value = true
}
