/*
 * Keeps one shared playback session that turns a queue of tracks into media items on a Media3
 * MediaController and recovers when streams fail. playIndex starts every track change: it bumps
 * generation, then plays a downloaded file, reuses a pre-resolved stream or launches
 * resolveAndPlay. Each coroutine captures generation and drops its result once that counter moves
 * on. Player errors come back through handlePlayerError, which tries the next stream candidate,
 * enters a network-wait loop with backoff, or skips the track. A 500 ms ticker publishes position
 * and state and drives the watchdog, pre-resolve and crossfade checks. connect must succeed before
 * anything can play.
 */
package id.zalvevo.player

import android.content.ComponentName
import android.content.Context
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import id.zalvevo.data.CrashLog
import id.zalvevo.data.InnerTube
import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Prefs
import id.zalvevo.data.StreamFormat
import id.zalvevo.data.Track
import id.zalvevo.data.resolvePlayable
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Controller yang dibagikan antar-layar. */
class PlayerController(private val context: Context) {

    /**
     * SupervisorJob keeps one failing launch from cancelling the ticker and the other jobs, and
     * Dispatchers.Main runs every launched block on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Stays null until the buildAsync future in connect completes, and again after release;
     * playCandidate and most controls do nothing while it is null.
     */
    internal var controller: MediaController? = null
    /**
     * Ranked stream formats for the current track, and candidateIndex points at the one now
     * playing; both are reset in playIndex and refilled by a resolve, a pre-resolve or the offline
     * path.
     */
    private var candidates: List<StreamFormat> = emptyList()
    private var candidateIndex = 0
    /**
     * Set only by playIndex. The resolve functions read it to know which track id to resolve.
     */
    private var currentTrack: Track? = null
    /**
     * True only when the current track was reached through next(auto = true); skipFailedAutoTrack
     * skips failed tracks only in this mode.
     */
    private var autoAdvance = false
    /**
     * Only playIndex increments this. Every coroutine captures the value at launch and checks it
     * again after each suspension.
     */
    internal var generation = 0   // versi loncatan lagu: error basi dari resolve lama diabaikan
    /**
     * HashSet.add returns false for an id already present, so a second error for the same attempt
     * is dropped; playIndex clears the set on every track change.
     */
    private val handledAttempts = mutableSetOf<String>()  // "gen:idx" yang sudah diproses
    /**
     * Holds the full "id|gen|idx" media id, so replaying the same track under a new generation
     * still counts as a new ended item.
     */
    internal var lastEndedMediaId: String? = null
    private var loadJob: Job? = null
    /**
     * Incremented on each network-type player error and reset to zero by playIndex and by the
     * ticker once the player is READY and playing.
     */
    private var reconnectAttempts = 0

    /**
     * Internal so code in the same module can read and replace the whole UI state; every change
     * here is a copy of the previous value.
     */
    internal val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state
    // Posisi dipisah dari PlayerUiState agar tick 500ms tidak menyalin state besar.
    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs
    private var ticker: Job? = null
    /**
     * Set while a buildAsync future is pending, so a second connect call does not start a parallel
     * controller build.
     */
    private var connecting = false

    // Wake lock transisi: ditahan sekitar pergantian lagu saja, bukan seluruh putaran.
    private var transitionWakeLock: PowerManager.WakeLock? = null

