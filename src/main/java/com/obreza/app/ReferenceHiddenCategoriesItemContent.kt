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

class ReferenceHiddenCategoriesItemContent(
    private val items: List<ChannelCategory>,
    private val hidden: Set<String>,
    private val focus: FocusRequester,
    private val onChange: (Set<String>) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0b1110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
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
        val category = items[index]
        composer.startReplaceableGroup(-603058662)
        sourceInformation(composer, "CP(1)*253@16957L102,253@16864L195:ReplicatedSettings.kt#wo2z89")
        val name = category.name
        // Membership is by category name, not by the category object.
        val isHidden = category.name in hidden
        // Only the first row requests focus; an empty list has no row to take it.
        val modifier = if (index == 0) Modifier.focusRequester(focus) else Modifier
        composer.startReplaceableGroup(-1746271574)
        sourceInformation(composer, "CC(remember):ReplicatedSettings.kt#9igjgp")
        // The action captures hidden, so it is rebuilt whenever hidden changes. A stale set would
        // undo toggles made since.
        val invalid = composer.changed(onChange) or composer.changedInstance(hidden) or
            composer.changedInstance(category)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Empty) {
            remembered = ReferenceHiddenCategoriesToggleAction(onChange, hidden, category)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceableGroup()
        // The row shows as selected when its category is hidden.
        ReferenceOption(name, isHidden, modifier, onClick, composer, 0, 0)
        // Closes the row group opened above, after the remember group has closed.
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
