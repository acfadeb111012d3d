package com.obreza.app

import androidx.lifecycle.ViewModelProvider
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
        // One JVM hosts each test's application in turn; the lifecycle's shared view-model factory would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        if (up) PanelServer.start()
    }

    override fun after() = PanelServer.stop()
}