    /**
     * Creates the wake lock once and reuses it. With reference counting off, repeated acquires do
     * not stack: one release frees it, and each acquire restarts the 180 s timeout. Any failure is
     * swallowed, so playback goes on without the lock.
     */
    private fun holdWakeLock() {
        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = transitionWakeLock ?: pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "zalvevo:transition"
            ).apply { setReferenceCounted(false) }.also { transitionWakeLock = it }
            // Applies whenever release is never reached, for example when resolving keeps failing
            // in a way that never calls releaseWakeLock.
            wl.acquire(180_000) // pengaman: lepas otomatis setelah 3 menit
        }
    }

    /**
     * Called when the player reaches READY, at the end of the queue and on terminal errors. The
     * isHeld check avoids releasing a lock that was never held or has already timed out.
     */
    internal fun releaseWakeLock() {
        runCatching { transitionWakeLock?.takeIf { it.isHeld }?.release() }
    }

    /**
     * For example, generation 4 and candidate 1 give "4:1", the key stored in handledAttempts.
     */
    private fun attemptId(gen: Int, idx: Int) = "$gen:$idx"

    /** Hubungkan MediaController ke PlaybackService (sekali). */
    fun connect() {
        // Runs before the early return because registerNetworkCallback has its own once-only
        // guard, so every connect call still makes sure the callback is in place.
        registerNetworkCallback()
        if (controller != null || connecting) return
        connecting = true
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        // directExecutor runs this block on whichever thread completes the future.
        future.addListener({
            connecting = false
            // If the build fails, controller stays null and connecting is already false, so a
            // later toggle can call connect again.
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            // Pendengar controller dipasang sekali per koneksi
            c.addListener(PlayerControllerConnectListener(this, c))
            // The listener is attached before the controller is published, so no state or error
            // callback is missed once other methods start using it.
            controller = c
            startTicker()
        }, MoreExecutors.directExecutor())
    }

    // ——— Saat jaringan hidup lagi dan sedang menunggu, lanjutkan dari posisi terakhir ———

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Written when entering network-wait mode, either from handlePlayerError or from
     * resolveAndPlay, and read by the callback to resume from that position.
     */
    private var waitingResumeMs = 0L   // posisi tempat menunggu jaringan (untuk resume otomatis)

    /**
     * Registers a callback that resumes playback when a network with internet capability appears,
     * but only while the UI state says it is waiting for the network.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable can fire for every network that appears; outside wait mode it must
                // not restart anything.
                if (!_state.value.waitingForNetwork) return // memang tidak sedang menunggu
                // Generasi dicatat agar hasil dari lagu yang sudah ditinggal diabaikan.
                val gen = generation
                val resumeMs = waitingResumeMs
                InnerTube.addDiagnostic("Jaringan kembali — lanjutkan lagu dari ${resumeMs}ms")
                // Cancelling the running loadJob stops a pending backoff loop, so the resume below
                // does not run alongside it.
                loadJob?.cancel()
                loadJob = scope.launch { retryOnNetwork(gen, resumeMs) }
            }
        }
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback, Handler(Looper.getMainLooper())
            )
            // The field is set only after registration succeeds, so a failed registration is tried
            // again on the next connect.
            networkCallback = callback
        }
    }

    // ——— Respons error: fallback kandidat / reconnect dengan backoff / skip ———

    internal fun parseAttempt(mediaId: String?): Pair<Int, Int>? {
        // Expects the "trackId|gen|idx" form built in playCandidate, so "abc|5|2" gives (5, 2).
        // Any other number of parts, or a non-numeric part, returns null, and handlePlayerError
        // then ignores the error.
        val parts = mediaId?.split("|") ?: return null
        if (parts.size != 3) return null
        return parts[1].toIntOrNull()?.let { g -> parts[2].toIntOrNull()?.let { g to it } }
    }

    /**
     * Sorts a player error into one of three paths: the network path (retry with backoff), the
     * stream path (try the next candidate) or the terminal path (skip the track or show an error).
     * Errors from older generations or other candidates never reach these paths.
     */
    internal fun handlePlayerError(c: MediaController, error: PlaybackException) {
        val httpCode = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        val attempt = parseAttempt(c.currentMediaItem?.mediaId)
        // Abaikan error duplikat/basi: bukan attempt aktif, atau generasi sudah lewat.
        if (attempt == null || attempt.first != generation || attempt.second != candidateIndex
            || !handledAttempts.add(attemptId(attempt.first, attempt.second))) {
            InnerTube.addDiagnostic("Abaikan error basi/duplikat (mediaId=${c.currentMediaItem?.mediaId}, aktif gen=$generation kandidat=$candidateIndex): ${error.errorCodeName}")
            return
        }
        val failedCandidate = candidates.getOrNull(candidateIndex)
        val gen = generation
        // HTTP 403 goes through the network path too, where every retry calls
        // InnerTube.refreshSession before resolving again.
        val isNetworkish = error.errorCode in setOf(
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        ) || httpCode == 403

        if (isNetworkish) {
            // Backoff 5 tahap; posisi tersimpan → diputar ulang dari titik terakhir, bukan dari nol.
            reconnectAttempts++
            val resumeMs = _positionMs.value
            waitingResumeMs = resumeMs
            InnerTube.addDiagnostic("Stream putus (${error.errorCodeName}) — menunggu koneksi, retry backoff dari ${resumeMs}ms")
            loadJob?.cancel()
            loadJob = scope.launch {
                // Setting waitingForNetwork before the loop starts is what the loop's stop check
                // and the network callback rely on.
                _state.value = _state.value.copy(isLoading = true, error = null, waitingForNetwork = true)
                resolveWithNetworkRetry(gen, resumeMs)
            }
            return
        }

        // Error stream: coba kandidat berikut.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Candidates are checked one at a time, starting after the failed one, and the first
            // with a 2xx preflight wins. For example, with three candidates and candidate 0
            // failing: candidate 1 returns 403 and is skipped, candidate 2 returns 200 and becomes
            // candidateIndex 2.
            var next = candidateIndex + 1
            while (next < candidates.size) {
                // Each preflight suspends, so the track may have changed between iterations.
                if (gen != generation) return@launch
                val fallback = candidates[next]
                val code = InnerTube.preflight(fallback)
                InnerTube.addDiagnostic("Preflight fallback ${fallback.clientName} itag ${fallback.itag} ${fallback.badge}: HTTP $code")
                if (code in 200..299) {
                    candidateIndex = next
                    // The new media id carries the new candidate index, so errors from this
                    // candidate count as a fresh attempt.
                    playCandidate(_positionMs.value)
                    return@launch
                }
                next++
            }
            // Semua kandidat gagal. Mode auto: lewati ke lagu berikutnya (maks 3 kali beruntun).
            if (gen != generation) return@launch
            // Returns true only in auto-advance mode with fewer than four failures in a row; in
            // that case the next track is already being started.
            if (skipFailedAutoTrack(gen, "semua kandidat gagal: ${error.errorCodeName}")) return@launch
            InnerTube.addDiagnostic("Semua usaha gagal: ${error.errorCodeName}" + (httpCode?.let { " HTTP $it" } ?: ""))
            releaseWakeLock()
            // Terminal path: loading stops and the error text is shown until retry, clearError or
            // a new track replaces it.
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Lagunya belum bisa diputar. Cek koneksi internet, lalu ketuk Coba lagi."
            )
        }
    }

    /**
     * Resolve URL stream lalu putar, dengan penanganan jaringan:
     * kalau DNS/jaringan gagal, jangan error — masuk mode tunggu-jaringan + retry backoff.
     * Error murni stream (bukan jaringan) diteruskan ke pesan error biasa.
     */
    internal suspend fun resolveAndPlay(gen: Int, resumeMs: Long = 0) {
        // Without a current track there is nothing to resolve. Otherwise the resolve, the
        // generation check and the move to network-wait mode all happen inside the calling
        // coroutine.
        val track = currentTrack ?: return
        try {
            // Seleksi format: preferensi AAC + tanpa Opus di perangkat tanpa decoder Opus.
            val opusOk = hasOpusDecoder()
            if (!opusOk) InnerTube.addDiagnostic("Decoder Opus tidak tersedia — memakai AAC tertinggi")
            val selected = InnerTube.resolvePlayable(track.id) { formats ->
                val pool = if (opusOk) formats else formats.filterNot { it.isOpus }.ifEmpty { formats }
                AudioFormatSelector.ranked(pool, Prefs.preferAac)
            }
            // The resolve suspends; writing candidates after a track change would make the new
            // track play the old track's stream.
            if (gen != generation) return // lagu sudah ganti selama resolve
            candidates = selected.candidates
            candidateIndex = selected.chosenIndex
            _state.value = _state.value.copy(waitingForNetwork = false)
            playCandidate(resumeMs)
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation from playIndex or toggle stop this coroutine instead of
            // being treated as a resolve failure.
            throw e // jangan telan pembatalan coroutine
        } catch (e: Exception) {
            if (gen != generation) return
            // Uji pola DNS/jaringan, termasuk pesan "Unable to resolve host" di diagnostik.
            val isNetwork = NetworkRetry.isNetworkFailure(e) ||
                InnerTube.lastDiagnostics.any { it.contains("Unable to resolve host", true) }
            if (!isNetwork) {
                // A non-network failure on an auto-advanced track skips to the next one; otherwise
                // the error message is shown.
                if (skipFailedAutoTrack(gen, "resolve gagal: ${e.message}")) return
                InnerTube.addDiagnostic("Resolve gagal: ${e.message}")
                releaseWakeLock()
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Lagunya belum bisa diputar. Cek koneksi internet, lalu ketuk Coba lagi.",
                    waitingForNetwork = false
                )
                return
            }
            // Mode tunggu jaringan: bukan "selesai main" (auto-next tidak jalan), retry otomatis.
            waitingResumeMs = resumeMs
            InnerTube.addDiagnostic("DNS/jaringan putus — menunggu koneksi, retry backoff")
            _state.value = _state.value.copy(isLoading = true, error = null, waitingForNetwork = true)
            // The backoff loop runs inside this same coroutine, so cancelling loadJob ends the
            // wait as well.
            resolveWithNetworkRetry(gen, resumeMs)
        }
    }

    /**
     * Retry resolve dengan jeda NetworkRetry.BACKOFF_MS, sesi InnerTube disegarkan sebelum
     * tiap percobaan. Berhenti saat berhasil, saat gagal non-jaringan, atau saat lagu
     * ditinggal (generation berubah).
     */
    private suspend fun resolveWithNetworkRetry(gen: Int, resumeMs: Long, firstDelayIndex: Int = 0) {
        // The delay index goes up by one after each failed network attempt and stays on the last
        // entry. Attempts 0 to 4 wait 2, 5, 10, 20 and 30 s, and attempt 7 still uses index 4, so
        // 30 s. The loop has no attempt limit; it ends on success, on a non-network failure, or
        // when generation changes.
        var attempt = firstDelayIndex
        while (gen == generation) {
            val delayMs = NetworkRetry.BACKOFF_MS[attempt.coerceAtMost(NetworkRetry.BACKOFF_MS.lastIndex)]
            delay(delayMs)
            if (gen != generation) return
            InnerTube.addDiagnostic("Retry jaringan ke-${attempt + 1} setelah ${delayMs / 1000} dtk")
            // A session refresh that fails is ignored; the resolve below then reports whether the
            // network is back.
            runCatching { InnerTube.refreshSession() }
            if (gen != generation) return
            val before = _state.value.waitingForNetwork
            resolveAndPlayOnce(gen, resumeMs)   // berhasil → playCandidate langsung jalan
            // resolveAndPlayOnce clears waitingForNetwork both on success and on a non-network
            // failure, so only a further network failure keeps the loop going.
            if (!_state.value.waitingForNetwork) return // sukses atau error non-jaringan
            if (!before) return
            attempt++
        }
    }

    /** Satu percobaan resolve+putar; kegagalan jaringan hanya menandai mode tunggu-jaringan. */
    private suspend fun resolveAndPlayOnce(gen: Int, resumeMs: Long) {
        // Unlike resolveAndPlay, it never skips tracks and never starts another retry loop, so the
        // retries stay in the one flat loop of resolveWithNetworkRetry.
        val track = currentTrack ?: return
        try {
            val opusOk = hasOpusDecoder()
            val selected = InnerTube.resolvePlayable(track.id) { formats ->
                val pool = if (opusOk) formats else formats.filterNot { it.isOpus }.ifEmpty { formats }
                AudioFormatSelector.ranked(pool, Prefs.preferAac)
            }
            if (gen != generation) return
            candidates = selected.candidates
            candidateIndex = selected.chosenIndex
            _state.value = _state.value.copy(error = null, waitingForNetwork = false)
            playCandidate(resumeMs)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (gen != generation) return
            val isNetwork = NetworkRetry.isNetworkFailure(e) ||
                InnerTube.lastDiagnostics.any { it.contains("Unable to resolve host", true) }
            if (!isNetwork) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Lagunya belum bisa diputar. Cek koneksi internet, lalu ketuk Coba lagi.",
                    waitingForNetwork = false
                )
                return
            }
            _state.value = _state.value.copy(isLoading = true, error = null, waitingForNetwork = true)
        }
    }

    /**
     * Cancels the jobs this controller launched, unregisters the network callback and releases the
     * MediaController; clearing holder makes the next get call build a new instance.
     */
    fun release() {
        ticker?.cancel()
        loadJob?.cancel()
        sleepJob?.cancel()
        preResolveJob?.cancel()
        crossfadeJob?.cancel()
        downloadJobs.values.forEach { it.cancel() }
        downloadJobs.clear()
        networkCallback?.let { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        networkCallback = null
        controller?.release()
        controller = null
        if (holder === this) holder = null
    }

    /**
     * Counts active 500 ms ticks; 10 ticks make about 5 s between saves of the last position.
     */
    private var posSaveTick = 0
    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                val c = controller
                // The player counts as active when it is playing, wants to play or is buffering.
                // Only then are position and state published.
                if (c != null && (c.isPlaying || c.playWhenReady || c.playbackState == Player.STATE_BUFFERING)) {
                    _positionMs.value = c.currentPosition.coerceAtLeast(0)   // flow terpisah, tanpa recompose besar
                    val pb = when (c.playbackState) {
                        Player.STATE_READY -> "READY"
                        Player.STATE_BUFFERING -> "BUFFERING"
                        Player.STATE_ENDED -> "ENDED"
                        Player.STATE_IDLE -> "IDLE"
                        else -> "?"
                    }
                    // State besar hanya di-copy kalau benar-benar berubah (bukan tiap tick)
                    val d = c.duration.takeIf { it > 0 } ?: _state.value.durationMs
                    val s = _state.value
                    // positionMs and bufferedMs in the big state are refreshed only when one of
                    // these fields changes; the live position goes through positionMs.
                    if (s.playbackState != pb || s.isPlaying != c.isPlaying || s.durationMs != d
                        || s.playWhenReady != c.playWhenReady || s.volume != c.volume
                    ) {
                        _state.value = s.copy(
                            isPlaying = c.isPlaying,
                            positionMs = _positionMs.value,
                            durationMs = d,
                            playbackState = pb,
                            bufferedMs = c.bufferedPosition.coerceAtLeast(0),
                            volume = c.volume,
                            playWhenReady = c.playWhenReady
                        )
                    }
                    // READY dan sedang main: reset penghitung retry.
                    if (pb == "READY" && c.isPlaying) reconnectAttempts = 0
                    // Simpan posisi terakhir tiap ~5 dtk untuk resume cold-start
                    if (c.isPlaying && ++posSaveTick >= 10) {
                        posSaveTick = 0
                        currentTrack?.id?.let { Prefs.lastTrackId = it }
                        Prefs.lastPositionMs = _positionMs.value
                    }
                    // The watchdog, pre-resolve and crossfade checks run only on active ticks, in
                    // this order.
                    maybeWatchdog(c, pb)
                    maybePreResolve(d)
                    maybeCrossfade()
                }
                // Polls every 500 ms while active and every 1000 ms otherwise, even when no
                // controller is connected yet.
                delay(if (c != null && (c.isPlaying || c.playWhenReady || c.playbackState == Player.STATE_BUFFERING)) 500L else 1000L)
            }
        }
    }

    // Buffering tanpa progres >10 dtk: bangun ulang dari sesi segar, sekali per lagu.
    private var bufferingSinceMs = 0L
    /**
     * Holds the generation of the last watchdog recovery, so it fires at most once per track.
     */
    private var watchdogGeneration = -1

    /**
     * The first buffering tick only records a start time. Recovery fires once now minus start
     * reaches 10 000 ms: buffering from t=0 triggers on the tick at 10 s. Any tick that is not
     * buffering while play is wanted resets the timer.
     */
    private fun maybeWatchdog(c: MediaController, playbackState: String) {
        if (playbackState == "BUFFERING" && c.playWhenReady) {
            val now = System.currentTimeMillis()
            if (bufferingSinceMs == 0L) {
                bufferingSinceMs = now
                return
            }
            if (now - bufferingSinceMs < 10_000L) return
            if (watchdogGeneration == generation) return // satu kali per lagu
            watchdogGeneration = generation
            bufferingSinceMs = 0L
            // Generasi dicatat agar pemulihan tidak memutar ulang lagu lama setelah lagu diganti.
            val gen = generation
            val resumeMs = _positionMs.value
            InnerTube.addDiagnostic("Watchdog: buffering >10 dtk — re-resolve sesi segar")
            loadJob?.cancel()
            // Re-resolving after a fresh session resumes at the captured position; a track change
            // during the refresh cancels it through the generation check.
            loadJob = scope.launch { runWatchdog(gen, resumeMs) }
        } else {
            bufferingSinceMs = 0L
        }
    }

    // ——— Pre-resolve: lagu berikutnya di-resolve di latar belakang saat tersisa ≤2 menit;
    // hasilnya dipakai bila umurnya di bawah 30 menit. ———
    private var preResolved: Triple<String, InnerTube.ResolvedStream, Long>? = null
    /**
     * Queue index the current pre-resolve belongs to; -1 means none. It is reset when pre-resolve
     * fails and when its result is used.
     */
    private var preResolveForIndex = -1
    private var preResolveJob: Job? = null
    /**
     * Time of the last pre-resolve failure, used for the 15 s cool-down.
     */
    private var preResolveFailedAtMs = 0L
    /**
     * Fixed choice of the next shuffled index, shared by pre-resolve and next() so both target the
     * same track; next() clears it after use.
     */
    private var shuffleNextIndex: Int? = null

    /**
     * Runs only between 3 and 120 s before the end of the track. For example, duration 240 000 and
     * position 150 000 leave 90 000 ms, which is inside the window. Repeat ONE replays the same
     * track, so nothing is fetched.
     */
    private fun maybePreResolve(durationMs: Long) {
        val s = _state.value
        if (durationMs <= 0 || s.repeat == RepeatMode.ONE) return
        val remaining = durationMs - _positionMs.value
        if (remaining !in 3_000..120_000) return
        // Shuffle: tetapkan lagu berikutnya SEKALI agar pre-resolve & pemutaran konsisten.
        if (s.shuffle && s.queue.size > 1 && (shuffleNextIndex == null || shuffleNextIndex == s.index)) {
            // A new pick is made only when none exists or the old pick has become the current
            // index, so repeated ticks keep the same target.
            shuffleNextIndex = s.queue.indices.filter { it != s.index }.random()
        }
        // Asked as an auto advance, the same way STATE_ENDED and crossfade call next.
        val next = QueueLogic.nextIndex(s.queue.size, s.index, true, s.repeat, s.shuffle, shuffleNextIndex) ?: return
        if (next == s.index) return
        // Returns early when a result is already stored for this index or a job for it is still
        // running.
        if (preResolveForIndex == next && (preResolved != null || preResolveJob?.isActive == true)) return
        // Cool-down gagal: jangan jadwal ulang resolve tiap 500 ms setelah error.
        if (System.currentTimeMillis() - preResolveFailedAtMs < 15_000) return
        val nextTrack = s.queue.getOrNull(next) ?: return
        // Downloaded tracks play from their local file in playIndex, so no stream URL is needed.
        if (LibraryStore.downloadFile(nextTrack.id) != null) return // sudah offline, tak perlu stream
        preResolveForIndex = next
        CrashLog.breadcrumb("pre-resolve mulai: ${nextTrack.title} sisa=${remaining / 1000}dtk")
        preResolveJob = scope.launch {
            try {
                val opusOk = hasOpusDecoder()
                val selected = InnerTube.resolvePlayable(nextTrack.id) { formats ->
                    val pool = if (opusOk) formats else formats.filterNot { it.isOpus }.ifEmpty { formats }
                    AudioFormatSelector.ranked(pool, Prefs.preferAac)
                }
                // Stores the track id, the resolved result and the time. playIndex uses it only
                // when the id matches and it is under 30 minutes old.
                preResolved = Triple(nextTrack.id, selected, System.currentTimeMillis())
                CrashLog.breadcrumb("pre-resolve siap: ${nextTrack.title}")
                InnerTube.addDiagnostic("Pre-resolve berikutnya siap: ${nextTrack.title}")
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                preResolveFailedAtMs = System.currentTimeMillis()
                // Resetting the index lets the dedupe check above pass again once the cool-down
                // ends.
                preResolveForIndex = -1 // izinkan coba lagi nanti (cool-down 15 dtk membatasi laju)
                CrashLog.breadcrumb("pre-resolve gagal: ${nextTrack.title} ${e.message}")
                InnerTube.addDiagnostic("Pre-resolve gagal (dicoba lagi): ${e.message}")
            }
        }
    }

    // ——— Crossfade: mendekati akhir lagu, turunkan volume lalu lompat ke berikutnya;
    // volume dipulihkan di playCandidate. ———
    private var crossfadeJob: Job? = null
    /**
     * Holds the generation that has already faded, so each track fades at most once.
     */
    private var crossfadedGeneration = -1

    /**
     * Example with sec = 5: it starts once 1 to 5000 ms remain. Ten steps set the volume to 1.0,
     * 0.9 … 0.1, each 500 ms apart, then it advances. Each step waits at least 50 ms.
     */
    private fun maybeCrossfade() {
        val sec = Prefs.crossfadeSec
        if (sec <= 0) return
        val c = controller ?: return
        val s = _state.value
        if (!c.isPlaying || s.repeat == RepeatMode.ONE) return
        if (crossfadedGeneration == generation) return
        val remaining = s.durationMs - _positionMs.value
        // Uses durationMs from the UI state, which the ticker keeps up to date.
        if (s.durationMs <= 0 || remaining !in 1..(sec * 1000L)) return
        crossfadedGeneration = generation
        crossfadeJob?.cancel()
        crossfadeJob = scope.launch {
            val steps = 10
            for (i in steps downTo 1) {
                controller?.volume = i.toFloat() / steps
                delay((sec * 1000L / steps).coerceAtLeast(50))
            }
            // Paused during the fade: full volume back, and the track is left where it is.
            if (controller?.playWhenReady != true) { controller?.volume = 1f; return@launch }
            // playIndex cancels crossfadeJob, which is this very coroutine, but the cancellation
            // only takes effect at a suspension point and none follows this call.
            next(auto = true) // volume dipulihkan di playCandidate saat lagu baru play
        }
    }

    // ——— Sleep timer: hentikan putaran setelah N menit ———
    private var sleepJob: Job? = null
    /**
     * Zero or a negative value only cancels the timer. For example, 30 gives an end time of now
     * plus 1 800 000 ms, which is stored for the UI. When the timer expires, it pauses rather than
     * stops.
     */
    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        if (minutes <= 0) {
            _state.value = _state.value.copy(sleepEndsAtMs = 0L)
            return
        }
        val endsAt = System.currentTimeMillis() + minutes * 60_000L
        _state.value = _state.value.copy(sleepEndsAtMs = endsAt)
        sleepJob = scope.launch { runSleepTimer(minutes) }
    }

    // ——— Unduhan offline: progres dilaporkan lewat state ———
    internal val downloadJobs = mutableMapOf<String, Job>()
    /**
     * Skips tracks that are already saved or already downloading; runDownload resolves, saves the
     * file and clears the id from downloadingIds.
     */
    fun download(track: Track) {
        if (LibraryStore.downloadFile(track.id) != null) return
        if (track.id in _state.value.downloadingIds) return
        _state.value = _state.value.copy(downloadingIds = _state.value.downloadingIds + track.id)
        downloadJobs[track.id] = scope.launch { runDownload(track) }
    }

    // ——— Kontrol pemutaran ———

    fun playQueue(
        tracks: List<Track>,
        startIndex: Int,
        contextLabel: String = "",
        shuffleStart: Boolean = false,
        resumeMs: Long = 0
    ) {
        // An empty list is ignored. The start index is clamped, so startIndex 10 on four tracks
        // plays index 3; shuffleStart instead picks a random start and turns shuffle on.
        if (tracks.isEmpty()) return
        val start = if (shuffleStart) tracks.indices.random() else startIndex.coerceIn(0, tracks.lastIndex)
        autoAdvance = false   // buka lewat tap = mode manual
        consecutiveAutoFailures = 0
        shuffleNextIndex = null
        // Any stored pre-resolve or shuffle pick belonged to the old queue, so it is dropped
        // before playing.
        preResolved = null
        preResolveForIndex = -1
        _state.value = _state.value.copy(
            queue = tracks,
            contextLabel = contextLabel,
            shuffle = shuffleStart || _state.value.shuffle,
            error = null
        )
        playIndex(start, resumeMs)
    }

    fun toggleShuffle() { _state.value = _state.value.copy(shuffle = !_state.value.shuffle) }

    /**
     * Cycles OFF to ALL to ONE and back to OFF.
     */
    fun cycleRepeat() {
        val next = when (_state.value.repeat) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        _state.value = _state.value.copy(repeat = next)
    }

    /**
     * Every track change goes through here. An index outside the queue does nothing. direction
     * overrides the transition sign, which otherwise comes from comparing with the old index.
     */
    fun playIndex(index: Int, resumeMs: Long = 0, direction: Int? = null) {
        val track = _state.value.queue.getOrNull(index) ?: return
        // Lagu baru menggantikan semua proses resolve/putar lagu lama; generation baru
        // membuat hasil lama diabaikan.
        loadJob?.cancel()
        crossfadeJob?.cancel()
        // Incremented before any new work is launched, so every older coroutine and every error
        // from older media ids is already stale.
        generation++
        val gen = generation
        // Attempt ids contain the generation, so ids from earlier generations can never match
        // again.
        handledAttempts.clear()
        candidates = emptyList()
        candidateIndex = 0
        currentTrack = track
        holdWakeLock()   // transisi lagu aman walau layar mati (best-effort)
        CrashLog.breadcrumb("putar ${track.title} — ${track.artist} auto=$autoAdvance")   // jejak ke CrashLog
        reconnectAttempts = 0
        bufferingSinceMs = 0L
        LibraryStore.recordHistory(track)
        Prefs.lastTrackId = track.id
        // A resume at or below 1000 ms counts as a fresh start, the same threshold playCandidate
        // uses for seeking.
        if (resumeMs <= 1000) Prefs.lastPositionMs = 0 // lagu baru, posisi lama jangan diingat saat cold-start
        // Shows the resume position at once, before the ticker reads it from the player.
        _positionMs.value = resumeMs.coerceAtLeast(0)
        _state.value = _state.value.copy(
            index = index,
            isLoading = true,
            positionMs = 0L,
            format = null,
            error = null,
            waitingForNetwork = false,
            // Arah transisi: belakang=-1, depan/auto=+1
            direction = direction ?: (if (index < _state.value.index) -1 else 1)
        )
        // Kalau sudah diunduh offline, putar file lokal (instan, tanpa resolve/jaringan stream)
        LibraryStore.downloadFile(track.id)?.let { file ->
            candidates = listOf(StreamFormat(0, "audio/offline", 0, file.absolutePath, clientName = "OFFLINE"))
            candidateIndex = 0
            playCandidate(resumeMs)
            return
        }
        // Pergantian lagu instan: pakai hasil pre-resolve kalau id lagunya cocok dan belum 30 menit.
        preResolved?.let { (id, sel, at) ->
            if (id == track.id && System.currentTimeMillis() - at < 30 * 60_000) {
                preResolved = null
                preResolveForIndex = -1
                CrashLog.breadcrumb("pakai pre-resolve: ${track.title}")
                candidates = sel.candidates; candidateIndex = sel.chosenIndex
                playCandidate(resumeMs); return
            }
        }
        CrashLog.breadcrumb("resolve langsung (tanpa pre-resolve): ${track.title}")
        // Nothing reusable was found, so the stream is resolved in loadJob and a later track
        // change can cancel it.
        loadJob = scope.launch { resolveAndPlay(gen, resumeMs) }
    }

    /**
     * Does nothing without a current track, a valid candidate or a connected controller. Otherwise
     * it replaces the player's item and starts playback.
     */
    private fun playCandidate(resumeMs: Long = 0) {
        val track = currentTrack ?: return
        val chosen = candidates.getOrNull(candidateIndex) ?: return
        val c = controller ?: return
        // User-Agent sesuai klien kandidat
        PlaybackService.currentUserAgent = chosen.userAgent
        // Restores full volume after a crossfade faded the previous track out.
        c.volume = 1f
        val item = MediaItem.Builder()
            .setUri(chosen.url.let { if (it.startsWith("/")) Uri.fromFile(File(it)) else Uri.parse(it) })
            .setMediaId("${track.id}|$generation|$candidateIndex")   // penanda unik untuk saring error basi
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist(track.artist)
                    .apply { track.artworkUrl?.let { setArtworkUri(Uri.parse(it)) } }
                    .build()
            )
            .build()
        c.setMediaItem(item)
        c.prepare()
        // Seeks only past 1000 ms; shorter resume points start from the beginning.
        if (resumeMs > 1000) c.seekTo(resumeMs)
        c.play()
        _state.value = _state.value.copy(isLoading = false, format = chosen, error = null)
    }

    /**
     * In network-wait mode, pause cancels the retry loop and leaves wait mode. If no controller
     * exists yet, it reconnects instead of playing.
     */
    fun toggle() {
        if (_state.value.waitingForNetwork) {
            // Pause saat tunggu jaringan: batalkan loop retry, bekukan UI.
            loadJob?.cancel()
            _state.value = _state.value.copy(isLoading = false, waitingForNetwork = false)
            controller?.pause()
            return
        }
        val c = controller
        if (c == null) {
            InnerTube.addDiagnostic("Toggle: controller belum terhubung, menyambung ulang")
            connect(); return
        }
        InnerTube.addDiagnostic("Toggle: state=${_state.value.playbackState} playWhenReady=${c.playWhenReady}")
        // Player IDLE/ENDED: mulai ulang lagu saat ini.
        if (c.playbackState == Player.STATE_IDLE || c.playbackState == Player.STATE_ENDED) {
            val idx = _state.value.index
            if (idx >= 0) playIndex(idx)
        } else if (c.playWhenReady) c.pause() else c.play()
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /** Tombol "Coba lagi": ulangi lagu aktif dari nol (resolve ulang + stream segar). */
    fun retry() {
        clearError()
        val idx = _state.value.index
        if (idx >= 0) playIndex(idx)
    }

    /**
     * Null until the first check. After that, the cached answer is reused for the rest of the
     * process.
     */
    @Volatile private var opusDecoderChecked: Boolean? = null
    /** True jika perangkat punya decoder Opus. */
    private fun hasOpusDecoder(): Boolean = opusDecoderChecked ?: run {
        val has = runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { info ->
                !info.isEncoder && info.supportedTypes.any { t -> t.equals("audio/opus", ignoreCase = true) }
            }
        }.getOrElse { true } // gagal cek → asumsikan ada (jangan buang stream kalau ragu)
        opusDecoderChecked = has
        has
    }

    fun seekTo(ms: Long) {
        controller?.seekTo(ms)
    }

    /**
     * Records whether the advance is automatic, which decides whether a later failure skips the
     * track or shows an error. A manual press resets the failure count, and the stored shuffle
     * pick is used once and then cleared.
     */
    fun next(auto: Boolean = false) {
        CrashLog.breadcrumb("next auto=$auto")
        val s = _state.value
        if (s.queue.isEmpty()) return
        autoAdvance = auto
        if (!auto) consecutiveAutoFailures = 0
        val target = QueueLogic.nextIndex(s.queue.size, s.index, auto, s.repeat, s.shuffle, shuffleNextIndex)
        shuffleNextIndex = null
        // A null target means the queue has ended; playback simply stops there.
        if (target == null) {
            CrashLog.breadcrumb("auto-next: akhir antrean, berhenti sah")
            releaseWakeLock()   // akhir antrean sah, cabut penahan transisi
            return
        }
        playIndex(target, direction = 1)
    }

    /**
     * Counts failed tracks skipped in a row; READY, a manual next and playQueue reset it to zero.
     */
    internal var consecutiveAutoFailures = 0

    /**
     * With auto-advance on, the first, second and third failures in a row each skip to the next
     * track and return true. The fourth returns false so the caller shows the error. The skip runs
     * in a fresh loadJob that checks gen again before calling next.
     */
    private fun skipFailedAutoTrack(gen: Int, reason: String): Boolean {
        if (!autoAdvance || gen != generation) return false
        consecutiveAutoFailures++
        if (consecutiveAutoFailures > 3) {
            CrashLog.breadcrumb("auto-next menyerah setelah 3 gagal: $reason")
            return false
        }
        CrashLog.breadcrumb("auto-next gagal ($consecutiveAutoFailures/3) lewati lagu: $reason")
        loadJob?.cancel()
        loadJob = scope.launch { id.zalvevo.player.skipFailedAutoTrack(gen, this@PlayerController) }
        return true
    }

    /**
     * More than 3000 ms into the track it restarts the track. Otherwise it goes back one index,
     * wrapping from 0 to the last index, or picks a random other index when shuffle is on.
     */
    fun previous() {
        val c = controller
        if (c != null && c.currentPosition > 3000) {
            c.seekTo(0)
            return
        }
        val s = _state.value
        if (s.queue.isEmpty()) return
        val prev = if (s.shuffle && s.queue.size > 1) s.queue.indices.filter { it != s.index }.random()
        else if (s.index - 1 >= 0) s.index - 1 else s.queue.lastIndex
        playIndex(prev, direction = -1)   // tap belakang → transisi arah kiri
    }

    /**
     * Backoff timing and network-failure detection used by the resolve and retry paths.
     */
    object NetworkRetry {
        // Jadwal backoff — jeda retry saat jaringan gagal.
        val BACKOFF_MS = longArrayOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L)

        /**
         * True kalau e (atau rantai penyebabnya) adalah kegagalan jaringan — DNS, koneksi
         * tertolak, timeout. HANYA jenis ini yang memicu mode-tunggu-jaringan; error format
         * stream dan lainnya diteruskan apa adanya ke pesan error biasa.
         */
        fun isNetworkFailure(e: Throwable): Boolean {
            // Walks the cause chain, so an exception that wraps an UnknownHostException still
            // returns true. Each level is checked by type first and then by its message text.
            var cur: Throwable? = e
            while (cur != null) {
                when (cur) {
                    is UnknownHostException,
                    is ConnectException,
                    is SocketTimeoutException -> return true
                }
                val msg = cur.message ?: ""
                if (msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("No address associated with hostname", ignoreCase = true) ||
                    msg.contains("failed to connect", ignoreCase = true) ||
                    msg.contains("Network is unreachable", ignoreCase = true)) return true
                cur = cur.cause
            }
            return false
        }
    }

    companion object {
        @Volatile private var holder: PlayerController? = null
        /**
         * Creates the instance lazily from the application context, so it holds no activity;
         * release clears it so the next call builds a new one.
         */
        fun get(context: Context): PlayerController =
            holder ?: PlayerController(context.applicationContext).also { holder = it }
    }
}
