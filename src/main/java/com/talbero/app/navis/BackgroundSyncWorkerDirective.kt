/*
 * Neutral verdict that the sync worker turns into a WorkManager Result.
 */
package com.talbero.app.navis

enum class BackgroundSyncWorkerDirective {
    SUCCESS,
    RETRY,
    FAILURE,
}
