package com.zalleno.mobile.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Episode
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import com.zalleno.stubs.MediaApiStub
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Exercises the player end to end, both from the composed app through remote keys and directly on
 * PlayerController instances built by controller(). Stream URLs come from a resolver WebView; the
 * test plays the page's part in answer(), fetching the page the WebView loaded, finding its
 * Native.onStream call and invoking the registered bridge by reflection, or the fallback when the
 * page has no such call. Timing is driven by hand: pump moves the main looper in small steps
 * beside real sleeps, effects.scheduler.runCurrent runs the composition's coroutines, and await
 * repeats both until a condition holds. Every controller made here is disposed after each test.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PlayerTest {
    /** The composition's coroutines resume on the main thread, as in the app (the rule's default
     *  runs them unconfined, so home's loads would write their state from IO threads). */
    private val effects = StandardTestDispatcher()
    /**
     * With effects as the rule's effect context, composition coroutines wait on its scheduler, so
     * await has to call runCurrent for them to run at all.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(effects)
    private val base = MediaApiStub.start()
    private val store = Store(ApplicationProvider.getApplicationContext())
    /**
     * Holds only controllers built by controller(); the app's own player is not in it, so app
     * tests report an empty status list on a timeout.
     */
    private val made = mutableListOf<PlayerController>()

    @After fun release() = made.forEach { it.dispose() }

    /**
     * Reads every Text value from the unmerged tree, so each label inside a merged button or card
     * is its own entry; shows and shownSeconds rely on this.
     */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** ExoPlayer loads on real threads: the main looper's clock runs in small steps beside them. */
    private fun pump(ms: Long, step: Long = 10) = repeat((ms / step).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(10)
    }

    private fun await(what: String, ok: () -> Boolean) {
        // Up to 800 rounds, each moving the looper 20 ms in two 10 ms steps with real sleeps,
        // about 16 s in all; on timeout it reports controller statuses and every text on screen.
        repeat(800) { if (ok()) return; pump(20); effects.scheduler.runCurrent(); compose.waitForIdle() }
        throw AssertionError("waited for $what; status/screen: ${made.map { it.status }} ${texts()}")
    }

    private fun shows(vararg wanted: String) = await(wanted.joinToString()) { texts().containsAll(wanted.toList()) }

    private fun key(k: TvKey) { compose.runOnIdle { TvKeyRouter.dispatch(k) }; compose.waitForIdle() }

    /**
     * Depth-first over the view tree, returning the first WebView found or null when there is
     * none.
     */
    private fun webIn(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webIn(v.getChildAt(it)) }
        else -> null
    }

    private fun appWeb(): WebView {
        // The resolver WebView is attached only once playback is requested, so it is awaited
        // before being read.
        await("the resolver WebView") { webIn(compose.activity.window.decorView) != null }
        return webIn(compose.activity.window.decorView)!!
    }

    /** Plays the resolver page's part: fetches the page the WebView loaded and makes its bridge call,
     *  with the stream moved to a path the host does not serve when [spoil] is set. */
    private fun answer(web: WebView, spoil: Boolean = false): String {
        await("the resolver page") { shadowOf(web).lastLoadedUrl.orEmpty().contains("/resolver.html?embed=") }
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        val bridge = shadowOf(web).getJavascriptInterface("Native")
        // Captures the stream URL and the numeric second argument of the page's bridge call; a
        // page without that call takes the onFallback branch below.
        val call = Regex("""Native\.onStream\("([^"]+)", "(\d+)"\)""").find(page)
        // Spoiling rewrites the /hls/ segment, so loading the stream fails and the player's retry
        // path runs.
        val url = call?.groupValues?.get(1)?.let { if (spoil) it.replace("/hls/", "/hls/gone-") else it }
        // The bridge is known here only as the object registered under "Native", so its methods
        // are looked up and invoked reflectively.
        if (call == null) bridge.javaClass.getMethod("onFallback").apply { isAccessible = true }.invoke(bridge)
        else bridge.javaClass.getMethod("onStream", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, url, call.groupValues[2])
        // Returns the embed path from the loaded URL's query, for example "embed=%2Fe%2Ft01-1x2"
        // gives "/e/t01-1x2"; only %2F is decoded.
        return shadowOf(web).lastLoadedUrl.substringAfter("embed=").replace("%2F", "/")
    }

    private fun app() {
        // checkAccess always grants here, so no refusal stops playback in the app tests.
        compose.setContent { RocoflexApp(store, base, checkAccess = { true }) }
        shows("Más info")
    }

    /**
     * access feeds the controller's access check, and start() runs at once, so resolving is under
     * way before the caller gets the controller.
     */
    private fun controller(title: Title, episode: Episode? = null, access: Boolean = true) =
        PlayerController(ApplicationProvider.getApplicationContext(), store, base, title, episode, { access }, {})
            .also { made += it; it.start() }

    private fun PlayerController.web(): WebView {
        // A controller built directly hosts its resolver WebView as the first child of
        // resolver.host.
        await("the resolver WebView") { resolver.host.childCount > 0 }
        return resolver.host.getChildAt(0) as WebView
    }

    private val clock = Regex("""\d+:\d\d""")
    /**
     * Reads the first m:ss text on screen as the position, for example "1:05" gives 65 seconds.
     */
    private fun shownSeconds() = texts().first { clock.matches(it) }.split(':').let { it[0].toInt() * 60 + it[1].toInt() }

    @Test fun movieFromHomePlaysWithItsBarAndBackPutsItFirstInContinuarViendo() {
        app()
        key(TvKey.OK) // Reproducir on the home hero, a movie
        val embed = answer(appWeb())
        val name = runBlocking { Api.detail(Kind.MOVIE, embed.substringAfter("/e/")) }.title.name
        shows(name, "Retroceder 10 s", "Pausar", "Adelantar 10 s", "Calidad: Auto")
        assertTrue("no Episodios for a movie", "Episodios" !in texts())
        // pump lets ExoPlayer play about 1.5 s, and advancing the Compose clock lets the bar
        // redraw its time.
        pump(1_500); compose.mainClock.advanceTimeBy(1_100)
        val t = shownSeconds()
        assertTrue("$t", t >= 1) // the clock follows the player
        key(TvKey.RIGHT); key(TvKey.OK) // Adelantar 10 s
        // The upper bound allows one extra second played while the keys were handled.
        assertTrue("${shownSeconds()}", shownSeconds() in t + 10..t + 11)
        key(TvKey.PLAY_PAUSE); shows("Reanudar")
        key(TvKey.LEFT); key(TvKey.LEFT); key(TvKey.LEFT); key(TvKey.OK) // Retroceder, clamped at the first button
        assertTrue("${shownSeconds()}", shownSeconds() in t..t + 1)
        key(TvKey.PLAY_PAUSE); shows("Pausar")
        compose.mainClock.advanceTimeBy(4_100) // 4 s without keys while playing hides the bar
        await("the bar to hide") { "Pausar" !in texts() }
        key(TvKey.OK) // the first key only shows the bar again, on Reanudar/Pausar
        shows("Pausar")
        key(TvKey.OK); shows("Reanudar")
        key(TvKey.BACK)
        shows("Continuar viendo")
        assertEquals(name, store.history.first().name)
        // The four texts after the row heading cover its first card, which must hold the movie
        // just played.
        assertTrue(name in texts().dropWhile { it != "Continuar viendo" }.take(4)) // its first card
    }

    @Test fun seriesEpisodesPanelSwitchesChapterAndCalidadAppliesTheCap() {
        app()
        // Two DOWNs from Inicio reach Series on the rail.
        key(TvKey.LEFT); key(TvKey.DOWN); key(TvKey.DOWN); key(TvKey.OK) // rail: Series
        shows("Series populares")
        key(TvKey.OK); shows("T1", "T2") // the first series' info
        key(TvKey.OK) // Reproducir: T1 · E1
        assertEquals("/e/t01-1x1", answer(appWeb()))
        shows("Pausar", "Episodios", "Calidad: Auto")
        key(TvKey.RIGHT); key(TvKey.RIGHT); key(TvKey.OK)
        shows("Episodios", "TEMPORADA", "T1", "4 cap.", "T2", "3 cap.", "Capítulo 4", "En curso")
        key(TvKey.BACK) // Back closes the panel first
        shows("Pausar"); assertTrue("TEMPORADA" !in texts())
        key(TvKey.OK); shows("TEMPORADA")
        key(TvKey.RIGHT); key(TvKey.OK) // Capítulo 2
        assertEquals("/e/t01-1x2", answer(appWeb()))
        shows("Pausar", "T1 · E2")
        // From Pausar, three RIGHTs pass Adelantar and Episodios to reach the quality button.
        key(TvKey.RIGHT); key(TvKey.RIGHT); key(TvKey.RIGHT); key(TvKey.OK)
        shows("Calidad de video", "Auto   ✓", "Hasta 1080p", "Hasta 720p", "Hasta 480p")
        // DOWN moves from Auto to Hasta 1080p; picking it relabels the button, and reopening shows
        // the tick moved there.
        key(TvKey.DOWN); key(TvKey.OK)
        shows("Calidad: Hasta 1080p")
        key(TvKey.OK); shows("Hasta 1080p   ✓")
        key(TvKey.BACK); key(TvKey.BACK) // the panel, then the player
        shows("Continuar viendo", "El Viaje de Otoño", "T1 · E2")
    }

    @Test fun failingStreamRetriesOnceThenOffersReintentarAndMissingSourcesSaySo() {
        app()
        key(TvKey.OK)
        val web = appWeb()
        answer(web, spoil = true)
        shows("Reintentando con una fuente nueva…")
        shows("Preparando la reproducción…") // the retry asks the resolver again
        answer(web, spoil = true)
        shows("No se pudo preparar el video. Elegí Reintentar.", "Reintentar")
        key(TvKey.OK)
        answer(web)
        shows("Pausar")

        // With no id and an embed the resolver page has no stream for, answer() takes the fallback
        // branch.
        val unknown = controller(Title(Kind.MOVIE, null, "Perdida", embed = "https://play.openplayer.sbs/e/zz9"))
        answer(unknown.web()) // the resolver page falls back
        await("fallback") { unknown.status == "No se pudo preparar el video. Elegí Reintentar." }
        // With neither id nor embed there is nothing to resolve, so no answer() call is made.
        val none = controller(Title(Kind.MOVIE, null, "Sin enlace"))
        await("no source") { none.status == "No se encontró una fuente de reproducción." }
        val channel = controller(Title(Kind.CHANNEL, "c99", "Canal perdido"))
        // A missing channel also sets failed, besides its own status text.
        await("no signal") { channel.status == "No se encontró la señal del canal." && channel.failed }
    }

    @Test fun episodeAndChannelChoiceAndTheResumeRule() {
        val t01 = Title(Kind.TV, "t01", "El Viaje de Otoño")
        // History holds T2·E3 at 30 000 of 90 000 ms under that episode's embed.
        store.remember(t01, "https://play.openplayer.sbs/e/t01-2x3", 30_000, 90_000)
        val remembered = controller(t01) // no episode asked: the one in history, from its position
        assertEquals("/e/t01-2x3", answer(remembered.web()))
        await("resume") { remembered.player.currentPosition >= 30_000 }
        // An episode asked for explicitly plays from the start even though the series has history.
        val asked = controller(t01, Episode(1, 2, "", null)) // the listed copy, from 0: another path
        assertEquals("/e/t01-1x2", answer(asked.web()))
        await("start") { asked.started }
        assertTrue(asked.player.currentPosition < 5_000)
        val fresh = controller(Title(Kind.TV, "t03", "El Puente del Alba"), access = false) // no history: the first episode
        assertEquals("/e/t03-1x1", answer(fresh.web()))
        await("start") { fresh.started }
        // Two RIGHTs and OK open Episodios; the next RIGHT and OK pick chapter 2, which the
        // refused access blocks.
        listOf(TvKey.RIGHT, TvKey.RIGHT, TvKey.OK, TvKey.RIGHT, TvKey.OK).forEach { fresh.handleKey(it) }
        pump(200) // access refused: the chapter does not change and the panel stays
        assertEquals(PlayerPanel.EPISODES to 1, fresh.panel to fresh.currentEpisode?.episode)
        val live = controller(Title(Kind.CHANNEL, "c01", "Alba Noticias")) // its embed from the channel list
        // The title has no embed, so it is taken from the channel list.
        assertEquals("/e/c01", answer(live.web()))
    }

    @Test fun progressIsSavedEvery15sOnPauseOnPausedSeekAndOnCloseAndReopeningResumes() {
        val m02 = Title(Kind.MOVIE, "m02", "La Llave del Valle")
        val c = controller(m02)
        answer(c.web())
        await("playing") { c.playing }
        // Three seconds in, nothing has been saved yet.
        pump(3_000, 100)
        assertTrue("nothing saved within 15 s", store.history.isEmpty())
        pump(13_000, 100)
        val checkpoint = store.history.single().position
        // About 16 s in, the 15 s checkpoint has run; the window allows for when playback actually
        // began.
        assertTrue("$checkpoint", checkpoint in 12_000..16_500)
        assertEquals("https://play.openplayer.sbs/e/m02", store.history.single().embed)
        c.handleKey(TvKey.PLAY_PAUSE); pump(200)
        val paused = store.positionFor(m02)
        // Pausing saves the current position, within 100 ms.
        assertEquals(c.player.currentPosition.toDouble(), paused.toDouble(), 100.0)
        c.handleKey(TvKey.LEFT); c.handleKey(TvKey.OK) // Retroceder while paused
        // A seek while paused is saved at once, 10 s earlier.
        assertEquals(paused - 10_000.0, store.positionFor(m02).toDouble(), 100.0)
        c.handleKey(TvKey.PLAY_PAUSE); pump(2_000, 100)
        val before = store.positionFor(m02)
        // close() saves the final position, which is ahead of the earlier save since playback ran
        // two more seconds.
        c.close()
        val saved = store.positionFor(m02)
        assertTrue(saved > before)
        val again = controller(m02) // the stream resolved before is cached: it plays at once, from there
        await("playing again") { again.playing }
        assertTrue(shadowOf(again.web()).lastLoadedUrl.endsWith("/blank.html")) // no resolver page
        assertTrue(again.player.currentPosition >= saved)
    }

    @Test fun closingWhileTheDetailLoadsStartsNeitherResolverNorPlayer() {
        val release = CountDownLatch(1)
        // dispatch blocks on the latch, then answers with what the base server returns for the
        // same path, so the detail request stays in flight until released.
        val held = MockWebServer().apply { // answers each request from the stand-in once released
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = release.await().let { MockResponse().setBody(URL(base + request.path).readText()) }
            }
        }
        System.setProperty(MediaApiStub.PROPERTY, held.url("/").toString().trimEnd('/'))
        try {
            val c = controller(Title(Kind.TV, "t01", "El Viaje de Otoño", embed = "https://play.openplayer.sbs/e/t01-1x1"))
            // The first request is the detail for t01; the controller is closed while it is held.
            assertTrue(held.takeRequest(10, TimeUnit.SECONDS)!!.path!!.endsWith("/t01"))
            val before = c.status
            c.close()
            release.countDown()
            pump(1_000, 50)
            // After release and a second of looper time, the status is unchanged and no resolver
            // WebView was added.
            assertEquals(before to 0, c.status to c.resolver.host.childCount)
        } finally { release.countDown(); held.shutdown(); MediaApiStub.start() }
    }
}
