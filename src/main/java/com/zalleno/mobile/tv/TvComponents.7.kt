package com.zalleno.mobile.tv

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Title

@Composable
fun PosterCard(
    title: Title,
    width: Dp,
    focused: Boolean,
    wide: Boolean = false,
    crop: Boolean = false,
) {
    val tw = LocalMetrics.current
    val context = LocalContext.current
    // The focus zoom is off in crop mode, so crop cards never grow. The zoom is 1.055 over a 160
    // ms tween.
    val scale by animateFloatAsState(
        targetValue = if (focused && !crop) 1.055f else 1f,
        animationSpec = tween(160),
        label = "cardScale",
    )
    val shape = RoundedCornerShape(tw.dp(11))
    // A altura deriva da largura: 16:9 no modo largo, 2:3 (vertical) nos demais.
    val bodyHeight = if (wide) width * 9f / 16f else width * 3f / 2f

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
                    // The thicker focus border replaces the faint one instead of stacking on it.
                    // Border draws inside the bounds, so changing its width leaves the layout
                    // unchanged.
                    Modifier.border(tw.dp(2.6), Color.White, shape)
                } else {
                    Modifier.border(tw.dp(1), Color.White.copy(alpha = 0.07f), shape)
                },
            ),
    ) {
        // Example: with width 320 the body is 180 tall, and the image gets 180 × 0.55 = 99 of
        // width. The text column takes the rest.
        if (wide) {
            // Modo largo: a imagem fica à esquerda e o texto do título à direita.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bodyHeight)
                    .padding(tw.dp(12)),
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
                        .padding(start = tw.dp(12)),
                ) {
                    Text(
                        text = title.name,
                        color = Roco.ink,
                        fontSize = tw.sp(18),
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = tw.sp(22),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An episode label takes priority over the year. If both are blank, the line
                    // is omitted.
                    val year = title.episodeLabel.ifBlank { title.year }
                    if (year.isNotBlank()) {
                        Text(text = year, color = Roco.quiet, fontSize = tw.sp(15))
                    }
                    Spacer(Modifier.height(tw.dp(10)))
                    // Reserva sempre a altura da barra, alinhada no topo, para que todos os
                    // cartões tenham a mesma altura, com ou sem progresso.
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(tw.dp(32)),
                    ) {
                        // The duration check keeps the division from running on zero, and coerceIn
                        // clamps stray positions. For example, position 5400 against duration 3600
                        // gives 1.5, which is shown as 1.0 and "100 % visto". A negative position
                        // is shown as 0.
                        if (title.duration > 0) {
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
                                        .height(tw.dp(7))
                                        .clip(CircleShape)
                                        .background(Roco.line),
                                ) {
                                    // The fraction is the clamped progress, so the fill never
                                    // exceeds the track.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth(progress)
                                            .fillMaxHeight()
                                            .background(Roco.violetSoft),
                                    )
                                }
                                Spacer(Modifier.height(tw.dp(4)))
                                // toInt truncates rather than rounds, so 0.999 reads "99 % visto".
                                // Only a clamped 1.0 reaches 100.
                                Text(
                                    text = "${(progress * 100).toInt()} % visto",
                                    color = Roco.quiet,
                                    fontSize = tw.sp(14),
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
                // Keying on title.img resets the flag when the card shows another title, so an
                // earlier load error does not leave the fallback icon over a new image.
                var failed by remember(title.img) { mutableStateOf(false) }
                // Channels always use Fit, even in crop mode. Only other kinds are cropped to fill
                // the 2:3 box.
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
                    Icon(
                        imageVector = TvIcons.tv,
                        contentDescription = null,
                        tint = Roco.quiet,
                        modifier = Modifier.size(tw.dp(32)),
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
                        horizontal = tw.dp(10),
                        vertical = tw.dp(9),
                    ),
            ) {
                // In crop mode, minLines and maxLines are both 2, so a short name still takes two
                // lines and crop cards stay the same height.
                Text(
                    text = title.name,
                    color = Roco.ink,
                    fontSize = tw.sp(if (crop) 15 else 17),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = tw.sp(if (crop) 18 else 21),
                    maxLines = if (crop) 2 else 1,
                    minLines = if (crop) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A 2ª linha (ano ou categoria) só aparece se houver texto ou no modo crop.
                val meta = when {
                    title.year.isNotBlank() -> title.year
                    title.category.isNotBlank() -> title.category
                    else -> ""
                }
                // In crop mode an empty meta line is still laid out, for the same uniform height.
                if (meta.isNotBlank() || crop) {
                    Spacer(Modifier.height(tw.dp(2)))
                    Text(text = meta, color = Roco.quiet, fontSize = tw.sp(14), maxLines = 1)
                }
            }
        }
    }
}
