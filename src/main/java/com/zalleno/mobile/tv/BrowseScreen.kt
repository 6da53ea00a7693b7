/*
 * Draws the TV browse interface in Compose from state held by a BrowseController and a
 * ChannelsController. BrowseScreen chooses between the channel pane and the title rows by the
 * current screen, and lays the info panel over both whenever an info state is open. Focus is not
 * handled here. Each piece compares the controller's rail and top-bar flags, row index, column and
 * info zone with its own position to decide what to highlight. LaunchedEffects keyed on those
 * values animate the lazy lists so the highlighted item stays in view. Every size goes through
 * LocalMetrics so the layout scales.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.zalleno.mobile.data.Episode
import com.zalleno.mobile.data.Title

// The browse screen: the rail, the top bar, the channel pane or the rows, the status text, and
// the info panel over everything while a title's info is open.
@Composable
internal fun BrowseScreen(controller: BrowseController, channels: ChannelsController) {
    val m = LocalMetrics.current
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            // The rail gets the current screen, its own focus flag and index, the rail entries,
            // and selectRail as its selection callback.
            NavigationRail(controller.screen, controller.railFocused, controller.railIndex, controller::selectRail, controller.rail)
            // The rail keeps its natural width and this column takes all the remaining width
            // through weight(1f).
            Column(Modifier.weight(1f).fillMaxHeight()) {
                TopBar(controller.screen.label, controller.screen.subtitle, "Buscar", controller.topFocused) { controller.openSearch() }
                // A blank status adds no Text at all, so it takes no vertical space above the
                // content.
                if (controller.status.isNotBlank()) {
                    Text(controller.status, color = Roco.quiet, fontSize = m.sp(13), modifier = Modifier.padding(horizontal = m.dp(56)))
                }
                // Only the CHANNEL screen swaps the whole content area for the channel pane; every
                // other screen shows the hero and rows.
                if (controller.screen == Screen.CHANNEL) ChannelsPane(controller, channels) else BrowseContent(controller)
            }
        }
        // Because it is the last child of the outer Box, the panel draws over the rail, the top
        // bar and the content while an info state is set.
        controller.info?.let { InfoPanel(controller, it) }
    }
}

// Builds the browse content: a lazy column with the hero block, one block per row, and an
// empty state, and it scrolls the list when the focus or the row index changes.
@Composable
private fun BrowseContent(controller: BrowseController) {
    val metrics = LocalMetrics.current
    val listState = rememberLazyListState()
    // Content counts as focused only when neither the rail nor the top bar holds focus, and every
    // row and hero-button highlight below requires it.
    val contentFocused = !controller.railFocused && !controller.topFocused

    // Keep the focused row scrolled into view; scroll failures are ignored.
    LaunchedEffect(controller.rowIndex, controller.railFocused, controller.topFocused) {
        // When focus moves to the rail or the top bar, the list returns to item 0, the hero, so
        // the top of the screen is visible.
        if (controller.railFocused || controller.topFocused) {
            runCatching { listState.animateScrollToItem(0) }
        } else {
            runCatching {
                // rowIndex maps straight to a list index because the hero is item 0. For example,
                // rowIndex 0 is the hero and rowIndex 3 is rows[2], which sits at list item 3. A
                // negative index is clamped to 0.
                val index = (controller.rowIndex).coerceAtLeast(0)
                listState.animateScrollToItem(index)
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = metrics.dp(60)),
    ) {
        // The fixed keys ("hero", "row-<key>", "empty") let the lazy list keep each item's state
        // when rows before it are added or removed.
        item(key = "hero") { HeroBlock(controller) }

        // Row items start after the hero item, so row N is list item N + 1.
        controller.rows.forEachIndexed { index, model ->
            item(key = "row-${model.key}") {
                // For example, rows[0] is focused when rowIndex is 1. An unfocused row gets column
                // -1, which turns off both its scroll effect and its item highlight in RowBlock.
                val focused = contentFocused && controller.rowIndex == index + 1
                // loadingMore is one shared flag passed to every row, but only a row with hasMore
                // shows it, on its MoreCard.
                RowBlock(model, focused = focused, column = if (focused) controller.currentColumn else -1, loadingMore = controller.loadingMore)
            }
        }

        // The empty state appears only once loading has finished with no rows. While rows are
        // still loading, the hero shows "Cargando…" instead.
        if (!controller.loading && controller.rows.isEmpty()) {
            item(key = "empty") {
                // The saved-list screen gets its own empty message; every other screen gets a
                // generic one.
                EmptyState(
                    title = if (controller.screen == Screen.SAVED) "Tu lista está vacía" else "Sin títulos",
                    detail = if (controller.screen == Screen.SAVED) "Agregá películas o series con “Mi lista”." else "Probá de nuevo en unos segundos.",
                )
            }
        }
    }
}

// The RowBlock composable lays out a row of chips or cards and scrolls the focused item into view.
@Composable
private fun RowBlock(
    model: RowModel,
    focused: Boolean,
    column: Int,
    loadingMore: Boolean,
) {
    val metrics = LocalMetrics.current

    // Only item rows show a count; chip rows pass null.
    SectionHeader(title = model.title, count = if (model.chips == null) model.items.size else null)
    // Each row keeps its own horizontal scroll state, remembered inside that row's list item.
    val state = rememberLazyListState()

    val chips = model.chips
    // A row with chips is drawn only as chips: its items are ignored and the function returns
    // after the chip row.
    if (chips != null) {
        LaunchedEffect(column, focused) {
            if (focused && column >= 0) {
                // The scroll target is one before the focused column so the previous chip stays
                // visible. For example, column 5 scrolls item 4 to the start, and column 0 clamps
                // to 0.
                runCatching { state.animateScrollToItem((column - 1).coerceAtLeast(0)) }
            }
        }
        LazyRow(
            state = state,
            contentPadding = PaddingValues(horizontal = metrics.dp(56)),
        ) {
            // selected marks the row's chosen chip, while active marks the focus cursor, so a chip
            // can be either, both or neither.
            itemsIndexed(chips) { index, chip ->
                Chip(chip, selected = chip == model.selectedChip, active = focused && column == index)
            }
        }
        return
    }

    // An item row with no items still shows its header from above, with a count of 0, but no
    // cards.
    if (model.items.isEmpty()) return

    // Wide rows use 292-unit cards and other rows use 166-unit cards; MoreCard reuses the same
    // width.
    val itemWidth = metrics.dp(if (model.wide) 292 else 166)
    LaunchedEffect(column, focused) {
        if (focused && column >= 0) {
            // This uses the same one-before offset as the chip row, so the previous card stays
            // visible beside the focused one.
            runCatching { state.animateScrollToItem((column - 1).coerceAtLeast(0)) }
        }
    }
    LazyRow(
        state = state,
        contentPadding = PaddingValues(horizontal = metrics.dp(56)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(14)),
    ) {
        val items = model.items
        itemsIndexed(items) { index, item ->
            val isFocused = focused && column == index
            PosterCard(item, itemWidth, isFocused, wide = model.wide)
        }
        // The more card sits right after the last item, at column items.size. For example, with 20
        // items, column 20 highlights it.
        if (model.hasMore) {
            item(key = "more") {
                MoreCard(width = itemWidth, focused = focused && column == model.items.size, loading = loadingMore)
            }
        }
    }
}

// ─── Hero featured block ───────────────────────────────────

@Composable
private fun HeroBlock(controller: BrowseController) {
    val m = LocalMetrics.current
    // With no featured title, a placeholder of the full hero height shows while loading, and
    // nothing shows otherwise. The return ends the composable early in both cases.
    val f = controller.featured ?: run {
        if (controller.loading) Box(Modifier.fillMaxWidth().height(m.dp(316)), contentAlignment = Alignment.Center) {
            Text("Cargando…", fontSize = m.sp(14), color = Roco.quiet)
        }
        return
    }

    val contentFocused = !controller.railFocused && !controller.topFocused
    // The hero buttons use the shared column index: 0 is play, 1 is my list and 2 is more info,
    // and each lights only while rowIndex is 0.
    val buttonIndex = controller.currentColumn
    controller.favoritesVersion   // dependencia para recomposición
    // fav picks the label of the second button, with "✓ En mi lista" when the title is already
    // saved.
    val fav = controller.isFavorite(f)

    // Geometría del bloque, escalada con metrics
    val heroH    = m.dp(316)
    val miniLeft = m.dp(56)
    val miniW    = m.dp(176)
    val miniH    = m.dp(264)
    // The text starts after the thumbnail. The thumbnail begins at 56 and is 176 wide, so it ends
    // at 232, which leaves a 32-unit gap before the text at 264.
    val textLeft = m.dp(264)
    val rightMax = m.dp(56)
    val glowSize = m.dp(300)
    val glowLeft = m.dp(18)

    // Children draw in order, so the glow sits underneath and the thumbnail, declared last, draws
    // above the glow and the text block.
    Box(Modifier.fillMaxWidth().height(heroH)) {
        // ── Glow violeta tras la miniatura ──
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = glowLeft)
                .size(glowSize)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color(0x557C3AED),
                            Color(0x1F22D3EE),
                            Color.Transparent,
                        )
                    ),
                    CircleShape,
                )
        )

        // ── Bloque de texto ──
        Column(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .padding(start = textLeft, end = rightMax),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tipo del título
            Text(f.kind.singular.uppercase(), fontSize = m.sp(10), fontWeight = FontWeight.Bold,
                color = Roco.violetSoft, letterSpacing = m.sp(2.4))
            Spacer(Modifier.height(m.dp(10)))
            // Título grande (estilo displayLarge), hasta dos líneas.
            Text(f.name, style = MaterialTheme.typography.displayLarge,
                color = Roco.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(m.dp(10)))
            // Metadata (año · géneros), o ausente si falta.
            val meta = listOfNotNull(
                f.year.ifBlank { null },
                controller.featuredGenres.take(3).joinToString(" · ").ifBlank { null },
            ).joinToString("  ·  ")
            // Blank parts become null before joining, so no stray separator appears. For example,
            // year "2021" with genres [Drama, Crimen] gives "2021  ·  Drama · Crimen". A blank
            // year with no genres gives "", and then no line is drawn.
            if (meta.isNotBlank()) {
                Text(meta, fontSize = m.sp(13), color = Roco.quiet,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(m.dp(24)))
            // CTA row
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.dp(10)),
                verticalAlignment = Alignment.Top,
            ) {
                // Episodic kinds offer "Ver episodios" and other kinds offer "Reproducir".
                val episodic = f.kind.episodic
                PrimaryButton(
                    label = if (episodic) "Ver episodios" else "Reproducir",
                    leadingIcon = Icons.Filled.PlayArrow,
                    focused = contentFocused && controller.rowIndex == 0 && buttonIndex == 0,
                    onClick = { },
                )
                GhostButton(
                    label = if (fav) "✓ En mi lista" else "＋ Mi lista",
                    leadingIcon = null,
                    focused = contentFocused && controller.rowIndex == 0 && buttonIndex == 1,
                    onClick = { },
                )
                GhostButton(
                    label = "Más info",
                    leadingIcon = TvIcons.info,
                    focused = contentFocused && controller.rowIndex == 0 && buttonIndex == 2,
                    onClick = { },
                )
            }
        }

        // ── Miniatura con marco vidrio (vertical 2:3) ──
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = miniLeft)
                .width(miniW)
                .height(miniH)
                .clip(RoundedCornerShape(m.dp(14)))
                .border(m.dp(1), Color.White.copy(alpha = 0.22f), RoundedCornerShape(m.dp(14))),
        ) {
            // The image fills the fixed 176 × 264 frame, which the parent clips to rounded corners
            // before drawing the thin border.
            SizedImage(
                url = f.img,
                width = 420,
                modifier = Modifier.fillMaxSize(),
                contentDescription = f.name,
            )
        }
    }

    // A small gap separates the hero from the first row.
    Spacer(Modifier.height(m.dp(4)))
}

@Composable
private fun InfoPanel(c: BrowseController, st: InfoState) {
    val m = LocalMetrics.current
    // Read so that changes to the favorites list recompose the panel.
    c.favoritesVersion
    val isFav = c.isFavorite(st.title)
    val seasons = st.seasons
    // infoSeason indexes the seasons list rather than a season number. For example, with seasons
    // [1, 2, 4] and infoSeason 2, seasonNum is 4. An index out of range gives null and therefore
    // an empty episode list.
    val seasonNum = seasons.getOrNull(c.infoSeason)
    val episodes = seasonNum?.let { st.episodesOf(it) }.orEmpty()
    // episode is null when there are no seasons or infoEpisode is out of range; the play button
    // then shows a plain "Reproducir".
    val episode = episodes.getOrNull(c.infoEpisode)
    // The action buttons light only in the ACTIONS zone, which keeps them from lighting while the
    // cursor is on a season or episode chip.
    val inButtons = c.infoZone == InfoZone.ACTIONS

    val seasonsRow = rememberLazyListState()
    val episodesRow = rememberLazyListState()
    // The season row scrolls only while the cursor is in the SEASONS zone. Because infoZone is a
    // key, entering the zone scrolls the row to the current season.
    LaunchedEffect(c.infoZone, c.infoSeason) {
        if (c.infoZone != InfoZone.SEASONS) return@LaunchedEffect
        runCatching { seasonsRow.animateScrollToItem((c.infoSeason - 1).coerceAtLeast(0)) }
    }
    // infoSeason is also a key, so switching seasons re-runs this effect while the cursor is in
    // the EPISODES zone, since the episode list has changed.
    LaunchedEffect(c.infoZone, c.infoSeason, c.infoEpisode) {
        if (c.infoZone != InfoZone.EPISODES) return@LaunchedEffect
        // This keeps one chip before the focused episode in view. For example, infoEpisode 6
        // scrolls item 5 to the start.
        runCatching { episodesRow.animateScrollToItem((c.infoEpisode - 1).coerceAtLeast(0)) }
    }

    // A 72% black scrim covers the whole screen behind the centered panel.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        // Centered panel, 68% of the screen width.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.68f)
                .clip(RoundedCornerShape(m.dp(18)))
                .background(Roco.baseSoft)
                .border(m.dp(1), Roco.line, RoundedCornerShape(m.dp(18)))
                .padding(m.dp(26)),
            verticalAlignment = Alignment.Top,
        ) {
            // Cover
            Box(
                modifier = Modifier
                    .width(m.dp(200))
                    .height(m.dp(300))
                    .clip(RoundedCornerShape(m.dp(12))),
                contentAlignment = Alignment.TopStart,
            ) {
                // The cover fills a fixed 200 × 300 box with rounded corners.
                SizedImage(
                    st.title.img,
                    width = 420,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = st.title.name,
                )
            }
            Spacer(Modifier.width(m.dp(26)))

            // Copy + actions + season/episode rails
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = st.title.kind.singular.uppercase(),
                    color = Roco.violetSoft,
                    fontSize = m.sp(10),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = m.sp(2.2),
                )
                Spacer(Modifier.height(m.dp(8)))
                Text(
                    text = st.title.name,
                    color = Roco.ink,
                    style = MaterialTheme.typography.headlineLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(m.dp(10)))
                // The subtitle joins the year, up to four genres, and, for titles with seasons,
                // the size of the detail's episode list. That size falls back to 0 when the detail
                // or its list is null.
                val sub = listOfNotNull(
                    st.title.year.ifBlank { null },
                    st.genres.take(4).joinToString(" · ").ifBlank { null },
                    if (seasons.isNotEmpty()) "${st.detail?.episodes?.size ?: 0} episodios" else null,
                ).joinToString("  ·  ")
                // While the info is loading, a loading message replaces the subtitle. When every
                // part is blank, "RocoFlex" is shown.
                Text(
                    text = if (st.loading) "Cargando ficha…" else sub.ifBlank { "RocoFlex" },
                    color = Roco.quiet,
                    fontSize = m.sp(13),
                )
                Spacer(Modifier.height(m.dp(18)))

                // Action buttons
                Row(
                    horizontalArrangement = Arrangement.spacedBy(m.dp(10)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label names the selected episode. For example, season 2, episode 5 gives
                    // "Reproducir T2·E5".
                    PrimaryButton(
                        label = if (episode == null) "Reproducir"
                        else "Reproducir T${episode.season}·E${episode.episode}",
                        leadingIcon = Icons.Filled.PlayArrow,
                        focused = inButtons && c.infoColumn == 0,
                        onClick = {},
                    )
                    GhostButton(
                        label = if (isFav) "✓ En mi lista" else "＋ Mi lista",
                        leadingIcon = null,
                        focused = inButtons && c.infoColumn == 1,
                        onClick = {},
                    )
                }

                // The season and episode pickers appear only for titles with seasons; other titles
                // get just a back hint.
                if (seasons.isNotEmpty()) {
                    Spacer(Modifier.height(m.dp(16)))
                    Text("Temporada", color = Roco.faint, fontSize = m.sp(11), fontWeight = FontWeight.SemiBold, letterSpacing = m.sp(1.2))
                    Spacer(Modifier.height(m.dp(6)))
                    // The fade color matches the panel background, so the right edge of the row
                    // blends into the panel.
                    LazyRow(
                        state = seasonsRow,
                        modifier = Modifier.edgeFade(m.dp(26), Roco.baseSoft),
                        contentPadding = PaddingValues(end = m.dp(24)),
                        horizontalArrangement = Arrangement.spacedBy(m.dp(8)),
                    ) {
                        // The current season keeps a lighter mark through inProgress even when the
                        // cursor is elsewhere, and is fully selected only in the SEASONS zone.
                        itemsIndexed(seasons) { index, n ->
                            InfoSeasonChip("T$n", c.infoZone == InfoZone.SEASONS && c.infoSeason == index, c.infoSeason == index)
                        }
                    }
                    Spacer(Modifier.height(m.dp(12)))
                    Text("Capítulo", color = Roco.faint, fontSize = m.sp(11), fontWeight = FontWeight.SemiBold, letterSpacing = m.sp(1.2))
                    Spacer(Modifier.height(m.dp(6)))
                    LazyRow(
                        state = episodesRow,
                        modifier = Modifier.edgeFade(m.dp(26), Roco.baseSoft),
                        contentPadding = PaddingValues(end = m.dp(24)),
                        horizontalArrangement = Arrangement.spacedBy(m.dp(8)),
                    ) {
                        // An episode is marked in progress when its embed equals infoWatchedEmbed.
                        itemsIndexed(episodes) { index, e ->
                            InfoEpisodeChip(e, c.infoZone == InfoZone.EPISODES && c.infoEpisode == index, e.embed == c.infoWatchedEmbed)
                        }
                    }
                    Spacer(Modifier.height(m.dp(12)))
                    Text(
                        "↑↓ Temporada / Capítulo   ·   OK Reproducir   ·   Atrás volver",
                        color = Roco.faint,
                        fontSize = m.sp(10),
                    )
                } else {
                    Spacer(Modifier.height(m.dp(16)))
                    Text("Atrás para volver", color = Roco.faint, fontSize = m.sp(10))
                }
            }
        }
    }
}

// Fades the trailing [edge] of the content from transparent into [color].
private fun Modifier.edgeFade(edge: Dp, color: Color): Modifier = drawWithContent {
    drawContent()
    // The fade is never wider than the content. For example, 26 units at density 2 is 52 px, so 40
    // px-wide content fades across all 40 px.
    val px = edge.toPx().coerceAtMost(size.width)
    // The rectangle is drawn after the content, over its right strip, running from transparent at
    // the strip's left edge to solid color at the right edge.
    drawRect(
        brush = Brush.horizontalGradient(listOf(Color.Transparent, color), size.width - px, size.width),
        topLeft = Offset(size.width - px, 0f),
        size = Size(px, size.height)
    )
}

@Composable
private fun InfoSeasonChip(label: String, selected: Boolean, inProgress: Boolean) {
    val s = LocalMetrics.current
    val shape = RoundedCornerShape(s.dp(8))
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .clip(shape)
            .background(
                when {
                    // A selected chip is solid white, the current season is 16% white and the
                    // others are 8%. The border also widens from 1 to 2.2 when selected.
                    selected -> Color.White
                    inProgress -> Color.White.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .border(
                width = if (selected) s.dp(2.2) else s.dp(1),
                color = if (selected) Color.White else if (inProgress) Color.White.copy(alpha = 0.55f) else Roco.line,
                shape = shape
            )
            .padding(horizontal = s.dp(18), vertical = s.dp(9))
    ) {
        // Selected chips use the base color for text so it stays readable on the white fill.
        Text(label, color = if (selected) Roco.base else Roco.ink, fontSize = s.sp(17), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun InfoEpisodeChip(episode: Episode, selected: Boolean, inProgress: Boolean) {
    val s = LocalMetrics.current
    val shape = RoundedCornerShape(s.dp(9))
    // The fixed 132-unit width keeps every episode chip the same size whatever its subtitle.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .width(s.dp(132))
            .clip(shape)
            .background(
                when {
                    selected -> Color.White
                    inProgress -> Color.White.copy(alpha = 0.17f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .border(
                width = if (selected) s.dp(2.2) else s.dp(1),
                color = if (selected) Color.White else Roco.line,
                shape = shape
            )
            .padding(horizontal = s.dp(10), vertical = s.dp(8))
    ) {
        Text(
            text = "Capítulo ${episode.episode}",
            color = if (selected) Roco.base else Roco.ink,
            fontSize = s.sp(17),
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // Names that only repeat the episode number are not shown as a subtitle.
        val subtitle = when {
            // An episode in progress always shows "En curso", even when it has a name.
            inProgress -> "En curso"
            // The name comparisons ignore case. For example, episode 3 named "episodio 3" shows no
            // subtitle, while "Piloto" is shown.
            episode.name.isBlank() || episode.name.equals("Episodio ${episode.episode}", ignoreCase = true) || episode.name.equals("Capítulo ${episode.episode}", ignoreCase = true) -> null
            else -> episode.name
        }.orEmpty()
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(s.dp(2)))
            Text(
                text = subtitle,
                color = if (selected) Roco.base.copy(alpha = 0.7f) else Roco.quiet,
                fontSize = s.sp(13),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun ChannelsPane(controller: BrowseController, channels: ChannelsController) {
    val metrics = LocalMetrics.current

    // Keyed on Unit, this runs each time the pane enters composition, so load is called whenever
    // the channel screen is opened.
    LaunchedEffect(Unit) { channels.load() }

    val contentFocused = !controller.railFocused && !controller.topFocused
    val listState = rememberLazyListState()

    // The channel list scrolls straight to listIndex, with no one-before offset, and only while
    // the cursor is in the LIST zone.
    LaunchedEffect(channels.listIndex, channels.zone) {
        if (channels.zone == ChannelZone.LIST) {
            runCatching { listState.animateScrollToItem(channels.listIndex) }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The loading bar replaces the pane only while loading with no channels yet; a reload with
        // channels already present keeps showing them.
        if (channels.loading && channels.channels.isEmpty()) {
            LoadingBar("Cargando canales…")
        } else {
            // ── Categorías de canales (pastillas) ─────────────────────────────────
            val chipsState = rememberLazyListState()
            LaunchedEffect(channels.chipIndex, channels.zone) {
                if (channels.zone == ChannelZone.CHIPS) {
                    // Chips use the same one-before offset as the rows and move only in the CHIPS
                    // zone.
                    runCatching { chipsState.animateScrollToItem((channels.chipIndex - 1).coerceAtLeast(0)) }
                }
            }
            LazyRow(
                state = chipsState,
                contentPadding = PaddingValues(horizontal = metrics.dp(56)),
                modifier = Modifier.padding(bottom = metrics.dp(10)),
            ) {
                itemsIndexed(channels.categories) { i, label ->
                    Chip(
                        label,
                        selected = label == (channels.category ?: "Todos"),
                        active = contentFocused && channels.zone == ChannelZone.CHIPS && channels.chipIndex == i,
                    )
                }
            }

            // ── Panel dividido: lista | previsualización ──────────────────────────
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = metrics.dp(56), vertical = metrics.dp(6)),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(24)),
                verticalAlignment = Alignment.Top,
            ) {
                // Lista de canales
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(bottom = metrics.dp(28)),
                    verticalArrangement = Arrangement.spacedBy(metrics.dp(6)),
                    modifier = Modifier.weight(0.56f).fillMaxHeight(),
                ) {
                    // Tiles come from the filtered list. A tile is marked as chosen when its embed
                    // matches the chosen channel, independent of the focus cursor.
                    itemsIndexed(channels.filtered) { i, ch ->
                        ChannelTile(
                            ch,
                            Modifier.fillMaxWidth(),
                            contentFocused && channels.zone == ChannelZone.LIST && channels.listIndex == i,
                            ch.embed == channels.chosen?.embed,
                            i,
                        )
                    }
                }
                // Previsualización
                ChannelPreview(
                    channels.chosen,
                    contentFocused && channels.zone == ChannelZone.PREVIEW,
                    Modifier.weight(0.44f).fillMaxHeight(),
                )
            }
        }
    }
}

/** Preview pane for the highlighted channel with a "Ver en vivo" Play button.
 *  A placeholder when nothing is highlighted. */
