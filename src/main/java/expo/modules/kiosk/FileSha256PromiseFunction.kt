/*
 * Hashes the file at args[0] with SHA-256 in the same way, but hands the hex digest to the promise
 * instead of returning it.
 */
package expo.modules.kiosk

import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest

class FileSha256PromiseFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val path = (args[0] as String).removePrefix("file://")
    val file = File(path)

    // A missing file throws out of invoke instead of rejecting the promise.
    if (!file.exists()) {
      throw FileNotFoundException("arquivo não existe: $path")
    }

    val md = MessageDigest.getInstance("SHA-256")
    // use closes the stream even when a read throws.
    FileInputStream(file).use { fis ->
      val buf = ByteArray(8192)
      var r: Int
      while (fis.read(buf).also { r = it } >= 0) {
        md.update(buf, 0, r)
      }
    }

    // The hex digest settles the promise.
    promise.resolve(md.digest().joinToString("") { "%02x".format(it) })
  }
}
