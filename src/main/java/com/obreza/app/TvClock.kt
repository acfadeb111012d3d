/*
 * Shows the current time as text in 12- or 24-hour style, chosen by LocalClockFormat. A coroutine
 * tied to the composition rewrites the text about once a second.
 */
package com.obreza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Defaults to 12-hour format when no provider sets a value.
 */
val LocalClockFormat = staticCompositionLocalOf { ClockFormat.HOUR_12 }

@Composable
fun TvClock(
  modifier: Modifier = Modifier,
  color: Color = Color.White,
  style: TextStyle = MaterialTheme.typography.headlineMedium,
  weight: FontWeight = FontWeight.SemiBold,
) {
  val clockFormat = LocalClockFormat.current
  // Any value other than HOUR_24 uses the 12-hour pattern with a day-period marker, so 14:05 shows
  // as 02:05 PM in English locales.
  val pattern = if (clockFormat == ClockFormat.HOUR_24) "HH:mm" else "hh:mm a"
  // Seeds the text so the first frame shows a time before the effect's loop starts.
  val time = remember { mutableStateOf(SimpleDateFormat(pattern, Locale.getDefault()).format(Date())) }

  // Refresh the displayed time every second; restarts when the pattern changes.
  LaunchedEffect(pattern) {
    val formatter = SimpleDateFormat(pattern, Locale.getDefault())
    while (true) {
      time.value = formatter.format(Date())
      delay(1000L)
    }
  }

  Text(
    text = time.value,
    color = color,
    style = style,
    fontWeight = weight,
    modifier = modifier
  )
}
