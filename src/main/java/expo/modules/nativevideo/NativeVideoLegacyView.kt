package expo.modules.nativevideo

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import expo.modules.nativevideo.gles.EglCore
import expo.modules.nativevideo.gles.VideoTextureProgram
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Playback via `MediaPlayer` + GLES.
 *
 * `MediaPlayer` decodifica num `SurfaceTexture` privado; um programa de shader (`gles/`) desenha
 * o frame numa `Surface` de saída, que é a do `TextureView`.
 *
 * Ciclo de vida:
 *  - `TextureView.SurfaceTexture` chega -> o GL é montado em `glThread` sobre uma `Surface`
 *    ligada ao EGL, com um `SurfaceTexture` de entrada próprio (frame-available callback)
 *    alimentado por um `Surface` passado como output do `MediaPlayer`.
 *  - `setUri` (último vindo do JS prevalece; se não houver `Surface` ainda, fica como pending
 *    e dispara assim que ela ficar disponível).
 *  - `onPrepared` -> `start()`.
 *  - `onCompletion` -> evento.
 *  - `onError` -> log + evento.
 */
class NativeVideoLegacyView(context: Context, appContext: AppContext) : ExpoView(context, appContext), TextureView.SurfaceTextureListener {
  private val onReady by MapEventDispatcher()
  private val onProgress by MapEventDispatcher()
  private val onCompletion by MapEventDispatcher()
  private val onError by MapEventDispatcher()
  private val onRecovered by MapEventDispatcher()

  // Watchdog do render pipeline: `drawFrame` carimba `lastDrawFrameAt` a cada frame eglSwapBuffers.
  // Quando o player está `isPlaying` mas nenhum frame foi desenhado por mais de
  // `DRAW_STALL_THRESHOLD_MS`, considera-se o pipeline EGL/SurfaceTexture travado e dispara
  // `recoverGlPipeline`. `startPlayback` e a recovery também reiniciam o timestamp.
  @Volatile private var lastDrawFrameAt: Long = 0L
  private val progressRunnable: Runnable = object : Runnable {
    override fun run() {
      // Token and player are sampled on the worker. The main-thread post reports progress only if
      // no new playback or release happened before it runs.
      val token = playbackToken
      val player = player
      if (player != null) {
        try {
          val pos = player.currentPosition
          val playing = player.isPlaying
          mainHandler.post {
            if (token == playbackToken) {
              onProgress(mapOf("position" to pos))
              // Health check no tick do workerHandler: só checa quando o player está tocando.
              if (playing) checkDrawHealth()
            }
          }
        } catch (_: Exception) {
          // Player foi liberado entre o check e o read.
        }
      }
      // Rescheduled even when there is no player or the read threw, so the tick runs from
      // construction until onDetachedFromWindow removes it, and again from onAttachedToWindow.
      workerHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }

  private fun checkDrawHealth() {
    val lastDraw = lastDrawFrameAt
    // Zero means no draw and no startPlayback has stamped the watchdog yet, so there is no
    // baseline to measure against.
    if (lastDraw == 0L) return
    // Example: last draw at 10000 ms and a tick at 18000 ms gives idleMs 8000, which triggers
    // recovery. With 2000 ms ticks, a stall is noticed 8 to 10 s after the last frame.
    val idleMs = SystemClock.elapsedRealtime() - lastDraw
    if (idleMs < DRAW_STALL_THRESHOLD_MS) return
    // Reset antes de disparar pra evitar repetir o recovery em ticks seguidos.
    lastDrawFrameAt = SystemClock.elapsedRealtime()
    onRecovered(mapOf("reason" to "gl_stall", "idleMs" to idleMs))
    recoverGlPipeline()
  }

  // Thread de GL: setup e teardown do EGL/SurfaceTexture/GL precisam estar na MESMA thread
  // (o contexto EGL do thread atual é o que vira "current" em `eglMakeCurrent`). `drawFrame`
  // também roda aqui (via `glHandler.post`), então o contexto está sempre consistente.
  private var glThread = HandlerThread("NativeVideoGL").apply { start() }
  private var glHandler = Handler(glThread.looper)

  // Worker: chamadas do MediaPlayer fora da main e o tick do `progressRunnable`.
  private var workerThread = HandlerThread("NativeVideoWorker").apply { start() }
  private var workerHandler = Handler(workerThread.looper)
  private var threadsQuit = false
  private val mainHandler = Handler(Looper.getMainLooper())

  private val textureView: TextureView = TextureView(context).apply {
    layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    surfaceTextureListener = this@NativeVideoLegacyView
  }

  init {
    setBackgroundColor(Color.BLACK)
    addView(textureView)
    // The tick starts at construction, independent of any surface or player.
    workerHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS)
  }

