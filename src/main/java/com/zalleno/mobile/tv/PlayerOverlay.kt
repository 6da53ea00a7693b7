/*
 * Builds the TV player screen in Compose by stacking three Android views in one black box: a
 * TextureView video surface fitted to the controller's aspect ratio, a transparent ComposeView
 * that draws the control bar or an episodes or quality panel over the video, and a 2 dp view taken
 * from controller.resolver. All drawing reads state from PlayerController, and the only calls made
 * back into it are start, attach, hideControls and updateClock. The bar hides itself after 4 s
 * without interaction and refreshes the clock once a second while playing. The panels draw cursor
 * positions read from the controller, and times are shown as m:ss or h:mm:ss.
 */
package com.zalleno.mobile.tv

import android.view.TextureView
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalleno.mobile.data.Episode
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Root of the player: later children of the outer Box draw on top, so the order video, chrome,
 * host view sets the stacking.
 */
@Composable
fun PlayerOverlay(controller: PlayerController) {
    // Keyed on Unit, so start runs once when the overlay enters composition and not again on
    // recomposition; it runs again only if the overlay leaves and re-enters composition.
    LaunchedEffect(Unit) { controller.start() }

    // The black background shows as letterbox or pillarbox bars wherever the fitted video does not
    // fill the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The factory runs only when the view is created, so attach receives this TextureView
            // once. The aspect modifier is reapplied on recomposition, so a new aspect value
            // resizes the view without recreating it. With matchHeightConstraintsFirst the height
            // is filled first: a 4:3 aspect on a 1920x1080 area gives 1440x1080, centred.
            AndroidView(
                factory = { context ->
                    TextureView(context).also { playerView ->
                        controller.attach(playerView)
                    }
                },
                modifier = Modifier.aspectRatio(controller.aspect, matchHeightConstraintsFirst = true)
            )
        }

        // The chrome is a separate ComposeView layered above the TextureView and wrapped in its
        // own RocoTheme, so the controls and panels draw over the video.
        AndroidView(
            factory = { context ->
                ComposeView(context).apply {
                    // A transparent background keeps the video visible wherever the chrome draws
                    // nothing.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // La capa de controles no toma el foco.
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    // setContent runs once inside the factory; after that, the chrome changes only
                    // through recomposition of PlayerChrome.
                    setContent {
                        RocoTheme {
                            PlayerChrome(controller)
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // The factory hands back an existing view instead of creating one. An Android View can
        // have only one parent, so host must not already be attached elsewhere when this runs. It
        // sits 2 dp wide in the top-start corner, above the other layers.
        AndroidView(
            factory = { controller.resolver.host },
            modifier = Modifier.size(2.dp)
        )
    }
}

/**
 * Controls stays composed while a panel is open, so its state is kept; its effects and its
 * visibility check all bail out whenever panel is not NONE.
 */
@Composable
private fun PlayerChrome(controller: PlayerController) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Controls(controller)
        // The chosen panel is drawn after Controls, so it sits on top of the bar area.
        when (controller.panel) {
            PlayerPanel.NONE -> Unit
            PlayerPanel.EPISODES -> EpisodesPanel(controller)
            PlayerPanel.QUALITY -> QualityPanel(controller)
        }
    }
}

@Composable
private fun Controls(controller: PlayerController) {
    val m = LocalMetrics.current

    // Auto-oculta la barra de control tras unos segundos sin interaccion.
    // Se reinicia cuando cambia interaction, el panel o el estado.
    LaunchedEffect(controller.interaction, controller.started, controller.panel, controller.buffering, controller.controlsVisible) {
        if (!controller.controlsVisible || !controller.started) return@LaunchedEffect
        // While buffering, the bar stays up because its hint line shows the buffering status text.
        if (controller.buffering) return@LaunchedEffect
        if (controller.panel != PlayerPanel.NONE) return@LaunchedEffect
        // If any key changes during this delay, the coroutine is cancelled and hideControls is
        // never reached.
        delay(4000)
        controller.hideControls()
    }

    // Tick del reloj: refresca la posicion para que la barra y la hora se
    // actualicen solas (consulta el reproductor solo mientras reproduce).
    LaunchedEffect(controller.started, controller.controlsVisible, controller.playing, controller.panel) {
        // No ticking while the bar is hidden or a panel covers it, so the player is not polled for
        // a position nobody sees.
        if (!controller.started || !controller.controlsVisible || controller.panel != PlayerPanel.NONE) return@LaunchedEffect
        // do-while runs updateClock at least once even when paused, so after a pause or a reopened
        // bar the position is current; it then stops until playing becomes true and the keys
        // relaunch the loop.
        do {
            controller.updateClock()
            if (!controller.playing) break
            delay(1_000)
        } while (isActive)
    }

    // The bar is shown only when controls are visible and no panel is open; both states fade in
    // and out.
    AnimatedVisibility(
        visible = controller.controlsVisible && controller.panel == PlayerPanel.NONE,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The gradient runs from transparent at the top to near-opaque at the bottom, with a
            // stop at 32%; the 88 top padding leaves room for the fade above the title.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.32f to Color(0xD9090B12),
                            1f to Color(0xFA090B12)
                        )
                    )
                    .padding(
                        start = m.dp(64),
                        end = m.dp(64),
                        top = m.dp(88),
                        bottom = m.dp(40)
                    )
            ) {
                Text(
                    text = controller.displayTitle,
                    color = Roco.ink,
                    fontSize = m.sp(36),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Before playback starts, only the status line appears, plus a retry button on
                // failure; the time bar and action row appear only once started.
                if (!controller.started) {
                    Spacer(Modifier.height(m.dp(12)))
                    Text(
                        text = controller.status,
                        color = if (controller.failed) Roco.rose else Roco.quiet,
                        fontSize = m.sp(21)
                    )
                    if (controller.failed) {
                        Spacer(Modifier.height(m.dp(12)))
                        // RETRY is the only button in this branch, so it is always drawn as
                        // selected.
                        PlayerButton(
                            action = PlayerAction.RETRY,
                            selected = true,
                            playing = false,
                            qualityLabel = controller.qualityLabel
                        )
                    }
                } else {
                    // A blank meta line is skipped entirely, so it leaves no empty gap above the
                    // times.
                    if (controller.displayMeta.isNotBlank()) {
                        Text(
                            text = controller.displayMeta,
                            color = Roco.quiet,
                            fontSize = m.sp(19),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(Modifier.height(m.dp(16)))

                    // Tiempo transcurrido / duracion, con su barra.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(formatTime(controller.positionMs), color = Roco.ink, fontSize = m.sp(19))
                        Spacer(Modifier.weight(1f))
                        Text(formatTime(controller.durationMs), color = Roco.quiet, fontSize = m.sp(19))
                    }
                    Spacer(Modifier.height(m.dp(6)))
                    // A duration of zero or less gives 0 and avoids a division by zero, and
                    // coerceIn keeps a position past the end at a full bar. For example, 90_000
                    // over 3_600_000 fills 2.5% of the track.
                    val fraction = if (controller.durationMs > 0)
                        (controller.positionMs.toFloat() / controller.durationMs).coerceIn(0f, 1f) else 0f
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(m.dp(6))
                            .clip(RoundedCornerShape(m.dp(2)))
                            .background(Color.White.copy(alpha = 0.22f))
                    ) {
                        // The fill covers fraction of the track's width and all of its 6 dp
                        // height.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(fraction)
                                .fillMaxHeight()
                                .background(Brush.horizontalGradient(listOf(Roco.violetSoft, Roco.cyan)))
                        )
                    }

                    Spacer(Modifier.height(m.dp(12)))

                    val actions = controller.actions
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(m.dp(9)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A weighted Spacer is inserted before EPISODES, or before QUALITY when
                        // EPISODES is absent, pushing that button and the ones after it to the
                        // right edge. For example, [PLAY, REWIND, FORWARD, EPISODES, QUALITY] puts
                        // three buttons on the left and two on the right.
                        actions.forEachIndexed { index, action ->
                            if (action == PlayerAction.EPISODES ||
                                (action == PlayerAction.QUALITY && !actions.contains(PlayerAction.EPISODES))
                            ) {
                                Spacer(Modifier.weight(1f))
                            }
                            // barIndex is matched against the position in actions, so it must
                            // index this same list.
                            PlayerButton(
                                action = action,
                                selected = controller.barIndex == index,
                                playing = controller.playing,
                                qualityLabel = controller.qualityLabel
                            )
                        }
                    }

                    Spacer(Modifier.height(m.dp(8)))
                    // The hint line shows the status text while buffering, and shows the key guide
                    // otherwise; on failure it is drawn in rose.
                    Text(
                        text = when {
                            controller.buffering -> controller.status
                            !controller.started -> controller.status
                            else -> "← → Elegir   ·   OK Confirmar   ·   Atrás Salir"
                        },
                        color = if (controller.failed) Roco.rose else Roco.quiet,
                        fontSize = m.sp(16)
                    )
                }
            }
        }
    }
}

