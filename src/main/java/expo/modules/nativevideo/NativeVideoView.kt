package expo.modules.nativevideo

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView
import expo.modules.nativevideo.gles.EglCore
import expo.modules.nativevideo.gles.VideoTextureProgram
import java.util.concurrent.atomic.AtomicBoolean

/**
 * NativeVideoView — implementação Android usando ExoPlayer + OpenGL ES 2.0.
 *
 *   - Props: uri, muted, volume, resizeMode
 *   - Events: onReady, onProgress, onCompletion, onError, onRecovered
 *   - Commands: reset()
 *
 * Renderização via TextureView + EGL/GLES, com watchdog que recria o
 * pipeline GL quando os frames param de ser desenhados.
 *
 * Ciclo de vida: teardown na ordem — releasePlayer() primeiro, depois
 * teardownGl() → glHandler.post { liberar EGL }, para que a fila GL seja
 * drenada antes de liberar o contexto.
 */
class NativeVideoView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext), TextureView.SurfaceTextureListener {

    /**
     * Evento `onRecovered` enviado ao JS quando detectamos que o pipeline
     * GL parou de desenhar frames apesar do player estar tocando. O ExoPlayer
     * é mantido; recriamos o pipeline de vídeo (SurfaceTexture → Surface →
     * setVideoSurface) mantendo o output surface do TextureView, e
     * recarregamos o arquivo atual via startPlayback.
     */
    private val onRecoveredDelegate = MapEventDispatcher()
    private val onRecovered: ViewEventCallback<Map<String, Any>> by onRecoveredDelegate

    // Watchdog de saúde de desenho.
    // Se o player está tocando (isPlaying=true) mas nenhum frame foi desenhado
    // há mais de DRAW_STALL_THRESHOLD_MS, o pipeline gráfico provavelmente travou.
    @Volatile private var lastDrawFrameAt: Long = 0L
    /**
     * The ticker checks every 2000 ms, so a stall is reported between 8 and 10 seconds after the
     * last drawn frame.
     */
    private val DRAW_STALL_THRESHOLD_MS = 8_000L

    private var player: ExoPlayer? = null

    // ── Props ──────────────────────────────────────────────────────────────────

    private var pendingUri: String? = null
    private var muted: Boolean = false
    private var volume: Float = 1f
    private var resizeMode: String = "contain"

    // ── Events ────────────────────────────────────────────────────────────────

    private var outputSurfaceReady: Boolean = false

    private val onCompletionDelegate = MapEventDispatcher()
    private val onErrorDelegate = MapEventDispatcher()
    private val onReadyDelegate = MapEventDispatcher()
    private val onProgressDelegate = MapEventDispatcher()

    private val onCompletion: ViewEventCallback<Map<String, Any>> by onCompletionDelegate
    private val onError: ViewEventCallback<Map<String, Any>> by onErrorDelegate
    private val onReady: ViewEventCallback<Map<String, Any>> by onReadyDelegate
    private val onProgress: ViewEventCallback<Map<String, Any>> by onProgressDelegate

    // ── Views ─────────────────────────────────────────────────────────────────

    private val textureView: TextureView = TextureView(context)

    // ── GL state (criado e liberado em glHandler) ──────────────────────────────

    private var glThread = HandlerThread("NativeVideoGL").also { it.start() }
    private var glHandler = Handler(glThread.looper)
    private var glThreadQuit = false

    private var eglCore: EglCore? = null
    private var eglSurface: EGLSurface? = null
    private var videoProgram: VideoTextureProgram? = null
    private var outputSurface: Surface? = null   // posse: este módulo deve liberar em teardownGl

    private var videoSurfaceTexture: SurfaceTexture? = null
    @Volatile private var videoInputSurface: Surface? = null

