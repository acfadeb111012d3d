/*
 * Immutable state for the update flow; required and busy are derived from the update and the
 * stage.
 */
package com.obreza.app

data class AppUpdateState(
    val visible: Boolean = false,
    val stage: UpdateStage = UpdateStage.IDLE,
    val update: AppUpdateInfo? = null,
    val progress: UpdateProgress = UpdateProgress(),
    val message: String? = null,
) {
    val required: Boolean get() = update?.isMandatory == true
    val busy: Boolean get() = stage == UpdateStage.CHECKING || stage == UpdateStage.DOWNLOADING
}
