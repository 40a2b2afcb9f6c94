/*
 * Reports whether a running service instance is playing, loading or buffering; sessionActive
 * returns false when there is no instance, and defersSync holds the state test.
 */
package com.rentedor.audioservice;

public final class NavisAudioServiceProbe {
    private NavisAudioServiceProbe() {
    }

    public static boolean sessionActive() {
        AudioService service = AudioService.instance;
        return service != null && defersSync(service.isPlaying(),
                service.getProcessingState());
    }

    public static boolean defersSync(boolean playing, AudioProcessingState state) {
        return playing ||
                state == AudioProcessingState.loading ||
                state == AudioProcessingState.buffering;
    }
}
