/*
 * Compiles and links a shader pair that samples an external OES texture, creates that texture, and
 * draws it over a full-screen quad. The texture id is public so frames can be delivered into it.
 * draw sets an MVP matrix that scales the quad and a texture matrix that maps the quad's s,t into
 * the frame, binds the interleaved vertex data and draws four vertices as a triangle strip.
 * Construction, draw and release all need the same GL context current on the calling thread.
 */
package expo.modules.nativevideo.gles

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Textura externa OES (onde o SurfaceTexture do vídeo entrega os frames) e o programa de shader
 * que desenha o quad inteiro escalado pela MVP, amostrando pela matriz de transformação do
 * SurfaceTexture. Criar e usar com o contexto EGL current.
 */
class VideoTextureProgram {
  /**
   * Generated in init; draw binds it to texture unit 0 as GL_TEXTURE_EXTERNAL_OES before each
   * draw.
   */
  val textureId: Int
  private val program: Int
  private val positionLocation: Int
  private val texCoordLocation: Int
  private val mvpMatrixLocation: Int
  private val texMatrixLocation: Int

  // Quad inteiro em clip space (-1..1), como triangle strip.
  private val quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
    // Four vertices of four floats each (x, y in clip space, then s, t), 16 floats times 4 bytes =
    // 64 bytes; the order bottom-left, bottom-right, top-left, top-right makes two triangles that
    // cover the screen as a strip.
    put(floatArrayOf(
      -1f, -1f, 0f, 0f,
      1f, -1f, 1f, 0f,
      -1f, 1f, 0f, 1f,
      1f, 1f, 1f, 1f
    ))
  }

  init {
    program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
    GLES20.glLinkProgram(program)
    positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
    texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord")
    mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMvpMatrix")
    texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")

    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    textureId = textures[0]
    // External OES textures take no mipmaps and allow only linear or nearest filtering with
    // clamp-to-edge wrapping, so these four parameters are set once here.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
  }

  fun draw(mvpMatrix: FloatArray, texMatrix: FloatArray) {
    GLES20.glUseProgram(program)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0)
    GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0)
    // Cada vértice: x, y da posição e s, t da textura.
    quad.position(0)
    // The stride of 16 bytes is one whole vertex; the buffer's position picks where the attribute
    // starts, float 0 for the position and float 2 for the texture coordinate.
    GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad)
    GLES20.glEnableVertexAttribArray(positionLocation)
    quad.position(2)
    GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad)
    GLES20.glEnableVertexAttribArray(texCoordLocation)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    // The attributes, the texture binding and the program are left unbound after drawing, so other
    // GL work in this context does not inherit them.
    GLES20.glDisableVertexAttribArray(positionLocation)
    GLES20.glDisableVertexAttribArray(texCoordLocation)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    GLES20.glUseProgram(0)
  }

  fun release() {
    GLES20.glDeleteProgram(program)
    GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
  }

  private fun compile(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    return shader
  }

  companion object {
    /**
     * aTexCoord is a vec4 fed only two floats, so GL fills z = 0 and w = 1 and the 4x4 texture
     * matrix applies its translation column; only xy goes on to the fragment shader.
     */
    private const val VERTEX_SHADER = """
      uniform mat4 uMvpMatrix;
      uniform mat4 uTexMatrix;
      attribute vec4 aPosition;
      attribute vec4 aTexCoord;
      varying vec2 vTexCoord;
      void main() {
        gl_Position = uMvpMatrix * aPosition;
        vTexCoord = (uTexMatrix * aTexCoord).xy;
      }
    """

    /**
     * samplerExternalOES needs the extension directive as its first line; sTexture is never set as
     * a uniform, so it keeps the default unit 0, where draw binds the texture.
     */
    private const val FRAGMENT_SHADER = """
      #extension GL_OES_EGL_image_external : require
      precision mediump float;
      varying vec2 vTexCoord;
      uniform samplerExternalOES sTexture;
      void main() {
        gl_FragColor = texture2D(sTexture, vTexCoord);
      }
    """

  }
}
