/*
 * Points the app's audio playback service at this AudioService subclass and re-attaches a pending
 * listener when the service is created. redirect retargets intents that name AudioService in this
 * package, and the start overrides here and NavisApplication.bindService apply it. onCreate calls
 * restoreListener after super.onCreate, and the two identity getters let NavisApplication compare
 * service and engine objects across a recreation.
 */
package com.rentedor.audioservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;

public class NavisAudioService extends AudioService {
    /**
     * Returns the intent untouched unless its component is exactly AudioService in packageName; in
     * that case it returns a copy aimed at NavisAudioService in the same package and leaves the
     * caller's intent unchanged.
     */
    public static Intent redirect(Intent intent, String packageName) {
        ComponentName component = intent.getComponent();
        if (component == null ||
                !packageName.equals(component.getPackageName()) ||
                !AudioService.class.getName().equals(component.getClassName())) return intent;
        return new Intent(intent).setComponent(
                new ComponentName(packageName, NavisAudioService.class.getName()));
    }

    /**
     * Re-attaches the plugin's existing audio handler as the service listener
     * when the service has none yet. Returns whether a listener was restored.
     */
    public static boolean restoreListener() {
        try {
            Field listener = AudioService.class.getDeclaredField("listener");
            Field pendingListener = AudioServicePlugin.class.getDeclaredField("audioHandlerInterface");
            listener.setAccessible(true);
            pendingListener.setAccessible(true);
            // Both fields are static, hence get(null); any reflection or cast failure lands in the
            // catch and returns false.
            AudioService.ServiceListener pending = (AudioService.ServiceListener) pendingListener.get(null);
            if (listener.get(null) != null || pending == null) return false;
            AudioService.init(pending);
            pending.onCustomAction("navisServiceRecreated", null);
            return true;
        } catch (ReflectiveOperationException |
                 RuntimeException exception) {
            Log.w("NavisAudioService", "Media listener recovery unavailable");
            return false;
        }
    }

    public static Object serviceIdentityForDiagnostics() {
        return instance;
    }

    public static Object engineIdentityForDiagnostics(Context context) {
        return AudioServicePlugin.getFlutterEngine(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restoreListener();
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(redirect(service, getPackageName()));
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(redirect(service, getPackageName()));
    }
}
