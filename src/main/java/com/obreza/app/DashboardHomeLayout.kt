package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay

val HomeInk = Color(0xFFD5D5D5)
val HomeIcon = Color(0xFFC3C3C3)

val HomeFont = FontFamily(
    Font(R.font.montserrat_regular, FontWeight.Normal),
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
)

@Composable
fun DashboardHomeLayout(
    telegramContact: String,
    supportContact: String,
    whatsappContact: String,
    deviceId: String,
    appKey: String,
    onTypeSelected: (VideoType) -> Unit,
    onSettingsClicked: () -> Unit,
    onClearCacheClicked: () -> Unit,
    onReloadClicked: () -> Unit,
    onNotificationsClicked: () -> Unit,
    onProfileClicked: () -> Unit
) {
    val firstTypeFocusRequester = remember { FocusRequester() }
    // Saved so the selected index survives configuration changes; it starts at 0.
    var selectedTypeIndex by rememberSaveable { mutableIntStateOf(0) }
    val isTvHome = rememberDeviceProfile() == DeviceProfile.TV

    // On TV, move focus to the entry element shortly after the first composition.
    LaunchedEffect(Unit) {
        if (isTvHome) {
            // This short wait gives layout time to attach the requester before focus is requested.
            delay(120)
            // requestFocus throws when the requester is not attached to a focusable node yet, so a
            // failure here is swallowed instead of crashing the screen.
            runCatching { firstTypeFocusRequester.requestFocus() }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090C10)),
    ) {

    }
}
