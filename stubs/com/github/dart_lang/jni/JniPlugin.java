// Stand-in for the jni package's plugin (Flutter plugins are not served): the headless engine only registers it.
package com.github.dart_lang.jni;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniPlugin implements FlutterPlugin {
}