  private var player: MediaPlayer? = null
  private var pendingUri: String? = null
  private var muted: Boolean = false
  private var volume: Float = 1f
  private var resizeMode: String = "contain"

  // Token incrementado a cada operação assíncrona no MediaPlayer (`startPlayback`,
  // `releasePlayer`). Listeners assíncronos (onPrepared, onCompletion, onError) só disparam
  // quando o token ainda bate — se o player foi substituído/resetado entre o disparo e a
  // execução no main, descartamos sem efeito.
  private var playbackToken: Int = 0

  private var videoW: Int = 0
  private var videoH: Int = 0

  // `true` quando o GL já foi montado sobre a `Surface` do `TextureView`.
  private var outputSurfaceReady: Boolean = false

  // Dimensões atuais da `Surface` de saída. Escritas na main (callbacks do `TextureView`)
  // e lidas na `glThread` pelo `drawFrame` — `@Volatile` garante visibilidade cross-thread.
  @Volatile private var outputW: Int = 0
  @Volatile private var outputH: Int = 0

  // Recursos de GL. Tocados na `glThread` (setup/teardown/recovery e `drawFrame`).
  private var eglCore: EglCore? = null
  private var eglSurface: EGLSurface? = null
  private var videoProgram: VideoTextureProgram? = null
  private var videoSurfaceTexture: SurfaceTexture? = null
  // Surface do nosso `SurfaceTexture` de entrada — recebe os frames do `MediaPlayer`.
  @Volatile private var videoInputSurface: Surface? = null

  // Surface de saída (anexada ao `TextureView`).
  private var outputSurface: Surface? = null

  // `mvpMatrix` escala o quad conforme o aspect ratio do vídeo + `resizeMode`. `texMatrix` é o
  // tex transform vindo do `SurfaceTexture` a cada `updateTexImage`. `frameAvailable` sinaliza
  // ao `drawFrame` que há algo novo a desenhar.
  private val texMatrix = FloatArray(16)
  private val mvpMatrix = FloatArray(16)
  private var frameAvailable = AtomicBoolean(false)

  // Timestamp (elapsedRealtime) do início do switch (`startPlayback`). `drawFrame` loga
  // `firstFrame=Xms` no primeiro frame desenhado depois disso.
  @Volatile private var switchStartedAt: Long = 0L

  // Adiado do `onPrepared` (que roda na main) para o `drawFrame` (que roda na `glThread`,
  // com o contexto EGL current).
  private var pendingBufferSize: Pair<Int, Int>? = null

  // Marca que o `onReady` do JS deve ser disparado no próximo `drawFrame` (ou seja,
  // quando o primeiro frame novo for desenhado na Surface).
  @Volatile private var pendingReadyToken: Int = 0

  // Cria o `MediaPlayer` sob demanda; no-op se já existe.
  private fun ensurePlayer() {
    // If construction fails, player stays null and startPlayback returns without playing.
    if (player != null) return
    val p = try {
      MediaPlayer()
    } catch (e: Exception) {
      Log.e(TAG, "ensurePlayer failed: ${e.message}", e)
      return
    }
    p.isLooping = false
    // Listeners capture the token when MediaPlayer calls them; the main-thread check then drops
    // callbacks from a request that was superseded in between.
    p.setOnPreparedListener { mp ->
      val token = playbackToken
      mainHandler.post {
        if (token == playbackToken) onPrepared(mp)
      }
    }
    p.setOnCompletionListener {
      val token = playbackToken
      mainHandler.post {
        if (token == playbackToken) onCompletion(emptyMap())
      }
    }
    p.setOnErrorListener { _, what, extra ->
      val token = playbackToken
      Log.e(TAG, "MediaPlayer error what=$what extra=$extra uri=$currentUri")
      mainHandler.post {
        if (token == playbackToken) {
          // An errored player can't seek, so the next start of this file loads it again.
          preparedFile = null
          onError(mapOf("what" to what, "extra" to extra))
        }
      }
      // Returning true marks the error as handled, so MediaPlayer does not follow it with
      // OnCompletion.
      true
    }
    player = p
  }

