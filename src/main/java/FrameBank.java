/*
 * A palette image bank: the same sheet decoded once per palette, plus the palette currently
 * selected. Every FrameSet keeps one for its module sheet, and Sound keeps one per font sheet.
 * An image entry is u8 n (palette count), then n times a u32 little-endian length and that many
 * bytes of a complete PNG file.
 */
import javax.microedition.lcdui.Image;

final class FrameBank {

   /** The sheet decoded with each palette; images[p] belongs to palette p. */
   Image[] images;

   /** The selected palette, an index into images. */
   int palette;

   /**
    * Decodes the image entry that starts at offset in data: every palette's PNG becomes one entry
    * of images. The flag is not used. A PNG that cannot be decoded is thrown unchecked.
    */
   void load(byte[] data, int offset, boolean flag) {
      int n = data[offset] & 0xff;
      int pos = offset + 1;
      images = new Image[n];
      for (int p = 0; p < n; p++) {
         int len = ByteReader.readInt(data, pos);
         pos += 4;
         images[p] = Image.createImage(data, pos, len);
         pos += len;
      }
      palette = 0;
   }

   /** Selects palette p, clamped to the last decoded palette. */
   void setPalette(int p) {
      if (p > images.length - 1) {
         p = images.length - 1;
      }
      palette = p;
   }

   /**
    * Commits the selection made by setPalette. It does nothing more: every palette stays decoded,
    * because painting may switch between them at any time.
    */
   void apply(boolean b) {
   }
}
