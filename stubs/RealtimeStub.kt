// Stand-in for the realtime server (https://project.example, /realtime/v1/websocket) that
// AccessNotices listens to. Plain: it accepts every socket, answers joins and heartbeats, and
// sends the access_changed broadcasts it is asked to send. No accounts, no keys, no admin.
package com.zalleno.stubs

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object RealtimeStub {
    private var server: MockWebServer? = null

    // Each open socket with the topics ("realtime:…") it has joined.
    private val sockets = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[webSocket] = ConcurrentHashMap.newKeySet()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            val topic = message.optString("topic")
            val ref = if (message.isNull("ref")) null else message.optString("ref")
            when (message.optString("event")) {
                "phx_join" -> {
                    sockets.getOrPut(webSocket) { ConcurrentHashMap.newKeySet() }.add(topic)
                    webSocket.send(reply(topic, ref))
                }
                "phx_leave" -> {
                    sockets[webSocket]?.remove(topic)
                    webSocket.send(reply(topic, ref))
                }
                "heartbeat" -> if (topic == "phoenix") webSocket.send(reply(topic, ref))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    /** Starts on a free local port and points `rocoflex.realtime` at it; returns the address. */
    @Synchronized
    fun start(): String {
        stop()
        val started = MockWebServer()
        started.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath == "/realtime/v1/websocket") {
                    MockResponse().withWebSocketUpgrade(listener)
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        started.start(InetAddress.getByName("127.0.0.1"), 0)
        server = started
        val address = "http://127.0.0.1:${started.port}"
        System.setProperty("rocoflex.realtime", address)
        return address
    }

    @Synchronized
    fun stop() {
        // Server-side sockets have no call to cancel: close them (the client sees a drop).
        sockets.keys.forEach { runCatching { it.close(1001, "stand-in stopped") } }
        sockets.clear()
        server?.let { runCatching { it.shutdown() } }
        server = null
    }

    /** Sends access_changed on the topic ("roco-access-…"); returns how many sockets got it. */
    fun broadcast(topic: String): Int {
        val realtimeTopic = "realtime:$topic"
        val frame = JSONObject()
            .put("topic", realtimeTopic)
            .put("event", "broadcast")
            .put("payload", JSONObject().put("event", "access_changed").put("payload", JSONObject()))
            .put("ref", JSONObject.NULL)
            .toString()
        return sockets.entries.count { (socket, topics) -> realtimeTopic in topics && socket.send(frame) }
    }

    /** How many open sockets have joined the topic ("roco-access-…"). */
    fun joined(topic: String): Int = sockets.values.count { "realtime:$topic" in it }

    private fun reply(topic: String, ref: String?): String = JSONObject()
        .put("topic", topic)
        .put("event", "phx_reply")
        .put("payload", JSONObject().put("status", "ok").put("response", JSONObject()))
        .put("ref", ref ?: JSONObject.NULL)
        .toString()
}
