/*
 * Selectable UI languages, each with its native display name and right-to-left flag.
 */
package com.obreza.app

enum class AppLanguage(val displayName: String, val isRtl: Boolean = false) {
    SYSTEM("System default"),
    ENGLISH("English"),
    URDU("اردو", isRtl = true),
    HINDI("हिन्दी"),
    ARABIC("العربية", isRtl = true)
}
