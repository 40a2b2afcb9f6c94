// Stand-in for the audio_service plugin's activity (the plugin is not served): it runs on the engine
// that AudioServicePlugin caches.
package com.rentedor.audioservice;

import android.content.Context;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class AudioServiceActivity extends FlutterActivity {
    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return AudioServicePlugin.getFlutterEngine(context);
    }
}
