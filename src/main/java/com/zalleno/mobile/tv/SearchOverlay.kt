/*
 * Draws a full-screen TV search overlay entirely from a SearchController's state. The left column
 * shows a header, the current query and an on-screen keyboard; the right column shows recent
 * searches when the query is blank, or results laid out in fixed-width grid rows otherwise.
 * Nothing here writes to the controller: highlights come from comparing each key's or tile's
 * indices with the controller's section, row and column fields, so input handling must update
 * those fields for the highlight to move. A single LazyListState backs both the recents list and
 * the results grid, and every size goes through LocalMetrics' dp and sp helpers.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.max

/**
 * Only one of the two LazyColumns below is composed at a time, chosen by the blank-query check, so
 * resultsState's first index means a recents row in one case and a grid row in the other; this is
 * why resultRow can be handed straight to the scroll in both.
 */
@Composable
fun SearchOverlay(controller: SearchController) {
    val m = LocalMetrics.current
    val resultsState = rememberLazyListState()

    // The effect reruns whenever the selected result row, the section or the blank query changes.
    // It scrolls while RESULTS has focus, and when the recents list shows, so the keyboard never
    // moves the results grid and the recents never open at the grid's old offset.
    // max(…, 0) keeps a negative row from reaching animateScrollToItem, and runCatching keeps any
    // exception from the scroll from escaping the effect.
    LaunchedEffect(controller.resultRow, controller.section, controller.query.isBlank()) {
        if (controller.section == SearchSection.RESULTS || controller.query.isBlank()) {
            runCatching { resultsState.animateScrollToItem(max(controller.resultRow, 0)) }
        }
    }

    // The background stacks two layers: solid Roco.base, then a translucent radial glow whose
    // center and radius are raw pixel values rather than metrics-scaled dp, so where the glow
    // lands depends on the screen's pixel size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Roco.base)
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0x338B5CF6), Color.Transparent),
                    center = Offset(1300f, -200f),
                    radius = 1500f
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The outer padding and the 40-unit gap come off the width first; the two columns then
        // split what is left 48/52 by weight.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = m.dp(56), vertical = m.dp(34)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(40)),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .weight(0.48f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header row: a square gradient badge with a fixed letter, then the scope title
                // and the remote-control hint stacked beside it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(m.dp(34))
                            .clip(RoundedCornerShape(m.dp(9)))
                            .background(Brush.linearGradient(listOf(Roco.violet, Roco.cyan))),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("R", color = Color.White, fontSize = m.sp(18), fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(m.dp(12)))
                    Column {
                        Text(
                            "Buscar en ${controller.scopeLabel}",
                            color = Roco.ink,
                            style = MaterialTheme.typography.headlineMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            "Usá el mando para escribir",
                            color = Roco.quiet,
                            fontSize = m.sp(11)
                        )
                    }
                }

                Spacer(Modifier.height(m.dp(22)))

                // Query field: a fixed-height rounded box with a translucent fill and a thin
                // border, holding the query text and, when there is text, a cursor bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(m.dp(58))
                        .clip(RoundedCornerShape(m.dp(12)))
                        .background(Color.White.copy(alpha = 0.07f))
                        .border(m.dp(1), Roco.line, RoundedCornerShape(m.dp(12)))
                        .padding(horizontal = m.dp(18)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // isBlank rather than isEmpty, so a query of only spaces still shows the
                    // placeholder and hides the cursor bar.
                    val empty = controller.query.isBlank()
                    Text(
                        text = if (empty) "Escribí un título…" else controller.query,
                        color = if (empty) Roco.faint else Roco.ink,
                        fontSize = m.sp(20),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The thin violet bar after the text acts as a cursor, and it is drawn only
                    // when there is text to follow.
                    if (!empty) {
                        Spacer(Modifier.width(m.dp(4)))
                        Box(
                            modifier = Modifier
                                .size(m.dp(3), m.dp(22))
                                .background(Roco.violetSoft, RoundedCornerShape(m.dp(2)))
                        )
                    }
                }

                Spacer(Modifier.height(m.dp(18)))

                Column(verticalArrangement = Arrangement.spacedBy(m.dp(7))) {
                    // keyRow and keyColumn are matched against the loop indices over keyboardRows,
                    // so a value outside the grid simply leaves no key highlighted. The keyboard
                    // highlight also disappears whenever focus is in RESULTS.
                    controller.keyboardRows.forEachIndexed { rowIndex, row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(m.dp(7)),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEachIndexed { col, key ->
                                val selected = controller.section == SearchSection.KEYBOARD &&
                                        controller.keyRow == rowIndex &&
                                        controller.keyColumn == col
                                // Any label longer than one character counts as wide, so a
                                // two-character label already gets the larger weight and the
                                // smaller font in KeyCap.
                                val wide = key.length > 1
                                KeyCap(key, selected, wide)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(m.dp(18)))
                Text(
                    "Flechas para moverte · OK para elegir · Atrás para cerrar",
                    color = Roco.faint,
                    fontSize = m.sp(10.5)
                )
            }

            // Right column: a title line, a status line, then recents, an empty state or the
            // results grid.
            Column(
                modifier = Modifier
                    .weight(0.52f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The order of the branches matters: a blank query wins over loading, so
                    // clearing the query while a search is still running shows the recents title,
                    // not "Buscando…".
                    Text(
                        text = when {
                            controller.query.isBlank() -> "Búsquedas recientes"
                            controller.loading -> "Buscando…"
                            else -> "Resultados (${controller.results.size})"
                        },
                        color = Roco.ink,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Spacer(Modifier.weight(1f))
                    Text("en ${controller.scopeLabel}", color = Roco.quiet, fontSize = m.sp(11))
                }

                Spacer(Modifier.height(m.dp(6)))
                // Status text starting with "Sin" is drawn in the muted color; any other status is
                // drawn in the accent color.
                Text(
                    controller.status,
                    color = if (controller.status.startsWith("Sin")) Roco.quiet else Roco.violetSoft,
                    fontSize = m.sp(11.5)
                )

                Spacer(Modifier.height(m.dp(14)))

                if (controller.query.isBlank()) {
                    if (controller.recents.isEmpty()) {
                        EmptyState("Sin búsquedas recientes", "Elegí una letra y empezá a escribir.")
                    } else {
                        LazyColumn(
                            state = resultsState,
                            contentPadding = PaddingValues(bottom = m.dp(40)),
                            verticalArrangement = Arrangement.spacedBy(m.dp(6))
                        ) {
                            // Recents are a single column, so only resultRow picks the highlighted
                            // entry and resultColumn is ignored here.
                            itemsIndexed(controller.recents) { i, entry ->
                                RecentEntry(entry, controller.section == SearchSection.RESULTS && controller.resultRow == i)
                            }
                        }
                    }
                } else {
                    // While loading with no results yet, this branch still builds the grid with
                    // zero rows instead of the empty state, so "Sin coincidencias" appears only
                    // after loading has finished.
                    if (controller.results.isEmpty() && !controller.loading) {
                        EmptyState("Sin coincidencias", "Probá con otro nombre o revisá la ortografía.")
                    } else {
                        // weight(1f) gives the grid whatever height is left in the column, which
                        // bounds the LazyColumn inside it; maxWidth is the width the tile maths
                        // divides up.
                        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                            // For example, if columns were 4, maxWidth 800dp and gap 12dp, then
                            // tileW = (800 − 3·12) / 4 = 191dp.
                            val columns = SearchController.GRID_COLUMNS
                            val gap = m.dp(12)
                            // Width of one tile so that four tiles and three gaps fill the row
                            val tileW = (maxWidth - gap * (columns - 1)) / columns
                            LazyColumn(
                                state = resultsState,
                                contentPadding = PaddingValues(bottom = m.dp(24)),
                                verticalArrangement = Arrangement.spacedBy(m.dp(16))
                            ) {
                                // chunked turns the flat result list into grid rows, so the
                                // LazyColumn's item index equals the grid row index. For example,
                                // 10 results with 4 columns give rows of 4, 4 and 2.
                                val rows = controller.results.chunked(columns)
                                itemsIndexed(rows) { rowIndex, rowItems ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(gap),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // A tile is highlighted only when the section is RESULTS
                                        // and both resultRow and resultColumn match. A column past
                                        // the end of a short last row highlights nothing.
                                        rowItems.forEachIndexed { col, item ->
                                            val selected = controller.section == SearchSection.RESULTS &&
                                                    controller.resultRow == rowIndex &&
                                                    controller.resultColumn == col
                                            PosterCard(title = item, width = tileW, focused = selected)
                                        }
                                        // Spacers of width tileW pad a short last row so its tiles
                                        // keep the same width and stay left-aligned. In the
                                        // 10-result example, the last row gets 2 spacers.
                                        repeat(columns - rowItems.size) {
                                            Spacer(Modifier.width(tileW))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one keyboard key. The RowScope receiver is needed for weight: a wide key takes a 1.6 share
 * of the row. For example, with one wide key and four normal keys, the wide key gets 1.6 of every
 * 5.6 parts of the width left after the gaps. Selection inverts the colors to a white fill with
 * base-colored text and thickens the border.
 */
@Composable
private fun RowScope.KeyCap(label: String, selected: Boolean, wide: Boolean) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(9))
    Box(
        modifier = Modifier
            .weight(if (wide) 1.6f else 1f)
            .height(m.dp(46))
            .clip(shape)
            .background(if (selected) Color.White else Color.White.copy(alpha = 0.08f))
            .border(
                width = if (selected) m.dp(2.2) else m.dp(1),
                color = if (selected) Color.White else Roco.line,
                shape = shape
            )
            .padding(horizontal = m.dp(6)),
        contentAlignment = Alignment.Center
    ) {
        // lineHeight equal to the font size removes extra line spacing, so the single-line label
        // stays centered inside the fixed-height key.
        Text(
            label,
            color = if (selected) Roco.base else Roco.ink,
            fontSize = m.sp(if (wide) 12 else 16),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = m.sp(if (wide) 12 else 16),
            maxLines = 1
        )
    }
}

/**
 * Draws one recent-search row with the same inverted white-on-selection scheme as KeyCap. The
 * label is cut to one line with an ellipsis, so long searches keep the fixed 50-unit row height.
 */
@Composable
private fun RecentEntry(label: String, selected: Boolean) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(10))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(m.dp(50))
            .clip(shape)
            .background(if (selected) Color.White else Color.White.copy(alpha = 0.05f))
            .border(if (selected) m.dp(2) else m.dp(1), if (selected) Color.White else Roco.line, shape)
            .padding(horizontal = m.dp(16)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The search glyph follows the label's color switch, so it stays visible against the white
        // fill when the row is selected.
        Text("⌕", color = if (selected) Roco.base else Roco.quiet, fontSize = m.sp(15))
        Spacer(Modifier.width(m.dp(12)))
        Text(
            label,
            color = if (selected) Roco.base else Roco.ink,
            fontSize = m.sp(13),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
