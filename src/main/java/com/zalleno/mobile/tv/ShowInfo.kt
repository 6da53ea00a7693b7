package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Detail
import com.zalleno.mobile.data.StreamLink
import com.zalleno.mobile.data.Title

/** Loads the title's full [Detail] and fills the info state, unless a newer
 *  info request has replaced this one. */
internal suspend fun showInfoDetails(token: Int, controller: BrowseController, title: Title) {
    // `return` inside the inline runCatching leaves showInfoDetails, so a title without an id
    // changes no state.
    val detail = runCatching { Api.detail(title.kind, title.id ?: return) }.getOrNull()
    if (token != controller.infoRequest) return
    val state =
        InfoState(title = title, genres = detail?.genres.orEmpty(), detail = detail, loading = false)
    controller.info = state
    // Preselect the episode last played from history, else the first playable one.
    detail?.let {
        val playing =
            StreamLink.pathOf(
                controller.store.history
                    .firstOrNull { h -> h.key == title.key }
                    ?.embed
            )
        // History and episodes are matched by path only, so differing full embed strings can still
        // match.
        val target = playing?.let { p -> it.episodes.firstOrNull { e -> StreamLink.pathOf(e.embed) == p } }
            ?: it.episodes.firstOrNull { e -> e.embed != null }
        target?.let { episode ->
            controller.infoSeason = state.seasons.indexOf(episode.season).coerceAtLeast(0)
            controller.infoEpisode =
                state.episodesOf(episode.season).indexOfFirst { it.embed == episode.embed }.coerceAtLeast(0)
        }
    }
}
