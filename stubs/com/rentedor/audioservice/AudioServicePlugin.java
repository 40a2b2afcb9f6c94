// Stand-in for the audio_service plugin (the plugin is not served). On the engine it caches, it binds
// to AudioService, hands the service its listener, and passes state and custom actions between the
// service and the Dart side on its channel.
package com.rentedor.audioservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class AudioServicePlugin implements FlutterPlugin {
    private static FlutterEngine flutterEngine;
    private static AudioService.ServiceListener audioHandlerInterface;
    private MethodChannel channel;
    private Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.init(audioHandlerInterface);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static synchronized FlutterEngine getFlutterEngine(Context context) {
        if (flutterEngine == null) flutterEngine = new FlutterEngine(context.getApplicationContext());
        return flutterEngine;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        if (binding.getFlutterEngine() != flutterEngine) return;
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.rentedor.audioservice/handler");
        channel.setMethodCallHandler((call, result) -> {
            AudioService service = AudioService.instance;
            if (!"setState".equals(call.method)) {
                result.notImplemented();
            } else if (service == null) {
                result.error("NO_SERVICE", "Audio service is not running", null);
            } else {
                service.setState(Boolean.TRUE.equals(call.argument("playing")),
                        AudioProcessingState.valueOf(call.argument("processingState")));
                result.success(null);
            }
        });
        MethodChannel handler = channel;
        audioHandlerInterface = (String name, Bundle extras) ->
                handler.invokeMethod("customAction", Collections.singletonMap("name", name));
        context.bindService(new Intent(context, AudioService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel == null) return;
        channel.setMethodCallHandler(null);
        context.unbindService(connection);
        channel = null;
    }
}
