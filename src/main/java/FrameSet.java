/*
 * A sprite set: modules (rectangles in one sheet image), frames built from module placements
 * with a size, an origin and a list of rectangles (hit boxes and anchors), animations that step
 * through frames, and a bank of palette images of the sheet. The definition comes from an "s"
 * archive entry through load(data, 0); the images come from the matching "i" entry through
 * loadImage. A frame drawn at (x, y) puts its origin on (x, y); flip bit 0x1 mirrors in X and
 * 0x2 mirrors in Y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class FrameSet {

   /** Sprite transform for each flip value (bit 0x1 mirror X, bit 0x2 mirror Y). */
   private static final int[] TRANSFORMS = {
      Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
   };

   /**
    * Set-level flags: bit 0x1000 selects originXFlip instead of originX, bit 0x2000 originYFlip
    * instead of originY.
    */
   int flags;

   /** Number of frames. */
   int numFrames;

   /** Frame widths in pixels, by frame id. */
   short[] widths;

   /** Frame heights in pixels, by frame id. */
   short[] heights;

   /** X distance from a frame's left edge to its origin, by frame id. */
   short[] originX;

   /** Y distance from a frame's top edge to its origin, by frame id. */
   short[] originY;

   /** Alternate originX, used when flags has bit 0x1000. */
   short[] originXFlip;

   /** Alternate originY, used when flags has bit 0x2000. */
   short[] originYFlip;

   /** Module id of each part, [frame][part]. */
   short[][] partLists;

   /** Number of rectangles of each frame (at most 15). */
   short[] pointCounts;

   /** Rectangle left edges relative to the origin, [frame][rect]. */
   short[][] pointX;

   /** Rectangle top edges relative to the origin, [frame][rect]. */
   short[][] pointY;

   /** Rectangle widths, [frame][rect]. */
   short[][] pointW;

   /** Rectangle heights, [frame][rect]. */
   short[][] pointH;

   /** Rectangle types, [frame][rect]: 0 plain box, 1 anchor, 2 cable anchor, 3 arm tip. */
   short[][] pointFlags;

   /** Length of each animation. */
   short[] frameCounts;

   /** Frame id shown at each position, [anim][position]. */
   short[][] frameIndices;

   /** Flip bits XORed with the caller's flags at each position, [anim][position]. */
   short[][] flipFlags;

   /** Ticks each position is held, [anim][position]; 0 holds it for good. */
   short[][] frameTicks;

   /** X movement in pixels at each position, [anim][position]. */
   short[][] stepX;

   /** Y movement in pixels at each position, [anim][position]. */
   short[][] stepY;

   /** Palette used by the next draws, an index into bank.images. */
   int paletteIndex;

   /** The palette images of the sheet, created by loadImage; null when freed. */
   FrameBank bank;

   /** Module rectangles in the sheet. */
   private short[] moduleX, moduleY, moduleW, moduleH;

   /** Part top-left relative to the frame origin, [frame][part]. */
   private short[][] partDX, partDY;

   /** Flip bits of each part, [frame][part]. */
   private short[][] partFlip;

   /**
    * Reads the definition from an "s" entry starting at offset (little-endian): flags, modules,
    * frames with their parts and rectangles, then animations.
    */
   void load(byte[] data, int offset) {
      int pos = offset;
      flags = ByteReader.readUShort(data, pos);
      pos += 2;
      int m = ByteReader.readUShort(data, pos);
      pos += 2;
      moduleX = new short[m];
      moduleY = new short[m];
      moduleW = new short[m];
      moduleH = new short[m];
      for (int i = 0; i < m; i++) {
         moduleX[i] = ByteReader.readShort(data, pos);
         moduleY[i] = ByteReader.readShort(data, pos + 2);
         moduleW[i] = ByteReader.readShort(data, pos + 4);
         moduleH[i] = ByteReader.readShort(data, pos + 6);
         pos += 8;
      }
      int f = ByteReader.readUShort(data, pos);
      pos += 2;
      numFrames = f;
      widths = new short[f];
      heights = new short[f];
      originX = new short[f];
      originY = new short[f];
      originXFlip = new short[f];
      originYFlip = new short[f];
      partLists = new short[f][];
      partDX = new short[f][];
      partDY = new short[f][];
      partFlip = new short[f][];
      pointCounts = new short[f];
      pointX = new short[f][];
      pointY = new short[f][];
      pointW = new short[f][];
      pointH = new short[f][];
      pointFlags = new short[f][];
      for (int i = 0; i < f; i++) {
         widths[i] = ByteReader.readShort(data, pos);
         heights[i] = ByteReader.readShort(data, pos + 2);
         originX[i] = ByteReader.readShort(data, pos + 4);
         originY[i] = ByteReader.readShort(data, pos + 6);
         originXFlip[i] = ByteReader.readShort(data, pos + 8);
         originYFlip[i] = ByteReader.readShort(data, pos + 10);
         pos += 12;
         int p = ByteReader.readUByte(data, pos++);
         partLists[i] = new short[p];
         partDX[i] = new short[p];
         partDY[i] = new short[p];
         partFlip[i] = new short[p];
         for (int j = 0; j < p; j++) {
            partLists[i][j] = (short) ByteReader.readUShort(data, pos);
            partDX[i][j] = ByteReader.readShort(data, pos + 2);
            partDY[i][j] = ByteReader.readShort(data, pos + 4);
            partFlip[i][j] = ByteReader.readUByte(data, pos + 6);
            pos += 7;
         }
         int r = ByteReader.readUByte(data, pos++);
         pointCounts[i] = (short) r;
         pointX[i] = new short[r];
         pointY[i] = new short[r];
         pointW[i] = new short[r];
         pointH[i] = new short[r];
         pointFlags[i] = new short[r];
         for (int j = 0; j < r; j++) {
            pointX[i][j] = ByteReader.readShort(data, pos);
            pointY[i][j] = ByteReader.readShort(data, pos + 2);
            pointW[i][j] = ByteReader.readShort(data, pos + 4);
            pointH[i][j] = ByteReader.readShort(data, pos + 6);
            pointFlags[i][j] = ByteReader.readUByte(data, pos + 8);
            pos += 9;
         }
      }
      int a = ByteReader.readUShort(data, pos);
      pos += 2;
      frameCounts = new short[a];
      frameIndices = new short[a][];
      flipFlags = new short[a][];
      frameTicks = new short[a][];
      stepX = new short[a][];
      stepY = new short[a][];
      for (int i = 0; i < a; i++) {
         int l = ByteReader.readUByte(data, pos++);
         frameCounts[i] = (short) l;
         frameIndices[i] = new short[l];
         flipFlags[i] = new short[l];
         frameTicks[i] = new short[l];
         stepX[i] = new short[l];
         stepY[i] = new short[l];
         for (int j = 0; j < l; j++) {
            frameIndices[i][j] = (short) ByteReader.readUShort(data, pos);
            flipFlags[i][j] = ByteReader.readUByte(data, pos + 2);
            frameTicks[i][j] = ByteReader.readUByte(data, pos + 3);
            stepX[i][j] = data[pos + 4];
            stepY[i][j] = data[pos + 5];
            pos += 6;
         }
      }
   }

   /** Reads the palette images of the sheet from an "i" entry into a new bank. */
   void loadImage(byte[] data) {
      FrameBank b = new FrameBank();
      b.load(data, 0, false);
      bank = b;
   }

   /** Returns the width of frame f. */
   int frameWidth(int f) {
      return widths[f];
   }

   /** Returns the height of frame f. */
   int frameHeight(int f) {
      return heights[f];
   }

   /** Returns the width of the frame at position i of animation a. */
   int frameWidth(int a, int i) {
      return widths[frameIndices[a][i]];
   }

   /** Returns the height of the frame at position i of animation a. */
   int frameHeight(int a, int i) {
      return heights[frameIndices[a][i]];
   }

   /** Returns the X origin of frame f: originXFlip when flags has bit 0x1000, else originX. */
   int anchorX(int f) {
      return (flags & 0x1000) == 0 ? originX[f] : originXFlip[f];
   }

   /** Returns the Y origin of frame f: originYFlip when flags has bit 0x2000, else originY. */
   int anchorY(int f) {
      return (flags & 0x2000) == 0 ? originY[f] : originYFlip[f];
   }

   /**
    * Returns the X of the left edge of part `part` of frame `frame`, relative to the origin;
    * module is that part's module id. With flags bit 0x1 the part is mirrored in X.
    */
   int getPartX(int module, int frame, int part, int flags) {
      if ((flags & 1) == 0) {
         return partDX[frame][part];
      }
      return -partDX[frame][part] - moduleW[module];
   }

   /**
    * Returns the Y of the top edge of part `part` of frame `frame`, relative to the origin, plus
    * extra; module is that part's module id. With flags bit 0x2 the part is mirrored in Y.
    */
   int getPartY(int module, int frame, int part, int extra, int flags) {
      if ((flags & 2) == 0) {
         return partDY[frame][part] + extra;
      }
      return -partDY[frame][part] - moduleH[module] + extra;
   }

   /** Returns the length of animation a. */
   int frameCountOf(int a) {
      return frameCounts[a];
   }

   /** Returns the frame id at position i of animation a. */
   int frameAt(int a, int i) {
      return frameIndices[a][i];
   }

   /** Returns the total ticks of animation a, the sum of its frameTicks. */
   int duration(int a) {
      int sum = 0;
      for (int i = frameCounts[a] - 1; i >= 0; i--) {
         sum += frameTicks[a][i];
      }
      return sum;
   }

   /** Selects palette p for the next draws. */
   void setPalette(int p) {
      paletteIndex = p;
   }

   /**
    * Draws every part of frame `frame` with its origin at (x, y), mirrored by flags & 3, using the
    * image of paletteIndex (or of bank.palette when paletteIndex is out of range). Draws nothing
    * without a bank or image. The clip is left as it is.
    */
   void drawFrame(Graphics g, int frame, int x, int y, int flags) {
      if (bank == null || bank.images == null) {
         return;
      }
      Image img = null;
      if (paletteIndex >= 0 && paletteIndex < bank.images.length) {
         img = bank.images[paletteIndex];
      }
      if (img == null && bank.palette >= 0 && bank.palette < bank.images.length) {
         img = bank.images[bank.palette];
      }
      if (img == null) {
         return;
      }
      int flip = flags & 3;
      short[] parts = partLists[frame];
      for (int j = 0; j < parts.length; j++) {
         int m = parts[j];
         int t = (partFlip[frame][j] ^ flip) & 3;
         g.drawRegion(img, moduleX[m], moduleY[m], moduleW[m], moduleH[m], TRANSFORMS[t],
               x + getPartX(m, frame, j, flip), y + getPartY(m, frame, j, 0, flip),
               Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws the frame at position i of animation a with its origin at (x, y); the position's flip
    * bits are XORed with flags.
    */
   void drawFrame(Graphics g, int a, int i, int x, int y, int flags) {
      drawFrame(g, frameIndices[a][i], x, y, flags ^ flipFlags[a][i]);
   }
}
