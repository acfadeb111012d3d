/*
 * Shows a titled modal list of text options over a dimmed backdrop and reports the index that is
 * picked. ReferenceChoice clamps the selected index and fills ReferenceListDialog's lazy column
 * with one row per option, handing each row the dialog's single FocusRequester.
 * ReferenceListDialog asks for focus on that requester shortly after it appears. ReferenceOption
 * draws one focusable row and marks the chosen entry with a check.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A modal list of options; focus starts on the selected one. onSelect gets the option's index.
 */
@Composable
fun ReferenceChoice(title: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    // Clamps selected into the valid index range so that the row meant to get focus exists. With 3
    // options, selected = 7 becomes 2 and -1 becomes 0. With no options the upper bound is raised
    // to 0, so initial is 0 and no row exists to match it.
    val initial = selected.coerceIn(0, (options.size - 1).coerceAtLeast(0))
    ReferenceListDialog(title, onDismiss) { focus ->
        items(options.size, ReferenceChoiceKeyFunction({ i, _ -> i }, options), ReferenceChoiceContentTypeFunction(options)) {
            ReferenceChoiceItemContent(options, selected, initial, focus, onSelect)(this, it)
        }
    }
}

/** The modal frame of a list page; rows take focus through the requester they are handed. */
@Composable
fun ReferenceListDialog(title: String, onDismiss: () -> Unit, rows: LazyListScope.(FocusRequester) -> Unit) {
    // One requester serves the whole list, and remember keeps the same instance across
    // recompositions, so the row that attached it stays the target.
    val focus = remember { FocusRequester() }
    // Focus is requested once, after a short delay. requestFocus throws when no row has attached
    // the requester, as with an empty list, and runCatching drops that failure.
    LaunchedEffect(Unit) { delay(100); runCatching { focus.requestFocus() } }
    KalkiModalBackdrop(onDismiss, Modifier.background(Color(0xB3000000))) {
        Column(Modifier.width(420.dp).background(Color(0xFF202224), RoundedCornerShape(16.dp)).padding(20.dp), Arrangement.spacedBy(8.dp)) {
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            // The caller's LazyListScope block adds the rows and receives the shared requester.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) { rows(focus) }
        }
    }
}

@Composable
fun ReferenceOption(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A selected row keeps a tinted fill even when it is not focused. Focus swaps in a stronger
    // fill instead of scaling the row (focusScale = 1f) or drawing a border.
    KalkiFocusSurface(onClick, modifier.fillMaxWidth(), RoundedCornerShape(8.dp), focusScale = 1f, containerColor = if (selected) Color(0x665C4329) else Color.Transparent, focusedContainerColor = Color(0xFF8A5B2E), borderWidth = 0.dp) { _ ->
        Text((if (selected) "✓  " else "") + text, Modifier.padding(14.dp, 10.dp), color = Color.White, fontSize = 18.sp)
    }
}
