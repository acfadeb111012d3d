/*
 * Groups three strings: a title, a day name and a date.
 */
package com.obreza.app

internal data class CatchupDay(
    val title: String,
    val dayName: String,
    val date: String
)
