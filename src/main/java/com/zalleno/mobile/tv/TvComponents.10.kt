package com.zalleno.mobile.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun EmptyState(title: String, detail: String) {
    // Sizes come from the LocalMetrics value in scope, so both components follow whatever metrics
    // the surrounding composition provides.
    val m = LocalMetrics.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = m.dp(56), vertical = m.dp(40)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Roco.ink, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        // Detail text has a fixed metrics size rather than a theme style.
        Spacer(Modifier.height(m.dp(8)))
        Text(detail, color = Roco.quiet, fontSize = m.sp(12), textAlign = TextAlign.Center)
    }
}

@Composable
fun LoadingBar(text: String) {
    val m = LocalMetrics.current
    Row(Modifier.padding(horizontal = m.dp(56), vertical = m.dp(28)), verticalAlignment = Alignment.CenterVertically) {
        // The dot is a text glyph at the label's size, so it scales with the label and the Row
        // centers the two vertically.
        Text("●", color = Roco.violetSoft, fontSize = m.sp(12))
        Spacer(Modifier.width(m.dp(10)))
        Text(text, color = Roco.quiet, fontSize = m.sp(12))
    }
}
