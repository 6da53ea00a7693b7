/*
 * Fetches JSON from a media HTTP API and turns it into Title, Page, Genre and Detail values for
 * list, genre, channel, search and detail screens. Every public call goes through the private get,
 * which builds the query string, can serve from a small in-memory cache, and runs the blocking
 * HttpURLConnection on the IO dispatcher. list and search both read their arrays through
 * parseItems, and channels chains several list calls. Failures surface as exceptions: HTTP 400 or
 * above raises IllegalStateException, and a body that is not JSON throws from the JSONObject
 * constructor.
 */
package com.zalleno.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * A getter rather than a stored value, so the system property is read again on every request
     * and can be changed at runtime.
     */
    private val BASE get() = System.getProperty("rocoflex.media", "https://media-api.example")
    private const val UA =
        "Mozilla/5.0 (Linux; Android 9; AFTMM Build/PS7233) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 RocoFlex/2.0"

    // caché en memoria simple (url -> vencimiento y body) con expiración
    private val cache = object : LinkedHashMap<String, Pair<Long, String>>(64, 0.75f, true) {
        // Once a put makes the map hold more than 40 entries, the least recently used one is
        // dropped. Expired entries are not purged; they stay until evicted or overwritten.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, String>>) =
            size > 40
    }

    /**
     * Keys and values are form-encoded as UTF-8 in the map's iteration order, so equal params give
     * an equal URL, which is the cache key. For example, path "/x" with q="a b" gives BASE +
     * "/x?q=a+b".
     */
    private fun url(path: String, params: Map<String, String>): String {
        val qs = params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        return BASE + path + if (qs.isEmpty()) "" else "?$qs"
    }

    /**
     * A cacheMs of 0 skips both the cache read and the cache write.
     */
    private suspend fun get(path: String, params: Map<String, String> = emptyMap(), cacheMs: Long = 0): String =
        withContext(Dispatchers.IO) {
            val target = url(path, params)
            if (cacheMs > 0) {
                synchronized(cache) {
                    // An entry is returned only while its expiry time is still in the future. A
                    // stale entry stays in place until a successful fetch overwrites it.
                    cache[target]?.let { (exp, body) -> if (exp > System.currentTimeMillis()) return@withContext body }
                }
            }
            val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 25_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json, text/plain, */*")
                setRequestProperty("Referer", "https://media-api.example/")
                setRequestProperty("Origin", "https://media-api.example")
                setRequestProperty("User-Agent", UA)
            }
            try {
                val code = conn.responseCode
                // For error codes the errorStream is read, and if it is null the body becomes an
                // empty string.
                val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (code >= 400) {
                    // A JSON body with a non-blank "message" supplies the exception text;
                    // otherwise the text is, for example, "HTTP 503".
                    val msg = runCatching { JSONObject(body).optString("message") }.getOrNull()
                    throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "HTTP $code")
                }
                // Only successful bodies are cached.
                if (cacheMs > 0) synchronized(cache) {
                    cache[target] = System.currentTimeMillis() + cacheMs to body
                }
                body
            } finally {
                conn.disconnect()
            }
        }

    private fun parseItems(root: JSONObject, kind: Kind): List<Title> {
        // las listas vienen en "items" o en "channels"
        val arr = root.optJSONArray("items") ?: root.optJSONArray("channels") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    Title(
                        kind = kind,
                        id = o.optString("id").takeIf { it.isNotBlank() && it != "null" },
                        name = o.optString("name", "Sin título"),
                        img = o.optString("img"),
                        year = o.optString("year"),
                        category = o.optString("category"),
                        embed = o.optString("embed").takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }
    }

    suspend fun list(kind: Kind, page: Int = 1, limit: Int = 20, genre: String? = null, year: String? = null): Page {
        val params = linkedMapOf("page" to page.toString(), "limit" to limit.toString())
        if (!genre.isNullOrBlank()) params["genre"] = genre
        if (!year.isNullOrBlank()) params["year"] = year
        val body = get(kind.listPath, params, cacheMs = 300_000)
        val json = JSONObject(body)
        return Page(
            items = parseItems(json, kind),
            page = json.optInt("page", page),
            pages = json.optInt("pages", 1),
            total = json.optInt("total", 0),
        )
    }

    suspend fun genres(): List<Genre> {
        val body = get("/api/movies", cacheMs = 600_000)
        val arr = JSONObject(body).optJSONArray("genres") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name")
                if (name.isBlank()) continue
                // The slug keeps the raw name, and only the label goes through genreLabel.
                add(Genre(slug = name, label = genreLabel(name), total = o.optInt("total")))
            }
        }
    }

    /** Canales: junta hasta 4 páginas; las que fallan se saltan y se quitan los repetidos. */
    suspend fun channels(): List<Title> {
        val out = ArrayList<Title>()
        // If the first page fails, the exception propagates. Failures on later pages are swallowed
        // by runCatching.
        val first = list(Kind.CHANNEL, 1, 20)
        out.addAll(first.items)
        // With pages = 7, only pages 2 to 4 are fetched. With pages = 1, the loop does not run.
        val totalPages = first.pages.coerceAtMost(4)
        var page = 2
        while (page <= totalPages) {
            runCatching { out.addAll(list(Kind.CHANNEL, page, 20).items) }
            page++
        }
        // Duplicates are found by embed, or by name when embed is null, and the first occurrence
        // is kept.
        return out.distinctBy { it.embed ?: it.name }
    }

    suspend fun search(kind: Kind, query: String, page: Int = 1, limit: Int = 20): List<Title> {
        val q = query.trim()
        // After trimming, a query shorter than 2 characters returns an empty list without a
        // request. Search results are never cached.
        if (q.length < 2) return emptyList()
        val body = get(
            "/api/search",
            mapOf("q" to q, "kind" to kind.key, "limit" to limit.toString(), "page" to page.toString()),
        )
        return parseItems(JSONObject(body), kind)
    }

    suspend fun detail(kind: Kind, id: String): Detail {
        // Channels have no detail page.
        if (kind == Kind.CHANNEL || kind.detailPath.isBlank()) throw IllegalArgumentException("Sin ficha")
        val body = get("${kind.detailPath}/$id", cacheMs = 180_000)
        val o = JSONObject(body)
        val base = Title(
            kind = kind,
            id = id,
            name = o.optString("name", "Sin título"),
            img = o.optString("img"),
            year = o.optString("year"),
            embed = o.optString("embed").takeIf { it.isNotBlank() && it != "null" },
        )
        val genresArr = o.optJSONArray("genres") ?: JSONArray()
        val genreList = buildList {
            for (i in 0 until genresArr.length()) genresArr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
        }
        val epsArr = o.optJSONArray("episodes") ?: JSONArray()
        val episodes = buildList {
            for (i in 0 until epsArr.length()) {
                val e = epsArr.optJSONObject(i) ?: continue
                add(
                    Episode(
                        season = e.optInt("season", 1),
                        episode = e.optInt("episode", i + 1),
                        name = e.optString("name", "Episodio ${i + 1}"),
                        embed = e.optString("embed").takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }
        return Detail(base, genreList, episodes)
    }
}
