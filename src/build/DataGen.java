/*
 * The placeholder data generator. Maven runs it at generate-resources as
 *    java src/build/DataGen.java <outDir> <jadPath>
 * and every file it writes into outDir becomes a resource at the jar root. It writes, in the
 * plainest form the game's readers accept, every resource the game opens through
 * GameCanvas.openResource: the archives "fn" (character table and three fonts), "s" and "i" (60
 * sprite sets), "t" (tilesets), "l" (ten stages) and "p" (aircraft parameters), the language
 * index "I" with one English text bank "PACK0", and silent sounds "a0".."a27"; then the JAD.
 * The art is flat coloured boxes and the texts are short plain words: it is data, not art.
 *
 * Layouts (see ResourceLoader, ByteReader, FrameSet and FrameBank): an archive is split into
 * chunk files name + k, chunk k holding entries tag[k] .. tag[k+1]-1 of the archive's tag table
 * in Sound; each entry is a 4-byte big-endian length and its bytes. Numbers inside archive
 * entries are little-endian; "I" and "PACK0" are read with DataInputStream (big-endian).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public class DataGen {

   /** Chunk tables, copied from Sound: chunk k of an archive holds entries tag[k]..tag[k+1]-1. */
   static final int[] FN_TAG = { 0, 2, 3, 4, 5, 6, 7 };
   static final int[] S_TAG = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 16, 17, 18, 22, 24, 31, 35, 36, 37,
      38, 39, 41, 42, 44, 50, 52, 60 };
   static final int[] I_TAG = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21,
      23, 24, 25, 26, 30, 31, 33, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
      54, 55, 56, 57, 58, 60 };
   static final int[] P_TAG = { 0, 7 };
   static final int[] T_TAG = { 0, 1, 2, 3, 4 };
   static final int[] L_TAG = { 0, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16, 18, 19, 21, 22, 24, 25, 27, 28, 30 };

   static File out;

   public static void main(String[] args) throws Exception {
      System.setProperty("java.awt.headless", "true");
      out = new File(args[0]);
      out.mkdirs();
      writeFonts();
      writeTexts();
      writeSprites();
      writeTilesets();
      writeLevels();
      writeParams();
      writeSounds();
      writeJad(new File(args[1]));
   }

   // ---------------------------------------------------------------------------------------
   // Byte helpers

   /** A little-endian byte builder for archive entries. */
   static final class Buf {
      final ByteArrayOutputStream b = new ByteArrayOutputStream();

      Buf u8(int v) {
         b.write(v);
         return this;
      }

      Buf u16(int v) {
         b.write(v);
         b.write(v >> 8);
         return this;
      }

      Buf s32(int v) {
         return u16(v).u16(v >> 16);
      }

      Buf bytes(byte[] d) {
         b.write(d, 0, d.length);
         return this;
      }

      byte[] get() {
         return b.toByteArray();
      }
   }

   static void write(String name, byte[] data) throws IOException {
      try (OutputStream o = new FileOutputStream(new File(out, name))) {
         o.write(data);
      }
   }

   /** Writes archive name as chunk files name + k, as ResourceLoader reads them. */
   static void writeArchive(String name, int[] tag, List<byte[]> entries) throws IOException {
      if (entries.size() != tag[tag.length - 1]) {
         throw new IllegalStateException(name + ": " + entries.size() + " entries, table wants "
            + tag[tag.length - 1]);
      }
      for (int k = 0; k + 1 < tag.length; k++) {
         ByteArrayOutputStream chunk = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(chunk);
         for (int e = tag[k]; e < tag[k + 1]; e++) {
            d.writeInt(entries.get(e).length);
            d.write(entries.get(e));
         }
         write(name + k, chunk.toByteArray());
      }
   }

   static byte[] png(BufferedImage img) throws IOException {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      ImageIO.write(img, "png", o);
      return o.toByteArray();
   }

   /** A FrameBank image entry: u8 count, then per palette a u32 length and a whole PNG. */
   static byte[] bank(List<BufferedImage> palettes) throws IOException {
      Buf b = new Buf().u8(palettes.size());
      for (BufferedImage img : palettes) {
         byte[] p = png(img);
         b.s32(p.length).bytes(p);
      }
      return b.get();
   }

   // ---------------------------------------------------------------------------------------
   // "fn": character table and fonts (Sound.loadCharTable, Sound.loadTileset)

   /** The character table: a space and a no-break space first (codes 0 and 1), then ASCII. */
   static final String CHARS;

   static {
      StringBuilder s = new StringBuilder(" \u00a0");
      for (char c = '!'; c <= '~'; c++) {
         s.append(c);
      }
      CHARS = s.toString();
   }

   /** Font sizes in points and sheet colours per palette: 0 HUD, 1 body text, 2 menu items. */
   static final int[] FONT_PT = { 11, 12, 14 };
   static final int[][] FONT_COLOURS = {
      { 0xFFFFFF, 0xFFE040, 0xFFFFFF },   // font 0: white, yellow, white (HUD uses 2)
      { 0xFFFFFF, 0xFFE040 },             // font 1: white, yellow
      { 0xFFFFFF, 0xFFE040 },             // font 2: white, yellow (selected item)
   };

   static void writeFonts() throws IOException {
      List<byte[]> e = new ArrayList<>();
      Buf table = new Buf().u16(CHARS.length());
      for (int i = 0; i < CHARS.length(); i++) {
         table.u16(CHARS.charAt(i));
      }
      e.add(table.get());
      for (int f = 0; f < 3; f++) {
         Font font = new Font(Font.MONOSPACED, Font.BOLD, FONT_PT[f]);
         BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
         FontMetrics fm = probe.createGraphics().getFontMetrics(font);
         int cw = fm.charWidth('M');
         int ascent = fm.getAscent();
         int ch = ascent + fm.getDescent();
         int cols = 16;
         int rows = (CHARS.length() + cols - 1) / cols;
         // Metrics: fontSize, ascent, spaceWidth, gap, tileCount, baseTileSize, then 7-byte glyphs.
         Buf m = new Buf().u8(ch + 1).u8(ascent).u8(cw).u8(0).u16(CHARS.length() - 2).u16(ch);
         for (int i = 2; i < CHARS.length(); i++) {
            m.u16(i).u8(cw).u8(ch).u8(i % cols * cw).u8(i / cols * ch).u8(ascent);
         }
         e.add(m.get());
         // Sheet: one image per palette, glyph i in cell (i % 16, i / 16).
         List<BufferedImage> sheets = new ArrayList<>();
         for (int colour : FONT_COLOURS[f]) {
            BufferedImage img = new BufferedImage(cols * cw, rows * ch, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(new Color(colour));
            for (int i = 2; i < CHARS.length(); i++) {
               g.drawString(String.valueOf(CHARS.charAt(i)), i % cols * cw, i / cols * ch + ascent);
            }
            g.dispose();
            sheets.add(img);
         }
         e.add(bank(sheets));
      }
      writeArchive("fn", FN_TAG, e);
   }

   // ---------------------------------------------------------------------------------------
   // "I" (Sound.loadIndex) and "PACK0" (Sound.loadChunk): one language, texts 0..345

   /** Code 0xFFFF n inserts generated text n (Sound.buildInsertText): 1..5 are key legends. */
   static String insert(int n) {
      return "\uffff" + (char) n;
   }

   static String[] texts() {
      String[] t = new String[346];
      for (int i = 0; i < t.length; i++) {
         t[i] = "Text " + i;
      }
      // Menu titles and entries, as MenuData names them.
      t[21] = "Play";
      t[22] = "Awards";
      t[23] = "Options";
      t[24] = "Help";
      t[25] = "About";
      t[26] = "Exit";
      t[27] = "Language";
      t[29] = "Reset progress";
      t[30] = "Back";
      t[31] = "Sound setup";
      t[32] = "Start";
      t[33] = "Paused";
      t[34] = "Resume";
      t[35] = "Restart mission";
      t[38] = "Quit";
      t[39] = "Yes";
      t[40] = "No";
      t[41] = "Are you sure?";
      t[42] = "Exit the game?";
      t[43] = "Quit to the main menu?";
      t[44] = "Restart the mission?";
      t[45] = "Reset all progress?";
      t[46] = "Mission failed";
      t[47] = "Retry";
      t[48] = "Controls";
      t[49] = "Missions";
      t[50] = "Weapons";
      t[62] = "Hangar";
      t[63] = "Ranks and awards";
      t[64] = "Steer with the arrow keys or with 2, 4, 6 and 8.\n" + insert(1) + "\n" + insert(2)
         + "\n" + insert(3) + "\n" + insert(4) + "\n" + insert(5) + "\n[1] = flares\n"
         + "[7] = call wingmen\nRight soft key = pause";
      t[65] = "Fly north through each mission. Shoot down the enemies on the way and reach the"
         + " end of the map.";
      t[66] = "Your guns fire by themselves when an enemy is ahead. 5 fires two missiles that"
         + " reload. 1 drops flares against enemy missiles. 7 calls two wingmen.";
      t[67] = "Points from missions buy and upgrade jets. Stars from mission goals unlock new"
         + " jets.";
      t[68] = "Stars from mission goals raise your rank. Awards are given for special deeds.";
      // The credits page (menu 19) lists 51, 53, 55, 56, 60, 58, 59, 61.
      t[51] = "Jet Fighter";
      t[53] = "Version";
      t[55] = insert(10);
      t[56] = "Placeholder art and texts";
      t[60] = "Made by";
      t[58] = "Jet Fighter developers";
      t[59] = "http://localhost/";
      t[61] = "Thanks for playing!";
      t[0] = "Enemy";
      t[1] = "Game paused.\nPress 5 to continue.";
      t[3] = "Select";
      t[11] = "climb";
      t[12] = "dive";
      t[15] = "left";
      t[16] = "right";
      t[17] = "fire missile";
      t[20] = "=";
      t[28] = "Please wait";
      t[36] = "Sound";
      t[37] = "Vibration";
      t[93] = "On";
      t[94] = "Off";
      t[95] = "Music";
      t[96] = "Effects";
      t[97] = "All";
      t[98] = "Loading";
      t[103] = " ";
      for (int i = 0; i < 7; i++) {
         t[108 + i] = "Jet " + (i + 1);
      }
      t[115] = "Prototype";
      t[116] = "Cost";
      t[117] = "Points";
      t[118] = "Owned";
      t[119] = "pts";
      t[120] = "Stars needed: ";   // followed by the number
      t[121] = "*";
      t[122] = "Upgrade 2";
      t[123] = "Upgrade 3";
      t[124] = "Speed";
      t[125] = "Armour";
      t[126] = "Guns";
      t[127] = "Bombs";
      t[149] = "Enemy rockets ahead! Shoot them down before they launch.";
      t[150] = "Shoot down 3 rockets";
      t[151] = "Radio: enemy fighters ahead. Shoot them down!";
      t[152] = "The rockets are down. Mission complete!";
      t[162] = "Escape!";
      t[163] = "Circle the target!";
      t[164] = "Time is up!";
      t[165] = "Hold on!";
      t[166] = "Time";
      t[167] = "Training complete. Return to base.";
      for (int s = 1; s <= 9; s++) {
         t[167 + s] = "Mission " + s + " complete. Return to base.";
      }
      t[177] = "Training";
      for (int s = 1; s <= 9; s++) {
         t[177 + s] = "Mission " + s;
      }
      t[187] = "Learn to fly: dodge and shoot the enemy planes.";
      for (int s = 1; s <= 9; s++) {
         t[187 + s] = "Fly north and shoot down the enemy planes.";
      }
      t[190] = "Fly north and shoot down the enemy planes. Listen to the radio.";
      t[191] = "Bombing run: aim at the ground targets and hold 5 to fire.";
      t[196] = "Final mission: stop the rockets.";
      t[198] = "Not enough targets hit. Try again.";
      t[200] = "Rank";
      String[] ranks = { "Cadet", "Lieutenant", "Captain", "Major", "Colonel", "General" };
      for (int i = 0; i < 6; i++) {
         t[201 + i] = ranks[i];
      }
      t[207] = "Missions";
      t[208] = "Awards";
      t[211] = "Top rank reached";
      t[212] = "Next rank in";
      for (int i = 0; i < 14; i++) {
         t[215 + i] = "Award " + (i + 1);
      }
      t[229] = "The end";
      for (int s = 1; s <= 9; s++) {
         t[229 + s] = "Mission " + s + " medal";
      }
      t[246] = "Briefing";
      t[247] = "Time is up. Try again.";
      // Stage goals, as Stage.advanceLevel checks them.
      String[] goals = { "Shoot down 15 planes", "Destroy 6 gun posts",
         "Shoot down 12 enemies with missiles", "Destroy 15 carriers, gun posts or bosses",
         "Shoot down 15 planes", "Shoot down 25 enemies with missiles",
         "Destroy 10 carriers or gun posts", "Destroy 20 bosses",
         "Shoot down 20 planes", "Destroy 10 enemies with bombs",
         "Destroy 10 enemies with bombs", "Destroy 25 targets with the beam",
         "Do not call the wingmen", "Destroy 20 enemies with bombs",
         "Shoot down 25 enemies with missiles", "Destroy 12 bosses",
         "Do not call the wingmen", "Shoot down 25 planes" };
      for (int i = 0; i < goals.length; i++) {
         t[248 + i] = goals[i];
      }
      t[266] = "Press 5";
      t[267] = "Results";
      t[268] = "Score:";
      t[272] = "Radio";
      // Kill counters of the stage (screen 105) and of the career (screen 108).
      String[] kills = { "Planes", "Carriers", "Gun posts", "Bosses", "By missile", "By bomb",
         "By beam" };
      for (int i = 0; i < 7; i++) {
         t[275 + i] = kills[i];
      }
      String[] career = { "Planes", "Carriers", "Gun posts", "Bosses", "Missile kills",
         "Bomb kills", "Beam kills" };
      for (int i = 0; i < 7; i++) {
         t[283 + i] = career[i];
      }
      t[292] = "Gun kills";
      t[293] = "Total score";
      t[294] = "Missions flown";
      t[296] = "Statistics";
      t[297] = "Press 5 to continue";
      t[298] = "Promotion!";
      t[299] = "You have been promoted.";
      t[300] = "New aircraft:";
      t[301] = "Back in";
      t[302] = "Congratulations!";
      t[303] = "You stopped the rockets and won the war. Thank you for playing Jet Fighter.";
      t[304] = "New awards";
      t[306] = "More games";
      // 324 is shown while the screen is wider than tall (GameCanvas.paint), 323 otherwise.
      t[323] = "Please turn the phone sideways.";
      t[324] = "Please turn the phone upright.";
      return t;
   }

   /** Encodes a text as glyph codes: newline 0xFFFE, insert 0xFFFF n, else the char's index. */
   static short[] encode(String s) {
      short[] c = new short[s.length()];
      for (int i = 0; i < s.length(); i++) {
         char ch = s.charAt(i);
         if (ch == '\n') {
            c[i] = (short) 0xFFFE;
         } else if (ch == '\uffff') {
            c[i] = (short) 0xFFFF;
            c[i + 1] = (short) s.charAt(++i);
         } else {
            int k = CHARS.indexOf(ch);
            if (k < 0) {
               throw new IllegalArgumentException("char not in table: " + ch + " in " + s);
            }
            c[i] = (short) k;
         }
      }
      return c;
   }

   static void writeTexts() throws IOException {
      // "I": count, highest value, then value and name per language.
      ByteArrayOutputStream idx = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(idx);
      d.writeByte(1);
      d.writeByte(0);
      d.writeByte(0);
      d.writeUTF("English");
      write("I", idx.toByteArray());
      // "PACK0": skip length 0, first id 0, count, then each text as a short count and codes.
      String[] t = texts();
      ByteArrayOutputStream pack = new ByteArrayOutputStream();
      d = new DataOutputStream(pack);
      d.writeShort(0);
      d.writeShort(0);
      d.writeShort(t.length);
      for (String s : t) {
         short[] c = encode(s);
         d.writeShort(c.length);
         for (short v : c) {
            d.writeShort(v);
         }
      }
      write("PACK0", pack.toByteArray());
   }

   // ---------------------------------------------------------------------------------------
   // "s" / "i": sprite sets (FrameSet.load, FrameSet.loadImage)

   /** One sprite set: boxes in one sheet, frames of one box (or none), animations. */
   static final class Sheet {
      final int colour;
      int palettes = 1;
      /** Modules: {w, h, colour, outline}; with a label string per module (or null). */
      final List<int[]> modules = new ArrayList<>();
      final List<String> labels = new ArrayList<>();
      /** Frames: {w, h, ox, oy, module or -1}. */
      final List<int[]> frames = new ArrayList<>();
      /** Rectangles per frame: {x, y, w, h, type}. */
      final List<List<int[]>> rects = new ArrayList<>();
      /** Extra parts per frame beyond the first: {module, dx, dy}. */
      final List<List<int[]>> extra = new ArrayList<>();
      /** Animations: positions {frame, ticks}. */
      final List<int[][]> anims = new ArrayList<>();

      Sheet(int colour) {
         this.colour = colour;
      }

      /** Adds a frame with one box of its own size; origin at (ox, oy) from its top-left. */
      int box(int w, int h, int ox, int oy, int colour, boolean outline, String label) {
         modules.add(new int[] { w, h, colour, outline ? 1 : 0 });
         labels.add(label);
         return frame(w, h, ox, oy, modules.size() - 1);
      }

      int frame(int w, int h, int ox, int oy, int module) {
         frames.add(new int[] { w, h, ox, oy, module });
         rects.add(new ArrayList<>());
         extra.add(new ArrayList<>());
         return frames.size() - 1;
      }

      /** A box with its origin in the centre. */
      int centred(int w, int h) {
         return box(w, h, w / 2, h / 2, colour, false, null);
      }

      /** A box with its origin at its top-left corner. */
      int plain(int w, int h) {
         return box(w, h, 0, 0, colour, false, null);
      }

      /** A frame of the given size that draws nothing. */
      int blank(int w, int h) {
         return frame(w, h, w / 2, h / 2, -1);
      }

      /** Pads with top-left boxes of size w x h until the set has n frames. */
      void fillPlain(int n, int w, int h) {
         while (frames.size() < n) {
            plain(w, h);
         }
      }

      void fillCentred(int n, int w, int h) {
         while (frames.size() < n) {
            centred(w, h);
         }
      }

      void rect(int frame, int x, int y, int w, int h, int type) {
         rects.get(frame).add(new int[] { x, y, w, h, type });
      }

      void anim(int ticks, int... frameIds) {
         int[][] a = new int[frameIds.length][];
         for (int i = 0; i < frameIds.length; i++) {
            a[i] = new int[] { frameIds[i], ticks };
         }
         anims.add(a);
      }

      /** Pads with one-frame animations showing frame f until the set has n animations. */
      void fillAnims(int n, int ticks, int f) {
         while (anims.size() < n) {
            anim(ticks, f);
         }
      }

      /** The "s" entry, exactly as FrameSet.load reads it. */
      byte[] definition() {
         Buf b = new Buf().u16(0).u16(modules.size());
         int[][] at = layout();
         for (int m = 0; m < modules.size(); m++) {
            b.u16(at[m][0]).u16(at[m][1]).u16(modules.get(m)[0]).u16(modules.get(m)[1]);
         }
         b.u16(frames.size());
         for (int f = 0; f < frames.size(); f++) {
            int[] fr = frames.get(f);
            b.u16(fr[0]).u16(fr[1]).u16(fr[2]).u16(fr[3]).u16(fr[2]).u16(fr[3]);
            List<int[]> parts = new ArrayList<>();
            if (fr[4] >= 0) {
               parts.add(new int[] { fr[4], -fr[2], -fr[3] });
            }
            parts.addAll(extra.get(f));
            b.u8(parts.size());
            for (int[] p : parts) {
               b.u16(p[0]).u16(p[1]).u16(p[2]).u8(0);
            }
            b.u8(rects.get(f).size());
            for (int[] r : rects.get(f)) {
               b.u16(r[0]).u16(r[1]).u16(r[2]).u16(r[3]).u8(r[4]);
            }
         }
         b.u16(anims.size());
         for (int[][] a : anims) {
            b.u8(a.length);
            for (int[] p : a) {
               b.u16(p[0]).u8(0).u8(p[1]).u8(0).u8(0);
            }
         }
         return b.get();
      }

      /** Places the modules in rows of the sheet, 1 px apart; returns {x, y} per module. */
      int[][] layout() {
         int[][] at = new int[modules.size()][];
         int x = 0;
         int y = 0;
         int rowH = 0;
         for (int m = 0; m < modules.size(); m++) {
            int w = modules.get(m)[0];
            int h = modules.get(m)[1];
            if (x > 0 && x + w > 512) {
               x = 0;
               y += rowH + 1;
               rowH = 0;
            }
            at[m] = new int[] { x, y };
            x += w + 1;
            rowH = Math.max(rowH, h);
         }
         return at;
      }

      /** The "i" entry: the sheet drawn once per palette (palette 1 and up are dimmer). */
      byte[] images() throws IOException {
         int[][] at = layout();
         int sw = 1;
         int sh = 1;
         for (int m = 0; m < modules.size(); m++) {
            sw = Math.max(sw, at[m][0] + modules.get(m)[0]);
            sh = Math.max(sh, at[m][1] + modules.get(m)[1]);
         }
         List<BufferedImage> list = new ArrayList<>();
         for (int p = 0; p < palettes; p++) {
            BufferedImage img = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            for (int m = 0; m < modules.size(); m++) {
               int[] md = modules.get(m);
               Color c = new Color(md[2]);
               for (int i = 0; i < p; i++) {
                  c = new Color(c.getRed() / 2 + 40, c.getGreen() / 2 + 40, c.getBlue() / 2 + 40);
               }
               int x = at[m][0];
               int y = at[m][1];
               if (md[3] == 0) {
                  g.setColor(c);
                  g.fillRect(x, y, md[0], md[1]);
                  if (md[0] > 4 && md[1] > 4) {
                     g.setColor(c.darker());
                     g.drawRect(x, y, md[0] - 1, md[1] - 1);
                  }
               } else {
                  g.setColor(c);
                  g.drawRect(x, y, md[0] - 1, md[1] - 1);
               }
               String label = labels.get(m);
               if (label != null) {
                  g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                     RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                  int size = Math.max(9, Math.min(md[1] * 2 / 3, 24));
                  g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
                  FontMetrics fm = g.getFontMetrics();
                  g.setColor(Color.WHITE);
                  g.setClip(x, y, md[0], md[1]);
                  g.drawString(label, x + (md[0] - fm.stringWidth(label)) / 2,
                     y + (md[1] - fm.getHeight()) / 2 + fm.getAscent());
                  g.setClip(null);
               }
            }
            g.dispose();
            list.add(img);
         }
         return bank(list);
      }
   }

   /** An aircraft: body box with its hit box, two contrail points (type 1) and a muzzle (10). */
   static Sheet aircraft(int colour, int w, int h) {
      Sheet s = new Sheet(colour);
      int f = s.centred(w, h);
      s.rect(f, -w / 2, -h / 2, w, h, 0);
      s.rect(f, -w / 2 + 1, h / 2 - 2, 1, 1, 1);
      s.rect(f, w / 2 - 2, h / 2 - 2, 1, 1, 1);
      s.rect(f, 0, -h / 2, 1, 1, 10);
      s.fillAnims(40, 4, f);
      return s;
   }

   /** An enemy or other actor: one centred box, animations all showing it. */
   static Sheet actor(int colour, int w, int h, int anims) {
      Sheet s = new Sheet(colour);
      int f = s.centred(w, h);
      s.fillAnims(anims, 4, f);
      return s;
   }

   /** An explosion: four growing boxes, each animation plays them once. */
   static Sheet explosion(int colour, int anims) {
      Sheet s = new Sheet(colour);
      int a = s.centred(8, 8);
      int b = s.centred(14, 14);
      int c = s.centred(20, 20);
      int d = s.centred(26, 26);
      while (s.anims.size() < anims) {
         s.anim(2, a, b, c, d);
      }
      return s;
   }

   /** Soft-key icons of set 53 (MenuData and GameScreens): label, right-hand ones end in '>'. */
   static final String[] SOFT_KEYS = new String[27];

   static {
      SOFT_KEYS[9] = "";
      SOFT_KEYS[11] = "Back>";
      SOFT_KEYS[12] = "Pause>";
      SOFT_KEYS[15] = "Fly";
      SOFT_KEYS[16] = "Upgrade";
      SOFT_KEYS[17] = "Buy";
      SOFT_KEYS[18] = "OK";
      SOFT_KEYS[19] = "Select";
   }

   static Sheet[] sheets() {
      Sheet[] s = new Sheet[60];
      // Aircraft 0..6 use slots 3, 1, 6, 5, 2, 7, 0; slot 4 is the final stage's plane.
      int[] planeSlots = { 3, 1, 6, 5, 2, 7, 0, 4 };
      int[] planeColours = { 0x4FA3E0, 0x40C0C0, 0x60D060, 0x5080F0, 0x80B0FF, 0x30E0A0, 0xA0E0FF,
         0xFFFFFF };
      for (int i = 0; i < planeSlots.length; i++) {
         s[planeSlots[i]] = aircraft(planeColours[i], 24, 26);
      }
      // Enemies and other level objects (through Stage.spawnMap and enemy types).
      int[][] enemies = { // slot, colour, w, h
         { 9, 0xE03030, 22, 20 }, { 12, 0xE07030, 40, 40 }, { 13, 0xD04080, 22, 22 },
         { 14, 0xB060E0, 40, 30 }, { 15, 0x909090, 16, 16 }, { 16, 0xE05050, 20, 20 },
         { 19, 0xA02020, 32, 48 }, { 20, 0xF08040, 24, 20 }, { 21, 0xC0A040, 10, 10 },
         { 22, 0xC08040, 10, 10 }, { 23, 0xE02060, 22, 22 }, { 24, 0xC03030, 26, 24 },
         { 25, 0xB08020, 12, 12 }, { 26, 0x808040, 16, 16 }, { 30, 0xE06060, 22, 22 },
         { 40, 0x8060C0, 30, 30 }, { 41, 0xD05020, 24, 24 }, { 42, 0xA04040, 40, 40 },
         { 43, 0xC02020, 20, 36 }, { 10, 0xE04040, 24, 24 }, { 11, 0xD06060, 24, 24 },
      };
      for (int[] e : enemies) {
         s[e[0]] = actor(e[1], e[2], e[3], 40);
      }
      // 40 is drawn part by part as a parallax decoration: keep it to a few frames.
      s[40].centred(20, 20);
      s[40].centred(10, 10);
      // 8: missiles and bombs; every frame has three parts (part 2 is the smoke trail point).
      s[8] = new Sheet(0xF0F0F0);
      s[8].modules.add(new int[] { 4, 10, 0xF0F0F0, 0 });
      s[8].labels.add(null);
      s[8].modules.add(new int[] { 2, 2, 0xFFA020, 0 });
      s[8].labels.add(null);
      for (int f = 0; f < 70; f++) {
         s[8].frame(4, 10, 2, 5, 0);
         s[8].extra.get(f).add(new int[] { 1, -1, 5 });
         s[8].extra.get(f).add(new int[] { 1, -1, 7 });
      }
      for (int a = 0; a < 70; a++) {
         s[8].anim(4, a);
      }
      // 17: shots (anim 0 shows frame 13) and the blank shadow Limbs (anims 1, 2).
      s[17] = new Sheet(0xFFE030);
      for (int f = 0; f < 13; f++) {
         s[17].blank(8, 8);
      }
      // The player's gun muzzles (PlayerShip reads two points of its overlay, anims 2..8).
      s[17].rect(0, -8, -10, 1, 1, 0);
      s[17].rect(0, 8, -10, 1, 1, 0);
      int shot = s[17].centred(3, 8);
      s[17].anim(4, shot);
      s[17].fillAnims(12, 4, 0);
      // 18: escort target marker.
      s[18] = new Sheet(0x40FF40);
      s[18].box(20, 20, 10, 10, 0x40FF40, true, null);
      s[18].fillAnims(4, 4, 0);
      // 27: missile smoke, frames getting smaller.
      s[27] = new Sheet(0xB0B0B0);
      for (int f = 0; f < 10; f++) {
         s[27].centred(6 - f / 2, 6 - f / 2);
      }
      s[27].fillAnims(2, 4, 0);
      // 28: the player's shadow actor; 29: contrail Limbs (small white streaks).
      s[28] = new Sheet(0x000000);
      s[28].blank(16, 16);
      s[28].fillAnims(4, 4, 0);
      s[29] = new Sheet(0xE0E0E0);
      int trail = s[29].box(2, 6, 1, 0, 0xE0E0E0, false, null);
      s[29].fillAnims(20, 4, trail);
      // 31: wrecks and craters, anim 2 x tileset (+1).
      s[31] = actor(0x604020, 20, 14, 10);
      // 32: low-form altitude marker and bomb box (frames 3, 4).
      s[32] = new Sheet(0x40E040);
      s[32].fillCentred(3, 6, 6);
      s[32].box(12, 12, 6, 6, 0x40E040, true, null);
      s[32].box(12, 12, 6, 6, 0xE04040, true, null);
      s[32].fillAnims(6, 4, 3);
      // 33: lock-on marker (kind 71), bomb marker, target corners 6..9 and 10..13 (touching).
      s[33] = new Sheet(0x40FF40);
      for (int f = 0; f < 6; f++) {
         s[33].box(16, 16, 8, 8, 0x40FF40, true, null);
      }
      int[][] corner = { { 0, 0 }, { 4, 0 }, { 4, 4 }, { 0, 4 } };
      for (int k = 0; k < 8; k++) {
         s[33].box(4, 4, corner[k % 4][0], corner[k % 4][1], k < 4 ? 0x40FF40 : 0xFF4040, false, null);
      }
      s[33].fillAnims(14, 4, 0);
      // 34: ground-target marker (anim 0) and edge arrows (anims 1..3).
      s[34] = actor(0xFF4040, 6, 6, 4);
      // 35, 36: explosions.
      s[35] = explosion(0xFF9020, 10);
      s[36] = explosion(0xFFD040, 10);
      // 37: marker line ends; 38: flares.
      s[37] = actor(0xFFFF40, 8, 8, 2);
      s[38] = new Sheet(0xFFFFC0);
      int fa = s[38].centred(6, 6);
      int fb = s[38].centred(4, 4);
      s[38].anim(4, fa, fb, fa, fb);
      s[38].fillAnims(2, 4, fa);
      // 39: mode-1 cross-hair (anim 0), turret base 6 and barrel 7.
      s[39] = new Sheet(0x40FF40);
      s[39].box(24, 24, 12, 12, 0x40FF40, true, null);
      s[39].fillCentred(6, 8, 8);
      s[39].box(24, 24, 12, 12, 0x707070, false, null);
      s[39].box(6, 16, 3, 16, 0x909090, false, null);
      s[39].fillAnims(4, 4, 0);
      // 44: radio/briefing panel; rects of frame 0: portrait, title box, text box.
      s[44] = new Sheet(0x1C2A48);
      int panel = s[44].plain(352, 150);
      s[44].rect(panel, 8, 8, 48, 48, 0);
      s[44].rect(panel, 64, 6, 280, 22, 0);
      s[44].rect(panel, 64, 32, 280, 112, 0);
      s[44].box(12, 8, -336, -140, 0xFFE040, false, null);
      s[44].fillAnims(1, 4, 0);
      // 45: intro logo; 51: splash logo (anim 0) and top banner (frame 1).
      s[45] = new Sheet(0x2050A0);
      s[45].box(220, 80, 110, 40, 0x2050A0, false, "JET FIGHTER");
      s[45].fillAnims(1, 10, 0);
      s[51] = new Sheet(0x2050A0);
      s[51].box(220, 80, 110, 40, 0x2050A0, false, "JET FIGHTER");
      s[51].box(240, 30, 0, 0, 0x183060, false, "placeholder data");
      s[51].fillAnims(1, 10, 0);
      // 46: HUD.
      s[46] = new Sheet(0x506070);
      s[46].plain(8, 8);
      s[46].box(20, 20, 0, 0, 0x40C0FF, false, null);    // 1 wingmen dial, full
      s[46].box(20, 20, 0, 0, 0x304050, false, null);    // 2 wingmen dial, empty
      s[46].plain(8, 8);
      s[46].box(20, 20, 0, 0, 0x304050, false, null);    // 4 flare dial, empty
      s[46].box(20, 20, 0, 0, 0xFFE040, false, null);    // 5 flare dial, full
      s[46].plain(8, 8);
      int[] health = { 0x30E030, 0xA0E030, 0xFFE030, 0xFF8030, 0xFF3030 };
      for (int c : health) {
         s[46].box(16, 16, 0, 0, c, false, null);         // 7..11 health icon
      }
      s[46].box(8, 20, 0, 0, 0x304050, false, null);     // 12 weapon gauge, empty
      s[46].box(8, 20, 0, 0, 0xF0F0F0, false, null);     // 13 missile gauge
      s[46].box(8, 20, 0, 0, 0xFFA020, false, null);     // 14 bomb gauge
      s[46].box(56, 56, 0, 0, 0x40FF40, true, null);     // 15 radar frame
      s[46].box(56, 56, 0, 0, 0x40FF40, true, null);     // 16 mode-1 radar
      s[46].box(60, 8, 0, 0, 0x506070, false, null);     // 17 bar
      s[46].box(6, 4, 0, 0, 0x8090A0, false, null);      // 18, 19 track caps
      s[46].box(6, 4, 0, 0, 0x8090A0, false, null);
      s[46].box(6, 8, 0, 0, 0x405060, false, null);      // 20 track tile
      s[46].box(6, 2, 0, 0, 0xFFE040, false, null);      // 21 mark
      s[46].box(8, 3, 1, 1, 0xFFFFFF, false, null);      // 22 player mark
      s[46].fillAnims(1, 4, 0);
      // 47: portraits (frame 0 also the ending picture).
      s[47] = new Sheet(0xC09060);
      s[47].fillPlain(10, 48, 48);
      s[47].fillAnims(1, 4, 0);
      // 48: hangar cards 0..6, final plane 7, lock overlay 8; palette 1 is the dim one.
      s[48] = new Sheet(0x3070B0);
      s[48].palettes = 2;
      for (int i = 0; i < 8; i++) {
         s[48].box(64, 56, 0, 0, planeColours[i], false, i < 7 ? "Jet " + (i + 1) : "Proto");
      }
      s[48].box(64, 56, 0, 0, 0xFF4040, true, null);
      s[48].fillAnims(1, 4, 0);
      // 49: hangar background; 52: campaign map with crosshair and markers, stage points.
      s[49] = new Sheet(0x283038);
      s[49].plain(132, 300);
      s[49].fillAnims(1, 4, 0);
      s[52] = new Sheet(0x306040);
      int map = s[52].plain(300, 170);
      for (int i = 0; i < 10; i++) {
         s[52].rect(map, 20 + i * 28, 30 + (i % 3) * 45, 1, 1, 0);
      }
      s[52].plain(8, 8);
      s[52].box(16, 16, 8, 8, 0xFFFFFF, true, null);    // 2, 3 crosshair
      s[52].box(16, 16, 8, 8, 0xFFE040, true, null);
      s[52].box(8, 8, 4, 4, 0x40FF40, false, null);     // 4..7 markers
      s[52].box(8, 8, 4, 4, 0xFF4040, false, null);
      s[52].box(8, 8, 4, 4, 0x808080, false, null);
      s[52].box(8, 8, 4, 4, 0xFFE040, false, null);
      s[52].fillAnims(1, 4, 0);
      // 50: menu and panel pieces.
      s[50] = new Sheet(0x2A3A5A);
      s[50].box(9, 6, 0, 0, 0xFFE040, false, null);     // 0, 1 scroll arrows
      s[50].box(9, 6, 0, 0, 0xFFE040, false, null);
      s[50].fillPlain(6, 8, 8);
      s[50].box(8, 12, 0, 0, 0xFFE040, false, null);    // 6, 7 left/right arrows
      s[50].box(8, 12, 0, 0, 0xFFE040, false, null);
      s[50].box(100, 8, 0, 0, 0x304050, false, null);   // 8, 9 stat bars
      s[50].box(100, 8, 0, 0, 0x40C0FF, false, null);
      s[50].fillPlain(31, 8, 8);
      s[50].plain(8, 8);                                  // 31 box side
      s[50].fillPlain(36, 8, 8);
      s[50].box(300, 26, 0, 0, 0x2A3A5A, false, null);  // 36 title bar
      s[50].plain(300, 20);                               // 37
      s[50].plain(150, 24);                               // 38 hangar name bar
      s[50].plain(150, 24);                               // 39
      s[50].plain(150, 24);                               // 40
      s[50].plain(100, 24);                               // 41
      s[50].plain(8, 8);
      s[50].plain(150, 150);                              // 43, 44 stat panels
      s[50].plain(150, 150);
      s[50].plain(120, 10);                               // 45
      s[50].plain(200, 20);                               // 46
      s[50].plain(8, 8);
      s[50].box(330, 72, 0, 0, 0x1C2A48, false, null);  // 48 description box
      s[50].plain(8, 8);
      s[50].plain(300, 24);                               // 50 awards box
      s[50].plain(8, 8);
      s[50].plain(8, 8);
      for (int i = 53; i <= 60; i++) {
         s[50].box(4, 4, 0, 0, 0xC0A070, false, null);  // 53..60 panel border
      }
      s[50].fillAnims(1, 4, 0);
      // 53: menu row plates 0/1, 2 (height), soft-key icons, option arrows 25/26.
      s[53] = new Sheet(0x2A3A5A);
      s[53].box(240, 24, 0, 0, 0x2A3A5A, false, null);
      s[53].box(240, 24, 0, 0, 0x3A70C0, false, null);
      s[53].plain(240, 20);
      for (int i = 3; i < 27; i++) {
         if (i == 25 || i == 26) {
            s[53].box(8, 12, i == 25 ? 12 : -4, 6, 0xFFE040, false, null);   // option arrows
         } else if (SOFT_KEYS[i] != null && SOFT_KEYS[i].isEmpty()) {
            s[53].frame(60, 18, 0, 18, -1);                                  // no icon
         } else if (SOFT_KEYS[i] != null) {
            // Icons are drawn at the screen's bottom-left or bottom-right corner.
            String label = SOFT_KEYS[i];
            boolean right = label.endsWith(">");
            label = right ? label.substring(0, label.length() - 1) : label;
            s[53].box(60, 18, right ? 60 : 0, 18, 0x204060, false, label);
         } else {
            s[53].plain(8, 8);
         }
      }
      s[53].fillAnims(1, 4, 0);
      // 54: background strip; 55: menu logo.
      s[54] = new Sheet(0x102040);
      s[54].plain(64, 416);
      s[54].fillAnims(1, 4, 0);
      s[55] = new Sheet(0x2050A0);
      s[55].box(220, 50, 0, 0, 0x2050A0, false, "JET FIGHTER");
      s[55].fillAnims(1, 4, 0);
      // 56: ranks 0..5, stage badges 6..14, star 15, awards 16..29; 57: locked versions.
      s[56] = new Sheet(0xD0A030);
      s[56].fillPlain(6, 40, 40);
      s[56].fillPlain(15, 60, 30);
      s[56].box(12, 12, 0, 0, 0xFFE040, false, null);
      s[56].fillPlain(30, 30, 30);
      s[56].fillAnims(1, 4, 0);
      s[57] = new Sheet(0x505050);
      s[57].box(64, 34, 0, 0, 0xFFFFFF, true, null);    // 0 cursor
      s[57].fillPlain(10, 60, 30);
      s[57].fillPlain(24, 30, 30);
      for (int i = 24; i < 38; i++) {
         s[57].box(34, 34, 2, 2, 0xFFFFFF, true, null);  // 24..37 award cursor
      }
      s[57].fillAnims(1, 4, 0);
      // 58: loading bar track, fill, knob; 59: tick and cross.
      s[58] = new Sheet(0x303030);
      s[58].box(200, 10, 0, 0, 0x303030, false, null);
      s[58].box(200, 10, 0, 0, 0x40C040, false, null);
      s[58].box(10, 14, 5, 2, 0xFFFFFF, false, null);
      s[58].fillAnims(1, 4, 0);
      s[59] = new Sheet(0x40C040);
      s[59].box(14, 14, 0, 0, 0x40C040, false, null);
      s[59].box(14, 14, 0, 0, 0xE04040, false, null);
      s[59].fillAnims(1, 4, 0);
      for (int i = 0; i < 60; i++) {
         if (s[i] == null) {
            s[i] = actor(0x808080, 16, 16, 4);
         }
      }
      return s;
   }

   static void writeSprites() throws IOException {
      Sheet[] s = sheets();
      List<byte[]> defs = new ArrayList<>();
      List<byte[]> imgs = new ArrayList<>();
      for (Sheet sh : s) {
         defs.add(sh.definition());
         imgs.add(sh.images());
      }
      writeArchive("s", S_TAG, defs);
      writeArchive("i", I_TAG, imgs);
   }

   // ---------------------------------------------------------------------------------------
   // "t": tilesets (Stage.loadFrames): palettes as PNG PLTE chunks, a shared 16x16 indexed
   // IHDR, and each tile's IDAT chunk

   static byte[] chunk(String type, byte[] data) {
      Buf b = new Buf();
      int n = data.length;
      b.u8(n >>> 24).u8(n >>> 16).u8(n >>> 8).u8(n);
      byte[] t = type.getBytes(StandardCharsets.US_ASCII);
      b.bytes(t).bytes(data);
      CRC32 crc = new CRC32();
      crc.update(t);
      crc.update(data);
      long c = crc.getValue();
      b.u8((int) (c >>> 24)).u8((int) (c >>> 16)).u8((int) (c >>> 8)).u8((int) c);
      return b.get();
   }

   /** Tileset colours: ground, darker ground, building (solid), road, per tileset. */
   static final int[][] TILE_COLOURS = {
      { 0x3C7A34, 0x2E6428, 0x707070, 0x8A7A5A },   // 0 grassland
      { 0x2A5C9A, 0x24508A, 0x606060, 0xC8B878 },   // 1 sea
      { 0xC8A860, 0xB89850, 0x806040, 0x907850 },   // 2 desert
      { 0xE0E8F0, 0xC8D4E0, 0x707880, 0x909AA8 },   // 3 snow
   };

   static void writeTilesets() throws IOException {
      List<byte[]> sets = new ArrayList<>();
      for (int[] colours : TILE_COLOURS) {
         Buf plte = new Buf();
         for (int c : colours) {
            plte.u8(c >> 16).u8(c >> 8).u8(c);
         }
         byte[] palette = chunk("PLTE", plte.get());
         Buf ihdr = new Buf().u8(0).u8(0).u8(0).u8(16).u8(0).u8(0).u8(0).u8(16);
         ihdr.u8(8).u8(3).u8(0).u8(0).u8(0);
         byte[] sig = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
         Buf b = new Buf().u8(1).u16(palette.length).bytes(palette);
         b.bytes(sig).bytes(chunk("IHDR", ihdr.get())).bytes(chunk("IEND", new byte[0]));
         b.u8(4);
         for (int t = 0; t < 4; t++) {
            byte[] raw = new byte[16 * 17];
            for (int y = 0; y < 16; y++) {
               for (int x = 0; x < 16; x++) {
                  int v = t;
                  if (t == 0 && (x * 7 + y * 3) % 23 == 0) {
                     v = 1;
                  } else if (t == 2 && (x == 0 || y == 0)) {
                     v = 1;
                  }
                  raw[y * 17 + 1 + x] = (byte) v;
               }
            }
            Deflater z = new Deflater();
            z.setInput(raw);
            z.finish();
            byte[] buf = new byte[1024];
            int n = z.deflate(buf);
            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            byte[] idat = chunk("IDAT", data);
            b.u16(idat.length).bytes(idat);
         }
         sets.add(b.get());
      }
      writeArchive("t", T_TAG, sets);
   }

   // ---------------------------------------------------------------------------------------
   // "l": stages (Stage.loadLevel, loadTileFlags, loadTileMap, loadStageInfo)

   static void writeLevels() throws IOException {
      List<byte[]> e = new ArrayList<>();
      for (int stage = 0; stage < 10; stage++) {
         Level lv = new Level(stage);
         e.add(lv.header());
         // Tile attributes: tile 2 (buildings) is solid, attribute (b >> 5) & 7 == 1.
         e.add(new byte[] { 0, 0, 0, 0, 0, 0, 32, 0 });
         e.add(lv.objects());
      }
      writeArchive("l", L_TAG, e);
   }

   /** One stage: its mode, map and objects. */
   static final class Level {
      final int stage;
      final int mode;
      final int w;
      final int h;
      /** Training's map is half as wide and repeated twice across (Stage.loadTileMap). */
      final int repeatX;
      final Buf obj = new Buf();
      int count;
      final Buf scripts = new Buf();
      int scriptCount;

      Level(int stage) {
         this.stage = stage;
         mode = stage == 4 ? 1 : stage == 9 ? 5 : 0;
         w = stage == 4 ? 64 : 32;
         // Stage 8 is taller: its kind-55 spawner runs only while it lies more than a screen
         // height above the view.
         h = stage == 4 ? 64 : stage == 8 ? 80 : 48;
         repeatX = stage == 0 ? 2 : 1;
         build();
      }

      /** Entry 3i: mode, time, tileset, palette, no loop, one layer of w / repeatX x h tiles. */
      byte[] header() {
         int mw = w / repeatX;
         Buf b = new Buf().u8(0).u8(0).u8(0).u8(0).u8(0);
         b.u8(mode).u8(mode == 1 ? 60 : 40).u8(stage % 4).u8(0).u8(0).u8(1);
         b.u8(0).u16(mw).u16(h).u8(0).u8(0);
         for (int y = 0; y < h; y++) {
            for (int x = 0; x < mw; x++) {
               int t = 0;
               if (x == mw / 2 - 1 || x == mw / 2) {
                  t = 3;
               } else if ((x * 5 + y * 11) % 37 == 0) {
                  t = 2;
               } else if ((x + y * 3) % 7 == 0) {
                  t = 1;
               }
               b.u8(t);
            }
         }
         return b.get();
      }

      /** Entry 3i+2: repeat repeatX x 1, the objects, then the scripts. */
      byte[] objects() {
         return new Buf().u8(0).u8(0).u8(0).u8(0).u8(repeatX).u8(1).u8(count).bytes(obj.get())
            .u8(scriptCount).bytes(scripts.get()).get();
      }

      /** Common object head: kind, x and y in cells. */
      void head(int kind, int x, int y) {
         obj.u8(kind).u16(x).u16(y);
         count++;
      }

      /** The player (kind 0, sprite type 0 = the chosen aircraft). */
      void player(int x, int y) {
         head(0, x, y);
         obj.u8(0).u8(0).u8(0).u8(5);
      }

      /** Kind-50 enemy head: sprite type, then type, health (= score), behaviour, speed. */
      void enemy(int x, int y, int spriteType, int frame, int type, int health, int speed) {
         head(50, x, y);
         obj.u8(frame).u8(spriteType).u8(0).u8(10);
         obj.u8(type).u16(health).u8(0).u8(speed);
      }

      /** Enemy type 0: flies straight along angle (90 = down the screen). */
      void flyer(int x, int y, int spriteType, int angle, int health, int speed) {
         enemy(x, y, spriteType, 0, 0, health, speed);
         obj.u16(angle);
      }

      /** Enemy type 1: drifts down the screen and steers towards its waypoints' x. */
      void pathFlyer(int x, int y, int spriteType, int health, int speed, int... xy) {
         enemy(x, y, spriteType, 0, 1, health, speed);
         obj.u16(0).u8(xy.length / 2);
         for (int i = 0; i < xy.length; i += 2) {
            obj.u16(xy[i]).u16(xy[i + 1]).u8(0);
         }
      }

      /**
       * Kind-56 spawner of type-1 flyers entering from the nearer side towards column tx (kind 55:
       * from its own place, only while a screen height or more away from the view); parent is the
       * object index of the kind-119 trigger that switches it on. On a boss stage it never runs out.
       */
      void spawner(int kind, int x, int y, int parent, int interval, int health, int speed, int tx, int ty) {
         head(kind, x, y);
         obj.u8(0).u8(1).u8(0).u8(10);
         obj.u8(1).u16(health).u8(0).u8(speed);
         obj.u8(10).u8(interval).u16(parent);
         obj.u16(0).u8(1).u16(tx).u16(ty).u8(0);
      }

      /** Triggers 101..121 carry a size in cells. */
      void trigger(int kind, int x, int y, int tw, int th) {
         head(kind, x, y);
         obj.u16(tw).u16(th);
      }

      /** A kind-100 script: a band across the map that shows radio texts when crossed. */
      void radio(int y, int mask, int... textIds) {
         scripts.u8(100).u16(0).u16(y).u16(w).u16(2);
         scripts.u16(textIds.length).u16(0xff).u8(0).u8(0).u8(mask).u8(0);
         scripts.u8(textIds.length);
         for (int i = 0; i < textIds.length; i++) {
            scripts.u8(10).u16(i).u16(textIds[i]).u16(0);
         }
         scriptCount++;
      }

      void build() {
         int c = w / 2;
         if (mode == 1) {
            // Bombing run: the cross-hair flies over ten gun posts (type 17, whose wreck uses
            // set 35: set 36 is not loaded on this stage) worth 1000 each, one under its start
            // point, all inside the band Stage.updateTitleMove keeps it in; the stage needs 5000
            // points before the time (60 x 15 frames) runs out.
            player(c, 32);
            int[][] at = { { 0, 0 }, { -6, -6 }, { 6, -6 }, { -6, 6 }, { 6, 6 }, { 0, -7 },
               { 0, 7 }, { -7, 0 }, { 7, 0 }, { 3, 3 } };
            for (int[] p : at) {
               enemy(c + p[0], 32 + p[1], 6, 0, 17, 1000, 0);
            }
            return;
         }
         player(c, h - 10);
         if (mode == 5) {
            // Final stage: a script with the weapons mask and the briefing, a boss phase that
            // needs 3 kills, the rocket boss with its two wings, a spawner of endless flyers
            // (so the kills can still be made when the rockets get away), escorts, and the end
            // gate, which follows the 7-byte boss phase (121) record.
            radio(h - 12, 0x1B, 149);
            trigger(119, 0, h - 30, w, 26);
            spawner(56, 0, h - 30, 1, 45, 10, 2, c, h);
            for (int i = 0; i < 2; i++) {
               pathFlyer(c - 6 + i * 12, h - 28 - i * 2, 1, 10, 1, c - 3 + i * 6, h);
            }
            trigger(118, 0, h - 20, w, 10);
            obj.u16(60);
            trigger(121, 0, h - 30, w, 26);
            obj.u8(3).u16(150);
            trigger(106, 0, 4, w, 2);
            return;
         }
         // Scroller: a few flyers straight down and some that weave along waypoints, then the
         // gate that ends the stage. Sprite types 1, 3, 7 use slots 9, 20, 13.
         int[] kinds = { 1, 3, 7 };
         int k = kinds[stage % 3];
         int health = 10 + stage * 2;
         flyer(c - 6, h - 30, k, 90, health, 2);
         flyer(c + 6, h - 34, k, 90, health, 2);
         pathFlyer(c, h - 40, 1, health, 1, c - 8, h - 30, c + 8, h - 20);
         flyer(c - 3, 12, k, 90, health, 2);
         pathFlyer(c + 4, 16, 1, health, 1, c - 6, 30, c + 6, 40);
         if (stage == 1) {
            // A turret (type 22, one ignored byte): its type-16 gun fires the enemy bullets.
            enemy(c + 5, h - 22, 1, 0, 22, health, 0);
            obj.u8(0);
         }
         if (stage == 8) {
            // Kind-55 spawner at the top, switched on by a kind-119 band where the view starts.
            trigger(119, 0, h - 30, w, 26);
            spawner(55, c, 2, count - 1, 30, health, 2, c, h);
         }
         if (stage == 0) {
            // A kind-20 decoration of sprite type 17 (set 24), which GameScreens.applyStagePalette draws
            // in palette 2 on tilesets 0 and 3.
            head(20, c + 8, h - 20);
            obj.u8(0).u8(17).u8(0).u8(5);
         }
         if (stage == 1 || stage == 2) {
            radio(h - 16, 0, 151);
         }
         if (stage == 3) {
            // Marker line (set 37): crossing it turns the ship to the low form, which drops bombs.
            trigger(120, 0, h - 20, w, 1);
         }
         if (stage == 6) {
            // Pursuit target: 20 x 15 ticks to stay on it for 2 x 15 ticks, locked until caught.
            trigger(117, 0, h - 20, w, 2);
            obj.u8(20).u8(2).u8(1);
         }
         if (stage == 7) {
            // Checkpoint: a retry after it starts here with the stats of the moment it was passed.
            trigger(116, 0, h - 24, w, 2);
         }
         trigger(106, 0, 4, w, 2);
      }
   }

   // ---------------------------------------------------------------------------------------
   // "p": aircraft parameters (Stage.loadAircraftParams): stars needed, then per upgrade level
   // speed, climb, dive, armour, gun and low-form gun rates and a 32-bit cost. Jets 0 and 1 are
   // owned from the start; jet k unlocks at 5(k-1) stars, the rank at which the promotion screen
   // names it.

   static void writeParams() throws IOException {
      List<byte[]> e = new ArrayList<>();
      for (int a = 0; a < 7; a++) {
         Buf b = new Buf().u8(a < 2 ? 0 : (a - 1) * 5);
         for (int lv = 0; lv < 3; lv++) {
            b.u8(3 + a / 3 + lv / 2).u8(2 + lv).u8(2 + a / 3).u8(20 + 10 * a + 10 * lv);
            b.u8(2 + lv + a / 4).u8(2 + lv);
            b.s32(lv == 0 ? (a < 2 ? 0 : 300 * a) : 200 * lv + 100 * a);
         }
         e.add(b.get());
      }
      writeArchive("p", P_TAG, e);
   }

   // ---------------------------------------------------------------------------------------
   // "a<N>" (Sound.createPlayer): a0..a9 silent MIDI music, a10..a27 silent WAV effects

   static void writeSounds() throws IOException {
      byte[] midi = {
         'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
         'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0 };
      int samples = 800;
      Buf b = new Buf();
      b.bytes("RIFF".getBytes(StandardCharsets.US_ASCII)).s32(36 + samples);
      b.bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).s32(16).u16(1).u16(1).s32(8000)
         .s32(8000).u16(1).u16(8);
      b.bytes("data".getBytes(StandardCharsets.US_ASCII)).s32(samples);
      for (int i = 0; i < samples; i++) {
         b.u8(0x80);
      }
      for (int n = 0; n < 28; n++) {
         write("a" + n, n < 10 ? midi : b.get());
      }
   }

   // ---------------------------------------------------------------------------------------
   // The JAD beside the jar

   static void writeJad(File jad) throws IOException {
      String s = "MIDlet-Name: Jet Fighter\n"
         + "MIDlet-Vendor: Jet Fighter developers\n"
         + "MIDlet-Version: 1.0.0\n"
         + "MIDlet-1: Jet Fighter,,acecombat\n"
         + "MIDlet-Jar-URL: jetfighter.jar\n"
         + "MicroEdition-Profile: MIDP-2.0\n"
         + "MicroEdition-Configuration: CLDC-1.1\n"
         + "MIDlet-Info-URL: http://localhost/\n"
         + "Internal-Version: 1.0.0\n";
      jad.getParentFile().mkdirs();
      try (OutputStream o = new FileOutputStream(jad)) {
         o.write(s.getBytes(StandardCharsets.UTF_8));
      }
   }
}
