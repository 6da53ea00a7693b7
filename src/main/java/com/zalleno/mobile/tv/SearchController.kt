/*
 * Holds the search screen state for a TV remote. The screen has an on-screen keypad, a list of
 * recent searches shown while the query is blank, and a result grid shown otherwise. onKey moves
 * focus within the current section or between sections, and OK on a key edits the query through
 * updateQuery. Each edit cancels the pending job, bumps a request counter and, after a delay on
 * the given scope, runs a search whose results are dropped unless its token still matches. All
 * exposed fields are Compose state with private setters, so only these methods change them.
 */
package com.zalleno.mobile.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Row-aware keypad state for TV remote navigation. */
class SearchController(
    private val store: Store,
    private val scope: CoroutineScope,
    private val screen: Screen,
    private val channels: () -> List<Title>,
    private val onDismiss: () -> Unit,
    private val onPlay: (Title) -> Unit,
    initialQuery: String = ""
) {
    /**
     * Rows differ in length (six keys, and ten in the digit row), so the column is clamped
     * whenever the row changes.
     */
    val keyboardRows = listOf(
        listOf("Q", "W", "E", "R", "T", "Y"),
        listOf("U", "I", "O", "P", "A", "S"),
        listOf("D", "F", "G", "H", "J", "K"),
        listOf("L", "Ñ", "Z", "X", "C", "V"),
        listOf("B", "N", "M", "⌫", "Espacio", "Limpiar"),
        listOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
    )

    var query by mutableStateOf(""); private set
    var results by mutableStateOf<List<Title>>(emptyList()); private set
    var status by mutableStateOf("Escribí al menos dos letras."); private set
    var loading by mutableStateOf(false); private set
    /**
     * Read from the store once here, then refreshed only after a result is played.
     */
    var recents by mutableStateOf(store.recentSearches); private set

    var section by mutableStateOf(SearchSection.KEYBOARD); private set
    var keyRow by mutableIntStateOf(0); private set
    var keyColumn by mutableIntStateOf(0); private set
    /**
     * When the query is blank this indexes the recent searches; otherwise it is a grid row.
     */
    var resultRow by mutableIntStateOf(0); private set
    var resultColumn by mutableIntStateOf(0); private set

    val scopeLabel get() = when (screen) {
        Screen.HOME -> "todo el catálogo"
        Screen.SAVED -> "Mi lista"
        Screen.CHANNEL -> "canales en vivo"
        else -> screen.label.lowercase()
    }

    private val resultItems get() = if (query.isBlank()) emptyList() else results
    private val recentItems get() = if (query.isBlank()) recents else emptyList()
    /**
     * Ceiling division, so 9 results give (9 + 3) / 4 = 3 rows; an empty grid still counts as one
     * row.
     */
    private val gridRows get() = ((resultItems.size + GRID_COLUMNS - 1) / GRID_COLUMNS).coerceAtLeast(1)

    private var job: Job? = null
    /**
     * Generation counter: a search compares the value it captured against this to tell whether it
     * is still current.
     */
    private var request = 0

    init {
        if (initialQuery.isNotBlank()) updateQuery(initialQuery)
    }

    /** Returns false for keys this controller does not handle. */
    fun onKey(key: TvKey): Boolean {
        if (section == SearchSection.KEYBOARD) {
            when (key) {
                TvKey.UP, TvKey.DOWN -> {
                    // Moving up from the digit row at column 9 lands on the row above at column 5,
                    // its last key.
                    keyRow = (keyRow + if (key == TvKey.UP) -1 else 1).coerceIn(keyboardRows.indices)
                    val max = keyboardRows[keyRow].lastIndex
                    keyColumn = keyColumn.coerceAtMost(max)
                }
                TvKey.LEFT -> {
                    // Left from the first column leaves the screen through onDismiss instead of
                    // wrapping.
                    if (keyColumn > 0) keyColumn-- else onDismiss()
                }
                TvKey.RIGHT -> {
                    // Past the last key, focus moves to results only if there is something to land
                    // on.
                    if (keyColumn < keyboardRows[keyRow].lastIndex) keyColumn++
                    else if (hasResultTargets()) enterResults()
                }
                TvKey.OK -> press(keyboardRows[keyRow][keyColumn])
                else -> return false
            }
            return true
        }

        when (key) {
            // Leaving the results keeps the cursor values, but enterResults resets them to zero on
            // the way back in.
            TvKey.UP -> if (resultRow > 0) resultRow-- else section = SearchSection.KEYBOARD
            TvKey.DOWN -> {
                // With a blank query each recent search is its own row; otherwise the column is
                // clamped to the width of the new row.
                if (query.isBlank() && resultRow < recentItems.lastIndex) resultRow++
                else if (resultRow < gridRows - 1) {
                    resultRow++
                    resultColumn = resultColumn.coerceAtMost(columnsInRow() - 1)
                }
            }
            TvKey.LEFT -> if (resultColumn > 0) resultColumn-- else section = SearchSection.KEYBOARD
            TvKey.RIGHT -> resultColumn = (resultColumn + 1).coerceAtMost(columnsInRow() - 1)
            TvKey.OK -> activateResult()
            else -> return false
        }
        return true
    }

    fun close() {
        // Bumping the counter also discards a search that is already past its delay.
        job?.cancel(); request++
    }

    private fun hasResultTargets() =
        if (query.isBlank()) recentItems.isNotEmpty() else resultItems.isNotEmpty()

    private fun enterResults() {
        section = SearchSection.RESULTS
        resultRow = 0
        resultColumn = 0
    }

    private fun columnsInRow() =
        if (query.isBlank()) 1
        else (resultItems.size - resultRow * GRID_COLUMNS).coerceAtMost(GRID_COLUMNS).coerceAtLeast(1)

    private fun activateResult() {
        if (query.isBlank()) {
            recentItems.getOrNull(resultRow)?.let {
                // Picking a recent search reruns it and returns focus to the keypad.
                updateQuery(it)
                section = SearchSection.KEYBOARD
            }
        } else {
            // Row 1, column 2 maps to index 1 * 4 + 2 = 6.
            val title = resultItems.getOrNull(resultRow * GRID_COLUMNS + resultColumn) ?: return
            // The query is saved as a recent search only when a title is actually played.
            store.addRecentSearch(query)
            recents = store.recentSearches
            onPlay(title)
        }
    }

    private fun press(label: String) {
        when (label) {
            "⌫" -> updateQuery(query.dropLast(1))
            "Espacio" -> updateQuery("$query ")
            "Limpiar" -> updateQuery("")
            else -> updateQuery(query + label)
        }
    }

    private fun updateQuery(next: String) {
        // The query is capped at 40 characters, and the cursors reset because the result list is
        // about to change.
        query = next.take(40)
        resultRow = 0; resultColumn = 0
        job?.cancel(); request++
        val token = request
        results = emptyList()
        // Trimmed text shorter than two characters never starts a search, and old results stay
        // cleared.
        if (query.trim().length < 2) {
            loading = false
            status = "Escribí al menos dos letras."
            return
        }
        status = "Buscando…"; loading = true
        val expected = query
        // Debounce typing before hitting the network
        job = scope.launch {
            // Each keystroke cancels the previous job, so only a pause of 380 ms reaches the
            // network.
            delay(380L)
            runSearch(expected, token)
        }
    }

    private suspend fun runSearch(text: String, token: Int) {
        val clean = text.trim()
        val found = runCatching {
            when {
                // The screen picks the source: saved titles only, live channels only, one remote
                // kind plus local matches, or everything.
                screen == Screen.SAVED -> localMatches(clean)
                screen == Screen.CHANNEL -> channels().filter { it.name.contains(clean, true) }
                screen.kind != null -> Api.search(screen.kind!!, clean, limit = 24) + localMatches(clean)
                else -> searchAll(clean)
            }
        }
        // A newer query has superseded this one
        if (token != request) return
        // distinctBy keeps the first copy of each key, so remote hits win over local ones on kind
        // screens.
        results = found.getOrDefault(emptyList()).distinctBy { it.key }.take(24)
        loading = false
        status = when {
            found.isFailure -> "No se pudo buscar. Revisá la conexión e intentá de nuevo."
            results.isEmpty() -> "Sin resultados para “$clean”."
            else -> ""
        }
    }

    /**
     * The four kinds are searched in parallel, and a failure in one kind becomes an empty list so
     * the rest still show. Results are ordered local, then remote, then channels, capped at 40
     * before runSearch trims to 24.
     */
    private suspend fun searchAll(clean: String): List<Title> = coroutineScope {
        val remote = listOf(Kind.MOVIE, Kind.TV, Kind.ANIME, Kind.NOVEL).map { kind ->
            async { runCatching { Api.search(kind, clean, limit = 8) }.getOrDefault(emptyList()) }
        }.awaitAll().flatten()
        (localMatches(clean) + remote + channels().filter { it.name.contains(clean, true) }).take(40)
    }

    private fun localMatches(clean: String) =
        (if (screen == Screen.SAVED) store.favorites else store.favorites + store.history)
            .filter { (screen.kind == null || it.kind == screen.kind) && it.name.contains(clean, true) }

    companion object {
        /**
         * This width drives the row count, the column clamping and the index math in
         * activateResult.
         */
        const val GRID_COLUMNS = 4
    }
}
