/*
 * Pairs each native failure with a fixed result string and stop reason string.
 */
package com.talbero.app.navis

/** Maps owned Android failures onto the fixed durable outcome vocabulary. */
internal enum class BackgroundSyncNativeFailure(val outcome: BackgroundSyncNativeOutcome) {
    TIMEOUT(
        BackgroundSyncNativeOutcome(
            result = "engineTimeout",
            stopReason = "engineTimeout",
        ),
    ),
    CANCELLED(
        BackgroundSyncNativeOutcome(
            result = "stoppedBySystem",
            stopReason = "stoppedBySystem",
        ),
    ),
    /**
     * Reports a generic transient failure result while the stop reason keeps bootstrap as the
     * cause.
     */
    BOOTSTRAP_FAILURE(
        BackgroundSyncNativeOutcome(
            result = "transientFailure",
            stopReason = "bootstrapFailure",
        ),
    ),
    /**
     * Result and stop reason differ here: the result names exhausted bootstrap retries, the stop
     * reason the reached cap.
     */
    RETRY_EXHAUSTED(
        BackgroundSyncNativeOutcome(
            result = "bootstrapRetryExhausted",
            stopReason = "retryCapReached",
        ),
    ),
}