  /**
   * Configura o GL: EGL context sobre a `Surface` de saída, programa de shader, SurfaceTexture
   * de entrada + Surface alimentada em `MediaPlayer.setSurface`. Roda em [glThread]. Quando tudo
   * fica pronto, dispara `startPlayback()` com qualquer uri pendente.
   */
  private fun setupGl(newOutputSurface: Surface) {
    glHandler.post {
      try {
        val core = EglCore()
        val eglSurf = core.createWindowSurface(newOutputSurface)
        core.makeCurrent(eglSurf)
        val program = VideoTextureProgram()
        // The SurfaceTexture wraps the program's texture, so the program must exist and the
        // context must be current before this line.
        val tex = SurfaceTexture(program.textureId)
        // Tamanho da view (mínimo 1×1) até `drawFrame` aplicar o tamanho real do vídeo via
        // `pendingBufferSize` antes do `updateTexImage`.
        tex.setDefaultBufferSize(
          textureView.width.coerceAtLeast(1),
          textureView.height.coerceAtLeast(1)
        )
        // Callback entregue em `glHandler`: seta a flag e desenha com o contexto EGL da `glThread`.
        tex.setOnFrameAvailableListener({
          // Delivered on glHandler, so drawFrame runs on the thread that owns the EGL context.
          frameAvailable.set(true)
          drawFrame()
        }, glHandler)

        // Fields are assigned only after every GL object is created, so a failure above leaves the
        // previous (null) state and outputSurfaceReady stays false.
        eglCore = core
        eglSurface = eglSurf
        outputSurface = newOutputSurface
        videoProgram = program
        videoSurfaceTexture = tex
        videoInputSurface = Surface(tex)

        // outputSurfaceReady and pendingUri are main-thread state, so the flag flip and the
        // deferred start run there.
        mainHandler.post {
          outputSurfaceReady = true
          ensurePlayer()
          pendingUri?.let { startPlayback(it) }
        }
      } catch (e: Exception) {
        Log.e(TAG, "setupGl failed: ${e.message}", e)
      }
    }
  }

