// Start program for the speech plugin (see README): plays the Flutter engine with the stand-in in
// stubs/flutter, attaches SpeechVadPlugin, drives it over the channel "vad" with a made-up microphone
// signal against the stand-in socket server (stubs/stt) and prints each event.
package host

import android.os.Looper
import com.garrivia.vad.SpeechVadPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stt.SttServer

@RunWith(RobolectricTestRunner::class)
class VadHost {
    /**
     * In Flutter, BinaryMessenger is an interface the engine implements, with no call method or
     * events list; this stub is built directly so the host can call the plugin and read what it
     * sends.
     */
    private val messenger = BinaryMessenger()
    private var printed = 0

    private fun call(method: String, arguments: Map<String, String>? = null) =
        println("call $method -> ${messenger.call("vad", method, arguments)}")

    private fun runFor(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            while (printed < messenger.events.size) println("event ${messenger.events[printed++]}")
        } while (!until() && System.currentTimeMillis() < end)
    }

    @Test
    fun run() {
        val server = SttServer().start()
        val microphone = Microphone().silence(300).tone(600).silence(300)
        ShadowAudioRecord.setSourceProvider { microphone }
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        val plugin = SpeechVadPlugin()
        plugin.onAttachedToEngine(binding)

        call("initSpeechRecognition", mapOf("url" to server.url, "jwtToken" to "jwt-demo", "lang" to "en-US",
            "authToken" to "token", "serviceRegion" to "westus"))
        call("addPhrase", mapOf("phrase" to "voice activity"))
        call("startRecognizeByMic")
        call("startSpeechDetect")
        runFor(10_000) { microphone.isEmpty }
        runFor(500)
        call("stopRecognizeByMic")
        call("stopSpeechDetect")
        runFor(1_000) { server.texts.isNotEmpty() }
        println("server received ${server.texts}")
        plugin.onDetachedFromEngine(binding)
        server.shutdown()
    }
}
