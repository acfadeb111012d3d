/*
 * Shows a full-screen start view: the logo centred above one line of status text, both on the
 * app's screen brush. The caller supplies the message, so the same view can show any stage of the
 * start.
 */
package com.obreza.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The start screen: the logo over the app's background with one status line. */
@Composable
fun SplashBrandScreen(message: String) {
    // The 24.dp gap sits between the logo and the text, and CenterVertically keeps the pair in the
    // middle of the screen at any height.
    Column(
        Modifier.fillMaxSize().background(kalkiScreenBrush()),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null content description means the logo is announced as nothing. The visible text is
        // the only label.
        Image(painterResource(R.drawable.kalki_tv_logo), null, Modifier.size(160.dp))
        Text(message, color = KalkiColors.textSecondary, fontSize = 18.sp)
    }
}
