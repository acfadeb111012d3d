/*
 * Error thrown when native decoder cleanup failed or did not finish in time.
 */
package com.obreza.app

class NativeCleanupException : IllegalStateException(
    "The previous decoder did not close. Close and reopen the app to reset playback."
)
