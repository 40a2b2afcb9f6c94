/*
 * Describes one profile's periodic sync schedule and derives its WorkManager names and network
 * constraint. Invalid keys or intervals make construction throw IllegalArgumentException.
 */
package com.talbero.app.navis

import androidx.work.NetworkType

data class BackgroundSyncScheduleSpec(
    val profileKey: String,
    val intervalMinutes: Long,
    val unmeteredOnly: Boolean,
) {
    init {
        // The key must be exactly 32 lowercase hex characters, and the interval must be a listed
        // minute value.
        require(profileKey.matches(Regex("[0-9a-f]{32}")))
        require(intervalMinutes in supportedIntervals)
    }

    val periodicWorkName: String
        get() = "navis.library.automatic.$profileKey.v1"

    val catchupWorkName: String
        get() = "navis.library.catchup.$profileKey.v1"

    val networkType: NetworkType
        get() = if (unmeteredOnly) NetworkType.UNMETERED else NetworkType.CONNECTED

    companion object {
        val supportedIntervals: Set<Long> = setOf(15L, 30L, 60L, 120L, 360L, 720L)
    }
}
