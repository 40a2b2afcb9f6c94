/*
 * Builds and runs a cascaded biquad equalizer on double samples. Filter and Configuration hold
 * validated settings, coefficients turns one Filter into a Biquad for a sample rate, and
 * maximumBoost measures the summed response of a chain. Bank ties these together for one rate and
 * channel count: it builds the chain, derives input gain from preamp and optional automatic
 * headroom, and owns the per-channel state that process advances.
 */
package com.rentedor.just_audio;

import java.util.Arrays;

final class EqualizerDsp {
    /**
     * Upper bound for Filter validation only; the sample-rate limit is checked later, so a 20000
     * Hz filter passes here but is refused at 32000 Hz.
     */
    private static final double MAXIMUM_FREQUENCY = 20_000.0;

    public EqualizerDsp() {
    }

    public static final class Filter {
        final String type;
        final double frequency;
        final double gain;
        final double q;
        final boolean enabled;

        /**
         * Rejects null or unknown types and non-finite or out-of-range values, bounds inclusive:
         * frequency 20 to 20000 Hz, gain -24 to 24 dB, q 0.1 to 20. Gain is checked even for pass
         * and notch types.
         */
        public Filter(String type, double frequency, double gain, double q, boolean enabled) {
            if (!Arrays.asList("peaking", "lowShelf", "highShelf", "lowPass", "highPass", "notch").contains(type) ||
                !Double.isFinite(frequency) || frequency < 20 || frequency > MAXIMUM_FREQUENCY ||
                !Double.isFinite(gain) || gain < -24 || gain > 24 ||
                !Double.isFinite(q) || q < 0.1 || q > 20) {
                throw new IllegalArgumentException("EQ filter is outside supported limits");
            }
            this.type = type;
            this.frequency = frequency;
            this.gain = gain;
            this.q = q;
            this.enabled = enabled;
        }
    }

    public static final class Configuration {
        final boolean enabled;
        final boolean autoHeadroom;
        final double preamp;
        final Filter[] filters;

        /**
         * Allows preamp from -60 to 24 dB and at most 32 filters; a null array throws
         * NullPointerException. Cloning keeps later writes to the caller's array out.
         */
        public Configuration(
            boolean enabled, boolean autoHeadroom, double preamp, Filter[] filters
        ) {
            if (!Double.isFinite(preamp) || preamp < -60 || preamp > 24 || filters.length > 32) {
                throw new IllegalArgumentException("EQ configuration is outside supported limits");
            }
            this.enabled = enabled;
            this.autoHeadroom = autoHeadroom;
            this.preamp = preamp;
            this.filters = filters.clone();
        }

        /**
         * Exact field-by-field equality in filter order, so reordered but otherwise identical
         * filters differ; NavisEqualizerProcessor.setConfiguration uses it to skip rebuilding
         * unchanged settings.
         */
        public boolean sameAs(Configuration other) {
            if (enabled != other.enabled || autoHeadroom != other.autoHeadroom ||
                preamp != other.preamp || filters.length != other.filters.length) {
                return false;
            }
            for (int i = 0; i < filters.length; i++) {
                Filter left = filters[i];
                Filter right = other.filters[i];
                if (!left.type.equals(right.type) || left.frequency != right.frequency ||
                    left.gain != right.gain || left.q != right.q ||
                    left.enabled != right.enabled) return false;
            }
            return true;
        }
    }

    public static final class Biquad {
        final double b0;
        final double b1;
        final double b2;
        final double a1;
        final double a2;

        public Biquad(double b0, double b1, double b2, double a0, double a1, double a2) {
            this.b0 = b0 / a0;
            this.b1 = b1 / a0;
            this.b2 = b2 / a0;
            this.a1 = a1 / a0;
            this.a2 = a2 / a0;
        }

        /**
         * Evaluates the transfer function at omega = 2*pi*hertz/sampleRate using cosines and
         * sines, then returns 10*log10 of the squared magnitude ratio; the identity
         * Biquad(1,0,0,1,0,0) gives 0 dB everywhere.
         */
        public double decibelsAt(double hertz, double sampleRate) {
            double omega = 2 * Math.PI * hertz / sampleRate;
            double c1 = Math.cos(omega);
            double c2 = Math.cos(2 * omega);
            double s1 = Math.sin(omega);
            double s2 = Math.sin(2 * omega);
            double numeratorReal = b0 + b1 * c1 + b2 * c2;
            double numeratorImaginary = -b1 * s1 - b2 * s2;
            double denominatorReal = 1 + a1 * c1 + a2 * c2;
            double denominatorImaginary = -a1 * s1 - a2 * s2;
            double squared = (numeratorReal * numeratorReal +
                    numeratorImaginary * numeratorImaginary) /
                (denominatorReal * denominatorReal +
                    denominatorImaginary * denominatorImaginary);
            // The 1e-30 floor caps the result at -300 dB and avoids log10(0) where the response is
            // zero or nearly so.
            return 10 * Math.log10(Math.max(1e-30, squared));
        }
    }

