package com.zalleno.mobile.tv

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Store
import com.zalleno.stubs.MediaApiStub
import java.net.ServerSocket
import java.util.Calendar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Composes the app behind the gate against the media API stand-in. */
internal fun ComposeContentTestRule.browseApp(store: Store = Store(ApplicationProvider.getApplicationContext())) {
    val base = MediaApiStub.start()
    setContent { RocoflexApp(store, base) }
}

/** Presses remote keys in order through the app's key router. */
internal fun ComposeContentTestRule.browsePress(vararg keys: TvKey) = keys.forEach { runOnIdle { TvKeyRouter.dispatch(it) } }

internal fun ComposeContentTestRule.browseShows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeContentTestRule.browseWait(text: String, substring: Boolean = false) =
    waitUntil(10_000) { browseShows(text, substring) }

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun homeShowsHeroAndRailsFromTheMediaApi() {
        compose.browseApp()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        compose.browseWait("Películas de ", substring = true)
        compose.onNodeWithText("Inicio").assertExists()
        // The hero's year and genres ("2024  ·  Acción · Bélica") come from the title's detail.
        compose.browseWait("  ·  ", substring = true)
        listOf("PELÍCULA", "Reproducir", "＋ Mi lista", "Más info").forEach { compose.onNodeWithText(it).assertExists() }
        // The rails come shuffled: DOWN walks them until a year rail shows.
        val yearRail = { (year - 4..year).any { compose.browseShows("Películas de $it") } }
        for (row in 1..6) if (!yearRail()) compose.browsePress(TvKey.DOWN)
        assertTrue(yearRail())
    }

    @Test
    fun homeSaysTheCatalogCouldNotLoadWhenTheServerIsGone() {
        // A port nothing listens on: every request fails and none was answered (or cached) before.
        val gone = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        System.setProperty(MediaApiStub.PROPERTY, gone)
        try {
            compose.setContent { RocoflexApp(Store(ApplicationProvider.getApplicationContext()), gone) }
            compose.browseWait("No se pudo cargar el catálogo. Revisá la conexión e intentá de nuevo.")
        } finally {
            MediaApiStub.start()
        }
    }

    @Test
    fun railPicksEveryScreenBackClosesItThenReturnsHome() {
        compose.browseApp()
        val content = mapOf(
            Screen.MOVIE to "Películas populares", Screen.TV to "Series populares", Screen.ANIME to "Anime popular",
            Screen.NOVEL to "Novelas populares", Screen.SAVED to "Tu lista está vacía",
        )
        // LEFT from the hero opens the rail on Inicio; DOWN walks it and OK picks; Back returns home.
        Screen.entries.drop(1).forEachIndexed { index, screen ->
            compose.browsePress(TvKey.LEFT, *Array(index + 1) { TvKey.DOWN }, TvKey.OK)
            compose.browseWait(screen.subtitle)
            content[screen]?.let { compose.browseWait(it) }
            compose.browsePress(TvKey.BACK)
            compose.browseWait(Screen.HOME.subtitle)
        }
        compose.browsePress(TvKey.LEFT, TvKey.DOWN, TvKey.OK)
        compose.browseWait(Screen.MOVIE.subtitle)
        compose.browsePress(TvKey.LEFT)
        compose.browseWait("Atrás: volver")
        compose.browsePress(TvKey.BACK)
        assertFalse(compose.browseShows("Atrás: volver"))
        compose.onNodeWithText(Screen.MOVIE.subtitle).assertExists()
        compose.browsePress(TvKey.LEFT, TvKey.UP, TvKey.OK)
        compose.browseWait(Screen.HOME.subtitle)
        // UP from the hero focuses the top bar; its OK opens search over the home screen.
        compose.browsePress(TvKey.UP, TvKey.OK)
        compose.browseWait("en todo el catálogo")
    }
}
