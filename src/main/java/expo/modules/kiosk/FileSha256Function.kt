/*
 * Computes the SHA-256 digest of the file named by args[0] and returns it as a lowercase hex
 * string.
 */
package expo.modules.kiosk

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest

class FileSha256Function : (Array<Any?>) -> String {
  override fun invoke(args: Array<Any?>): String {
    val path = (args[0] as String).removePrefix("file://")
    val file = File(path)

    if (!file.exists()) {
      throw FileNotFoundException("arquivo não existe: $path")
    }

    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { fis ->
      val buf = ByteArray(8192)
      var r: Int
      // read returns -1 at end of stream, which ends the loop; only the r bytes just read are
      // hashed.
      while (fis.read(buf).also { r = it } >= 0) {
        md.update(buf, 0, r)
      }
    }

    return md
      .digest()
      .joinToString("") { "%02x".format(it) }
  }
}
