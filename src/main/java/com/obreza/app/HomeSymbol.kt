/*
 * Four fixed symbol constants; their declaration order sets each ordinal.
 */
package com.obreza.app

enum class HomeSymbol { CACHE, RELOAD, TELEGRAM, WHATSAPP }
