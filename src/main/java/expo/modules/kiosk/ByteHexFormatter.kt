/*
 * Formats one byte as two lowercase hex digits; -1 becomes ff.
 */
package expo.modules.kiosk

object ByteHexFormatter : (Byte) -> CharSequence {
  override fun invoke(b: Byte): CharSequence =
    "%02x".format(b)
}
