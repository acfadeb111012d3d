/*
 * An immutable value holding a provider message's id, title and text.
 */
package com.obreza.app

data class ProviderMessage(val id: String, val title: String, val message: String)
