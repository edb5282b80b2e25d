/*
 * Bundles a bitmap font renderer, a bank of encoded texts, a single record-store save slot and a
 * pool of 22 MMAPI sound channels behind one static class. loadTileset reads each font into
 * parallel per-glyph arrays and keeps a copy in the tileset tables, and selectTileset swaps that
 * copy back into the working fields that the drawing and measuring methods read. Text comes either
 * from encodeText, which turns characters into indices into charTable, or from chunk banks that
 * loadChunk reads and getChunkText expands; wrapped line layouts are kept in a five-slot cache.
 * The game thread hands sound requests to a background loop through single-slot mailboxes
 * (requestedSound, requestedStop), which the loop drains roughly every 50 ms, while the paused,
 * busy and switching flags order access to the shared player arrays. resetTables and resetChunks
 * must run before any font or text use, and startAudioThread before any sound call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Sound {
	/**
	 * Passed to ResourceLoader.open every time the "fn" archive is opened. Entry 0 holds the
	 * character table, and font i uses entries 1+2i and 2+2i.
	 */
	private static int[] fontChunkStarts = { 0, 2, 3, 4, 5, 6, 7 };
	static final int[] spriteChunkStarts = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 16, 17, 18, 22, 24, 31, 35, 36, 37, 38, 39, 41, 42, 44, 50, 52, 60 };
	static final int[] spriteImageChunkStarts = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 23, 24, 25, 26, 30, 31, 33, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 60 };

	static final int[] aircraftChunkStarts = { 0, 7 };
	static final int[] tilesetChunkStarts = { 0, 1, 2, 3, 4 };

	static final int[] stageChunkStarts = { 0, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16, 18, 19, 21, 22, 24, 25, 27, 28, 30 };

	/**
	 * Holds the character for each glyph code: a code produced by encodeText is a position in this
	 * array. The last slot is always the pilcrow that loadCharTable appends.
	 */
	private static char[] charTable;
	/**
	 * Advance used for glyph codes 0 and 1 and for a newline code met inside a single drawn line.
	 */
	private static byte spaceWidth;
	/**
	 * Extra gap placed after every glyph; it is copied into glyphGap whenever a font is loaded
	 * or selected.
	 */
	private static byte fontGlyphGap;
	/**
	 * Line advance in drawTextLines, and the vertical shift used by the bottom and centre flags in
	 * drawEncodedText.
	 */
	public static int fontSize;
	/**
	 * The four values below are the largest tileHeights and tileOriginY among letters (Letter) and
	 * among uppercase letters only (Capital); loadTileset recomputes them.
	 */
	private static int maxCapitalHeight;
	private static int maxCapitalAscent;
	private static int maxLetterHeight;
	private static int maxLetterAscent;

	/**
	 * Number of plain glyph records in the font entry, at seven bytes each.
	 */
	private static int tileCount;

	/**
	 * Number of composite glyph records; each composite uses two consecutive part slots.
	 */
	private static int compositeCount;
	private static int baseTileSize;

	/**
	 * Indexed by glyph code; used both as the advance and as the clip width in drawGlyph.
	 */
	private static byte[] tileWidths;

	/**
	 * Clip height of each glyph in drawGlyph.
	 */
	private static byte[] tileHeights;

	/**
	 * Distance from the baseline up to the top of the glyph; drawGlyph subtracts it from the
	 * baseline y.
	 */
	private static byte[] tileOriginY;

	/**
	 * Source x of the glyph inside the sheet image; drawGlyph shifts the image left by this amount
	 * so the glyph lands at the clip origin.
	 */
	private static byte[] tileSourceX;

	/**
	 * Source y of the glyph inside the sheet image, used like tileSourceX for the vertical
	 * direction.
	 */
	private static byte[] tileSourceY;

	/**
	 * Holds -1 for a plain glyph; for a composite glyph, the index of its first part slot in
	 * partCodes.
	 */
	private static short[] tilePartStart;

	/**
	 * Part slots of composite glyphs, two per composite: the first is the glyph drawn as an
	 * overlay, the second is the glyph drawn next.
	 */
	private static short[] partCodes;

	/**
	 * Per-part x offset; a negative value in the second slot changes how drawGlyph places the
	 * first part.
	 */
	private static byte[] tileOffsetX;

	/**
	 * Per-part y offset, added to the baseline before the part is drawn.
	 */
	private static byte[] tileOffsetY;

	/**
	 * Sheet images of the active font; drawGlyph draws images[frame], and code 65532 in a text
	 * switches the frame.
	 */
	private static FrameBank fontBank;

	/**
	 * Pixels from the top of a line to the baseline; drawEncodedText draws glyphs at y + ascent.
	 */
	private static int ascent;

	/**
	 * Gap added after each glyph advance. Measured widths subtract one trailing gap, and the line
	 * cache treats a change of this value as stale.
	 */
	private static int glyphGap;

	/**
	 * Index of the font whose arrays fill the working fields, or -1 when none has been loaded; it
	 * is also part of each line cache key.
	 */
	private static int loadedSet = -1;

	/**
	 * Per-font copies filled by loadTileset and restored by selectTileset. Three fonts are
	 * supported, matching the first dimension allocated in resetTables.
	 */
	private static byte[][][] tilesetData;

	private static short[][][] tilesetImages;
	private static byte[][][] tilesetMeta;
	private static int[][] tilesetParams;
	private static short[][] tilesetNext;
	private static FrameBank[] tilesetBanks;
	/**
	 * Chunk texts that contain 0xFFFF insert markers, stored by slot in parallel with chunkIds.
	 */
	private static short[][] markerTexts;

	/**
	 * Expanded form of markerTexts for the same slot, built lazily by getChunkText and cleared on
	 * a bank change.
	 */
	private static short[][] expandedTexts;

	// chunk slot -> chunk id
	private static short[] chunkIds;

	/**
	 * Generated insert texts from buildInsertText, indexed by the value that follows a 0xFFFF
	 * marker; there are 16 entries.
	 */
	private static short[][] insertTexts;

	/**
	 * Number of used slots in chunkIds, markerTexts and expandedTexts.
	 */
	private static int chunkCount = 0;

	/**
	 * Plain encoded texts indexed by text id, with 346 ids. An entry is null when the text has not
	 * been loaded or when it contains markers and lives in a chunk slot instead.
	 */
	private static short[][] chunkTexts;

	/**
	 * Bank number requested through setChunkBank; loadChunk reads the resource named "PACK"
	 * followed by this number.
	 */
	private static byte chunkBank;
	/**
	 * [0] is the bank currently loaded, or -1 for none; [1] is the first text id in that bank and
	 * [2] is how many ids it covers.
	 */
	private static short[] chunkHeader = new short[3];

	// up to 5 entries: [0]=text id, [1]=maxWidth, [2]=glyphGap, [3]=tileset,
	// [4..]=pairs(lineEndCharIdx,lineWidth)
	private static short[][] lineCache = new short[5][];
	/**
	 * Round-robin pointer that picks the next lineCache slot to evict once all five are full.
	 */
	private static byte lineCacheNext;

	/**
	 * Encoded strings from resource "I", indexed by each entry's value byte. Entries whose pack
	 * resource is absent stay null.
	 */
	public static short[][] textTable;
	/**
	 * Positions within indexValues whose "PACK" resource exists, in file order; the first
	 * indexedCount positions are valid.
	 */
	private static int[] indexedIds;
	public static int indexedCount;
	private static int[] indexValues;

	/**
	 * Set by loadChunk after a bank has been read; nothing in this class clears it.
	 */
	public static boolean textsLoaded;

	/**
	 * Latched by a failed save; after that, loadSaveData and saveData return at once for the rest
	 * of the session.
	 */
	private static boolean saveDisabled = false;
	/**
	 * 0 means normal. A failed save sets it to 1, and updateSaveState moves it to 2 while it waits
	 * for a key choice.
	 */
	public static byte saveState = 0;

	// priority by sound index (id & 0x1FF)
	private static int[] soundPriority = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 2, 8, 5, 9, 3, 6, 9, 7, 6, 9, 9, 3, 4, 9, 8,
			8, 6 };

	/**
	 * Level applied to channels of mime index 0, while wavVolume is applied to every other
	 * channel; readSettings may replace both.
	 */
	private static byte midiVolume = 40;
	private static byte wavVolume = 40;
	/**
	 * Gates sounds whose id has bit 0x8000 set; effectsEnabled gates those without it.
	 */
	private static boolean musicEnabled = true;
	private static boolean effectsEnabled = true;
	private static boolean vibrationEnabled = false;
	/**
	 * True between pauseAllPlayers and resumeAudio. While it is set, requests for sounds carrying
	 * bit 0x8000 are only remembered in pendingPlay.
	 */
	private static boolean audioPaused = false;
	/**
	 * Held by resumeAudio while it rebuilds players; waitWhileBusy spins until it clears.
	 */
	private static boolean audioBusy = false;
	/**
	 * Held by playSound while it chooses a channel; pauseAllPlayers waits for it before closing
	 * players.
	 */
	private static boolean audioSwitching = false;
	/**
	 * The 22 channel arrays are parallel. playerSoundId is -1 for a free channel, playerMimeIndex
	 * holds the mime index from bits 13–14 of the id (or -1), and playerLoops holds the plays
	 * still left.
	 */
	private static Player[] players = new Player[22];
	private static InputStream[] playerStreams = new InputStream[22];
	private static int[] playerMimeIndex = new int[22];
	private static int[] playerSoundId = new int[22];
	private static int[] playerLoops = new int[22];
	/**
	 * Count of started players per mime index, recounted before each new request is handled.
	 */
	private static byte[] playingCount = new byte[2];
	/**
	 * Channel of the last started sound that has bit 0x8000 set; pauseAllPlayers saves its loop
	 * count and playSound never reuses it.
	 */
	private static byte musicChannel = -1;
	private static int resumeMusicId = -1;
	private static int resumeLoops;
	/**
	 * Indexed by bits 13–14 of a sound id; ids whose value there is 2 or 3 are never played.
	 */
	private static String[] mimeTypes = { "audio/midi", "audio/x-wav" };
	/**
	 * A bit-0x8000 sound requested while paused; resumeAudio queues it again.
	 */
	private static int pendingPlay = -1;
	private static int pendingLoops;

	private static AudioThread audioThread;

	/**
	 * Channel that reached end of media with loops still left; the audio loop rewinds it and
	 * starts it again.
	 */
	private static int pendingRestart = -1;
	/**
	 * True while the audio loop is sleeping between passes; waitForAudioIdle spins on it.
	 */
	private static boolean audioLoopIdle = false;
	private static boolean audioLoopWait = false;

	/**
	 * requestedSound and requestedStop are single-slot mailboxes from game code to the audio loop,
	 * with -1 meaning empty.
	 */
	private static int requestedSound = -1;
	private static int requestedLoops = 0;
	private static int requestedStop = -1;

	/**
	 * Keeps audioThreadLoop running; nothing in this class clears it.
	 */
	private static boolean audioRunning;

	public static boolean audioStarted = false;

	private static boolean platformRequested;

	private static boolean infoUrlAvailable;

	private static String pendingInfoUrl;

	private static String infoUrl;
	/**
	 * Pre-encoded frame-switch pairs, identical to what encodeText produces for "_W"
	 * (frameOneCodes) and "_Y" (frameZeroCodes); buildInsertText returns them for inserts 13 and 12.
	 */
	private static short[] frameOneCodes = { -4, 1 };
	private static short[] frameZeroCodes = { -4, 0 };

	/**
	 * Loads the character table first, because loadTileset sizes its glyph arrays from it. It also
	 * forgets every loaded font by allocating empty tables for three font slots.
	 */
	public static void resetTables() {
		loadCharTable();
		tilesetData = new byte[3][5][];
		tilesetImages = new short[3][1][];
		tilesetMeta = new byte[3][2][];
		tilesetParams = new int[3][6];
		tilesetNext = new short[3][];
		tilesetBanks = new FrameBank[3];
		loadedSet = -1;
	}

	/**
	 * Returns at once when the font already has a FrameBank, so each font is read only once.
	 * Otherwise it parses the metric entry, reads the sheet image and saves everything into the
	 * per-font tables.
	 */
	public static void loadTileset(int index) {
		if (tilesetBanks[index] != null) {
			return;
		}
		ResourceLoader.open("fn", fontChunkStarts);
		int entry;
		// The metric entry for a font is 1 + 2·index and its sheet image is the next entry; for
		// example, font 1 uses entries 3 and 4.
		byte[] data = ResourceLoader.read(entry = 1 + (index << 1));
		int offset = 3;
		byte sizeByte = data[0];
		byte ascentByte = data[1];
		spaceWidth = data[2];
		int extendedHeader = 0;
		// Only the extended header carries composites; a plain font has none.
		compositeCount = 0;
		// extended header starting with "FAC"
		if (sizeByte == 70 && ascentByte == 65 && spaceWidth == 67) {
			// With the extended header, the three metric bytes follow the marker and a composite
			// count is also present.
			extendedHeader = 1;
			sizeByte = data[3];
			ascentByte = data[4];
			spaceWidth = data[5];
			offset = 6;
		}
		fontGlyphGap = data[offset];
		offset++;
		ascent = ascentByte;
		fontSize = sizeByte;
		tileCount = ByteReader.readShort(data, offset);
		offset += 2;
		if (extendedHeader != 0) {
			compositeCount = ByteReader.readShort(data, 9);
			offset += 2;
		}
		baseTileSize = ByteReader.readShort(data, offset);
		offset += 2;
		int length;
		// Every per-glyph array is sized by charTable, so any code encodeText produces is a valid
		// index; loadCharTable must therefore have run first.
		tileWidths = new byte[length = charTable.length];
		tileHeights = new byte[length];
		tileSourceX = new byte[length];
		tileSourceY = new byte[length];
		tileOriginY = new byte[length];
		tilePartStart = new short[length];
		for (int i = 0; i < length; i++) {
			tilePartStart[i] = -1;
		}
		// Resets the glyph gap to the new font's line value, matching what selectTileset does.
		glyphGap = fontGlyphGap;
		if (compositeCount > 0) {
			partCodes = new short[compositeCount << 1];
			tileOffsetX = new byte[compositeCount << 1];
			tileOffsetY = new byte[compositeCount << 1];
		}
		tilesetData[index] = new byte[5][];
		tilesetImages[index] = new short[1][];
		tilesetParams[index] = new int[6];
		tilesetMeta[index] = new byte[2][];
		short partSlot = 0;
		// Each plain record is a 2-byte glyph code followed by width, height, clip x, clip y and
		// origin y. Glyphs missing from the file keep zero sizes and are skipped by drawGlyph.
		for (int i = 0; i < tileCount; i++) {
			int charIndex = ByteReader.readShort(data, offset);
			offset += 2;
			tileWidths[charIndex] = data[offset++];
			tileHeights[charIndex] = data[offset++];
			tileSourceX[charIndex] = data[offset++];
			tileSourceY[charIndex] = data[offset++];
			tileOriginY[charIndex] = data[offset++];
			tilePartStart[charIndex] = -1;
		}
		// The appended pilcrow slot is forced to be a plain glyph even though the file does not
		// describe it.
		tilePartStart[charTable.length - 1] = -1;
		// Each composite record is a code, width, height and origin y, then two parts of a 2-byte
		// glyph id plus x and y offsets. Composite k therefore occupies part slots 2k and 2k+1,
		// and tilePartStart points at 2k.
		for (int i = 0; i < compositeCount; i++) {
			int charIndex = ByteReader.readShort(data, offset);
			offset += 2;
			tileWidths[charIndex] = data[offset++];
			tileHeights[charIndex] = data[offset++];
			tileOriginY[charIndex] = data[offset++];
			tilePartStart[charIndex] = partSlot;
			for (int j = 0; j < 2; j++) {
				int tileId = ByteReader.readShort(data, offset);
				offset += 2;
				partCodes[partSlot] = (short) tileId;
				tileOffsetX[partSlot] = data[offset++];
				tileOffsetY[partSlot] = data[offset++];
				partSlot++;
			}
		}
		// Codes 0 and 1 always advance by spaceWidth and are never composite, whatever the file
		// says.
		tileWidths[0] = spaceWidth;
		tilePartStart[0] = -1;
		tileWidths[1] = spaceWidth;
		tilePartStart[1] = -1;
		// The sheet image starts on frame 0; code 65532 in a text or setPalette can change the
		// frame later.
		byte[] imageData = ResourceLoader.read(entry + 1);
		FrameBank frameBank = new FrameBank();
		fontBank = frameBank;
		frameBank.load(imageData, 0, false);
		fontBank.setPalette(0);
		// These copies let selectTileset restore this font without reading the archive again.
		tilesetData[index][0] = tileHeights;
		tilesetData[index][1] = tileWidths;
		tilesetData[index][2] = tileOriginY;
		tilesetData[index][3] = tileOffsetX;
		tilesetData[index][4] = tileOffsetY;
		tilesetImages[index][0] = partCodes;
		tilesetMeta[index][0] = tileSourceX;
		tilesetMeta[index][1] = tileSourceY;
		tilesetNext[index] = tilePartStart;
		tilesetParams[index][0] = spaceWidth;
		tilesetParams[index][1] = fontGlyphGap;
		tilesetParams[index][2] = fontSize;
		tilesetParams[index][3] = ascent;
		tilesetParams[index][4] = compositeCount;
		tilesetParams[index][5] = baseTileSize;
		tilesetBanks[index] = fontBank;
		// Marks the working fields as belonging to this font, so line caches built for another
		// font become stale.
		loadedSet = index;
		int charCount = charTable.length;
		maxCapitalHeight = 0;
		maxCapitalAscent = 0;
		maxLetterHeight = 0;
		maxLetterAscent = 0;
		// Scans only ASCII letters; glyphs for other characters do not affect the four maxima.
		for (int i = 0; i < charCount; i++) {
			char ch = charTable[i];
			if (((ch >= 'a' && ch <= 'z' ? 1 : 0) == 0 && !isUpperCaseChar(ch) ? 0 : 1) != 0) {
				if (tileHeights[i] > maxLetterHeight) {
					maxLetterHeight = tileHeights[i];
				}
				if (tileOriginY[i] > maxLetterAscent) {
					maxLetterAscent = tileOriginY[i];
				}
				if (isUpperCaseChar(charTable[i])) {
					if (tileHeights[i] > maxCapitalHeight) {
						maxCapitalHeight = tileHeights[i];
					}
					if (tileOriginY[i] > maxCapitalAscent) {
						maxCapitalAscent = tileOriginY[i];
					}
				}
			}
		}
		ResourceLoader.close();
		System.gc();
	}

	public static void selectTileset(int index) {
		int spacing = tilesetParams[index][1];
		if (loadedSet != index) {
			tileHeights = tilesetData[index][0];
			tileWidths = tilesetData[index][1];
			tileOriginY = tilesetData[index][2];
			tileOffsetX = tilesetData[index][3];
			tileOffsetY = tilesetData[index][4];
			partCodes = tilesetImages[index][0];
			tileSourceX = tilesetMeta[index][0];
			tileSourceY = tilesetMeta[index][1];
			tilePartStart = tilesetNext[index];
			spaceWidth = (byte) tilesetParams[index][0];
			fontGlyphGap = (byte) tilesetParams[index][1];
			fontSize = tilesetParams[index][2];
			ascent = tilesetParams[index][3];
			compositeCount = tilesetParams[index][4];
			baseTileSize = tilesetParams[index][5];
			fontBank = tilesetBanks[index];
		}
		loadedSet = index;
		glyphGap = spacing;
	}

	/**
	 * Reads archive entry 0 once: a short count followed by that many 2-byte characters. The
	 * pilcrow is appended, so the table length is count + 1.
	 */
	private static void loadCharTable() {
		if (charTable == null) {
			ResourceLoader.open("fn", fontChunkStarts);
			byte[] data = ResourceLoader.read(0);
			int offset = 0;
			int count = ByteReader.readShort(data, 0);
			offset += 2;
			(charTable = new char[count + 1])[count] = '\u00b6';
			for (int i = 0; i < count; i++) {
				charTable[i] = (char) ByteReader.readShort(data, offset);
				offset += 2;
			}
			ResourceLoader.close();
		}
	}

	/**
	 * Every character of text must be in charTable or be one of the escapes that encodeText
	 * handles. The whole string is drawn as one line.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int flags) {
		short[] codes = encodeText(text);
		drawEncodedText(graphics, codes, x, y, 0, codes.length - 1, flags);
	}

	/**
	 * Draws codes start..end inclusive on one line. Bit 64 raises y by ascent, bit 32 by fontSize
	 * and bit 2 by half of fontSize; bit 1 centres on x and bit 8 right-aligns, using the measured
	 * width. The clip is saved because drawGlyph narrows it for every glyph.
	 */
	private static void drawEncodedText(Graphics graphics, short[] codes, int x, int y, int start, int end, int flags) {
		if (start >= codes.length) {
			return;
		}
		if (end >= codes.length) {
			return;
		}
		if ((flags & 64) != 0) {
			y -= ascent;
		} else if ((flags & 32) != 0) {
			y -= fontSize;
		} else if ((flags & 2) != 0) {
			y -= fontSize >> 1;
		}
		if ((flags & 1) != 0) {
			x -= measureLineWidth(codes, start, end) >> 1;
		} else if ((flags & 8) != 0) {
			x -= measureLineWidth(codes, start, end);
		}
		int baseY = y + ascent;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		while (start <= end) {
			int code;
			// 0xFFFF insert markers draw nothing and do not move x.
			if ((code = codes[start] & 0xFFFF) != 65535) {
				int curX;
				int advance;
				// A newline code here does not start a new line; it only advances x by spaceWidth.
				if (code == 65534) {
					curX = x;
					advance = spaceWidth;
				} else {
					// 65532 takes two codes: the second is the sheet frame used for the glyphs
					// that follow.
					if (code == 65532) {
						// frame switch: the next value is the frame index
						start++;
						fontBank.setPalette(codes[start]);
						start++;
						continue;
					}
					drawGlyph(graphics, code, x, baseY);
					curX = x;
					// A glyph moves x by its width plus glyphGap; for example, width 5 with a
					// gap of 1 moves x by 6.
					advance = (code & 0xFFFF) == 65532 ? 0
							: (code & 0xFFFF) == 65534 ? spaceWidth
									: tileWidths[code & 0xFFFF] + glyphGap;
				}
				x = curX + advance;
			}
			start++;
		}
		// Restores the caller's clip that drawGlyph replaced.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws one glyph with its baseline at y. A composite glyph draws its first part recursively
	 * as an overlay, then continues with the glyph named in its second slot until it reaches a
	 * plain glyph.
	 */
	private static void drawGlyph(Graphics graphics, int tile, int x, int y) {
		short next;
		// composite glyphs are drawn part by part
		while (tilePartStart[tile] != -1) {
			int part = tilePartStart[tile];
			int dx;
			int advance;
			// When the second slot's x offset is negative, the overlay is shifted right by its
			// magnitude and x does not advance. Otherwise the first slot's offset places the
			// overlay and the second slot's offset advances x; with offsets 2 and 3, the overlay
			// is drawn at x+2 and the next glyph at x+3.
			if (tileOffsetX[part + 1] < 0) {
				dx = -tileOffsetX[part + 1];
				advance = 0;
			} else {
				dx = tileOffsetX[part];
				advance = tileOffsetX[part + 1];
			}
			drawGlyph(graphics, partCodes[part], x + dx, y + tileOffsetY[part]);
			part++;
			next = partCodes[part];
			y += tileOffsetY[part];
			x += advance;
			tile = next;
		}
		// A plain glyph is clipped to its w×h box whose top is baseline minus origin y. Glyphs
		// that are fully off screen, or that have zero width or height, are not drawn.
		int top = y - tileOriginY[tile];
		byte w = tileWidths[tile];
		byte h = tileHeights[tile];
		int sourceX = tileSourceX[tile] & 0xFF;
		int sourceY = tileSourceY[tile] & 0xFF;
		if (!(x > GameCanvas.screenWidth || top > GameCanvas.screenHeight || x + w < 0 || top + h < 0
				|| w == 0 || h == 0)) {
			graphics.setClip(x, top, w, h);
			FrameBank bank = fontBank;
			int dy = top - sourceY;
			int dx = x - sourceX;
			// Anchor 20 is TOP|LEFT, so the sheet's pixel (sourceX, sourceY) lands at the clip corner
			// (x, top).
			graphics.drawImage(bank.images[bank.palette], dx, dy, 20);
		}
	}

	/**
	 * Returns the width of the widest newline-separated line in the whole array.
	 */
	public static int measureWidth(short[] codes) {
		return measureLineWidth(codes, 0, codes.length - 1);
	}

	/**
	 * Sums advances from start to end inclusive, restarting the sum at each newline code and
	 * skipping a frame switch together with its argument. The trailing gap is removed once: glyphs
	 * of width 4 and 5 with glyphGap 1 give 5 + 6 − 1 = 10. A null array yields −glyphGap.
	 */
	private static int measureLineWidth(short[] codes, int start, int end) {
		int max = 0;
		int sum = 0;
		if (codes != null) {
			while (start <= end) {
				int code;
				if ((code = codes[start] & 0xFFFF) != 65535) {
					if (code == 65534) {
						if (sum > max) {
							max = sum;
						}
						sum = 0;
					} else if (code == 65532) {
						start++;
					} else {
						sum += (codes[start] & 0xFFFF) == 65532 ? 0
								: (codes[start] & 0xFFFF) == 65534 ? spaceWidth
										: tileWidths[codes[start] & 0xFFFF] + glyphGap;
					}
				}
				start++;
			}
		}
		if (sum > max) {
			max = sum;
		}
		return max - glyphGap;
	}

	/**
	 * Switches the active font's sheet frame, as code 65532 does inside a text.
	 */
	public static void setPalette(int index) {
		fontBank.setPalette(index);
	}

	private static boolean isUpperCaseChar(char ch) {
		if (ch >= 'A' && ch <= 'Z') {
			return true;
		}
		return false;
	}

	/**
	 * Linear search over the used chunk slots; returns -1 when the id has no slot.
	 */
	private static int indexOfChunk(int id) {
		for (int i = 0; i < chunkCount; i++) {
			if (chunkIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a short count, then that many big-endian 16-bit values. On a read error it returns the
	 * partly filled array, or null if even the count failed.
	 */
	private static short[] readShortArray(DataInputStream stream) {
		short[] values = null;
		try {
			short count;
			values = new short[count = stream.readShort()];
			for (int i = 0; i < count; i++) {
				values[i] = (short) (((stream.readByte() & 0xFF) << 8) + (stream.readByte() & 0xFF));
			}
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * Returns null instead of throwing when the stream ends or the data is malformed.
	 */
	private static String readUtfString(DataInputStream stream) {
		String text = null;
		try {
			text = stream.readUTF();
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * Layouts are cached by text id and treated as stale when the width, glyph gap or font
	 * differs. In that case the text is wrapped again into the same slot. Entry layout: [0] id,
	 * [1] width, [2] glyphGap, [3] font, then pairs of last code index and line width.
	 */
	private static short[] getCachedLines(int id, int width) {
		int slot = findCacheSlot(id, true);
		if (lineCache[slot] == null || lineCache[slot][1] != width || lineCache[slot][2] != glyphGap
				|| lineCache[slot][3] != loadedSet) {
			lineCache[slot] = wrapLines(getChunkText(id), width);
			lineCache[slot][0] = (short) id;
		}
		return lineCache[slot];
	}

	/**
	 * Greedy word wrap. The last code 0 or pilcrow seen is the preferred break, and the line width
	 * is compared against width + glyphGap because every advance carries a trailing gap. When no
	 * break is usable, the line ends just before the glyph that overflowed.
	 */
	private static short[] wrapLines(short[] codes, int width) {
		int[] lines;
		(lines = new int[(codes.length << 1) + 4])[0] = -1;
		lines[1] = width;
		lines[2] = glyphGap;
		lines[3] = loadedSet;
		int outPos = 4;
		int lineStart = 0;
		int lineWidth = 0;
		int breakAt = 0;
		int breakWidth = 0;
		for (short pos = 0; pos < codes.length; pos++) {
			// An explicit newline ends the line at its own index and clears the remembered break.
			if ((codes[pos] & 0xFFFF) == 65534) {
				lines[outPos] = pos;
				outPos++;
				lines[outPos] = lineWidth;
				outPos++;
				lineStart = pos + 1;
				lineWidth = 0;
				breakAt = pos;
				breakWidth = 0;
			} else if ((codes[pos] & 0xFFFF) == 65532) {
				// Skips the frame argument; frame switches add no width.
				pos++;
			} else {
				// Code 0 and the pilcrow are break candidates, and the width recorded is the width
				// before them.
				if (codes[pos] == 0 || codes[pos] == charTable.length - 1) {
					breakAt = pos;
					breakWidth = lineWidth;
				}
				if ((lineWidth += (codes[pos] & 0xFFFF) == 65532 ? 0
						: (codes[pos] & 0xFFFF) == 65534 ? spaceWidth
								: tileWidths[codes[pos] & 0xFFFF] + glyphGap) > width + glyphGap) {
					// There is no usable break when none was seen, or when the break equals the
					// end of the previous line; the split then falls on pos − 1. For example, with
					// a limit of 11 and advances of 4, the third glyph (total 12) ends the line
					// after two glyphs, measured as 7.
					if (breakAt == 0 || outPos > 4 && breakAt == lines[outPos - 2]) {
						breakAt = pos - 1;
						breakWidth = measureLineWidth(codes, lineStart, pos - 1);
					}
					lines[outPos] = breakAt;
					outPos++;
					lines[outPos] = breakWidth;
					outPos++;
					lineStart = breakAt + 1;
					// The new line's width is recomputed from just after the break through the
					// current glyph.
					lineWidth = measureLineWidth(codes, lineStart, pos);
				}
			}
		}
		// Closes the last line unless the text ended exactly on a line end; an empty array
		// produces no lines.
		if (codes.length > 0 && lineStart != codes.length) {
			lines[outPos] = codes.length - 1;
			outPos++;
			lines[outPos] = lineWidth;
			outPos++;
		}
		// The work buffer is sized for the worst case; only the filled prefix is returned.
		short[] result = new short[outPos];
		for (int i = 0; i < outPos; i++) {
			result[i] = (short) lines[i];
		}
		return result;
	}

	/**
	 * Returns the slot already holding id. On a miss it returns the first empty slot, or evicts
	 * the round-robin slot, when allowEvict is true, and -1 when it is false.
	 */
	private static int findCacheSlot(int id, boolean allowEvict) {
		int free = -1;
		for (int i = 0; i < 5; i++) {
			if (lineCache[i] == null) {
				if (allowEvict && free < 0) {
					free = i;
				}
			} else if (lineCache[i][0] == id) {
				return i;
			}
		}
		if (free >= 0) {
			return free;
		}
		if (allowEvict) {
			byte evicted = lineCacheNext;
			evictCacheSlot(lineCacheNext);
			return evicted;
		}
		return -1;
	}

	/**
	 * Out-of-range slots, including -1, are ignored, so callers can pass a failed lookup straight
	 * in. Evicting the slot under the pointer advances the pointer, for example from 4 back to 0.
	 */
	private static void evictCacheSlot(int slot) {
		if (slot >= 0 && slot < 5 && lineCache[slot] != null) {
			if (lineCacheNext == slot) {
				lineCacheNext = (byte) ((lineCacheNext + 1) % 5);
			}
			lineCache[slot] = null;
		}
	}

	/**
	 * Allocates storage for 346 text ids, 68 marker-text slots and 16 inserts. It marks no bank as
	 * loaded, so loadChunk will read the next requested bank.
	 */
	public static void resetChunks() {
		loadCharTable();
		chunkTexts = new short[346][];
		for (int i = 0; i <= 0; i++) {
			chunkHeader[0] = -1;
		}
		expandedTexts = new short[68][];
		markerTexts = new short[68][];
		chunkIds = new short[68];
		chunkCount = 0;
		for (int i = 0; i < 68; i++) {
			chunkIds[i] = -1;
		}
		insertTexts = new short[16][];
	}

	/**
	 * Resource "I" holds a count byte, a highest-value byte, then count entries of a value byte
	 * and a UTF string. The first pass encodes strings only for values whose "PACK" resource
	 * exists; the second pass reopens the stream to record which positions those were. Any
	 * exception leaves the tables as far as they got.
	 */
	public static void loadIndex() {
		try {
			DataInputStream stream;
			byte count = (stream = GameCanvas.openResource("I")).readByte();
			textTable = new short[stream.readByte() + 1][];
			indexValues = new int[count];
			int found = 0;
			for (int i = 0; i < count; i++) {
				indexValues[i] = stream.readByte();
				if (chunkExists(indexValues[i])) {
					textTable[indexValues[i]] = encodeText(readUtfString(stream));
					found++;
				} else {
					readUtfString(stream);
				}
			}
			stream.close();
			indexedCount = found;
			indexedIds = new int[found];
			DataInputStream secondStream;
			byte secondCount = (secondStream = GameCanvas.openResource("I")).readByte();
			secondStream.readByte();
			int slot = 0;
			for (int i = 0; i < secondCount; i++) {
				indexValues[i] = secondStream.readByte();
				readUtfString(secondStream);
				if (chunkExists(indexValues[i])) {
					indexedIds[slot] = i;
					slot++;
				}
			}
			secondStream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Resets the chunk slots and clears every layout, expanded and insert cache, because they all
	 * come from the previous bank. If a bank is currently loaded, the new bank is read at once;
	 * otherwise loading waits for loadChunk.
	 */
	public static void setChunkBank(int bank) {
		chunkBank = (byte) bank;
		chunkCount = 0;
		for (int i = 0; i < 68; i++) {
			chunkIds[i] = -1;
		}
		for (int i = 0; i <= 0; i++) {
			if (chunkHeader[0] != -1) {
				loadChunk();
			}
		}
		for (int i = 0; i < 5; i++) {
			lineCache[i] = null;
		}
		if (expandedTexts != null) {
			for (int i = 0; i < 68; i++) {
				expandedTexts[i] = null;
			}
		}
		if (insertTexts != null) {
			for (int i = 0; i < 16; i++) {
				insertTexts[i] = null;
			}
		}
	}

	/**
	 * Only probes whether the resource opens, closing it again; any failure counts as absent.
	 */
	private static boolean chunkExists(int id) {
		boolean exists = false;
		try {
			DataInputStream stream;
			if ((stream = GameCanvas.openResource(new StringBuffer().append("PACK").append(id).toString())) != null) {
				exists = true;
				stream.close();
			}
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}

	/**
	 * Does nothing when the requested bank is already loaded. The pack starts with an
	 * unsigned-short length of a section to skip, then the first id, the count and count short
	 * arrays. A text containing 0xFFFF moves to a chunk slot, replacing any slot with the same id,
	 * so getChunkText expands it on demand.
	 */
	public static void loadChunk() {
		if (chunkHeader[0] == chunkBank) {
			return;
		}
		try {
			DataInputStream stream;
			(stream = GameCanvas.openResource(new StringBuffer().append("PACK").append(chunkBank).toString()))
					.skip(0);
			stream.skip(stream.readUnsignedShort());
			short firstId = 0;
			short count = 0;
			try {
				firstId = stream.readShort();
				count = stream.readShort();
			} catch (Exception e) {
			}
			chunkHeader[1] = firstId;
			chunkHeader[2] = count;
			for (int i = 0; i < count; i++) {
				int id = firstId + i;
				chunkTexts[id] = readShortArray(stream);
				int hasMarker = 0;
				for (int j = 0; j < chunkTexts[id].length; j++) {
					if ((chunkTexts[id][j] & 0xFFFF) == 65535) {
						hasMarker = 1;
						break;
					}
				}
				if (hasMarker != 0) {
					int slot = -1;
					for (int j = 0; j < chunkCount; j++) {
						if (chunkIds[j] == id) {
							slot = j;
						}
					}
					if (slot == -1) {
						markerTexts[chunkCount] = chunkTexts[id];
						chunkIds[chunkCount] = (short) id;
						chunkCount += 1;
					} else {
						markerTexts[slot] = chunkTexts[id];
						chunkIds[slot] = (short) id;
					}
					chunkTexts[id] = null;
				}
			}
			stream.close();
			System.gc();
			// The loaded bank is recorded only after every text was read, so a failure part-way
			// leaves the previous header and a later call retries.
			chunkHeader[0] = chunkBank;
			if (!textsLoaded) {
				textsLoaded = true;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Drops the texts of the loaded id range and any cached layouts for them, then marks no bank
	 * as loaded.
	 */
	public static void unloadChunks() {
		for (int i = 0; i <= 0; i++) {
			if (chunkHeader[0] != -1) {
				int id = chunkHeader[1];
				short count = chunkHeader[2];
				for (int j = 0; j < count; j++) {
					chunkTexts[id] = null;
					int cacheIndex;
					if ((cacheIndex = indexOfChunk(id)) >= 0) {
						expandedTexts[cacheIndex] = null;
					}
					evictCacheSlot(findCacheSlot(id, false));
					id += 1;
				}
				chunkHeader[0] = -1;
			}
		}
	}

	/**
	 * Draws the whole array on one line, aligned by drawAlignedText.
	 */
	public static void drawEncodedAt(Graphics graphics, short[] codes, int x, int y, int flags) {
		drawAlignedText(graphics, codes, codes.length - 1, x, y, flags);
	}

	public static void drawTextById(Graphics graphics, int id, int x, int y, int flags) {
		short[] codes = getChunkText(id);
		drawAlignedText(graphics, codes, codes.length - 1, x, y, flags);
	}

	/**
	 * Handles horizontal centring and right alignment here, then clears those bits and adds 16.
	 * drawEncodedText does not act on bit 16, so the vertical bits still apply there.
	 */
	private static void drawAlignedText(Graphics graphics, short[] codes, int end, int x, int y, int flags) {
		int alignedX = x;
		int alignedFlags = flags;
		if ((flags & 1) != 0) {
			alignedX = x - (measureLineWidth(codes, 0, end) >> 1);
			alignedFlags = flags & ~1;
		} else if ((flags & 8) != 0) {
			alignedX = x - measureLineWidth(codes, 0, end);
			alignedFlags = flags & ~8;
		}
		drawEncodedText(graphics, codes, alignedX, y, 0, end, alignedFlags | 16);
	}

	/**
	 * Draws a cached wrapped layout of text id from firstLine onward. It returns false when lines
	 * remain that did not fit in height.
	 */
	public static boolean drawTextBlock(Graphics graphics, int id, int x, int y, int width, int height, int firstLine,
			int flags) {
		return drawTextLines(graphics, getChunkText(id), getCachedLines(id, width), x, y, width, height, firstLine,
				flags);
	}

	/**
	 * Wraps afresh on every call instead of using the line cache.
	 */
	public static boolean drawWrappedText(Graphics graphics, short[] codes, int x, int y, int width, int height,
			int flags) {
		return drawTextLines(graphics, codes, wrapLines(codes, width), x, y, width, height, 0, flags);
	}

	/**
	 * The line count is the number of pairs after the four header entries. Bit 2 centres the block
	 * vertically; for example, height 60 with three lines of 12 pads by 12. Bit 32 pushes the
	 * block to the bottom, or moves firstLine on when the text is taller than the box. Bits 1 and
	 * 8 align each line to its own stored width.
	 */
	private static boolean drawTextLines(Graphics graphics, short[] codes, short[] lines, int x, int y, int width,
			int height, int firstLine, int flags) {
		int lineTotal = (lines.length - 4) / 2;
		if (firstLine >= lineTotal) {
			return true;
		}
		int startX = x;
		int lineStep = fontSize;
		int startPos = 0;
		if ((flags & 2) != 0) {
			int pad;
			if ((pad = (height - lineTotal * lineStep) / 2) > 0) {
				y += pad;
			} else {
				y += height % lineStep / 2;
			}
		}
		if ((flags & 32) != 0) {
			int pad;
			if ((pad = height - lineTotal * lineStep) > 0) {
				y += pad;
			} else if ((firstLine = lineTotal - height / lineStep) < 0) {
				firstLine = 0;
			}
		}
		int centred = 0;
		int rightAligned = 0;
		if ((flags & 1) != 0) {
			startX = x + (width >> 1);
			centred = 1;
		} else if ((flags & 8) != 0) {
			startX = x + width;
			rightAligned = 1;
		}
		// limit is the last y at which a line may start and still fit: top plus height minus one
		// line.
		int limit = height + (y - lineStep);
		if (firstLine != 0) {
			startPos = lines[2 * (firstLine - 1) + 4] + 1;
		}
		// Frame switches in the skipped lines are replayed so the first drawn line uses the frame
		// it would have had.
		if (firstLine > 0) {
			// apply the frame switches of the skipped lines
			int skipEnd = lines[2 * (firstLine - 1) + 4] + 1;
			for (int i = 0; i < skipEnd; i++) {
				int code;
				if ((code = codes[i] & 0xFFFF) != 65535 && code != 65534 && code == 65532) {
					i++;
					fontBank.setPalette(codes[i]);
				}
			}
		}
		for (int line = firstLine; line < lineTotal; line++) {
			int offset = 0;
			int pairIndex = (line << 1) + 4;
			if (centred != 0) {
				offset = lines[pairIndex + 1] / 2;
			}
			if (rightAligned != 0) {
				offset = lines[pairIndex + 1];
			}
			// Anchor 20 carries no alignment bits, so each line is placed purely by the offset
			// computed from its stored width.
			drawEncodedText(graphics, codes, startX - offset, y, startPos, lines[pairIndex], 20);
			// Stops with false only when another line is still left to draw.
			if ((y += lineStep) > limit && line < lineTotal - 1) {
				return false;
			}
			startPos = lines[pairIndex] + 1;
		}
		return true;
	}

	/**
	 * Plain texts are returned directly. A marker text is expanded once: each 0xFFFF,n pair is
	 * replaced by insert n, which is built on first use. The merged length is computed first, so a
	 * 5-code raw text with one marker and a 3-code insert gives 5 − 2 + 3 = 6.
	 */
	private static short[] getChunkText(int id) {
		if (chunkTexts[id] == null) {
			int slot = indexOfChunk(id);
			if (expandedTexts[slot] == null) {
				// 0xFFFF marks an inserted generated text; the next value is its index
				short[] raw;
				int length = ((raw = markerTexts[slot]).length);
				for (int i = 0; i < raw.length; i++) {
					if ((raw[i] & 0xFFFF) == 65535) {
						length -= 2;
						short insertId = raw[++i];
						if (insertTexts[insertId] == null) {
							insertTexts[insertId] = buildInsertText(insertId);
						}
						length += insertTexts[insertId].length;
					}
				}
				int pos = 0;
				short[] merged = new short[length];
				for (int i = 0; i < raw.length; i++) {
					if ((raw[i] & 0xFFFF) == 65535) {
						// The marker's index is read once; the loop condition must not step past it.
						short insertId = raw[++i];
						for (int j = 0; j < insertTexts[insertId].length; j++) {
							merged[pos++] = insertTexts[insertId][j];
						}
					} else {
						merged[pos++] = raw[i];
					}
				}
				expandedTexts[slot] = merged;
				// A fresh expansion makes any cached layout for this id stale, so that layout is
				// dropped.
				evictCacheSlot(findCacheSlot(chunkIds[slot], false));
			}
			return expandedTexts[slot];
		}
		return chunkTexts[id];
	}

	/**
	 * Maps '\n' to 0xFFFE, "_W" to the pair 0xFFFC,1 and "_Y" to 0xFFFC,0, and every other
	 * character to its index in charTable. The result keeps the string's length; for example,
	 * "a_Wb" becomes [a, 0xFFFC, 1, b]. It returns null as soon as a character is not in the
	 * table.
	 */
	public static short[] encodeText(String text) {
		int length = text.length();
		char[] chars = text.toCharArray();
		short[] codes = new short[length];
		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = chars[i]) == '\n') {
				codes[i] = -2;
			} else if (i < length - 1 && ch == '_' && chars[i + 1] == 'W') {
				codes[i] = -4;
				codes[i + 1] = 1;
				i++;
			} else {
				if (i >= length - 1 || ch != '_' || chars[i + 1] != 'Y') {
					int k;
					for (k = 0; k < charTable.length; k++) {
						if (ch == charTable[k]) {
							codes[i] = (short) k;
							break;
						}
					}
					if (k == charTable.length) {
						return null;
					}
					continue;
				}
				codes[i] = -4;
				codes[i + 1] = 0;
				i++;
			}
		}
		return codes;
	}

	/**
	 * The lookup for id -1 never matches a stored entry, so it yields an empty slot or an evicted
	 * one and the codes are always wrapped afresh. The entry is then tagged with id 0.
	 */
	public static int countLines(short[] codes, int width) {
		int slot = findCacheSlot(-1, true);
		if (lineCache[slot] == null || lineCache[slot][1] != width || lineCache[slot][2] != glyphGap
				|| lineCache[slot][3] != loadedSet) {
			lineCache[slot] = wrapLines(codes, width);
			lineCache[slot][0] = 0;
		}
		return (lineCache[slot].length - 4) / 2;
	}

	public static int countLinesById(int id, int width) {
		return (getCachedLines(id, width).length - 4) / 2;
	}

	/**
	 * Reverses encodeText: newline codes become '\n' and frame switches become "_W" when the
	 * argument is 1, otherwise "_Y". It returns an empty string only when no text array exists.
	 */
	public static String getText(int id) {
		short[] codes;
		if ((codes = getChunkText(id)) == null) {
			return "";
		}
		int length = codes.length;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int code;
			if ((code = codes[i] & 0xFFFF) == 65534) {
				buffer.append('\n');
			} else if (code == 65532) {
				buffer.append('_');
				if ((codes[i + 1] & 0xFFFF) == 1) {
					buffer.append('W');
				} else {
					buffer.append('Y');
				}
				i++;
			} else {
				buffer.append(charTable[code]);
			}
		}
		return buffer.toString();
	}

	public static int measureString(String text) {
		return measureWidth(encodeText(text));
	}

	public static int measureTextById(int id) {
		return measureWidth(getChunkText(id));
	}

	/**
	 * Maps the i-th pack-backed entry, with 0 ≤ i < indexedCount, to its value byte from resource
	 * "I".
	 */
	public static int getIndexedValue(int i) {
		return indexValues[indexedIds[i]];
	}

	/**
	 * Opens the store if it is listed, creating it otherwise or after any failure; it returns null
	 * if every attempt failed. A brand-new store gets one empty record, because loading and saving
	 * always address record 1.
	 */
	private static RecordStore openRecordStore(String name) {
		RecordStore store = null;
		String[] names = null;
		try {
			names = RecordStore.listRecordStores();
		} catch (Exception e) {
		}
		if (names != null) {
			try {
				int i;
				for (i = 0; i < names.length; i++) {
					if (names[i].compareTo(name) == 0) {
						store = RecordStore.openRecordStore(name, false);
						break;
					}
				}
				if (i == names.length) {
					store = RecordStore.openRecordStore(name, true);
				}
			} catch (Exception e) {
			}
		}
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(name, true);
			} catch (Exception e) {
			}
		}
		try {
			if (store.getNextRecordID() == 1) {
				try {
					for (int i = 0; i <= 0; i++) {
						store.addRecord(new byte[0], 0, 0);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return store;
	}

	/**
	 * Moves state 1 to 2, then in state 2 polls two key combinations through GameCanvas.isHeld:
	 * one quits the game, the other returns to state 0.
	 */
	public static void updateSaveState() {
		if (saveState == 1) {
			saveState = 2;
		}
		if (saveState == 2) {
			if (GameCanvas.isHeld(532480, 532480)) {
				GameCanvas.quitGame();
				return;
			}
			if (GameCanvas.isHeld(20512, 20512)) {
				saveState = 0;
			}
		}
	}

	/**
	 * Returns a stream over record 1, or null when saving is disabled, the store cannot be read or
	 * the record returns null.
	 */
	public static ByteArrayInputStream loadSaveData() {
		ByteArrayInputStream stream = null;
		if (saveDisabled) {
			return null;
		}
		RecordStore store = openRecordStore("ProjectNameRMS");
		try {
			byte[] record;
			if ((record = store.getRecord(1)) != null) {
				stream = new ByteArrayInputStream(record);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return stream;
	}

	/**
	 * Overwrites record 1 with the stream's bytes. A failure disables saving for the session and
	 * sets saveState to 1, so updateSaveState begins waiting for the key choice.
	 */
	public static boolean saveData(ByteArrayOutputStream stream) {
		if (saveDisabled) {
			return false;
		}
		boolean ok = false;
		RecordStore store = null;
		try {
			byte[] bytes = stream.toByteArray();
			(store = openRecordStore("ProjectNameRMS")).setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
			ok = true;
		} catch (Exception e) {
			// A failed write still closes the store it opened.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		saveDisabled |= !ok;
		saveState = (byte) (ok ? 0 : 1);
		return ok;
	}

	/**
	 * Frees the channel completely: the id and type are cleared, the player is closed and its
	 * loops are reset.
	 */
	private static void stopChannel(int i) {
		playerSoundId[i] = -1;
		playerMimeIndex[i] = -1;
		closePlayer(i);
		playerLoops[i] = 0;
		if (i == musicChannel) {
			musicChannel = -1;
		}
	}

	private static void closePlayer(int i) {
		try {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Starts playback, then sets the level by mime index: index 0 uses midiVolume and any other
	 * uses wavVolume. Players without a VolumeControl keep their default level.
	 */
	private static void startPlayer(int i) {
		try {
			players[i].start();
			VolumeControl control;
			if ((control = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl")) != null) {
				if (playerMimeIndex[i] == 0) {
					control.setLevel(midiVolume);
					return;
				}
				control.setLevel(wavVolume);
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * The resource name is "a" plus the low 9 bits of the id, and the type comes from bits 13–14;
	 * for example, id 8208 opens "a16" as audio/x-wav. The player is prefetched here so starting
	 * it later is quick. On failure the channel id becomes -1, which playSound checks.
	 */
	private static void createPlayer(int i) {
		try {
			playerStreams[i] = GameCanvas.openResource(new StringBuffer().append("a").append(playerSoundId[i] & 511)
					.toString());
			playerMimeIndex[i] = playerSoundId[i] >> 13 & 3;
			players[i] = Manager.createPlayer(playerStreams[i], mimeTypes[playerMimeIndex[i]]);
			players[i].prefetch();
			return;
		} catch (Throwable e) {
			playerSoundId[i] = -1;
			return;
		}
	}

	/**
	 * Stops playback but keeps the player prefetched, so the same channel can start again without
	 * reloading.
	 */
	private static void stopPlayerOnly(int i) {
		try {
			players[i].stop();
		} catch (Throwable e) {
		}
		playerLoops[i] = 0;
		if (pendingPlay == playerSoundId[i]) {
			pendingPlay = -1;
		}
	}

	/**
	 * Holds the audio loop in its sleep phase after its current pass finishes. Callers must clear
	 * audioLoopWait afterwards or the loop stays parked.
	 */
	private static void waitForAudioIdle() {
		audioLoopWait = true;
		while (!audioLoopIdle) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Marks every channel free before the loop starts, so id 0 is never taken for an occupied
	 * channel.
	 */
	public static void startAudioThread() {
		audioStarted = true;
		for (int i = 0; i < 22; i++) {
			playerSoundId[i] = -1;
		}
		audioThread = new AudioThread();
		new Thread(audioThread).start();
	}

	/**
	 * Returns a channel that holds soundId, ready to start. It reuses a channel that is not
	 * playing and already holds this id, otherwise the first free channel, otherwise the last
	 * channel that is not playing and not current, stopping it first. It returns -1 when paused or
	 * when the player could not be created, and 0 without creating anything for types 2 and 3.
	 */
	public static int playSound(int soundId) {
		audioSwitching = true;
		waitWhileBusy();
		if (audioPaused) {
			audioSwitching = false;
			return -1;
		}
		if ((soundId >> 13 & 3) >= 2) {
			audioSwitching = false;
			return 0;
		}
		int free = -1;
		int oldest = -1;
		int i;
		for (i = 0; i < 22; i++) {
			if (players[i] == null) {
				if (free < 0) {
					free = i;
				}
			} else if (players[i].getState() != 400 && i != musicChannel) {
				oldest = i;
				if (playerSoundId[i] == soundId) {
					break;
				}
			}
		}
		if (i < 22) {
			audioSwitching = false;
			return i;
		}
		int slot;
		if (free >= 0) {
			slot = free;
		} else {
			slot = oldest;
			stopChannel(oldest);
		}
		playerSoundId[slot] = soundId;
		createPlayer(slot);
		if (playerSoundId[slot] < 0) {
			slot = -1;
		}
		audioSwitching = false;
		return slot;
	}

	/**
	 * Waits for the audio loop to take any earlier request, then posts this one; only one request
	 * is outstanding at a time. While paused, only sounds carrying bit 0x8000 are remembered, and
	 * only the latest one.
	 */
	public static void queueSound(int soundId, int loops) {
		waitWhileBusy();
		if (audioPaused) {
			if ((soundId & 32768) != 0) {
				pendingPlay = soundId;
				pendingLoops = loops;
			}
			return;
		}
		while (requestedSound >= 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
		requestedSound = soundId;
		requestedLoops = loops;
	}

	/**
	 * Spins while resumeAudio is rebuilding players.
	 */
	private static void waitWhileBusy() {
		while (audioBusy) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Counts down the remaining plays and schedules a restart while plays remain. A count of 3
	 * gives three plays in all, and a negative count moves further from zero, so the sound repeats
	 * until stopped.
	 */
	public static void onPlayerEvent(Player player, String event) {
		if (event == "endOfMedia") {
			try {
				int i;
				for (i = 0; i < 22 && players[i] != player; i++) {
				}
				if (playerLoops[i] != 0) {
					playerLoops[i]--;
					if (playerLoops[i] != 0) {
						pendingRestart = i;
					}
				}
				return;
			} catch (Throwable e) {
				return;
			}
		}
	}

	/**
	 * Recreates a player for every channel that still holds an id, restarts the saved current
	 * channel with its saved loop count, then queues a sound that was requested while paused.
	 * audioBusy keeps queueSound and the other callers waiting during the rebuild.
	 */
	public static void resumeAudio() {
		if (audioPaused) {
			audioBusy = true;
			audioPaused = false;
			for (int i = 0; i < 22; i++) {
				if (playerSoundId[i] >= 0) {
					createPlayer(i);
				}
			}
			if (resumeMusicId >= 0 && resumeLoops != 0) {
				startPlayer(musicChannel);
				playerLoops[musicChannel] = resumeLoops;
				players[musicChannel].addPlayerListener(GameCanvas.instance);
			}
			audioBusy = false;
			if (pendingPlay >= 0) {
				queueSound(pendingPlay, pendingLoops);
				pendingPlay = -1;
			}
		}
	}

	public static void shutdownAudio() {
		stopAllAudio();
	}

	/**
	 * Parks the audio loop, closes every channel and forgets the current and resume sounds, then
	 * releases the loop. It does nothing while paused.
	 */
	public static void stopAllAudio() {
		pendingPlay = -1;
		waitWhileBusy();
		if (audioPaused) {
			return;
		}
		waitForAudioIdle();
		for (int i = 0; i < 22; i++) {
			if (players[i] != null) {
				stopChannel(i);
			}
		}
		musicChannel = -1;
		resumeMusicId = -1;
		audioLoopWait = false;
		System.gc();
	}

	/**
	 * Waits for any playSound in progress, then closes all players but keeps their ids so
	 * resumeAudio can recreate them. The current channel's loop count is saved less the play in
	 * progress.
	 */
	public static void pauseAllPlayers() {
		while (audioSwitching) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
		waitWhileBusy();
		if (!audioPaused) {
			audioPaused = true;
			if (musicChannel >= 0) {
				if ((resumeLoops = playerLoops[musicChannel]) > 0) {
					resumeLoops -= 1;
				}
				resumeMusicId = playerSoundId[musicChannel];
			}
			for (int i = 0; i < 22; i++) {
				closePlayer(i);
			}
		}
	}

	/**
	 * Cancels a matching paused request, and ignores a stop identical to the one already posted.
	 * While paused, only the sound waiting to resume is stopped. Otherwise it waits for the
	 * previous stop to be taken.
	 */
	public static void stopSound(int sound) {
		if (pendingPlay == sound) {
			pendingPlay = -1;
		}
		if (audioPaused && sound != resumeMusicId) {
			return;
		}
		if (requestedStop == sound) {
			return;
		}
		while (requestedStop >= 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
		requestedStop = sound;
	}

	/**
	 * Stops every playing channel and zeroes the loops of the rest without closing any player, so
	 * the channels stay ready for reuse.
	 */
	public static void stopPlayingSounds() {
		if (!audioPaused) {
			waitForAudioIdle();
			for (int i = 0; i < 22; i++) {
				if (playerSoundId[i] >= 0) {
					if (players[i].getState() == 400) {
						stopPlayerOnly(i);
					} else {
						playerLoops[i] = 0;
					}
				}
			}
			musicChannel = -1;
			resumeMusicId = -1;
			audioLoopWait = false;
		}
	}

	/**
	 * A non-negative argument checks for that exact id playing. -3 checks for any playing sound
	 * with bit 0x8000 set. Any other negative value checks whether anything is playing at all.
	 */
	public static boolean isSoundPlaying(int sound) {
		for (int i = 0; i < 22; i++) {
			if (players[i] != null && players[i].getState() == 400) {
				if (sound >= 0) {
					if (sound == playerSoundId[i]) {
						return true;
					}
				} else {
					if (sound == -1) {
						return true;
					}
					if (sound != -3) {
						return true;
					}
					if ((playerSoundId[i] & 0x8000) != 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Each pass handles a posted stop, then a pending loop restart, then a posted play, and then
	 * sleeps in 50 ms steps for as long as audioLoopWait is set. A stop for the same id as the
	 * posted play also cancels that play.
	 */
	public static void audioThreadLoop() {
		audioRunning = true;
		do {
			if (requestedStop >= 0) {
				int stopId = requestedStop;
				for (int i = 0; i < 22; i++) {
					if (playerSoundId[i] == stopId) {
						// playSound sets the id before createPlayer makes the player, and
						// pauseAllPlayers closes the players but keeps their ids, so a stop can
						// find the channel without one.
						if (players[i] != null && players[i].getState() == 400) {
							stopPlayerOnly(i);
						} else {
							playerLoops[i] = 0;
						}
					}
				}
				// A play posted for the same id as this stop is cancelled as well.
				if (requestedStop == requestedSound) {
					requestedSound = -1;
				}
				requestedStop = -1;
			}
			if (pendingRestart != -1) {
				int channel = pendingRestart;
				try {
					// Rewinds the finished channel so the restart begins at the start of the
					// media.
					players[channel].setMediaTime(0);
				} catch (Throwable e) {
				}
				startPlayer(channel);
				pendingRestart = -1;
			}
			request : {
				if (requestedSound >= 0) {
					int soundId = requestedSound;
					requestedSound = -1;
					int loops = requestedLoops;
					if (audioPaused) {
						if ((soundId & 0x8000) != 0) {
							pendingPlay = soundId;
							pendingLoops = loops;
						}
					} else if ((soundId >> 13 & 3) < 2) {
						for (int j = 0; j < 2; j++) {
							playingCount[j] = 0;
						}
						for (int j = 0; j < 22; j++) {
							if (players[j] != null) {
								if (players[j].getState() == 400) {
									playingCount[playerMimeIndex[j]]++;
								}
							} else {
								// Channels without a player are marked free.
								playerSoundId[j] = -1;
							}
						}
						int isMusic;
						if (((isMusic = (soundId & 0x8000) != 0 ? 1 : 0) == 0 || musicEnabled)
								&& (isMusic != 0 || effectsEnabled)) {
							int playing;
							// Finds the first playing channel. A sound without bit 0x8000 never
							// interrupts it. A sound with the bit replaces it only when its
							// priority is strictly higher; for example, index 12 (priority 8)
							// replaces index 10 (priority 1).
							for (playing = 0; playing < 22
									&& (players[playing] == null || players[playing].getState() != 400); playing++) {
							}
							if (playing != 22) {
								if (isMusic == 0) {
									break request;
								}
								int activeId = playerSoundId[playing];
								if (((soundPriority[activeId & 511] >= soundPriority[soundId & 511] ? 1 : 0) != 0)) {
									break request;
								}
								stopPlayerOnly(playing);
							}
							int started;
							if ((started = playSound(soundId)) >= 0) {
								if (isMusic != 0) {
									musicChannel = (byte) started;
								}
								// A loop count of 1 plays once with no listener. Any other count
								// registers the listener so onPlayerEvent can repeat the sound.
								if (loops != 1) {
									playerLoops[started] = loops;
									players[started].addPlayerListener(GameCanvas.instance);
								}
								startPlayer(started);
							}
						}
					}
				}
			}
			// Tells waitForAudioIdle that no pass is running while the loop sleeps.
			audioLoopIdle = true;
			do {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			} while (audioLoopWait);
			audioLoopIdle = false;
		} while (audioRunning);
	}

	/**
	 * Does nothing unless vibration is enabled; failures from the display are ignored.
	 */
	public static void vibrate() {
		if (vibrationEnabled) {
			try {
				GameCanvas.display.vibrate(500);
				return;
			} catch (Throwable e) {
				return;
			}
		}
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	/**
	 * When reset is true, playing sounds are stopped before the gates change, so the new settings
	 * govern later requests only.
	 */
	public static void setAudioFlags(boolean enableMusic, boolean enableEffects, boolean reset) {
		if (reset) {
			stopPlayingSounds();
		}
		musicEnabled = enableMusic;
		effectsEnabled = enableEffects;
	}

	public static void setAudioFlagsDefault(boolean enableMusic, boolean enableEffects) {
		setAudioFlags(enableMusic, enableEffects, true);
	}

	/**
	 * Turning vibration off also cancels any vibration in progress by requesting zero duration.
	 */
	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
		if (!enabled) {
			GameCanvas.display.vibrate(0);
		}
	}

	public static boolean isInfoUrlAvailable() {
		return infoUrlAvailable;
	}

	public static boolean isPlatformRequested() {
		return platformRequested;
	}

	/**
	 * One-shot: the queued URL is cleared before the request, so each queueInfoUrl call opens it
	 * at most once.
	 */
	public static void openInfoUrl() {
		if (pendingInfoUrl != null) {
			String url = pendingInfoUrl;
			pendingInfoUrl = null;
			try {
				platformRequested = true;
				((MIDlet) GameCanvas.midlet).platformRequest(url);
				Thread.sleep(500);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * A missing property makes trim throw, which leaves the link unavailable; a blank value leaves
	 * it unavailable too.
	 */
	public static void readInfoUrl() {
		try {
			if ((infoUrl = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
				infoUrlAvailable = true;
			}
			return;
		} catch (Exception e) {
			infoUrlAvailable = false;
			return;
		}
	}

	public static void queueInfoUrl() {
		if (infoUrlAvailable) {
			pendingInfoUrl = infoUrl;
		}
	}

	/**
	 * Resource "c.p" holds two volume bytes, one skipped byte and a short idle timeout, and a zero
	 * keeps the default value. The timeout is reset to -1 first, so a missing file leaves it at
	 * -1.
	 */
	public static void readSettings() {
		GameCanvas.idleTimeout = -1;
		try {
			DataInputStream stream;
			byte midiLevel;
			if ((midiLevel = (stream = GameCanvas.openResource("c.p")).readByte()) != 0) {
				midiVolume = midiLevel;
			}
			byte wavLevel;
			if ((wavLevel = stream.readByte()) != 0) {
				wavVolume = wavLevel;
			}
			stream.readByte();
			short timeout;
			if ((timeout = stream.readShort()) != 0) {
				GameCanvas.idleTimeout = timeout;
			}
			stream.close();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Clears the screen to black and draws text id 1 with font 1, wrapped within a 5-pixel side
	 * margin and centred both ways (flags 1|2).
	 */
	public static void drawSplash(Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(16777215);
		selectTileset(1);
		fontBank.setPalette(0);
		drawTextBlock(graphics, 1, 5, 0, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 20, 0, 3);
	}

	/**
	 * Requests a redraw and resets input, cancels sounds and switches screens tied to particular
	 * current screens, using the screen numbers and sound ids as they stand.
	 */
	public static void afterResume() {
		GameCanvas.needsRedraw = true;
		if (90 == GameCanvas.currentScreen && PlayerShip.beamState != 0) {
			PlayerShip.beamState = 0;
			stopSound(8208);
		}
		if (115 == GameCanvas.currentScreen) {
			GameScreens.openSubmenu(9);
		}
		if (116 == GameCanvas.currentScreen) {
			GameCanvas.setScreen(50);
			GameScreens.openSubmenu(0x12);
		}
		GameCanvas.resetInput();
		if (50 == GameCanvas.currentScreen || 56 == GameCanvas.currentScreen) {
			stopSound(32776);
			stopSound(32777);
		}
	}

	/**
	 * Builds insert text n for getChunkText, which caches the result in insertTexts. Insert 0 reuses
	 * text 3, inserts 1–5 join a bracketed label with text 20 and another text, and insert 10 is
	 * the app version with Internal-Version appended when present. Any unlisted id gives an empty
	 * array. Every character used must be in charTable.
	 */
	private static short[] buildInsertText(int id) {
		String text;
		switch (id) {
			case 0 :
				return getChunkText(3);
			case 1 :
				text = new StringBuffer().append("[2] ").append(getText(20)).append(" ")
						.append(getText(11)).toString();
				break;
			case 2 :
				text = new StringBuffer().append("[8] ").append(getText(20)).append(" ")
						.append(getText(12)).toString();
				break;
			case 3 :
				text = new StringBuffer().append("[4] ").append(getText(20)).append(" ")
						.append(getText(15)).toString();
				break;
			case 4 :
				text = new StringBuffer().append("[6] ").append(getText(20)).append(" ")
						.append(getText(16)).toString();
				break;
			case 5 :
				text = new StringBuffer().append("[5] ").append(getText(20)).append(" ")
						.append(getText(17)).toString();
				break;
			case 6 :
				text = "[7]";
				break;
			case 7 :
				text = "[1]";
				break;
			case 8 :
				text = "[*]";
				break;
			case 9 :
				text = "[#]";
				break;
			case 10 :
				String version = "";
				try {
					version = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version").trim();
				} catch (Exception e) {
				}
				int hasInternal = 1;
				String internal = null;
				try {
					internal = ((MIDlet) GameCanvas.midlet).getAppProperty("Internal-Version").trim();
				} catch (Exception e) {
					hasInternal = 0;
				}
				if (hasInternal != 0 && internal.length() > 0) {
					text = new StringBuffer().append(version).append(", ").append(internal).toString();
					break;
				}
				text = version;
				break;
			case 12 :
				return frameZeroCodes;
			case 13 :
				return frameOneCodes;
			case 14 :
				text = "[0]";
				break;
			case 15 :
				text = "\u00b6";
				break;
			default :
				text = "";
				break;
		}
		return encodeText(text);
	}

	/**
	 * Uses Graphics.drawString with the device font rather than the bitmap font.
	 */
	public static void drawErrorScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(16777215);
		graphics.drawString("error saving message", 10, 10, 0);
	}

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private Sound() {
	}
}
