// Stand-in for the audio_service plugin's media service (the plugin is not served): it holds the
// listener and the playback state that the Dart side sets through AudioServicePlugin.
package com.rentedor.audioservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class AudioService extends Service {
    static AudioService instance;
    private static ServiceListener listener;
    private boolean playing;
    private AudioProcessingState processingState = AudioProcessingState.idle;

    public static void init(ServiceListener listener) {
        AudioService.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public boolean isPlaying() {
        return playing;
    }

    public AudioProcessingState getProcessingState() {
        return processingState;
    }

    /** When playback starts, the service starts itself so that it outlives its bindings. */
    void setState(boolean playing, AudioProcessingState processingState) {
        boolean starting = playing && !this.playing;
        this.playing = playing;
        this.processingState = processingState;
        if (starting) startForegroundService(new Intent(this, AudioService.class));
    }

    public interface ServiceListener {
        void onCustomAction(String name, Bundle extras);
    }
}
