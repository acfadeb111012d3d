package com.obreza.app

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HomeIcon = Color(0xFFC3C3C3)
private  val HomeInk = Color(0xFFD5D5D5)
@Composable
fun HomeWordmark(
   modifier: Modifier,
   embossed: Boolean = false,
) {
   // Tenant builds show the tenant logo, and embossed has no effect there.
   if (TenantRuntime.enabled) {
      KalkiTvLogo(
         modifier = modifier,
         contentDescription = "${brandDisplayName()} logo",
      )
   } else {
      Canvas(modifier) {
         // Scale the text so the wordmark fills the canvas height and width.
         val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            textSize = size.height
         }
         val metrics = paint.fontMetrics
         // Rescale so ascent-to-descent spans exactly the canvas height: if the height is 100px
         // and those metrics measure 117px at that size, the text size becomes about 85.5px.
         paint.textSize *= size.height / (metrics.descent - metrics.ascent)
         // Measured only after the final text size, so the horizontal stretch makes the word span
         // exactly the canvas width.
         paint.textScaleX = size.width / paint.measureText("OBREZA")
         paint.color = Color.White.toArgb()

         // The embossed look shades the letters from white at the top
         // to light grey at the bottom.
         if (embossed) {
            // Once set, the shader supplies the letter colours instead of the white paint colour.
            paint.shader = LinearGradient(
               0f,
               0f,
               0f,
               size.height,
               Color.White.toArgb(),
               Color.LightGray.toArgb(),
               Shader.TileMode.CLAMP
            )
         }

         // A baseline of minus the ascent puts the top of the ascent at y = 0; the metrics are
         // read again because the ones above predate the resize.
         drawContext.canvas.nativeCanvas.drawText(
            "OBREZA",
            0f,
            -paint.fontMetrics.ascent,
            paint
         )
      }
   }
}
@Composable
private fun HomeHeaderButton(
   icon: ImageVector,
   label: String,
   scale: Dp,
   compactOptions: Boolean,
   onClick: () -> Unit,
) {
   KalkiFocusSurface(
      onClick = onClick,
      modifier = Modifier
         .size(if (compactOptions) 48.dp else 48f * scale),
      shape = CircleShape,
      containerColor = Color.Transparent,
      focusedContainerColor = Color(0x22FFFFFF),
      borderColor = Color.Transparent,
      focusedBorderWidth = 2f * scale
   ) { focused ->
      Icon(
         imageVector = icon,
         contentDescription = label,
         modifier = Modifier
            .align(Alignment.Center)
            .size(44f * scale),
         tint = if (focused) Color.White else HomeIcon
      )
   }
}

@Composable
private fun HomeFeatureCard(
   label: String,
   icon: FeatureIconType,
   scale: Dp,
   onClick: () -> Unit,
   modifier: Modifier = Modifier,
) {
   KalkiFocusSurface(
      onClick = onClick,
      modifier = modifier.size(294f * scale, 282f * scale),
      shape = RoundedCornerShape(29f * scale),
      focusedScale = 1.025f,
      containerColor = Color.Transparent,
      focusedContainerColor = Color.Transparent,
      borderColor = Color(0xFF414242),
      focusedBorderColor = Color(0xFFE2E2E2),
      borderWidth = 3.5f * scale,
      focusedBorderWidth = 3.5f * scale
   ) { focused ->
      Column(
         modifier = Modifier
            .fillMaxSize()
            .drawWithCache {
               // Diagonal gradient from the top-left to the bottom-right corner.
               val fill = Brush.linearGradient(
                  colors = listOf(
                     Color(0xFF242627),
                     Color(0xFF363839),
                     Color(0xFF282A2B)
                  ),
                  start = Offset.Zero,
                  end = Offset(size.width, size.height)
               )
               // The fill is drawn behind the column's children, and its corner radius matches the
               // surface shape so the corners stay inside the rounded border.
               onDrawBehind {
                  drawRoundRect(
                     brush = fill,
                     cornerRadius = CornerRadius((29f * scale).toPx())
                  )
               }
            },
         verticalArrangement = Arrangement.Top,
         horizontalAlignment = Alignment.CenterHorizontally
      ) {
         // At a scale of 1dp, the spacers and icon take 57 + 130 + 33 = 220dp of the 282dp card,
         // which leaves 62dp for the label.
         Spacer(modifier = Modifier.height(57f * scale))
         HomeFeatureIcon(
            type = icon,
            tint = if (focused) Color.White else HomeIcon,
            modifier = Modifier.size(146f * scale, 130f * scale)
         )
         Spacer(modifier = Modifier.height(33f * scale))
         // The Dp number is reused as sp, so a scale of 1dp gives 25sp text.
         Text(
            text = label,
            color = if (focused) Color.White else HomeInk,
            fontSize = (25f * scale).value.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = HomeFont,
            letterSpacing = (0.8f * scale).value.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
         )
      }
   }
}
