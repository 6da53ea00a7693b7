/*
 * Keeps a coroutine subscribed to one Phoenix-style Realtime channel over an OkHttp WebSocket and
 * turns its join reply and access_changed broadcasts into calls of the supplied check. Each loop
 * pass builds fresh per-connection state (join and end signals, a conflated event channel, reply
 * timestamp, heartbeat counter) that the listener callbacks complete and two child coroutines
 * consume. The pass then waits for the join, waits for the end, tears everything down, and backs
 * off before reconnecting.
 */
package com.zalleno.mobile.tv

import android.os.SystemClock
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Listens for access-change broadcasts on a Realtime topic and runs the check for each one.
 * After every disconnect it runs the check again and reconnects, backing off between 5s and 5min.
 */
object AccessNotices {
    /**
     * A read timeout of 0 disables OkHttp's idle read limit, so a quiet socket stays open and
     * liveness is judged only by the heartbeat coroutine.
     */
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    suspend fun listen(topic: String, check: suspend () -> Unit) = coroutineScope {
        // matches needs the whole string to fit, so only "roco-access-" followed by exactly 64
        // lowercase hex digits passes; anything else throws IllegalArgumentException before any
        // connection is made.
        require(Regex("roco-access-[a-f0-9]{64}").matches(topic))
        var backoff = 5_000L
        while (isActive) {
            val joined = CompletableDeferred<Boolean>()
            val ended = CompletableDeferred<Unit>()
            val events = Channel<Unit>(Channel.CONFLATED)
            // Starting at the current time gives the first heartbeat check a fresh baseline
            // instead of an instant timeout.
            val lastReply = AtomicLong(SystemClock.elapsedRealtime())
            val reference = AtomicLong(1)
            val realtimeTopic = "realtime:$topic"
            val socket = http.newWebSocket(
                Request.Builder()
                    .url(System.getProperty("rocoflex.realtime", "https://project.example").replaceFirst("https://", "wss://") +
                        "/realtime/v1/websocket?apikey=PUBLISHABLE_KEY_PLACEHOLDER&vsn=1.0.0")
                    .build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        val join = JSONObject()
                            .put("config", JSONObject()
                                .put("private", false).put("broadcast", JSONObject().put("self", false).put("ack", false))
                                .put("presence", JSONObject().put("enabled", false)))
                        // The join uses ref "1", which is how onMessage recognises its reply.
                        webSocket.send(frame(realtimeTopic, "phx_join", join, ref = "1"))
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Text that is not a JSON object is silently ignored.
                        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                        val event = message.optString("event")
                        val payload = message.optJSONObject("payload")
                        if (event == "phx_reply") {
                            if (message.optString("ref") == "1" && message.optString("topic") == realtimeTopic) {
                                val ok = payload?.optString("status") == "ok"
                                joined.complete(ok)
                                // A successful join queues one check right away; a rejected join
                                // ends this connection.
                                if (ok) events.trySend(Unit) else ended.complete(Unit)
                            }
                            else if (message.optString("topic") == "phoenix") lastReply.set(SystemClock.elapsedRealtime())
                        }
                        if (message.optString("topic") == realtimeTopic) {
                            if (event == "broadcast" && payload?.optString("event") == "access_changed") events.trySend(Unit)
                            if (event == "phx_error" || event == "phx_close") ended.complete(Unit)
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // complete on an already completed deferred has no effect, so repeated end
                        // signals from several callbacks are harmless.
                        ended.complete(Unit); joined.complete(false)
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Echoing the peer's close code finishes the close handshake.
                        webSocket.close(code, null); ended.complete(Unit); joined.complete(false)
                    }
                },
            )
            // Because events is conflated, broadcasts that arrive while check runs or during the
            // 2s pause merge into one pending run.
            val receive = launch { for (unused in events) { check(); delay(2_000) } }
            val heartbeat = launch {
                while (isActive) {
                    delay(20_000)
                    // Heartbeats go out every 20s; with no phoenix reply for over 60s the
                    // connection is treated as dead.
                    if (SystemClock.elapsedRealtime() - lastReply.get() > 60_000) { ended.complete(Unit); break }
                    // Refs start at 2 here because the counter starts at 1 and incrementAndGet
                    // runs first, keeping them apart from the join ref.
                    socket.send(frame(realtimeTopic, "heartbeat", JSONObject(), "phoenix", reference.incrementAndGet().toString()))
                }
            }
            try {
                // If no join reply arrives within 15s, established is false and the pass skips
                // straight to teardown.
                val established = withTimeoutOrNull(15_000) { joined.await() } == true
                if (established) {
                    val buffered = SystemClock.elapsedRealtime()
                    ended.await()
                    // A connection that stayed up for over a minute resets the backoff.
                    if (SystemClock.elapsedRealtime() - buffered > 60_000) backoff = 5_000L
                }
            } finally {
                // This also runs when listen is cancelled, so the child jobs and socket never
                // outlive the pass.
                receive.cancel(); heartbeat.cancel(); events.close(); socket.cancel()
            }
            // Runs after every pass, including failed joins, so changes missed while offline are
            // still picked up.
            check()
            delay(backoff + Random.nextLong(1_000))
            // Delays grow 5s, 10s, 20s and so on up to 300s, each plus up to 999ms of jitter.
            backoff = (backoff * 2).coerceAtMost(300_000L)
        }
    }

    /**
     * join_ref is "1" for frames on the channel topic and JSON null for heartbeat frames on
     * "phoenix".
     */
    private fun frame(
        realtimeTopic: String,
        event: String,
        payload: JSONObject,
        topic: String = realtimeTopic,
        ref: String,
    ) = JSONObject()
        .put("topic", topic)
        .put("event", event)
        .put("payload", payload)
        .put("ref", ref)
        .put("join_ref", if (topic == realtimeTopic) "1" else JSONObject.NULL)
        .toString()
}
