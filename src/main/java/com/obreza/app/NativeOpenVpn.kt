/*
 * Binds the native OpenVPN library, which is loaded when the object is first used; create returns
 * the handle that the other three calls take.
 */
package com.obreza.app

object NativeOpenVpn {
    init {
        System.loadLibrary("kalki_openvpn")
    }

    external fun create(service: ManagedVpnService): Long
    external fun run(handle: Long, profile: String, username: String?, password: String?, privateKeyPassword: String?)
    external fun stop(handle: Long)
    external fun destroy(handle: Long)
}
