/*
 * Draws a rounded, gradient-filled loading card with a title, a detail line and a progress cue, in
 * one of two layouts chosen by compact. The full layout stacks KalkiWordmark, the title, a linear
 * bar and the detail. The compact layout drops the wordmark and bar and puts a small spinner
 * beside the title.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A non-null progress gives a determinate bar, which Material3 reads as 0f empty to 1f full, and
 * null gives an indeterminate bar. When compact is true no bar is drawn, so progress is ignored.
 */
@Composable
fun KalkiLoadingCard(
  title: String,
  detail: String,
  modifier: Modifier = Modifier,
  progress: Float? = null,
  compact: Boolean = false,
) {
  // Every size switches on compact, for example a 400dp versus 480dp width cap and an 18dp versus
  // 28dp corner radius. The border reuses the clip's radius so the outline follows the clipped
  // edge.
  Column(
    modifier = modifier
      .widthIn(max = if (compact) 400.dp else 480.dp)
      .clip(RoundedCornerShape(if (compact) 18.dp else 28.dp))
      .background(
        Brush.verticalGradient(
          listOf(
            Color(0xF2383C3F),
            Color(0xF016191D),
          ),
        ),
      )
      .border(1.dp, Color(0x55BDBDBD), RoundedCornerShape(if (compact) 18.dp else 28.dp))
      .padding(if (compact) 18.dp else 30.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 18.dp),
  ) {
    if (!compact) {
      KalkiWordmark(fontSize = 23.sp)
    }
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // In compact mode this spinner is the only progress cue, and it is always indeterminate.
      if (compact) {
        CircularProgressIndicator(
          modifier = Modifier.size(20.dp),
          color = homeInk,
          strokeWidth = 2.dp,
        )
      }
      Text(
        text = title,
        color = homeInk,
        fontSize = if (compact) 15.sp else 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = homeFont,
      )
    }
    if (!compact) {
      if (progress != null) {
        LinearProgressIndicator(
          progress = progress,
          modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
          color = homeInk,
          trackColor = Color(0x33FFFFFF),
        )
      } else {
        // With no progress value the bar animates indefinitely.
        LinearProgressIndicator(
          modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
          color = homeInk,
          trackColor = Color(0x33FFFFFF),
        )
      }
    }
    // The detail text comes last in both layouts and is drawn in homeIcon rather than homeInk.
    Text(
      text = detail,
      color = homeIcon,
      fontSize = if (compact) 12.sp else 14.sp,
      fontFamily = homeFont,
    )
  }
}
