/*
 * Opens a stream in an outside app. It builds a view intent whose type is guessed from the URL's
 * ending, then sends it to a chooser, to the system default or to one package, as the mode says.
 * The outcome comes back as an ExternalLaunchResult rather than as a thrown exception.
 */
package com.obreza.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

private const val MX_FREE_PACKAGE = "com.mxtech.videoplayer.ad"
private const val MX_PRO_PACKAGE = "com.mxtech.videoplayer.pro"
private const val VLC_PACKAGE = "org.videolan.vlc"

fun launchExternalPlayer(
    context: Context,
    channel: Channel,
    playbackUrl: String,
    mode: ExternalPlayerMode,
    positionMs: Long? = null
): ExternalLaunchResult {
    if (mode == ExternalPlayerMode.INTERNAL) return ExternalLaunchResult.UseInternal

    val baseIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(playbackUrl), playbackMimeType(playbackUrl))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_TITLE, channel.name)
        putExtra("title", channel.name)
        // Title and position each go under two keys; a null or non-positive position adds neither
        // position extra.
        positionMs
            ?.takeIf { it > 0L }
            ?.let { position ->
                putExtra("position", position)
                putExtra("extra_position", position)
            }
    }

    val intent = when (mode) {
        // Cannot be reached after the early return, but the when must still name every mode.
        ExternalPlayerMode.INTERNAL -> return ExternalLaunchResult.UseInternal
        ExternalPlayerMode.ASK -> Intent.createChooser(baseIntent, "Play ${channel.name} with")
        ExternalPlayerMode.SYSTEM -> baseIntent
        ExternalPlayerMode.VLC -> baseIntent.setPackage(VLC_PACKAGE)
        ExternalPlayerMode.MX_PLAYER -> {
            // The free package wins when both are installed; with neither, no launch is tried.
            val packageName = listOf(MX_FREE_PACKAGE, MX_PRO_PACKAGE).firstOrNull { packageName ->
                context.packageManager.getLaunchIntentForPackage(packageName) != null
            } ?: return ExternalLaunchResult.Unavailable(mode.displayName)
            baseIntent.setPackage(packageName)
        }
    }

    // A pinned package with no matching activity yields Unavailable; other exceptions become
    // Failed, whose message may be null.
    return try {
        context.startActivity(intent)
        ExternalLaunchResult.Launched
    } catch (_: ActivityNotFoundException) {
        ExternalLaunchResult.Unavailable(mode.displayName)
    } catch (e: Exception) {
        ExternalLaunchResult.Failed(e.message)
    }
}

fun playbackMimeType(url: String): String {
    val clean = url.substringBefore('?').substringBefore('#').lowercase()
    return when {
        clean.endsWith(".m3u8") -> "application/vnd.apple.mpegurl"
        clean.endsWith(".mpd") -> "application/dash+xml"
        clean.endsWith(".ts") -> "video/mp2t"
        clean.endsWith(".mp4") -> "video/mp4"
        clean.endsWith(".mkv") -> "video/x-matroska"
        else -> "video/*"
    }
}
