/*
 * Keeps favorites, watch history and recent searches in SharedPreferences as JSON arrays, loading
 * them once at construction and rewriting the whole array after each change. The public lists are
 * replaced rather than mutated and stay capped, newest first: 120 favorites, 30 history entries
 * and 8 searches. Titles are matched by key, so a repeated entry moves to the front instead of
 * being duplicated. A separate in-memory map, guarded by its own lock, holds a URL per embed with
 * an expiry time. importLegacy can fill empty lists from older JSON.
 */
package com.zalleno.mobile.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class Store(context: Context) {
    private val prefs = context.getSharedPreferences("roco_native", Context.MODE_PRIVATE)
    /**
     * Each value pairs a URL with an absolute expiry in epoch milliseconds, and the map is only
     * touched inside synchronized(sourceCache).
     */
    private val sourceCache = HashMap<String, Pair<String, Long>>()

    var favorites: List<Title> = emptyList()
        private set
    var history: List<Title> = emptyList()
        private set
    var recentSearches: List<String> = emptyList()
        private set

    init {
        try { prefs.edit().remove("sources").apply() } catch (_: Throwable) {} // la clave "sources" ya no se usa
        favorites = readTitles("favorites")
        history = readTitles("history")
        recentSearches = readStrings("recent")
    }

    /**
     * Bad entries are dropped one at a time by runCatching, including non-object entries whose
     * null fails inside it. An unparseable array gives an empty list.
     */
    private fun readTitles(key: String): List<Title> = try {
        val array = JSONArray(prefs.getString(key, "[]"))
        (0 until array.length()).mapNotNull { runCatching { Title.fromJson(array.optJSONObject(it)) }.getOrNull() }
    } catch (_: Throwable) { emptyList() }

    /**
     * Blank strings are skipped.
     */
    private fun readStrings(key: String): List<String> = try {
        val array = JSONArray(prefs.getString(key, "[]"))
        (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
    } catch (_: Throwable) { emptyList() }

    private fun writeTitles(key: String, titles: List<Title>) {
        prefs.edit().putString(key, JSONArray().also { array -> titles.forEach { array.put(it.toJson()) } }.toString()).apply()
    }

    private fun writeStrings(key: String, values: List<String>) {
        prefs.edit().putString(key, JSONArray().also { array -> values.forEach { array.put(it) } }.toString()).apply()
    }

    fun isFavorite(title: Title) = favorites.any { it.key == title.key }

    fun toggleFavorite(title: Title): Boolean {
        // Removal drops every entry with the same key. Adding prepends and then keeps 120, so the
        // 121st oldest favorite falls off while the new one is always kept. The return value is
        // the new state: true after adding, false after removing.
        favorites = if (isFavorite(title)) favorites.filterNot { it.key == title.key } else (listOf(title) + favorites).take(120)
        writeTitles("favorites", favorites)
        return isFavorite(title)
    }

    fun hasHistory() = history.isNotEmpty()

    fun remember(title: Title, embed: String?, positionMs: Long, durationMs: Long) {
        val updated = title.copy(embed = embed, position = positionMs, duration = durationMs)
        // For example, with history [A, B], remembering B gives [B', A], where B' carries the new
        // embed, position and duration.
        history = (listOf(updated) + history.filterNot { it.key == updated.key }).take(30)
        writeTitles("history", history)
    }

    /**
     * Returns 0 when the title is not in history.
     */
    fun positionFor(title: Title): Long = history.firstOrNull { it.key == title.key }?.position ?: 0L

    fun addRecentSearch(query: String) {
        val clean = query.trim()
        // Single-character and blank queries are ignored. Matching ignores case, so searching
        // "Matrix" and then "matrix" leaves only "matrix" at the front.
        if (clean.length < 2) return
        recentSearches = (listOf(clean) + recentSearches.filterNot { it.equals(clean, ignoreCase = true) }).take(8)
        writeStrings("recent", recentSearches)
    }

    fun clearRecentSearches() { recentSearches = emptyList(); writeStrings("recent", recentSearches) }

    // Caché en memoria de la fuente por embed; no se persiste. Solo vale si le queda más de un minuto.
    fun cachedSource(embed: String): String? = synchronized(sourceCache) {
        // An entry with 60 seconds or less left counts as a miss, but it is not removed here.
        sourceCache[embed]?.takeIf { it.second > System.currentTimeMillis() + 60_000 }?.first
    }

    fun storeSource(embed: String, url: String, expiresAt: Long) {
        // An expiresAt of zero or below becomes one hour from now.
        val expiry = if (expiresAt > 0) expiresAt else System.currentTimeMillis() + 3_600_000
        synchronized(sourceCache) { sourceCache[embed] = url to expiry }
    }

    fun forgetSource(embed: String) {
        synchronized(sourceCache) { sourceCache.remove(embed) }
    }

    // Importación única de favoritos/historial antiguos.
    fun legacyImported() = prefs.getBoolean("legacy_imported", false)
    fun markLegacyImported() { prefs.edit().putBoolean("legacy_imported", true).apply() }

    fun importLegacy(favoritesJson: String?, historyJson: String?) {
        try {
            // If either list already has entries, the method returns at once without changing any
            // data.
            if (favorites.isNotEmpty() || history.isNotEmpty()) return
            // Favorites are written before history is parsed, so malformed history JSON still
            // leaves the imported favorites saved. distinctBy keeps the first entry for each key.
            val legacyFavorites = readLegacyTitles(JSONArray(favoritesJson ?: "[]"))
            favorites = legacyFavorites.distinctBy { it.key }.take(120)
            writeTitles("favorites", favorites)
            val legacyHistory = readLegacyTitles(JSONArray(historyJson ?: "[]"))
            history = legacyHistory.distinctBy { it.key }.take(30)
            writeTitles("history", history)
        } catch (_: Throwable) {
        }
        // Reached after a full import or after any exception inside the try.
        markLegacyImported()
    }

    /**
     * Legacy position and duration are multiplied by 1000 into the millisecond fields, so 12.5
     * becomes 12500. Entries that are not objects are skipped, and episodeLabel keeps its default.
     */
    private fun readLegacyTitles(array: JSONArray): List<Title> =
        (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            Title(
                kind = Kind.of(obj.optString("kind")),
                id = obj.optString("id").takeIf { it.isNotBlank() && it != "null" },
                name = obj.optString("name", "Sin título"),
                img = obj.optString("img"),
                year = obj.optString("year"),
                category = obj.optString("category"),
                embed = obj.optString("embed").takeIf { it.isNotBlank() && it != "null" },
                position = (obj.optDouble("position", 0.0) * 1000).toLong(),
                duration = (obj.optDouble("duration", 0.0) * 1000).toLong()
            )
        }
}
