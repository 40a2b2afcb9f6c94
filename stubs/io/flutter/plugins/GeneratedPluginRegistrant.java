// Stand-in for the registrant that Flutter's tooling generates: adds the app's plugins to an engine.
package io.flutter.plugins;

import com.rentedor.audioservice.AudioServicePlugin;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new AudioServicePlugin());
    }
}
