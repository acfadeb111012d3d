/*
 * Gives the two clock formats, 12 and 24 hour, each with a label.
 */
package com.obreza.app

enum class ClockFormat(val displayName: String) { HOUR_12("12 hour"), HOUR_24("24 hour") }
