/*
 * Sets up process-wide services when the app starts: telemetry first, then diagnostics, then the
 * tenant runtime, but only when that runtime is enabled.
 */
package com.obreza.app

import android.app.Application

class KalkiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppTelemetry.initialize(this@KalkiApplication)
        AppDiagnostics.install(this@KalkiApplication)
        if (TenantRuntime.enabled) {
            TenantRuntime.initialize(this@KalkiApplication)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }
}
