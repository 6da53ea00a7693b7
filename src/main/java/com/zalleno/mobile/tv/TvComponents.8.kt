package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun SizedImage(url: String, size: Int, modifier: Modifier, scale: ContentScale = ContentScale.Fit, contentDescription: String? = null) {
    val context = LocalContext.current
    // Coil decodes the image at size pixels per side rather than its full resolution, then
    // crossfades over 150 ms.
    AsyncImage(
        model = ImageRequest.Builder(context).data(url).size(size).crossfade(150).build(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = scale,
    )
}

@Composable
fun MoreCard(width: Dp, focused: Boolean, loading: Boolean) {
    val m = LocalMetrics.current
    val w = width
    // Height is width times 3/2, a 2:3 portrait tile, so a 120 dp width gives 180 dp.
    val h = w * 3f / 2f
    val shape = RoundedCornerShape(m.dp(11))
    // Focus thickens the border and brightens the fill.
    val bw = if (focused) m.dp(2.6) else m.dp(1)
    val bc = if (focused) Color.White else Roco.line
    // Clipping comes before background so the fill follows the rounded corners; the border reuses
    // the same shape to trace that outline.
    Box(modifier = Modifier.width(w).height(h).clip(shape).background(Color.White.copy(alpha = if (focused) 0.16f else 0.06f)).border(bw, bc, shape), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (loading) "···" else "+", color = Roco.ink, fontSize = m.sp(30), fontWeight = FontWeight.SemiBold)
            androidx.compose.material3.Text(if (loading) "Cargando" else "Cargar más", color = Roco.quiet, fontSize = m.sp(12), fontWeight = FontWeight.SemiBold)
        }
    }
}
