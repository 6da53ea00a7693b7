package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.zalleno.mobile.data.Title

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
    if (title == null) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Elegí un canal", color = Roco.quiet, fontSize = m.sp(13))
      }
      // Returns from ChannelPreview itself, so an empty selection keeps the rounded frame but
      // skips the backdrop, gradient and Play button.
      return
    }
    SizedImage(
      title.img,
      width = 480,
      modifier = Modifier.fillMaxSize().alpha(0.22f),
      contentScale = ContentScale.Crop
    )
    // Drawn after the backdrop image so it sits on top of it, darkening the already faint artwork
    // behind the text.
    Box(
      Modifier.fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color(0x9905050B), Roco.base.copy(alpha = 0.98f))))
    )
    Column(
      Modifier.fillMaxSize().padding(m.dp(26)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // This and the weighted spacer below split the leftover height equally, so the logo and name
      // block stays centred between the top padding and the button.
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
      // Capped at two lines with an ellipsis, so a long name takes at most two lines of height.
      Text(
        title.name,
        color = Roco.ink,
        style = MaterialTheme.typography.headlineMedium,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
      )
      // A blank or whitespace-only category falls back to "En vivo", so this line is never empty.
      Text(
        if (title.category.isBlank()) "En vivo" else title.category,
        color = Roco.quiet,
        fontSize = m.sp(12),
        textAlign = TextAlign.Center,
        maxLines = 1
      )
      Spacer(Modifier.weight(1f))
      PrimaryButton(
        text = "Ver en vivo",
        icon = Icons.Filled.PlayArrow,
        focused = focused,
        onClick = {}
      )
      Spacer(Modifier.height(m.dp(10)))
      Text("OK para reproducir", color = Roco.faint, fontSize = m.sp(10))
    }
  }
}
