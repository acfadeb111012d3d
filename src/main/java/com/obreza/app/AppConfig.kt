/*
 * Compile-time constants for the panel's base URL and support contact channels.
 */
package com.obreza.app

object AppConfig {
    const val PANEL_BASE_URL: String = "https://panel.example/"
    const val SUPPORT_CONTACT: String = ""
    const val SUPPORT_WHATSAPP: String = ""
    const val SUPPORT_TELEGRAM: String = ""
}
