package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.zalleno.mobile.data.Title

@Composable
fun ChannelTile(channel: Title, modifier: Modifier, isSelected: Boolean, isFocused: Boolean, index: Int) {
    val s = LocalMetrics.current
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(s.dp(10))
    // Selection takes precedence over focus for both fill and border; a tile that is neither still
    // gets a 1-unit border, drawn transparent.
    Row(
        modifier = modifier
            .height(s.dp(66))
            .clip(shape)
            .background(when { isSelected -> Color.White.copy(alpha = 0.17f); isFocused -> Color.White.copy(alpha = 0.09f); else -> Color.White.copy(alpha = 0.04f) })
            .then(
                if (isSelected) Modifier.border(s.dp(2.2), Color.White, shape)
                else Modifier.border(s.dp(1), if (isFocused) Roco.line else Color.Transparent, shape)
            )
            .padding(horizontal = s.dp(10)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(s.dp(38)).clip(RoundedCornerShape(s.dp(8))).background(Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center
        ) {
            // Fit inside the 38-unit box with 5-unit padding leaves a 28-unit area, so logos keep
            // their aspect ratio without cropping.
            AsyncImage(
                model = channel.img,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(s.dp(5)),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.width(s.dp(11)))
        // Weight gives the text column the width left after the logo, spacer and index, so long
        // names are ellipsized instead of pushing the index out.
        Column(modifier = Modifier.weight(1f)) {
            Text(channel.name, color = Roco.ink, fontSize = s.sp(12.5), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank or whitespace-only category falls back to the fixed label, so the second
            // line always has text.
            Text(
                channel.category.ifBlank { "En vivo" },
                color = Roco.quiet, fontSize = s.sp(10), maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Positions show 1-based: index 0 renders as "1".
        Text("${index + 1}", color = Roco.faint, fontSize = s.sp(10), fontWeight = FontWeight.SemiBold)
    }
}
