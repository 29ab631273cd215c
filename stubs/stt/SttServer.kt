// Stand-in for the speech-to-text socket server: a WebSocket server on 127.0.0.1 (OkHttp's MockWebServer)
// that answers each audio frame with a JSON text frame of the seven fields the plugin reads, computed from
// the audio received so far, and closes on {"event":"disconnect"} (or drops the connection there, as a real
// server's close sometimes reaches the client, when dropOnDisconnect is set).
package stt

import java.net.InetAddress
import java.util.Collections
import kotlin.math.abs
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class SttServer(private val dropOnDisconnect: Boolean = false) {
    private val server = MockWebServer()

    /** The text frames received, in order. */
    val texts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val url get() = "ws://127.0.0.1:${server.port}"

    fun start() = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session(request))
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    private inner class Session(request: RecordedRequest) : WebSocketListener() {
        private val token = request.requestUrl?.queryParameter("token")
        private val language = request.requestUrl?.queryParameter("language")
        private var frames = 0
        private var received = 0

        // 16 kHz mono 16-bit PCM: 32 bytes a millisecond
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val offsetMs = received / 32
            received += bytes.size
            frames++
            val peak = (0 until bytes.size / 2).maxOfOrNull { abs((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xFF)) } ?: 0
            webSocket.send(JSONObject()
                .put("event", if (peak > 1000) "speech" else "silence")
                .put("transcription", "$received bytes")
                .put("session_id", token)
                .put("message", "$language peak $peak")
                .put("offset", "$offsetMs")
                .put("message_id", "$frames")
                .put("revision", "${bytes.size}")
                .toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            texts.add(text)
            if (JSONObject(text).optString("event") != "disconnect") return
            if (dropOnDisconnect) webSocket.cancel() else webSocket.close(1000, "disconnect")
        }
    }
}
