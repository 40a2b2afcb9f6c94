/*
 * Answers the Flutter method call "isActiveNetworkMetered" with the connectivity manager's current
 * metered flag, and reports any other method as not implemented.
 */
package com.talbero.app.navis

import android.content.Context
import android.net.ConnectivityManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The connectivity manager is looked up once, at registration, and each call reads the metered
 * state fresh.
 */
internal fun registerNetworkCostChannel(context: Context, messenger: BinaryMessenger): MethodChannel = MethodChannel(messenger, "com.talbero.app/network_cost").apply { val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; setMethodCallHandler { call, result -> when (call.method) { "isActiveNetworkMetered" -> result.success(manager.isActiveNetworkMetered); else -> result.notImplemented() } } }
