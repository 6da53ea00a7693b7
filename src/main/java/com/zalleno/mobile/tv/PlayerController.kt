/*
 * Runs TV video playback: it finds a stream for a title or live channel, plays it with ExoPlayer,
 * and exposes the player state to Compose as observable properties. start() warms the resolver and
 * runs prepare(), which picks the episode and resume point. begin() then plays a cached stream URL
 * or waits for the resolver's onStream callback, and both paths end in playUrl(). Player listener
 * callbacks, delayed watchdog jobs on one main-thread scope, and remote keys sent through
 * handleKey() all write the same flags (started, failed, buffering, status). Progress goes to the
 * store's history periodically, on pause, on episode change and on dispose.
 */
package com.zalleno.mobile.tv

import android.content.Context
import android.util.Log
import android.view.TextureView
import android.webkit.CookieManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Episode
import com.zalleno.mobile.data.Kind
import com.zalleno.mobile.data.Store
import com.zalleno.mobile.data.StreamLink
import com.zalleno.mobile.data.Title
import com.zalleno.mobile.playback.StreamResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Playback engine for the TV player.
 *
 * It exposes the player state to Compose, handles remote-control keys and
 * contains the ExoPlayer side-effects.
 */
class PlayerController(
  private val context: Context,
  private val store: Store,
  serverBase: String,
  val title: Title,
  private val initialEpisode: Episode? = null,
  private val checkAccess: suspend () -> Boolean,
  private val onClosed: () -> Unit,
) {
  /**
   * SupervisorJob keeps one failed watchdog or checkpoint job from cancelling the others, and
   * Main.immediate lets the listener callbacks and jobs touch Compose state and the player on the
   * main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val base = serverBase.trimEnd('/') + "/"

  /**
   * Buffers 15 to 60 seconds ahead but starts after only 700 ms of media, or 1.2 s after a
   * rebuffer, so playback begins quickly.
   */
  val player: ExoPlayer = ExoPlayer.Builder(context)
    .setLoadControl(
      DefaultLoadControl.Builder()
        .setBufferDurationsMs(15_000, 60_000, 700, 1_200)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build(),
    )
    .build()

  val resolver = StreamResolver(context)

  /**
   * Set once by dispose(); the listener checks it so nothing runs after the player is released.
   */
  private var disposed = false
  /**
   * Cleared by retry() and playEpisode(), so each new source gets its own one-time resolver
   * release check.
   */
  private var firstFrame = false
  /**
   * Allows one automatic retry after a player error. It is reset only when playback actually runs
   * again.
   */
  private var autoRetried = false
  /**
   * Picks which failure message failPlayback() shows.
   */
  private var resolverAlive = true
  private var fallbackTimer: Job? = null
  private var checkpoint: Job? = null
  /**
   * -1 never matches a real position, so the first save after begin() always goes through.
   */
  private var lastSavedPosition = -1L
  /**
   * Blocks a second access check while one is still running in confirmEpisode().
   */
  private var checkingEpisode = false
  private var startedAt = 0L
  private var firstFrameAt = 0L
  private var currentEmbedPath: String? = title.embedPath
  private var currentEmbedUrl: String? = title.embed
  private var resumePosition = title.position.coerceAtLeast(0)

  var playing by mutableStateOf(false)
    private set
  var buffering by mutableStateOf(true)
    private set
  var started by mutableStateOf(false)
    private set
  var failed by mutableStateOf(false)
    private set
  var status by mutableStateOf("Preparando la reproducción…")
    private set
  var controlsVisible by mutableStateOf(true)
    private set
  /**
   * Starts at 1, which is the PLAY slot in the non-failed action list (REWIND is 0).
   */
  var barIndex by mutableIntStateOf(1)
    private set
  var panel by mutableStateOf(PlayerPanel.NONE)
    private set
  var seasons by mutableStateOf<List<Int>>(emptyList())
    private set
  var selectedSeason by mutableIntStateOf(1)
    private set
  var seasonIndex by mutableIntStateOf(0)
    private set
  var episodeInSeason by mutableIntStateOf(0)
    private set
  var episodeZone by mutableStateOf(EpisodeZone.EPISODES)
    private set
  var qualityIndex by mutableIntStateOf(0)
    private set
  var selectedQuality by mutableIntStateOf(0)
    private set
  var positionMs by mutableLongStateOf(0)
    private set
  var durationMs by mutableLongStateOf(0)
    private set
  var aspect by mutableFloatStateOf(16f / 9f)
    private set
  var episodes by mutableStateOf<List<Episode>>(emptyList())
    private set
  var currentEpisode by mutableStateOf<Episode?>(null)
    private set
  var displayTitle by mutableStateOf(title.name)
    private set
  var displayMeta by mutableStateOf(title.category.ifBlank { title.kind.label })
    private set
  /** Increments whenever a control is used. */
  var interaction by mutableIntStateOf(0)
    private set

  /**
   * Width and height are upper bounds for the video track chosen, not an exact size.
   */
  private data class QualityOption(val label: String, val width: Int, val height: Int)

  /**
   * Int.MAX_VALUE for both sides puts no limit on the track size, which is how "Auto" works.
   */
  private val qualities = listOf(
    QualityOption("Auto", Int.MAX_VALUE, Int.MAX_VALUE),
    QualityOption("Hasta 1080p", 1920, 1080),
    QualityOption("Hasta 720p", 1280, 720),
    QualityOption("Hasta 480p", 854, 480),
  )

  val qualityLabels = qualities.map { it.label }
  val qualityLabel get() = qualities[selectedQuality].label
  /**
   * Recomputed on every read, so it always follows the current selectedSeason.
   */
  val seasonEpisodes get() = episodes.filter { it.season == selectedSeason }

  /**
   * The actions currently choosable on the control bar, in order.
   * In the failure mode only the retry button is offered.
   */
  val actions: List<PlayerAction>
    get() = if (failed) {
      // A single entry, so failPlayback() selects it by setting barIndex to 0.
      listOf(PlayerAction.RETRY)
    } else {
      // With episodes the order is REWIND 0, PLAY 1, FORWARD 2, EPISODES 3, QUALITY 4. Without
      // episodes QUALITY moves to 3, which is why callers look indices up with indexOf().
      buildList {
        add(PlayerAction.REWIND)
        add(PlayerAction.PLAY)
        add(PlayerAction.FORWARD)
        if (episodes.isNotEmpty()) add(PlayerAction.EPISODES)
        add(PlayerAction.QUALITY)
      }
    }

  init {
    player.addListener(
      object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
          when (state) {
            // Keeps the previous started and failed values, so a rebuffer mid-stream does not
            // count as a restart.
            Player.STATE_BUFFERING -> buffering = true
            // Being ready counts as a successful start: it clears any failure and cancels the
            // watchdog timer begin() set up.
            Player.STATE_READY -> {
              updateClock(); buffering = false; started = true
              failed = false; status = ""; fallbackTimer?.cancel()
              // firstFrameAt is reset to 0 in begin(), so the startup time is logged once per
              // source.
              if (firstFrameAt == 0L) {
                firstFrameAt = System.currentTimeMillis()
                if (startedAt > 0) {
                  Log.d("TvPlayer", "First frame in ${firstFrameAt - startedAt} ms")
                }
              }
            }
            // Shows the bar with PLAY selected, and togglePlay() then restarts from zero.
            Player.STATE_ENDED -> { playing = false; controlsVisible = true
              barIndex = actions.indexOf(PlayerAction.PLAY) }
          }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
          if (disposed) return
          playing = isPlaying
          // Any earlier checkpoint loop is cancelled first, so at most one periodic saver runs at
          // a time.
          checkpoint?.cancel()
          if (isPlaying) {
            checkpoint = scope.launch {
              // Saves about every 15 s while playing. The job is cancelled on the next play-state
              // change or on dispose.
              while (isActive) { delay(15_000); savePosition() }
            }
          } else if (started) {
            updateClock()
            savePosition()
          }
          if (isPlaying) {
            buffering = false; started = true; failed = false; autoRetried = false; status = ""
            if (!firstFrame) {
              firstFrame = true
              // Playing: the resolver already did its job and can go.
              scope.launch {
                // The resolver is released only if playback is still running six seconds after the
                // first frame.
                delay(6_000)
                if (player.isPlaying) { resolverAlive = false; resolver.release() }
              }
            }
          }
        }

        override fun onPlayerError(error: PlaybackException) {
          Log.e("TvPlayer", "Player error: ${error.errorCodeName} ${error.message}", error)
          // The first error schedules one retry after 700 ms with a fresh source. A second error
          // before playback resumes goes to the failure screen.
          if (!autoRetried) { autoRetried = true; status = "Reintentando con una fuente nueva…"; scope.launch { delay(700); retry() }; return }
          failPlayback()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
          // For example, 1280×720 gives 1.777…; sizes with a zero side are ignored.
          if (videoSize.width > 0 && videoSize.height > 0) aspect = videoSize.width.toFloat() / videoSize.height
        }

        override fun onTracksChanged(tracks: Tracks) = Unit
      },
    )

    // Caches the resolved URL with its time under the embed path being played, so the next begin()
    // for that path can skip the resolver, then plays from resumePosition.
    resolver.onStream = { url, time ->
      currentEmbedPath?.let { store.storeSource(it, url, time) }
      playUrl(url, resumePosition)
    }
    resolver.onFallback = { failPlayback() }
  }

  fun start() {
    // The callbacks are set in init, so the resolver can already report back when prepare() starts
    // it.
    resolver.warm(base)
    scope.launch { prepare() }
  }

  fun updateClock() {
    // ExoPlayer reports an unknown time as a negative value; the clamp shows it as 0.
    positionMs = player.currentPosition.coerceAtLeast(0)
    durationMs = player.duration.coerceAtLeast(0)
  }

  private suspend fun prepare() {
    if (title.kind == Kind.CHANNEL) {
      // Live channel: plays the channel's embed directly, from the start.
      displayMeta = title.category.ifBlank { "En vivo" }
      // Without a stored embed path, the channel is looked up by id or by name. A network failure
      // gives null, but coroutine cancellation is rethrown so close() still stops the job.
      val embed = if (title.embedPath != null) title.embed
        else runCatching {
          Api.channels().firstOrNull { (title.id != null && it.id == title.id) || it.name == title.name }?.embed
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
      val path = StreamLink.pathOf(embed)
      // status is set after failPlayback(), so this message replaces the generic one.
      if (path == null) { currentEmbedPath = null; failPlayback(); status = "No se encontró la señal del canal."; return }
      currentEmbedPath = path; currentEmbedUrl = embed
      begin(path, 0L)
      return
    }
    // A failed detail request leaves detail null. The title's own embed is then used and the
    // episode list stays empty.
    val detail = title.id?.let { runCatching { Api.detail(title.kind, it) }.onFailure { e -> if (e is CancellationException) throw e }.getOrNull() }
    episodes = detail?.episodes.orEmpty()
    val remembered = store.history.firstOrNull { it.key == title.key }
    val rememberedPath = StreamLink.pathOf(remembered?.embed)
    if (detail != null) {
      displayTitle = detail.title.name
      displayMeta = listOfNotNull(
        detail.title.year.takeIf { it.isNotBlank() },
        detail.genres.take(3).joinToString(" · ").takeIf { it.isNotBlank() },
        if (episodes.isNotEmpty()) "${episodes.size} episodios" else null,
      ).joinToString("  ·  ")
    }
    // Order: the requested episode (the list copy if it has an embed, otherwise the one passed
    // in), then the episode whose path matches the history entry, then the first episode with an
    // embed.
    val startEpisode = initialEpisode?.let { wanted ->
      episodes.firstOrNull { it.season == wanted.season && it.episode == wanted.episode && it.embed != null } ?: wanted
    } ?: episodes.firstOrNull { rememberedPath != null && StreamLink.pathOf(it.embed) == rememberedPath }
      ?: episodes.firstOrNull { it.embed != null }
    currentEpisode = startEpisode
    syncSeason(startEpisode)
    startEpisode?.let { entry -> displayMeta = "T${entry.season} · E${entry.episode}" + if (displayMeta.isNotBlank()) "  ·  $displayMeta" else "" }
    val startEmbed = startEpisode?.embed ?: detail?.title?.embed ?: title.embed
    val embedPath = StreamLink.pathOf(startEmbed)
    if (embedPath == null) { currentEmbedPath = null; failPlayback(); status = "No se encontró una fuente de reproducción."; return }
    currentEmbedPath = embedPath; currentEmbedUrl = startEmbed
    // Resumes only when the history entry is for the same source. Example: history saved at 120000
    // ms for E3; starting E3 resumes at 120000, starting E4 starts at 0.
    val resume = when {
      remembered == null -> 0L
      startEpisode == null -> remembered.position
      rememberedPath == embedPath -> remembered.position
      else -> 0L
    }
    resumePosition = resume
    begin(embedPath, resume)
  }

  private fun syncSeason(episode: Episode?) {
    // Seasons [2, 1, 2] become [1, 2]. With no episodes the list is empty, and the selected season
    // falls back to 1 and index 0.
    seasons = episodes.map { it.season }.distinct().sorted()
    selectedSeason = episode?.season?.takeIf { it in seasons } ?: seasons.firstOrNull() ?: 1
    seasonIndex = seasons.indexOf(selectedSeason).coerceAtLeast(0)
    // The episode is found by its embed; if none matches, the cursor goes to the season's first
    // entry.
    episodeInSeason = seasonEpisodes.indexOfFirst { it.embed != null && it.embed == episode?.embed }.coerceAtLeast(0)
  }

  private fun begin(embedPath: String, position: Long) {
    resumePosition = position
    started = false
    // failed is already false when this runs, so the index comes from the normal bar.
    barIndex = actions.indexOf(PlayerAction.PLAY)
    lastSavedPosition = -1L
    controlsVisible = true
    status = "Preparando la reproducción…"
    buffering = true
    fallbackTimer?.cancel()
    startedAt = System.currentTimeMillis(); firstFrameAt = 0L
    // A cached URL plays at once; the 9 s watchdog then drops the cached URL and retries through
    // the resolver if it never starts.
    val cached = store.cachedSource(embedPath)
    Log.d("TvPlayer", "Source ${if (cached != null) "cached" else "resolver"} $embedPath")
    if (cached != null) {
      resolverAlive = false
      playUrl(cached, position)
      fallbackTimer = scope.launch {
        delay(9_000)
        if (!started && !failed) { store.forgetSource(embedPath); retry() }
      }
      return
    }
    resolverAlive = true
    resolver.start(base, embedPath)
    // The resolver path gets 40 s before failing, and the status text changes at 6 s while it
    // waits.
    fallbackTimer = scope.launch { delay(40_000); if (!started && !failed) failPlayback() }
    scope.launch { delay(6_000); if (!started && !failed) status = "Verificando la sesión del reproductor…" }
  }

  private fun playUrl(url: String, startAt: Long) {
    Log.d("TvPlayer", "Resolved stream: $url")
    try {
      // Uses the cookie jar the web views share, trying the stream URL first and then the fixed
      // media host.
      val cookies = CookieManager.getInstance().getCookie(url)
        ?: CookieManager.getInstance().getCookie("https://media-host.example")
      val headers = buildMap {
        put("Referer", "https://media-host.example/")
        put("Origin", "https://media-host.example")
        if (!cookies.isNullOrBlank()) put("Cookie", cookies)
      }
      val datasource = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Linux; Android 9; AFTMM Build/PS7233) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(headers)
      val item = MediaItem.fromUri(url)
      // A URL containing ".mp4" is played as a progressive file; anything else is treated as HLS.
      val source = if (url.contains(".mp4", ignoreCase = true)) {
        ProgressiveMediaSource.Factory(datasource).createMediaSource(item)
      } else {
        HlsMediaSource.Factory(datasource).setAllowChunklessPreparation(true).createMediaSource(item)
      }
      status = "Cargando video…"
      // Negative start times are clamped to 0. Any failure building or preparing the source goes
      // to the failure screen instead of throwing.
      player.setMediaSource(source, startAt.coerceAtLeast(0))
      player.prepare()
      player.playWhenReady = true
      failed = false
    } catch (_: Throwable) {
      failPlayback()
    }
  }

  fun attach(textureView: TextureView) { player.setVideoTextureView(textureView) }

  // ---- Control actions -----------------------------------------------------

  fun togglePlay() {
    // At the end, play restarts from zero instead of doing nothing.
    if (player.playbackState == Player.STATE_ENDED) { player.seekTo(0); player.play() }
    else if (player.isPlaying) player.pause() else player.play()
    controlsVisible = true; interaction++
  }

  fun seekBy(deltaMs: Long) {
    // Clamped to [0, duration]. For example, at 5000 ms a −10000 seek lands at 0, and at 50000 of
    // 55000 a +10000 seek lands at 55000. While the duration is unknown the target is always 0.
    val target = (player.currentPosition + deltaMs).coerceIn(0, player.duration.coerceAtLeast(0))
    player.seekTo(target); positionMs = target
    // While paused, no checkpoint job or pause event will save, so the seek is saved here.
    if (!playing) savePosition()
    controlsVisible = true; interaction++
  }

  /** Stores the current progress in the history, once per distinct position. */
  internal fun savePosition() {
    val embedPath = currentEmbedPath ?: return
    val position = player.currentPosition
    val duration = player.duration
    // Skips saving before playback starts, while the duration is unknown, and when nothing changed
    // since the last save.
    if (!started || position < 0 || duration <= 0 || position == lastSavedPosition) return
    val episode = currentEpisode
    val subtitle = episode?.let { "T${it.season} · E${it.episode}" }.orEmpty()
    store.remember(title.copy(episodeLabel = subtitle), currentEmbedUrl, position, duration)
    lastSavedPosition = position
  }

  // ---- Remote-control input ------------------------------------------------

  fun handleKey(key: TvKey): Boolean {
    // On the failure screen every key is consumed and only OK does anything.
    if (failed) {
      if (key == TvKey.OK) retry()
      return true
    }
    // Keys are swallowed until playback starts.
    if (!started) return true
    if (controlsVisible) updateClock()
    // An open panel takes the keys first. Keys it does not handle return false without revealing
    // the bar.
    when (panel) {
      PlayerPanel.NONE -> {}
      PlayerPanel.EPISODES -> {
        when (key) {
          TvKey.LEFT -> moveEpisodeCursor(-1)
          TvKey.RIGHT -> moveEpisodeCursor(1)
          TvKey.UP -> episodeZone = EpisodeZone.SEASONS
          TvKey.DOWN -> episodeZone = EpisodeZone.EPISODES
          TvKey.OK -> confirmEpisode()
          TvKey.BACK -> panel = PlayerPanel.NONE
          else -> return false
        }
        interaction++
        return true
      }
      PlayerPanel.QUALITY -> {
        when (key) {
          TvKey.UP -> qualityIndex = (qualityIndex - 1).coerceAtLeast(0)
          TvKey.DOWN -> qualityIndex = (qualityIndex + 1).coerceAtMost(qualities.lastIndex)
          TvKey.OK -> { applyQuality(qualityIndex); panel = PlayerPanel.NONE }
          TvKey.BACK -> panel = PlayerPanel.NONE
          else -> return false
        }
        interaction++
        return true
      }
    }

    val wasVisible = controlsVisible
    controlsVisible = true
    // A key that only wakes the hidden bar selects PLAY; LEFT, RIGHT and OK then do nothing on
    // that press.
    if (!wasVisible || key == TvKey.PLAY_PAUSE) barIndex = actions.indexOf(PlayerAction.PLAY)
    interaction++
    when (key) {
      TvKey.LEFT -> if (wasVisible) barIndex = (barIndex - 1).coerceAtLeast(0)
      TvKey.RIGHT -> if (wasVisible) barIndex = (barIndex + 1).coerceAtMost(actions.lastIndex)
      TvKey.UP, TvKey.DOWN -> {}
      TvKey.OK -> if (wasVisible) activate(actions.getOrNull(barIndex))
      TvKey.PLAY_PAUSE -> togglePlay()
      else -> return false
    }
    return true
  }

  /** Runs the action currently selected on the control bar. */
  private fun activate(action: PlayerAction?) {
    when (action) {
      null -> {}
      PlayerAction.PLAY -> togglePlay()
      PlayerAction.REWIND -> seekBy(-10_000)
      PlayerAction.FORWARD -> seekBy(10_000)
      // Resyncs the cursor to the episode playing before the panel opens, since the user may have
      // left it elsewhere.
      PlayerAction.EPISODES -> { syncSeason(currentEpisode); episodeZone = EpisodeZone.EPISODES; panel = PlayerPanel.EPISODES }
      PlayerAction.QUALITY -> { qualityIndex = selectedQuality; panel = PlayerPanel.QUALITY }
      PlayerAction.RETRY -> retry()
    }
    interaction++
  }

  internal fun retry() {
    val embedPath = currentEmbedPath
    // Uses the live position only when the player knows the duration; otherwise the last planned
    // resume point.
    val position = if (player.duration > 0) player.currentPosition else resumePosition
    failed = false
    started = false
    firstFrame = false
    buffering = true
    status = "Reintentando…"
    controlsVisible = true
    runCatching { player.stop(); player.clearMediaItems() }
    // A null path means prepare() never found a source, so the whole lookup runs again.
    if (embedPath == null) {
      scope.launch { prepare() }
    } else {
      // The cached URL is dropped so begin() goes through the resolver for a fresh URL.
      store.forgetSource(embedPath)
      resolverAlive = true
      begin(embedPath, position)
    }
  }

  private fun moveEpisodeCursor(delta: Int) {
    if (episodeZone == EpisodeZone.SEASONS) {
      if (seasons.isNotEmpty()) {
        seasonIndex = (seasonIndex + delta).coerceIn(0, seasons.lastIndex)
        selectedSeason = seasons[seasonIndex]
        episodeInSeason = 0
      }
    } else {
      val count = seasonEpisodes.size
      // Clamped within the selected season; with zero episodes the cursor stays where it is.
      if (count > 0) episodeInSeason = (episodeInSeason + delta).coerceIn(0, count - 1)
    }
  }

  private fun confirmEpisode() {
    if (episodeZone == EpisodeZone.SEASONS) {
      if (seasons.isNotEmpty()) {
        selectedSeason = seasons[seasonIndex.coerceIn(0, seasons.lastIndex)]
        episodeInSeason = 0
        episodeZone = EpisodeZone.EPISODES
      }
    } else {
      val episode = seasonEpisodes.getOrNull(episodeInSeason)
      if (episode != null && !checkingEpisode) {
        checkingEpisode = true
        scope.launch {
          try {
            // After the suspend check, the episode plays only if the panel is still open.
            // checkingEpisode is cleared in finally, even on denial, error or cancellation.
            if (checkAccess() && panel == PlayerPanel.EPISODES) playEpisode(episode)
          } finally { checkingEpisode = false }
        }
      }
    }
  }

  private fun playEpisode(episode: Episode?) {
    val episodeData = episode ?: return
    val embedPath = StreamLink.pathOf(episodeData.embed) ?: return
    // Must run before the fields below change, so the old episode's progress is stored under its
    // own source.
    savePosition()
    started = false
    currentEpisode = episodeData
    currentEmbedPath = embedPath
    currentEmbedUrl = episodeData.embed
    resumePosition = 0
    panel = PlayerPanel.NONE
    displayMeta = "T${episodeData.season} · E${episodeData.episode}"
    syncSeason(episodeData)
    player.stop()
    player.clearMediaItems()
    firstFrame = false
    begin(embedPath, 0L)
  }

  private fun applyQuality(index: Int) {
    val option = qualities[index]
    // selectedQuality changes only if the new limits were applied without an exception.
    runCatching {
      player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setMaxVideoSize(option.width, option.height).build()
      selectedQuality = index
    }
  }

  private fun failPlayback() {
    panel = PlayerPanel.NONE; failed = true; started = false; buffering = false
    // Index 0 is RETRY, the only entry in the failed action list.
    controlsVisible = true; barIndex = 0
    status = if (resolverAlive) "No se pudo preparar el video. Elegí Reintentar." else "La reproducción se detuvo. Elegí Reintentar."
    runCatching { player.pause() }
  }

  fun handleBack(): Boolean {
    // Returns true only when it closed a panel; otherwise the caller handles back.
    if (panel != PlayerPanel.NONE) { panel = PlayerPanel.NONE; return true }
    return false
  }

  fun close() { dispose(); onClosed() }

  fun dispose() {
    // Safe to call twice, because close() and the host may both call it.
    if (disposed) return
    // Saves before disposed is set and before the player is released, while the position can still
    // be read.
    savePosition()
    disposed = true
    fallbackTimer?.cancel()
    checkpoint?.cancel()
    runCatching { player.stop() }
    runCatching { player.release() }
    resolver.destroy()
    scope.cancel()
  }

  /** Hides the bar only while playback has started and no panel is open. */
  fun hideControls() { if (started && panel == PlayerPanel.NONE) controlsVisible = false }
}