    public static Biquad coefficients(Filter filter, double sampleRate) {
        // Disabled filters and zero-gain peaking or shelf filters become the identity before the
        // sample-rate check, so they never throw; pass and notch filters ignore gain and are never
        // made the identity by it.
        if (!filter.enabled || ((filter.type.equals("peaking") ||
            filter.type.endsWith("Shelf")) && filter.gain == 0)) {
            return new Biquad(1, 0, 0, 1, 0, 0);
        }
        // Frequencies at or above half the sample rate are refused with IllegalArgumentException. At
        // 32000 Hz, a 16000 Hz filter is refused.
        if (filter.frequency >= sampleRate / 2) {
            throw new IllegalArgumentException("EQ frequency exceeds the audio sample rate");
        }
        // amplitude is the square root of the linear gain: 6 dB gives 10^(6/40) ≈ 1.413. At 1000
        // Hz and 48000 Hz, omega ≈ 0.1309 and, with q = 1, alpha ≈ 0.0653.
        double amplitude = Math.pow(10, filter.gain / 40);
        double omega = 2 * Math.PI * filter.frequency / sampleRate;
        double cos = Math.cos(omega);
        double alpha = Math.sin(omega) / (2 * filter.q);
        double sqrtAmplitude = Math.sqrt(amplitude);
        switch (filter.type) {
            case "peaking":
                return new Biquad(
                    1 + alpha * amplitude,
                    -2 * cos,
                    1 - alpha * amplitude,
                    1 + alpha / amplitude,
                    -2 * cos,
                    1 - alpha / amplitude
                );
            case "lowShelf":
                return new Biquad(
                    amplitude * ((amplitude + 1) -
                        (amplitude - 1) * cos + 2 * sqrtAmplitude * alpha),
                    2 * amplitude * ((amplitude - 1) -
                        (amplitude + 1) * cos),
                    amplitude * ((amplitude + 1) - (amplitude - 1) * cos -
                        2 * sqrtAmplitude * alpha),
                    (amplitude + 1) + (amplitude - 1) * cos +
                        2 * sqrtAmplitude * alpha,
                    -2 * ((amplitude - 1) + (amplitude + 1) * cos),
                    (amplitude + 1) + (amplitude - 1) * cos -
                        2 * sqrtAmplitude * alpha
                );
            case "highShelf":
                return new Biquad(
                    amplitude * ((amplitude + 1) +
                        (amplitude - 1) * cos + 2 * sqrtAmplitude * alpha),
                    -2 * amplitude * ((amplitude - 1) +
                        (amplitude + 1) * cos),
                    amplitude * ((amplitude + 1) + (amplitude - 1) * cos -
                        2 * sqrtAmplitude * alpha),
                    (amplitude + 1) - (amplitude - 1) * cos +
                        2 * sqrtAmplitude * alpha,
                    2 * ((amplitude - 1) - (amplitude + 1) * cos),
                    (amplitude + 1) - (amplitude - 1) * cos -
                        2 * sqrtAmplitude * alpha
                );
            case "lowPass":
                return new Biquad((1 - cos) / 2, 1 - cos, (1 - cos) / 2,
                    1 + alpha, -2 * cos, 1 - alpha);
            case "highPass":
                return new Biquad((1 + cos) / 2, -(1 + cos), (1 + cos) / 2,
                    1 + alpha, -2 * cos, 1 - alpha);
            case "notch":
                return new Biquad(1, -2 * cos, 1, 1 + alpha, -2 * cos, 1 - alpha);
            default:
                throw new IllegalArgumentException("Unsupported EQ filter");
        }
    }

