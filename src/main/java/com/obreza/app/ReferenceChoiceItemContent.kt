package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class ReferenceChoiceItemContent(
    private val items: List<String>,
    private val selected: Int,
    private val initial: Int,
    private val focus: FocusRequester,
    private val onSelect: (Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Each parameter has a 3-bit field in changed. Zero means unknown, so ask the composer
        // whether scope differs.
        if (changed and 0b1110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The same check for index, in bits 4 to 6.
        if (changed and 0b01110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
        }
        // Nothing changed since the last composition: reuse the previous output
        if (dirty and 0b1011011011 == 0b0010010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
        }
        val option = items[index]
        composer.startReplaceableGroup(-1372058032)
        sourceInformation(composer, "C*237@15930L17,237@15829L118:ReplicatedSettings.kt#wo2z89")
        val isSelected = index == selected
        // Only the row at initial gets the focus requester, so focus starts there.
        val modifier = if (index == initial) Modifier.focusRequester(focus) else Modifier
        composer.startReplaceableGroup(-1633490746)
        sourceInformation(composer, "CC(remember):ReplicatedSettings.kt#9igjgp")
        // The click action is rebuilt when onSelect changes or index is seen as changed. A stale
        // action would report the wrong index.
        val invalid = composer.changed(onSelect) or
            ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet for this row.
        if (invalid || remembered == Composer.Empty) {
            remembered = ReferenceChoiceSelectAction(onSelect, index)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        // Groups must close in reverse order of opening: the remember group, then the row group.
        composer.endReplaceableGroup()
        ReferenceOption(option, isSelected, modifier, onClick, composer, 0, 0)
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
