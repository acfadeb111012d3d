package com.obreza.app

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Performs the Back action.
 *
 * @param screenStack Screen stack.
 * @param activity Hosting activity.
 */
fun navigateBack(
    screenStack: SnapshotStateList<String>,
    activity: MainActivity
) {
    // Thin wrapper; all Back behaviour lives in goBack.
    goBack(screenStack, activity)
}
