/*
 * Pairs a result string with the stop reason that explains it.
 */
package com.talbero.app.navis

internal data class BackgroundSyncNativeOutcome(
    val result: String,
    val stopReason: String,
)
