package com.zalleno.mobile.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import com.zalleno.stubs.MediaApiStub
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChannelsTest {
    @get:Rule val compose = createComposeRule()

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun press(vararg keys: TvKey) = keys.forEach { compose.runOnIdle { TvKeyRouter.dispatch(it) }; compose.waitForIdle() }

    private fun ChannelsController.keys(vararg keys: TvKey) = keys.forEach { handleKey(it) }

    @Test fun liveScreenShowsChannelsFiltersAndOpensThePlayer() {
        val base = MediaApiStub.start()
        var asked = 0
        compose.setContent { RocoflexApp(Store(ApplicationProvider.getApplicationContext()), base, checkAccess = { asked++; true }) }
        compose.waitUntil(30_000) { count("Más info") > 0 }
        press(TvKey.LEFT, TvKey.DOWN, TvKey.DOWN, TvKey.DOWN, TvKey.DOWN, TvKey.DOWN, TvKey.OK)
        compose.waitUntil(10_000) { count("EN VIVO") > 0 }
        val t = texts()
        val chips = listOf("Todos", "Deportes", "Documentales", "Infantil", "Música", "Noticias", "Películas")
        assertEquals(chips, t.subList(t.indexOf("Todos"), t.indexOf("Todos") + 7))
        assertEquals(listOf("Alba Noticias", "Noticias", "1"), t.subList(t.indexOf("Todos") + 7, t.indexOf("Todos") + 10))
        assertTrue(t.containsAll(listOf("Ver en vivo", "Alba Deportes", "2")))
        assertEquals(2, count("Alba Noticias")) // its tile and the preview

        press(TvKey.RIGHT, TvKey.RIGHT, TvKey.OK) // "Documentales"
        assertEquals(0, count("Alba Noticias"))
        assertEquals(2, count("Alba Docs"))
        press(TvKey.DOWN)
        assertEquals(2, count("Cumbre Docs"))
        // LEFT opens the rail, which takes the keys until RIGHT closes it on the same screen.
        press(TvKey.LEFT, TvKey.RIGHT, TvKey.DOWN)
        assertEquals(2, count("Litoral Docs"))
        press(TvKey.RIGHT, TvKey.OK)
        compose.waitUntil(5_000) { count("Litoral Docs") == 3 } // the player overlay's title
        assertEquals(1, asked)
    }

    private fun page(n: Int, vararg items: Pair<String, String>) = JSONObject().put("page", n).put("pages", 6)
        .put("items", JSONArray(items.map { (id, cat) -> JSONObject().put("name", "Canal $id").put("category", cat).put("embed", "https://x.openplayer.sbs/e/$id") }))

    @Test fun loadTakesFourPagesSkipsAFailedOneDropsRepeatsAndRetriesAFailedFirstPage() {
        val asked = Collections.synchronizedList(ArrayList<Int>())
        val firstFails = AtomicBoolean(true)
        val gate = CountDownLatch(1)
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val n = request.requestUrl!!.queryParameter("page")!!.toInt()
                    asked += n
                    if (n == 1 && firstFails.get()) { gate.await(); return MockResponse().setResponseCode(503) }
                    val body = when (n) {
                        1 -> page(1, "a" to "Noticias", "b" to "Deportes", "c" to "")
                        2 -> page(2, "a" to "Noticias", "d" to "Música")
                        4 -> page(4, "e" to "Deportes")
                        3 -> return MockResponse().setResponseCode(500)
                        else -> page(n, "z$n" to "Otros")
                    }
                    return MockResponse().setBody(body.toString())
                }
            }
            start()
        }
        val stand = System.setProperty("rocoflex.media", server.url("/").toString().trimEnd('/'))
        try {
            runBlocking {
                val c = ChannelsController(this)
                c.load(); c.load() // the second call does nothing while the first runs
                assertTrue(c.loading)
                gate.countDown()
                while (c.loading) delay(10)
                assertEquals(listOf(1), asked)
                assertEquals(emptyList<Title>(), c.channels)
                assertEquals(listOf("Todos"), c.categories)

                firstFails.set(false)
                c.load()
                while (c.loading) delay(10)
                assertEquals(listOf(1, 1, 2, 3, 4), asked.toList())
                assertEquals(listOf("Canal a", "Canal b", "Canal c", "Canal d", "Canal e"), c.channels.map { it.name })
                assertEquals(listOf("Todos", "Deportes", "Música", "Noticias"), c.categories)
                assertEquals("Canal a", c.chosen?.name)
                c.load() // loaded once: no more requests
                delay(100)
                assertEquals(5, asked.size)
            }
        } finally {
            gate.countDown(); server.shutdown()
            if (stand == null) System.clearProperty("rocoflex.media") else System.setProperty("rocoflex.media", stand)
        }
    }

    @Test fun keysMoveBetweenZonesFilterAndPlay() {
        MediaApiStub.start()
        val calls = ArrayList<String>()
        val c = ChannelsController(CoroutineScope(Dispatchers.Unconfined))
        c.onRail = { calls += "rail" }; c.onTop = { calls += "top" }; c.onPlay = { calls += "play ${it.name}" }
        runBlocking { c.load(); while (c.loading) delay(10) }
        assertEquals(48, c.channels.size)

        // Chips: LEFT at the first chip opens the rail, UP the top bar; RIGHT stops at the last chip.
        c.keys(TvKey.LEFT, TvKey.UP, TvKey.RIGHT)
        assertEquals(listOf("rail", "top"), calls)
        assertEquals(1, c.chipIndex)
        repeat(10) { c.handleKey(TvKey.RIGHT) }
        assertEquals(6, c.chipIndex)
        c.keys(TvKey.LEFT, TvKey.LEFT, TvKey.OK) // "Música"
        assertEquals(ChannelZone.LIST, c.zone)
        assertEquals(8, c.filtered.size)
        assertEquals("Música", c.category) // the chip mark reads it
        assertTrue(c.filtered.all { it.category == "Música" })
        assertEquals(0, c.listIndex)
        assertEquals(c.filtered[0], c.chosen)

        // List: DOWN/UP move and the preview follows; the end holds; UP at the top goes to the chips.
        c.keys(TvKey.DOWN, TvKey.DOWN)
        assertEquals(c.filtered[2], c.chosen)
        repeat(10) { c.handleKey(TvKey.DOWN) }
        assertEquals(7, c.listIndex)
        assertEquals(c.filtered[7], c.chosen)
        repeat(8) { c.handleKey(TvKey.UP) }
        assertEquals(ChannelZone.CHIPS, c.zone)
        assertEquals(c.filtered[0], c.chosen)
        c.keys(TvKey.DOWN, TvKey.DOWN, TvKey.DOWN, TvKey.DOWN)

        // RIGHT to the preview; OK there and in the list plays the chosen channel; LEFT back, LEFT to the rail.
        val chosen = c.chosen!!.name
        c.keys(TvKey.RIGHT, TvKey.OK, TvKey.LEFT, TvKey.OK, TvKey.LEFT)
        assertEquals(listOf("rail", "top", "play $chosen", "play $chosen", "rail"), calls)
        assertEquals(false, c.handleKey(TvKey.MENU))

        // "Todos" clears the filter.
        repeat(4) { c.handleKey(TvKey.UP) }
        assertEquals(ChannelZone.CHIPS, c.zone)
        repeat(4) { c.handleKey(TvKey.LEFT) }
        c.keys(TvKey.OK)
        assertNull(c.category)
        assertEquals(48, c.filtered.size)
    }
}
