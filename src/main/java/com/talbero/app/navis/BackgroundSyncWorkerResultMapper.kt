/*
 * Maps a run's category to a directive. Null or any unrecognised category maps to SUCCESS.
 */
package com.talbero.app.navis

object BackgroundSyncWorkerResultMapper {
    fun directiveFor(category: String?): BackgroundSyncWorkerDirective =
        when {
            category == "transientFailure" -> BackgroundSyncWorkerDirective.RETRY
            category == "permanentFailure" -> BackgroundSyncWorkerDirective.FAILURE
            else -> BackgroundSyncWorkerDirective.SUCCESS
        }
}
