package com.obreza.app

/** What the Android build generates for the app; this build has no generator. */
object BuildConfig {
    const val DEBUG = false
}
