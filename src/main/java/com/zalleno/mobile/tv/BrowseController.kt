/*
 * Drives the TV browse UI as Compose state: a side rail of screens, a grid whose row 0 is a hero
 * card and whose later rows are RowModel entries, and an info pane for one title. Loaders run on
 * the supplied scope and capture a token from request, or from infoRequest for the pane. A result
 * is applied only while that token still matches, so switching screens or genres drops stale
 * responses. Remote keys enter through handleKey, which routes to the info pane, the rail, the top
 * bar or the grid in that priority. Activation ends in loadScreen, selectGenre, loadMore, showInfo
 * or the openPlayer and openSearch callbacks the host assigns.
 */
package com.zalleno.mobile.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Episode
import com.zalleno.mobile.data.Genre
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Data loading, genre cache and remote-key navigation for the TV browse screens. The focused
 * column is stored per row.
 */
internal class BrowseController(
    internal val store: Store,
    private val scope: CoroutineScope,
) {
    /**
     * Order of the side rail; railIndex indexes this list, and loadScreen resyncs it with indexOf,
     * falling back to 0 for a screen not listed.
     */
    val rail = listOf(Screen.HOME, Screen.MOVIE, Screen.TV, Screen.ANIME, Screen.NOVEL, Screen.CHANNEL, Screen.SAVED)
    var screen by mutableStateOf(Screen.HOME); private set
    /**
     * Content rows below the hero: grid row r maps to rows[r - 1], so rowIndex runs from 0 to
     * rows.size.
     */
    var rows by mutableStateOf<List<RowModel>>(emptyList()); internal set
    // Hero title shown on row 0.
    var featured by mutableStateOf<Title?>(null); internal set
    var featuredGenres by mutableStateOf<List<String>>(emptyList()); internal set

    /**
     * status holds a user-facing message and is empty when there is nothing to report; loading is
     * set by loadScreen and selectGenre.
     */
    var status by mutableStateOf(""); internal set; var loading by mutableStateOf(false); internal set
    /**
     * Bumped on every toggleFavorite so that observers of this counter recompose, since the
     * favorites themselves live in store.
     */
    var favoritesVersion by mutableIntStateOf(0); private set
    var loadingMore by mutableStateOf(false); internal set

    var railFocused by mutableStateOf(false); private set
    var railIndex by mutableIntStateOf(0); private set
    var topFocused by mutableStateOf(false); private set
    var rowIndex by mutableIntStateOf(0); private set
    /**
     * Remembered column per grid row, so moving up and down returns to where each row was left; a
     * missing entry means column 0.
     */
    private val columns = mutableStateMapOf<Int, Int>()
    val currentColumn: Int get() = columns[rowIndex] ?: 0
    /**
     * Clamps to the row's last focusable column. For example, a row of 8 items with hasMore
     * accepts 0..8, and column 8 is the extra load-more card.
     */
    internal fun setColumn(value: Int) { columns[rowIndex] = value.coerceIn(0, maxColumn(rowIndex)) }

    var info by mutableStateOf<InfoState?>(null); internal set
    var infoColumn by mutableIntStateOf(0); private set
    var infoZone by mutableStateOf(InfoZone.ACTIONS); private set
    var infoSeason by mutableIntStateOf(0); internal set; var infoEpisode by mutableIntStateOf(0); internal set

    var openPlayer: (Title, Episode?) -> Unit = { _, _ -> }
    var openSearch: () -> Unit = {}

    /**
     * Generation counter for screen and catalog loads: loadScreen and selectGenre bump it, and
     * async work compares its captured token before writing state.
     */
    internal var request = 0
    // Generation of the info pane alone: every open and close bumps it.
    internal var infoRequest = 0
    internal var catalogPage = 0; internal var catalogPages = 1
    internal var genre: String? = null; internal var allGenres = false
    private var genres: List<Genre> = emptyList()
    /**
     * Genre slugs that lead orderedGenres in this order, when the API returns them.
     */
    private val preferredGenres = listOf("accion", "comedia", "drama", "suspense", "terror", "ciencia-ficcion", "animacion", "romance")

    /**
     * Embed of the history entry whose key matches the title in the info pane, or null when no
     * pane is open or that title has no history entry.
     */
    val infoWatchedEmbed: String? get() {
        val state = info ?: return null
        return store.history.firstOrNull { it.key == state.title.key }?.embed
    }

    /** Preferred genres first, then the rest of the genres. */
    internal val orderedGenres: List<Genre> get() {
        // Slugs missing from genres are dropped, so preferred keeps this list's order but holds
        // only genres the API returned.
        val preferred = preferredGenres.mapNotNull { slug -> genres.firstOrNull { it.slug == slug } }
        // The remainder is sorted by label. If the API returns Western, Drama and Anime with slugs
        // western, drama and anime, the result is Drama, Anime, Western.
        return preferred + genres.filter { g -> preferred.none { it.slug == g.slug } }.sortedBy { it.label }
    }

    /** Ver todos reveals every discovered genre in place. */
    internal fun genreChips(ordered: List<Genre>): List<String> {
        if (ordered.isEmpty()) return emptyList()
        val labels = ordered.map { it.label }
        return if (allGenres || labels.size <= COLLAPSED_GENRE_CHIPS) listOf("Todos") + labels
        else listOf("Todos") + labels.take(COLLAPSED_GENRE_CHIPS) + "Ver todos"
    }

    private fun maxColumn(row: Int): Int {
        // The hero row has three buttons: 0 plays or opens info, 1 toggles the favorite, and 2
        // opens info.
        if (row == 0) return 2
        val model = rows.getOrNull(row - 1) ?: return 0
        // A chip row is bounded by its chips; any other row by its items plus one load-more card
        // when hasMore. Empty or missing rows give 0.
        return model.chips?.lastIndex?.coerceAtLeast(0) ?: (model.items.size + (if (model.hasMore) 1 else 0) - 1).coerceAtLeast(0)
    }
    /**
     * The row index clamps to 0..rows.size. The remembered column is then re-clamped, because the
     * target row may have shrunk since focus left it.
     */
    private fun moveRow(delta: Int) { rowIndex = (rowIndex + delta).coerceIn(0, rows.size); setColumn(columns[rowIndex] ?: 0) }

    fun selectRail(index: Int) {
        railIndex = index.coerceIn(0, rail.lastIndex)
        val target = rail[railIndex]
        // Choosing the screen already shown just returns focus to the grid.
        if (target != screen) loadScreen(target) else railFocused = false
    }

    fun loadScreen(target: Screen) {
        // Reentering the current screen while it is loading or already filled only leaves the
        // rail; an empty, idle screen is reloaded.
        if (target == screen && (loading || rows.isNotEmpty())) { railFocused = false; return }
        // Bumping request here invalidates every loader started for the previous screen.
        val token = ++request
        screen = target; railIndex = rail.indexOf(target).coerceAtLeast(0); railFocused = false; topFocused = false
        rowIndex = 0; columns.clear(); featured = null; featuredGenres = emptyList(); rows = emptyList()
        status = ""; loading = true; catalogPage = 0; catalogPages = 1; genre = null; allGenres = false
        // A page still loading for the old screen is dropped by the token, so it must not leave the
        // "Cargar más" card stuck on "Cargando".
        loadingMore = false
        when (target) {
            Screen.HOME -> loadHome(token)
            Screen.SAVED -> loadSaved(token)
            // The channel screen has no rows to load here.
            Screen.CHANNEL -> { loading = false; status = "" }
            else -> loadCatalog(token, target.kind ?: Kind.MOVIE)
        }
    }

    // Home: the continue row, then rails for three random genres and three random recent years.
    private fun loadHome(token: Int) {
        scope.launch {
            if (genres.isEmpty()) ensureGenres()
            // Checked after each suspension, because the user may have switched screens in the
            // meantime.
            if (token != request) return@launch
            val genrePicks = orderedGenres.shuffled().take(3)
            val yearPicks = recentYears().shuffled().take(3)
            // coroutineScope waits for every child load started by homeRails before continuing.
            val rails = coroutineScope { homeRails(genrePicks, yearPicks, this@BrowseController) }
            if (token != request) return@launch
            // The continue row stays first; the other rails are shuffled.
            rows = buildList {
                if (store.history.isNotEmpty()) add(RowModel("history", "Continuar viendo", store.history, true))
                addAll(rails.shuffled())
            }
            // The hero is a random title from the loaded rails.
            featured = rails.flatMap { it.items }.randomOrNull()
            loading = false
            // The error message appears only when both the rails and history are empty; a partial
            // load shows no message.
            status = if (rails.isEmpty() && store.history.isEmpty()) "No se pudo cargar el catálogo. Revisá la conexión e intentá de nuevo." else ""
            // Details for the hero are fetched with the same token, so they are dropped as well if
            // the screen changes.
            featured?.let { loadFeaturedInfo(token, it) }
            setColumn(0)
        }
    }

    private fun loadSaved(token: Int) {
        val saved = store.favorites
        rows = buildList {
            if (store.history.isNotEmpty()) add(RowModel("history", "Continuar viendo", store.history, true))
            if (saved.isNotEmpty()) add(RowModel("favorites", "Guardados", saved))
        }
        // The hero falls back to the first favorite, or to null when there are none.
        featured = saved.firstOrNull(); featuredGenres = emptyList(); loading = false; status = ""; setColumn(0)
    }

    private fun loadCatalog(token: Int, kind: Kind) {
        scope.launch { loadCatalog(kind, token) }
    }

    /**
     * Kinds without a listed heading use their own label.
     */
    internal fun popularTitle(kind: Kind) = when (kind) {
        Kind.MOVIE -> "Películas populares"
        Kind.TV -> "Series populares"
        Kind.ANIME -> "Anime popular"
        Kind.NOVEL -> "Novelas populares"
        else -> kind.label
    }

    /**
     * Fetches only while genres is empty; a failed call leaves it empty, so a later call tries
     * again.
     */
    internal suspend fun ensureGenres() { if (genres.isEmpty()) genres = runCatching { Api.genres() }.getOrDefault(emptyList()) }

    /** Loads the first six genre rails in parallel, keeping those that came back. */
    internal suspend fun movieGenreRails(): List<RowModel> = coroutineScope {
        // A genre whose row comes back null is dropped, so fewer than six rails can result.
        orderedGenres.take(6).map { genre -> async { movieGenreRow(genre) } }.awaitAll().filterNotNull()
    }

    // Rails for the recent years, loaded in parallel; at most four are kept, most recent first.
    internal suspend fun yearRails(kind: Kind): List<RowModel> = coroutineScope {
        // All YEAR_LOOKBACK years are requested before trimming, so a year that returns nothing is
        // replaced by an older one.
        recentYears().map { year -> async { yearRow(year, kind) } }.awaitAll().filterNotNull().take(MAX_YEAR_RAILS)
    }

    private fun recentYears(count: Int = YEAR_LOOKBACK): List<String> {
        val current = Calendar.getInstance().get(Calendar.YEAR)
        // For current year Y and count 5, this yields Y, Y-1, Y-2, Y-3 and Y-4 as strings.
        return (0 until count).map { (current - it).toString() }
    }

    /**
     * Picks a page in 1..max, for example 1..7 for max 7; a max of 1, 0 or less gives 1.
     */
    internal fun randomPage(max: Int) = if (max <= 1) 1 else (1..max).random()

    internal fun loadFeaturedInfo(token: Int, title: Title) {
        // Channels have no details to fetch.
        if (title.kind == Kind.CHANNEL) return
        scope.launch { loadFeaturedInfoRows(token, title) }
    }

    fun loadMore(row: Int) {
        // row is the grid index, so the model is rows[row - 1].
        val model = rows.getOrNull(row - 1) ?: return
        // loadingMore allows only one page request at a time.
        if (!model.hasMore || loadingMore) return
        // Screens whose kind is null do not page.
        val kind = screen.kind ?: return
        loadingMore = true
        // The current request is captured without bumping it, so the page is dropped if the screen
        // or genre changes before it arrives.
        val token = request
        scope.launch { loadMorePage(token, this@BrowseController, kind, model) }
    }

    private fun selectGenre(label: String) {
        if (label == "Ver todos") {
            allGenres = true
            val chips = genreChips(orderedGenres)
            rows = rows.map { if (it.chips != null) it.copy(chips = chips) else it }
            return
        }
        genre = if (label == "Todos") null else orderedGenres.firstOrNull { it.label == label }?.slug
        // A new token makes any pending load stale, and focus moves to the first row under the
        // hero.
        val token = ++request; loading = true; rowIndex = 1
        loadingMore = false
        loadCatalog(token, screen.kind ?: Kind.MOVIE)
    }

    fun isFavorite(title: Title) = store.isFavorite(title)
    fun toggleFavorite(title: Title) {
        store.toggleFavorite(title); favoritesVersion += 1
        // The Saved screen is rebuilt so that a removed favorite disappears at once.
        if (screen == Screen.SAVED) loadSaved(request)
        if (screen == Screen.HOME || screen == Screen.SAVED) refreshHistoryRow()
    }

    /** Keeps the continue row in sync with store.history. */
    fun refreshHistoryRow() {
        val model = RowModel("history", "Continuar viendo", store.history, true)
        rows = when {
            // Drops the row when history is empty, replaces it in place when it exists, and
            // otherwise puts it first.
            store.history.isEmpty() -> rows.filterNot { it.key == "history" }
            rows.any { it.key == "history" } -> rows.map { if (it.key == "history") model else it }
            else -> listOf(model) + rows
        }
        // A hero left empty takes the first history entry.
        if (featured == null && store.history.isNotEmpty()) { featured = store.history.firstOrNull(); featuredGenres = emptyList() }
    }

    fun showInfo(title: Title) {
        // Each open gets a new infoRequest, so details from an earlier open stop matching.
        val token = ++infoRequest
        // The cursor resets to the play button in the actions zone, on the first season and
        // episode.
        info = InfoState(title, loading = true); infoColumn = 0; infoZone = InfoZone.ACTIONS; infoSeason = 0; infoEpisode = 0
        // Channels show the pane at once, without a details load.
        if (title.kind == Kind.CHANNEL) { info = InfoState(title, loading = false); return }
        scope.launch { showInfoDetails(token, this@BrowseController, title) }
    }
    /**
     * Bumping infoRequest also makes the token of any pending details load stale.
     */
    fun closeInfo() { info = null; infoRequest++ }

    fun focusTopBar() { topFocused = true; railFocused = false }
    fun focusRail() { railFocused = true; topFocused = false }
    /**
     * Back unwinds in order: info pane, rail focus, top bar focus, then a non-home screen to home.
     * On idle home it returns false, leaving the key to the caller.
     */
    fun onBack(): Boolean = when {
        info != null -> { closeInfo(); true }
        railFocused -> { railFocused = false; true }
        topFocused -> { topFocused = false; true }
        screen != Screen.HOME -> { loadScreen(Screen.HOME); true }
        else -> false
    }

    fun handleInfoKey(key: TvKey): Boolean {
        val info = this.info ?: return false
        val seasons = info.seasons
        // Without seasons only the two action buttons exist (0 plays, 1 toggles the favorite), and
        // UP and DOWN are not consumed.
        if (seasons.isEmpty()) {
            when (key) {
                TvKey.LEFT -> infoColumn = (infoColumn - 1).coerceAtLeast(0)
                TvKey.RIGHT -> infoColumn = (infoColumn + 1).coerceAtMost(1)
                TvKey.OK -> if (infoColumn == 0) playInfoSelection() else toggleFavorite(info.title)
                else -> return false
            }
            return true
        }
        // infoSeason is clamped for this read, so an out-of-range index still picks a valid
        // season.
        val seasonValue = seasons[infoSeason.coerceIn(0, seasons.lastIndex)]
        val episodes = info.episodesOf(seasonValue)
        when (infoZone) {
            InfoZone.ACTIONS -> when (key) {
                TvKey.LEFT -> infoColumn = (infoColumn - 1).coerceAtLeast(0)
                TvKey.RIGHT -> infoColumn = (infoColumn + 1).coerceAtMost(1)
                TvKey.OK -> if (infoColumn == 0) playInfoSelection() else toggleFavorite(info.title)
                TvKey.DOWN -> infoZone = InfoZone.SEASONS
                else -> return false
            }
            InfoZone.SEASONS -> when (key) {
                // Changing season resets the episode to the first one.
                TvKey.LEFT -> { infoSeason = (infoSeason - 1).coerceAtLeast(0); infoEpisode = 0 }
                TvKey.RIGHT -> { infoSeason = (infoSeason + 1).coerceAtMost(seasons.lastIndex); infoEpisode = 0 }
                TvKey.OK, TvKey.DOWN -> infoZone = InfoZone.EPISODES
                TvKey.UP -> infoZone = InfoZone.ACTIONS
                else -> return false
            }
            InfoZone.EPISODES -> when (key) {
                TvKey.LEFT -> infoEpisode = (infoEpisode - 1).coerceAtLeast(0)
                // Clamps to the last episode, or to 0 when the season has none.
                TvKey.RIGHT -> infoEpisode = (infoEpisode + 1).coerceAtMost((episodes.size - 1).coerceAtLeast(0))
                TvKey.OK -> playInfoSelection()
                // DOWN from the episodes wraps back to the actions.
                TvKey.DOWN -> infoZone = InfoZone.ACTIONS
                TvKey.UP -> infoZone = InfoZone.SEASONS
                else -> return false
            }
        }
        return true
    }
    private fun playInfoSelection() {
        // Nothing is played while the info is still loading.
        val info = this.info ?: return
        if (info.loading) return
        // episode is null when there are no seasons or the indexes do not resolve; the title is
        // then opened with no episode.
        val episode = info.seasons.getOrNull(infoSeason)?.let { info.episodesOf(it).getOrNull(infoEpisode) }
        // The pane closes before the player opens.
        closeInfo(); openPlayer(info.title, episode)
    }

    fun handleKey(key: TvKey): Boolean {
        if (info != null) return handleInfoKey(key)
        // On the rail, UP and DOWN move railIndex only, while RIGHT or OK loads the selected
        // screen.
        if (railFocused) { when (key) { TvKey.RIGHT, TvKey.OK -> selectRail(railIndex); TvKey.DOWN -> railIndex = (railIndex + 1).coerceAtMost(rail.lastIndex); TvKey.UP -> railIndex = (railIndex - 1).coerceAtLeast(0); else -> return false }; return true }
        // From the top bar, LEFT goes to the rail, OK opens search and DOWN returns to the grid;
        // UP is swallowed.
        if (topFocused) { when (key) { TvKey.LEFT -> railFocused = true; TvKey.OK -> openSearch(); TvKey.DOWN -> topFocused = false; TvKey.UP -> Unit; else -> return false }; return true }
        when (key) {
            // LEFT from the first column leaves the grid for the rail.
            TvKey.LEFT -> if (currentColumn > 0) setColumn(currentColumn - 1) else railFocused = true
            TvKey.RIGHT -> setColumn(currentColumn + 1)
            TvKey.OK -> activate()
            // DOWN stops at the last row, and UP from the hero moves to the top bar.
            TvKey.DOWN -> if (rowIndex < rows.size) moveRow(1)
            TvKey.UP -> if (rowIndex > 0) moveRow(-1) else topFocused = true
            TvKey.MENU -> openFocusedInfo()
            else -> return false
        }
        return true
    }
    private fun activate() {
        val column = currentColumn
        if (rowIndex == 0) {
            val title = featured ?: return
            // Hero buttons: 0 opens info for episodic titles and plays others directly, 1 toggles
            // the favorite, and 2 opens info.
            when (column) { 0 -> if (title.kind.episodic) showInfo(title) else openPlayer(title, null); 1 -> toggleFavorite(title); else -> showInfo(title) }
            return
        }
        val model = rows.getOrNull(rowIndex - 1) ?: return
        // In a chip row the focused column selects a chip label; an out-of-range column does
        // nothing.
        model.chips?.let { selectGenre(it.getOrNull(column) ?: return); return }
        // A column past the last item is the load-more card.
        if (column >= model.items.size) { loadMore(rowIndex); return }
        val title = model.items[column]
        if (title.kind.episodic) showInfo(title) else openPlayer(title, null)
    }
    private fun openFocusedInfo() {
        // A column past the row's items, such as the load-more card, yields no title; channels are
        // skipped too.
        val title = if (rowIndex == 0) featured else rows.getOrNull(rowIndex - 1)?.items?.getOrNull(currentColumn)
        if (title != null && title.kind != Kind.CHANNEL) showInfo(title)
    }

    internal companion object {
        const val MIN_RAIL_ITEMS = 6
        /**
         * Cap on the year rails kept by yearRails.
         */
        const val MAX_YEAR_RAILS = 4
        /**
         * Number of years recentYears covers by default, counting the current one.
         */
        const val YEAR_LOOKBACK = 5
        const val COLLAPSED_GENRE_CHIPS = 10
    }
}
