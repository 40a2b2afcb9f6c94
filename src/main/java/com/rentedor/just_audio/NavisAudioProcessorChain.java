package com.rentedor.just_audio;

import java.util.Arrays;

import unnamed.b5;
import unnamed.c5;
import unnamed.dk;
import unnamed.ym0;

/**
 * Exposes timing's processors with the equalizer appended, and delegates the remaining calls to
 * timing.
 */
final class NavisAudioProcessorChain implements c5 {
    private final dk timing = new dk();
    private final b5[] processors;

    public NavisAudioProcessorChain(NavisEqualizerProcessor equalizer) {
        // Copy of timing.a one slot longer, with the equalizer in the last slot.
        processors = Arrays.copyOf(timing.a, timing.a.length + 1);
        processors[processors.length - 1] = equalizer;
    }

    @Override
    public b5[] getAudioProcessors() {
        return processors;
    }

    @Override
    public ym0 applyPlaybackParameters(ym0 requestedParameters) {
        timing.applyPlaybackParameters(requestedParameters);
        // Returns the request as passed, whatever timing applied.
        return requestedParameters;
    }

    @Override
    public long getMediaDuration(long playoutDuration) {
        return timing.getMediaDuration(playoutDuration);
    }

    @Override
    public long getSkippedOutputFrameCount() {
        return timing.b.e;
    }

    @Override
    public boolean applySkipSilenceEnabled(boolean skipSilenceEnabled) {
        // Writes the flag straight into timing.b and reports it as accepted.
        timing.b.c = skipSilenceEnabled;
        return skipSilenceEnabled;
    }
}