@Composable
private fun ChannelPreview(title: Title?, focused: Boolean, modifier: Modifier) {
  val m = LocalMetrics.current
  Box(
    modifier.clip(RoundedCornerShape(m.dp(18)))
      .background(Roco.baseSoft)
      .border(m.dp(1), Roco.line, RoundedCornerShape(m.dp(18)))
  ) {
    // With no channel chosen, the pane shows only a centered prompt and returns before drawing any
    // artwork.
    if (title == null) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Elegí un canal", color = Roco.quiet, fontSize = m.sp(13))
      }
      return
    }
    // The channel image fills the pane faintly at 22% alpha and is cropped to cover it.
    SizedImage(
      title.img,
      width = 480,
      modifier = Modifier.fillMaxSize().alpha(0.22f),
      contentScale = ContentScale.Crop
    )
    // A vertical gradient over the faint image darkens toward the bottom so the text and button
    // stay readable.
    Box(
      Modifier.fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color(0x9905050B), Roco.base.copy(alpha = 0.98f))))
    )
    Column(
      Modifier.fillMaxSize().padding(m.dp(26)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // This spacer and the second weighted spacer split the leftover height equally, which places
      // the logo block midway and keeps the button at the bottom.
      Spacer(Modifier.weight(1f))
      Box(
        Modifier.size(m.dp(108)).clip(RoundedCornerShape(m.dp(18)))
          .background(Color.White.copy(alpha = 0.1f))
          .border(m.dp(1), Roco.line, RoundedCornerShape(m.dp(18))),
        contentAlignment = Alignment.Center
      ) {
        SizedImage(
          title.img,
          width = 320,
          modifier = Modifier.fillMaxSize().padding(m.dp(12)),
          contentDescription = title.name
        )
      }
      Spacer(Modifier.height(m.dp(18)))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(m.dp(6)).clip(CircleShape).background(Roco.rose))
        Spacer(Modifier.width(m.dp(7)))
        Text(
          "EN VIVO",
          color = Roco.rose,
          fontSize = m.sp(10),
          fontWeight = FontWeight.Bold,
          letterSpacing = m.sp(2.2)
        )
      }
      Spacer(Modifier.height(m.dp(8)))
      Text(
        title.name,
        color = Roco.ink,
        style = MaterialTheme.typography.headlineMedium,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
      )
      // A blank category falls back to "En vivo".
      Text(
        if (title.category.isBlank()) "En vivo" else title.category,
        color = Roco.quiet,
        fontSize = m.sp(12),
        textAlign = TextAlign.Center,
        maxLines = 1
      )
      Spacer(Modifier.weight(1f))
      PrimaryButton(
        label = "Ver en vivo",
        leadingIcon = Icons.Filled.PlayArrow,
        focused = focused,
        onClick = {}
      )
      Spacer(Modifier.height(m.dp(10)))
      // A fixed hint under the button reads "OK para reproducir".
      Text("OK para reproducir", color = Roco.faint, fontSize = m.sp(10))
    }
  }
}
