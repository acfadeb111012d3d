/*
 * Carries contact handles, an announcement message and latest-release details, each of which may
 * be null.
 */
package com.obreza.app

data class SettingsData(
    val telegramContact: String?,
    val supportContact: String?,
    val whatsappContact: String?,
    val announcementMessage: String?,
    val latestVersionName: String?,
    val latestVersionCode: Int?,
    val apkDownloadUrl: String?
)
