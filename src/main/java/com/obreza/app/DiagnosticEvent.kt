package com.obreza.app

/** A diagnostic record stored by [DiagnosticQueue]. */
data class DiagnosticEvent(
    val id: String,
    val timestamp: Long,
    val kind: String,
    val severity: String,
    val message: String,
    val stack: String,
    val screen: String,
    val sessionId: String,
    val environment: Map<String, String>,
    val details: Map<String, String>,
    val breadcrumbs: List<String>
)
