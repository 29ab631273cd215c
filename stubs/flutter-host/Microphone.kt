// The made-up microphone for the plugin's host: Robolectric's AudioRecord reads these 16 kHz mono samples
// (silence and a loud 440 Hz tone), then nothing.
package host

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

class Microphone : ShadowAudioRecord.AudioRecordSource {
    private val samples = ConcurrentLinkedQueue<Short>()

    val isEmpty get() = samples.isEmpty()

    fun silence(ms: Int) = apply { repeat(ms * 16) { samples.add(0) } }

    fun tone(ms: Int) = apply { repeat(ms * 16) { samples.add((8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort()) } }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        var n = 0
        while (n < sizeInShorts) {
            audioData[offsetInShorts + n] = samples.poll() ?: break
            n++
        }
        return n
    }
}
