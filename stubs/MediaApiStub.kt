// Stand-in for the media API (https://media-api.example), its resolver pages and its HLS stream
// host, for tests and local runs; not the real service. Every answer is computed from media.json.
package com.zalleno.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.Provider
import java.security.Security
import java.util.Calendar
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object MediaApiStub {
    const val PROPERTY = "rocoflex.media"
    /** Host name of the stream URLs; the stream certificate is issued for it (and 127.0.0.1). */
    const val STREAM_HOST = "localhost"
    private const val SEGMENT = 10

    /** When true every /api answer is a 503, for the app's "could not load" paths. */
    @Volatile var down = false

    private var api: MockWebServer? = null
    private var streams: MockWebServer? = null
    private var savedFactory: SSLSocketFactory? = null
    private var savedVerifier: HostnameVerifier? = null

    /** Trust for the stream certificate (and the platform's), the default of HttpsURLConnection once
     *  started; for OkHttp: sslSocketFactory(socketFactory, trustManager). */
    lateinit var socketFactory: SSLSocketFactory
        private set
    lateinit var trustManager: X509TrustManager
        private set

    /** The API base URL, e.g. http://127.0.0.1:PORT. */
    val base: String get() = "http://127.0.0.1:" + (api ?: error("MediaApiStub not started")).port

    @Synchronized
    fun start(): String {
        if (api == null) {
            val held = HeldCertificate.Builder()
                .commonName(STREAM_HOST)
                .addSubjectAlternativeName(STREAM_HOST)
                .addSubjectAlternativeName("127.0.0.1")
                .build()
            val serverCerts = HandshakeCertificates.Builder().heldCertificate(held).build()
            val clientCerts = HandshakeCertificates.Builder()
                .addTrustedCertificate(held.certificate).addPlatformTrustedCertificates().build()
            trustManager = clientCerts.trustManager
            socketFactory = tlsContext(null, trustManager).socketFactory
            val loopback = InetAddress.getByName("127.0.0.1")
            streams = MockWebServer().apply {
                useHttps(tlsContext(serverCerts.keyManager, null).socketFactory, false)
                dispatcher = StreamDispatcher
                start(loopback, 0)
            }
            api = MockWebServer().apply { dispatcher = ApiDispatcher; start(loopback, 0) }
            savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            val previous = HttpsURLConnection.getDefaultHostnameVerifier()
            savedVerifier = previous
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier { host, session ->
                host == STREAM_HOST || host == "127.0.0.1" || previous.verify(host, session)
            }
        }
        System.setProperty(PROPERTY, base)
        return base
    }

    @Synchronized
    fun stop() {
        api?.shutdown(); streams?.shutdown()
        api = null; streams = null; down = false
        savedFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        savedVerifier?.let { HttpsURLConnection.setDefaultHostnameVerifier(it) }
        savedFactory = null; savedVerifier = null
        System.clearProperty(PROPERTY)
    }

    // Conscrypt's TLS when present: under Robolectric (which installs it first) the JDK's TLS fails.
    private fun tlsContext(keys: KeyManager?, trust: TrustManager?): SSLContext {
        val conscrypt = Security.getProvider("Conscrypt") ?: runCatching {
            Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as Provider
        }.getOrNull()
        val context = if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS")
        context.init(keys?.let { arrayOf(it) }, trust?.let { arrayOf(it) }, null)
        return context
    }

    /** The https stream URL the resolver reports for an embed path like /e/m01; null if unknown. */
    fun streamUrl(embedPath: String): String? {
        val id = embedId(embedPath) ?: return null
        if (id !in data.clips) return null
        val port = (streams ?: error("MediaApiStub not started")).port
        return "https://$STREAM_HOST:$port/hls/$id.m3u8"
    }

    private class Item(
        val id: String, val name: String, val age: Int?, val category: String,
        val genres: List<String>, val duration: Int, val seasons: List<Int>, val embed: String,
    )

    private class Clip(val name: String, val duration: Int)

    private class Data(val labels: Map<String, String>, val items: Map<String, List<Item>>, val clips: Map<String, Clip>)

    private val KINDS = listOf("movie", "tv", "anime", "novel", "channel")
    private val LIST_PATHS = mapOf("movies" to "movie", "tv" to "tv", "animes" to "anime", "novels" to "novel", "channels" to "channel")

    private val data: Data by lazy {
        val text = MediaApiStub::class.java.classLoader.getResourceAsStream("media.json")
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: error("media.json not on the class path")
        val root = JSONObject(text)
        val labels = root.getJSONObject("labels").let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
        val clips = HashMap<String, Clip>()
        val items = KINDS.associateWith { kind ->
            val arr = root.getJSONArray(kind)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val item = Item(
                    o.getString("id"), o.getString("name"), if (o.has("age")) o.getInt("age") else null,
                    o.optString("category"), strings(o.optJSONArray("genres")), o.getInt("dur"),
                    strings(o.optJSONArray("seasons")).map { it.toInt() }, o.getString("embed"),
                )
                clips[embedId(item.embed)!!] = Clip(item.name, item.duration)
                episodes(item).forEach { e -> clips[e.id] = Clip("${item.name} T${e.season}E${e.number}", item.duration) }
                item
            }
        }
        Data(labels, items, clips)
    }

    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.get(it).toString() }

    private class Ep(val season: Int, val number: Int, val id: String, val embed: String)

    /** Episodes are derived from the per-season counts: embed id "<title id>-<season>x<episode>". */
    private fun episodes(item: Item): List<Ep> = item.seasons.flatMapIndexed { s, count ->
        (1..count).map { n ->
            val id = "${item.id}-${s + 1}x$n"
            Ep(s + 1, n, id, item.embed.substringBefore("/e/") + "/e/" + id)
        }
    }

    private fun embedId(embed: String): String? =
        embed.substringAfter("/e/", "").substringBefore('?').trim('/').takeIf { it.isNotEmpty() }

    private fun year(item: Item): String = item.age?.let { (Calendar.getInstance().get(Calendar.YEAR) - it).toString() } ?: ""

    private fun itemJson(item: Item, base: String): JSONObject = JSONObject()
        .put("id", item.id).put("name", item.name).put("img", "$base/img/${item.id}.png")
        .put("year", year(item)).put("embed", item.embed)
        .apply { if (item.category.isNotEmpty()) put("category", item.category) }

    private object ApiDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return fail(400, "Petición inválida")
            val path = url.encodedPath
            return when {
                path == "/blank.html" -> html("<!doctype html><html><head><meta charset=\"utf-8\"></head><body></body></html>")
                path == "/resolver.html" -> resolver(url.queryParameter("embed").orEmpty())
                path.startsWith("/img/") -> MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(Buffer().write(png(path.removePrefix("/img/"))))
                !path.startsWith("/api/") -> fail(404, "No encontrado")
                down -> fail(503, "El servicio no está disponible")
                else -> api(path.removePrefix("/api/").trimEnd('/').split('/'), url)
            }
        }
    }

    private fun api(parts: List<String>, url: HttpUrl): MockResponse {
        val base = "http://127.0.0.1:${url.port}"
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        if (parts.size == 1 && parts[0] == "search") {
            val q = url.queryParameter("q").orEmpty().trim()
            val kind = url.queryParameter("kind")?.takeIf { it in KINDS } ?: "movie"
            val hits = if (q.isEmpty()) emptyList() else data.items.getValue(kind).filter { it.name.contains(q, ignoreCase = true) }
            return json(200, paged(hits, page, limit, base))
        }
        if (parts.size == 1 && parts[0] in LIST_PATHS) {
            val all = data.items.getValue(LIST_PATHS.getValue(parts[0]))
            val genre = url.queryParameter("genre")?.takeIf { it.isNotBlank() }
            val year = url.queryParameter("year")?.takeIf { it.isNotBlank() }
            val hits = all.filter { (genre == null || genre in it.genres) && (year == null || year(it) == year) }
            val out = paged(hits, page, limit, base)
            if (parts[0] == "movies") {
                val genres = JSONArray()
                all.flatMap { it.genres }.groupingBy { it }.eachCount().toSortedMap()
                    .forEach { (slug, n) -> genres.put(JSONObject().put("name", slug).put("total", n)) }
                out.put("genres", genres)
            }
            return json(200, out)
        }
        if (parts.size == 2 && parts[0] in KINDS && parts[0] != "channel") {
            val item = data.items.getValue(parts[0]).firstOrNull { it.id == parts[1] }
                ?: return fail(404, "No se encontró el título")
            val eps = JSONArray()
            for (e in episodes(item)) eps.put(JSONObject().put("season", e.season).put("episode", e.number).put("name", "Capítulo ${e.number}").put("embed", e.embed))
            val genres = JSONArray()
            item.genres.forEach { genres.put(data.labels[it] ?: it) }
            return json(200, itemJson(item, base).put("genres", genres).put("episodes", eps))
        }
        return fail(404, "No encontrado")
    }

    private fun paged(hits: List<Item>, page: Int, limit: Int, base: String): JSONObject {
        val arr = JSONArray()
        hits.drop((page - 1) * limit).take(limit).forEach { arr.put(itemJson(it, base)) }
        val pages = maxOf(1, (hits.size + limit - 1) / limit)
        return JSONObject().put("items", arr).put("page", page).put("pages", pages).put("total", hits.size)
    }

    private fun fail(code: Int, message: String) = json(code, JSONObject().put("message", message))

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    /** The page reports the stream through the app's JS bridge, as one recognisable line. */
    private fun resolver(embed: String): MockResponse {
        val stream = streamUrl(embed)
        val call = if (stream == null) "Native.onFallback();"
        else "Native.onStream(\"$stream\", \"${System.currentTimeMillis() / 1000 + 6 * 3600}\");"
        return html("<!doctype html><html><head><meta charset=\"utf-8\"><title>resolver</title></head><body>\n<script>\n$call\n</script>\n</body></html>\n")
    }

    /** A 60x90 solid-colour RGB PNG; the colour follows the name so posters differ. */
    private fun png(name: String): ByteArray {
        val w = 60; val h = 90; val c = name.hashCode()
        val rgb = byteArrayOf((0x40 + (c shr 16 and 0x7f)).toByte(), (0x40 + (c shr 8 and 0x7f)).toByte(), (0x40 + (c and 0x7f)).toByte())
        val row = byteArrayOf(0) + ByteArray(w * 3) { rgb[it % 3] } // filter 0, then the pixels
        val zipped = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val ihdr = Buffer().writeInt(w).writeInt(h).write(byteArrayOf(8, 2, 0, 0, 0)).readByteArray()
        val out = Buffer().write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        for ((type, body) in listOf("IHDR" to ihdr, "IDAT" to zipped, "IEND" to ByteArray(0))) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            out.writeInt(body.size).writeUtf8(type).write(body).writeInt(crc.value.toInt())
        }
        return out.readByteArray()
    }

    private object StreamDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath.orEmpty()
            val playlist = PLAYLIST.matchEntire(path)
            val segment = SEGMENT_PATH.matchEntire(path)
            return when {
                playlist != null -> data.clips[playlist.groupValues[1]]?.let { clip ->
                    val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                    val id = playlist.groupValues[1]
                    for (n in 0 until segments(clip)) text.append("#EXTINF:${minOf(SEGMENT, clip.duration - n * SEGMENT)}.0,\n$id/$n.vtt\n")
                    MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(text.append("#EXT-X-ENDLIST\n").toString())
                }
                segment != null -> data.clips[segment.groupValues[1]]?.let { clip ->
                    val n = segment.groupValues[2].toInt()
                    if (n >= segments(clip)) null
                    else MockResponse().setHeader("Content-Type", "text/vtt; charset=utf-8").setBody(
                        "WEBVTT\n\n${vttTime(n * SEGMENT)} --> ${vttTime(minOf((n + 1) * SEGMENT, clip.duration))}\n${clip.name} · ${n + 1}\n",
                    )
                }
                else -> null
            } ?: MockResponse().setResponseCode(404).setBody("not found")
        }
    }

    private val PLAYLIST = Regex("/hls/([^/]+)\\.m3u8")
    private val SEGMENT_PATH = Regex("/hls/([^/]+)/(\\d+)\\.vtt")

    private fun segments(clip: Clip) = (clip.duration + SEGMENT - 1) / SEGMENT

    private fun vttTime(s: Int) = String.format(Locale.ROOT, "%02d:%02d:%02d.000", s / 3600, s / 60 % 60, s % 60)
}
