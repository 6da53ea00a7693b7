/*
 * Tests search two ways: through the composed app with remote keys, and directly on a
 * SearchController built by search() inside runTest, so the query pause runs on virtual time. The
 * controller gets the Store, the test scope, the screen it was opened from (which sets which
 * results it returns), a supplier of channels, and callbacks for dismissing and playing; keys
 * reach it through onKey. Catalogue searches still go to the MediaApiStub server over the network,
 * so settle mixes advanceUntilIdle with short real sleeps until loading clears. MediaApiStub.down
 * is reset after each test because one test turns the server off.
 */
package com.zalleno.mobile.tv

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import com.zalleno.mobile.tv.TvKey.DOWN
import com.zalleno.mobile.tv.TvKey.LEFT
import com.zalleno.mobile.tv.TvKey.OK
import com.zalleno.mobile.tv.TvKey.RIGHT
import com.zalleno.mobile.tv.TvKey.UP
import com.zalleno.stubs.MediaApiStub
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SearchTest {
    @get:Rule val compose = createComposeRule()
    private val base = MediaApiStub.start()
    private val store = Store(ApplicationProvider.getApplicationContext())

    @After fun serverUp() { MediaApiStub.down = false }

    private fun keys(vararg k: TvKey) = k.forEach { compose.runOnIdle { TvKeyRouter.dispatch(it) }; compose.waitForIdle() }
    private fun await(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The TestScope is the controller's coroutine scope, so its pause before searching follows the
     * test's virtual clock.
     */
    private fun TestScope.search(screen: Screen, q: String = "", channels: List<Title> = emptyList(), onDismiss: () -> Unit = {},
                                 onPlay: (Title) -> Unit = {}) =
        SearchController(store, this, screen, { channels }, onDismiss, onPlay, q)

    /** Runs the debounce and waits for the real network calls to come back. */
    private fun TestScope.settle(c: SearchController) {
        // Up to 500 rounds with 10 ms sleeps; if loading never clears it returns anyway and the
        // assertions that follow fail.
        repeat(500) { advanceUntilIdle(); if (!c.loading) return; Thread.sleep(10) }
    }

    private fun SearchController.press(vararg k: TvKey) = k.forEach { onKey(it) }

    @Test
    fun typingSearchesAllKindsAndOkPlaysOrOpensInfoAndKeepsTheQuery() {
        var asked = 0
        compose.setContent { RocoflexApp(store, base, checkAccess = { asked++; false }) }
        await("Más info")
        keys(UP, OK)
        await("Buscar en todo el catálogo")
        keys(DOWN, DOWN, RIGHT, OK) // F
        // A single letter gives zero results and asks for at least two.
        await("Resultados (0)"); assertTrue(shown("Escribí al menos dos letras."))
        keys(UP, RIGHT, RIGHT, RIGHT, OK, UP, LEFT, OK, DOWN, LEFT, OK) // A R O
        await("Resultados (11)") // 2 movies, 4 series, 3 anime, 2 novels hold "faro"
        await("El Faro del Desierto")
        keys(RIGHT, RIGHT, RIGHT, RIGHT, OK) // past the last key into the grid: the movie m01
        // The movie asks checkAccess, which refuses, yet the query is already kept as a recent
        // search.
        compose.waitUntil(5_000) { asked == 1 }
        assertEquals(listOf("FARO"), store.recentSearches)
        keys(RIGHT, RIGHT, OK) // the series t15 opens its info panel and closes search
        await("Temporada")
        assertTrue(shown("El Faro sin Regreso") && !shown("Buscar en todo el catálogo"))
        keys(TvKey.BACK, OK) // info closed, the top bar still focused: search again, blank
        await("Búsquedas recientes"); assertTrue(shown("FARO"))
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK) // the recent "FARO"
        await("Resultados (11)")
        // Replaying a recent search runs the search again without asking for access.
        assertEquals(1, asked)
    }

    @Test
    fun initialSearchOpensSearchedAndBackOrLeftClosesIt() {
        compose.setContent { RocoflexApp(store, base, initialSearch = "alba") }
        // initialSearch opens search with its query already run.
        await("Resultados (7)")
        assertTrue(compose.onAllNodesWithText("El Mapa del Alba").fetchSemanticsNodes().isNotEmpty())
        keys(TvKey.BACK)
        assertTrue(!shown("Buscar en todo el catálogo"))
        keys(UP, OK)
        await("Buscar en todo el catálogo")
        keys(LEFT)
        assertTrue(!shown("Buscar en todo el catálogo"))
    }

    @Test
    fun keyboardEditsAndLeftAtTheFirstColumnDismisses() = runTest {
        var dismissed = 0
        val c = search(Screen.HOME, onDismiss = { dismissed++ })
        // Six DOWNs and ten RIGHTs reach the key that types "9".
        c.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK)
        assertEquals("9", c.query)
        c.press(UP, LEFT, OK) // the column is clamped to the six-key row: Limpiar, then Espacio
        assertEquals("9 ", c.query)
        c.press(LEFT, OK)
        assertEquals("9", c.query)
        // Limpiar clears the query; with no recents, RIGHT has nowhere to go and stays on the
        // keyboard.
        c.press(RIGHT, RIGHT, OK, RIGHT) // Limpiar; no recents, so RIGHT stays on the keyboard
        assertEquals("" to SearchSection.KEYBOARD, c.query to c.section)
        // Five LEFTs only walk to the first column; the sixth LEFT, from column zero, calls
        // onDismiss once.
        c.press(LEFT, LEFT, LEFT, LEFT, LEFT)
        assertEquals(0, dismissed)
        c.press(LEFT)
        assertEquals(1, dismissed)
    }

    @Test
    fun scopeFollowsTheScreenSearchIsOpenedFrom() = runTest {
        store.toggleFavorite(Title(Kind.MOVIE, "x1", "Faro Guardado"))
        store.toggleFavorite(Title(Kind.TV, "x2", "Faro en Serie"))
        store.remember(Title(Kind.MOVIE, "x3", "Faro Visto"), null, 1, 2)
        val tv = listOf(Title(Kind.CHANNEL, "c99", "Faro TV"), Title(Kind.CHANNEL, "c98", "Otra"))
        // Each call builds a new controller for that screen with query "faro" and the two
        // channels, settles it, and returns the result names in order.
        fun names(screen: Screen) = search(screen, "faro", tv).also { settle(it) }.results.map { it.name }
        // SAVED returns only matching favourites, newest first.
        assertEquals(listOf("Faro en Serie", "Faro Guardado"), names(Screen.SAVED))
        // CHANNEL filters the supplied channels by name, dropping "Otra".
        assertEquals(listOf("Faro TV"), names(Screen.CHANNEL))
        // MOVIE lists catalogue movies first, then the saved and watched movies; the saved series
        // is left out.
        assertEquals(listOf("El Faro del Desierto", "El Faro sin Nombre", "Faro Guardado", "Faro Visto"), names(Screen.MOVIE))
        val home = names(Screen.HOME)
        // HOME puts local favourites and history first, then catalogue results, 15 in all with the
        // matching channel last.
        assertEquals(listOf("Faro en Serie", "Faro Guardado", "Faro Visto", "El Faro del Desierto"), home.take(4))
        assertEquals(15 to "Faro TV", home.size to home.last())
    }

    @Test
    fun onlyTheLatestQueryAfterThePauseFillsResultsAndFailuresSayWhy() = runTest {
        store.toggleFavorite(Title(Kind.MOVIE, "x1", "Faro Guardado"))
        val c = search(Screen.SAVED, "far")
        // 300 ms into the pause, OK types Q, which restarts the wait from that key.
        advanceTimeBy(300); c.press(OK) // "farQ" within the pause restarts it
        advanceTimeBy(379); runCurrent()
        assertEquals("Buscando…", c.status)
        // The search runs exactly 380 ms after the last key; SAVED is local, so its answer comes
        // at once.
        advanceTimeBy(1); runCurrent()
        assertEquals("Sin resultados para “farQ”.", c.status)

        val m = search(Screen.MOVIE, "faro")
        // 381 ms passes the pause, so "faro" is sent before the next key.
        advanceTimeBy(381) // "faro" is now on the network
        m.press(OK)
        Thread.sleep(1_000); runCurrent() // its answer comes back after "faroQ" was typed
        // The late answer for "faro" is dropped: the status stays searching and no results are
        // filled in.
        assertEquals("Buscando…" to 0, m.status to m.results.size)
        settle(m)
        assertEquals("Sin resultados para “faroQ”.", m.status)

        MediaApiStub.down = true
        val failed = search(Screen.MOVIE, "alba").also { settle(it) }
        // With the server down the search ends in the connection error, not in "no results".
        assertEquals("No se pudo buscar. Revisá la conexión e intentá de nuevo.", failed.status)
    }

    @Test
    fun gridMovesClampToThePartialLastRowAndRecentsStayInBounds() = runTest {
        (1..6).forEach { store.toggleFavorite(Title(Kind.MOVIE, "x$it", "Faro $it")) } // newest first: Faro 6 … Faro 1
        store.addRecentSearch("alba")
        val played = mutableListOf<String>()
        val c = search(Screen.SAVED, "faro", onPlay = { played += it.name })
        // Runs the local SAVED search to completion.
        advanceUntilIdle()
        c.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT) // into the grid of 4 + 2
        c.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, OK) // column 3 clamps to 1 on the last row
        c.press(RIGHT, OK, UP, OK)
        // RIGHT at the end of the short row stays on Faro 1, and UP keeps column 1, landing on
        // Faro 5.
        assertEquals(listOf("Faro 1", "Faro 1", "Faro 5"), played)
        c.press(LEFT, LEFT)
        assertEquals(SearchSection.KEYBOARD, c.section)
        c.press(DOWN, DOWN, DOWN, DOWN, OK, RIGHT) // Limpiar, then into the recents
        c.press(DOWN, DOWN, DOWN, OK)
        // Picking a recent fills the query and returns focus to the keyboard.
        assertEquals("alba" to SearchSection.KEYBOARD, c.query to c.section)
    }
}