/**
 * Draws one bar button. Its label and icon depend on the action, and being selected inverts the
 * colours: white fill, base-coloured content and a thicker 2.2 border.
 */
@Composable
private fun PlayerButton(
    action: PlayerAction,
    selected: Boolean,
    playing: Boolean,
    qualityLabel: String
) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(9))
    // This when is an expression over PlayerAction with no else, so adding an action without a
    // case here stops the build.
    val (label, icon) = when (action) {
        // PLAY reads "Pausar" with no icon while playing, and "Reanudar" with a play arrow while
        // paused.
        PlayerAction.PLAY -> (if (playing) "Pausar" else "Reanudar") to
            if (playing) null else Icons.Filled.PlayArrow
        PlayerAction.REWIND -> "Retroceder 10 s" to null
        PlayerAction.FORWARD -> "Adelantar 10 s" to null
        PlayerAction.EPISODES -> "Episodios" to Icons.Filled.List
        PlayerAction.QUALITY -> "Calidad: $qualityLabel" to Icons.Filled.Settings
        PlayerAction.RETRY -> "Reintentar" to Icons.Filled.Refresh
    }
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Color.White else Color.White.copy(alpha = 0.1f))
            .border(
                if (selected) m.dp(2.2) else m.dp(1),
                if (selected) Color.White else Roco.line,
                shape
            )
            .padding(horizontal = m.dp(22), vertical = m.dp(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The gap after the icon is added only when an icon exists, so text-only buttons stay
        // evenly padded.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (selected) Roco.base else Roco.ink,
                modifier = Modifier.size(m.dp(22))
            )
            Spacer(Modifier.width(m.dp(7)))
        }
        Text(
            text = label,
            color = if (selected) Roco.base else Roco.ink,
            fontSize = m.sp(20),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Shows two rows, seasons and the chapters of the selected season. The two list states are
 * remembered here, so they reset each time the panel is closed and reopened, because the
 * composable leaves composition.
 */
@Composable
private fun EpisodesPanel(controller: PlayerController) {
    val m = LocalMetrics.current
    val seasons = controller.seasons
    val seasonEpisodes = controller.seasonEpisodes
    val seasonState = rememberLazyListState()
    val episodeState = rememberLazyListState()

    // seasonIndex is the cursor's position in seasons; scrolling to the item before it keeps the
    // previous chip in view, and index 0 stays at 0.
    LaunchedEffect(controller.seasonIndex) {
        // runCatching keeps a failed or interrupted scroll from escaping the effect. For example,
        // seasonIndex 3 scrolls to item 2.
        runCatching { seasonState.animateScrollToItem((controller.seasonIndex - 1).coerceAtLeast(0)) }
    }
    // episodeInSeason is the cursor's position in the season's list; keyed on selectedSeason too,
    // so switching season while in the episode row scrolls the new list.
    LaunchedEffect(controller.episodeZone, controller.selectedSeason, controller.episodeInSeason) {
        // The scroll happens only while the cursor is in the episode row; while it is in the
        // season row, the chapter list keeps its position.
        if (controller.episodeZone == EpisodeZone.EPISODES) {
            runCatching { episodeState.animateScrollToItem((controller.episodeInSeason - 1).coerceAtLeast(0)) }
        }
    }

    // The 72% black backdrop dims the video, and the content is anchored to the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f)),
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0xF20A0C14))
                    )
                )
                .padding(horizontal = m.dp(56), vertical = m.dp(22))
        ) {
            Text("Episodios", color = Roco.ink, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(m.dp(4)))
            Text(
                text = "Elegí temporada y capítulo · Atrás para volver",
                color = Roco.quiet,
                fontSize = m.sp(18)
            )
            Spacer(Modifier.height(m.dp(14)))

            // Temporadas
            Text(
                text = "TEMPORADA",
                color = Roco.faint,
                fontSize = m.sp(12),
                fontWeight = FontWeight.SemiBold,
                letterSpacing = m.sp(1.4)
            )
            Spacer(Modifier.height(m.dp(6)))
            // The end content padding lets the last chip scroll clear of the right edge.
            LazyRow(
                state = seasonState,
                horizontalArrangement = Arrangement.spacedBy(m.dp(8)),
                contentPadding = PaddingValues(end = m.dp(24))
            ) {
                // selected marks the chip under the cursor while focus is in the season row.
                // highlighted keeps the chosen season visible in either row.
                itemsIndexed(seasons) { index, season ->
                    SeasonChip(
                        seasonNumber = season,
                        episodeCount = controller.episodes.count { it.season == season },
                        selected = controller.episodeZone == EpisodeZone.SEASONS &&
                                index == controller.seasonIndex,
                        highlighted = season == controller.selectedSeason
                    )
                }
            }

            Spacer(Modifier.height(m.dp(12)))

            // Capitulos de la temporada seleccionada
            Text(
                text = "CAPÍTULO",
                color = Roco.faint,
                fontSize = m.sp(12),
                fontWeight = FontWeight.SemiBold,
                letterSpacing = m.sp(1.4)
            )
            Spacer(Modifier.height(m.dp(6)))
            // Because inProgress is matched by embed rather than by index, the playing chapter is
            // marked again when its season is shown, even after switching seasons.
            LazyRow(
                state = episodeState,
                horizontalArrangement = Arrangement.spacedBy(m.dp(8)),
                contentPadding = PaddingValues(end = m.dp(24))
            ) {
                // selected follows the cursor (its position episodeInSeason in the shown season).
                // inProgress marks the episode playing, matched by embed. Both can hold for the
                // same chip.
                itemsIndexed(seasonEpisodes) { index, episode ->
                    EpisodeChip(
                        episode = episode,
                        selected = controller.episodeZone == EpisodeZone.EPISODES &&
                                index == controller.episodeInSeason,
                        inProgress = controller.currentEpisode?.embed == episode.embed
                    )
                }
            }

            Spacer(Modifier.height(m.dp(10)))
            Text(
                text = "← → Elegir   ·   ↑ ↓ Temporada / Capítulo   ·   OK Confirmar",
                color = Roco.faint,
                fontSize = m.sp(15)
            )
        }
    }
}

