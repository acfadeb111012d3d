/*
 * Downloads, checks and opens the installer for an app update APK. downloadAppUpdate runs on the
 * IO dispatcher under a shared mutex. It builds a ResumableApkDownload through updateTransfer and
 * passes it a lambda that calls verifyUpdateApk on the file. verifyUpdateApk checks the SHA-256
 * against the expected hash when one applies, then confirms that the archive's package name,
 * version code and signer set match the installed app. savedUpdateProgress builds the same
 * transfer and returns its progress(). openUpdateInstaller hands a file to the system installer
 * through a FileProvider URI.
 */
package com.obreza.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared by every downloadAppUpdate call, so two transfers in this process never run at the same
 * time.
 */
private val updateDownloadMutex = Mutex()

private fun updateTransfer(context: Context, update: AppUpdateInfo): ResumableApkDownload {
    // Fall back to the tenant-published hash only when it belongs to this exact version.
    val integrity = update.sha256 ?: TenantRuntime.updateHash.takeIf {
        // Example: with sha256 null, tenant mode enabled and a tenant version of 42 matching
        // latestVersionCode 42, the tenant hash is used; a tenant version of 41 gives null.
        TenantRuntime.enabled && TenantRuntime.updateVersion == update.latestVersionCode
    }
    // Each input is one newline-separated line, so a change in any of them yields a different
    // identity. A missing hash or size becomes an empty line.
    val source = listOf(
        context.packageName,
        update.latestVersionCode.toString(),
        update.apkUrl,
        integrity.orEmpty(),
        update.bytes?.toString().orEmpty()
    ).joinToString("\n")
    // newBuilder derives a separate client, so the 30 second read timeout and the disabled
    // redirects leave RetrofitClient.httpClient unchanged.
    return ResumableApkDownload(
        directory = File(context.filesDir, "updates"),
        url = update.apkUrl,
        version = update.latestVersionCode,
        identity = source,
        client = RetrofitClient.httpClient.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build(),
        expectedBytes = update.bytes,
        expectedHash = integrity
    )
}

fun savedUpdateProgress(context: Context, update: AppUpdateInfo): UpdateProgress =
    updateTransfer(context, update).progress()

suspend fun downloadAppUpdate(
    context: Context,
    update: AppUpdateInfo,
    onProgress: (UpdateProgress) -> Unit
): File = withContext(Dispatchers.IO) {
    // withLock suspends, rather than blocks, while another download holds the mutex. The transfer
    // is built inside the lock, so it reads TenantRuntime as it is at that moment.
    updateDownloadMutex.withLock {
        updateTransfer(context, update).download(
            { verifyUpdateApk(context, it, update) },
            onProgress
        )
    }
}

fun verifyUpdateApk(context: Context, file: File, update: AppUpdateInfo) {
    // Same hash choice as updateTransfer; the two must stay in step, or the transfer identity and
    // this check would use different hashes.
    val expectedHash = update.sha256 ?: TenantRuntime.updateHash.takeIf {
        TenantRuntime.enabled && TenantRuntime.updateVersion == update.latestVersionCode
    }
    // When tenant mode is on, the check runs even with no matching hash, so it fails with the
    // refresh message instead of skipping the checksum.
    if (TenantRuntime.enabled || expectedHash != null) {
        require(expectedHash != null && Regex("[a-fA-F0-9]{64}").matches(expectedHash)) {
            "Refresh the published app update before installing"
        }
        // Reads the file in 64 KiB chunks, so the whole APK is never held in memory.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Both sides are compared as lowercase hex, so an uppercase published hash still matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == expectedHash.lowercase()) {
            "Update checksum does not match the published artifact"
        }
    }
    val flags = PackageManager.GET_SIGNATURES or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
    // getPackageArchiveInfo returns null for a file it cannot parse, and checkNotNull turns that
    // into an IllegalStateException.
    val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)) {
        "Downloaded file is not a valid APK"
    }
    require(archive.packageName == context.packageName) { "Update package does not match Obreza" }
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else {
        @Suppress("DEPRECATION")
        archive.versionCode.toLong()
    }
    require(versionCode == update.latestVersionCode.toLong()) {
        "Downloaded APK does not match the published version"
    }
    val installed = context.packageManager.getPackageInfo(context.packageName, flags)
    val installedSigners = signerHashes(installed)
    val updateSigners = signerHashes(archive)
    // Requiring a non-empty installed set stops two empty sets from passing as equal.
    require(installedSigners.isNotEmpty() && installedSigners == updateSigners) {
        "Update signature does not match the installed app"
    }
}

/**
 * Hashes each signer certificate with SHA-256 into lowercase hex. Set comparison ignores order and
 * duplicates, and no reported signers gives an empty set.
 */
private fun signerHashes(info: PackageInfo): Set<String> {
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION")
        info.signatures
    }.orEmpty()
    return signers.map { signature ->
        MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.toSet()
}

fun openUpdateInstaller(context: Context, file: File) {
    // The authority is the package name plus ".updates" and must match a declared FileProvider
    // covering the file's folder. NEW_TASK allows starting from a non-activity context.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
