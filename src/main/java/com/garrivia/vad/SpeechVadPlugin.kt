/*
 * Bridges a Flutter method channel named "vad" to on-device voice activity detection and two
 * speech-to-text paths: a custom WebSocket service and the Azure Speech SDK. One MicrophoneStream
 * owns the AudioRecord and a background thread. While detection is on, that thread reads PCM
 * frames, streams them as bytes to the WebSocket client, appends them to a buffer that the Azure
 * SDK pulls through read(), and runs the VAD to report speech/noise transitions.
 * initSpeechRecognition picks "azure" or "vp" mode and opens the socket; a socket failure before
 * any Azure recognizer exists switches to Azure continuous recognition. Results and state changes
 * go back to Dart as channel events posted on the main thread.
 */
package com.garrivia.vad

import android.content.Context
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.microsoft.cognitiveservices.speech.PhraseListGrammar
import com.microsoft.cognitiveservices.speech.ProfanityOption
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock
import listener.VadListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class SpeechVadPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private var speechConfig: SpeechConfig? = null

    private lateinit var appContext: Context
    private val receiver = ScoStateReceiver()

    // Shared
    private val mainHandler = Handler(Looper.getMainLooper())

    // STT over WebSocket
    private var sttClient: SttWebSocketClient = SttWebSocketClient()

    // for Azure SDK
    private var recognizer: SpeechRecognizer? = null

    // Base params
    private val engineName = "Azure"

    // Options
    private val sampleRate = VadOptions.SampleRate.SAMPLE_RATE_16K
    private val frameSize = VadOptions.FrameSize.FRAME_SIZE_160
    private val aggressiveness = VadOptions.Aggressiveness.VERY_AGGRESSIVE
    private val speechDurationMs = 500
    private val silenceDurationMs = 250
    /**
     * Built once at construction and handed to the Vad inside microphoneStream, so reassigning
     * vadOptions later would not reach the existing stream.
     */
    private var vadOptions = VadOptions.builder()
        .sampleRate(sampleRate)
        .frameSize(frameSize)
        .aggressiveness(aggressiveness)
        .speechDurationMs(speechDurationMs)
        .silenceDurationMs(silenceDurationMs)
        .build()
    /**
     * Constructing the stream starts its capture thread at once, so that thread lives from plugin
     * creation until onDetachedFromEngine clears streaming; it shares sttClient, so audio goes to
     * whichever socket the client holds at the time.
     */
    private var microphoneStream = MicrophoneStream(this, vadOptions, sttClient)
    /**
     * Set by initSpeechRecognition; only "azure" makes startRecognizeByMic build a continuous
     * Azure recognizer, while "vp" relies on the capture thread sending bytes to the socket.
     */
    private var recognitionMode = "vp" // vp or azure
    /**
     * Kept across recognizer lifetimes and replayed into each new PhraseListGrammar in
     * startRecognition; a phrase added twice is stored twice.
     */
    private var phrases = ArrayList<String>()
    /**
     * Non-null only while a continuous recognizer exists; addPhrase and clearPhrases use it to
     * change a running session.
     */
    private var phraseGrammar: PhraseListGrammar? = null

    // this for executing speech asynchronously
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * The handler is set before the receiver is registered, and both use the application context
     * kept here for the later unregister.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vad")
        channel.setMethodCallHandler(this)

        // Register for Bluetooth SCO state events
        appContext.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
    }

    /**
     * stop() clears vadActive first, which lets stopRecording release the recorder instead of
     * returning early.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        appContext.unregisterReceiver(receiver)
        // Releases the recorder, ends the capture thread and the executor.
        microphoneStream.stop()
        // Ends the capture thread's while loop; the thread otherwise keeps looping after detach.
        microphoneStream.setStreaming(false)
        executor.shutdown()
    }

    /**
     * Blocks an executor thread on the SDK future and then calls listener on that same thread, so
     * listeners that touch the channel go through sendEvent; if get throws, listener is not called
     * and the exception stays in the Future that submit returns, which is discarded.
     */
    private fun <T> getTask(future: Future<T>, listener: (T) -> Unit) {
        executor.submit {
            listener(future.get())
        }
    }

    /**
     * Builds a continuous Azure recognizer that pulls audio from microphoneStream.read() instead
     * of the default microphone; speechConfig must already be set by initSpeechRecognition.
     */
    fun startRecognition() {
        val audioInput: AudioConfig = AudioConfig.fromStreamInput(microphoneStream)
        recognizer = SpeechRecognizer(speechConfig, audioInput)

        // The grammar is bound to this recognizer and refilled from phrases, since
        // stopRecognizeByMic drops the grammar of any earlier recognizer.
        phraseGrammar = PhraseListGrammar.fromRecognizer(recognizer)
        for (phrase in phrases) {
            phraseGrammar!!.addPhrase(phrase)
        }

        // Subscribes to events.
        recognizer!!.canceled.addEventListener { _, args ->
            sendEvent("vad.onFailedToUseCustomSTT", null)
            // Cancellation sends both a generic failure event and the SDK's code, details and
            // reason as strings.
            sendEvent("vad.onCanceled", mapOf(
                "errorCode" to args.errorCode.toString(),
                "errorDetails" to args.errorDetails,
                "reason" to args.reason.toString()
            ))
        }

        recognizer!!.recognizing.addEventListener { _, args ->
            val text = args.result.text
            val resultId = args.result.resultId
            val offset = args.result.offset.toString()
            // Empty partial results are not forwarded; offset goes out as the string form of the
            // SDK's tick count.
            if (text.isNotEmpty()) {
                sendEvent("vad.onRecognizing", mapOf(
                    "resultId" to resultId,
                    "offset" to offset,
                    "text" to text
                ))
            }
        }

        recognizer!!.recognized.addEventListener { _, args ->
            val text = args.result.text
            val resultId = args.result.resultId
            val offset = args.result.offset.toString()
            // Final results use the same empty-text filter as partial ones.
            if (text.isNotEmpty()) {
                sendEvent("vad.onRecognized", mapOf(
                    "resultId" to resultId,
                    "offset" to offset,
                    "text" to text
                ))
            }
        }

        // vad.onStartRecognize is sent only after the SDK reports that continuous recognition has
        // started.
        getTask(recognizer!!.startContinuousRecognitionAsync()) {
            sendEvent("vad.onStartRecognize", null)
        }
    }

    /**
     * MethodChannel.invokeMethod must run on the platform main thread, and events come from the
     * capture thread, SDK threads and OkHttp threads, so every event is posted to mainHandler.
     */
    fun sendEvent(method: String, data: Any?) {
        mainHandler.post {
            sendToChannel(method, data)
        }
    }

    private fun sendToChannel(method: String, data: Any?) {
        channel.invokeMethod(method, data)
    }

    /**
     * Every branch replies to result exactly once; recognizeByMicrophone replies later from the
     * main thread after its future settles.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startSpeechDetect" -> {
                // Opens the recorder and sets vadActive, which is what lets the capture thread
                // begin reading, streaming and buffering.
                microphoneStream.start()
                result.success(null)
            }
            "stopSpeechDetect" -> {
                microphoneStream.stop()
                result.success(null)
            }
            "initSpeechRecognition" -> {
                val authToken: String? = call.argument("authToken")
                val serviceRegion: String? = call.argument("serviceRegion")
                val url: String? = call.argument("url")
                val jwtToken: String? = call.argument("jwtToken")
                val lang: String? = call.argument("lang")
                val endpointId: String? = call.argument("endpointId")
                val subscriptionId: String? = call.argument("subscriptionId")

                // Init Azure speech config or endpoint
                if (endpointId != null && subscriptionId != null) {
                    // Reached only when both endpointId and subscriptionId are given; otherwise
                    // the auth-token path below is used. Either way the mode starts as azure, and
                    // a null region or token goes to the SDK unchanged.
                    recognitionMode = "azure"
                    speechConfig = SpeechConfig.fromSubscription(subscriptionId, serviceRegion)
                    speechConfig?.endpointId = endpointId
                } else {
                    recognitionMode = "azure" // If no endpoint, use Azure
                    speechConfig = SpeechConfig.fromAuthorizationToken(authToken, serviceRegion)
                }

                // Applies to whichever config was built; lang may be null here.
                speechConfig?.let {
                    it.enableAudioLogging()
                    it.speechRecognitionLanguage = lang
                    it.setProfanity(ProfanityOption.Raw)
                }

                // Init WebSocket
                if (url != null && jwtToken != null && lang != null) {
                    // WebSocket mode needs all three of url, jwtToken and lang; when they are
                    // present it overrides the azure mode chosen above, which leaves Azure as the
                    // fallback.
                    recognitionMode = "vp"

                    sttClient.connect(
                        url,
                        jwtToken,
                        lang,
                        { errorMessage ->
                            println("========Fallback triggered with error: $errorMessage")

                            // Runs on an OkHttp thread and falls back only if no Azure recognizer
                            // exists yet, so repeated socket failures build at most one.
                            // stopRecording returns early while speech detection is active, so the
                            // recorder is then kept rather than reopened.
                            if (recognizer == null) {
                                microphoneStream.stopRecording()

                                startRecognition()
                                microphoneStream.startRecording()
                            }
                        },
                        { res: SttResponse ->
                            println("========Response from STT")
                            // Each response is forwarded field by field; revision arrives as an
                            // empty string when the server omits it.
                            sendEvent(
                                "stt.onResponse", mapOf(
                                "event" to res.event,
                                "transcription" to res.transcription,
                                "session_id" to res.session_id,
                                "message" to res.message,
                                "offset" to res.offset,
                                "message_id" to res.message_id,
                                "revision" to res.revision
                                ))
                        }
                    )
                }

                // Reports only whether a SpeechConfig was built; whether the socket opens is known
                // later, through onOpen or the fallback.
                result.success(speechConfig != null)
            }
            "recognizeByMicrophone" -> {
                // Answers with a message string, not an error, when initSpeechRecognition has not
                // run.
                if (speechConfig == null) {
                    result.success("Please init speech recognition")
                    return
                }

                // Stored in the shared recognizer field, so a later stopRecognizeByMic also stops
                // and clears it, and the WebSocket fallback sees a recognizer and does not start.
                recognizer = SpeechRecognizer(speechConfig)
                val future = recognizer!!.recognizeOnceAsync()
                // One utterance from the default microphone (microphoneStream is not used here) is
                // awaited on an executor thread; the answer, or the SDK's exception as an error,
                // goes back on the main thread.
                executor.submit {
                    val answer = runCatching { future.get() }
                    mainHandler.post {
                        // Any reason other than RecognizedSpeech, such as NoMatch or Canceled,
                        // comes back as a success string with the whole result appended.
                        answer.onSuccess { recognizedText ->
                            if (recognizedText.reason == ResultReason.RecognizedSpeech) {
                                result.success(recognizedText.text.toString())
                            } else {
                                result.success("Error recognizing. Did you update the subscription info?" + System.lineSeparator() + recognizedText)
                            }
                        }.onFailure { result.error("error", it.message, null) }
                    }
                }
            }
            "startRecognizeByMic" -> { // Use Azure SDK for STT if recognitionMode is azure
                // In vp mode no recognizer is built and audio reaches the server only through the
                // capture thread's socket sends. In azure mode startRecognition sends
                // vad.onStartRecognize a second time once the SDK start completes.
                if (recognitionMode == "azure") {
                    startRecognition()
                }
                sendEvent("vad.onStartRecognize", null)

                // Does nothing if startSpeechDetect already opened the recorder; audio is read
                // only while vadActive is set.
                microphoneStream.startRecording()
                result.success(null)
            }
            "stopRecognizeByMic" -> {
                // Stop azure
                recognizer?.stopContinuousRecognitionAsync()
                // The stop future is not awaited. Clearing the field lets a later fallback or
                // startRecognizeByMic build a fresh recognizer, and clearing the grammar makes
                // addPhrase only record into phrases until then.
                recognizer = null
                phraseGrammar = null

                sendEvent("vad.onStopRecognize", null)

                // Stop vp
                microphoneStream.stopRecording()
                // disconnect sets its disconnecting flag first, so a socket failure caused by this
                // close does not trigger the Azure fallback; the stopRecording above keeps the
                // recorder while speech detection is active.
                sttClient.disconnect()
                result.success(null)
            }
            "addPhrase" -> {
                val phrase: String? = call.argument("phrase")
                if (phrase != null) {
                    // Recorded for future recognizers and, if a session is running, added to its
                    // grammar as well.
                    phrases.add(phrase)
                    phraseGrammar?.addPhrase(phrase)
                }
                result.success(null)
            }
            "clearPhrases" -> {
                // Clears both the replay list and the live grammar.
                phrases.clear()
                phraseGrammar?.clear()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Owns the AudioRecord and serves two consumers from the same reads: the WebSocket client gets
     * every frame as little-endian bytes, and the Azure SDK pulls from buffer through read().
     * writeLock guards buffer between the capture thread and read(); readLock lets only one SDK
     * read wait at a time.
     */
    class MicrophoneStream(
        private val plugin: SpeechVadPlugin,
        private val options: VadOptions,
        private val client: SttWebSocketClient?,
    ) : PullAudioInputStreamCallback() {
        private val vad = Vad(options)
        private val sampleRate = INPUT_SAMPLE_RATE

        /**
         * Volatile because channel calls and the socket fallback set and clear it, while the
         * capture thread and read() check it.
         */
        @Volatile private var audioRecord: AudioRecord? = null
        @Volatile private var streaming = false

        private val format =
            AudioFormat.Builder()
                .setSampleRate(INPUT_SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()

        // Main buffer
        private val bufferSize = format.frameSizeInBytes * BUFFER_TIME_SECONDS
        /**
         * frameSizeInBytes is 2 for 16-bit mono, so bufferSize is 2 × 1,000,000 = 2,000,000 bytes,
         * about 62 seconds at 32,000 bytes per second; the stream starts with that capacity and is
         * reset when a write would pass it.
         */
        private val buffer = ByteArrayOutputStream(bufferSize)

        /**
         * Gates the capture loop: false until start() and again after stop(); while set, it also
         * keeps stopRecording from releasing the recorder.
         */
        @Volatile private var vadActive = false  // Status of internal VAD

        private val readLock = ReentrantLock()
        private val writeLock = ReentrantLock()

        init {
            // The thread starts with the object and loops until setStreaming(false); when
            // vadActive is false or there is no recorder, it loops without reading.
            Thread {
                // For internal VAD
                var speaking = true

                setStreaming(true)
                while (streaming) {
                    // Read into a local once, so a concurrent stopRecording nulling the field
                    // cannot make the read below see null.
                    val audioRecord1 = audioRecord
                    if (vadActive && audioRecord1 != null) {
                        // Asks for twice the frame-size value in 16-bit samples; a value of 160
                        // would give 320 samples, 640 bytes.
                        val readBySize = vad.options.frameSize.value * 2
                        val shortData = ShortArray(readBySize)
                        // Blocking read that can return fewer samples than asked or a negative
                        // error code; only readSize samples are sent or buffered.
                        val readSize = audioRecord1.read(shortData, 0, readBySize)

                        if (readSize > 0) {
                            convertAndSend(shortData, readSize)
                        }

                        writeLock.lock()
                        try {
                            // If buffer reached max size, reset it to avoid overflow
                            if (buffer.size() + readSize > bufferSize) {
                                // The reset drops all buffered audio, not just the oldest part, so
                                // the SDK reader restarts from the newest frame.
                                buffer.reset()
                            }

                            // A negative readSize gives an empty range, so a failed read buffers
                            // nothing.
                            for (i in 0 until readSize) {
                                val value1 = shortData[i]
                                buffer.write(value1.toInt() and 0xFF) // Low byte
                                buffer.write(value1.toInt() shr 8 and 0xFF) // High byte
                            }
                        } finally {
                            writeLock.unlock()
                        }

                        // Apply VAD to the collected data
                        if (vadActive) {
                            // Checked again because stop() may have cleared vadActive during the
                            // read; the whole array is passed, including any unfilled tail after
                            // readSize.
                            vad.detectSpeech(
                                shortData,
                                object : VadListener {
                                    // speaking starts true when the thread starts, so the first
                                    // event ever sent is vad.onNoiseDetected; after that an event
                                    // goes out only on a change, alternating between the two.
                                    override fun onSpeechDetected() {
                                        if (!speaking) {
                                            plugin.sendEvent("vad.onSpeechDetected", null)
                                            speaking = true
                                        }
                                    }

                                    override fun onNoiseDetected() {
                                        if (speaking) {
                                            plugin.sendEvent("vad.onNoiseDetected", null)
                                            speaking = false
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }.start()
        }

        /**
         * Called with true from the capture thread and with false from onDetachedFromEngine;
         * streaming is volatile, so the loop sees the change.
         */
        fun setStreaming(state: Boolean) {
            streaming = state
        }

        /**
         * Copies the first count samples into a new array of count × 2 bytes; with no client, the
         * bytes are dropped.
         */
        private fun convertAndSend(shortData: ShortArray, count: Int) {
            val byteArray = ByteArray(count * 2)
            PcmConverter.shortsToBytes(shortData, byteArray, count)

            client?.sendBytes(ByteString.of(*byteArray))
        }

        // For azure SDK
        override fun read(dataBuffer: ByteArray): Int {
            // With no recorder, no audio is coming, so it reports 0 bytes read at once.
            if (audioRecord == null) {
                return 0
            }

            // readLock is held through the wait so a second SDK read cannot interleave; the wait
            // polls buffer.size() without taking writeLock.
            readLock.lock()

            while (buffer.size() < dataBuffer.size) {
                // Wait for buffer to have enough data
            }

            var readSize = 0
            writeLock.lock()
            try {
                if (buffer.size() > 0) {
                    val bufferArray = buffer.toByteArray()
                    // Takes the newest dataBuffer.size bytes, and the reset in finally discards
                    // everything older: with 5,000 bytes buffered and a 3,200-byte request, offset
                    // is 1,800, bytes 1,800 to 4,999 are copied and the first 1,800 are lost.
                    val offset = buffer.size() - dataBuffer.size

                    // Read the buffer from the offset
                    val inputStream = ByteArrayInputStream(bufferArray, offset, dataBuffer.size)
                    readSize = inputStream.read(dataBuffer)
                }
            } finally {
                // Unlocks in reverse order of locking; the reset runs even if the copy throws.
                buffer.reset()
                writeLock.unlock()
                readLock.unlock()
            }

            return readSize
        }

        /**
         * Opens the recorder before enabling the loop, so the first pass has a recorder to read;
         * vadActive is set last.
         */
        fun start() {
            startRecording()
            vad.start()

            vadActive = true
        }

        /**
         * vadActive is cleared first because stopRecording returns early while it is set.
         */
        fun stop() { // For internal VAD
            vadActive = false

            vad.stop()
            stopRecording()
        }

        /**
         * Delegates to stopRecording, so it keeps the recorder while speech detection is active.
         */
        override fun close() {
            stopRecording()
        }

        // Control recording
        fun startRecording() {
            // A second start leaves the existing recorder in place.
            if (audioRecord != null) {
                return
            }

            // Uses the DEFAULT source with the 16 kHz mono 16-bit format; build() throws
            // UnsupportedOperationException if that format is not supported.
            audioRecord =
                AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                    .setAudioFormat(format)
                    .build()

            audioRecord!!.addOnRoutingChangedListener(AudioRouting.OnRoutingChangedListener { router ->
                // Routing changes are not handled
            }, null)

            audioRecord!!.startRecording()
        }

        fun stopRecording() {
            // While speech detection is on, the recorder is kept, so stopping recognition or the
            // socket fallback cannot cut off the VAD's audio.
            if (vadActive) {
                return
            }

            if (audioRecord != null) {
                audioRecord!!.stop()
                audioRecord!!.release()
                audioRecord = null
            }

            // Buffered audio is dropped even when there was no recorder to release.
            buffer.reset()
        }

        companion object {
            private const val INPUT_SAMPLE_RATE = 16000
            private const val BUFFER_TIME_SECONDS = 1 * 1000000
        }

        // Helper class for PCM conversion
        internal object PcmConverter {
            /**
             * Writes count samples as little-endian pairs, so -2 (0xFFFE) becomes 0xFE then 0xFF;
             * byteData must hold at least count × 2 bytes.
             */
            fun shortsToBytes(
                shortData: ShortArray,
                byteData: ByteArray,
                count: Int,
            ) {
                for (i in 0 until count) {
                    val value = shortData[i].toInt()
                    byteData[i * 2] = (value and 0xFF).toByte() // Low byte
                    byteData[i * 2 + 1] = ((value shr 8) and 0xFF).toByte() // High byte
                }
            }
        }
    }

    /**
     * Holds one JSON message from the STT socket; onMessage fills every field with a string, using
     * an empty string for a missing revision.
     */
    data class SttResponse(
        val event: String,
        val transcription: String,
        val session_id: String,
        val message: String,
        val offset: String,
        val message_id: String,
        val revision: String?
    )

    /**
     * Wraps one OkHttp WebSocket to the STT service: connect opens it and stores the two
     * callbacks, sendBytes sends raw frames, and disconnect sends a disconnect event before
     * closing. connected and disconnecting are written from both caller threads and OkHttp
     * listener threads.
     */
    class SttWebSocketClient {
        companion object {
            /**
             * Shared by every client instance, so its connection pool and dispatcher threads are
             * reused.
             */
            private val httpClient = OkHttpClient() // Singleton HTTP client
        }
        private var onExceptionHandler: (errorMessage: String) -> Unit = {}
        private var onResponseHandler: (response: SttResponse) -> Unit = {}
        private var connected: Boolean = false
        /**
         * Set only inside disconnect and cleared by the next connect, so failures caused by a
         * deliberate close do not start the fallback.
         */
        private var disconnecting = false
        private var webSocket: WebSocket? = null

        private val socketListener: WebSocketListener = object : WebSocketListener() {
            // The listener runs on OkHttp threads; connected is updated here and in disconnect().
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // WebSocket connection closed
                println("===========WebSocket closed")
                println(code)
                println(reason)
                // A socket that disconnect() already let go no longer speaks for the client.
                if (webSocket === this@SttWebSocketClient.webSocket) connected = false
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // WebSocket connection is closing
                println("===========WebSocket closing")
                println(code)
                println(reason)
                if (webSocket === this@SttWebSocketClient.webSocket) connected = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // WebSocket encountered an error
                println("===========WebSocket failure")
                println(t)
                // The handler runs before connected is cleared, so the fallback sees the old
                // state. A failure while disconnecting falls back to nothing.
                if (!disconnecting) onExceptionHandler("WebSocket encountered an error: $t")
                if (webSocket === this@SttWebSocketClient.webSocket) connected = false
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                println("===========WebSocket message")
                // Parse JSON text to SttResponse data class
                val json = JSONObject(text)
                // getString throws JSONException when a field is missing or null, and the
                // exception leaves onMessage; revision uses optString and becomes an empty string
                // instead.
                val event = json.getString("event")
                val transcription = json.getString("transcription")
                val sessionId = json.getString("session_id")
                val message = json.getString("message")
                val offset = json.getString("offset")
                val messageId = json.getString("message_id")
                val revision = json.optString("revision")

                onResponseHandler(SttResponse(event, transcription, sessionId, message, offset, messageId, revision))
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // WebSocket connection is opened
                println("===========WebSocket connected")
                // connected turns true only here, once the handshake succeeds; until then
                // disconnect treats the client as not connected.
                connected = true
            }
        }

        fun connect(
            url: String,
            token: String,
            language: String,
            onExceptionHandler: (String) -> Unit,
            onResponseHandler: (SttResponse) -> Unit
        ) {
            // Handlers are replaced before the connected check, so calling connect on an open
            // socket only swaps callbacks and keeps the existing connection.
            this.onExceptionHandler = onExceptionHandler
            this.onResponseHandler = onResponseHandler

            if (connected) {
                return
            }

            // token and language go into the query as given, with no encoding: url U, token T and
            // language L give "U/ws?token=T&language=L".
            val connectUrl = "$url/ws?token=$token&language=$language"

            // Close any existing connection
            webSocket?.close(1000, null)
            // Any previous socket was just closed with code 1000; dropping the reference makes its
            // later close or failure callbacks leave connected alone.
            webSocket = null

            // Create the request
            val request = Request.Builder()
                .url(connectUrl)
                .build()

            // Open the WebSocket
            disconnecting = false
            // newWebSocket returns at once; onOpen or onFailure reports the outcome later on an
            // OkHttp thread.
            webSocket = httpClient.newWebSocket(request, socketListener)
            println("===========Connecting")
        }

        fun disconnect() {
            println("===========Disconnecting")
            // A socket that has not yet reached onOpen is left open here; only a connected client
            // sends the disconnect event and closes.
            if (!connected) {
                return
            }
            disconnecting = true

            // Sent before close, so the server gets {"event":"disconnect"}; OkHttp sends already
            // queued messages before the close frame.
            sendMessage("disconnect", null)

            // Close the WebSocket connection
            webSocket?.let {
                it.close(1000, null)
                webSocket = null
            }
            // Cleared here, not in the close callback, so a connect right after opens a new socket.
            connected = false
        }

        /**
         * ByteArray data goes out as a binary frame; anything else becomes a JSON text frame with
         * event and, when non-null, data.
         */
        private fun sendMessage(event: String, data: Any?) {
            when (data) {
                is ByteArray -> {
                    // For byte array data
                    val byteString = ByteString.of(*data)
                    webSocket?.send(byteString)
                }
                else -> {
                    // For JSON or string data
                    val payload = JSONObject().apply {
                        put("event", event)
                        if (data != null) {
                            put("data", data)
                        }
                    }
                    webSocket?.send(payload.toString())
                }
            }
        }

        fun sendBytes(byteString: ByteString) {
            // Drops the frame when no socket is set; OkHttp also returns false, ignored here, when
            // the socket is closing or its queue is full.
            webSocket?.send(byteString)
        }
    }
}
