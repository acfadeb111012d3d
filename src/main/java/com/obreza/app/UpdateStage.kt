/*
 * Lists the stages an app update can report, in declared order.
 */
package com.obreza.app

enum class UpdateStage {
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    PAUSED,
    READY,
    PERMISSION,
    INSTALLER,
    FAILED,
    CURRENT
}
