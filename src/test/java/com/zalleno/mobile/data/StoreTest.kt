package com.zalleno.mobile.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreTest {
    private fun store() = Store(ApplicationProvider.getApplicationContext())
    private fun movie(n: Int, name: String = "Película $n") = Title(Kind.MOVIE, "m$n", name)

    @Test
    fun favouritesAreNewestFirstOncePerKeyAtMost120AndSurviveARestart() {
        val store = store()
        (0..120).forEach { assertTrue(store.toggleFavorite(movie(it))) }
        assertEquals((120 downTo 1).map { "m$it" }, store.favorites.map { it.id })
        // Same key, other name: the toggle removes it.
        assertFalse(store.toggleFavorite(movie(7, "Otro nombre")))
        assertEquals(store.favorites, store().favorites)
        assertEquals(119, store().favorites.size)
        assertFalse(store().isFavorite(movie(7)))
    }

    @Test
    fun historyIsNewestFirstOncePerKeyAtMost30AndSurvivesARestart() {
        val store = store()
        (1..31).forEach { store.remember(movie(it), "https://play.openplayer.sbs/e/m$it", it * 1000L, 90_000) }
        store.remember(movie(5).copy(episodeLabel = "T1 · E2"), "https://play.openplayer.sbs/e/m5-1x2", 42_000, 60_000)
        val again = store()
        assertEquals(listOf("m5", "m31", "m30"), again.history.take(3).map { it.id })
        assertEquals(30, again.history.size)
        assertEquals(1, again.history.count { it.id == "m5" })
        assertEquals("m2", again.history.last().id) // m1, the oldest, is dropped
        val first = again.history.first()
        assertEquals(listOf("https://play.openplayer.sbs/e/m5-1x2", 42_000L, 60_000L, "T1 · E2"),
            listOf(first.embed, first.position, first.duration, first.episodeLabel))
        assertEquals(42_000L, again.positionFor(movie(5)))
    }

    @Test
    fun recentSearchesAreTrimmedCaseInsensitiveAtMost8AndSurviveARestart() {
        val store = store()
        store.addRecentSearch(" faro ")
        store.addRecentSearch(" a ")
        (1..7).forEach { store.addRecentSearch("busqueda $it") }
        store.addRecentSearch("FARO")
        assertEquals(listOf("FARO") + (7 downTo 1).map { "busqueda $it" }, store().recentSearches)
        store.addRecentSearch("otra")
        assertEquals(8, store().recentSearches.size)
        assertEquals("otra", store().recentSearches.first())
        store.clearRecentSearches()
        assertEquals(emptyList<String>(), store().recentSearches)
    }

    @Test
    fun legacyImportTakesSecondsOnceAndOnlyIntoAnEmptyStore() {
        val store = store()
        store.importLegacy(
            """[{"kind":"tv","id":"t01","name":"El Viaje de Otoño"},{"kind":"tv","id":"t01","name":"Dup"},7,
                {"kind":"movie","id":"m01","name":"El Faro del Desierto"}]""",
            """[{"kind":"movie","id":"m02","name":"La Llave del Valle","embed":"https://play.openplayer.sbs/e/m02","position":12.5,"duration":97}]""",
        )
        val again = store()
        assertTrue(again.legacyImported())
        assertEquals(listOf("tv:t01", "movie:m01"), again.favorites.map { it.key })
        assertEquals("El Viaje de Otoño", again.favorites.first().name)
        assertEquals(listOf(12_500L, 97_000L), again.history.single().let { listOf(it.position, it.duration) })
    }

    @Test
    fun legacyImportNeverOverwritesAndMarksBadDataDone() {
        val store = store()
        store.toggleFavorite(movie(3))
        store.importLegacy("""[{"kind":"movie","id":"m09"}]""", """[{"kind":"movie","id":"m08","position":5}]""")
        assertEquals(listOf("m3"), store().favorites.map { it.id })
        assertEquals(emptyList<Title>(), store().history)
        assertFalse(store().legacyImported()) // the import may still run once the store is empty

        store.toggleFavorite(movie(3))
        store.importLegacy("{not json", null)
        assertTrue(store().legacyImported())
        assertEquals(emptyList<Title>(), store().favorites)
        // Good favourites next to a bad history are kept after a restart, as the import is done.
        store().importLegacy("""[{"kind":"movie","id":"m01","name":"El Faro del Desierto"}]""", "{bad")
        assertEquals(listOf("movie:m01"), store().favorites.map { it.key })
    }
}
