package com.zalleno.mobile.tv

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.data.Store
import com.zalleno.stubs.MediaApiStub
import java.util.Calendar
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun homeShowsHeroAndRailsFromTheMediaApi() {
        val base = MediaApiStub.start()
        compose.setContent { RocoflexApp(Store(ApplicationProvider.getApplicationContext()), base) }
        val year = Calendar.getInstance().get(Calendar.YEAR)
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Películas de ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Inicio").assertExists()
        compose.onNodeWithText("Más info").assertExists()
        compose.waitUntil(5_000) {
            (year - 4..year).any { compose.onAllNodesWithText("Películas de $it").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
