// Stand-in for the audio_service plugin's processing states (the plugin is not served).
package com.rentedor.audioservice;

public enum AudioProcessingState {
    idle,
    loading,
    buffering,
    ready,
    completed,
    error,
}
