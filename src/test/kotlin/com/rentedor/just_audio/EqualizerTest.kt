package com.rentedor.just_audio

import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.audio.AudioProcessingPipeline
import androidx.media3.common.audio.AudioProcessor
import com.google.common.collect.ImmutableList
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the chain as media3's audio sink does, and calls setConfiguration/state as the player does. */
@RunWith(RobolectricTestRunner::class)
class EqualizerTest {
    private val format = AudioProcessor.AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT)

    private fun filter(frequency: Double = 1_000.0, gain: Double = 6.0, q: Double = 1.0, type: String = "peaking") =
        mapOf("type" to type, "frequencyHz" to frequency, "gainDb" to gain, "q" to q, "enabled" to true)

    private fun config(enabled: Boolean = true, autoHeadroom: Boolean = false, preamp: Double = 0.0, filters: List<Any> = listOf(filter())) =
        mapOf("enabled" to enabled, "autoHeadroom" to autoHeadroom, "preampDb" to preamp, "filters" to filters)

    private fun pipeline(chain: NavisAudioProcessorChain, audioFormat: AudioProcessor.AudioFormat = format) =
        AudioProcessingPipeline(ImmutableList.copyOf(chain.audioProcessors)).apply {
            configure(audioFormat)
            flush()
        }

    /** Interleaved stereo frames of a 1 kHz sine. */
    private fun sine(frames: Int, amplitude: Double, from: Int = 0) =
        ShortArray(frames * 2) { (amplitude * 32767 * sin(2 * PI * 1_000 * ((from + it / 2) / 48_000.0))).toInt().toShort() }

    private fun AudioProcessingPipeline.process(samples: ShortArray): ShortArray {
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        input.asShortBuffer().put(samples)
        val output = ShortArray(samples.size)
        var written = 0
        while (written < output.size) {
            if (input.hasRemaining()) queueInput(input)
            val chunk = this.output.asShortBuffer()
            chunk.get(output, written, chunk.remaining())
            written += chunk.position()
            this.output.position(this.output.limit())
        }
        return output
    }

    @Test
    fun equalizesPcmInTheAudioChain() {
        val equalizer = NavisEqualizerProcessor(config(enabled = false))
        val audio = pipeline(NavisAudioProcessorChain(equalizer))
        val dry = sine(4_800, 0.25)
        assertArrayEquals(dry, audio.process(dry))

        equalizer.setConfiguration(config())
        assertEquals(true, equalizer.state()["pending"])
        val wet = audio.process(sine(4_800, 0.25, from = 4_800))
        assertEquals(false, equalizer.state()["pending"])
        // No step at the switch: the +6 dB sine moves by at most about 2,150 a sample, a hard switch
        // at a peak would jump by about 8,000.
        val steps = (dry.takeLast(2) + wet.toList()).chunked(2).map { it[0].toInt() }.zipWithNext { a, b -> abs(b - a) }
        assertTrue(steps.max() < 3_000)
        // After the crossfade (960 frames) the peak is about twice the dry peak (+6 dB).
        val peak = wet.drop(2 * 1_920).maxOf { it.toInt() }
        assertTrue(peak in 15_000..17_500)
    }

    @Test
    fun configurationRules() {
        val equalizer = NavisEqualizerProcessor(config(autoHeadroom = true))
        val audio = pipeline(NavisAudioProcessorChain(equalizer))
        val loud = audio.process(sine(4_800, 0.9))
        assertTrue((equalizer.state()["headroomDb"] as Double) < 0)
        assertTrue(loud.all { abs(it.toInt()) < 32_767 })
        val before = equalizer.state()
        assertEquals(before, equalizer.setConfiguration(config(autoHeadroom = true)))

        val highRate = NavisEqualizerProcessor(config(filters = listOf(filter(frequency = 16_000.0))))
        pipeline(NavisAudioProcessorChain(highRate), AudioProcessor.AudioFormat(32_000, 2, C.ENCODING_PCM_16BIT)).process(ShortArray(2))
        assertEquals(false, highRate.state()["enabled"])
        assertEquals("EQ frequency exceeds this audio format's sample rate.", highRate.state()["reason"])

        for (refused in listOf(
            config(filters = listOf(filter(frequency = 10.0))), config(filters = listOf(filter(gain = 25.0))),
            config(filters = listOf(filter(q = 0.05))), config(filters = listOf(filter(type = "bandPass"))),
            config(preamp = -61.0), config(filters = List(33) { filter() }),
        )) {
            assertThrows(IllegalArgumentException::class.java) { equalizer.setConfiguration(refused) }
        }
        assertThrows(AudioProcessor.UnhandledAudioFormatException::class.java) {
            equalizer.configure(AudioProcessor.AudioFormat(48_000, 2, C.ENCODING_PCM_FLOAT))
        }

        val chain = NavisAudioProcessorChain(NavisEqualizerProcessor(config(enabled = false)))
        assertTrue(chain.applySkipSilenceEnabled(true))
        chain.applyPlaybackParameters(PlaybackParameters(2f))
        val (silenceSkipper, sonic) = chain.audioProcessors
        silenceSkipper.configure(format)
        sonic.configure(format)
        assertTrue(silenceSkipper.isActive && sonic.isActive)
        assertEquals(2_000L, chain.getMediaDuration(1_000))
    }
}
