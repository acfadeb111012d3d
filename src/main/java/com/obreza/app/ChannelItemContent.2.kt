package com.obreza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

@Composable
fun BoxScope.ChannelItemContent(ch: Channel, isMobile: Boolean, isCurrent: Boolean, focused: Boolean) {
    Row(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null or blank logo URL skips both the image and its spacer, so the name starts at the
        // padding.
        if (!ch.logoUrl.isNullOrBlank()) {
            // The logo is 24dp on mobile and 30dp otherwise. Fit keeps the whole logo visible
            // inside the rounded clip.
            AsyncImage(model = ch.logoUrl, contentDescription = ch.name, modifier = Modifier.size((if (isMobile) 24 else 30).dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(8.dp))
        }
        // Focused or current channels get white text, but only the current one is bold. Long names
        // wrap to two lines, then end in an ellipsis.
        Text(ch.name, color = if (focused || isCurrent) Color.White else KalkiColors.textSecondary, fontSize = (if (isMobile) 10 else 12).sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
