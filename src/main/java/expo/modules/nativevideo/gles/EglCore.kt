/*
 * Sets up an EGL display and one OpenGL ES 2 context when constructed, then lends them to window
 * surfaces made from Android Surfaces. A caller makes a surface with createWindowSurface, makes it
 * current before drawing, swaps buffers to present each frame and destroys it with releaseSurface.
 * release then detaches everything from the thread, destroys the context and terminates the
 * display.
 */
package expo.modules.nativevideo.gles

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * Display EGL14 e um contexto OpenGL ES 2 numa config RGBA8888 gravável, para desenhar o vídeo
 * na Surface de saída. Todas as chamadas na mesma thread (a do GL das views).
 */
class EglCore {
  private val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
  private val config: EGLConfig?
  private val context: EGLContext

  init {
    val version = IntArray(2)
    // eglInitialize writes the major version into index 0 and the minor version into index 1 of
    // the same array; a false return ends construction with an exception.
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw RuntimeException("eglInitialize falhou")
    val attributes = intArrayOf(
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGLExt.EGL_RECORDABLE_ANDROID, 1,
      EGL14.EGL_NONE
    )
    val configs = arrayOfNulls<EGLConfig>(1)
    val count = IntArray(1)
    // At most one matching config is asked for and the first slot is kept; that one config serves
    // both the context and every window surface made later.
    EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
    config = configs[0]
    context = EGL14.eglCreateContext(
      display, config, EGL14.EGL_NO_CONTEXT,
      intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
    )
  }

  fun createWindowSurface(surface: Surface): EGLSurface =
    EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)

  fun makeCurrent(eglSurface: EGLSurface) {
    EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
  }

  fun swapBuffers(eglSurface: EGLSurface) {
    EGL14.eglSwapBuffers(display, eglSurface)
  }

  fun releaseSurface(eglSurface: EGLSurface) {
    EGL14.eglDestroySurface(display, eglSurface)
  }

  fun release() {
    // Unbinding from the current thread comes first, so the context is no longer current when it
    // is destroyed.
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    EGL14.eglDestroyContext(display, context)
    EGL14.eglReleaseThread()
    EGL14.eglTerminate(display)
  }
}
