/*
 * Player choices, each carrying the label reported in Unavailable results.
 */
package com.obreza.app

enum class ExternalPlayerMode(val displayName: String) {
    INTERNAL("Kalki built-in player"),
    ASK("Ask every time"),
    SYSTEM("System default player"),
    VLC("VLC for Android"),
    MX_PLAYER("MX Player")
}
