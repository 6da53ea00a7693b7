package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zalleno.mobile.data.Episode
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.Title
import kotlinx.coroutines.launch

/**
 * The whole Rocoflex TV app: browse screen with its rails, the full-screen player
 * overlay, the search overlay and the channel screen. Driven directly by the
 * Activity's D-pad/back ([TvKeyRouter]) — there's no shared Compose focus tree;
 * the controllers track focus themselves. Rendered under [RocoTheme].
 */
@Composable
fun RocoflexApp(
    store: Store,
    serverBase: String,
    /** A positive value refreshes the home history row. */
    reload: Int = 0,
    /** When not blank, search opens prefilled with this query on start. */
    initialSearch: String = "",
    /** Asked before a player is built; playback only starts when it returns true. */
    checkAccess: suspend () -> Boolean = { true },
) {
    RocoTheme {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val browse = remember { BrowseController(store, scope) }
    val channels = remember { ChannelsController(scope) }
    var search by remember { mutableStateOf<SearchController?>(null) }
    var player by remember { mutableStateOf<PlayerController?>(null) }
    // True while checkAccess runs, so a second press can't open a second player;
    // keys are swallowed meanwhile.
    var openingPlayer by remember { mutableStateOf(false) }

    fun openPlayer(title: Title, episode: Episode? = null) {
        if (player == null && !openingPlayer) {
            openingPlayer = true
            scope.launch {
                try {
                    if (checkAccess()) {
                        player = PlayerController(context, store, serverBase, title, episode, checkAccess) {
                            // Clearing player here also triggers the DisposableEffect below, which
                            // disposes this controller.
                            player = null
                            browse.refreshHistoryRow() // each finished/backed-out title is a fresh history entry
                        }
                    }
                } finally {
                    // Runs whether checkAccess returns false, throws or is cancelled, so a refused
                    // or failed open never leaves every key swallowed.
                    openingPlayer = false
                }
            }
        }
    }

    fun openSearch(initialQuery: String = "") {
        if (search == null && player == null) {
            val screen = browse.screen // preserve the screen we search from
            search = SearchController(
                store = store, scope = scope, screen = screen,
                channels = { channels.channels },
                onDismiss = { search?.close(); search = null },
                onPlay = { title ->
                    if (title.kind.episodic) {
                        // Series/anime: a search hit opens the info overlay (season/episode
                        // picker) rather than jumping straight into an episode.
                        search?.close(); search = null
                        browse.showInfo(title)
                    }
                    else openPlayer(title)
                },
                initialQuery = initialQuery,
            )
        }
    }

    // Wire cross-controller links: Channels needs to move focus to the rail/top and
    // open a channel's player.
    browse.openPlayer = { title, episode -> openPlayer(title, episode) }
    // Reassigned on every recomposition, so the links always call the current openPlayer and
    // openSearch.
    browse.openSearch = { openSearch() }
    channels.onRail = { browse.focusRail() }
    channels.onTop = { browse.focusTopBar() }
    channels.onPlay = { title -> openPlayer(title) }

    // Initial home load; a non-blank initialSearch opens the search overlay on top
    // of the home screen.
    LaunchedEffect(Unit) {
        // Loads home only when no rows exist yet.
        if (browse.rows.isEmpty()) browse.loadScreen(Screen.HOME)
        if (initialSearch.isNotBlank()) openSearch(initialSearch)
    }
    // Refresh the home screen's history row whenever reload is bumped.
    LaunchedEffect(reload) { if (reload > 0) browse.refreshHistoryRow() }

    DisposableEffect(Unit) {
        // Keys go to the topmost layer: player, then a pending player open, then
        // search, then the channel grid or the browse screen.
        TvKeyRouter.handler = handler@{ key ->
            player?.let { active ->
                if (key == TvKey.BACK) {
                    // handleBack returning false means the player had nothing of its own to
                    // unwind, so back closes it.
                    if (!active.handleBack()) active.close()
                    return@handler true
                }
                return@handler active.handleKey(key)
            }
            if (openingPlayer) return@handler true
            search?.let { active ->
                if (key == TvKey.BACK) {
                    // Close the controller before dropping the reference, matching onClose.
                    active.close(); search = null
                    return@handler true
                }
                return@handler active.onKey(key)
            }
            // The channel grid gets keys only while neither the rail nor the top bar holds focus;
            // otherwise browse handles them even on the channel screen.
            if (browse.screen == Screen.CHANNEL && !browse.railFocused && !browse.topFocused) {
                if (key == TvKey.BACK) browse.onBack() else channels.handleKey(key)
            } else {
                if (key == TvKey.BACK) browse.onBack() else browse.handleKey(key)
            }
        }
        // Drop the handler so keys stop reaching controllers from a composition that has left.
        onDispose { TvKeyRouter.handler = null }
    }
    // Release a player once it's replaced or the composition leaves while it's
    // still up. `player` is a composition read so the effect observes it changing.
    DisposableEffect(player) {
        // Capture the player now, so onDispose releases the instance this effect was keyed on
        // rather than whatever replaced it.
        val active = player
        onDispose { active?.dispose() }
    }

    // Draw order mirrors key priority: player above search above browse.
    Box(Modifier.fillMaxSize().background(Roco.base), contentAlignment = Alignment.TopStart) {
        BrowseScreen(browse, channels)
        search?.let { SearchOverlay(it) }
        player?.let { PlayerOverlay(it) }
    }
    }
}
