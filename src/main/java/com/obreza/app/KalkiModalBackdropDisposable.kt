/*
 * Detaches a pre-draw listener from the view's tree observer when the owning Compose effect is
 * disposed.
 */
package com.obreza.app

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class KalkiModalBackdropDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnPreDrawListener,
) : DisposableEffectResult {
    override fun dispose() = view.viewTreeObserver.removeOnPreDrawListener(listener)
}
