/*
 * Audio processor chain that reuses the Media3 default chain for speed, pitch, silence skipping
 * and time mapping, and runs the equalizer after those processors. Every call except
 * getAudioProcessors forwards to timing.
 */
package com.rentedor.just_audio;

import java.util.Arrays;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

final class NavisAudioProcessorChain implements AudioProcessorChain {
    /**
     * Owns the speed and silence processors that fill the first slots of processors.
     */
    private final DefaultAudioSink.DefaultAudioProcessorChain timing = new DefaultAudioSink.DefaultAudioProcessorChain();
    private final AudioProcessor[] processors;

    public NavisAudioProcessorChain(NavisEqualizerProcessor equalizer) {
        // Copy of timing's processors one slot longer, with the equalizer in the last slot.
        processors = Arrays.copyOf(timing.getAudioProcessors(), timing.getAudioProcessors().length + 1);
        processors[processors.length - 1] = equalizer;
    }

    @Override
    public AudioProcessor[] getAudioProcessors() {
        return processors;
    }

    @Override
    public PlaybackParameters applyPlaybackParameters(PlaybackParameters requestedParameters) {
        // Returns the requested parameters unchanged instead of timing's return value.
        timing.applyPlaybackParameters(requestedParameters);
        return requestedParameters;
    }

    @Override
    public long getMediaDuration(long playoutDuration) {
        // The equalizer keeps frame counts, so timing alone maps playout time to media time.
        return timing.getMediaDuration(playoutDuration);
    }

    @Override
    public long getSkippedOutputFrameCount() {
        return timing.getSkippedOutputFrameCount();
    }

    @Override
    public boolean applySkipSilenceEnabled(boolean skipSilenceEnabled) {
        // Passes the flag to timing's silence skipper and reports it as accepted.
        timing.applySkipSilenceEnabled(skipSilenceEnabled);
        return skipSilenceEnabled;
    }
}
