/*
 * Immutable settings for Vad, made only through Builder. Its defaults are the single value of each
 * enum, with both duration thresholds at 0, so only the durations can vary.
 */
package com.garrivia.vad

class VadOptions private constructor(
    val sampleRate: SampleRate,
    val frameSize: FrameSize,
    val aggressiveness: Aggressiveness,
    val speechDurationMs: Int,
    val silenceDurationMs: Int,
) {
    enum class SampleRate(val value: Int) { SAMPLE_RATE_16K(16000) }

    /**
     * At 16 kHz, 160 samples make a 10 ms frame, the time Vad adds per full frame.
     */
    enum class FrameSize(val value: Int) { FRAME_SIZE_160(160) }

    // WebRTC's modes: the higher, the louder a frame must be to count as speech
    enum class Aggressiveness(val value: Int) { VERY_AGGRESSIVE(3) }

    /**
     * Setters return the builder so calls chain. build copies the current values, so later setter
     * calls don't change options already built.
     */
    class Builder {
        private var sampleRate = SampleRate.SAMPLE_RATE_16K
        private var frameSize = FrameSize.FRAME_SIZE_160
        private var aggressiveness = Aggressiveness.VERY_AGGRESSIVE
        private var speechDurationMs = 0
        private var silenceDurationMs = 0

        fun sampleRate(value: SampleRate) = apply { sampleRate = value }
        fun frameSize(value: FrameSize) = apply { frameSize = value }
        fun aggressiveness(value: Aggressiveness) = apply { aggressiveness = value }
        fun speechDurationMs(value: Int) = apply { speechDurationMs = value }
        fun silenceDurationMs(value: Int) = apply { silenceDurationMs = value }
        fun build() = VadOptions(sampleRate, frameSize, aggressiveness, speechDurationMs, silenceDurationMs)
    }

    companion object {
        fun builder() = Builder()
    }
}
