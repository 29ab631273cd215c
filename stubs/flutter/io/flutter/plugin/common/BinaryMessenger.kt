// Stand-in for the Flutter engine's messenger: it hands each method call to the handler registered for
// its channel, keeps the reply, and records the events that the plugin sends back.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val events = mutableListOf<Pair<String, Any?>>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(method: String, arguments: Any?) {
        events.add(method to arguments)
    }

    /** Calls [method] as the Dart side would; like the engine, no handler or a thrown exception is a reply too. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
        return reply
    }

    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null

        override fun success(result: Any?) {
            kind = "success"
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"
            value = "$errorCode: $errorMessage"
        }

        override fun notImplemented() {
            kind = "notImplemented"
        }

        override fun toString() = listOfNotNull(kind ?: "no reply", value).joinToString(" ")
    }
}
