/*
 * Builds the visual pieces of a remote-driven TV screen in Jetpack Compose: the brand badge, side
 * navigation, top bar, buttons, chips, headings, title and channel cards, and placeholder rows.
 * None of these composables tracks focus or handles keys itself. Callers pass flags such as
 * focused, selected, hovered, active or expanded, and the pieces that take them turn those flags
 * into fill, border, text colour and sometimes an animated scale. Most sizes go through the
 * Metrics read from LocalMetrics and colours come from Roco, so spacing and palette stay
 * consistent. Title images are loaded with Coil's AsyncImage.
 */
package com.zalleno.mobile.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Title

/**
 * Draws a violet-to-cyan gradient circle with a white R on top, and the two-line wordmark to its
 * right only when showWordmark is true. NavigationRail passes its expanded flag here, so the
 * collapsed rail shows just the circle.
 */
@Composable
fun RocoLogo(
    showWordmark: Boolean,
    metrics: Metrics = LocalMetrics.current,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(metrics.dp(44)),
            contentAlignment = Alignment.Center,
        ) {
            // This Box comes before the Text in the same Box, so the letter paints over the filled
            // circle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Roco.violet, Roco.cyan))),
            )
            Text(
                text = "R",
                color = Color.White,
                fontSize = metrics.sp(24),
                fontWeight = FontWeight.Bold,
                letterSpacing = metrics.sp(-1),
            )
        }
        if (showWordmark) {
            Spacer(Modifier.width(metrics.dp(14)))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("ROCOFLEX", color = Roco.ink, fontSize = metrics.sp(18), fontWeight = FontWeight.Bold, letterSpacing = metrics.sp(-0.2), maxLines = 1)
                Text("TV", color = Roco.faint, fontSize = metrics.sp(9), fontWeight = FontWeight.SemiBold, letterSpacing = metrics.sp(3.2))
            }
        }
    }
}

/**
 * Draws the side menu. Its width animates between 88 and 238 units over 220 ms whenever expanded
 * changes. selected is the current screen and always gets the hovered style. selectedIndex is a
 * position in items that gets the focused style, but only while the rail is expanded. A pick
 * reports the entry's position in items, so the caller must map that index back through the same
 * list.
 */
@Composable
fun NavigationRail(
    selected: Screen,
    expanded: Boolean,
    selectedIndex: Int,
    onPick: (Int) -> Unit,
    items: List<Screen>,
) {
    val m = LocalMetrics.current
    val width by animateDpAsState(
        targetValue = if (expanded) m.dp(238) else m.dp(88),
        animationSpec = tween(220),
        label = "railWidth",
    )

    // fillMaxHeight together with the weighted Spacer below pins the back hint to the bottom edge
    // of the rail.
    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(Roco.base.copy(alpha = 0.96f))
            .padding(top = m.dp(30)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .height(m.dp(56)),
            contentAlignment = Alignment.Center,
        ) {
            RocoLogo(expanded)
        }

        Spacer(modifier = Modifier.height(m.dp(26)))

        // Example: the rail is expanded, selectedIndex is 2 and selected is items[0]. Entry 0 gets
        // the hovered look and entry 2 the focused look. When the rail collapses, no entry is
        // focused and only the current screen stays highlighted.
        items.forEachIndexed { index, screen ->
            val railSelected = expanded && index == selectedIndex
            // remember(onPick, index) keeps one lambda per entry, so RailEntry gets the same
            // instance across recompositions until onPick or the index changes.
            RailEntry(
                label = screen.label,
                icon = screenIcon(screen),
                expanded = expanded,
                hovered = screen == selected,
                focused = railSelected,
                onClick = remember(onPick, index) { { onPick(index) } },
            )
        }

        // weight(1f) takes all the height left over after the entries.
        Spacer(modifier = Modifier.weight(1f))

        if (expanded) {
            Text(
                text = "Atrás: volver",
                modifier = Modifier.padding(bottom = m.dp(22)),
                color = Roco.faint,
                fontSize = m.sp(10),
            )
        }
    }
}

