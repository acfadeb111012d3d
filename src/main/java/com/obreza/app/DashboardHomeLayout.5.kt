package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HomeInk = Color(0xFFD5D5D5)

@Composable
fun HomeContacts(
    telegram: String,
    support: String,
    whatsapp: String,
    contentScale: Dp,
    stacked: Boolean
) {
    // The unitless value of contentScale, used to multiply sp and dp sizes.
    val cs = contentScale.value
    // Blank values are dropped. The Support entry carries no symbol.
    val contacts = listOfNotNull(
        if (telegram.isBlank()) null else "Telegram : $telegram" to HomeSymbol.TELEGRAM,
        if (support.isBlank()) null else "Support at : $support" to null,
        if (whatsapp.isBlank()) null else "Call / WhatsApp : $whatsapp" to HomeSymbol.WHATSAPP
    )
    // With every value blank, nothing is drawn, not even the divider line.
    if (contacts.isEmpty()) return
    val style = TextStyle(
        color = HomeInk,
        fontSize = 21.sp * cs,
        fontWeight = FontWeight.Normal,
        fontFamily = HomeFont,
        letterSpacing = 0.9.sp * cs
    )

    Column(Modifier.fillMaxWidth()) {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(1.5.dp * cs)
                .background(Color(0xFF393A3B))
        )

        if (stacked) {
            // Here the top padding and spacing are fixed dp and do not follow contentScale.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Get in Touch :", style = style)
                contacts.forEach { (text, symbol) ->
                    HomeContact(text, symbol, contentScale, style)
                }
            }
        } else {
            // Single inline strip, scaled down so that all contacts fit the available width.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Only the contact strings are counted; the heading and separators fall under the
                // two fixed terms below.
                val totalText = contacts.sumOf { (text, _) -> text.length }
                // Width estimate at scale 1 is 165 + 12 per contact character + 190. With maxWidth
                // 800dp and 40 characters that is 835, so fitScale is about 0.96. The minOf keeps
                // the strip from growing past contentScale.
                val fitScale = minOf(contentScale, maxWidth / (165f + totalText * 12f + 190f))
                val contactStyle = style.copy(
                    fontSize = 21.sp * fitScale.value,
                    letterSpacing = 0.9.sp * fitScale.value
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 39.dp * cs),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Get in Touch :", style = contactStyle)
                    Spacer(Modifier.width(34.dp * fitScale.value))
                    // A separator goes only between entries, never before the first one.
                    contacts.forEachIndexed { i, (text, symbol) ->
                        if (i > 0)
                            Text(
                                "|",
                                modifier = Modifier.padding(horizontal = 28.dp * fitScale.value),
                                style = contactStyle
                            )
                        HomeContact(text, symbol, fitScale, contactStyle)
                    }
                }
            }
        }
    }
}