    private val texMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)

    private var videoW = 0
    private var videoH = 0
    @Volatile private var outputW = 0
    @Volatile private var outputH = 0

    // Um frame chegou via onFrameAvailable (formato AtomicBoolean = sinal)
    private var frameAvailable = AtomicBoolean(false)

    // ── Estado de playback ────────────────────────────────────────────────────

    private var playbackToken = 0
    private var loadedFile: String? = null
    private var currentUri: String? = null
    private var completionSent = false
    private var pendingBufferSize: Pair<Int, Int>? = null
    private var attachedSurface: Surface? = null

    // Início do último startPlayback — usado pra medir quanto tempo leva até o
    // primeiro frame aparecer (loading + decode do 1º frame).
    private var switchStartedAt: Long = 0L

    // ── Progress ticker ───────────────────────────────────────────────────────

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This reposts itself every 2000 ms while attached. Progress and the watchdog run only while
     * the player is actually playing.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            player?.let { p ->
                if (p.isPlaying) {
                    onProgress(mapOf("position" to p.currentPosition.toInt()))
                    checkDrawHealth()
                }
            }
            mainHandler.postDelayed(this, 2000L)
        }
    }

    // ── ExoPlayer listener ────────────────────────────────────────────────────

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> onPlayerReady()
                Player.STATE_ENDED -> {
                    // STATE_ENDED can be reported more than once. startPlayback clears the flag
                    // for the next clip.
                    if (!completionSent) {
                        completionSent = true
                        onCompletion(emptyMap())
                    }
                }
                else -> Unit
            }
        }

        override fun onRenderedFirstFrame() {
            // Zeroing the start time limits the timing log to the first frame after each switch.
            if (switchStartedAt > 0L) {
                val dt = android.os.SystemClock.elapsedRealtime() - switchStartedAt
                android.util.Log.i(TAG, "SWITCH firstFrame=${dt}ms")
                switchStartedAt = 0L
            }
            onReady(mapOf("width" to videoW, "height" to videoH))
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Zero sizes mean the size is not known yet, and they are ignored so the matrix keeps
            // its last valid scale.
            if (videoSize.width > 0 && videoSize.height > 0) {
                videoW = videoSize.width
                videoH = videoSize.height
                pendingBufferSize = videoW to videoH
                updateMvpMatrix()
            }
        }

        override fun onPlayerError(e: PlaybackException) {
            android.util.Log.e(TAG, "ExoPlayer error ${e.errorCodeName} (${e.errorCode}) uri=$currentUri", e)
            // The errored player is idle, so the next start of this file loads it again instead of seeking.
            loadedFile = null
            onError(mapOf("what" to e.errorCode, "extra" to 0, "message" to e.errorCodeName))
        }
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    init {
        setBackgroundColor(Color.BLACK)

        textureView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        textureView.surfaceTextureListener = this
        addView(textureView)

        // Progress ticker
        mainHandler.postDelayed(progressRunnable, 2000L)
    }

    /**
     * Watchdog de saúde de desenho. Chamado pelo progress ticker enquanto o
     * player está tocando: se nenhum frame foi desenhado (lastDrawFrameAt é
     * atualizado em `drawFrame`) há mais de DRAW_STALL_THRESHOLD_MS, o
     * pipeline GL parou de atualizar. Recuperamos recriando o pipeline de
     * renderização do vídeo (sem destruir o ExoPlayer).
     */
    private fun checkDrawHealth() {
        if (lastDrawFrameAt == 0L) return  // ainda sem referência (vídeo acabou de iniciar)
        val idle = android.os.SystemClock.elapsedRealtime() - lastDrawFrameAt
        if (idle < DRAW_STALL_THRESHOLD_MS) return

        // Moving the reference forward means the next recovery needs another full 8000 ms of no
        // drawing, not just the next 2000 ms tick.
        lastDrawFrameAt = android.os.SystemClock.elapsedRealtime()  // evita spam
        onRecovered(mapOf("reason" to "gl_stall", "idleMs" to idle))
        recoverGlPipeline()
    }

    // ── Setters ───────────────────────────────────────────────────────────────

    fun setUri(uri: String?) {
        if (uri == pendingUri) return
        pendingUri = uri
        // With no output surface yet, the uri stays in pendingUri and setupGl starts it once GL is
        // ready.
        if (outputSurfaceReady && uri != null) {
            startPlayback(uri)
        }
    }

    fun setMuted(value: Boolean) {
        muted = value
        applyVolume()
    }

    fun setVolume(value: Float) {
        // Volume is kept within 0..1.
        volume = value.coerceIn(0f, 1f)
        applyVolume()
    }

    fun setResizeMode(mode: String?) {
        resizeMode = mode ?: "contain"
        updateMvpMatrix()
    }

    // ── GL pipeline setup/teardown ────────────────────────────────────────────

    private fun setupGl(newOutputSurface: Surface) {
        glHandler.post {
            try {
                val core = EglCore()
                val surface = core.createWindowSurface(newOutputSurface)
                core.makeCurrent(surface)

                val program = VideoTextureProgram()
                val st = SurfaceTexture(program.textureId)
                // Video sizes are unknown at this point; the buffer size is later replaced by the
                // video size through pendingBufferSize.
                st.setDefaultBufferSize(textureView.width.coerceAtLeast(1), textureView.height.coerceAtLeast(1))
                // The listener runs on glHandler, so drawFrame and all EGL/GLES calls stay on the
                // GL thread. The flag is set first because drawFrame consumes it.
                st.setOnFrameAvailableListener({ _ ->
                    frameAvailable.set(true)
                    drawFrame()
                }, glHandler)

                eglCore = core
                eglSurface = surface
                outputSurface = newOutputSurface
                videoProgram = program
                videoSurfaceTexture = st
                videoInputSurface = Surface(st)

                // Player and playback state are touched only on the main thread, so GL setup hands
                // back through mainHandler.
                mainHandler.post {
                    outputSurfaceReady = true
                    ensurePlayer()
                    pendingUri?.let { startPlayback(it) }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "setupGl failed: ${e.message}", e)
            }
        }
    }

    /**
     * Libera o pipeline GL de forma segura dentro da própria fila glHandler,
     * evitando eglDestroyContext enquanto drawFrame ainda estiver em vôo.
     */
    private fun teardownGl(onDone: (() -> Unit)? = null) {
        glHandler.post {
            try {
                videoInputSurface?.release()
                videoSurfaceTexture?.release()
                videoProgram?.release()
                eglSurface?.let { eglCore?.releaseSurface(it) }
                eglCore?.release()
                outputSurface?.release()
            } catch (_: Exception) {}
            // Fields are nulled even if a release throws, so a queued drawFrame returns early
            // instead of using released objects.
            videoInputSurface = null
            videoSurfaceTexture = null
            videoProgram = null
            eglSurface = null
            eglCore = null
            outputSurface = null
            mainHandler.post { onDone?.invoke() }
        }
    }

    /**
     * Recupera o pipeline GL quando os frames param de ser desenhados.
     *
     * Mantém o outputSurface do TextureView, apenas recria todo o
     * estado EGL (eglCore, eglSurface, videoProgram, videoSurfaceTexture,
     * videoInputSurface). Depois zera attachedSurface/loadedFile e reinicia
     * o arquivo atual via startPlayback, que reanexa a nova surface e faz
     * um novo setMediaItem.
     */
    private fun recoverGlPipeline() {
        // Without an output surface there is nothing to rebuild against.
        val outSurface = outputSurface ?: return

        android.util.Log.e(TAG, "🔧 recuperando pipeline GL — sem desenhar frame há mais de ${DRAW_STALL_THRESHOLD_MS}ms com o player tocando")

        glHandler.post {
            // Libera todo o pipeline antigo (sem o output surface — esse o
            // TextureView ainda está usando)
            try {
                videoInputSurface?.release()
                videoSurfaceTexture?.release()
                videoProgram?.release()
                eglSurface?.let { eglCore?.releaseSurface(it) }
                eglCore?.release()
            } catch (_: Exception) {}

            // Recria tudo com o output surface existente
            try {
                val core = EglCore()
                val surface = core.createWindowSurface(outSurface)
                core.makeCurrent(surface)

                val program = VideoTextureProgram()
                val st = SurfaceTexture(program.textureId)
                st.setDefaultBufferSize(textureView.width.coerceAtLeast(1), textureView.height.coerceAtLeast(1))
                st.setOnFrameAvailableListener({ _ ->
                    frameAvailable.set(true)
                    drawFrame()
                }, glHandler)

                eglCore = core
                eglSurface = surface
                videoProgram = program
                videoSurfaceTexture = st
                videoInputSurface = Surface(st)

                // Clearing attachedSurface forces setVideoSurface with the new input surface.
                // Clearing loadedFile forces setMediaItem instead of a seek. The fresh timestamp
                // gives the watchdog a full threshold before it can fire again.
                mainHandler.post {
                    // Reanexa o novo videoInputSurface ao ExoPlayer forçando
                    // um ciclo setMediaItem. Primeiro zera attachedSurface
                    // pra que o próximo startPlayback sempre chame setVideoSurface.
                    attachedSurface = null
                    loadedFile = null
                    lastDrawFrameAt = android.os.SystemClock.elapsedRealtime()
                    currentUri?.let { startPlayback(it) }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "recoverGlPipeline failed: ${e.message}", e)
            }
        }
    }

    // Desenha um frame de vídeo na output Surface (glHandler only)
    private fun drawFrame() {
        // The flag is consumed here, so drawFrame does nothing unless onFrameAvailable or
        // updateMvpMatrix set it first. Concurrent triggers collapse into one draw.
        if (!frameAvailable.compareAndSet(true, false)) return
        val st = videoSurfaceTexture ?: return
        val sfc = eglSurface ?: return
        val core = eglCore ?: return
        val program = videoProgram ?: return
        try {
            core.makeCurrent(sfc)

            // The viewport is skipped until the output size is known.
            if (outputW > 0 && outputH > 0) {
                GLES20.glViewport(0, 0, outputW, outputH)
            }

            // The buffer size is written on the main thread but applied here on the GL thread,
            // before updateTexImage.
            pendingBufferSize?.let { (bw, bh) ->
                pendingBufferSize = null
                st.setDefaultBufferSize(bw, bh)
            }

            st.updateTexImage()
            st.getTransformMatrix(texMatrix)

            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            program.draw(mvpMatrix, texMatrix)

            core.swapBuffers(sfc)
            // Atualiza o timestamp do último frame desenhado — consumido pelo
            // checkDrawHealth() no progressRunnable da main thread.
            lastDrawFrameAt = android.os.SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "drawFrame failed: ${e.message}", e)
        }
    }

    // ── ExoPlayer management ──────────────────────────────────────────────────

    private fun ensurePlayer() {
        if (player != null) return
        val p: ExoPlayer
        try {
            p = ExoPlayer.Builder(context).build()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "ensurePlayer failed: ${e.message}", e)
            return
        }
        // With playWhenReady set, prepare() starts playback as soon as the player is ready.
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.playWhenReady = true
        p.volume = if (muted) 0f else volume
        p.addListener(playerListener)
        // If GL finished first, the input surface is attached right away.
        videoInputSurface?.let {
            p.setVideoSurface(it)
            attachedSurface = it
        }
        player = p
        applyAudioTrackSelection()
    }

    private fun startPlayback(uri: String) {
        // The "#<digits>" suffix is dropped only for loading, while currentUri keeps the full uri.
        // "clip.mp4#3" followed by "clip.mp4#4" passes the duplicate check in setUri, but both map
        // to "clip.mp4", so the second one rewinds instead of reloading.
        val targetFile = stripPlayToken(uri)
        currentUri = uri
        ensurePlayer()
        val p = player ?: return
        // currentUri is already stored, so if GL is not ready yet, a later recovery or reset can
        // still replay this uri.
        val surface = videoInputSurface ?: return

        playbackToken++
        completionSent = false
        try {
            // This is an identity comparison, so the surface is re-attached only when the GL side
            // has produced a new Surface object.
            if (attachedSurface !== surface) {
                p.setVideoSurface(surface)
                attachedSurface = surface
            }

            if (loadedFile == targetFile) {
                // Mesmo arquivo: rewind + reassert playing
                val now = android.os.SystemClock.elapsedRealtime()
                // Resetting the draw timestamp on every switch makes the watchdog count loading
                // and decode time from here, not from the previous clip's last frame.
                lastDrawFrameAt = now
                switchStartedAt = now
                p.seekTo(0)
                p.playWhenReady = true
                return
            }
            // Arquivo novo: set media item
            val t0 = android.os.SystemClock.elapsedRealtime()
            lastDrawFrameAt = t0
            switchStartedAt = t0
            p.setMediaItem(MediaItem.fromUri(targetFile))
            p.prepare()
            // loadedFile is set only after prepare returns. The catch clears it, so the next call
            // reloads instead of seeking.
            loadedFile = targetFile
        } catch (e: Exception) {
            android.util.Log.e(TAG, "startPlayback failed: ${e.message}", e)
            loadedFile = null
            onError(mapOf("message" to (e.message ?: "unknown")))
        }
    }

    /**
     * Clearing loadedFile turns the same uri into a full reload instead of a rewind.
     */
    fun reset() {
        val uri = currentUri ?: return
        loadedFile = null
        startPlayback(uri)
    }

    private fun onPlayerReady() {
        player?.volume = if (muted) 0f else volume
        updateMvpMatrix()
    }

    private fun applyVolume() {
        val p = player ?: return
        p.volume = if (muted) 0f else volume
        applyAudioTrackSelection()
    }

    /**
     * Reforça o mute desabilitando as tracks de áudio além de volume=0,
     * sempre que o player está mudo ou com volume zero.
     */
    private fun applyAudioTrackSelection() {
        val p = player ?: return
        // Volume 0 also disables the audio track, the same as muted.
        val shouldDisable = muted || volume == 0f
        try {
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, shouldDisable)
                .build()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "applyAudioTrackSelection failed: ${e.message}", e)
        }
    }

    // ── Matrix transform (resizeMode) ──────────────────────────────────────────

    private fun updateMvpMatrix() {
        // View sizes and props are read on the main thread, and the GL thread gets this snapshot.
        val vW = videoW
        val vH = videoH
        val oW = textureView.width.toFloat()
        val oH = textureView.height.toFloat()
        val mode = resizeMode
        glHandler.post {
            Matrix.setIdentityM(mvpMatrix, 0)
            if (vW == 0 || vH == 0 || oW == 0f || oH == 0f) {
                // Forces a redraw of the current texture even with no new decoded frame, so a
                // layout or resize-mode change shows up while paused.
                frameAvailable.set(true)
                drawFrame()
                return@post
            }
            val sx: Float
            val sy: Float
            when (mode) {
                "stretch" -> { sx = 1f; sy = 1f }
                "cover" -> {
                    // Video 1920x1080 in a 1080x1920 output gives scale = max(0.5625, 1.778) =
                    // 1.778, so sx = 3.16 and sy = 1. The width overflows clip space and is
                    // cropped.
                    val scale = maxOf(oW / vW, oH / vH)
                    sx = vW * scale / oW; sy = vH * scale / oH
                }
                else -> {  // contain
                    // The same 1920x1080 video in 1080x1920 gives scale = 0.5625, so sx = 1 and sy
                    // = 0.316, which leaves bars above and below.
                    val scale = minOf(oW / vW, oH / vH)
                    sx = vW * scale / oW; sy = vH * scale / oH
                }
            }
            Matrix.scaleM(mvpMatrix, 0, sx, sy, 1f)
            frameAvailable.set(true)
            drawFrame()
        }
    }

    // ── Release ───────────────────────────────────────────────────────────────

    private fun releasePlayer(onReleased: (() -> Unit)? = null) {
        // The player is nulled before release, so a repeated call finds nothing to release.
        // onReleased still runs if release throws.
        playbackToken++
        loadedFile = null
        completionSent = false
        attachedSurface = null

        val p = player
        player = null
        if (p != null) {
            try {
                p.removeListener(playerListener)
                p.clearVideoSurface()
                p.release()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "releasePlayer failed: ${e.message}", e)
            }
        }
        onReleased?.invoke()
    }

    // ── SurfaceTextureListener ────────────────────────────────────────────────

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        outputW = w; outputH = h
        // This Surface wraps the TextureView's texture and is released in teardownGl.
        setupGl(Surface(st))
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        outputW = w; outputH = h
        updateMvpMatrix()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        outputSurfaceReady = false
        // Para o player primeiro, depois libera o pipeline
        // de forma segura dentro da fila glHandler.
        releasePlayer { teardownGl() }
        // Returning true means the TextureView releases its SurfaceTexture itself, and nothing
        // should render into it afterwards.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
        // no-op
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) updateMvpMatrix()
    }

    // ── View lifecycle ────────────────────────────────────────────────────────

    override fun onDetachedFromWindow() {
        // Stops the ticker from posting to a detached view.
        mainHandler.removeCallbacks(progressRunnable)
        // Para o player primeiro, depois libera o pipeline de forma segura no
        // glThread — a fila é drenada antes de liberar o EGL.
        releasePlayer { teardownGl() }
        // quitSafely still runs messages already in the queue, so the teardown posted just above
        // executes before the thread ends.
        glThread.quitSafely()
        glThreadQuit = true
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching quit the GL thread and stopped the ticker, so a view that comes back starts both again.
        if (glThreadQuit) {
            glThreadQuit = false
            glThread = HandlerThread("NativeVideoGL").also { it.start() }
            glHandler = Handler(glThread.looper)
            mainHandler.postDelayed(progressRunnable, 2000L)
        }
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    // Remove um sufixo "#<dígitos>" da uri, se houver
    private fun stripPlayToken(input: String): String {
        val idx = input.lastIndexOf('#')
        // No '#', or '#' at index 0, leaves the input unchanged. "#12" stays "#12".
        if (idx <= 0) return input
        val suffix = input.substring(idx + 1)
        // "a.mp4#" and "a.mp4#x" stay unchanged; "a.mp4#12" becomes "a.mp4".
        if (suffix.isEmpty() || !suffix.all { it.isDigit() }) return input
        return input.substring(0, idx)
    }

    companion object {
        private const val TAG = "NativeVideoView"
    }
}
