/*
 * Four buffering presets, each pairing a display label with a duration in milliseconds.
 */
package com.obreza.app

enum class BufferSize(val displayName: String, val durationMs: Int) {
    ULTRA_LOW("1 Second (Ultra Low Latency)", 1000),
    BALANCED("3 Seconds (Balanced)", 3000),
    HIGH_STABILITY("5 Seconds (High Stability)", 5000),
    SLOW_CONNECTION("10 Seconds (Slow Connection Buffer)", 10000)
}
