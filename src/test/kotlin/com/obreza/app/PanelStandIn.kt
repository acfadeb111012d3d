package com.obreza.app

import org.junit.rules.ExternalResource
import stubs.AndroidKeyStore
import stubs.PanelServer

/**
 * Puts the panel stand-in (stubs/servers/stubs/PanelServer.java, https on 443 for the hosts the app
 * names) up for one test, or leaves it down with `up = false`, and gives the app a fresh Android
 * Keystore stand-in. Runs before the activity starts: `@get:Rule(order = 0) val panel = PanelStandIn()`.
 */
class PanelStandIn(private val up: Boolean = true) : ExternalResource() {
    override fun before() {
        AndroidKeyStore.install()
        if (up) PanelServer.start()
    }

    override fun after() = PanelServer.stop()
}
