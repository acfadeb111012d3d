/*
 * Stores MagEntry rows in a binary ".catalog" file beside a source file and writes it atomically
 * through AtomicFile. The header holds a format number plus the source's length and modification
 * time. read returns null once the source changes, and also when the file is missing, truncated,
 * out of bounds or has trailing bytes. read must decode the fields in exactly the order write
 * emits them.
 */
package com.obreza.app

import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

/** Compact source-bound MAG catalogue. */
object MagCatalogSnapshot {
    private const val MAGIC = 1; private const val MAX_ENTRIES = 200_000; private const val MAX_TEXT = 16 * 1024 * 1024
    private fun DataOutputStream.text(value: String?) { if (value == null) writeInt(-1) else { val b = value.toByteArray(); writeInt(b.size); write(b) } }
    /**
     * Each string is stored as its byte length followed by the bytes, with a length of -1 meaning
     * null. A length outside 0..MAX_TEXT fails require, which read turns into null before any
     * buffer is allocated.
     */
    private fun DataInputStream.text(): String? { val n = readInt(); if (n == -1) return null; require(n in 0..MAX_TEXT); val b = ByteArray(n); readFully(b); return String(b) }
    private fun file(source: File) = AtomicFile(File("${source.path}.catalog"))
    fun read(source: File): List<MagEntry>? = runCatching {
        DataInputStream(file(source).openRead().buffered()).use { input ->
            require(input.readInt() == MAGIC && input.readLong() == source.length() && input.readLong() == source.lastModified())
            // A null season or episode is stored as -1 and decodes back to null through takeIf. A
            // count outside 1..MAX_ENTRIES, or any byte left after the last row, makes read return
            // null.
            val n = input.readInt(); require(n in 1..MAX_ENTRIES); ArrayList<MagEntry>(n).also { rows -> repeat(n) { rows += MagEntry(requireNotNull(input.text()), requireNotNull(input.text()), requireNotNull(input.text()), requireNotNull(input.text()), requireNotNull(input.text()), input.text(), input.text(), input.text(), input.text(), input.text(), input.text(), input.readInt(), input.text(), input.readInt().takeIf { it >= 0 }, input.readInt().takeIf { it >= 0 }, input.readBoolean(), input.text(), input.text()) }; require(input.read() == -1) }
        }
    }.getOrNull()
    @Throws(IOException::class)
    fun write(source: File, entries: Collection<MagEntry>) {
        val target = file(source); val out = target.startWrite(); try { val o = DataOutputStream(out.buffered())
            o.writeInt(MAGIC); o.writeLong(source.length()); o.writeLong(source.lastModified()); o.writeInt(entries.size)
            // On any failure failWrite discards the partial file, so the previous snapshot stays
            // readable.
            entries.forEach { e -> o.text(e.id); o.text(e.type); o.text(e.name); o.text(e.category); o.text(e.cmd); o.text(e.image); o.text(e.overview); o.text(e.year); o.text(e.genres); o.text(e.director); o.text(e.cast); o.writeInt(e.archiveDays); o.text(e.seriesTitle); o.writeInt(e.season ?: -1); o.writeInt(e.episode ?: -1); o.writeBoolean(e.container); o.text(e.movieId); o.text(e.seasonId) }; o.flush(); target.finishWrite(out) } catch (e: Throwable) { target.failWrite(out); throw e }
    }
}
