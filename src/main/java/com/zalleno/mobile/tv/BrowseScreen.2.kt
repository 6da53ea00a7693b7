package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// ─── Hero featured block ───────────────────────────────────

@Composable
private fun HeroBlock(controller: BrowseController) {
    val m = LocalMetrics.current
    // With no featured item, a placeholder of the full hero height shows only while loading;
    // otherwise nothing is drawn, and the return leaves the composable in both cases.
    val f = controller.featured ?: run {
        if (controller.loading) Box(Modifier.fillMaxWidth().height(m.dp(316)), contentAlignment = Alignment.Center) {
            Text("Cargando…", fontSize = m.sp(14), color = Roco.quiet)
        }
        return
    }

    // The hero buttons show focus only when neither the rail nor the top bar has focus, and only
    // on row 0; currentColumn 0, 1 and 2 pick play, list and info.
    val ctxActive = !controller.railFocused && !controller.topFocused
    val buttonIndex = controller.currentColumn
    // The read value is discarded; reading it makes a change to the favorites version recompose
    // this block, so isFavorite below runs again and the list button label stays current.
    controller.favoritesVersion   // dependencia para recomposición
    val fav = controller.isFavorite(f)

    // Geometría del bloque, escalada con metrics
    val heroH    = m.dp(316)
    val miniLeft = m.dp(56)
    val miniW    = m.dp(176)
    // 176 × 264 keeps the 2:3 portrait ratio.
    val miniH    = m.dp(264)
    // 264 is miniLeft 56 plus miniW 176 plus a 32 gap, so the text starts clear of the thumbnail.
    val textLeft = m.dp(264)
    val rightMax = m.dp(56)
    val glowSize = m.dp(300)
    val glowLeft = m.dp(18)

    // Children draw in order: the glow, then the text, then the thumbnail on top.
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
                color = Roco.ink, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            Spacer(Modifier.height(m.dp(10)))
            // Metadata (año · géneros), o ausente si falta.
            val meta = listOfNotNull(
                f.year.ifBlank { null },
                controller.featuredGenres.take(3).joinToString(" · ").ifBlank { null },
            ).joinToString("  ·  ")
            // With a blank year and no genres the text is empty and the row is skipped.
            if (meta.isNotBlank()) {
                Text(meta, fontSize = m.sp(13), color = Roco.quiet,
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(m.dp(24)))
            // CTA row
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.dp(10)),
                verticalAlignment = Alignment.Top,
            ) {
                val playIsIcon = f.kind.episodic
                PrimaryButton(
                    label = if (playIsIcon) "Ver episodios" else "Reproducir",
                    icon = Icons.Filled.PlayArrow,
                    focused = ctxActive && controller.rowIndex == 0 && buttonIndex == 0,
                    onClick = { },
                )
                GhostButton(
                    label = if (fav) "✓ En mi lista" else "＋ Mi lista",
                    icon = null,
                    focused = ctxActive && controller.rowIndex == 0 && buttonIndex == 1,
                    onClick = { },
                )
                GhostButton(
                    label = "Más info",
                    icon = TvIcons.info,
                    focused = ctxActive && controller.rowIndex == 0 && buttonIndex == 2,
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
            SizedImage(
                url = f.img,
                width = 420,
                modifier = Modifier.fillMaxSize(),
                contentDescription = f.name,
            )
        }
    }

    Spacer(Modifier.height(m.dp(4)))
}
