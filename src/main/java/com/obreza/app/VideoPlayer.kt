package com.obreza.app

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

/** Drops every pending post on the handler (retries among them) and clears the retry flag. */
internal fun Handler.cancelPendingRetries(retryScheduled: AtomicBoolean) {
    removeCallbacksAndMessages(null)
    retryScheduled.set(false)
}
