/*
 * Checks the TV account gate that wraps the content: it must show a pairing code or a status
 * screen and never the wrapped content until access holds. Two tests run against AccountsStub and
 * RealtimeStub, checking that joining the device's realtime topic and a broadcast on it each
 * trigger a new check, and that an expired code is replaced. A third answers the check endpoint
 * from a MockWebServer with a scripted sequence, pressing OK after each answer to check again, and
 * asserts the screen for each answer, including malformed and error replies. Answers reach the
 * gate on the main looper, so every wait runs waitForIdle and, where a delay follows a check,
 * advances the shadow looper.
 */
package com.zalleno.mobile.tv

import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.stubs.AccountsStub
import com.zalleno.stubs.RealtimeStub
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class TvAccountGateTest {
    @get:Rule val compose = createComposeRule()

    // The addresses stay on the stopped stand-ins, so late checks of earlier clients stay local.
    @After fun stop() {
        // Also clears the code life override so later tests use the default.
        AccountsStub.stop(); RealtimeStub.stop()
        System.clearProperty("rocoflex.accounts.codeLife")
    }

    /**
     * A plain "contenido" text stands as the gated content, so its absence shows the gate held.
     */
    private fun gate() = compose.setContent { TvAccountGate { Text("contenido") } }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Turns a timeout into an AssertionError naming what was awaited and listing the screen,
     * keeping the timeout as its cause.
     */
    private fun await(what: String, ok: () -> Boolean) = try {
        // waitForIdle lets the main looper run: answers arrive there and recompose the gate.
        compose.waitUntil(5_000) { compose.waitForIdle(); ok() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("waited for $what; on screen: ${texts()}", e)
    }

    private fun shows(vararg wanted: String) = await(wanted.joinToString()) { texts().containsAll(wanted.toList()) }

    /**
     * A code is two groups of four capitals or digits joined by a hyphen; code() fails unless
     * exactly one such text is on screen.
     */
    private val codeText = Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")
    private fun code() = texts().single { codeText.matches(it) }

    // AccessNotices waits 2 s after each check on the main looper; this lets that time pass.
    private fun idleLooper() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

    @Test fun standInShowsPairingNeverContentAndBroadcastRunsCheck() {
        RealtimeStub.start(); AccountsStub.start()
        gate()
        shows("Vinculá tu televisor", "Verificar vinculación")
        assertTrue(texts().any { codeText.matches(it) })
        // Right after pairing starts, the countdown reads 4 or 5 minutes.
        assertTrue(texts().toString(), texts().any { Regex("Se renueva en [45]:\\d\\d").matches(it) })
        assertTrue(texts().any { it.startsWith("Escaneá el QR o abrí http://127.0.0.1:") })
        assertFalse("contenido" in texts())

        // single() requires exactly one registered device; its topic is what the gate should join.
        val topic = AccountsStub.topicOf(AccountsStub.devices().single())
        await("join on $topic") { RealtimeStub.joined(topic) == 1 }
        // At least two requests: one before the join and the check the join triggers.
        await("check after join") { AccountsStub.requestCount >= 2 }
        idleLooper()
        val before = AccountsStub.requestCount
        // broadcast returns how many subscribers got the message; exactly one, the gate.
        assertEquals(1, RealtimeStub.broadcast(topic))
        // Running idleLooper on every poll lets the 2 s wait after each check pass.
        await("check after broadcast") { idleLooper(); AccountsStub.requestCount > before }
        shows("Vinculá tu televisor")
        assertFalse("contenido" in texts())
    }

    @Test fun expiredCodeIsRenewed() {
        // A code life short enough that the 1.3 s sleep below outlasts it.
        System.setProperty("rocoflex.accounts.codeLife", "1")
        RealtimeStub.start(); AccountsStub.start()
        gate()
        shows("Vinculá tu televisor")
        val first = code()
        Thread.sleep(1_300)
        compose.mainClock.advanceTimeBy(4_100) // the PENDING polling interval
        await("renewed code") { idleLooper(); texts().any { it.startsWith("QR actualizado. Se renueva en") } }
        assertNotEquals(first, code())
        assertFalse("contenido" in texts())
    }

    @Test fun eachAnswerShowsItsState() {
        // The dispatcher reads this reference on each request, so each step sets its answer before
        // triggering the check.
        val answer = AtomicReference(MockResponse())
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/tv/check" && request.method == "POST") answer.get() else MockResponse().setResponseCode(404)
        }
        server.start()
        try {
            // Points the gate's accounts client at this server.
            System.setProperty("rocoflex.accounts", server.url("/").toString())
            fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            val steps = listOf(
                json("""{"status":"awaiting"}""") to listOf("TV vinculado · Esperando habilitación", "Comprobar acceso"),
                json("not json") to listOf("No se pudo verificar tu cuenta", "Revisá la conexión del televisor e intentá de nuevo.", "Reintentar"),
                json("""{"status":"expired","expiresAt":"31/12/2025"}""") to listOf("Tu acceso venció", "Venció el 31/12/2025. Pedí una renovación."),
                json("""{"status":"granted"}""") to listOf("No se pudo verificar tu cuenta"),
                json("""{"status":"expired"}""") to listOf("Tu acceso venció", "Pedí una renovación para volver a mirar."),
                MockResponse().setResponseCode(500).setBody("""{"status":"awaiting"}""") to listOf("No se pudo verificar tu cuenta"),
                json("""{"status":"suspended"}""") to listOf("Tu cuenta está suspendida", "Contactá al administrador de tu cuenta."),
                json("""{"status":"pending","url":"https://x.example/link"}""") to listOf("No se pudo verificar tu cuenta"),
                json("""{"status":"unlinked"}""") to listOf("El televisor no está vinculado", "Generar código"),
            )
            steps.forEachIndexed { i, (response, wanted) ->
                answer.set(response)
                // Step 0 composes the gate, whose own first check takes the first answer; later
                // steps press OK, which must be handled, and each OK sends one check.
                if (i == 0) gate() else compose.runOnUiThread { assertTrue(TvKeyRouter.dispatch(TvKey.OK)) }
                // Waits until request i + 1 has arrived before reading the screen.
                await("answer ${i + 1}") { server.requestCount > i }
                shows(*wanted.toTypedArray())
                // Exactly one request per step, so no check was repeated behind the scenes.
                assertEquals(i + 1, server.requestCount)
                assertFalse("contenido" in texts())
            }
        } finally {
            server.shutdown()
        }
    }
}