/**
 * Styling precedence is selected, then highlighted, then plain, so a chip under the cursor shows
 * white even when it is also the chosen season.
 */
@Composable
private fun SeasonChip(seasonNumber: Int, episodeCount: Int, selected: Boolean, highlighted: Boolean) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(8))
    Column(
        modifier = Modifier
            .clip(shape)
            .background(
                when {
                    selected -> Color.White
                    highlighted -> Color.White.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .border(
                if (selected) m.dp(2.2) else m.dp(1),
                if (selected) Color.White else if (highlighted) Color.White.copy(alpha = 0.55f) else Roco.line,
                shape
            )
            .padding(horizontal = m.dp(20), vertical = m.dp(8)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "T$seasonNumber",
            color = if (selected) Roco.base else Roco.ink,
            fontSize = m.sp(20),
            fontWeight = FontWeight.Bold
        )
        // The count shown is the one passed in, read as "N cap.".
        Text(
            text = "$episodeCount cap.",
            color = if (selected) Roco.base.copy(alpha = 0.7f) else Roco.quiet,
            fontSize = m.sp(13)
        )
    }
}

/**
 * The fixed 178 width keeps chapter chips the same size whatever their text.
 */
@Composable
private fun EpisodeChip(episode: Episode, selected: Boolean, inProgress: Boolean) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(9))
    Column(
        modifier = Modifier
            .width(m.dp(178))
            .clip(shape)
            .background(
                when {
                    selected -> Color.White
                    inProgress -> Color.White.copy(alpha = 0.17f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .border(
                if (selected) m.dp(2.2) else m.dp(1),
                if (selected) Color.White else Roco.line,
                shape
            )
            .padding(horizontal = m.dp(8), vertical = m.dp(10)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Capítulo ${episode.episode}",
            color = if (selected) Roco.base else Roco.ink,
            fontSize = m.sp(20),
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(m.dp(3)))
        // An in-progress chip reads "En curso"; others show their code, for example season 2
        // episode 5 gives "T2 · E5".
        Text(
            text = if (inProgress) "En curso" else "T${episode.season} · E${episode.episode}",
            color = if (selected) Roco.base.copy(alpha = 0.7f) else Roco.quiet,
            fontSize = m.sp(15),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a box in the bottom-end corner listing quality labels. The row at qualityIndex gets a
 * white background and bold text, while the row at selectedQuality gets a check mark, and both can
 * be the same row.
 */
@Composable
private fun QualityPanel(controller: PlayerController) {
    val m = LocalMetrics.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.BottomEnd
    ) {
        Column(
            modifier = Modifier
                .padding(m.dp(38))
                .width(m.dp(352))
                .clip(RoundedCornerShape(m.dp(12)))
                .background(Roco.baseSoft)
                .border(m.dp(1), Roco.line, RoundedCornerShape(m.dp(12)))
                .padding(horizontal = m.dp(12), vertical = m.dp(12))
        ) {
            Text("Calidad de video", color = Roco.ink, fontSize = m.sp(26), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(m.dp(8)))
            controller.qualityLabels.forEachIndexed { index, label ->
                val selected = controller.qualityIndex == index
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(m.dp(7)))
                        .background(if (selected) Color.White else Color.Transparent)
                        .padding(horizontal = m.dp(10), vertical = m.dp(8)),
                    verticalAlignment = Alignment.Top
                ) {
                    // The check mark is added to the label text itself, so it is drawn in the same
                    // colour and weight as the label.
                    val text = if (controller.selectedQuality == index) "$label   ✓" else label
                    Text(
                        text = text,
                        color = if (selected) Roco.base else Roco.ink,
                        fontSize = m.sp(22),
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

/**
 * Formats a non-positive value as "0:00"; otherwise integer division drops the milliseconds. For
 * example, 3_725_000 gives 3725 s, or 1 h 2 min 5 s, shown as "1:02:05", and 65_000 gives "1:05".
 */
private fun formatTime(ms: Long): String {
    if (ms <= 0L) return "0:00"
    val total = ms / 1000
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    // The hours field appears only from one hour up, and minutes are zero-padded only when hours
    // are shown.
    return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
    else String.format("%d:%02d", minutes, seconds)
}
