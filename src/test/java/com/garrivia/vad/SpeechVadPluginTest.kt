/*
 * Drives a Flutter speech and voice-activity plugin through a recording BinaryMessenger. A
 * scripted Microphone feeds Robolectric's ShadowAudioRecord, while stub STT servers, or ports with
 * no server behind them, stand in for streaming recognition. Each test sends method calls on the
 * "vad" channel. It then polls, idling the main looper, until the expected events or replies show
 * up, and reads some private plugin state by reflection. All tests share one lazily built plugin,
 * re-attached before each test. The test names are ordered so that the test needing an
 * uninitialised plugin sorts first.
 */
package com.garrivia.vad

import android.media.AudioManager
import android.os.Looper
import com.microsoft.cognitiveservices.speech.diagnostics.logging.MemoryLogger
import host.Microphone
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stt.SttServer

// One plugin serves the class (its capture thread never ends), so the test that needs it uninitialised runs first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SpeechVadPluginTest {
    companion object {
        /**
         * `by lazy` builds the plugin on the first attach and keeps it for every later test in the
         * class.
         */
        private val plugin by lazy { SpeechVadPlugin() }
        /**
         * The speech SDK credentials, spread into every initSpeechRecognition call so that each
         * test can fall back to SDK recognition.
         */
        private val azure = arrayOf("authToken" to "token", "serviceRegion" to "westus", "lang" to "en-US")
    }

    /**
     * Records both the replies to calls and the events the plugin sends back, in arrival order.
     */
    private val messenger = BinaryMessenger()
    private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    private val mic = Microphone()

    @Before
    fun attach() {
        // Set before attaching, so any AudioRecord the plugin creates from now on reads the
        // scripted samples from `mic`.
        ShadowAudioRecord.setSourceProvider { mic }
        plugin.onAttachedToEngine(binding)
    }

    /**
     * Wraps the named string arguments into a map, which is the argument form the plugin's method
     * calls read.
     */
    private fun call(method: String, vararg arguments: Pair<String, String>) = messenger.call("vad", method, mapOf(*arguments))

    private fun events(method: String) = messenger.events.filter { it.first == method }.map { it.second }

    /**
     * Polls for up to 20 s (20_000_000_000 ns). Each round idles the main looper so that posted
     * callbacks can deliver their events and replies, then sleeps 10 ms so background threads can
     * make progress. On timeout it fails and lists every event seen.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out; events ${messenger.events}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Reads a private field by reflection, so the test can look at plugin state that the channel
     * does not expose.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Returns only the first cancellation. Tests that cancel twice clear the events in between.
     */
    private fun awaitCancellation(): Map<*, *> {
        await { events("vad.onCanceled").isNotEmpty() }
        return events("vad.onCanceled")[0] as Map<*, *>
    }

    @Test
    fun aRecognizeByMicrophoneAsksForInitThenAnswersWithTheSdkResult() {
        // Before any init, the call is answered at once with this message instead of starting a
        // recognition.
        assertEquals("Please init speech recognition", call("recognizeByMicrophone").value)
        call("initSpeechRecognition", "subscriptionId" to "key", "endpointId" to "endpoint", *azure)
        val reply = call("recognizeByMicrophone")
        // The utterance is awaited off the platform thread, so the call returns before the answer.
        assertNull(reply.kind)
        await { reply.kind != null }
        val answer = reply.value as String
        assertTrue(answer, answer.startsWith("Error recognizing. Did you update the subscription info?\nResultId:"))
        assertTrue(answer, answer.contains("Status:Canceled"))
        call("stopRecognizeByMic")
    }

    @Test
    fun azureRecognitionReportsTheSdksCancellation() {
        // Init with only the SDK credentials and no url still replies true.
        assertEquals(true, call("initSpeechRecognition", *azure).value)
        call("startRecognizeByMic")
        call("startSpeechDetect")
        val canceled = awaitCancellation()
        // Only the error code, the reason and the endpoint named in the details are checked. The
        // endpoint is built from serviceRegion.
        assertEquals("ConnectionFailure", canceled["errorCode"])
        assertEquals("Error", canceled["reason"])
        assertTrue(canceled["errorDetails"] as String, (canceled["errorDetails"] as String).contains("wss://westus.stt.speech.microsoft.com"))
        // Even with no url given, the plugin reports one failed custom STT attempt before using
        // the SDK.
        assertEquals(1, events("vad.onFailedToUseCustomSTT").size)
        call("stopRecognizeByMic")
        call("stopSpeechDetect")
    }

    @Test
    fun failedSocketFallsBackToAzureRecognition() {
        // Binding port 0 picks a free port, and `use` closes it again, so nothing should be
        // listening there when the plugin connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        call("startSpeechDetect")
        call("initSpeechRecognition", "url" to "ws://127.0.0.1:$closedPort", "jwtToken" to "jwt", *azure)
        assertEquals("ConnectionFailure", awaitCancellation()["errorCode"])
        // The fallback still reports that recognition started before the SDK cancels.
        assertTrue(events("vad.onStartRecognize").isNotEmpty())
        call("stopRecognizeByMic")
        call("stopSpeechDetect")
    }

    @Test
    fun phrasesGoIntoTheGrammarWhenRecognitionStartsUntilCleared() {
        // The filter keeps only log lines for created phrase objects, so the dump counts phrases
        // handed to the grammar.
        MemoryLogger.setFilters(arrayOf("Created 'CSpxPhrase'"))
        MemoryLogger.start()
        call("initSpeechRecognition", *azure)
        val replies = mutableListOf(call("addPhrase", "phrase" to "garden gate"), call("addPhrase", "phrase" to "green door"))
        replies += call("startSpeechDetect")
        replies += call("startRecognizeByMic")
        // Two phrases give two log entries once recognition starts.
        assertEquals(2, MemoryLogger.dump().size)
        awaitCancellation()
        replies += call("stopRecognizeByMic")
        replies += call("clearPhrases")
        // Clearing the events makes the next awaitCancellation wait for the second run's
        // cancellation instead of returning the first one.
        messenger.events.clear()
        call("startRecognizeByMic")
        awaitCancellation()
        // Still two entries: after clearPhrases, the restarted recognition creates no phrase
        // objects.
        assertEquals(2, MemoryLogger.dump().size)
        MemoryLogger.stop()
        call("stopRecognizeByMic")
        replies += call("stopSpeechDetect")
        // Each call answers, so its Dart future completes.
        assertEquals(List(7) { "success" }, replies.map { it.kind })
    }

    @Test
    fun speechDetectionReportsSpeechAndNoiseUntilStopped() {
        val speech = "vad.onSpeechDetected"
        val noise = "vad.onNoiseDetected"
        // Noise events before the first speech event are dropped, so the leading silence does not
        // affect the comparison.
        fun changes() = messenger.events.map { it.first }.filter { it == speech || it == noise }.dropWhile { it != speech }
        mic.silence(300).tone(600).silence(300)
        call("startSpeechDetect")
        // One speech event for the tone, then one noise event for the silence after it.
        await { changes() == listOf(speech, noise) }
        call("stopSpeechDetect")
        // Audio queued after the stop must stay unread.
        mic.tone(600)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The mic still holds samples, which shows that capture stopped reading after
        // stopSpeechDetect.
        assertFalse(mic.isEmpty)
        assertEquals(listOf(speech, noise), changes())
    }

    @Test
    fun streamingRecognitionSendsTheAudioAndRelaysEachAnswer() {
        // With dropOnDisconnect, the server drops the connection after a disconnect, which makes
        // the client socket fail.
        val server = SttServer(dropOnDisconnect = true).start()
        mic.silence(100)
        assertEquals(true, call("initSpeechRecognition", "url" to server.url, "jwtToken" to "jwt", *azure).value)
        call("startRecognizeByMic")
        call("startSpeechDetect")
        // The stub answers the streamed silence five times. The fifth answer is compared whole.
        await { events("stt.onResponse").size == 5 }
        assertEquals(
            mapOf("event" to "silence", "transcription" to "3200 bytes", "session_id" to "jwt", "message" to "en-US peak 0",
                "offset" to "80", "message_id" to "5", "revision" to "640"),
            events("stt.onResponse")[4],
        )
        assertEquals(1, events("vad.onStartRecognize").size)
        // References to the client and its socket are taken before the stop, so the old socket can
        // still be watched after a restart replaces it.
        val client = field(plugin, "sttClient")!!
        val socket = field(client, "webSocket")!!
        call("stopRecognizeByMic")
        // Stopping sends exactly one disconnect text frame to the server.
        await { server.texts.isNotEmpty() && events("vad.onStopRecognize").isNotEmpty() }
        assertEquals(listOf("""{"event":"disconnect"}"""), server.texts)
        // The dropped connection fails the socket after the user stopped: no fallback to Azure.
        await { field(socket, "failed") == true }
        // Leaves time for a fallback recognizer to be created, had the failure triggered one.
        Thread.sleep(300)
        assertNull(field(plugin, "recognizer"))
        // Stopped, then started again before the server's close arrives: a new socket streams the audio.
        val second = SttServer().start()
        call("initSpeechRecognition", "url" to second.url, "jwtToken" to "jwt2", *azure)
        // Waits until the client is connected to the second server before stopping again.
        await { field(client, "connected") == true }
        call("stopRecognizeByMic")
        call("initSpeechRecognition", "url" to second.url, "jwtToken" to "jwt3", *azure)
        mic.silence(100)
        // An answer for jwt3 proves that the audio went over the socket opened by the latest init.
        await { events("stt.onResponse").any { (it as Map<*, *>)["session_id"] == "jwt3" } }
        call("stopRecognizeByMic")
        // A new connect falls back again when it fails.
        call("initSpeechRecognition", "url" to "ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}", "jwtToken" to "jwt", *azure)
        assertEquals("ConnectionFailure", awaitCancellation()["errorCode"])
        call("stopRecognizeByMic")
        call("stopSpeechDetect")
        // Both servers are shut down last, after every call that could still reach them.
        server.shutdown()
        second.shutdown()
    }

    @Test
    fun unknownMethodIsNotImplementedAndDetachRemovesHandlerAndReceiver() {
        // Counts the registered receivers that listen for Bluetooth SCO audio state changes.
        fun scoReceivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .count { it.intentFilter.hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) }
        // transcribeFile is not one of the plugin's methods.
        assertEquals("notImplemented", call("transcribeFile").kind)
        // Attaching registers one SCO receiver.
        assertEquals(1, scoReceivers())
        plugin.onDetachedFromEngine(binding)
        assertEquals(0, scoReceivers())
        // After detach the channel handler is gone, so even a known method comes back
        // notImplemented.
        assertEquals("notImplemented", call("clearPhrases").kind)
    }
}
