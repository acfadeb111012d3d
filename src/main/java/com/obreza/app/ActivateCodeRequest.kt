/*
 * Body posted by activateWithCode: the code plus the device's MAC and key.
 */
package com.obreza.app

data class ActivateCodeRequest(val code: String, val macAddress: String, val deviceKey: String)
