/*
 * Prepares text for diagnostics. diagnosticText cuts input to 32,000 characters, replaces http,
 * https and mag URLs, and redacts values after secret-like keys. It then strips control characters
 * other than tab, newline and carriage return, and cuts the result to limit. diagnosticStack
 * formats a throwable and its causes and passes the result through the same cleaning.
 */
package com.obreza.app

import java.util.Collections
import java.util.IdentityHashMap

/** Removes URLs, likely secrets and control characters, then truncates to [limit]. */
fun String.diagnosticText(limit: Int = 12_000): String =
    take(32_000)
        .replace(Regex("(?i)(?:https?|mag)://[^\\s<>\\\"]+"), "[url removed]")
        .replace(
            Regex("(?im)(\\b(?:authorization|cookie)\\b[\\\"']?\\s*[:=]\\s*)[^\\r\\n]*"),
            "$1[redacted]"
        )
        // Redact quoted or bare values that follow secret-looking keys.
        .replace(
            Regex(
                "(?i)(\\b(?:password|passwd|username|token|authorization|cookie|deviceKey|" +
                    "recoveryToken|signature)\\b[\\\"']?\\s*[:=]\\s*)" +
                    "(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&}]+)"
            ),
            "$1[redacted]"
        )
        .replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), "")
        .take(limit)

fun Throwable.diagnosticStack(): String {
    // Follow up to four causes, stopping at a cycle.
    return buildString {
        var current: Throwable? = this@diagnosticStack
        // The set compares by identity rather than equals, so a cause that points back to an
        // earlier throwable makes add return false and ends the loop.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        for (depth in 0 until 4) {
            val throwable = current?.takeIf { seen.add(it) } ?: break
            // The builder is empty only for the first throwable, so every later one starts with
            // Caused by:.
            if (isNotEmpty()) append("Caused by: ")
            append(throwable.javaClass.name).append(": ").append(throwable.message.orEmpty().take(1500)).append('\n')
            throwable.stackTrace.take(40).forEach { append(" at ").append(it).append('\n') }
            current = throwable.cause
        }
    }.diagnosticText()
}
