/*
 * Defines three decoder mode choices, each paired with a readable label.
 */
package com.obreza.app

enum class HardwareDecoderMode(val displayName: String) {
    AUTO("Auto (Best Performance)"),
    HARDWARE("Hardware Accelerated (MediaCodec)"),
    SOFTWARE("Software Decoding (High Compatibility)")
}
