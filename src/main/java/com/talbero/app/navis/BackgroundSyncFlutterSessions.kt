/*
 * Creates a background sync session from testFactory when set, falling back to an engine-backed
 * session if it is unset or returns null.
 */
package com.talbero.app.navis

import android.content.Context

/** Engine lifecycle boundary that keeps Android scheduling testable. */
internal object BackgroundSyncFlutterSessions {
    @Volatile
    var testFactory: ((Context) -> BackgroundSyncFlutterSession?)? = null

    fun create(context: Context): BackgroundSyncFlutterSession {
        val factory = testFactory
        return factory?.invoke(context) ?: FlutterEngineBackgroundSyncSession(context)
    }
}
