package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PlayerCloseItem(
    scale: Float,
    groups: List<PlayerOptionGroup>,
    playFocus: FocusRequester,
    panel: MutableState<PlayerPanel?>,
    lazyItemScope: LazyItemScope,
) = with(lazyItemScope) {
    // Without option groups the close entry takes the initial focus.
    val closeModifier = Modifier.fillMaxWidth()
        .then(if (groups.isEmpty()) Modifier.focusRequester(playFocus) else Modifier)
    // Remembered without keys, so this lambda keeps writing to the first `panel` state passed in.
    // Setting it to null closes the panel.
    val close = remember<() -> Unit> { { panel.value = null } }
    PlayerOption("Close", scale, closeModifier, close)
}

@Composable
private fun PlayerText(
    text: String,
    scale: Float,
    dim: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both sizes follow `scale`: at 1.5 the text is 30sp on a 37.5sp line.
    Text(
        text,
        color = if (dim) Color(0xFF939B9D) else homeInk,
        fontFamily = homeFont,
        fontSize = (20f * scale).sp,
        lineHeight = (25f * scale).sp,
        modifier = modifier,
    )
}

@Composable
private fun PlayerCircle(
    icon: ImageVector,
    description: String,
    scale: Float,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled circles are skipped by focus, and the click is still guarded in case the surface is
    // activated some other way.
    KalkiFocusSurface(
        onClick = { if (enabled) onClick() },
        modifier = modifier
            .size((56f * scale).dp)
            .focusProperties { canFocus = enabled }
            .semantics { contentDescription = description },
        shape = CircleShape,
        focusScale = 1.08f,
        containerColor = Color.Transparent,
        focusedContainerColor = Color(0x666F7F7F),
        contentColor = if (active) homeIcon else Color.Transparent,
        borderWidth = if (active) scale.dp else 0.dp,
        focusedBorderWidth = (2.5f * scale).dp,
    ) {
        // The surface already carries `description` in its semantics, so a null description here
        // avoids announcing it twice.
        Icon(
            icon,
            contentDescription = null,
            tint = homeInk,
            modifier = Modifier.align(Alignment.Center).size((scale * 36f).dp),
        )
    }
}
