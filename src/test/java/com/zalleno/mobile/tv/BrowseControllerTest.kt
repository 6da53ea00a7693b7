package com.zalleno.mobile.tv

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import com.zalleno.stubs.MediaApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BrowseControllerTest {
    @get:Rule val compose = createComposeRule()
    private val store = Store(ApplicationProvider.getApplicationContext())
    private lateinit var browse: BrowseController

    private fun start() {
        MediaApiStub.start()
        compose.setContent { val scope = rememberCoroutineScope(); browse = remember { BrowseController(store, scope) } }
        compose.waitForIdle()
    }

    private fun press(vararg keys: TvKey) = compose.runOnIdle { keys.forEach { browse.handleKey(it) } }

    private fun load(screen: Screen, row: String) {
        compose.runOnIdle { browse.loadScreen(screen) }
        compose.waitUntil(10_000) { browse.rows.any { it.key == row } }
    }

    private fun movie(id: String) = Title(Kind.MOVIE, id, id)

    @Test
    fun historyRowLeadsHomeAndFollowsTheStore() {
        store.remember(movie("m01"), null, 1_000, 60_000)
        start()
        load(Screen.HOME, "history")
        compose.waitUntil(10_000) { !browse.loading }
        assertEquals("history", browse.rows.first().key)
        val count = browse.rows.size
        store.remember(movie("m02"), null, 1_000, 60_000)
        compose.runOnIdle { browse.refreshHistoryRow() }
        assertEquals(count, browse.rows.size)
        assertEquals(listOf("m02", "m01"), browse.rows.first().items.map { it.id })
    }

    @Test
    fun focusMovesBetweenHeroRowsRailAndTopBarWithinClamps() {
        start()
        compose.runOnIdle {
            browse.rows = listOf(
                RowModel("movie", "Películas populares", listOf(movie("m01"), movie("m02")), hasMore = true),
                RowModel("genres", "Filtrar por género", chips = listOf("Todos", "Acción")),
            )
        }
        press(TvKey.UP)
        assertTrue(browse.topFocused)
        press(TvKey.DOWN, TvKey.RIGHT, TvKey.RIGHT, TvKey.RIGHT)
        assertFalse(browse.topFocused)
        assertEquals(2, browse.currentColumn) // three hero buttons
        press(TvKey.DOWN, TvKey.RIGHT, TvKey.RIGHT, TvKey.RIGHT)
        assertEquals(1, browse.rowIndex)
        assertEquals(2, browse.currentColumn) // the "Cargar más" slot after two titles
        press(TvKey.DOWN, TvKey.DOWN, TvKey.RIGHT, TvKey.RIGHT)
        assertEquals(2, browse.rowIndex)
        assertEquals(1, browse.currentColumn) // two chips
        press(TvKey.UP)
        assertEquals(2, browse.currentColumn) // the row's column is remembered
        press(TvKey.LEFT, TvKey.LEFT)
        assertFalse(browse.railFocused)
        press(TvKey.LEFT)
        assertTrue(browse.railFocused)
    }

    @Test
    fun genreChipsPutPreferredFirstFoldPastTenAndMarkTheFilter() {
        start()
        load(Screen.MOVIE, "movie")
        val chips = { browse.rows.first().chips.orEmpty() }
        assertEquals(
            listOf("Todos", "Acción", "Comedia", "Drama", "Suspense", "Terror", "Ciencia ficción", "Animación", "Romance", "Aventura", "Bélica", "Ver todos"),
            chips(),
        )
        press(TvKey.DOWN, *Array(11) { TvKey.RIGHT }, TvKey.OK)
        assertEquals(20, chips().size)
        press(TvKey.RIGHT, TvKey.OK)
        compose.waitUntil(10_000) { browse.rows.getOrNull(1)?.title == "Películas de Documental" }
        assertEquals("Documental", browse.rows.first().selectedChip)
        assertEquals(12, browse.currentColumn)
        assertEquals(20, chips().size)
        assertEquals(2, browse.rows.size) // no extra rails on a filtered catalog
        assertEquals(listOf("m07", "m25", "m43"), browse.rows[1].items.map { it.id })
    }
}
