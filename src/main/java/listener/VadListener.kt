/*
 * A pair of callbacks a detector calls: one when it detects speech, the other when it detects
 * noise.
 */
package listener

interface VadListener {
    fun onSpeechDetected()

    fun onNoiseDetected()
}
