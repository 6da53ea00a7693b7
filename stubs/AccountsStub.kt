// Stand-in for the TV accounts server (https://tv-accounts.example) that TvAccountClient asks.
// Plain: no accounts, no linking, no admin. It answers every check with a pairing code and never
// grants access: the only status it ever answers is "pending".
//
//   POST /tv/check  {"device": "<id>"}
//     -> {"status":"pending","code":"ABCD1234","url":"<stand-in>/link?code=ABCD1234",
//         "expiresIn":<seconds left>,"topic":"roco-access-<sha-256 hex of the device id>"}
//
// A code lives `rocoflex.accounts.codeLife` seconds (default 300). An expired code is replaced by
// a new one, and the realtime stand-in is asked to broadcast access_changed on the TV's topic.
package com.zalleno.stubs

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object AccountsStub {
    private class Code(val code: String, val expiresAt: Long)

    private var server: MockWebServer? = null
    private var timer: ScheduledExecutorService? = null
    private var address = ""
    private val codes = ConcurrentHashMap<String, Code>()
    private val random = SecureRandom()

    // Letters and digits, without the look-alikes 0/O and 1/I.
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** How long a code lives, in milliseconds (`rocoflex.accounts.codeLife`, in seconds). */
    private val codeLife: Long
        get() = (System.getProperty("rocoflex.accounts.codeLife")?.toLongOrNull() ?: 300L)
            .coerceAtLeast(1L) * 1_000L

    /** Starts on a free local port and points `rocoflex.accounts` at it; returns the address. */
    @Synchronized
    fun start(): String {
        stop()
        val started = MockWebServer()
        started.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        started.start(InetAddress.getByName("127.0.0.1"), 0)
        timer = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "accounts-stub-renewals").apply { isDaemon = true }
        }
        server = started
        address = "http://127.0.0.1:${started.port}"
        System.setProperty("rocoflex.accounts", address)
        return address
    }

    @Synchronized
    fun stop() {
        timer?.shutdownNow()
        timer = null
        server?.let { runCatching { it.shutdown() } }
        server = null
        codes.clear()
    }

    /** Checks answered since start (each request to the stand-in counts). */
    val requestCount: Int get() = server?.requestCount ?: 0

    /** The realtime topic this stand-in names for a device id. */
    fun topicOf(device: String): String = "roco-access-" +
        MessageDigest.getInstance("SHA-256").digest(device.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** The devices that have asked since start. */
    fun devices(): Set<String> = codes.keys.toSet()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath
        if (request.method == "GET" && path == "/link") {
            return MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody("Stand-in for the accounts server: linking is not available here.\n")
        }
        if (request.method != "POST" || path != "/tv/check") return MockResponse().setResponseCode(404)
        val device = runCatching { JSONObject(request.body.readUtf8()).getString("device") }
            .getOrNull()?.trim().orEmpty()
        if (device.isEmpty()) return MockResponse().setResponseCode(400)
        val now = System.currentTimeMillis()
        val current = codes.compute(device) { _, code ->
            if (code != null && code.expiresAt > now) code else issue(device, code, now)
        }!!
        val body = JSONObject()
            .put("status", "pending")
            .put("code", current.code)
            .put("url", "$address/link?code=${current.code}")
            .put("expiresIn", ((current.expiresAt - now) / 1_000L).coerceAtLeast(1L))
            .put("topic", topicOf(device))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    // A new code, different from the previous one, renewed again when it expires.
    private fun issue(device: String, previous: Code?, now: Long): Code {
        var code: String
        do {
            code = String(CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] })
        } while (code == previous?.code)
        val issued = Code(code, now + codeLife)
        runCatching { timer?.schedule({ renew(device, issued) }, codeLife + 50L, TimeUnit.MILLISECONDS) }
        // A new code replacing an earlier one changes the TV's pairing: tell it.
        if (previous != null) runCatching { timer?.execute { RealtimeStub.broadcast(topicOf(device)) } }
        return issued
    }

    private fun renew(device: String, expired: Code) {
        val now = System.currentTimeMillis()
        codes.computeIfPresent(device) { _, code ->
            if (code === expired && code.expiresAt <= now) issue(device, code, now) else code
        }
    }
}
