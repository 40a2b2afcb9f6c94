// Stand-in for the flutter_secure_storage plugin (Flutter plugins are not served): the headless engine only registers it.
package com.it_nomads.fluttersecurestorage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterSecureStoragePlugin implements FlutterPlugin {
}
