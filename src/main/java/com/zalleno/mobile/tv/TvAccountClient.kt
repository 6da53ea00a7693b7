package com.zalleno.mobile.tv

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Asks the accounts server about this TV and keeps the answer as Compose state for
 * [TvAccountGate].
 *
 * Protocol: `POST <accounts>/tv/check` with `{"device": "<id>"}`; the answer is a JSON object
 * whose `status` is one of `pending` (with `code`, `url` and `expiresIn` in seconds), `awaiting`,
 * `active`, `expired` (with an optional `expiresAt` date text), `suspended` or `unlinked`. It may
 * also name the TV's realtime topic in `topic`. Anything else, a failed request or a status other
 * than 2xx is [AccessState.ERROR]; only an explicit `active` answer grants access.
 */
internal class TvAccountClient(private val context: Context) {
    var state by mutableStateOf(AccessState.CHECKING)
        private set
    var pairing by mutableStateOf<Pairing?>(null)
        private set
    var expiry by mutableStateOf("")
        private set

    // Own scope for the realtime listener; it lives as long as the client. A listener that fails
    // (e.g. a malformed realtime address) ends quietly and is started again by a later answer;
    // the gate's own polling goes on regardless.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, _ -> })
    private var listenedTopic: String? = null
    private var listener: Job? = null

    // Checks run one at a time, so answers are applied in the order they were asked for.
    private val checks = Mutex()

    /** Asks the server; true only when the answer leaves the state ACTIVE. */
    suspend fun check(force: Boolean = false): Boolean {
        // A forced check shows CHECKING at once, and again if another check finished meanwhile.
        if (force) state = AccessState.CHECKING
        checks.withLock {
            if (force) state = AccessState.CHECKING
            val answer = try {
                ask()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            apply(answer)
        }
        return state == AccessState.ACTIVE
    }

    private fun apply(body: String?) {
        val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
        val status = json?.optString("status").orEmpty()
        if (json == null || status !in STATUSES) {
            // Pairing is kept, so the same code coming back does not restart the countdown; the
            // gate shows it only in PENDING anyway.
            state = AccessState.ERROR
            return
        }
        if (status == "pending") {
            val code = json.optString("code").trim()
            val url = json.optString("url").trim()
            val expiresIn = json.optLong("expiresIn", -1L)
            if (code.isEmpty() || url.isEmpty() || expiresIn <= 0L) {
                state = AccessState.ERROR
                return
            }
            val deadline = SystemClock.elapsedRealtime() + expiresIn * 1_000L
            val previous = pairing
            pairing = if (previous != null && previous.code == code && previous.url == url) {
                // Same code: keep it (an equal value does not restart the QR or the countdown),
                // only tightening the deadline if the server reports less time left.
                previous.copy(deadline = minOf(previous.deadline, deadline))
            } else {
                // A different code than the previous pending one replaced it: it is a renewal.
                Pairing(code, url, deadline, renewed = previous != null && previous.code != code)
            }
            expiry = ""
            state = AccessState.PENDING
        } else {
            pairing = null
            expiry = if (status == "expired" && !json.isNull("expiresAt")) json.optString("expiresAt").trim() else ""
            state = when (status) {
                "awaiting" -> AccessState.AWAITING
                "active" -> AccessState.ACTIVE
                "expired" -> AccessState.EXPIRED
                "suspended" -> AccessState.SUSPENDED
                else -> AccessState.UNLINKED
            }
        }
        val topic = if (json.isNull("topic")) "" else json.optString("topic")
        if (TOPIC.matches(topic)) listen(topic)
    }

    // Keeps one listener per topic; a different topic replaces the previous listener.
    private fun listen(topic: String) {
        if (topic == listenedTopic && listener?.isActive == true) return
        listener?.cancel()
        listenedTopic = topic
        listener = scope.launch { AccessNotices.listen(topic) { check() } }
    }

    private suspend fun ask(): String = withContext(Dispatchers.IO) {
        val accounts = System.getProperty("rocoflex.accounts", "https://tv-accounts.example")
        val body = JSONObject().put("device", deviceId()).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(accounts.trimEnd('/') + "/tv/check").post(body).build()
        http.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            it.body?.string() ?: throw IOException("empty answer")
        }
    }

    // A random id made once and kept in this app's preferences.
    private fun deviceId(): String = synchronized(TvAccountClient::class.java) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.getString(DEVICE_KEY, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_KEY, it).commit() }
    }

    private companion object {
        const val PREFERENCES = "tv_account"
        const val DEVICE_KEY = "device_id"
        val STATUSES = setOf("pending", "awaiting", "active", "expired", "suspended", "unlinked")
        val TOPIC = Regex("roco-access-[a-f0-9]{64}")
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
