package com.zalleno.mobile.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Title
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelsController(private val scope: CoroutineScope) {

    var channels by mutableStateOf<List<Title>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var categories by mutableStateOf<List<String>>(emptyList())
        private set
    var category by mutableStateOf<String?>(null)
        private set
    var chosen by mutableStateOf<Title?>(null)
        private set
    var zone by mutableStateOf(ChannelZone.CHIPS)
        private set
    var chipIndex by mutableIntStateOf(0)
        private set
    var listIndex by mutableIntStateOf(0)
        private set
    /**
     * Counter stamped on each load so that results from an outdated load are dropped.
     */
    private var request = 0

    var onRail: () -> Unit = {}
    var onTop: () -> Unit = {}
    var onPlay: (Title) -> Unit = {}

    /**
     * Recomputed on every read, so it always reflects the current category; a null category shows
     * every channel.
     */
    val filtered: List<Title>
        get() = channels.filter { category == null || it.category == category }

    /**
     * Does nothing while a load is running or once channels exist. A failed fetch yields an empty
     * list, so a later call retries.
     */
    fun load() {
        if (loading || channels.isNotEmpty()) return
        loading = true
        val token = ++request
        scope.launch {
            val loaded = try {
                Api.channels()
            } catch (_: Throwable) {
                emptyList()
            }
            if (token != request) return@launch
            channels = loaded
            val cats = loaded.mapNotNull { it.category.takeIf { c -> c.isNotBlank() } }
            categories = listOf("Todos") + cats.distinct().sorted()
            chosen = loaded.firstOrNull()
            loading = false
        }
    }

    private fun select(index: Int) {
        val list = filtered
        if (list.isEmpty()) return
        // Clamps the index to the filtered list; with 5 items, index 7 becomes 4. An empty list
        // leaves the state unchanged.
        listIndex = index.coerceIn(0, list.lastIndex)
        chosen = list[listIndex]
    }

    /**
     * Returns false for keys the current zone ignores, so the caller can handle them elsewhere.
     */
    fun handleKey(key: TvKey): Boolean {
        when (zone) {
            ChannelZone.CHIPS -> when (key) {
                TvKey.LEFT -> if (chipIndex > 0) chipIndex-- else onRail()
                // Stops at the last chip; with no categories the upper bound becomes 0 rather than
                // -1.
                TvKey.RIGHT -> chipIndex = (chipIndex + 1).coerceAtMost((categories.size - 1).coerceAtLeast(0))
                TvKey.DOWN -> {
                    zone = ChannelZone.LIST
                    // Keeps the current channel highlighted if it passes the filter (matched by
                    // embed); otherwise the first channel is used.
                    val keep = filtered.indexOfFirst { it.embed == chosen?.embed }
                    select(if (keep >= 0) keep else 0)
                }
                TvKey.UP -> onTop()
                TvKey.OK -> {
                    category = if (chipIndex == 0) null else categories.getOrNull(chipIndex)
                    zone = ChannelZone.LIST
                    listIndex = 0
                    chosen = filtered.firstOrNull()
                }
                else -> return false
            }
            ChannelZone.LIST -> when (key) {
                TvKey.LEFT -> onRail()
                TvKey.RIGHT -> zone = ChannelZone.PREVIEW
                TvKey.DOWN -> select(listIndex + 1)
                // UP on the first row returns focus to the chips.
                TvKey.UP -> if (listIndex > 0) select(listIndex - 1) else zone = ChannelZone.CHIPS
                TvKey.OK -> chosen?.let(onPlay)
                else -> return false
            }
            ChannelZone.PREVIEW -> when (key) {
                TvKey.LEFT -> zone = ChannelZone.LIST
                TvKey.OK -> chosen?.let(onPlay)
                else -> return false
            }
        }
        return true
    }
}
