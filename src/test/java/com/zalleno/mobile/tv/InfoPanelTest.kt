/*
 * Drives the whole app with remote keys against MediaApiStub to check the series info panel, its
 * Back behaviour, playback when a title's detail fails, and that favourites and the continue row
 * survive a new Store. Each test seeds the shared Store first (history through remember, cached
 * streams through storeSource, favourites through toggleFavorite) and only then composes the app,
 * so home reads the seeded state on its first load. Keys go through TvKeyRouter one at a time,
 * with an idle wait after each.
 */
package com.zalleno.mobile.tv

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import com.zalleno.stubs.MediaApiStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InfoPanelTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Built on the application context; the third test later builds a second Store on the same
     * context and expects it to see this one's favourite and history.
     */
    private val store = Store(ApplicationProvider.getApplicationContext())
    private val series = Title(Kind.TV, "t01", "El Viaje de Otoño")

    // The player loads on real threads: the main looper is stepped with real time.
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        // Each round moves the main looper's clock 10 ms and runs what is due, then sleeps 10 ms
        // so background threads can post results, for up to 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10)
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    private fun keys(vararg keys: TvKey) = keys.forEach { compose.runOnIdle { TvKeyRouter.dispatch(it) }; compose.waitForIdle() }
    /**
     * LEFT opens the rail on Inicio, six DOWNs reach the saved list and OK picks it, so this
     * depends on the rail's order of screens.
     */
    private fun openSaved() = keys(TvKey.LEFT, *Array(6) { TvKey.DOWN }, TvKey.OK)

    @Test
    fun seriesPanelPreselectsTheEpisodeInCourseAndPlaysTheChosenOne() {
        val base = MediaApiStub.start()
        // The player saved T2·E2 of t01 under the episode's own embed.
        store.remember(series.copy(episodeLabel = "T2 · E2"), "https://play.openplayer.sbs/e/t01-2x2", 30_000, 90_000)
        // Only this episode's stream is cached ahead of time, so playing T1·E2 needs no resolver
        // page.
        store.storeSource("/e/t01-1x2", MediaApiStub.streamUrl("/e/t01-1x2")!!, 0)
        compose.setContent { RocoflexApp(store, base) }
        waitFor("Continuar viendo")
        keys(TvKey.DOWN, TvKey.OK) // the series in "Continuar viendo"
        waitFor("7 episodios", substring = true)
        // The play button's label is taken from the history entry, so T2·E2 is preselected before
        // any key.
        listOf("SERIE", "T1", "T2", "Capítulo 2", "En curso", "Reproducir T2·E2").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        keys(TvKey.RIGHT, TvKey.OK)
        compose.onNodeWithText("✓ En mi lista").assertExists()
        keys(TvKey.LEFT, TvKey.DOWN, TvKey.LEFT, TvKey.DOWN, TvKey.RIGHT)
        compose.onNodeWithText("Reproducir T1·E2").assertExists()
        keys(TvKey.OK)
        // The player plays the cached stream of T1·E2 only.
        waitFor("T1 · E2  ·  ", substring = true)
        keys(TvKey.BACK)
        waitFor("T1 · E2") // the continue row's label
        assertEquals("https://play.openplayer.sbs/e/t01-1x2", store.history.first().embed)
    }

    @Test
    fun backClosesThePanelAndAFailedDetailPlaysTheTitleItself() {
        val base = MediaApiStub.start()
        // This id yields no detail, but the embed is set, so playing can still use the title's own
        // stream.
        store.toggleFavorite(Title(Kind.TV, "t404", "Serie Perdida", embed = "https://play.openplayer.sbs/e/t01"))
        store.storeSource("/e/t01", MediaApiStub.streamUrl("/e/t01")!!, 0)
        compose.setContent { RocoflexApp(store, base) }
        waitFor("Más info")
        openSaved()
        waitFor("Guardados")
        keys(TvKey.OK) // "Ver episodios" on the hero opens the panel
        waitFor("Atrás para volver")
        keys(TvKey.BACK)
        compose.onNodeWithText("Atrás para volver").assertDoesNotExist()
        keys(TvKey.RIGHT, TvKey.RIGHT, TvKey.OK) // "Más info"
        waitFor("RocoFlex") // the detail failed: no year, genres or episodes
        keys(TvKey.OK)
        compose.onNodeWithText("Atrás para volver").assertDoesNotExist()
        waitFor("Adelantar 10 s") // the player plays the title's own (cached) stream
        keys(TvKey.BACK)
        // With no episode chosen, history keeps the title's own name and embed and an empty
        // episode label.
        assertEquals(listOf("Serie Perdida", "https://play.openplayer.sbs/e/t01", ""),
            store.history.first().let { listOf(it.name, it.embed, it.episodeLabel) })
    }

    @Test
    fun miListaIsEmptyThenKeepsAFavouriteAndTheContinueRowAfterARestart() {
        val base = MediaApiStub.start()
        // Changing generation changes the key, which drops the composition and its remembered
        // values; remember then builds a fresh Store on the same data, as after a restart.
        var generation by mutableIntStateOf(0)
        compose.setContent {
            // A new generation composes the app again over a new Store on the same data.
            key(generation) { RocoflexApp(remember { if (generation == 0) store else Store(ApplicationProvider.getApplicationContext()) }, base) }
        }
        waitFor("Más info")
        openSaved()
        waitFor("Tu lista está vacía")
        keys(TvKey.BACK)
        waitFor("Más info")
        keys(TvKey.RIGHT, TvKey.OK)
        waitFor("✓ En mi lista")
        val saved = store.favorites.single()
        store.remember(saved, saved.embed, 45_000, 100_000)
        compose.runOnIdle { generation = 1 }
        waitFor("Más info")
        openSaved()
        waitFor("45 % visto")
        compose.onNodeWithText("Continuar viendo").assertExists()
        compose.onNodeWithText("✓ En mi lista").assertExists()
        keys(TvKey.DOWN, TvKey.DOWN)
        waitFor("Guardados")
    }
}
