package com.garrivia.vad

import kotlin.math.sqrt
import listener.VadListener

/** Frame-energy voice-activity detector: each frame's RMS against a threshold set by the aggressiveness. */
class Vad(val options: VadOptions) {
    private val threshold = 250.0 * (options.aggressiveness.value + 1)
    private var speechMs = 0
    private var silenceMs = 0

    @Synchronized
    fun start() {
        speechMs = 0
        silenceMs = 0
    }

    @Synchronized
    fun stop() = start()

    /** Classifies [audio] frame by frame and tells [listener], before returning, once a run is long enough. */
    @Synchronized
    fun detectSpeech(audio: ShortArray, listener: VadListener) {
        var from = 0
        while (from < audio.size) {
            val to = minOf(from + options.frameSize.value, audio.size)
            var sum = 0.0
            for (i in from until to) sum += audio[i].toDouble() * audio[i]
            val ms = (to - from) * 1000 / options.sampleRate.value
            if (sqrt(sum / (to - from)) > threshold) {
                speechMs += ms
                silenceMs = 0
                if (speechMs >= options.speechDurationMs) listener.onSpeechDetected()
            } else {
                silenceMs += ms
                speechMs = 0
                if (silenceMs >= options.silenceDurationMs) listener.onNoiseDetected()
            }
            from = to
        }
    }
}
