/*
 * Filters a telemetry map to nine allow-listed keys with short, plain-character values.
 */
package com.obreza.app

/**
 * A 60-character plain value keeps its first 48; others, and blank ones, are dropped.
 */
internal fun telemetryFields(values: Map<String, String>): Map<String, String> = values
    .filterKeys { it in setOf("engine", "contentType", "kind", "severity", "outcome", "stage", "target_version", "status", "sourceType") }
    .mapValues { (_, value) -> if (value.take(48).matches(Regex("[A-Za-z0-9_. -]{1,48}"))) value.take(48) else "" }
    .filterValues { it.isNotBlank() }
