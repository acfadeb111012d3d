/*
 * Pairs a success flag with update info that may be null.
 */
package com.obreza.app

data class VersionResponse(
    val success: Boolean,
    val data: AppUpdateInfo?
)
