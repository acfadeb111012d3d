/*
 * Saves and restores a map from video type to channel categories as one binary file through
 * AtomicFile. write emits a header (version, url, the source file's length and lastModified), a
 * record count, then one flat record per channel tagged with its type ordinal and group name. read
 * checks that header against the current url and source file and rebuilds the nested grouping in
 * file order. Any mismatch, truncation or bad value makes read return null rather than throw. The
 * field order in read and write must match exactly.
 */
package com.obreza.app

import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

object CatalogSnapshot {
    /**
     * Checked first on read, so any other value rejects the file; change it whenever the record
     * layout changes.
     */
    private const val VERSION = 1

    /**
     * runCatching turns failed require checks, EOF and out-of-range ordinals into a null result.
     */
    fun read(file: File, source: File, url: String): Map<VideoType, List<ChannelCategory>>? = runCatching {
        DataInputStream(AtomicFile(file).openRead().buffered()).use { input ->
            require(input.readInt() == VERSION && input.text() == url)
            // Any change to the source file's size or modification time invalidates the snapshot.
            require(
                input.readLong() == source.length() &&
                    input.readLong() == source.lastModified()
            )
            val total = input.readInt()
            // A catalog written with zero channels therefore reads back as null.
            require(total in 1..1_000_000)
            // LinkedHashMaps keep types and groups in the order their first record appeared,
            // reproducing the written order.
            linkedMapOf<VideoType, LinkedHashMap<String, MutableList<Channel>>>().also { groups ->
                repeat(total) {
                    // Relies on VideoType keeping the same entry order between write and read.
                    val type = VideoType.entries[input.readInt()]
                    val group = requireNotNull(input.text())
                    // Reads fields in exactly the order write emits them; -1 means a null season
                    // or episode, and NaN means a null rating.
                    val channel = Channel(
                        name = requireNotNull(input.text()),
                        logoUrl = input.text(),
                        streamUrl = requireNotNull(input.text()),
                        groupTitle = input.text(),
                        catchupDays = input.readInt(),
                        catchupSource = input.text(),
                        videoType = type,
                        seriesName = input.text(),
                        episodeNum = input.text(),
                        seasonNumber = input.readInt().takeIf { it >= 0 },
                        episodeNumber = input.readInt().takeIf { it >= 0 },
                        tmdbPosterPath = input.text(),
                        tmdbBackdropPath = input.text(),
                        tmdbOverview = input.text(),
                        tmdbRating = input.readDouble().takeIf { !it.isNaN() },
                        releaseYear = input.text(),
                        providerSeriesId = input.text(),
                        epgId = input.text(),
                        epgUrl = input.text(),
                        catalogueOnly = input.readBoolean()
                    ).apply {
                        // These four are assigned after construction but still follow
                        // catalogueOnly in the stream.
                        metadataManaged = input.readBoolean()
                        providerGenres = input.text()
                        providerDirector = input.text()
                        providerCast = input.text()
                    }
                    groups.getOrPut(type) { linkedMapOf() }
                        .getOrPut(group) { mutableListOf() }.add(channel)
                }
                // Trailing bytes mean the count or layout disagrees, so the whole snapshot is
                // rejected.
                require(input.read() == -1)
            }.mapValues { (_, categories) ->
                categories.map { (name, channels) -> ChannelCategory(name, channels) }
            }
        }
    }.getOrNull()

    /**
     * If anything fails, the partial file is discarded and any earlier snapshot stays intact.
     */
    @Throws(IOException::class)
    fun write(
        file: File,
        source: File,
        url: String,
        catalog: Map<VideoType, List<ChannelCategory>>
    ) {
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            val stream = DataOutputStream(output.buffered())
            stream.writeInt(VERSION)
            stream.text(url)
            stream.writeLong(source.length())
            stream.writeLong(source.lastModified())
            // Must equal the number of records written below; for example, groups of 3 and 4
            // channels give 7.
            stream.writeInt(catalog.values.sumOf { groups -> groups.sumOf { it.channels.size } })
            catalog.forEach { (type, groups) ->
                groups.forEach { group ->
                    group.channels.forEach { channel ->
                        stream.writeInt(type.ordinal)
                        // The category name is stored in every record because read regroups
                        // channels from it.
                        stream.text(group.name)
                        stream.text(channel.name)
                        stream.text(channel.logoUrl)
                        stream.text(channel.streamUrl)
                        stream.text(channel.groupTitle)
                        stream.writeInt(channel.catchupDays)
                        stream.text(channel.catchupSource)
                        stream.text(channel.seriesName)
                        stream.text(channel.episodeNum)
                        // -1 is the null sentinel, so a stored negative number also reads back as
                        // null.
                        stream.writeInt(channel.seasonNumber ?: -1)
                        stream.writeInt(channel.episodeNumber ?: -1)
                        stream.text(channel.tmdbPosterPath)
                        stream.text(channel.tmdbBackdropPath)
                        stream.text(channel.tmdbOverview)
                        // NaN stands for a missing rating, since DataOutputStream has no null
                        // double.
                        stream.writeDouble(channel.tmdbRating ?: Double.NaN)
                        stream.text(channel.releaseYear)
                        stream.text(channel.providerSeriesId)
                        stream.text(channel.epgId)
                        stream.text(channel.epgUrl)
                        stream.writeBoolean(channel.catalogueOnly)
                        stream.writeBoolean(channel.metadataManaged)
                        stream.text(channel.providerGenres)
                        stream.text(channel.providerDirector)
                        stream.text(channel.providerCast)
                    }
                }
            }
            // Buffered bytes must reach the file before finishWrite commits it.
            stream.flush()
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // Drops the partial file and rethrows, leaving the previous snapshot in place.
            atomic.failWrite(output)
            throw error
        }
    }

    // Length-prefixed UTF-8; a length of -1 stands for null.
    private fun DataOutputStream.text(value: String?) {
        if (value == null) {
            writeInt(-1)
        } else {
            // The prefix counts bytes, not characters; for example, "é" is written as length 2.
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeInt(bytes.size)
            write(bytes)
        }
    }

    private fun DataInputStream.text(): String? {
        val length = readInt()
        if (length == -1) return null
        // Caps strings at 16 MiB, so a corrupt length fails before a huge array is allocated.
        require(length in 0..(16 shl 20))
        // readFully throws on truncated data, which read turns into null.
        return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
    }
}
