package com.zalleno.mobile.data

import java.net.URL

// Extrae la ruta /e/... de un enlace del reproductor; null si no es de ese host o no tiene esa forma.
object StreamLink {
    fun pathOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            // A malformed URL throws here and yields null.
            val parsed = URL(url)
            if (!parsed.host.endsWith("openplayer.sbs")) null
            else parsed.path.takeIf { it.startsWith("/e/") }
        } catch (_: Exception) { null }
    }
}
