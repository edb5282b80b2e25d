/*
 * Static readers for little-endian fields inside a byte array, used to parse archive entries
 * (level scripts, aircraft parameters, font tables). Each method takes the array and the offset
 * of the field's first byte and leaves the array untouched.
 */
final class ByteReader {

   /** Not instantiated: all readers are static. */
   private ByteReader() {
   }

   /** Returns the unsigned byte at off, 0..255. */
   static short readUByte(byte[] b, int off) {
      return (short) (b[off] & 0xff);
   }

   /** Returns the unsigned 16-bit little-endian value at off, 0..65535. */
   static int readUShort(byte[] b, int off) {
      return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
   }

   /** Returns the signed 16-bit little-endian value at off. */
   static short readShort(byte[] b, int off) {
      return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
   }

   /** Returns the 32-bit little-endian value at off. */
   static int readInt(byte[] b, int off) {
      return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16
            | (b[off + 3] & 0xff) << 24;
   }
}
