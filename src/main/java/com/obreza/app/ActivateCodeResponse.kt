/*
 * Reply to activateWithCode: a success flag plus nullable playlist URL, expiry and error.
 */
package com.obreza.app

data class ActivateCodeResponse(val success: Boolean, val playlistUrl: String?, val expiryDate: String?, val error: String?)
