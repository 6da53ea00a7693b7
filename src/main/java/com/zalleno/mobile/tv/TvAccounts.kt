/*
 * Shows the wrapped content only while the account client reports ACTIVE, and otherwise fills the
 * screen with a pairing or status panel. One LaunchedEffect keyed on an attempt counter calls
 * check(true) once and then polls forever, choosing each wait from the current state. The OK key
 * and the panel button both increment that counter, which restarts the effect. While the panel is
 * composed, a TvKeyRouter handler is installed and is cleared on dispose. A pending pairing adds a
 * QR bitmap of its URL and a per-second countdown to its deadline.
 */
package com.zalleno.mobile.tv

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay

// Compuerta de acceso del televisor: muestra el contenido sólo con la
// cuenta activa; en otro caso presenta el panel de vinculación o el estado.
@Composable
fun TvAccountGate(content: @Composable (checkAccess: suspend () -> Boolean) -> Unit) {
    // Sin servidor configurado el TV opera solo, sin verificar cuentas.
    if ("https://tv-accounts.example".isBlank()) {
        content { true }
        return
    }
    val context = LocalContext.current
    val client = remember { TvAccountClient(context.applicationContext) }
    // Cada incremento reinicia la verificación y su ciclo de sondeo.
    var attempt by remember { mutableIntStateOf(0) }
    // This sits above the ACTIVE early return, so polling keeps running while the content is
    // shown. Changing attempt cancels the running coroutine, including any pending delay, and
    // starts a fresh check.
    LaunchedEffect(attempt) {
        client.check(true)
        // El intervalo de sondeo depende del estado recibido.
        while (true) {
            // The state is read after the previous check. For example, PENDING waits 4 s and
            // ACTIVE waits 5 min. UNLINKED, EXPIRED, SUSPENDED and ERROR all fall to the 20 s
            // branch.
            delay(
                when (client.state) {
                    AccessState.PENDING -> 4_000L
                    AccessState.CHECKING -> 500L
                    AccessState.AWAITING -> 120_000L
                    AccessState.ACTIVE -> 300_000L
                    else -> 20_000L
                }
            )
            client.check()
        }
    }

    // The content's checkAccess lambda runs a new check and returns its result, so the content can
    // re-verify on demand.
    if (client.state == AccessState.ACTIVE) {
        content { client.check() }
        return
    }

    // Once the state turns ACTIVE, the early return drops this effect from composition, and
    // onDispose then clears the handler.
    DisposableEffect(Unit) {
        // OK vuelve a verificar salvo que ya haya una verificación en curso.
        TvKeyRouter.handler = { key ->
            if (key == TvKey.OK && client.state != AccessState.CHECKING) {
                attempt++
            }
            // Atrás no se consume: la app sale con normalidad.
            key != TvKey.BACK
        }
        onDispose { TvKeyRouter.handler = null }
    }

    RocoTheme {
        val metrics = LocalMetrics.current
        // The pairing is non-null only in PENDING, so the QR, countdown and code disappear in
        // every other state.
        val pairing = client.pairing.takeIf { client.state == AccessState.PENDING }
        // El bitmap se regenera sólo cuando cambia la vinculación; no en cada
        // recomposición.
        val qrBitmap = remember(pairing) {
            pairing?.let {
                val size = 320
                val matrix = QRCodeWriter().encode(it.url, BarcodeFormat.QR_CODE, size, size)
                // Pixels are laid out row-major to match createBitmap's stride: index i maps to
                // column i % size and row i / size. For example, i = 321 gives column 1, row 1.
                val pixels = IntArray(size * size) { i ->
                    if (matrix[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                }
                Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
            }
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Roco.base)
                .padding(metrics.dp(48)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(36), Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sin vinculación pendiente no hay nada que escanear.
            if (qrBitmap != null) {
                Image(
                    bitmap = qrBitmap,
                    contentDescription = "Código QR para vincular el televisor",
                    modifier = Modifier.size(metrics.dp(220))
                )
            }
            Column(
                modifier = Modifier.widthIn(max = metrics.dp(500)),
                verticalArrangement = Arrangement.spacedBy(metrics.dp(12)),
                horizontalAlignment = Alignment.Start
            ) {
                val titulo = when (client.state) {
                    AccessState.PENDING -> "Vinculá tu televisor"
                    AccessState.AWAITING -> "TV vinculado · Esperando habilitación"
                    AccessState.EXPIRED -> "Tu acceso venció"
                    AccessState.SUSPENDED -> "Tu cuenta está suspendida"
                    AccessState.UNLINKED -> "El televisor no está vinculado"
                    AccessState.ERROR -> "No se pudo verificar tu cuenta"
                    else -> "Verificando tu cuenta…"
                }
                Text(titulo, color = Roco.ink, style = MaterialTheme.typography.headlineLarge)

                if (pairing != null) {
                    val qrLettering = "Escaneá el QR o abrí " +
                        pairing.url.substringBefore('?').removePrefix("https://") +
                        " desde el celular."
                    Text(qrLettering, color = Roco.quiet)
                    // Cuenta regresiva hasta el vencimiento del código.
                    var seconds by remember(pairing) { mutableIntStateOf(300) }
                    LaunchedEffect(pairing) {
                        do {
                            // Adding 999 before dividing rounds up to whole seconds: 61 001 ms
                            // left gives 62, while any deadline already passed clamps to 0. The
                            // deadline must be in the elapsedRealtime time base for this
                            // subtraction to make sense.
                            seconds = ((pairing.deadline -
                                SystemClock.elapsedRealtime() + 999) / 1_000)
                                .coerceAtLeast(0)
                                .toInt()
                            // At 0 the loop ends without sleeping, and the display stays at 0:00
                            // until a poll replaces the pairing.
                            if (seconds > 0) delay(1_000)
                        } while (seconds > 0)
                    }
                    val prefix = if (pairing.renewed) "QR actualizado. " else ""
                    // For example, 125 seconds renders as "2:05".
                    val countdown = "Se renueva en %d:%02d".format(
                        seconds / 60,
                        seconds % 60
                    )
                    Text(prefix + countdown, color = Roco.quiet)
                    // The code is split into groups of four joined by hyphens, so "ABCD1234"
                    // becomes "ABCD-1234"; the last group may be shorter.
                    Text(pairing.code.chunked(4).joinToString("-"), color = Roco.ink, style = MaterialTheme.typography.displayLarge)
                } else if (client.state == AccessState.EXPIRED) {
                    // The expiry text is shown exactly as the client holds it; a blank value
                    // selects the generic message.
                    val fecha = client.expiry
                    Text(
                        if (fecha.isBlank()) "Pedí una renovación para volver a mirar."
                        else "Venció el $fecha. Pedí una renovación.",
                        color = Roco.quiet
                    )
                } else if (client.state == AccessState.SUSPENDED) {
                    Text("Contactá al administrador de tu cuenta.", color = Roco.quiet)
                } else if (client.state == AccessState.ERROR) {
                    Text("Revisá la conexión del televisor e intentá de nuevo.", color = Roco.quiet)
                }
                // En CHECKING no hay acción: ya corre una verificación.
                if (client.state != AccessState.CHECKING) {
                    val accionAyuda = when (client.state) {
                        AccessState.PENDING -> "Verificar vinculación"
                        AccessState.AWAITING -> "Comprobar acceso"
                        AccessState.UNLINKED -> "Generar código"
                        else -> "Reintentar"
                    }
                    // The button increments attempt just as the OK key does, restarting the check
                    // and its polling cycle.
                    PrimaryButton(accionAyuda, null, true) { attempt++ }
                    Text("OK para confirmar · Atrás para salir", color = Roco.quiet)
                }
            }
        }
    }
}
