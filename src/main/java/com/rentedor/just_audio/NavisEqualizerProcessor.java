/*
 * Media3 audio processor that applies EqualizerDsp to 16-bit PCM. Decoded settings stay in
 * configuration and become a Bank for the current format; setConfiguration, onConfigure and
 * onFlush publish it in requested under configurationLock, and queueInput moves it into applied
 * with a 20 ms crossfade. requested and applied are volatile, so state reads them without the
 * lock.
 */
package com.rentedor.just_audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

final class NavisEqualizerProcessor extends BaseAudioProcessor {
    private final Object configurationLock = new Object();
    private EqualizerDsp.Configuration configuration;
    private volatile EqualizerDsp.Bank requested;
    private int sampleRate;
    private int channels;
    private volatile EqualizerDsp.Bank applied;
    private EqualizerDsp.Bank outgoing;
    private int fadeFrames;
    private int fadeRemaining;

    public NavisEqualizerProcessor(Map<?, ?> arguments) {
        configuration = decode(arguments);
    }

    /**
     * A missing or over-long filter list throws IllegalArgumentException. A missing or wrongly typed
     * entry throws on cast or unboxing.
     */
    private static EqualizerDsp.Configuration decode(Map<?, ?> arguments) {
        List<?> serializedFilters = (List<?>) arguments.get("filters");
        if (serializedFilters == null || serializedFilters.size() > 32) {
            throw new IllegalArgumentException("Invalid EQ filter list");
        }
        var filters = new EqualizerDsp.Filter[serializedFilters.size()];
        for (int index = 0; index < filters.length; index++) {
            Map<?, ?> filter = (Map<?, ?>) serializedFilters.get(index);
            filters[index] = new EqualizerDsp.Filter(
                (String) filter.get("type"),
                ((Number) filter.get("frequencyHz")).doubleValue(),
                ((Number) filter.get("gainDb")).doubleValue(),
                ((Number) filter.get("q")).doubleValue(),
                (Boolean) filter.get("enabled")
            );
        }
        return new EqualizerDsp.Configuration(
            (Boolean) arguments.get("enabled"),
            (Boolean) arguments.get("autoHeadroom"),
            ((Number) arguments.get("preampDb")).doubleValue(),
            filters
        );
    }

    /**
     * Decodes before locking, so bad input throws with nothing changed. Unchanged settings return
     * at once with no rebuild or crossfade; before onConfigure sets a rate, only configuration is
     * stored.
     */
    public Map<String, Object> setConfiguration(Map<?, ?> arguments) {
        EqualizerDsp.Configuration next = decode(arguments);
        synchronized (configurationLock) {
            if (configuration.sameAs(next)) return state();
            configuration = next;
            if (sampleRate > 0) {
                requested = new EqualizerDsp.Bank(next, sampleRate, channels);
            }
        }
        return state();
    }

    /**
     * Reads applied once so all fields describe one bank; pending stays true from a new request
     * until queueInput adopts it. Before any format, enabled is false and headroomDb 0.0.
     */
    public Map<String, Object> state() {
        EqualizerDsp.Bank bank = applied;
        Map<String, Object> result = new HashMap<>();
        result.put("enabled", bank != null && bank.enabled);
        result.put("sampleRate", bank == null ? null : bank.sampleRate);
        result.put("headroomDb", bank == null ? 0.0 : bank.headroom);
        result.put("reason", bank == null ? null : bank.reason);
        result.put("pending", requested != bank);
        return result;
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
        throws AudioProcessor.UnhandledAudioFormatException {
        // Any encoding but 16-bit PCM is refused before any state changes.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
        }
        synchronized (configurationLock) {
            sampleRate = inputAudioFormat.sampleRate;
            channels = inputAudioFormat.channelCount;
            requested = new EqualizerDsp.Bank(configuration, sampleRate, channels);
        }
        return inputAudioFormat;
    }

    @Override
    public void onFlush() {
        // A flush rebuilds the bank so filter state starts at zero and applies it at once with no
        // crossfade. fadeFrames is 20 ms of frames, 960 at 48000 Hz, and at least 1 so the fade
        // division never divides by zero.
        synchronized (configurationLock) {
            if (sampleRate > 0) {
                requested = new EqualizerDsp.Bank(configuration, sampleRate, channels);
            }
            applied = requested;
        }
        outgoing = null;
        fadeRemaining = 0;
        fadeFrames = Math.max(1, sampleRate / 50);
    }

    @Override
    public void onReset() {
        // Clearing the rate stops setConfiguration from building banks until the next onConfigure.
        synchronized (configurationLock) {
            channels = 0;
            sampleRate = 0;
            requested = null;
            applied = null;
        }
        outgoing = null;
        fadeRemaining = 0;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        // Switch to a newly requested bank and crossfade from the previous one.
        if (fadeRemaining == 0 && requested != applied) {
            outgoing = applied;
            applied = requested;
            fadeRemaining = outgoing == null ? 0 : fadeFrames;
        }
        EqualizerDsp.Bank processor = applied;
        ByteBuffer output = replaceOutputBuffer(input.remaining());
        // Each frame is one 16-bit sample per channel; a trailing partial frame stays in input.
        while (input.remaining() >= channels * 2) {
            // fade rises from 0 to 1: with fadeFrames 960, the first faded frame is all old bank
            // and 480 remaining gives an even mix. Both banks process every sample so their filter
            // state stays continuous.
            double fade = fadeRemaining == 0 ?
                1 : 1 - fadeRemaining / (double) fadeFrames;
            for (int channel = 0; channel < channels; channel++) {
                double sample = input.getShort() / 32768.0;
                double value = processor == null ?
                    sample : processor.process(sample, channel);
                if (fadeRemaining > 0) {
                    double old = outgoing.process(sample, channel);
                    value = old + (value - old) * fade;
                }
                // Rounds and clamps to the short range so boosted samples clip instead of
                // wrapping: 1.2 becomes 39322, then 32767.
                output.putShort((short) Math.max(-32768,
                    Math.min(32767, Math.round(value * 32768))));
            }
            if (fadeRemaining > 0 && --fadeRemaining == 0) {
                outgoing = null;
            }
        }
        ((Buffer) output).flip();
    }

    /**
     * Output has as many frames as input.
     */
    public long getDurationAfterProcessorApplied(long input) {
        return input;
    }
}
