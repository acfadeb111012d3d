/*
 * Published update metadata: version, APK location, notes, mandatory flag, and optional hash and
 * size.
 */
package com.obreza.app

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val isMandatory: Boolean = false,
    val sha256: String? = null,
    val bytes: Long? = null,
)