  /**
   * Teardown do GL — na mesma thread do setup por requisito do EGL.
   *
   * Libera os recursos criados em `setupGl`, inclusive a `outputSurface`, e chama `onDone`
   * **na main** depois do GL estar limpo.
   */
  private fun teardownGl(onDone: (() -> Unit)? = null) {
    glHandler.post {
      try {
        // Release order: consumers before producers, and the EGL surface before its core.
        videoInputSurface?.release()
        videoSurfaceTexture?.release()
        videoProgram?.release()
        eglSurface?.let { eglCore?.releaseSurface(it) }
        eglCore?.release()
        outputSurface?.release()
      } catch (_: Exception) {
        // Não relançar — releases concorrentes em destroy são típicos.
      }
      // Fields are nulled even when a release threw, so drawFrame and recovery see no
      // half-released objects.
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
   * Recovery do pipeline GL+MediaPlayer: recria `EglCore`, `EGLSurface`, `VideoTextureProgram`,
   * `SurfaceTexture` de entrada e `Surface` consumer mantendo a `outputSurface` do
   * `TextureView`. Depois força um restart do MediaPlayer pro mesmo URI.
   *
   * Skipa se [outputSurface] for `null` (sem superfície de saída não há recovery possível —
   * o `onSurfaceTextureAvailable` seguinte remonta o GL).
   */
  private fun recoverGlPipeline() {
    val outputSurf = outputSurface ?: return
    Log.e(TAG, "🔧 recuperando pipeline GL — sem desenhar frame há mais de ${DRAW_STALL_THRESHOLD_MS}ms com o player tocando")
    glHandler.post {
      // Libera recursos do pipeline anterior — alguns podem já estar invalidados, então
      // qualquer exceção é ignorada.
      try {
        videoInputSurface?.release()
        videoSurfaceTexture?.release()
        videoProgram?.release()
        eglSurface?.let { eglCore?.releaseSurface(it) }
        eglCore?.release()
        // NÃO libera outputSurface — pertence ao TextureView.
      } catch (_: Exception) {
        // Driver GL pode ter ficado em estado inválido — segue em frente.
      }
      // Re-cria o pipeline com a MESMA outputSurface (capturada antes do post). Falhas são
      // logadas, sem crash.
      try {
        val newCore = EglCore()
        val newEglSurf = newCore.createWindowSurface(outputSurf)
        newCore.makeCurrent(newEglSurf)
        val newProgram = VideoTextureProgram()
        val newTex = SurfaceTexture(newProgram.textureId)
        newTex.setDefaultBufferSize(
          textureView.width.coerceAtLeast(1),
          textureView.height.coerceAtLeast(1)
        )
        newTex.setOnFrameAvailableListener({
          frameAvailable.set(true)
          drawFrame()
        }, glHandler)

        eglCore = newCore
        eglSurface = newEglSurf
        videoProgram = newProgram
        videoSurfaceTexture = newTex
        videoInputSurface = Surface(newTex)

        // Força restart do MediaPlayer pro mesmo URI, agora com a nova `videoInputSurface`.
        mainHandler.post {
          // Limpa preparedFile pra forçar reset + setDataSource em vez do seekTo(0).
          preparedFile = null
          // Reseta o stall watchdog pra não disparar de novo enquanto a recovery é processada.
          lastDrawFrameAt = SystemClock.elapsedRealtime()
          // The reset branch of startPlayback is the only one that calls setSurface. Clearing
          // preparedFile above is what points the player at the new videoInputSurface instead of
          // the released one.
          currentUri?.let { startPlayback(it) }
        }
      } catch (e: Exception) {
        Log.e(TAG, "recoverGlPipeline failed: ${e.message}", e)
      }
    }
  }

  /**
   * Único ponto de desenho na `Surface` de saída. Roda na [glThread] via:
   *  - `frameAvailableListener` do SurfaceTexture de entrada;
   *  - fim do `updateMvpMatrix`.
   */
  private fun drawFrame() {
    // compareAndSet lets only one caller draw per pending flag, so a frame-available callback and
    // an updateMvpMatrix redraw landing together draw once. The flag is cleared even if a GL
    // resource below is null, so that request does not draw.
    if (!frameAvailable.compareAndSet(true, false)) return
    val tex = videoSurfaceTexture ?: return
    val egl = eglSurface ?: return
    val c = eglCore ?: return
    val program = videoProgram ?: return

    try {
      // Rebinds on every draw because recovery replaces eglCore and eglSurface on this same
      // thread.
      c.makeCurrent(egl)

      // A zero output size keeps the previous viewport instead of setting an empty one.
      if (outputW > 0 && outputH > 0) {
        GLES20.glViewport(0, 0, outputW, outputH)
      }

      // Aplica a mudança de tamanho do buffer (se houver) antes do updateTexImage. Adiada do
      // `onPrepared` pra cá porque aqui o contexto EGL está current.
      pendingBufferSize?.let { (w, h) ->
        pendingBufferSize = null
        tex.setDefaultBufferSize(w, h)
      }

      tex.updateTexImage()
      tex.getTransformMatrix(texMatrix)

      GLES20.glClearColor(0f, 0f, 0f, 1f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

      program.draw(mvpMatrix, texMatrix)

      c.swapBuffers(egl)

      // Watchdog: registra último draw bem-sucedido. `progressRunnable` consulta esse timestamp
      // a cada `PROGRESS_INTERVAL_MS` e dispara `recoverGlPipeline` quando o player está
      // tocando mas este campo para de avançar.
      lastDrawFrameAt = SystemClock.elapsedRealtime()

      // Only the first frame after a startPlayback logs; zeroing it turns the following draws into
      // no-ops here.
      if (switchStartedAt > 0L) {
        val elapsed = SystemClock.elapsedRealtime() - switchStartedAt
        Log.i(TAG, "SWITCH firstFrame=${elapsed}ms")
        switchStartedAt = 0L
      }

      // onReady fires once per prepared playback, after a frame is actually on screen. The token
      // check on main drops it if a newer playback started meanwhile.
      val token = pendingReadyToken
      if (token != 0) {
        pendingReadyToken = 0
        mainHandler.post {
          if (token == playbackToken) {
            onReady(mapOf("width" to videoW, "height" to videoH))
          }
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "drawFrame failed: ${e.message}", e)
    }
  }

  /**
   * Aplica volume efetivo (`muted` ou `volume`) ao player atual. Seguro chamar antes do player
   * existir ou fora de estado válido — a chamada vira no-op via null-check/try-catch.
   */
  private fun applyVolume() {
    // Example: muted with volume 0.8 gives 0 on both channels.
    val effective = if (muted) 0f else volume
    try {
      player?.setVolume(effective, effective)
    } catch (_: IllegalStateException) {
      // No-op: chamado fora do estado seguro do MediaPlayer.
    }
  }

  /**
   * @param mode Função da matriz MVP. `contain` (default): escala pra caber na view com
   *             bandas. `cover`: preenche a view, corta o excedente. `stretch`: ajusta
   *             exatamente, ignora aspect.
   */
  fun setResizeMode(mode: String?) {
    // Null and any unrecognized string both end up as contain, because updateMvpMatrix only
    // special-cases "stretch" and "cover".
    resizeMode = mode ?: "contain"
    updateMvpMatrix()
  }

  /**
   * Atualiza a matriz MVP usada pelo shader conforme o tamanho do vídeo, da view e o
   * `resizeMode`, e redesenha o último frame na `glThread`.
   */
  private fun updateMvpMatrix() {
    // Sizes and mode are read on the main thread and passed to the GL thread as a snapshot;
    // mvpMatrix itself is only written on glThread.
    val w = videoW
    val h = videoH
    val viewW = textureView.width.toFloat()
    val viewH = textureView.height.toFloat()
    val mode = resizeMode
    glHandler.post {
      Matrix.setIdentityM(mvpMatrix, 0)
      // A zero video or view size keeps the identity matrix, so the quad fills the view as with
      // stretch.
      if (w != 0 && h != 0 && viewW != 0f && viewH != 0f) {
        val scaleX: Float
        val scaleY: Float
        if (mode == "stretch") {
          scaleX = 1f
          scaleY = 1f
        } else {
          // contain ou cover. Calcula o scale que faz o vídeo CABER (ou PREENCHER) a view, e
          // escala o quad inteiro (coord NDC -1..1) pra representar o tamanho do vídeo na view.
          val sContain = Math.min(viewW / w.toFloat(), viewH / h.toFloat())
          // Example: view 1080x1920 with video 1920x1080 gives sContain = min(0.5625, 1.778) =
          // 0.5625. That makes videoNdcW 1.0 and videoNdcH about 0.316 (letterbox). With cover, s
          // = 1.778 makes videoNdcW about 3.16 and videoNdcH 1.0, and the part outside -1..1 is
          // clipped.
          val sCover = Math.max(viewW / w.toFloat(), viewH / h.toFloat())
          val s = if (mode == "cover") sCover else sContain
          val videoNdcW = (w * s) / viewW
          val videoNdcH = (h * s) / viewH
          scaleX = videoNdcW
          scaleY = videoNdcH
        }
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1f)
      }
      // Marca frame como pendente pra que o drawFrame aplique a nova MVP.
      frameAvailable.set(true)
      drawFrame()
    }
  }

  // URI atual, como veio do JS (com o token `#<dígitos>`, se houver).
  private var currentUri: String? = null

  // Arquivo (sem token) já preparado no player atual — decide entre `seekTo(0)` e reload.
  // Limpo em `releasePlayer`, na recovery, num erro e em troca real de arquivo.
  private var preparedFile: String? = null

  // Guarda o uri pedido e inicia o playback se o GL já estiver pronto.
  fun setUri(uri: String?) {
    if (uri == pendingUri) return
    pendingUri = uri
    if (outputSurfaceReady && uri != null) {
      startPlayback(uri)
    }
  }

  fun setMuted(value: Boolean) {
    muted = value
    applyVolume()
  }

  /**
   * Volume do player, limitado a 0..1. `muted` tem precedência.
   */
  fun setVolume(value: Float) {
    // Example: 1.5 becomes 1.0 and -0.2 becomes 0.0. The stored value survives while muted and is
    // restored on unmute.
    volume = value.coerceIn(0f, 1f)
    applyVolume()
  }

  // Garante o player e, no worker, reinicia do zero se o mesmo arquivo já está preparado, ou
  // faz `reset + setSurface + setDataSource + prepareAsync`.
  private fun startPlayback(uri: String) {
    // Strip do token `#<playToken>` pra comparar "é o mesmo arquivo?" e pra obter o path que
    // vai pro `setDataSource` (sem o prefixo `file://`).
    val preparedBefore = currentUri?.let { stripPlayToken(it) }
    val targetFile = stripPlayToken(uri)
    currentUri = uri

    ensurePlayer()
    // Both early returns leave currentUri updated and playbackToken unchanged, so no stale
    // listener is invalidated.
    val p = player ?: return
    val inputSurface = videoInputSurface ?: return

    // Token novo pra esta operação assíncrona — listeners anteriores ficam com token velho e
    // são descartados.
    val token = ++playbackToken

    // Neutralizar só quando é o mesmo arquivo e ele já foi preparado neste player.
    val sameFile = preparedBefore != null && preparedBefore == targetFile
    val neutralize = sameFile && preparedFile == targetFile
    // Caso contrário, o arquivo preparado deixa de valer até o próximo `onPrepared`.
    if (!neutralize) preparedFile = null

    // Marca o instante do request — `drawFrame` loga o delta como `firstFrame=Xms`.
    switchStartedAt = SystemClock.elapsedRealtime()
    // Reseta o stall watchdog: o tempo até o primeiro drawFrame não conta como stall.
    lastDrawFrameAt = switchStartedAt

    // Roda a sequência em `workerHandler` pra não bloquear a main com as chamadas síncronas
    // do MediaPlayer.
    workerHandler.post {
      // Drops requests that were queued on the worker before a newer startPlayback or
      // releasePlayer bumped the token.
      if (token != playbackToken) return@post
      try {
        // This branch keeps the player's existing Surface and data source; only the position and
        // the playing state change.
        if (neutralize) {
          // Vídeo já preparado, mesmo arquivo: volta ao início em vez de recarregar.
          p.seekTo(0)
          p.start()
          // seekTo(0)+start() não dispara onPrepared — reportamos `onReady` direto.
          mainHandler.post {
            if (token == playbackToken) {
              onReady(mapOf("width" to videoW, "height" to videoH))
            }
          }
        } else {
          p.reset()
          p.setSurface(inputSurface)
          p.setDataSource(targetFile.removePrefix("file://"))
          p.prepareAsync()
        }
      } catch (e: Exception) {
        Log.e(TAG, "startPlayback failed: ${e.message}", e)
        // Tenta voltar pro estado Idle limpo pra próxima tentativa.
        try { p.reset() } catch (_: Exception) {}
        mainHandler.post {
          if (token == playbackToken) {
            // The reset player holds no file, so the next start of this file loads it again.
            preparedFile = null
            onError(mapOf("message" to (e.message ?: "unknown")))
          }
        }
      }
    }
  }

  /**
   * Re-dispara startPlayback no MESMO URI.
   */
  fun reset() {
    // Without a prior URI nothing happens; with one, the same-file check makes this a seekTo(0)
    // replay when that file is already prepared.
    val uri = currentUri ?: return
    startPlayback(uri)
  }

  private fun onPrepared(mp: MediaPlayer) {
    // Listener obsoleto: o player foi substituído ou liberado entre o disparo e a entrega na main.
    if (mp != player) return
    // Grava o arquivo real (SEM o token `#<playToken>`), no mesmo formato comparado em
    // `startPlayback`.
    preparedFile = currentUri?.let { stripPlayToken(it) }
    videoW = mp.videoWidth
    videoH = mp.videoHeight
    if (videoW > 0 && videoH > 0) {
      // Agenda o ajuste do buffer pro drawFrame (que roda na glThread, com EGL current).
      pendingBufferSize = videoW to videoH
    }
    val effective = if (muted) 0f else volume
    mp.setVolume(effective, effective)
    updateMvpMatrix()
    mp.start()
    // Agenda o disparo do JS `onReady` no PRÓXIMO drawFrame, quando o primeiro frame já
    // estiver desenhado na outputSurface.
    pendingReadyToken = playbackToken
  }

  /**
   * Solta o player atual. Incrementa o token (listeners pendentes são descartados), limpa o
   * estado e libera o `MediaPlayer` em background via [releasePlayerAsync]. `onReleased` é
   * chamado na main; sem player, é chamado imediatamente.
   */
  private fun releasePlayer(onReleased: (() -> Unit)? = null) {
    // Invalida os listeners do player atual ANTES de soltar.
    playbackToken++
    preparedFile = null
    val p = player
    player = null
    if (p != null) {
      releasePlayerAsync(p, onReleased)
    } else {
      // With no player, the callback runs synchronously on the caller's thread.
      onReleased?.invoke()
    }
  }

  /**
   * Libera o `MediaPlayer` numa thread daemon, sem bloquear a main. `onReleased` roda na main
   * exatamente uma vez: quando o release termina ou após `RELEASE_TIMEOUT_MS`, o que vier
   * primeiro (`AtomicBoolean` evita a chamada dupla).
   */
  private fun releasePlayerAsync(p: MediaPlayer, onReleased: (() -> Unit)? = null) {
    val fired = AtomicBoolean(false)
    // Whichever of the release post or the RELEASE_TIMEOUT_MS post runs first invokes onReleased;
    // the other is ignored.
    val finishOnce: () -> Unit = {
      if (fired.compareAndSet(false, true)) {
        onReleased?.invoke()
      }
    }
    val worker = Thread({
      try {
        // Listeners are cleared first so nothing from this player is forwarded while it is reset
        // and released.
        p.setOnPreparedListener(null)
        p.setOnCompletionListener(null)
        p.setOnErrorListener(null)
        p.reset()
        p.release()
      } catch (_: Exception) {
        // Silenciado: o callback final dispara de qualquer jeito.
      }
      mainHandler.post { finishOnce() }
    }, "NativeVideoRelease")
    // Daemon, so a release that never returns does not keep the process alive.
    worker.isDaemon = true
    worker.start()

    // Timeout: se o release travar, `onReleased` ainda dispara.
    mainHandler.postDelayed({ finishOnce() }, RELEASE_TIMEOUT_MS)
  }

  override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
    // Output size is stored before setupGl so the first drawFrame already sets the right viewport.
    outputW = width
    outputH = height
    setupGl(Surface(st))
  }

  override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
    outputW = width
    outputH = height
    updateMvpMatrix()
  }

  override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
    // Cleared first so a setUri arriving now only records pendingUri.
    outputSurfaceReady = false
    // Libera o player primeiro; o teardown do GL só é agendado depois do release. If the view
    // left the window and came back meanwhile, the old GL thread already tore down before it quit.
    val thread = glThread
    releasePlayer {
      if (thread === glThread) teardownGl()
    }
    // Returning true tells TextureView that no more rendering will target this SurfaceTexture
    // after this call.
    return true
  }

