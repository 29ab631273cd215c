/*
 * Stand-in for the chat server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * stores what it is sent (messages and their files, consent, feedback, logs) and serves it back,
 * and serves the knowledge base's categories and articles from articles.json.
 * Tests and the start program run it and point the library's "base_url" setting at url.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ConcurrentHashMap

class ChatServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val messages = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val posts = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** When set, a download sends the first half of the file and waits for it before the rest. */
    @Volatile var holdDownloads: CountDownLatch? = null
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it, route(it)) } }
        server.start()
    }

    /** A message as another party sends it to a conversation. */
    fun addMessage(chatId: String, message: JsonObject) = store(chatId, message)

    /** What was posted as translation consent, feedback or logs. */
    fun received(kind: String): List<JsonObject> = synchronized(posts) { posts[kind].orEmpty().toList() }

    /** A file as another party uploads it; answers the URL that serves it, which messages name. */
    fun addFile(name: String, bytes: ByteArray): String {
        val id = synchronized(files) { "${files.size + 1}".also { files[it] = bytes } }
        return "$url/files/$id/$name"
    }

    private fun store(chatId: String, message: JsonObject): JsonObject {
        if (!message.has("time")) message.add("time", JsonObject().apply { addProperty("serverTime", System.currentTimeMillis()) })
        synchronized(messages) { messages.getOrPut(chatId) { mutableListOf() }.add(message) }
        return message
    }

    /** The knowledge base it serves, read once from articles.json. */
    private val knowledgeBase by lazy { JsonParser.parseString(File("stubs/server/articles.json").readText()).asJsonObject }

    private fun route(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        if (path.size == 4 && path[3] == "categories") return knowledgeBase["categories"]
        if (path.size == 4 && path[3] == "articles") return JsonArray().apply {
            val ids = query["ids"]?.split(',')
            val text = query["query"]?.let { URLDecoder.decode(it, "UTF-8") }
            knowledgeBase.getAsJsonArray("articles").map { it.asJsonObject }.filter { article ->
                (ids == null || article["id"].asString in ids) &&
                    (text == null || article.getAsJsonObject("texts").entrySet().any { it.value.asJsonObject["title"].asString.contains(text, true) })
            }.forEach { add(it) }
        }
        if (path[0] == "files") return files[path.getOrNull(1)]
        if (path.size == 6 && path[3] == "conversations" && path[5] == "download") {
            return files[query["url"].orEmpty().substringAfter("/files/").substringBefore('/')]?.let { Download(it) }
        }
        if (exchange.requestMethod == "POST" && path.last() in listOf("translation_consent", "feedback", "logs")) {
            val posted = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            return posted.also { synchronized(posts) { posts.getOrPut(path.last()) { mutableListOf() }.add(it) } }
        }
        if (path.size == 8 && path[7] == "file") return addFile(path[6], exchange.requestBody.readBytes())
        if (path.size < 6 || path[3] != "conversations" || path[5] != "messages") return null
        val list = synchronized(messages) { messages[path[4]].orEmpty().toList() }
        return when {
            exchange.requestMethod == "POST" -> store(path[4], JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
            path.size == 7 -> list.lastOrNull { it.get("messageId")?.asString == path[6] }
            else -> JsonArray().apply {
                val from = query["from"]?.toLongOrNull() ?: Long.MIN_VALUE
                list.filter { it.getAsJsonObject("time").get("serverTime").asLong > from }.forEach { add(it) }
            }
        }
    }

    private class Download(val bytes: ByteArray)

    private fun respond(exchange: HttpExchange, body: Any?) {
        val bytes = when (body) {
            is ByteArray -> body
            is Download -> body.bytes
            else -> body?.toString()?.toByteArray() ?: ByteArray(0)
        }
        exchange.sendResponseHeaders(if (body == null) HttpURLConnection.HTTP_NOT_FOUND else HttpURLConnection.HTTP_OK, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        val hold = holdDownloads.takeIf { body is Download }
        if (hold != null) {
            exchange.responseBody.apply { write(bytes, 0, bytes.size / 2); flush() }
            hold.await()
            exchange.responseBody.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2)
        } else if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