/**
 * This when is an expression with no else branch, so it must cover every Screen value; a new
 * screen does not compile until it gets an icon here.
 */
private fun screenIcon(screen: Screen): ImageVector = when (screen) {
    Screen.HOME -> TvIcons.home
    Screen.MOVIE -> TvIcons.clapper
    Screen.TV -> TvIcons.tv
    Screen.ANIME -> TvIcons.sparkle
    Screen.NOVEL -> TvIcons.book
    Screen.CHANNEL -> TvIcons.broadcast
    Screen.SAVED -> TvIcons.bookmark
}

/**
 * One rail row with three looks, checked in the order focused, hovered, idle. Focused gets a 16%
 * white fill and a 1.6-unit white border. Hovered gets a 6% fill and a 1-unit line border. Idle
 * gets no fill and no border.
 */
@Composable
private fun RailEntry(
    label: String,
    icon: ImageVector,
    expanded: Boolean,
    hovered: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val m = LocalMetrics.current
    // The clip and both borders use the same shape, so the outline follows the rounded corners of
    // the fill.
    val rowShape = RoundedCornerShape(m.dp(12))
    // Focus and hover lift the background; idle is transparent.
    val rowBg by animateColorAsState(
        targetValue =
            when {
                focused -> Color.White.copy(alpha = 0.16f)
                hovered -> Color.White.copy(alpha = 0.06f)
                else -> Color.Transparent
            },
        animationSpec = tween(150),
        label = "railBg",
    )
    // Icon and label stay quiet until the entry is focused or hovered.
    val quiet = !focused && !hovered
    val contentColor = if (quiet) Roco.quiet else Roco.ink
    val outerPad = m.dp(10)
    val rowBorder = if (focused) Modifier.border(m.dp(1.6), Color.White, rowShape) else if (hovered) Modifier.border(m.dp(1), Roco.line, rowShape) else Modifier
    // The outer padding comes before clip, so the gap between rows sits outside the highlight,
    // while the inner padding comes after background and sits inside it. When collapsed, zero
    // horizontal inner padding plus Center arrangement centres the icon in the narrow rail.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = outerPad, vertical = m.dp(3))
                .clip(rowShape)
                .background(rowBg)
                .then(rowBorder)
                .padding(horizontal = if (expanded) m.dp(16) else m.dp(0), vertical = m.dp(13)),
        horizontalArrangement = if (expanded) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is also the icon's contentDescription, so the entry keeps a name for
        // accessibility when the collapsed rail hides the text.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(m.dp(21)),
            tint = contentColor,
        )
        if (expanded) {
            Spacer(Modifier.width(m.dp(14)))
            Text(label, color = contentColor, fontSize = m.sp(14), fontWeight = if (quiet) FontWeight.Medium else FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * Places the title and subtitle on the left and the search pill on the right. The pill takes only
 * the width of its content, and the text column takes whatever remains. onSearch is passed through
 * to the pill unchanged.
 */
@Composable
fun TopBar(
    title: String,
    subtitle: String,
    searchLabel: String,
    searchFocused: Boolean,
    onSearch: () -> Unit,
) {
    val m = LocalMetrics.current
    // The 56-unit horizontal padding is the same as in SectionHeader, EmptyState and LoadingBar,
    // so text in all of them lines up on the same left edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = m.dp(56), vertical = m.dp(22)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) + Ellipsis keeps long titles from running into the search pill.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Roco.ink,
                style = MaterialTheme.typography.headlineLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                color = Roco.quiet,
                fontSize = m.sp(12),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        SearchPill(label = searchLabel, focused = searchFocused, onClick = onSearch)
    }
}

/**
 * A rounded search button that inverts when focused. The fill animates from 8% white to solid
 * white over 150 ms. The icon and label switch to Roco.base so they stay readable on the white
 * fill, and the border grows from a 1-unit line to 2.4 units of white.
 */
@Composable
fun SearchPill(label: String, focused: Boolean, onClick: () -> Unit) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(24))
    // bg is a State object, and it is read through .value in the modifier below during
    // composition, so the pill recomposes on each frame of the animation.
    val bg = animateColorAsState(if (focused) Color.White else Color.White.copy(alpha = 0.08f),
        tween(150), label = "searchBg")
    val fg = if (focused) Roco.base else Roco.ink
    // The padding comes last in the chain, so the icon and label are inset inside both the clipped
    // fill and the border.
    val base = Modifier
        .clip(shape)
        .background(bg.value)
        .then(if (focused) Modifier.border(m.dp(2.4), Color.White, shape)
              else Modifier.border(m.dp(1), Roco.line, shape))
        .padding(horizontal = m.dp(16), vertical = m.dp(10))
    Row(
        modifier = base,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no contentDescription because the label text sits right beside it.
        Icon(TvIcons.search, null, modifier = Modifier.size(m.dp(17)), tint = fg)
        Spacer(Modifier.width(m.dp(10)))
        Text(
            text = label,
            color = fg,
            fontSize = m.sp(12.5),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

// Labelled buttons with an optional leading icon; they scale up slightly when focused.
@Composable
fun PrimaryButton(
    label: String,
    leadingIcon: ImageVector?,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val m        = LocalMetrics.current
    val shape    = RoundedCornerShape(m.dp(9))
    // The scale eases from 1 to 1.045 over 150 ms. For example, a button 120 units wide is drawn
    // about 125.4 wide when focused.
    val scale by animateFloatAsState(if (focused) 1.045f else 1f, tween(150), label = "primaryScale")

    // graphicsLayer comes first in the chain, so the fill, the clip and the border all scale
    // together. The scale only changes drawing, not the measured size, so neighbouring buttons do
    // not move.
    Row(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(if (focused) Color.White else Color.White.copy(alpha = 0.92f))
            .border(m.dp(2.4), if (focused) Color.White else Color.Transparent, shape)
            .padding(horizontal = m.dp(22), vertical = m.dp(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null icon, both the icon and its 9-unit spacer are skipped, so the label starts
        // right at the padding.
        if (leadingIcon != null) {
            Icon(leadingIcon, null, modifier = Modifier.size(m.dp(17)), tint = Roco.base)
            Spacer(Modifier.width(m.dp(9)))
        }
        Text(label, fontSize = m.sp(14), fontWeight = FontWeight.Bold, color = Roco.base, maxLines = 1)
    }
}

/**
 * Secondary button. At rest it has a 10% white fill and a 1-unit line border. When focused it
 * animates to solid white with a 2.4-unit white border and the same 1.045 scale as PrimaryButton.
 * Unlike PrimaryButton, its fill colour is animated rather than switched. The icon tint and the
 * label flip from Roco.ink to Roco.base so they stay visible on the white fill.
 */
@Composable
fun GhostButton(
    label: String,
    leadingIcon: ImageVector?,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val m        = LocalMetrics.current
    val shape    = RoundedCornerShape(m.dp(9))
    val scale by animateFloatAsState(if (focused) 1.045f else 1f, tween(150), label = "ghostScale")
    val bg by animateColorAsState(
        if (focused) Color.White else Color.White.copy(alpha = 0.10f),
        tween(150), label = "ghostBg"
    )

    Row(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(bg)
            .border(
                if (focused) m.dp(2.4) else m.dp(1),
                if (focused) Color.White else Roco.line,
                shape
            )
            .padding(horizontal = m.dp(20), vertical = m.dp(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, null, modifier = Modifier.size(m.dp(17)),
                tint = if (focused) Roco.base else Roco.ink)
            Spacer(Modifier.width(m.dp(9)))
        }
        Text(label, fontSize = m.sp(14), fontWeight = FontWeight.SemiBold,
            color = if (focused) Roco.base else Roco.ink, maxLines = 1)
    }
}

// Section heading; a positive count is shown beside the title.
@Composable
fun SectionHeader(title: String, count: Int? = null) {
    val m = LocalMetrics.current
    // These paddings match the 56-unit side margin used by TopBar.
    Row(
        Modifier.padding(start = m.dp(56), top = m.dp(24), end = m.dp(56), bottom = m.dp(10)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // alignByBaseline on both texts overrides the Row's Top alignment, so the smaller count
        // sits on the title's text baseline instead of at its top edge.
        Text(title, color = Roco.ink, style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.alignByBaseline())
        if (count != null && count > 0) {
            Spacer(Modifier.width(m.dp(10)))
            Text(count.toString(), color = Roco.faint, fontSize = m.sp(12),
                modifier = Modifier.alignByBaseline())
        }
    }
}

// Chip whose background and border follow its selected and active states.
@Composable
fun Chip(label: String, selected: Boolean, active: Boolean) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(20))
    // active wins over selected. Active gives a solid white fill, selected a 16% fill and neither
    // a 5% fill, animated over 140 ms.
    val bg by animateColorAsState(
        if (active) Color.White else if (selected) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.05f),
        animationSpec = tween(140), label = "chipBg",
    )
    // padding(end) comes before clip, so the 10-unit gap lies outside the pill. Chips placed side
    // by side are spaced apart without a separate spacer.
    Text(
        label,
        modifier = Modifier.padding(end = m.dp(10)).clip(shape).background(bg)
            .then(
                if (active) Modifier.border(m.dp(2), Color.White, shape)
                else Modifier.border(m.dp(1), if (selected) Roco.line else Color.Transparent, shape)
            )
            .padding(horizontal = m.dp(16), vertical = m.dp(9)),
        color = if (active) Roco.base else Roco.ink,
        fontSize = m.sp(12),
        fontWeight = if (selected || active) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
    )
}

/**
 * Title card with two layouts. With wide set, it draws a 16:9 row: the image on the left, and on
 * the right the name, the episode label or year, and a reserved slot for watch progress. Otherwise
 * it draws a 2:3 image box above the name and a meta line. crop changes the portrait layout
 * (cropped image, two-line name, a meta line that is always drawn, fallback icon) and, in both
 * layouts, turns off the focus scale-up.
 */
@Composable
fun PosterCard(
    title: Title,
    width: Dp,
    focused: Boolean,
    wide: Boolean = false,
    crop: Boolean = false,
) {
    val m = LocalMetrics.current
    val context = LocalContext.current
    // The scale animates to 1.055 over 160 ms only when the card is focused and crop is off.
    val scale by animateFloatAsState(
        targetValue = if (focused && !crop) 1.055f else 1f,
        animationSpec = tween(160),
        label = "cardScale",
    )
    val shape = RoundedCornerShape(m.dp(11))
    // A altura deriva da largura: 16:9 no modo largo, 2:3 (vertical) nos demais.
    val bodyHeight = if (wide) width * 9f / 16f else width * 3f / 2f

    // The scale, clip, background and border are applied to the whole column, so the image and the
    // text block zoom and get outlined as one card.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .width(width)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(Roco.card)
            .then(
                if (focused) {
                    Modifier.border(m.dp(2.6), Color.White, shape)
                } else {
                    Modifier.border(m.dp(1), Color.White.copy(alpha = 0.07f), shape)
                },
            ),
    ) {
        // Example with width 200: the wide body is 112.5 units tall, and the image is 61.875 units
        // wide (0.55 of the body height). The text column's weight(1f) takes the rest of the row
        // inside the 12-unit padding.
        if (wide) {
            // Modo largo: a imagem fica à esquerda e o texto do título à direita.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bodyHeight)
                    .padding(m.dp(12)),
            ) {
                // A imagem usa Fit (nunca corta o poster).
                AsyncImage(
                    model = title.img,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .width(bodyHeight * 0.55f)
                        .fillMaxHeight(),
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = m.dp(12)),
                ) {
                    Text(
                        text = title.name,
                        color = Roco.ink,
                        fontSize = m.sp(18),
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = m.sp(22),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // episodeLabel is used when it is not blank, otherwise year. If both are
                    // blank, no meta line is drawn.
                    val meta = title.episodeLabel.ifBlank { title.year }
                    if (meta.isNotBlank()) {
                        Text(text = meta, color = Roco.quiet, fontSize = m.sp(15))
                    }
                    Spacer(Modifier.height(m.dp(10)))
                    // Reserva sempre a altura da barra, alinhada no topo, para que todos os
                    // cartões tenham a mesma altura, com ou sem progresso.
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(m.dp(32)),
                    ) {
                        // The duration > 0 check avoids dividing by zero and hides the bar when
                        // there is no duration. The 32-unit box above is still reserved, so the
                        // card height does not change.
                        if (title.duration > 0) {
                            // Example: position 30 and duration 120 give 0.25, shown as "25 %
                            // visto". A position past the duration is clamped to 1 (100%), and a
                            // negative position is clamped to 0.
                            val progress =
                                (title.position.toFloat() / title.duration).coerceIn(0f, 1f)
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Box(
                                    contentAlignment = Alignment.TopStart,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(m.dp(7))
                                        .clip(CircleShape)
                                        .background(Roco.line),
                                ) {
                                    // fillMaxWidth(progress) fills that fraction of the 7-unit
                                    // track, so a progress of 0 leaves the track empty.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth(progress)
                                            .fillMaxHeight()
                                            .background(Roco.violetSoft),
                                    )
                                }
                                Spacer(Modifier.height(m.dp(4)))
                                // toInt truncates, so a progress of 0.999 reads as 99 rather than
                                // 100.
                                Text(
                                    text = "${(progress * 100).toInt()} % visto",
                                    color = Roco.quiet,
                                    fontSize = m.sp(14),
                                )
                            }
                        }
                    }
                }
            }
        } else {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bodyHeight),
            ) {
                // The flag is keyed on title.img, so it resets when the URL changes and an earlier
                // failure does not keep the fallback icon over a new image.
                var failed by remember(title.img) { mutableStateOf(false) }
                // A blank URL is sent as null data rather than an empty string. size(420) asks
                // Coil to decode at 420 by 420 pixels. Crop is used only when crop is on and the
                // title is not a CHANNEL, so channel logos are always fitted, never cut.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(title.img.ifBlank { null })
                        .size(420)
                        .crossfade(false)
                        .build(),
                    contentDescription = title.name,
                    contentScale = if (crop && title.kind != Kind.CHANNEL) ContentScale.Crop else ContentScale.Fit,
                    onSuccess = { failed = false },
                    onError = { failed = true },
                    modifier = Modifier.fillMaxSize(),
                )
                // Sem imagem (ou com falha ao carregar) mostra o ícone genérico de TV — só no modo crop.
                if (crop && (title.img.isBlank() || failed)) {
                    // The icon is declared after the image in a centred Box, so it is drawn on top
                    // of the image area, in its middle.
                    Icon(
                        imageVector = TvIcons.tv,
                        contentDescription = null,
                        tint = Roco.quiet,
                        modifier = Modifier.size(m.dp(32)),
                    )
                }
            }
            // Nome em 1 linha; no modo crop ocupa sempre 2 linhas.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = m.dp(10),
                        vertical = m.dp(9),
                    ),
            ) {
                Text(
                    text = title.name,
                    color = Roco.ink,
                    fontSize = m.sp(if (crop) 15 else 17),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = m.sp(if (crop) 18 else 21),
                    maxLines = if (crop) 2 else 1,
                    minLines = if (crop) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A 2ª linha (ano ou categoria) só aparece se houver texto ou no modo crop.
                val meta = when {
                    // year takes priority over category, so category shows only when year is
                    // blank.
                    title.year.isNotBlank() -> title.year
                    title.category.isNotBlank() -> title.category
                    else -> ""
                }
                // In crop mode, the line is drawn even when meta is empty, which, together with
                // the two-line name, keeps every crop card the same height.
                if (meta.isNotBlank() || crop) {
                    Spacer(Modifier.height(m.dp(2)))
                    Text(text = meta, color = Roco.quiet, fontSize = m.sp(14), maxLines = 1)
                }
            }
        }
    }
}

