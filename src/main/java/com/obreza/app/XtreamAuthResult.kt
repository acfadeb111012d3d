/*
 * Outcome of a login check; expiry and message may be absent.
 */
package com.obreza.app

data class XtreamAuthResult(val isAuthorized: Boolean, val status: String, val expiry: String? = null, val message: String? = null)
