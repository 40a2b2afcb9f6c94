/*
 * Sends bind requests for AudioService to NavisAudioService and remembers the last successful
 * media binding, so recreateMediaServiceForDiagnostics can stop that service and bring it back.
 * The recreation unbinds, stops, then polls on the main looper, rebinding once the old instance is
 * gone and judging success by a new instance with the same engine object.
 */
package com.talbero.app.navis;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.rentedor.audioservice.NavisAudioService;

public class NavisApplication extends Application {
    private Intent mediaIntent;
    private ServiceConnection mediaConnection;
    private int mediaFlags;

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Intent routedIntent = NavisAudioService.redirect(intent, getPackageName());
        boolean playbackServiceBound = super.bindService(routedIntent, connection, flags);
        // Only bindings that resolve to NavisAudioService are recorded, so other services never
        // overwrite the media binding.
        if (playbackServiceBound &&
                routedIntent.getComponent() != null &&
                NavisAudioService.class.getName().equals(routedIntent.getComponent().getClassName())) {
            mediaIntent = routedIntent;
            mediaConnection = connection;
            mediaFlags = flags;
        }
        return playbackServiceBound;
    }

    /**
     * Exactly one callback runs once: on the caller's thread when nothing is recorded, otherwise
     * from the main-looper poll.
     */
    public void recreateMediaServiceForDiagnostics(
            Runnable onLiveSessionPreserved, Runnable onRecoveryFailure) {
        final Intent intent = mediaIntent;
        final ServiceConnection connection = mediaConnection;
        final int flags = mediaFlags;
        final Object original = NavisAudioService.serviceIdentityForDiagnostics();
        if (connection == null || intent == null || original == null) {
            onRecoveryFailure.run();
            return;
        }

        final Object engine = NavisAudioService.engineIdentityForDiagnostics(this);
        // super.unbindService skips the override below, which would clear the stored intent and
        // connection needed for rebinding; onServiceDisconnected is called by hand because
        // unbinding does not deliver it.
        super.unbindService(connection);
        connection.onServiceDisconnected(intent.getComponent());
        stopService(intent);

        // Poll until the old service is gone, rebind, then wait for a new instance to appear.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int polls;
            private boolean rebound;

            @Override
            public void run() {
                Object current = NavisAudioService.serviceIdentityForDiagnostics();
                if (!rebound && current == null) {
                    // Rebinds through super with the already redirected intent, skipping redirect
                    // and the recording step.
                    rebound = NavisApplication.super.bindService(intent, connection, flags);
                    if (!rebound) {
                        onRecoveryFailure.run();
                        return;
                    }
                } else if (rebound && current != null && current != original) {
                    if (engine == NavisAudioService.engineIdentityForDiagnostics(NavisApplication.this)) {
                        onLiveSessionPreserved.run();
                    } else {
                        onRecoveryFailure.run();
                    }
                    return;
                }
                // 100 polls 50 ms apart give about 5 seconds; a timeout still rebinds if needed so
                // the connection is not left unbound.
                if (++polls >= 100) {
                    if (!rebound) NavisApplication.super.bindService(intent, connection, flags);
                    onRecoveryFailure.run();
                    return;
                }
                handler.postDelayed(this, 50);
            }
        });
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        if (connection == mediaConnection) {
            mediaConnection = null;
            mediaIntent = null;
        }
    }
}
