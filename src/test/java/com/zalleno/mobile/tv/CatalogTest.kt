package com.zalleno.mobile.tv

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.stubs.MediaApiStub
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CatalogTest {
    @get:Rule val compose = createComposeRule()

    // A media server that holds each request until released, then fails it.
    private val release = CountDownLatch(1)
    private val held = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setResponseCode(503).also { release.await() }
        }
    }

    @After fun stopHeld() { release.countDown(); held.shutdown(); MediaApiStub.start() }

    private fun pointAtHeldServer() = System.setProperty(MediaApiStub.PROPERTY, held.url("/").toString().trimEnd('/'))

    /** Home → rail → Películas, then to the "Cargar más" card after the 20 titles of page 1. */
    private fun openMoviesAtLoadMore() {
        compose.browseApp()
        compose.browsePress(TvKey.LEFT, TvKey.DOWN, TvKey.OK)
        compose.browseWait("Películas populares")
        compose.browsePress(TvKey.DOWN, TvKey.DOWN, *Array(20) { TvKey.RIGHT })
        compose.browseWait("Cargar más")
    }

    @Test
    fun catalogShowsChipsThatFilterAndExtraRails() {
        compose.browseApp()
        compose.browsePress(TvKey.LEFT, TvKey.DOWN, TvKey.OK)
        compose.browseWait("Películas populares")
        listOf("Filtrar por género", "Todos", "Acción", "Ver todos").forEach { compose.onNodeWithText(it).assertExists() }
        // On the chip row the first genre rail comes into view under "Películas populares".
        compose.browsePress(TvKey.DOWN)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Acción").fetchSemanticsNodes().size == 2 }
        compose.browsePress(TvKey.RIGHT, TvKey.OK)
        compose.browseWait("Películas de Acción")
        compose.onNodeWithText("20").assertExists()
        compose.browsePress(TvKey.LEFT, TvKey.OK)
        compose.browseWait("Películas populares")
        // Series get year rails instead of chips.
        compose.browsePress(TvKey.BACK, TvKey.LEFT, TvKey.DOWN, TvKey.DOWN, TvKey.OK)
        compose.browseWait("Series populares")
        assertFalse(compose.browseShows("Filtrar por género"))
        compose.browsePress(TvKey.DOWN, TvKey.DOWN)
        compose.browseWait("Series de ${Calendar.getInstance().get(Calendar.YEAR)}")
    }

    @Test
    fun loadMoreAppendsPagesAndAsksAgainForAFailedOne() {
        openMoviesAtLoadMore()
        pointAtHeldServer()
        compose.browsePress(TvKey.OK)
        compose.browseWait("Cargando")
        compose.waitUntil(10_000) { held.requestCount > 0 }
        assertEquals("2", held.takeRequest().requestUrl!!.queryParameter("page"))
        release.countDown()
        compose.browseWait("No se pudo cargar más títulos.")
        compose.browseWait("Cargar más")
        // The stand-in answers again: the same page 2 is appended (a page 3 would make 30).
        MediaApiStub.start()
        compose.browsePress(TvKey.OK)
        compose.browseWait("40")
        assertFalse(compose.browseShows("No se pudo cargar más títulos."))
        compose.browsePress(*Array(20) { TvKey.RIGHT }, TvKey.OK)
        compose.browseWait("50")
        assertFalse(compose.browseShows("Cargar más"))
    }

    @Test
    fun aPageStillLoadingWhenTheScreenChangesIsDropped() {
        openMoviesAtLoadMore()
        pointAtHeldServer()
        compose.browsePress(TvKey.OK)
        compose.waitUntil(10_000) { held.requestCount > 0 }
        MediaApiStub.start()
        // Home and back to Películas while page 2 still loads; it fails only afterwards.
        compose.browsePress(TvKey.BACK, TvKey.LEFT, TvKey.DOWN, TvKey.OK)
        compose.browseWait("Películas populares")
        release.countDown()
        Thread.sleep(300)
        compose.browsePress(TvKey.DOWN, TvKey.DOWN, *Array(20) { TvKey.RIGHT })
        compose.browseWait("Cargar más")
        assertFalse(compose.browseShows("No se pudo cargar más títulos."))
        compose.browsePress(TvKey.OK)
        compose.browseWait("40")
    }
}
