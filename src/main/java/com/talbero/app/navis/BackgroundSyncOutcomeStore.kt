/*
 * Stores one result and optional stop reason per profile key in private shared preferences, under
 * keys suffixed result and stop_reason. record overwrites both, clear removes both, and read
 * builds an Outcome only when a result exists.
 */
package com.talbero.app.navis

import android.content.Context
import android.content.SharedPreferences

/** Persists the last worker result and stop reason per profile key. */
internal class BackgroundSyncOutcomeStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "navis.background_sync.outcomes",
        Context.MODE_PRIVATE,
    )

    /**
     * A null stopReason removes any stored stop reason, since putString with null acts as a
     * remove.
     */
    fun record(profileKey: String, result: String, stopReason: String? = null) {
        preferences.edit()
            .putString("$profileKey.result", result)
            .putString("$profileKey.stop_reason", stopReason)
            .apply()
    }

    fun clear(profileKey: String) {
        preferences.edit()
            .remove("$profileKey.result")
            .remove("$profileKey.stop_reason")
            .apply()
    }

    fun read(profileKey: String): Outcome? =
        preferences.getString("$profileKey.result", null)?.let { result ->
            Outcome(result = result, stopReason = preferences.getString("$profileKey.stop_reason", null))
        }

    data class Outcome(val result: String, val stopReason: String?)
}