  override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    // Tamanho da view mudou: a matriz MVP precisa ser recalculada.
    if (changed) updateMvpMatrix()
  }

  override fun onDetachedFromWindow() {
    // Para o tick de progresso, libera player e GL e encerra as threads.
    workerHandler.removeCallbacks(progressRunnable)
    releasePlayer {
      teardownGl()
    }
    workerThread.quitSafely()
    glThread.quitSafely()
    threadsQuit = true
    super.onDetachedFromWindow()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Detaching quit both threads and stopped the tick, so a view that comes back starts them again.
    if (threadsQuit) {
      threadsQuit = false
      glThread = HandlerThread("NativeVideoGL").apply { start() }
      glHandler = Handler(glThread.looper)
      workerThread = HandlerThread("NativeVideoWorker").apply { start() }
      workerHandler = Handler(workerThread.looper)
      workerHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS)
    }
  }

  /**
   * Remove o token de re-play (`#<dígitos>` no final do `uri`). Usado pra comparar
   * "é o mesmo arquivo?" e pra obter o path real do arquivo.
   */
  private fun stripPlayToken(uri: String): String {
    val hash = uri.lastIndexOf('#')
    if (hash <= 0) return uri
    val frag = uri.substring(hash + 1)
    return if (frag.isNotEmpty() && frag.all { it.isDigit() }) {
      uri.substring(0, hash)
    } else {
      uri
    }
  }

  companion object {
    private const val TAG = "NativeVideoLegacy"

    // Intervalo do progressRunnable (evento `position` + health check).
    private const val PROGRESS_INTERVAL_MS: Long = 2000L

    // Mais que isso sem `drawFrame` enquanto `player.isPlaying == true` é considerado
    // pipeline GL travado e dispara o watchdog do `progressRunnable`.
    private const val DRAW_STALL_THRESHOLD_MS: Long = 8000L

    // Tempo máximo até o `onReleased` do release assíncrono disparar mesmo sem o release terminar.
    private const val RELEASE_TIMEOUT_MS: Long = 2000L
  }
}
