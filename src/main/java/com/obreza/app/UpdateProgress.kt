/*
 * Holds download counts and derives a whole percent clamped to 0–100.
 */
package com.obreza.app

data class UpdateProgress(
    val downloaded: Long = 0,
    val total: Long = -1
) {
    val percent: Int?
        get() = if (total > 0) {
            ((downloaded * 100) / total).toInt().coerceIn(0, 100)
        } else {
            // A total of zero or less, such as the default -1, gives null.
            null
        }
}