/**
 * Loads url through Coil with a decode size of width by width pixels and a 150 ms crossfade. The
 * caller's modifier alone sets the layout size.
 */
@Composable
fun SizedImage(url: String, width: Int, modifier: Modifier, contentScale: ContentScale = ContentScale.Fit, contentDescription: String? = null) {
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context).data(url).size(width).crossfade(150).build(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}

/**
 * A "load more" card. Its 3:2 height matches the image box of a portrait PosterCard of the same
 * width (width 160 gives 240) but leaves out that card's text block. loading swaps the glyph and
 * caption, and focus raises the fill from 6% to 16% and draws a 2.6-unit white border.
 */
@Composable
fun MoreCard(width: Dp, focused: Boolean, loading: Boolean) {
    val m = LocalMetrics.current
    val h = width * 3f / 2f
    val shape = RoundedCornerShape(m.dp(11))
    val bw = if (focused) m.dp(2.6) else m.dp(1)
    val bc = if (focused) Color.White else Roco.line
    Box(modifier = Modifier.width(width).height(h).clip(shape).background(Color.White.copy(alpha = if (focused) 0.16f else 0.06f)).border(bw, bc, shape), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (loading) "···" else "+", color = Roco.ink, fontSize = m.sp(30), fontWeight = FontWeight.SemiBold)
            Text(if (loading) "Cargando" else "Cargar más", color = Roco.quiet, fontSize = m.sp(12), fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A fixed 66-unit row for a channel list: a logo in a small rounded box, the name over the
 * category, and the channel's position on the right, counted from 1 (index 0 shows "1").
 */
@Composable
fun ChannelTile(channel: Title, modifier: Modifier, isFocused: Boolean, isSelected: Boolean, index: Int) {
    val s = LocalMetrics.current
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(s.dp(10))
    // Focus takes precedence over selection for both fill and border; a tile that is neither still
    // gets a 1-unit border, drawn transparent.
    Row(
        modifier = modifier
            .height(s.dp(66))
            .clip(shape)
            .background(when { isFocused -> Color.White.copy(alpha = 0.17f); isSelected -> Color.White.copy(alpha = 0.09f); else -> Color.White.copy(alpha = 0.04f) })
            .then(
                if (isFocused) Modifier.border(s.dp(2.2), Color.White, shape)
                else Modifier.border(s.dp(1), if (isSelected) Roco.line else Color.Transparent, shape)
            )
            .padding(horizontal = s.dp(10)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 38-unit box minus 5 units of padding on each side leaves 28 units for the logo,
        // which is fitted so it is never cut.
        Box(
            modifier = Modifier.size(s.dp(38)).clip(RoundedCornerShape(s.dp(8))).background(Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = channel.img,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(s.dp(5)),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.width(s.dp(11)))
        // weight(1f) lets the text take the free width and pushes the number to the right edge.
        // Long names and categories end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(channel.name, color = Roco.ink, fontSize = s.sp(12.5), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank category falls back to the fixed "En vivo" label.
            Text(
                channel.category.ifBlank { "En vivo" },
                color = Roco.quiet, fontSize = s.sp(10), maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Text("${index + 1}", color = Roco.faint, fontSize = s.sp(10), fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Centres a title and a smaller detail line, with 40 units of vertical padding, for screens with
 * nothing to list.
 */
@Composable
fun EmptyState(title: String, detail: String) {
    val m = LocalMetrics.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = m.dp(56), vertical = m.dp(40)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Roco.ink, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(m.dp(8)))
        Text(detail, color = Roco.quiet, fontSize = m.sp(12), textAlign = TextAlign.Center)
    }
}

/**
 * A static coloured dot followed by the message. Nothing here is animated.
 */
@Composable
fun LoadingBar(text: String) {
    val m = LocalMetrics.current
    Row(Modifier.padding(horizontal = m.dp(56), vertical = m.dp(28)), verticalAlignment = Alignment.CenterVertically) {
        Text("●", color = Roco.violetSoft, fontSize = m.sp(12))
        Spacer(Modifier.width(m.dp(10)))
        Text(text, color = Roco.quiet, fontSize = m.sp(12))
    }
}
