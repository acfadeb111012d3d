package com.obreza.app

import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.sync.Mutex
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
        // A call into TenantRuntime that the previous test left suspended (its resumption went with that test's main looper) would keep its lock.
        (TenantRuntime::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null) as Mutex).run { if (isLocked) unlock() }
        if (up) PanelServer.start()
    }

    override fun after() = PanelServer.stop()
}
