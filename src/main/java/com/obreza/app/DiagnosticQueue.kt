/*
 * Stores diagnostic events on disk as one JSON file per event, named by event id. add writes each
 * file through AtomicFile, so a crash mid-write does not leave a half-written file, and then trims
 * the directory to the newest 80 files by modification time. batch returns up to 10 of the oldest
 * files, and acknowledge deletes files by event id once those events are handled. All three
 * methods lock on the same instance, so pruning, reading and deleting never overlap.
 */
package com.obreza.app

import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException

/** Bounded, crash-safe disk spool for diagnostic events. */
class DiagnosticQueue(private val directory: File) {
    private val gson = Gson()

    @Synchronized
    @Throws(IOException::class)
    fun add(event: DiagnosticEvent) {
        directory.mkdirs()
        val target = File(directory, "${event.id}.json")
        val file = AtomicFile(target)
        val output = file.startWrite()
        try {
            output.write(gson.toJson(event).toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (throwable: Throwable) {
            // failWrite drops the partial temporary file and leaves any earlier content of target
            // in place, and the error is then rethrown to the caller.
            file.failWrite(output)
            throw throwable
        }
        // Keep only the newest MAX_LOCAL_EVENTS files; older ones are deleted.
        directory.listFiles { candidate ->
            candidate.name.endsWith(".json")
        }.orEmpty().sortedByDescending { it.lastModified() }.drop(MAX_LOCAL_EVENTS).forEach { it.delete() }
    }

    @Synchronized
    fun batch(): List<DiagnosticEvent> = directory.listFiles { file ->
        file.name.endsWith(".json")
    }.orEmpty().sortedBy { it.lastModified() }.take(MAX_BATCH).mapNotNull { file ->
        runCatching {
            // A file over 64,000 bytes, one that does not parse, or one that parses to null is
            // deleted, so it cannot keep taking one of the 10 oldest slots.
            require(file.length() <= MAX_EVENT_BYTES)
            requireNotNull(gson.fromJson(file.readText(), DiagnosticEvent::class.java))
        }.getOrElse { file.delete(); null }
    }

    @Synchronized
    fun acknowledge(ids: Collection<String>) {
        // Ids that are not 36 characters of lowercase hex and hyphens are ignored, so nothing is
        // deleted for them.
        ids.filter { it.matches(Regex("[a-f0-9-]{36}")) }.forEach { File(directory, "$it.json").delete() }
    }

    private companion object {
        /** Maximum number of event files kept on disk. */
        const val MAX_LOCAL_EVENTS = 80
        /** Maximum number of events returned by one [batch] call. */
        const val MAX_BATCH = 10
        const val MAX_EVENT_BYTES = 64_000L
    }
}