    /**
     * Finds the peak combined gain with a logarithmic sweep followed by a
     * ternary search around the best sample.
     */
    public static double maximumBoost(Biquad[] biquads, double sampleRate) {
        // The sweep covers 1 Hz up to 0.9999 of half the rate, 23997.6 Hz at 48000 Hz, in 4097
        // samples equally spaced in log frequency.
        double maximum = sampleRate / 2 * 0.9999;
        double logMinimum = Math.log(Math.min(1.0, maximum / 2));
        double logMaximum = Math.log(maximum);
        int steps = 4096;
        double logStep = (logMaximum - logMinimum) / steps;
        double bestLogFrequency = logMinimum;
        // Starting at 0 means a chain that only cuts, or an empty one, reports 0 dB, so Bank adds
        // no headroom for it.
        double bestDecibels = 0;
        for (int step = 0; step <= steps; step++) {
            double logFrequency = logMinimum + step * logStep;
            double decibels = response(biquads, Math.exp(logFrequency),
                sampleRate);
            if (decibels > bestDecibels) {
                bestDecibels = decibels;
                bestLogFrequency = logFrequency;
            }
        }
        // The refinement bracket spans one step either side of the best sample, clamped to the
        // swept range; 24 ternary steps shrink it to (2/3)^24 ≈ 6e-5 of its width.
        double left = Math.max(logMinimum, bestLogFrequency - logStep);
        double right = Math.min(logMaximum, bestLogFrequency + logStep);
        for (int search = 0; search < 24; search++) {
            double third = (right - left) / 3;
            double leftThird = left + third;
            double rightThird = right - third;
            if (response(biquads, Math.exp(leftThird), sampleRate) >
                response(biquads, Math.exp(rightThird), sampleRate)) {
                right = rightThird;
            } else {
                left = leftThird;
            }
        }
        return Math.max(bestDecibels,
            response(biquads, Math.exp((left + right) / 2), sampleRate));
    }

    /**
     * Sums decibels because cascaded biquads multiply magnitudes; an empty array gives 0 dB.
     */
    private static double response(
        Biquad[] biquads, double frequency, double sampleRate
    ) {
        double decibels = 0;
        for (Biquad biquad : biquads) {
            decibels += biquad.decibelsAt(frequency, sampleRate);
        }
        return decibels;
    }

    public static final class Bank {
        final int sampleRate;
        final int channels;
        final boolean enabled;
        final double gain;
        final double headroom;
        final String reason;
        final Biquad[] filters;
        final double[][] z1;
        final double[][] z2;

        public Bank(Configuration configuration, int sampleRate, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            boolean suitable = true;
            // The check divides by 2.0, as coefficients does with its double rate, so odd rates
            // compare against the exact half, e.g. 22050.5 Hz at 44101 Hz.
            for (Filter filter : configuration.filters) {
                // One enabled filter at or above half the rate disables the whole bank, so
                // coefficients never throws here.
                if (filter.enabled && filter.frequency >= sampleRate / 2.0) {
                    suitable = false;
                }
            }
            // A disabled bank keeps no filters and gain 1, so process returns each sample
            // unchanged; reason is set only when the equalizer was enabled but a frequency ruled
            // it out.
            enabled = configuration.enabled && suitable;
            reason = configuration.enabled && !suitable ?
                "EQ frequency exceeds this audio format's sample rate." : null;
            filters = new Biquad[enabled ? configuration.filters.length : 0];
            for (int i = 0; i < filters.length; i++) {
                filters[i] = coefficients(configuration.filters[i], sampleRate);
            }
            double calculatedHeadroom = 0;
            if (enabled) {
                double boost = maximumBoost(filters, sampleRate) +
                    configuration.preamp;
                // Automatic headroom places the loudest point 0.5 dB below unity: a 6 dB filter
                // peak with 0 dB preamp gives headroom -6.5 dB and gain 10^(-6.5/20) ≈ 0.473. With
                // autoHeadroom off or no positive boost, headroom stays 0.
                if (configuration.autoHeadroom && boost > 0) {
                    calculatedHeadroom = -boost - 0.5;
                }
            }
            headroom = calculatedHeadroom;
            gain = enabled ?
                Math.pow(10, (configuration.preamp + headroom) / 20) : 1;
            z1 = new double[channels][filters.length];
            z2 = new double[channels][filters.length];
        }

        public double process(double sample, int channel) {
            double value = sample * gain;
            for (int filterIndex = 0; filterIndex < filters.length; filterIndex++) {
                Biquad filter = filters[filterIndex];
                // Transposed direct form II per filter: output uses the stored z1, then z1 is
                // rebuilt from the old z2 before z2 is overwritten; swapping the two updates would
                // lose a sample of history. Gain is applied once before the first filter.
                double output = filter.b0 * value + z1[channel][filterIndex];
                z1[channel][filterIndex] = filter.b1 * value -
                    filter.a1 * output + z2[channel][filterIndex];
                z2[channel][filterIndex] = filter.b2 * value -
                    filter.a2 * output;
                // Flush denormal state to zero.
                if (Math.abs(z1[channel][filterIndex]) < 1e-24) {
                    z1[channel][filterIndex] = 0;
                }
                if (Math.abs(z2[channel][filterIndex]) < 1e-24) {
                    z2[channel][filterIndex] = 0;
                }
                value = output;
            }
            return value;
        }
    }
}
