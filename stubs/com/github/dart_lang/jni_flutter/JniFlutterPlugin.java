// Stand-in for the jni_flutter package's plugin (Flutter plugins are not served): the headless engine only registers it.
package com.github.dart_lang.jni_flutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniFlutterPlugin implements FlutterPlugin {
}
