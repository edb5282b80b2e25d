import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage {
    /** Boss-stage kills left; Enemy.hit counts it down and nothing else reads it. */
    static int remainingTargets;
    /** While set, boss-stage kills no longer add to cameraTimerRight (Enemy.hit); nothing sets it. */
    static boolean bonusLost;
    /** Tested by GameScreens.applyStagePalette for sprite set 14 (palette 0); nothing sets it. */
    static boolean hasRocketEventX;
    /** Set once the left-facing player's marker touches a large live enemy in modes 0/5; never cleared. */
    static boolean markerTouched;
    /** Set on each player drop volley (unless markerTouched); the drops play sound 8217 on impact. */
    static boolean dropImpactSound;
    /**
     * Frame index of each map cell, row by row with mapWidth cells per row, read unsigned with &
     * 0xff; loadTileMap swaps in a repeated copy when the stage scales the map.
     */
    private static byte[] tileIndices;
    /**
     * Cursor into levelData for readByte; loadLevel starts it at 4, so the first four bytes of the
     * level resource are never read.
     */
    private static int readPos;
    /**
     * Raw level resource, held only while loadLevel parses it and cleared at the end of that
     * method.
     */
    private static byte[] levelData;
    /**
     * Per-cell transform (0 to 3) for layer 0, passed to drawRegion; it stays null when no cell
     * has a nonzero flag, and drawTiles then uses plain drawImage.
     */
    private static byte[] tileFlags;
    /**
     * Raw attribute resource; byte tile + 4 holds the attribute byte of frame index tile.
     */
    private static byte[] tileAttributes;
    /**
     * Camera limit for scrollWorld while scrollPending is set; with the non-moving mode, only the
     * player, kinds 30 and 60 follow the jump.
     */
    static int scrollTarget;
    /**
     * Rows of 16 pixels that scrollWorld adds when scrollPending drives it.
     */
    static int scrollStep;
    /**
     * While set, updateStageTick counts spawnTimer down instead of running the normal wrap-around
     * scroll.
     */
    static boolean countdownActive = false;
    /**
     * Keeps the countdown going past -1 until the home target is gone or has left the view; then
     * the end menu is raised.
     */
    static boolean waitForBoss = false;
    static boolean scrollPending = false;
    /**
     * Ticks left in the countdown; the tick that reaches 0 and the tick that reaches -1 have
     * separate outcomes in updateStageTick.
     */
    static int spawnTimer;
    /**
     * Tested when the countdown expires: above zero leads to the end screens, zero sets the
     * camera-target actors to state 3.
     */
    static int lives;
    static int spriteCount;
    /**
     * Tileset resource number from the level header.
     */
    static int tilesetId;
    /**
     * Palette index from the level header; resetStage applies it to sprite set 31.
     */
    static int tilesetPalette;
    /**
     * Rows of 16 pixels that scrollWorld adds to the camera each time the view reaches the top of
     * the map.
     */
    private static int scrollRows;
    /**
     * Twelve bytes appended after every frame's data when loadFrames builds an image.
     */
    private static byte[] frameTrailer;
    static boolean worldScrolled;
    /**
     * Number of tile layers in the level; only layer 0 is kept, the rest are parsed just to move
     * readPos on.
     */
    private static short layerCount;
    /**
     * Copy of mapWidth after repetition, used to derive the camera limits.
     */
    private static short mapCols;
    /**
     * Copy of mapHeight after repetition, used to derive the camera limits.
     */
    private static short mapRows;
    /**
     * Map width in 16-pixel tiles; widened by loadTileMap when tileScaleX is above 1.
     */
    private static short mapWidth;
    /**
     * Map height in 16-pixel tiles; multiplied by tileScaleY in loadTileMap.
     */
    private static short mapHeight;
    /**
     * One decoded image per tile frame; frames no map cell uses stay null, so every index in
     * tileIndices points at a built image.
     */
    private static Image[] frameImages = null;
    /**
     * Camera x in whole pixels (cameraX >> 10), used for tile drawing.
     */
    static int tileCameraX;
    /**
     * Camera y in whole pixels (cameraY >> 10).
     */
    static int tileCameraY;
    /**
     * Stepped by 10 in paintStage, settling at 76 while the player faces right and at 51 while
     * facing left.
     */
    private static int fadeLevel = 76;
    /**
     * Horizontal repeat count of the map, from byte 4 of the stage object resource.
     */
    private static int tileScaleX = 1;
    /**
     * Vertical repeat count of the map, from byte 5 of the stage object resource.
     */
    private static int tileScaleY = 1;
    /**
     * Scratch buffer for one palette, the 33-byte header or one frame's data during loadFrames.
     */
    private static byte[] frameBuffer;
    /**
     * Tileset resource kept between loadFrames steps; readOffset walks it once from step 0 to step
     * 9, so the steps must run in that order.
     */
    private static byte[] spriteData;
    /**
     * Marks the frames that at least one map cell uses; only these are turned into images.
     */
    private static boolean[] frameNeeded;
    /**
     * Number of frames in the tileset, read from one byte, so at most 255.
     */
    private static int frameCount;
    /**
     * The 33-byte header followed by the chosen palette; every frame image starts with these
     * bytes.
     */
    private static byte[] spriteBuffer;
    /**
     * Read position in spriteData, carried from one loadFrames step to the next.
     */
    private static int readOffset;
    /**
     * First frame (inclusive) decoded by the current loadFrames step.
     */
    private static int firstFrame = 0;
    /**
     * End of the frame range (exclusive) for the current loadFrames step.
     */
    private static int lastFrame = 0;
    /**
     * Attribute byte of each map cell; bits 5 to 7 give the class that tileAt returns and
     * drawTiles tests for value 1.
     */
    private static byte[] tileAttrMap;
    /**
     * Distance in fixed point from the top of the view to the player; the camera follows with
     * cameraY = player y minus this value, snapped to whole pixels.
     */
    static int cameraTarget;
    /**
     * Play mode from the level header; it selects the camera, update and paint branches, and
     * updateStageTick replaces it with PlayerShip.startLevel when an automatic move ends.
     */
    static byte gameMode;
    /**
     * Mode value as it was when the level was loaded.
     */
    static byte modeCopy;
    /**
     * Tick count, in steps of 15 from the header, at which mode 1 raises the end menu.
     */
    static short frameLimit;
    /**
     * For each sprite set slot, 1 when the stage uses it and -1 otherwise; rebuilt in the first
     * loadStageInfo pass and used by loadSpriteImages and unloadStage.
     */
    private static short[] spriteNeeded = new short[60];
    /**
     * For each image resource slot, the sprite set that receives it, or -1 when the stage needs
     * none.
     */
    private static short[] imageSpriteIds = new short[60];
    /**
     * Two entries per sprite type from the object list: index 2 * type holds the sprite set and 2
     * * type + 1 the image slot, so type 6 maps to set 12 and image 12.
     */
    static short[] spawnMap = {0, 0, 9, 9, 19, 19, 20, 20, -1, -1, -1, -1, 12, 12, 13, 13, -1, -1, -1, -1, -1, -1, 14,
            14, 16, 16, -1, -1, 0, 0, 2, 2, 23, 23, 24, 24, 25, 25, -1, -1, 30, 30, 40, 40, 21, 21, 22, 22, 11, 11, 41,
            41, 10, 10};
    /**
     * Text id for the name label of each sprite type, indexed by sprite type and stored in enemy
     * state[12]; -1 suppresses the name label in paintObjects.
     */
    private static int[] labelTextIds = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1};
    /**
     * Number of progress markers (kinds 101, 108, 109, 116); the first loadStageInfo pass counts
     * them to size progressMarkY.
     */
    static int progressMarkCount;
    /**
     * Fixed-point y of each progress marker, filled by the creating pass of loadStageInfo.
     */
    static int[] progressMarkY;
    /**
     * Set by updateObjects when a small live enemy of kind 50 is in view.
     */
    static boolean enemyInRange;
    /**
     * Set by updateObjects when a target sits ahead of the player within 80 pixels sideways;
     * cleared during retreats toward start levels 3, 4 and 6.
     */
    static boolean enemyInSight;
    static int objectCount;
    /**
     * All live actors sorted by variant and then y, capacity 255; entries from 0 to objectCount -
     * 1 are never null.
     */
    static Actor[] objects = null;
    static int bonusCount;
    /**
     * Kind-50 actors in insertion order, at most 50; paintObjects draws their health and name
     * labels.
     */
    static Actor[] bonusObjects = null;
    /**
     * With fadeTimer above 30, paintStage covers the screen in white.
     */
    static boolean fadeOut;
    static int fadeTimer;
    static int shieldCount;
    /**
     * Kind-15 actors, at most 2.
     */
    static Actor[] shieldObjects = null;
    private static int rocketCount;
    /**
     * Kind-16 actors, at most 5.
     */
    private static Actor[] rocketObjects = null;
    /**
     * Ten slots that resetStage empties and releaseStage drops.
     */
    static Actor[] spareObjects = null;
    /**
     * Kind-70 actors held in missileObjects, at most 10; the four counters below split them by
     * state[1].
     */
    static int missileCount;
    static int gunCount;
    static int cannonCount;
    static int bombCount;
    static int laserCount;
    /**
     * Kind-70 actors in insertion order, capacity 10.
     */
    static Actor[] missileObjects = null;
    /**
     * Chosen jet; PlayerShip.directionOrder maps it to the sprite set the player flies, and
     * advanceLevel marks it as owned.
     */
    static int selectedJet = 0;
    static int targetJet = 0;
    static int slideStep;
    static int slideTicks;
    static int hangarRow = 0;
    /**
     * Star requirement of each of the 7 jets, first byte of each aircraft resource.
     */
    static short[] jetStarsNeeded;
    /**
     * Six stats for each jet and each of its 3 levels, as unsigned bytes.
     */
    static short[][][] jetStats;
    /**
     * Price of each jet at each of its 3 levels, read as 4-byte ints.
     */
    static int[][] jetPrices;
    /**
     * Smallest sum of stats 0 to 2 over all jets and levels; the max fields below hold the largest
     * values.
     */
    static int minSpeedSum = 0;
    static int minArmour = 0;
    static int minFireRate = 0;
    static int minAltFireRate = 0;
    static int maxSpeedSum = 0;
    static int maxArmour = 0;
    static int maxFireRate = 0;
    static int maxAltFireRate = 0;
    static byte[] jetLevels;
    /**
     * Sum of the score of every stage finished, added in advanceLevel.
     */
    static int scoreTotal;
    /**
     * Best star count per stage, 1 to 3 once finished; advanceLevel sums the first ten into
     * GameScreens.gold.
     */
    static short[] stageStars;
    /**
     * Raised to end the stage; the next tick turns it into a pauseTimer countdown.
     */
    static boolean menuVisible;
    static boolean transitionActive;
    /**
     * Counts down each tick; value 2 shows the end message and value 1 acts on it, so 40 gives
     * about 38 ticks before the message.
     */
    static int pauseTimer;
    /**
     * While set, the music calls use one fixed track in place of the stage track.
     */
    static boolean inputUpActive;
    /**
     * While set, the music calls use a second fixed track in place of the stage track.
     */
    static boolean inputDownActive;
    /**
     * Set when the end retreat starts; blocks the automatic climb and, in boss stages, waits for
     * the camera timers.
     */
    static boolean levelStarting;
    /**
     * True while updateObjects walks the list; addObject then queues instead of inserting, so
     * indices in the loop stay valid.
     */
    private static boolean inObjectUpdate;
    /**
     * Number of actors queued in activeSlots during the current update.
     */
    static int pendingCount;
    /**
     * Queue of up to 64 actors added during updateObjects, inserted when the loop ends.
     */
    static Actor[] activeSlots;
    static PlayerShip player;
    static Actor playerShadow;
    /**
     * Camera left edge in fixed point, kept at whole pixels by setCameraPosition and smoothCamera.
     */
    static int cameraX;
    /**
     * Camera top edge in fixed point, kept at whole pixels.
     */
    static int cameraY;
    /**
     * Camera y at the start of the tick plus any scrollWorld shifts in that tick.
     */
    private static int scrollAccumY;
    /**
     * Largest camera x, the map width in pixels less the screen width, never below 0.
     */
    private static int maxCameraX;
    /**
     * Largest camera y in fixed point, snapped to whole pixels.
     */
    private static int maxCameraY;
    /**
     * Right edge of the view when the camera is at maxCameraX, in fixed point.
     */
    static int worldMaxX;
    /**
     * World width in fixed point: tiles times 16 times 1024.
     */
    static int worldWidth;
    /**
     * World height in fixed point: tiles times 16 times 1024.
     */
    static int worldHeight;
    /**
     * Screen height in fixed point.
     */
    static int viewHeight;
    /**
     * Set by advanceLevel when the stars gained move the star total to a new multiple of 5 below
     * 25.
     */
    static boolean showWarning;
    static boolean pauseRequested;
    static boolean exitRequested;
    /**
     * Stage being played, 0 to 9; 0 is treated as training by advanceLevel.
     */
    static int stageIndex;
    static int selectedStage;
    /**
     * Highest stage unlocked; advanceLevel raises it before saving.
     */
    static int highestStage;
    static boolean trainingFinished;
    static boolean campaignFinished;
    /**
     * Set by setCamera in mode 5; switches on the boss-stage checks in updateStageTick and the
     * end-of-stage mission choice.
     */
    static boolean bossStage;
    static int cameraTimer;
    static int cameraTimerLeft;
    static int cameraTimerRight;
    static int cooldown;
    private static int visibleEnemyCount;
    static int cameraShakeX;
    static int cameraShakeY;
    static byte[] stageBytes;
    static boolean redrawFlag;
    static boolean hasRocketEvent;
    static boolean hasCannonEvent;
    /**
     * Ticks since resetStage; drives the sprite set 34 overlay animation and the mode 1 time
     * limit.
     */
    static int frameCounter;
    static int loadVersion;
    static boolean finalStage;

    static {
        String[] planeNames = {"avion_1", "avion_2", "avion_3", "avion_4", "avion_5", "avion_6", "avion_7"};
        // Starting values of the menu, input, player and completion fields when the class loads.
        menuVisible = false;
        transitionActive = false;
        inputUpActive = false;
        inputDownActive = false;
        player = null;
        playerShadow = null;
        showWarning = false;
        pauseRequested = false;
        exitRequested = false;
        trainingFinished = false;
        campaignFinished = false;
    }

    /**
     * Reads resource levelId * 3 (resource + 1 holds attributes and + 2 the object list) and
     * parses the header, then every layer, keeping only layer 0 as the map; it always returns
     * true, and loadFrames, loadTileMap and loadTileFlags all need the tileIndices it leaves.
     */
    static boolean loadLevel(int levelId) {
        ResourceLoader.open("l", Sound.stageChunkStarts);
        levelData = ResourceLoader.read(levelId * 3);
        ResourceLoader.close();
        readPos = 4;
        // Header byte that is skipped.
        readByte(levelData);
        modeCopy = gameMode = (byte) readByte(levelData);
        // The stored byte is a count of 15-unit steps, e.g. 20 gives a frame limit of 300.
        frameLimit = (short) (((byte) readByte(levelData) & 0xff) * 15);
        loadVersion = 1;
        tilesetId = readByte(levelData);
        tilesetPalette = readByte(levelData);
        scrollRows = readByte(levelData);
        layerCount = readByte(levelData);
        for (int layer = 0; layer < layerCount; layer++) {
            // A first byte of 1 means packed transform flags follow the indices of this layer.
            int hasFlags = readByte(levelData) == 1 ? 1 : 0;
            // Sizes are 16-bit little endian: low byte first, so bytes 0x20 then 0x01 give 32 +
            // 256 = 288 tiles.
            short width = (short) (readByte(levelData) + (readByte(levelData) << 8));
            short height = (short) (readByte(levelData) + (readByte(levelData) << 8));
            // Two bytes per layer that are skipped.
            readByte(levelData);
            readByte(levelData);
            int size;
            byte[] indices = new byte[size = width * height];
            for (int i = 0; i < size; i++) {
                short value;
                // 255 marks an empty cell, which keeps the array default of frame 0.
                if ((value = readByte(levelData)) != 255) {
                    indices[i] = (byte) value;
                }
            }
            byte[] flags = null;
            int flagCount = 0;
            if (hasFlags != 0) {
                flags = new byte[size];
                flagCount = size;
                // four 2-bit transform flags are packed into each byte
                int packedCount = size >> 2;
                // A cell count not divisible by 4 leaves its last one to three cells with flag 0,
                // because packedCount rounds down.
                for (int i = 0; i < packedCount; i++) {
                    // Zero bytes are skipped since the new array is already zero.
                    if (levelData[readPos + i] != 0) {
                        for (int part = 0; part < 4; part++) {
                            // (3 - part) << 1 selects bits 6-7 for part 0 and bits 0-1 for part 3,
                            // so the byte 0x1B (00 01 10 11) yields flags 0, 1, 2, 3 for four
                            // cells in a row.
                            flags[(i << 2) + part] = (byte) (levelData[readPos + i] >> (3 - part << 1) & 3);
                        }
                    }
                }
                readPos += packedCount;
            }
            // Later layers were read only to move readPos past them.
            if (layer == 0) {
                mapWidth = width;
                mapHeight = height;
                tileIndices = indices;
                tileFlags = flags;
                // A flag array of all zeros is dropped so drawTiles takes the cheaper drawImage
                // path.
                int anyFlag = 0;
                for (int i = 0; i < flagCount; i++) {
                    if (tileFlags[i] != 0) {
                        anyFlag = 1;
                        break;
                    }
                }
                if (anyFlag == 0) {
                    tileFlags = null;
                }
            }
        }
        levelData = null;
        return true;
    }

    /**
     * Reads the byte at readPos as 0 to 255 and advances; a stored -1 becomes 255.
     */
    private static short readByte(byte[] data) {
        short value = data[readPos];
        readPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    static void loadFrames(int resourceId, int paletteIndex, int step) {
        // Step 0 reads and parses the tileset and marks the frames in use; steps 1 to 9 each
        // decode a slice of frames; callers must pass steps in order because readOffset moves
        // forward only.
        if (step == 0) {
            // read file
            ResourceLoader.open("t", Sound.tilesetChunkStarts);
            spriteData = ResourceLoader.read(resourceId);
            ResourceLoader.close();
            readOffset = 0;
            // The low 7 bits give the palette count; a paletteIndex past the end falls back to the
            // last palette.
            int paletteCount = spriteData[readOffset++] & 0x7f;
            if (paletteIndex >= paletteCount) {
                paletteIndex = paletteCount - 1;
            }
            short paletteSize;
            // Every palette has the same 16-bit little-endian size, read once before the palettes.
            frameBuffer = new byte[paletteSize = (short) ((spriteData[readOffset++] & 0xff)
                    + ((spriteData[readOffset++] & 0xff) << 8))];
            // 33 bytes are left free at the front for the header, which is copied in after the
            // palettes.
            spriteBuffer = new byte[paletteSize + 33];
            frameTrailer = new byte[12];
            // All palettes are read to move readOffset past them, but only the chosen one lands in
            // spriteBuffer.
            for (int i = 0; i < paletteCount; i++) {
                readOffset = copyBytes(spriteData, frameBuffer, readOffset);
                if (i == paletteIndex) {
                    System.arraycopy(frameBuffer, 0, spriteBuffer, 33, paletteSize);
                }
            }
            // After the palettes come the 33-byte header and then the 12-byte trailer.
            frameBuffer = new byte[33];
            readOffset = copyBytes(spriteData, frameBuffer, readOffset);
            readOffset = copyBytes(spriteData, frameTrailer, readOffset);
            System.arraycopy(frameBuffer, 0, spriteBuffer, 0, 33);
            frameNeeded = new boolean[frameCount = spriteData[readOffset++] & 0xff];
            frameImages = new Image[frameCount];
            // A frame is decoded only if some map cell uses it, so the map must be loaded before
            // step 0.
            for (int i = 0; i < tileIndices.length; i++) {
                frameNeeded[tileIndices[i] & 0xff] = true;
            }
            return;
        }
        // the images are decoded in nine slices spread over several calls
        firstFrame = frameCount;
        lastFrame = frameCount;
        // Each step takes a slice in eighths (the first two in sixteenths) of frameCount, where
        // each step starts where the last one ended; with 100 frames the slices are 0-6, 6-12,
        // 12-25, 25-37, 37-50, 50-62, 62-75, 75-87 and 87-100. Any other step gives first = last =
        // frameCount and decodes nothing.
        switch (step) {
            case 1:
                firstFrame = 0;
                lastFrame >>= 4;
                break;
            case 2:
                firstFrame >>= 4;
                lastFrame >>= 3;
                break;
            case 3:
                firstFrame >>= 3;
                lastFrame >>= 2;
                break;
            case 4:
                firstFrame >>= 2;
                lastFrame = lastFrame * 3 >> 3;
                break;
            case 5:
                firstFrame = firstFrame * 3 >> 3;
                lastFrame >>= 1;
                break;
            case 6:
                firstFrame >>= 1;
                lastFrame = lastFrame * 5 >> 3;
                break;
            case 7:
                firstFrame = firstFrame * 5 >> 3;
                lastFrame = lastFrame * 3 >> 2;
                break;
            case 8:
                firstFrame = firstFrame * 3 >> 2;
                lastFrame = lastFrame * 7 >> 3;
                break;
            case 9:
                firstFrame = firstFrame * 7 >> 3;
                break;
            default:
                break;
        }
        for (int i = firstFrame; i < lastFrame; i++) {
            short dataSize;
            // Every frame stores a 16-bit little-endian length and its data; unused frames are
            // still read so readOffset stays on the next frame.
            frameBuffer = new byte[dataSize = (short) ((spriteData[readOffset++] & 0xff)
                    + ((spriteData[readOffset++] & 0xff) << 8))];
            readOffset = copyBytes(spriteData, frameBuffer, readOffset);
            if (frameNeeded[i]) {
                // Each image is the header with the palette, the frame data and the trailer
                // joined, then handed to Image.createImage.
                byte[] image = new byte[spriteBuffer.length + frameBuffer.length + frameTrailer.length];
                System.arraycopy(spriteBuffer, 0, image, 0, spriteBuffer.length);
                System.arraycopy(frameBuffer, 0, image, spriteBuffer.length, dataSize);
                System.arraycopy(frameTrailer, 0, image, spriteBuffer.length + dataSize, frameTrailer.length);
                frameImages[i] = Image.createImage(image, 0, image.length);
            }
        }
        // After the last slice the buffers are dropped; frameImages keeps the decoded frames.
        if (step == 9) {
            frameBuffer = null;
            spriteData = null;
            frameNeeded = null;
            spriteBuffer = null;
            frameTrailer = null;
        }
        System.gc();
    }

    /**
     * Copies exactly target.length bytes from source at offset and returns the offset just past
     * them.
     */
    private static int copyBytes(byte[] source, byte[] target, int offset) {
        System.arraycopy(source, offset, target, 0, target.length);
        return offset + target.length;
    }

    private static void updateTileCamera() {
        // Dropping the 10 fraction bits gives pixels, e.g. 20480 >> 10 = 20.
        tileCameraX = cameraX >> 10;
        tileCameraY = cameraY >> 10;
    }

    /**
     * Draws the 16-pixel tiles that cover the screen, plus one extra column and row for the
     * partial offset; cells of attribute class 1 also get the animated sprite set 34 near the
     * player.
     */
    private static void drawTiles(Graphics g) {
        tileCameraX = cameraX >> 10;
        tileCameraY = cameraY >> 10;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // With tileCameraX 37 the first column is 2 and the offset 5, so that column is drawn from
        // x = -5.
        int startCol = tileCameraX / 16;
        int row = tileCameraY / 16;
        int offsetX = tileCameraX % 16;
        int offsetY = tileCameraY % 16;
        int screenY = 0;
        // Rows stop at the map bottom or once past the screen height plus one tile.
        for (; row < mapHeight && screenY < GameCanvas.screenHeight + 16; row++, screenY += 16) {
            int rowStart = row % mapHeight * mapWidth;
            int screenX = 0;
            for (int col = startCol; col < mapWidth && screenX < GameCanvas.screenWidth + 16; col++, screenX += 16) {
                int drawY = screenY - offsetY;
                int drawX = screenX - offsetX;
                int index = col + rowStart;
                if (index >= 0 && index <= tileIndices.length) {
                    int tile = tileIndices[index] & 0xff;
                    if (tileFlags != null) {
                        // Anchor 20 is TOP | LEFT; the flag value is the drawRegion transform for
                        // this cell.
                        g.drawRegion(frameImages[tile], 0, 0, 16, 16, tileFlags[index], drawX, drawY, 20);
                    } else {
                        g.drawImage(frameImages[tile], drawX, drawY, 20);
                    }
                }
                int attrIndex;
                // Cells outside the map count as class 1; the overlay is drawn only in mode 6 or
                // while the player faces left.
                if (((attrIndex = col + rowStart) < 0 ? 1
                        : attrIndex >= tileIndices.length ? 1 : (byte) (7 & tileAttrMap[attrIndex] >> 5)) == 1
                        && (6 == gameMode || !PlayerShip.facingRight)) {
                    int playerX = player.posX - cameraX >> 10;
                    int playerY = player.posY - cameraY + 32 >> 10;
                    // In modes 4 and 6 every class-1 cell gets the overlay; elsewhere only cells
                    // whose top-left corner lies within 96 pixels of the player on both axes, e.g.
                    // player at x 100 and a cell drawn at 40 gives 60, which passes.
                    if (4 == gameMode || 6 == gameMode
                            || (playerX - screenX + offsetX > 0 ? playerX - screenX + offsetX
                                    : -(playerX - screenX + offsetX)) < 96
                            && (playerY - screenY + offsetY > 0 ? playerY - screenY + offsetY
                                    : -(playerY - screenY + offsetY)) < 96) {
                        // Each animation frame lasts 3 ticks: with 4 frames the cycle is 12 ticks
                        // and tick 7 shows frame 2.
                        int frame = frameCounter % (GameCanvas.sprites[34].frameCounts[0] * 3) / 3;
                        GameCanvas.sprites[34].drawFrame(g, 0, frame, screenX - offsetX, screenY - offsetY, 0);
                    }
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Returns false within 64 pixels of either side of the map, i.e. 4 tiles of 16; x is fixed
     * point.
     */
    static boolean isInside(int x) {
        if (x >> 10 < 64) {
            return false;
        }
        // The right bound is (mapWidth - 4) * 16 pixels, e.g. 256 for a 20-tile map.
        if (x >> 10 >= mapWidth - 4 << 4) {
            return false;
        }
        return true;
    }

    /**
     * Returns the attribute class (bits 5 to 7) of the cell at column x / 16 and row y / 16; any
     * position outside the map returns 1.
     */
    static byte tileAt(int x, int y) {
        if (x >> 10 >= 0 && x >> 10 < mapWidth << 4) {
            int col = x / 16;
            int row = y / 16;
            if (col >= 0 && col < mapWidth) {
                if (row < 0) {
                    return 1;
                }
                if (row >= mapHeight) {
                    return 1;
                }
                int index = mapWidth * row + col;
                return (byte) (7 & tileAttrMap[index] >> 5);
            }
            return 1;
        }
        return 1;
    }

    static void loadTileFlags() {
        // Uses stageIndex, not a parameter; it needs the final tileIndices, so it must run after
        // loadTileMap has repeated the map, or tileAttrMap would not match the cell indices that
        // drawTiles and tileAt use.
        ResourceLoader.open("l", Sound.stageChunkStarts);
        tileAttributes = ResourceLoader.read(stageIndex * 3 + 1);
        ResourceLoader.close();
        tileAttrMap = new byte[tileIndices.length];
        for (int i = 0; i < tileIndices.length; i++) {
            int tile = tileIndices[i] & 0xff;
            // The first four bytes of the resource are skipped, so tile t takes byte t + 4.
            tileAttrMap[i] = tileAttributes[tile + 4];
        }
    }

    static boolean addObject(Actor actor) {
        // Returns false for null or when objects holds 255 actors; during updateObjects it queues
        // the actor and returns true, leaving the side lists untouched until the queue is flushed.
        if (actor == null) {
            return false;
        }
        if (objectCount == 255) {
            return false;
        }
        if (inObjectUpdate) {
            activeSlots[pendingCount++] = actor;
            return true;
        }
        // binary search keeps the list ordered by layer, then by y
        int low = 0;
        int high = objectCount - 1;
        int insertAt;
        while (true) {
            if (low > high) {
                insertAt = low;
                break;
            }
            int mid = low + high >> 1;
            Actor other = objects[mid];
            int diff;
            if ((diff = other.variant != actor.variant ? other.variant - actor.variant : other.posY - actor.posY) < 0) {
                low = mid + 1;
                continue;
            }
            if (diff <= 0) {
                insertAt = mid;
                break;
            }
            high = mid - 1;
        }
        for (int i = objectCount; i > insertAt; i--) {
            objects[i] = objects[i - 1];
        }
        objects[insertAt] = actor;
        objectCount++;
        // Kind 50 also goes into bonusObjects and raises PlayerShip.beamAvailable; when a side
        // list is full the actor stays in objects but not in the side list.
        if (actor.kind == 50) {
            if (actor != null && bonusCount != 50) {
                bonusObjects[bonusCount++] = actor;
                PlayerShip.beamAvailable++;
                countBonus();
            }
        }
        if (actor.kind == 70) {
            if (actor != null && missileCount != 10) {
                missileObjects[missileCount++] = actor;
                // Weapon counters by state[1]: 0 cannon, 1 or 3 laser, 2 bomb, 4 or 5 gun; other
                // values count only in missileCount.
                switch (actor.state[1]) {
                    case 0:
                        cannonCount++;
                        break;
                    case 1:
                    case 3:
                        laserCount++;
                        break;
                    case 2:
                        bombCount++;
                        break;
                    case 4:
                    case 5:
                        gunCount++;
                        break;
                    default:
                        break;
                }
            }
        }
        if (actor.kind == 15) {
            if (actor != null && shieldCount != 2) {
                shieldObjects[shieldCount++] = actor;
            }
        }
        if (actor.kind == 16) {
            if (actor != null && rocketCount != 5) {
                rocketObjects[rocketCount++] = actor;
            }
        }
        // Recounts the visible enemies after every insertion.
        countBonus();
        return true;
    }

    private static void removeAt(int index) {
        // Shifts the later actors down one place so the sort order holds and the freed last slot
        // is cleared.
        Actor actor = objects[index];
        int j;
        for (j = index + 1; j < objectCount; j++) {
            objects[j - 1] = objects[j];
        }
        objectCount--;
        objects[objectCount] = null;
        // Side lists are searched by identity, so an actor that never fit into one is simply not
        // found there.
        if (actor.kind == 50) {
            for (int i = 0; i < bonusCount; i++) {
                if (bonusObjects[i] == actor) {
                    for (j = i + 1; j < bonusCount; j++) {
                        bonusObjects[j - 1] = bonusObjects[j];
                    }
                    bonusCount--;
                    bonusObjects[bonusCount] = null;
                    countBonus();
                    break;
                }
            }
        }
        // Weapon counters are decremented by the same state[1] mapping used when the actor
        // was added, so they stay in step.
        if (actor.kind == 70) {
            for (int i = 0; i < missileCount; i++) {
                if (missileObjects[i] == actor) {
                    for (j = i + 1; j < missileCount; j++) {
                        missileObjects[j - 1] = missileObjects[j];
                    }
                    switch (actor.state[1]) {
                        case 0:
                            cannonCount--;
                            break;
                        case 1:
                        case 3:
                            laserCount--;
                            break;
                        case 2:
                            bombCount--;
                            break;
                        case 4:
                        case 5:
                            gunCount--;
                            break;
                        default:
                            break;
                    }
                    missileCount--;
                    missileObjects[missileCount] = null;
                    break;
                }
            }
        }
        if (actor.kind == 15) {
            for (int i = 0; i < shieldCount; i++) {
                if (shieldObjects[i] == actor) {
                    for (j = i + 1; j < shieldCount; j++) {
                        shieldObjects[j - 1] = shieldObjects[j];
                    }
                    shieldCount--;
                    shieldObjects[shieldCount] = null;
                    break;
                }
            }
        }
        if (actor.kind == 16) {
            for (int i = 0; i < rocketCount; i++) {
                if (rocketObjects[i] == actor) {
                    for (j = i + 1; j < rocketCount; j++) {
                        rocketObjects[j - 1] = rocketObjects[j];
                    }
                    rocketCount--;
                    rocketObjects[rocketCount] = null;
                    break;
                }
            }
        }
        // Removing a kind-60 actor clears PlayerShip.homeTarget.
        if (60 == actor.kind) {
            PlayerShip.homeTarget = null;
        }
    }

    static boolean removeObject(Actor actor) {
        // Linear search by identity; returns false when the actor is not in the list.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == actor) {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    static void loadTileMap(int stageNum) {
        // Reads resource stageNum * 3 + 2, the object list, and keeps it in stageBytes for
        // loadStageInfo; bytes 4 and 5 give the repeat counts.
        ResourceLoader.open("l", Sound.stageChunkStarts);
        stageBytes = ResourceLoader.read(stageNum * 3 + 2);
        ResourceLoader.close();

        tileScaleX = ByteReader.readUByte(stageBytes, 4);
        tileScaleY = ByteReader.readUByte(stageBytes, 5);

        // Size after repetition, e.g. a 15-tile width with tileScaleX 2 gives 30.
        short newWidth = (short) (tileScaleX * mapWidth);
        short newHeight = (short) (tileScaleY * mapHeight);

        // Tiles to pixels to fixed point: 30 tiles are 480 pixels, stored as 491520.
        worldWidth = newWidth << 4 << 10;
        viewHeight = GameCanvas.screenHeight << 10;
        worldHeight = newHeight << 4 << 10;

        // repeat the map horizontally and vertically
        if (tileScaleX != 1 || tileScaleY != 1) {
            int oldTotal;
            // Row sY of copy (sX, eY) lands in row eY * mapHeight + sY of the wider map, sX map
            // widths in, so the result reads row by row like the map itself.
            byte[] newTileIds = new byte[(oldTotal = mapWidth * mapHeight) * tileScaleX * tileScaleY];
            for (int sY = 0; sY < mapHeight; sY++) {
                for (int eY = 0; eY < tileScaleY; eY++) {
                    for (int sX = 0; sX < tileScaleX; sX++) {
                        // Example with a 10 by 5 map, tileScaleX 2 and tileScaleY 3: row 3 of copy
                        // sX 1, eY 2 starts at ((2 * 5 + 3) * 2 + 1) * 10 = 270, which is row 13,
                        // column 10 of the 20-wide result.
                        int newOffset = ((eY * mapHeight + sY) * tileScaleX + sX) * mapWidth;
                        System.arraycopy(tileIndices, sY * mapWidth, newTileIds, newOffset, mapWidth);
                    }
                }
            }
            // The old array is dropped before System.gc so its memory can be reclaimed.
            tileIndices = null;
            tileIndices = newTileIds;
            mapWidth = newWidth;
            mapHeight = newHeight;
            System.gc();
        }

        mapCols = mapWidth;
        mapRows = mapHeight;
        // A 480-pixel map on a 240-pixel screen gives a limit of 240 pixels, stored as 245760.
        maxCameraX = (0 >= (mapCols << 4) - GameCanvas.screenWidth) ? 0 : (mapCols << 4) - GameCanvas.screenWidth;
        maxCameraX <<= 10;
        // The last 16-pixel row stays off screen; no floor at 0 is applied here, so a short map
        // yields a negative limit that setCameraPosition applies after its zero clamp.
        maxCameraY = (mapRows << 4) - GameCanvas.screenHeight - 16;
        maxCameraY <<= 10;
        worldMaxX = maxCameraX + (GameCanvas.screenWidth << 10);

        // Snaps the y limit to whole pixels, like every camera position.
        maxCameraY &= ~0x3ff;
    }

    /**
     * Loads sprite sets for slots from slot up to endSlot that loadStageInfo marked as needed and
     * that are not already loaded.
     */
    static void loadSpriteImages(int slot, int endSlot) {
        // Resource index equals the sprite set slot; sets that are already loaded are kept, so a
        // set shared with earlier screens is not read again.
        ResourceLoader.open("s", Sound.spriteChunkStarts);
        for (; slot < endSlot; slot++) {
            if (spriteNeeded[slot] != -1 && GameCanvas.sprites[slot] == null) {
                byte[] bytes = ResourceLoader.read(slot);
                GameCanvas.sprites[slot] = new FrameSet();
                GameCanvas.sprites[slot].load(bytes, 0);
            }
        }
        ResourceLoader.close();
    }

    static void loadImages(int slot, int endSlot) {
        // Image slot s goes to sprite set imageSpriteIds[s], so loadSpriteImages must have created
        // that set first; the stage palette is applied after each image.
        ResourceLoader.open("i", Sound.spriteImageChunkStarts);
        for (; slot < endSlot; slot++) {
            short frameId;
            if ((frameId = imageSpriteIds[slot]) != -1) {
                byte[] bytes = ResourceLoader.read(slot);
                GameCanvas.sprites[frameId].loadImage(bytes);
                GameScreens.applyStagePalette(frameId);
            }
        }
        ResourceLoader.close();
    }

    static void resetStage() {
        // Puts every per-stage field back to its starting value and allocates fresh lists: 255
        // objects, 50 bonus, 10 missiles, 2 shields, 5 rockets, 10 spares, a 64-entry add queue,
        // two 54-entry player rings and a 70-entry projectile ring; it must run before
        // loadStageInfo creates actors.
        GameCanvas.shakeAmount = 0;
        PlayerShip.fireUnlocked = false;
        Actor.grabCooldown = 50;
        Actor.flashing = false;
        GameScreens.hideHud();
        pauseRequested = false;
        Enemy.bossAppeared = false;
        Enemy.bossDefeated = false;
        PlayerShip.combo = 0;
        fadeOut = false;
        GameCanvas.hitsTaken = 0;
        GameCanvas.messageTimer = 0;
        countdownActive = false;
        waitForBoss = false;
        enemyInRange = false;
        enemyInSight = false;
        GameCanvas.bonusOneDone = false;
        GameCanvas.bonusTwoDone = false;
        Actor.currentStage = -1;
        Actor.fleeing = false;
        Actor.cutscene = false;
        PlayerShip.autoDelay = -1;
        PlayerShip.escapeTimer = 0;
        PlayerShip.retreating = false;
        PlayerShip.beamState = 0;
        PlayerShip.beamEnergy = 50;
        Actor.hideHud = false;
        GameCanvas.particles = new int[30][7];
        PlayerShip.shakeCooldown = 0;
        PlayerShip.flashTimer = 0;
        cameraShakeX = 0;
        cameraShakeY = 0;
        worldScrolled = false;
        PlayerShip.facingRight = true;
        PlayerShip.deathFlag = false;
        Actor.modeSwitchPending = false;
        PlayerShip.counter = 0;
        PlayerShip.beamAvailable = 0;
        menuVisible = false;
        transitionActive = false;
        levelStarting = false;
        cameraTimerRight = 0;
        // Start value of the boss camera timer, restored again in updateStageTick.
        cameraTimer = 153;
        PlayerShip.accel = 0;
        PlayerShip.verticalSpeed = 0;
        PlayerShip.weaponCooldowns = new int[4];
        for (int i = 0; i < 4; i++) {
            PlayerShip.weaponCooldowns[i] = 0;
        }
        PlayerShip.fireTimer = 0;
        PlayerShip.dashTimer = 0;
        missileCount = 0;
        gunCount = 0;
        cannonCount = 0;
        bombCount = 0;
        laserCount = 0;
        missileObjects = new Actor[10];
        GameCanvas.clearSprites();
        objectCount = 0;
        objects = new Actor[255];
        shieldCount = 0;
        shieldObjects = new Actor[2];
        rocketCount = 0;
        rocketObjects = new Actor[5];
        bonusCount = 0;
        PlayerShip.beamAvailable = 0;
        bonusObjects = new Actor[50];
        spareObjects = new Actor[10];
        for (int i = 0; i < 10; i++) {
            spareObjects[i] = null;
        }
        pendingCount = 0;
        activeSlots = new Actor[64];
        PlayerShip.trailHead = 0;
        PlayerShip.trailTail = 0;
        PlayerShip.stepCooldown = 0;
        PlayerShip.trailX = new int[54];
        PlayerShip.trailActive = new boolean[54];
        PlayerShip.trailY = new int[54];
        PlayerShip.shotHead = 0;
        PlayerShip.shotTail = 0;
        PlayerShip.shotX = new int[54];
        PlayerShip.shotActive = new boolean[54];
        PlayerShip.shotY = new int[54];
        Enemy.projectileHead = 0;
        Enemy.projectileTail = 0;
        Enemy.projectileX = new int[70];
        Enemy.projectileHitsWalls = new boolean[70];
        Enemy.projectileActive = new boolean[70];
        Enemy.projectileY = new int[70];
        Enemy.projectileVelX = new int[70];
        Enemy.projectileVelY = new int[70];
        // The player starts each stage with PlayerShip.dashCount health.
        PlayerShip.health = PlayerShip.dashCount;
        PlayerShip.score = 0;
        frameCounter = 0;
        inputUpActive = false;
        inputDownActive = false;
        redrawFlag = true;
        hasRocketEvent = false;
        hasCannonEvent = false;
        bossStage = false;
        cooldown = 0;
        finalStage = false;
        pauseTimer = 0;
        // The palette index of frame set 31 is taken from the level header byte read into
        // tilesetPalette.
        GameCanvas.sprites[31].paletteIndex = tilesetPalette;
        GameCanvas.sprites[31].bank.setPalette(tilesetPalette);
        GameCanvas.sprites[31].bank.apply(false);
        GameCanvas.smallKills = 0;
        GameCanvas.droneKills = 0;
        GameCanvas.turretKills = 0;
        GameCanvas.gunKills = 0;
        GameCanvas.bossKills = 0;
        GameCanvas.missileKills = 0;
        GameCanvas.laserKills = 0;
        GameCanvas.bombKills = 0;
        GameCanvas.cannonKills = 0;
        GameCanvas.wingmenCalled = false;
    }

    static void setCamera() {
        // Sets cameraTarget and mode-specific values for the current gameMode; modes 2 and 6 leave
        // the target as it was.
        switch (gameMode) {
            case 0: {
                // The player sits a fifth of the screen above the bottom, or higher if the plane
                // is taller: screen 320 gives 64, and a plane 60 high raises it to 76, so the
                // target is 244 pixels.
                int margin = GameCanvas.screenHeight / 5;
                int frameId;
                if (9 == stageIndex) {
                    frameId = 4;
                } else {
                    // directionOrder turns the selected jet into the sprite set the player flies.
                    frameId = PlayerShip.directionOrder[selectedJet];
                }
                if (margin < GameCanvas.sprites[frameId].heights[0] + 16) {
                    margin = GameCanvas.sprites[frameId].heights[0] + 16;
                }
                cameraTarget = GameCanvas.screenHeight - margin << 10;
                return;
            }
            case 1:
                PlayerShip.shotCooldown = 0;
                Actor.activeBomb = null;
                // Mode 1 centres the player vertically and resets the heading and shot state.
                cameraTarget = (GameCanvas.screenHeight << 10) / 2;
                PlayerShip.heading = 0;
                return;
            case 3:
                cameraTarget = GameCanvas.screenHeight / 2 << 10;
                PlayerShip.outOfBoundsTimer = 30;
                return;
            case 4:
                // Two thirds down the screen, e.g. 320 - 106 = 214 pixels.
                cameraTarget = GameCanvas.screenHeight - GameCanvas.screenHeight / 3 << 10;
                PlayerShip.maxDrop = 6144;
                PlayerShip.maxRise = 6144;
                return;
            case 5: {
                bossStage = true;
                int margin;
                // As in case 0, stage 9 flies the final plane of slot 4, the only one it loads.
                int frameId = 9 == stageIndex ? 4 : PlayerShip.directionOrder[selectedJet];
                // Same as mode 0 but with an 8-pixel margin above the plane, and the stage is
                // marked as a boss stage.
                if ((margin = GameCanvas.screenHeight / 5) < GameCanvas.sprites[frameId].heights[0] + 8) {
                    margin = GameCanvas.sprites[frameId].heights[0] + 8;
                }
                cameraTarget = GameCanvas.screenHeight - margin << 10;
                break;
            }
            default:
                break;
        }
    }

    static void updateCamera() {
        // Modes 0 and 5 share the player camera; mode 2 and unknown modes leave the camera where
        // it is.
        switch (gameMode) {
            case 0:
                updatePlayerCamera();
                return;
            case 1:
                updatePlayerStatic();
                return;
            case 3:
                updatePlayerShootBoss();
                return;
            case 4:
                updatePlayerFollow();
                return;
            case 5:
                updatePlayerCamera();
                return;
            case 6:
                updateBossPlayer();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the object list of the stage twice. With createActors false it only walks records to
     * mark which sprites and images are needed and counts the path markers. With createActors true
     * it creates the actors; record adds them to the level totals.
     */
    static void loadStageInfo(boolean createActors, boolean record) {
        // The list starts at byte 6, after the four skipped bytes and the two repeat counts; byte
        // 6 is the record count, at most 255.
        int pos = 2 + 4;
        short count = ByteReader.readUByte(stageBytes, pos);
        pos++;
        int mapIndex = 0;
        progressMarkCount = 0;
        // The counting pass starts from empty need tables.
        if (!createActors) {
            for (int i = 0; i < 60; i++) {
                spriteNeeded[i] = -1;
            }
            for (int i = 0; i < 60; i++) {
                imageSpriteIds[i] = -1;
            }
        }
        Actor[] created = null;
        if (createActors) {
            // Actors are kept by record index so the linking step at the end can find parents by
            // index.
            created = new Actor[count];
        }
        for (int index = 0; index < count; index++) {
            short kind = ByteReader.readUByte(stageBytes, pos);
            pos++;
            // Tile coordinates become the pixel centre of the tile: tile 3 gives 3 * 16 + 8 = 56.
            short x = (short) ((ByteReader.readShort(stageBytes, pos) << 4) + 8);
            pos += 2;
            short y = (short) ((ByteReader.readShort(stageBytes, pos) << 4) + 8);
            pos += 2;
            short frame;
            short spriteId;
            short layer;
            // Kinds 100 to 121 carry no sprite bytes and use layer 49.
            if (kind >= 100 && kind <= 121) {
                frame = 0;
                spriteId = -1;
                layer = 49;
            } else {
                // Other kinds carry the animation frame, the sprite type, one skipped byte and the
                // layer.
                frame = ByteReader.readUByte(stageBytes, pos);
                pos++;
                short spriteType = ByteReader.readUByte(stageBytes, pos);
                pos++;
                pos++;
                layer = ByteReader.readUByte(stageBytes, pos);
                pos++;
                mapIndex = spriteType << 1;
                spriteId = spawnMap[mapIndex];
                short imageId = spawnMap[mapIndex + 1];
                // In stage 4 the player record marks no sprite set, matching the player built
                // there with sprite -1.
                if (kind != 0 || 4 != selectedStage) {
                    spriteNeeded[spriteId] = 1;
                    imageSpriteIds[imageId] = spriteId;
                }
            }
            switch (kind) {
                case 0: {
                    if (createActors) {
                        int playerSprite;
                        switch (selectedStage) {
                            case 4:
                                // Stage 4 builds the player without a sprite set and stage 9 with
                                // set 4; other stages use the selected jet.
                                player = new PlayerShip(x << 10, y << 10, -1, layer);
                                playerSprite = -1;
                                break;
                            case 9:
                                player = new PlayerShip(x << 10, y << 10, 4, layer);
                                playerSprite = 4;
                                break;
                            default:
                                player = new PlayerShip(x << 10, y << 10, PlayerShip.directionOrder[selectedJet], layer);
                                playerSprite = PlayerShip.directionOrder[selectedJet];
                                break;
                        }
                        Actor.setPlayer(player);
                        player.setMode(0);
                        // A saved state resumes at the stored y; records below it (larger y) are
                        // not recreated.
                        if (PlayerShip.stateSaved) {
                            player.posY = PlayerShip.pendingBonus;
                        }
                        // The camera starts with the player centred horizontally and two thirds
                        // down, clamped by setCameraPosition.
                        cameraX = player.posX - (GameCanvas.screenWidth / 2 << 10);
                        cameraY = player.posY - (2 * GameCanvas.screenHeight / 3 << 10);
                        setCameraPosition(cameraX, cameraY);
                        addObject(player);
                        created[index] = player;
                        // The kind-71 shadow starts a quarter view height above the player,
                        // snapped to whole pixels.
                        playerShadow = new Actor(71, player.posX, player.posY - (viewHeight / 4 & ~0x3ff), 33, 102);
                        playerShadow.retargetDelay = 1;
                        addObject(playerShadow);
                        player.sprite = new Limb(GameCanvas.sprites[17]);
                        player.sprite.setAnimation((short) 2);
                        if (1 == gameMode) {
                            Actor.hudSprite = new Limb(GameCanvas.sprites[39]);
                            Actor.hudSprite.setAnimation((short) 0);
                            Actor.hudSprite.setPosition(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
                            player.overlay = new Limb(GameCanvas.sprites[35]);
                            player.overlay.setAnimation((short) 3);
                        } else {
                            player.overlay = new Limb(GameCanvas.sprites[17]);
                            player.overlay.setAnimation((short) 2);
                        }
                        player.leftLeg = new Limb(GameCanvas.sprites[29]);
                        player.rightLeg = new Limb(GameCanvas.sprites[29]);
                        // Both wingmen start at the player spawn one layer above, with state[0] 8;
                        // updateObjects skips projectile hits on a wingman while its state[0] is
                        // 8.
                        Actor.primaryShip = new PlayerShip(1, x << 10, y << 10, playerSprite, layer + 1, 1);
                        Actor.primaryShip.leftLeg = new Limb(GameCanvas.sprites[29]);
                        Actor.primaryShip.rightLeg = new Limb(GameCanvas.sprites[29]);
                        Actor.primaryShip.state[0] = 8;
                        Actor.primaryShip.state[3] = PlayerShip.cruiseSpeed;
                        Actor.primaryShip.state[4] = 20;
                        Actor.primaryShip.state[2] = 2;
                        Actor.primaryShip.pathX = new int[1];
                        Actor.primaryShip.pathY = new int[1];
                        Actor.primaryShip.pathDelay = new int[1];
                        Actor.primaryShip.pathIndex = 0;
                        Actor.primaryShip.sprite = new Limb(GameCanvas.sprites[17]);
                        Actor.primaryShip.sprite.setAnimation((short) 2);
                        Actor.primaryShip.overlay = new Limb(GameCanvas.sprites[17]);
                        Actor.primaryShip.overlay.setAnimation((short) 2);
                        Actor.secondaryShip = new PlayerShip(1, x << 10, y << 10, playerSprite, layer + 1, 1);
                        Actor.secondaryShip.leftLeg = new Limb(GameCanvas.sprites[29]);
                        Actor.secondaryShip.rightLeg = new Limb(GameCanvas.sprites[29]);
                        Actor.secondaryShip.state[0] = 8;
                        Actor.secondaryShip.state[3] = PlayerShip.cruiseSpeed;
                        Actor.secondaryShip.state[4] = 20;
                        Actor.secondaryShip.state[2] = 2;
                        Actor.secondaryShip.pathX = new int[1];
                        Actor.secondaryShip.pathY = new int[1];
                        Actor.secondaryShip.pathDelay = new int[1];
                        Actor.secondaryShip.pathIndex = 0;
                        Actor.secondaryShip.sprite = new Limb(GameCanvas.sprites[17]);
                        Actor.secondaryShip.sprite.setAnimation((short) 2);
                        Actor.secondaryShip.overlay = new Limb(GameCanvas.sprites[17]);
                        Actor.secondaryShip.overlay.setAnimation((short) 2);
                        addObject(Actor.secondaryShip);
                        addObject(Actor.primaryShip);
                        // The kind-10 turret starts 70 pixels (71680) below the spawn and is kept
                        // in Actor.shipTurret, which paintObjects draws on its own.
                        Actor turret = new Actor(10, x << 10, (y << 10) + 71680, 28, 6);
                        turret.setAnimation(0);
                        Actor.shipTurret = turret;
                        addObject(turret);
                        // Placed after the camera was set from the recorded x, so the camera stays
                        // where the record put it.
                        player.posX = worldWidth / 2;
                    }
                    break;
                }
                case 40: {
                    // Objects are created only on a fresh start or when they lie above the resume
                    // point.
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, spriteId, layer);
                        obj.setAnimation(frame);
                        addObject(obj);
                        created[index] = obj;
                    }
                    break;
                }
                case 50:
                case 51:
                case 55:
                case 56: {
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        // Enemy record layout: type, 16-bit health, behaviour, speed, then for
                        // kinds 55 and 56 group size, group value and a 16-bit parent index; when
                        // creation is skipped the branch after this case walks the same layout
                        // without building.
                        short enemyType = ByteReader.readUByte(stageBytes, pos);
                        pos++;
                        int health = ByteReader.readUShort(stageBytes, pos);
                        pos += 2;
                        short behaviour = ByteReader.readUByte(stageBytes, pos);
                        pos++;
                        short speed = ByteReader.readUByte(stageBytes, pos);
                        pos++;
                        short groupSize = 0;
                        short groupParam = 0;
                        int parentIndex = 0;
                        if (55 == kind || 56 == kind) {
                            groupSize = ByteReader.readUByte(stageBytes, pos);
                            pos++;
                            groupParam = ByteReader.readUByte(stageBytes, pos);
                            pos++;
                            parentIndex = ByteReader.readUShort(stageBytes, pos);
                            pos += 2;
                            if (record) {
                                // A group of n adds n - 1 here; the record itself is counted by
                                // its type below.
                                GameCanvas.enemiesTotal += groupSize - 1;
                            }
                        }
                        Enemy enemy = new Enemy(kind, x << 10, y << 10, spriteId, layer, enemyType);
                        if (56 == kind) {
                            // Kind 56 starts 16 pixels beyond the nearer side of the world.
                            if (enemy.posX > worldWidth / 2) {
                                enemy.posX = worldWidth + 16384;
                            } else {
                                enemy.posX = -16384;
                            }
                        }
                        enemy.state[1] = enemyType;
                        enemy.state[0] = 0;
                        enemy.state[2] = health;
                        enemy.state[3] = health;
                        enemy.state[7] = behaviour;
                        enemy.state[4] = 0;
                        // Equals speed << 10, so a speed byte of 3 becomes 3072, three pixels in
                        // fixed point.
                        enemy.state[5] = (speed << 10 << 4) / 16;
                        enemy.state[12] = labelTextIds[mapIndex / 2];
                        enemy.state[11] = 0;
                        // The enemy faces toward the world centre: -1 when it starts right of the
                        // middle.
                        enemy.state[13] = enemy.posX > worldWidth / 2 ? -1 : 1;
                        if (55 == kind || 56 == kind) {
                            enemy.state[15] = groupSize;
                            enemy.state[16] = groupParam;
                            enemy.state[17] = parentIndex;
                            enemy.state[18] = 0;
                        }
                        enemy.sprite = new Limb(GameCanvas.sprites[17]);
                        enemy.sprite.setAnimation((short) 1);
                        switch (enemyType) {
                            case 1:
                            case 5:
                            case 8:
                            case 14:
                            case 18:
                            case 19:
                            case 20:
                            case 29: {
                                if (enemyType == 8 || 29 == enemyType) {
                                    enemy.setAnimation(frame);
                                    // One child per count, its type taken from the tag at index 4
                                    // of the hit box points, counted back from the last point: tag
                                    // 1 gives type 16 with set 21, tag 2 type 17 with set 22,
                                    // anything else type 21 with set 25.
                                    short childCount = ByteReader.readUByte(stageBytes, pos);
                                    pos++;
                                    enemy.children = new Actor[childCount];
                                    int[][] points = enemy.buildHitBoxes();
                                    int pointCount = enemy.getPointCount();
                                    for (int childIndex = 0; childIndex < childCount; childIndex++) {
                                        int childType;
                                        int childSprite;
                                        // With three points tagged 0, 1, 2 and two children, child
                                        // 0 reads the last point (tag 2, type 17) and child 1 the
                                        // middle one (tag 1, type 16).
                                        if (1 == points[pointCount - 1 - childIndex][4]) {
                                            childType = 16;
                                            childSprite = 21;
                                        } else if (2 == points[pointCount - 1 - childIndex][4]) {
                                            childType = 17;
                                            childSprite = 22;
                                        } else {
                                            childType = 21;
                                            childSprite = 25;
                                        }
                                        Actor child = new Enemy(x << 10, y << 10, childSprite, layer);
                                        child.owner = enemy;
                                        child.sprite = new Limb(GameCanvas.sprites[17]);
                                        child.sprite.setAnimation((short) 2);
                                        child.state[2] = 80;
                                        child.state[8] = 0;
                                        child.state[9] = 0;
                                        child.state[1] = childType;
                                        child.state[14] = 0;
                                        enemy.children[childIndex] = child;
                                    }
                                    if (record) {
                                        GameCanvas.squadsTotal++;
                                    }
                                }
                                if (enemyType == 5) {
                                    enemy.state[8] = 5;
                                    enemy.setAnimation(frame);
                                    // Type 5 carries one child 32 pixels (32768) below itself.
                                    Actor child = new Enemy(x << 10, y << 10, 21, layer + 1);
                                    child.owner = enemy;
                                    child.sprite = new Limb(GameCanvas.sprites[17]);
                                    child.sprite.setAnimation((short) 2);
                                    child.state[8] = 5;
                                    child.state[6] = 0;
                                    child.state[1] = 16;
                                    child.state[14] = 0;
                                    child.state[2] = 80;
                                    child.posX = enemy.posX;
                                    child.posY = enemy.posY + 32768;
                                    enemy.children = new Actor[1];
                                    enemy.children[0] = child;
                                    if (record) {
                                        GameCanvas.carriersTotal++;
                                    }
                                }
                                if (enemyType == 19) {
                                    enemy.state[8] = 0;
                                    enemy.setAnimation(frame);
                                    Actor child = new Enemy(x << 10, y << 10, 22, layer + 1);
                                    child.owner = enemy;
                                    child.sprite = new Limb(GameCanvas.sprites[17]);
                                    child.sprite.setAnimation((short) 2);
                                    child.state[8] = 0;
                                    child.state[6] = 0;
                                    child.state[1] = 17;
                                    child.state[14] = 0;
                                    child.state[2] = 80;
                                    int[][] points = enemy.buildHitBoxes();
                                    int pointCount = enemy.getPointCount();
                                    // Type 19's child starts at the third-from-last point and
                                    // moves to the last point tagged 2 after index 0, if there is
                                    // one.
                                    child.posX = points[pointCount - 3][0];
                                    child.posY = points[pointCount - 3][1];
                                    enemy.children = new Actor[1];
                                    enemy.children[0] = child;
                                    enemy.trailX = new int[2][];
                                    enemy.trailY = new int[2][];
                                    int[][] track = enemy.buildHitBoxes();
                                    int trackCount = enemy.getPointCount();
                                    int lastMarked = -1;
                                    for (int p = 1; p < trackCount; p++) {
                                        if (track[p][4] == 2) {
                                            lastMarked = p;
                                        }
                                    }
                                    if (lastMarked != -1) {
                                        child.posX = track[lastMarked][0];
                                        child.posY = track[lastMarked][1];
                                    }
                                    // Two trails of 10 entries, filled with the last and
                                    // second-to-last hit box points.
                                    for (int t = 1; t <= 2; t++) {
                                        enemy.trailX[t - 1] = new int[10];
                                        enemy.trailY[t - 1] = new int[10];
                                        for (int k = 0; k <= 9; k++) {
                                            enemy.trailX[t - 1][k] = track[trackCount - t][0];
                                            enemy.trailY[t - 1][k] = track[trackCount - t][1];
                                        }
                                    }
                                    if (record) {
                                        GameCanvas.squadsTotal++;
                                    }
                                }
                                // fromStart 1 makes the spawn position waypoint 0 and starts the
                                // path at index 1.
                                int fromStart = 0;
                                // Types 1 and 18 are counted here with state[6] 60; type 14 is
                                // counted; types 8, 29, 19 and 5 read a start flag and a 16-bit
                                // parent index into state[14]; type 20 only sets state[6] 60.
                                if (enemy.state[1] != 1 && enemy.state[1] != 18) {
                                    if (enemy.state[1] == 14) {
                                        enemy.state[9] = 0;
                                        if (record) {
                                            GameCanvas.enemiesTotal++;
                                        }
                                    } else if (8 != enemy.state[1] && 29 != enemy.state[1]
                                            && 19 != enemy.state[1] && 5 != enemy.state[1]) {
                                        if (20 == enemy.state[1]) {
                                            enemy.state[6] = 60;
                                            enemy.setAnimation(0);
                                        }
                                    } else {
                                        if (0 == ByteReader.readUByte(stageBytes, pos)) {
                                            fromStart = 0;
                                        } else {
                                            fromStart = 1;
                                        }
                                        pos++;
                                        enemy.state[14] = ByteReader.readUShort(stageBytes, pos);
                                        pos += 2;
                                    }
                                } else {
                                    enemy.state[6] = 60;
                                    enemy.setAnimation(0);
                                    if (record) {
                                        GameCanvas.enemiesTotal++;
                                    }
                                }
                                // Two bytes before the waypoint count are skipped.
                                pos += 2;
                                int waypointCount = ByteReader.readUByte(stageBytes, pos) + fromStart;
                                pos++;
                                if (waypointCount > 0) {
                                    enemy.pathX = new int[waypointCount];
                                    enemy.pathY = new int[waypointCount];
                                    enemy.pathDelay = new int[waypointCount];
                                    if (fromStart == 0) {
                                        enemy.pathIndex = 0;
                                        if (enemy.state[1] != 20 && enemy.state[1] != 1
                                                && enemy.state[1] != 18) {
                                            enemy.state[9] = 0;
                                        }
                                    } else {
                                        enemy.state[9] = 1;
                                        enemy.pathIndex = 1;
                                        enemy.pathX[0] = enemy.posX;
                                        enemy.pathY[0] = enemy.posY;
                                    }
                                    for (int w = fromStart; w < waypointCount; w++) {
                                        // Each waypoint takes 5 bytes: 16-bit tile x and y made
                                        // into fixed-point tile centres (tile 2 gives 40 pixels,
                                        // 40960) and a delay byte.
                                        enemy.pathX[w] = (ByteReader.readUShort(stageBytes, pos) << 4) + 8 << 10;
                                        enemy.pathY[w] = (ByteReader.readUShort(stageBytes, pos + 2) << 4) + 8 << 10;
                                        pos += 4;
                                        enemy.pathDelay[w] = stageBytes[pos++] & 0xff;
                                    }
                                } else {
                                    // Without waypoints pathIndex is -1.
                                    enemy.pathIndex = -1;
                                }
                                if (enemy.state[1] == 14 && enemy.pathIndex >= 0) {
                                    // Type 14 turns toward its first waypoint, snapped down to
                                    // 15-degree steps: 100 degrees gives 90 and animation 10 + 6 =
                                    // 16.
                                    enemy.state[8] = GameCanvas.angleOf(enemy.pathX[enemy.pathIndex] - enemy.posX >> 10,
                                            enemy.pathY[enemy.pathIndex] - enemy.posY >> 10) / 15 * 15 % 360;
                                    enemy.setAnimation(10 + enemy.state[8] / 15);
                                    enemy.state[10] = enemy.state[8];
                                }
                                break;
                            }
                            case 2:
                            case 6:
                            case 9:
                            case 15:
                            case 22:
                            case 24:
                            case 26:
                            case 27: {
                                // Types 2, 6, 9 and 15 read at most one byte; 22, 24, 26 and 27
                                // skip one byte before their setup.
                                if (22 != enemyType && 24 != enemyType && 27 != enemyType && 26 != enemyType) {
                                    if (6 == enemyType) {
                                        // Type 6 keeps one extra byte in state[8].
                                        enemy.state[8] = ByteReader.readUByte(stageBytes, pos);
                                        pos++;
                                        if (record) {
                                            GameCanvas.enemiesTotal++;
                                        }
                                    } else if (9 == enemyType) {
                                        // Type 9 carries two type-16 children on sprite set 21.
                                        enemy.children = new Actor[2];
                                        for (int childIndex = 0; childIndex < 2; childIndex++) {
                                            Actor child = new Enemy(x << 10, y << 10, 21, layer);
                                            child.owner = enemy;
                                            child.sprite = new Limb(GameCanvas.sprites[17]);
                                            child.sprite.setAnimation((short) 2);
                                            child.state[2] = 80;
                                            child.state[8] = 0;
                                            child.state[9] = 0;
                                            child.state[1] = 16;
                                            child.state[14] = 0;
                                            enemy.children[childIndex] = child;
                                        }
                                        if (record) {
                                            GameCanvas.enemiesTotal++;
                                        }
                                    }
                                } else {
                                    pos++;
                                    if (22 != enemyType && 24 != enemyType) {
                                        if (27 == enemyType || 26 == enemyType) {
                                            // Types 26 and 27 keep their spawn position in
                                            // state[10] and state[9] and start with speed 0.
                                            enemy.state[10] = enemy.posX;
                                            enemy.state[9] = enemy.posY;
                                            enemy.state[5] = 0;
                                            if (record) {
                                                GameCanvas.enemiesTotal++;
                                            }
                                        }
                                    } else {
                                        // Types 22 and 24 get a body limb from sprite set 26 and
                                        // count as turrets.
                                        enemy.bodyLimb = new Limb(GameCanvas.sprites[26]);
                                        enemy.bodyLimb.setAnimation((short) 0);
                                        if (record) {
                                            GameCanvas.turretsTotal++;
                                        }
                                    }
                                    // Types 22 and 26 also carry a type-16 child 32 pixels below.
                                    if (22 == enemyType || 26 == enemyType) {
                                        Actor child = new Enemy(x << 10, y << 10, 21, layer + 1);
                                        child.owner = enemy;
                                        child.sprite = new Limb(GameCanvas.sprites[17]);
                                        child.sprite.setAnimation((short) 2);
                                        child.state[8] = 5;
                                        child.state[6] = 60;
                                        child.state[1] = 16;
                                        child.state[14] = 0;
                                        child.state[2] = 80;
                                        child.posX = enemy.posX;
                                        child.posY = enemy.posY + 32768;
                                        enemy.children = new Actor[1];
                                        enemy.children[0] = child;
                                    }
                                }
                                // Every type in this group ends with state[6] 60 and animation 0.
                                enemy.state[6] = 60;
                                enemy.setAnimation(0);
                                break;
                            }
                            case 4: {
                                // Type 4 carries one type-17 child 32 pixels below on sprite set
                                // 22.
                                enemy.setAnimation(frame);
                                Actor child = new Enemy(x << 10, y << 10, 22, layer + 1);
                                child.owner = enemy;
                                child.sprite = new Limb(GameCanvas.sprites[17]);
                                child.sprite.setAnimation((short) 2);
                                child.state[8] = 0;
                                child.state[9] = 0;
                                child.state[1] = 17;
                                child.state[14] = 0;
                                child.state[2] = 80;
                                child.posX = enemy.posX;
                                child.posY = enemy.posY + 32768;
                                enemy.children = new Actor[1];
                                enemy.children[0] = child;
                                if (record) {
                                    GameCanvas.carriersTotal++;
                                }
                                break;
                            }
                            case 12:
                                enemy.state[8] = 0;
                                enemy.state[9] = 0;
                                // Type 12 is centred and becomes PlayerShip.enemyBeamTarget, with
                                // a body limb from sprite set 15.
                                enemy.posX = worldWidth / 2;
                                PlayerShip.enemyBeamTarget = enemy;
                                enemy.bodyLimb = new Limb(GameCanvas.sprites[15]);
                                enemy.bodyLimb.setAnimation((short) 0);
                                break;
                            case 13:
                            case 25:
                                redrawFlag = true;
                                // Types 13 and 25 are centred with state[8] 270; 13 becomes the
                                // escape target and 25 the missile target.
                                enemy.state[8] = 270;
                                enemy.state[9] = -1;
                                if (13 == enemyType) {
                                    PlayerShip.escapeTarget = enemy;
                                    enemy.setAnimation(17);
                                    enemy.posX = worldWidth / 2;
                                    break;
                                }
                                if (25 == enemyType) {
                                    enemy.posX = worldWidth / 2;
                                    enemy.state[6] = 60;
                                    enemy.state[5] = 1;
                                    PlayerShip.missileTarget = enemy;
                                }
                                break;
                            case 16:
                                enemy.state[8] = 0;
                                enemy.state[9] = 0;
                                // Type 16 ends with state[8] 5 and counts as a mine.
                                enemy.state[8] = 5;
                                enemy.state[6] = 60;
                                enemy.state[14] = 1;
                                enemy.setAnimation(frame);
                                if (record) {
                                    GameCanvas.minesTotal++;
                                }
                                break;
                            case 17:
                                enemy.state[8] = 0;
                                enemy.state[6] = 60;
                                enemy.state[14] = 0;
                                if (record) {
                                    GameCanvas.minesTotal++;
                                }
                                break;
                            case 28:
                                // Type 28 is centred with a one-point path 16 pixels from the top;
                                // masking with 0x7fffffff makes the random value non-negative, so
                                // % 2 picks +1 or -1 for state[14] and state[8].
                                enemy.posX = worldWidth / 2;
                                enemy.pathX = new int[1];
                                enemy.pathY = new int[1];
                                enemy.pathX[0] = enemy.posX;
                                enemy.state[6] = 0;
                                enemy.pathY[0] = 16384;
                                enemy.state[10] = 90;
                                enemy.state[9] = GameCanvas.screenHeight / 2;
                                if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                                    enemy.state[14] = 1;
                                } else {
                                    enemy.state[14] = -1;
                                }
                                if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                                    enemy.state[8] = 1;
                                } else {
                                    enemy.state[8] = -1;
                                }
                                enemy.bodyLimb = new Limb(GameCanvas.sprites[42]);
                                enemy.bodyLimb.setAnimation((short) 0);
                                if (record) {
                                    GameCanvas.enemiesTotal++;
                                }
                                break;
                            default:
                                if (enemyType == 0) {
                                    // Type 0 reads a 16-bit angle; its animation is 10 + angle /
                                    // 45, so 200 degrees gives 14, except sets 9 and 10 near
                                    // straight up, which take animation 12.
                                    enemy.state[8] = ByteReader.readUShort(stageBytes, pos);
                                    pos += 2;
                                    int direction = enemy.state[8] / 45;
                                    if (50 == kind && 9 == enemy.spriteSet && enemy.state[8] > 45
                                            && enemy.state[8] < 135) {
                                        enemy.setAnimation(12);
                                    } else if (50 == kind && 10 == enemy.spriteSet && enemy.state[8] >= 68
                                            && enemy.state[8] <= 112) {
                                        enemy.setAnimation(12);
                                    } else {
                                        enemy.setAnimation(direction + 10);
                                    }
                                } else {
                                    enemy.setAnimation(0);
                                }
                                enemy.state[6] = 60;
                                if (record) {
                                    GameCanvas.enemiesTotal++;
                                }
                                break;
                        }
                        addObject(enemy);
                        created[index] = enemy;
                        break;
                    }
                    // only skip the record and note which sprites are needed
                    short enemyType = ByteReader.readUByte(stageBytes, pos);
                    pos++;
                    pos += 2;
                    pos++;
                    pos++;
                    if (55 == kind || 56 == kind) {
                        pos++;
                        pos++;
                        pos += 2;
                    }
                    // Non-path types: type 0 skips a 2-byte angle; types 6, 26 and 27 one byte; 22
                    // and 24 one byte and need set 26; type 12 marks the cannon event and set 15;
                    // type 28 needs set 42.
                    if (enemyType != 14 && enemyType != 1 && enemyType != 20 && enemyType != 18 && enemyType != 5
                            && enemyType != 8 && enemyType != 29 && enemyType != 19) {
                        if (enemyType == 0) {
                            pos += 2;
                        } else if (enemyType == 6) {
                            pos++;
                        } else if (27 != enemyType && 26 != enemyType) {
                            if (enemyType != 22 && 24 != enemyType) {
                                if (12 == enemyType) {
                                    hasCannonEvent = true;
                                    spriteNeeded[15] = 1;
                                    imageSpriteIds[15] = 15;
                                } else if (28 == enemyType) {
                                    spriteNeeded[42] = 1;
                                    imageSpriteIds[42] = 42;
                                }
                            } else {
                                spriteNeeded[26] = 1;
                                imageSpriteIds[26] = 26;
                                pos++;
                            }
                        } else {
                            pos++;
                        }
                    } else {
                        // Path types: 5 and 19 skip the start flag and parent index, 8 and 29 skip
                        // the child count, flag and parent, and more than two children need sets
                        // 25 and 26; then 2 bytes, the waypoint count and 5 bytes per waypoint.
                        if (enemyType == 5 || enemyType == 19) {
                            pos++;
                            pos += 2;
                        }
                        if (enemyType == 8 || 29 == enemyType) {
                            if (ByteReader.readUByte(stageBytes, pos) > 2) {
                                spriteNeeded[25] = 1;
                                imageSpriteIds[25] = 25;
                                spriteNeeded[26] = 1;
                                imageSpriteIds[26] = 26;
                            }
                            if (29 == enemyType) {
                                hasRocketEvent = true;
                            }
                            pos += 2;
                            pos += 2;
                        }
                        pos += 2;
                        short waypointCount = ByteReader.readUByte(stageBytes, pos);
                        pos++;
                        pos += waypointCount * 5;
                    }
                    // Types 29, 8, 19 and 4 need set 22 for their children; 29, 8 and 5 also need
                    // set 21.
                    if (29 == enemyType || 8 == enemyType || 19 == enemyType || 4 == enemyType) {
                        spriteNeeded[22] = 1;
                        imageSpriteIds[22] = 22;
                    }
                    if (29 != enemyType && 8 != enemyType && 5 != enemyType) {
                        break;
                    }
                    spriteNeeded[21] = 1;
                    imageSpriteIds[21] = 21;
                    break;
                }
                case 101:
                case 102:
                case 103:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 116:
                case 120: {
                    // Kinds 101, 108, 109 and 116 are progress markers, counted in both passes and
                    // stored by y in the creating pass; kind 120 needs set 37 and kind 109 set 40.
                    if (kind != 106) {
                        if (116 != kind && 101 != kind && 108 != kind && 109 != kind) {
                            if (kind == 120) {
                                spriteNeeded[37] = 1;
                                imageSpriteIds[37] = 37;
                            }
                        } else if (createActors) {
                            progressMarkY[progressMarkCount] = y << 10;
                            progressMarkCount++;
                        } else {
                            progressMarkCount++;
                        }
                    }
                    if (!createActors && 109 == kind) {
                        spriteNeeded[40] = 1;
                        imageSpriteIds[40] = 40;
                    }
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        int objLayer = -1;
                        if (kind == 120) {
                            objLayer = 50;
                        }
                        // Each of these carries two 16-bit values scaled by 16 into state[1] and
                        // state[2].
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, objLayer, 0);
                        obj.state[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        addObject(obj);
                        // Kinds 101, 103, 107, 109 and 116 start with state[3] at -1.
                        if (101 == kind || 103 == kind || 107 == kind || 109 == kind || 116 == kind) {
                            obj.state[3] = -1;
                        }
                        created[index] = obj;
                        break;
                    }
                    // Skips the two 16-bit values when no actor is built.
                    pos += 4;
                    break;
                }
                case 117: {
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        Actor obj;
                        // Kind 117 becomes PlayerShip.homeTarget; its record has two 16-bit values
                        // and three bytes, 7 in all.
                        PlayerShip.homeTarget = obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.state[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[4] = stageBytes[pos++] & 0xff;
                        obj.state[5] = stageBytes[pos++] & 0xff;
                        obj.state[6] = stageBytes[pos++] & 0xff;
                        addObject(obj);
                        created[index] = obj;
                        break;
                    }
                    pos += 7;
                    // Kind 117 needs set 14; this branch is the one the counting pass takes.
                    spriteNeeded[14] = 1;
                    imageSpriteIds[14] = 14;
                    break;
                }
                case 118: {
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.state[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[4] = ByteReader.readUShort(stageBytes, pos);
                        pos += 2;
                        obj.state[3] = -1;
                        addObject(obj);
                        created[index] = obj;
                        // Kind 118 counts as three enemies and reads three 16-bit values.
                        if (record) {
                            GameCanvas.enemiesTotal += 3;
                        }
                        break;
                    }
                    // Kind 118 needs sets 19 and 43.
                    spriteNeeded[19] = 1;
                    imageSpriteIds[19] = 19;
                    spriteNeeded[43] = 1;
                    imageSpriteIds[43] = 43;
                    pos += 6;
                    break;
                }
                case 119: {
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.state[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[4] = 0;
                        // Kind 119 holds up to 10 children, filled by the linking step with
                        // state[4] as the count.
                        obj.children = new Actor[10];
                        addObject(obj);
                        created[index] = obj;
                        break;
                    }
                    pos += 4;
                    break;
                }
                case 121: {
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        // Kind 121 reads two 16-bit values, a byte and another 16-bit value, 7
                        // bytes in all.
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.state[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.state[3] = -1;
                        obj.state[4] = stageBytes[pos] & 0xff;
                        pos++;
                        obj.state[5] = ByteReader.readUShort(stageBytes, pos);
                        pos += 2;
                        addObject(obj);
                        created[index] = obj;
                        break;
                    }
                    pos += 7;
                    break;
                }
                default: {
                    if (createActors && (!PlayerShip.stateSaved || y << 10 < PlayerShip.pendingBonus)) {
                        // Other kinds are plain actors with a sprite set and a start frame.
                        Actor obj = new Actor(kind, x << 10, y << 10, spriteId, layer);
                        obj.setAnimation(frame);
                        addObject(obj);
                        created[index] = obj;
                    }
                    break;
                }
            }
        }
        if (createActors) {
            // In the creating pass a path table follows the objects: a count byte, then per path a
            // kind, start tile centre, end (tiles times 16), two 16-bit counts, three bytes, the
            // points and the segments.
            Actor.stageCounts = new short[stageBytes[pos++]];
            Actor.stageTargets = new short[Actor.stageCounts.length];
            Actor.eventX = new int[Actor.stageCounts.length][];
            Actor.eventY = new int[Actor.stageCounts.length][];
            Actor.stageEvents = new int[Actor.stageCounts.length][][];
            for (int path = 0; path < Actor.stageCounts.length; path++) {
                short pathKind = (short) (stageBytes[pos++] & 0xff);
                short startX = (short) ((ByteReader.readUShort(stageBytes, pos) << 4) + 8);
                pos += 2;
                short startY = (short) ((ByteReader.readUShort(stageBytes, pos) << 4) + 8);
                pos += 2;
                int endX = ByteReader.readUShort(stageBytes, pos) << 4;
                pos += 2;
                int endY = ByteReader.readUShort(stageBytes, pos) << 4;
                pos += 2;
                Actor.stageCounts[path] = ByteReader.readShort(stageBytes, pos);
                pos += 2;
                Actor.stageTargets[path] = ByteReader.readShort(stageBytes, pos);
                pos += 2;
                // Each path gets an actor of variant 10 carrying its end point, index and three
                // settings.
                Actor obj = new Actor(pathKind, startX << 10, startY << 10, -1, -1, 10);
                obj.state[1] = endX;
                obj.state[2] = endY;
                obj.state[3] = path;
                obj.state[4] = ByteReader.readUByte(stageBytes, pos);
                pos++;
                obj.state[5] = ByteReader.readUByte(stageBytes, pos);
                pos++;
                obj.state[6] = ByteReader.readUByte(stageBytes, pos);
                pos++;
                addObject(obj);
                int pointCount = stageBytes[pos++] & 0xff;
                Actor.eventX[path] = new int[pointCount];
                Actor.eventY[path] = new int[pointCount];
                for (int p = 0; p < pointCount; p++) {
                    Actor.eventX[path][p] = ByteReader.readShort(stageBytes, pos) << 10;
                    pos += 2;
                    Actor.eventY[path][p] = ByteReader.readShort(stageBytes, pos) << 10;
                    // Each point takes 5 bytes, so one byte after y is skipped.
                    pos += 3;
                }
                // Segments hold a type byte and a 16-bit value; type 10 adds two more 16-bit
                // values and sets redrawFlag.
                int segmentCount = stageBytes[pos++] & 0xff;
                Actor.stageEvents[path] = new int[segmentCount][6];
                for (int s = 0; s < segmentCount; s++) {
                    int[] segment = Actor.stageEvents[path][s];
                    segment[0] = ByteReader.readUByte(stageBytes, pos);
                    pos++;
                    segment[1] = ByteReader.readShort(stageBytes, pos);
                    pos += 2;
                    switch (segment[0]) {
                        case 10:
                            segment[2] = ByteReader.readShort(stageBytes, pos);
                            pos += 2;
                            segment[3] = ByteReader.readShort(stageBytes, pos);
                            pos += 2;
                            redrawFlag = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (createActors) {
            // attach grouped enemies to the objects that own them
            int linkedCount = 0;
            for (int index = 0; index < count; index++) {
                Actor obj;
                if ((obj = created[index]) != null) {
                    if (55 != obj.kind && 56 != obj.kind) {
                        // Path enemies of types 5, 8, 29 and 19 with a parent index above 0 join a
                        // kind-119 parent as its next child with state[4] 2, or are placed beside
                        // a type-29 parent.
                        if (50 == obj.kind && (5 == obj.state[1] || 8 == obj.state[1]
                                || 29 == obj.state[1] || 19 == obj.state[1]) && obj.state[14] > 0) {
                            Actor parent = created[obj.state[14]];
                            if (119 == parent.kind) {
                                parent.children[parent.state[4]] = obj;
                                parent.state[4]++;
                                obj.state[4] = 2;
                            } else if (50 == parent.kind && 29 == parent.state[1]) {
                                if (1 == ++linkedCount) {
                                    // The first linked child sits 64 pixels (65536) left of the
                                    // centre, later ones 64 pixels right; the path starts 192
                                    // pixels above the top (-196608).
                                    obj.posX = worldWidth / 2 - 65536;
                                } else {
                                    obj.posX = worldWidth / 2 + 65536;
                                }
                                obj.posY = parent.posY + (GameCanvas.sprites[12].frameHeight(3, 0)
                                        - GameCanvas.sprites[23].frameHeight(12, 0) << 10);
                                obj.pathX[0] = obj.posX;
                                obj.pathY[0] = -196608;
                                obj.state[5] = 1024;
                            }
                        }
                    } else {
                        // Kinds 55 and 56 are appended to the children of the record at index
                        // state[17], with the parent's state[4] as the count.
                        Actor parent = created[obj.state[17]];
                        parent.children[parent.state[4]] = obj;
                        parent.state[4]++;
                    }
                }
            }
            return;
        }
        // The counting pass sizes progressMarkY for the creating pass, so it must run first.
        progressMarkY = new int[progressMarkCount];
    }

    static void releaseStage() {
        // Drops the stage lists and all actor references; tick and paint code must not run again
        // before resetStage and loadStageInfo rebuild them.
        GameCanvas.particles = null;
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        objects = null;
        Actor.hudSprite = null;
        Actor.primaryShip = null;
        Actor.secondaryShip = null;
        Actor.shipTurret = null;
        Actor.focusTarget = null;
        Actor.player = null;
        playerShadow = null;
        player = null;
        bonusCount = 0;
        PlayerShip.beamAvailable = 0;
        bonusObjects = null;
        shieldCount = 0;
        shieldObjects = null;
        rocketCount = 0;
        rocketObjects = null;
        spareObjects = null;
        missileCount = 0;
        gunCount = 0;
        cannonCount = 0;
        bombCount = 0;
        laserCount = 0;
        missileObjects = null;
        PlayerShip.enemyBeamTarget = null;
        PlayerShip.homeTarget = null;
        PlayerShip.escapeTarget = null;
        PlayerShip.missileTarget = null;
        pendingCount = 0;
        activeSlots = null;
        Enemy.projectileActive = null;
        Enemy.projectileX = null;
        Enemy.projectileHitsWalls = null;
        Enemy.projectileY = null;
        Enemy.projectileVelX = null;
        Enemy.projectileVelY = null;
        PlayerShip.trailActive = null;
        PlayerShip.trailX = null;
        PlayerShip.trailY = null;
        PlayerShip.shotActive = null;
        PlayerShip.shotX = null;
        PlayerShip.shotY = null;
        System.gc();
    }

    static void unloadStage() {
        // Stops all audio, calls Sound.playSound for five ids and resets the two audio flags from
        // soundMode: 1 or 3 sets the first, 2 or 3 the second.
        Sound.stopAllAudio();
        Sound.playSound(32769);
        Sound.playSound(32773);
        Sound.playSound(8206);
        Sound.playSound(8209);
        Sound.playSound(8216);
        Sound.setAudioFlagsDefault(GameScreens.soundMode == 1 || GameScreens.soundMode == 3,
                GameScreens.soundMode == 2 || GameScreens.soundMode == 3);
        tileIndices = null;
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                frameImages[i] = null;
            }
            frameImages = null;
        }
        stageBytes = null;
        releaseStage();
        // Sprite sets the stage marked as needed are dropped, then a fixed list of sets shared by
        // all stages.
        for (int j = 0; j < 60; j++) {
            if (spriteNeeded[j] == 1 && GameCanvas.sprites[j] != null) {
                GameCanvas.sprites[j].bank = null;
                GameCanvas.sprites[j] = null;
            }
        }
        GameCanvas.sprites[8] = null;
        GameCanvas.sprites[36] = null;
        GameCanvas.sprites[35] = null;
        GameCanvas.sprites[17] = null;
        GameCanvas.sprites[18] = null;
        GameCanvas.sprites[32] = null;
        GameCanvas.sprites[33] = null;
        GameCanvas.sprites[34] = null;
        GameCanvas.sprites[38] = null;
        GameCanvas.sprites[56] = null;
        GameCanvas.sprites[57] = null;
        GameCanvas.sprites[59] = null;
        GameCanvas.sprites[39] = null;
        GameCanvas.sprites[46] = null;
        GameCanvas.sprites[28] = null;
        GameCanvas.sprites[46] = null;
        GameCanvas.sprites[27] = null;
        GameCanvas.sprites[29] = null;
        GameCanvas.sprites[31] = null;
        GameCanvas.sprites[47] = null;
        System.gc();
    }

    static void loadAircraftParams() {
        // Seven aircraft resources: a star byte, then for each of 3 levels six stat bytes and a
        // 4-byte price.
        jetStarsNeeded = new short[7];
        jetStats = new short[7][3][6];
        jetPrices = new int[7][3];
        ResourceLoader.open("p", Sound.aircraftChunkStarts);
        for (int i = 0; i < 7; ++i) {
            int offset = 0;
            byte[] data = ResourceLoader.read(i);
            jetStarsNeeded[i] = ByteReader.readUByte(data, offset);
            ++offset;
            for (int j = 0; j < 3; ++j) {
                for (int k = 0; k < 6; ++k) {
                    jetStats[i][j][k] = ByteReader.readUByte(data, offset);
                    ++offset;
                }
                jetPrices[i][j] = ByteReader.readInt(data, offset);
                offset += 4;
                // The first jet at level 0 seeds every minimum and maximum; the speed sum adds
                // stats 0, 1 and 2.
                if ((i == 0 && j == 0) || minSpeedSum > jetStats[i][j][0] + jetStats[i][j][1] + jetStats[i][j][2]) {
                    minSpeedSum = jetStats[i][j][0] + jetStats[i][j][1] + jetStats[i][j][2];
                }
                if ((i == 0 && j == 0) || minArmour > jetStats[i][j][3]) {
                    minArmour = jetStats[i][j][3];
                }
                if ((i == 0 && j == 0) || minFireRate > jetStats[i][j][4]) {
                    minFireRate = jetStats[i][j][4];
                }
                if ((i == 0 && j == 0) || minAltFireRate > jetStats[i][j][5]) {
                    minAltFireRate = jetStats[i][j][5];
                }
                if ((i == 0 && j == 0) || maxSpeedSum < jetStats[i][j][0] + jetStats[i][j][1] + jetStats[i][j][2]) {
                    maxSpeedSum = jetStats[i][j][0] + jetStats[i][j][1] + jetStats[i][j][2];
                }
                if ((i == 0 && j == 0) || maxArmour < jetStats[i][j][3]) {
                    maxArmour = jetStats[i][j][3];
                }
                if ((i == 0 && j == 0) || maxFireRate < jetStats[i][j][4]) {
                    maxFireRate = jetStats[i][j][4];
                }
                if ((i == 0 && j == 0) || maxAltFireRate < jetStats[i][j][5]) {
                    maxAltFireRate = jetStats[i][j][5];
                }
            }
        }
        ResourceLoader.close();
    }

    static void setCameraPosition(int cameraX, int cameraY) {
        // Clamps into 0 to the maximum on each axis, then clears the 10 fraction bits, e.g. 5000
        // becomes 4096.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        Stage.cameraX = cameraX;
        Stage.cameraY = cameraY;
        Stage.cameraX &= ~0x3ff;
        Stage.cameraY &= ~0x3ff;
    }

    static void stopStageMusic() {
        // Stops the same track playStageMusic would pick; skipped during a transition or when
        // pauseTimer is 1.
        if (!transitionActive && 1 != pauseTimer) {
            if (inputUpActive) {
                Sound.stopSound(32768);
                return;
            }
            if (inputDownActive) {
                Sound.stopSound(32775);
                return;
            }
            // Stages 0, 3 and 7 share one track, as do 1, 5 and 8, and 2, 6 and 9; stage 4 has its
            // own.
            switch (stageIndex) {
                case 0:
                    Sound.stopSound(32770);
                    return;
                case 1:
                    Sound.stopSound(32771);
                    return;
                case 2:
                    Sound.stopSound(32772);
                    return;
                case 3:
                    Sound.stopSound(32770);
                    return;
                case 4:
                    Sound.stopSound(32774);
                    return;
                case 5:
                    Sound.stopSound(32771);
                    return;
                case 6:
                    Sound.stopSound(32772);
                    return;
                case 7:
                    Sound.stopSound(32770);
                    return;
                case 8:
                    Sound.stopSound(32771);
                    return;
                case 9:
                    Sound.stopSound(32772);
                    break;
                default:
                    break;
            }
        }
    }

    static void stopMusic() {
        // Only in sound mode 1; stops the first of the two fixed tracks that is playing, or else
        // the stage track.
        if (GameScreens.soundMode == 1) {
            if (Sound.isSoundPlaying(32777)) {
                Sound.stopSound(32777);
            } else if (Sound.isSoundPlaying(32776)) {
                Sound.stopSound(32776);
            } else {
                stopStageMusic();
            }
        }
    }

    static void stopEffect() {
        // Only in sound mode 2; stops the first listed effect that is playing, at most one per
        // call.
        if (GameScreens.soundMode == 2) {
            if (Sound.isSoundPlaying(8202)) {
                Sound.stopSound(8202);
            } else if (Sound.isSoundPlaying(8204)) {
                Sound.stopSound(8204);
            } else if (Sound.isSoundPlaying(8205)) {
                Sound.stopSound(8205);
            } else if (Sound.isSoundPlaying(8207)) {
                Sound.stopSound(8207);
            } else if (Sound.isSoundPlaying(8208)) {
                Sound.stopSound(8208);
            } else if (Sound.isSoundPlaying(8210)) {
                Sound.stopSound(8210);
            } else if (Sound.isSoundPlaying(8211)) {
                Sound.stopSound(8211);
            } else if (Sound.isSoundPlaying(8212)) {
                Sound.stopSound(8212);
            } else if (Sound.isSoundPlaying(8213)) {
                Sound.stopSound(8213);
            } else if (Sound.isSoundPlaying(8214)) {
                Sound.stopSound(8214);
            } else if (Sound.isSoundPlaying(8215)) {
                Sound.stopSound(8215);
            } else if (Sound.isSoundPlaying(8217)) {
                Sound.stopSound(8217);
            } else if (Sound.isSoundPlaying(8218)) {
                Sound.stopSound(8218);
            } else if (Sound.isSoundPlaying(8219)) {
                Sound.stopSound(8219);
            }
        }
    }

    static void stopMusicAndEffect() {
        stopMusic();
        stopEffect();
    }

    static void prepareStageSounds() {
        // Calls Sound.playSound for each id of the stage's list; stages 0 to 3 and 5 to 8 share
        // one list apart from the track, stage 4 uses a shorter list and stage 9 drops 8219 and
        // adds 32775.
        switch (stageIndex) {
            case 0: {
                Sound.playSound(32768);
                Sound.playSound(32770);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 1: {
                Sound.playSound(32768);
                Sound.playSound(32771);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 2: {
                Sound.playSound(32768);
                Sound.playSound(32772);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 3: {
                Sound.playSound(32768);
                Sound.playSound(32770);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 4: {
                Sound.playSound(32774);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8208);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                break;
            }
            case 5: {
                Sound.playSound(32768);
                Sound.playSound(32771);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 6: {
                Sound.playSound(32768);
                Sound.playSound(32772);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 7: {
                Sound.playSound(32768);
                Sound.playSound(32770);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 8: {
                Sound.playSound(32768);
                Sound.playSound(32771);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                Sound.playSound(8219);
                break;
            }
            case 9: {
                Sound.playSound(32772);
                Sound.playSound(32775);
                Sound.playSound(32776);
                Sound.playSound(32777);
                Sound.playSound(8202);
                Sound.playSound(8203);
                Sound.playSound(8204);
                Sound.playSound(8205);
                Sound.playSound(8207);
                Sound.playSound(8210);
                Sound.playSound(8211);
                Sound.playSound(8212);
                Sound.playSound(8213);
                Sound.playSound(8214);
                Sound.playSound(8215);
                Sound.playSound(8217);
                Sound.playSound(8218);
                break;
            }
            default:
                break;
        }
    }

    static void playStageMusic() {
        // Queues the stage track with -1 as the second argument, using the same choice as
        // stopStageMusic.
        if (!transitionActive && 1 != pauseTimer) {
            if (inputUpActive) {
                Sound.queueSound(32768, -1);
                return;
            }
            if (inputDownActive) {
                Sound.queueSound(32775, -1);
                return;
            }
            switch (stageIndex) {
                case 0:
                    Sound.queueSound(32770, -1);
                    return;
                case 1:
                    Sound.queueSound(32771, -1);
                    return;
                case 2:
                    Sound.queueSound(32772, -1);
                    return;
                case 3:
                    Sound.queueSound(32770, -1);
                    return;
                case 4:
                    Sound.queueSound(32774, -1);
                    return;
                case 5:
                    Sound.queueSound(32771, -1);
                    return;
                case 6:
                    Sound.queueSound(32772, -1);
                    return;
                case 7:
                    Sound.queueSound(32770, -1);
                    return;
                case 8:
                    Sound.queueSound(32771, -1);
                    return;
                case 9:
                    Sound.queueSound(32772, -1);
                    break;
                default:
                    break;
            }
        }
    }

    private static void smoothCamera(int targetX, int targetY) {
        // Clamps the target, moves three quarters of the way to it ((4c + 12t) >> 4, e.g. from 0
        // toward 4096 gives 3072), adds the shake and snaps to whole pixels; callers that pass the
        // current camera get the shake only.
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > maxCameraX) {
            targetX = maxCameraX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > maxCameraY) {
            targetY = maxCameraY;
        }
        cameraX = 4 * cameraX + targetX * 12 >> 4;
        cameraY = 4 * cameraY + targetY * 12 >> 4;
        cameraX += cameraShakeX;
        cameraY += cameraShakeY;
        // The shake flips sign and halves each tick: 8192 then -4096 then 2048.
        cameraShakeX = -(2 * cameraShakeX) >> 2;
        cameraShakeY = -(2 * cameraShakeY) >> 2;
        cameraX &= ~0x3ff;
        cameraY &= ~0x3ff;
    }

    static void updateStageTick() {
        // Runs one play tick: end-of-stage steps, then the branch for gameMode, then sprites;
        // prevY is recorded after all movement.
        worldScrolled = false;
        scrollAccumY = cameraY;
        // pauseTimer 2 shows the end mission: 152 in boss stages, 198 in stage 4 below 5000
        // points, otherwise 168 + stageIndex - 1, e.g. 170 for stage 3, with second argument 0 for
        // stages 1, 4 and 5.
        if (pauseTimer == 2) {
            if (!bossStage) {
                if (stageIndex != 1 && stageIndex != 4 && stageIndex != 5) {
                    GameCanvas.enterMission(168 + (stageIndex - 1), 1, 0);
                    stopMusic();
                    stopEffect();
                    Sound.queueSound(8212, 1);
                    Sound.queueSound(32776, 1);
                } else if (stageIndex == 4 && 5000 > PlayerShip.score) {
                    GameCanvas.enterMission(198, 1, 0);
                    stopMusic();
                    stopEffect();
                    Sound.queueSound(32777, 1);
                } else {
                    GameCanvas.enterMission(168 + (stageIndex - 1), 0, 0);
                    stopMusic();
                    stopEffect();
                    Sound.queueSound(8212, 1);
                    Sound.queueSound(32776, 1);
                }
            } else {
                GameCanvas.enterMission(152, 1, 0);
                stopMusic();
                stopEffect();
                Sound.queueSound(8212, 1);
                Sound.queueSound(32776, 1);
            }
        } else if (pauseTimer == 1) {
            pauseTimer = 0;
            if (stageIndex != 4 && stageIndex != 9) {
                transitionActive = true;
                PlayerShip.retreating = true;
                PlayerShip.autoDelay = -1;
                PlayerShip.startLevel = 0;
                PlayerShip.autoTargetX = player.posX;
                PlayerShip.autoTargetY = -65536;
                levelStarting = true;
                PlayerShip.dismissWingmen();
            } else if (stageIndex == 4 && 5000 > PlayerShip.score) {
                GameCanvas.setScreen(85);
            } else {
                advanceLevel();
            }
            return;
        }
        if (pauseTimer > 0) {
            pauseTimer--;
        }
        // Starting the end: pauseTimer 40 runs down to 2 for the message, and stage 9 uses 2 to
        // show it on the next tick.
        if (menuVisible && pauseTimer <= 0) {
            if (stageIndex == 9) {
                pauseTimer = 2;
            } else {
                pauseTimer = 40;
            }
            PlayerShip.dismissWingmen();
            menuVisible = false;
        }
        frameCounter++;
        switch (gameMode) {
            case 0:
            case 5:
                // fleeing is true only for the tick after a cutscene flag is consumed.
                Actor.fleeing = false;
                if (Actor.cutscene) {
                    Actor.cutscene = false;
                    Actor.fleeing = true;
                }
                // During the retreat x snaps to the target once within 8 pixels (8192).
                if (PlayerShip.retreating && PlayerShip.autoTargetX - 8192 <= player.posX
                        && PlayerShip.autoTargetX + 8192 >= player.posX) {
                    Actor.player.posX = PlayerShip.autoTargetX;
                }
                if (PlayerShip.retreating && PlayerShip.autoTargetY - 8192 <= cameraTarget
                        && PlayerShip.autoTargetY + 8192 >= cameraTarget) {
                    // The player y moves by the same amount as cameraTarget so it keeps its place
                    // on screen.
                    player.posY += -cameraTarget + PlayerShip.autoTargetY;
                    cameraTarget = PlayerShip.autoTargetY;
                }
                if (PlayerShip.retreating && PlayerShip.autoTargetX - 8192 <= player.posX
                        && PlayerShip.autoTargetX + 8192 >= player.posX && 4 == PlayerShip.startLevel
                        && PlayerShip.facingRight && 2 != PlayerShip.mode) {
                    Actor.modeSwitchPending = true;
                    if (PlayerShip.facingRight) {
                        Sound.queueSound(8214, 1);
                    } else {
                        Sound.queueSound(8215, 1);
                    }
                }
                // The retreat ends with both x and cameraTarget within 8 pixels and the
                // start-level condition met: level 0 at once, 3 when the beam target reaches mid
                // screen, 4 when the escape target is in view and above the bottom 336 pixels
                // (344064), 6 when the missile target is placed.
                if (PlayerShip.retreating && PlayerShip.autoTargetX - 8192 <= player.posX
                        && PlayerShip.autoTargetX + 8192 >= player.posX && PlayerShip.autoTargetY - 8192 <= cameraTarget
                        && PlayerShip.autoTargetY + 8192 >= cameraTarget
                        && (PlayerShip.startLevel == 0
                        || 3 == PlayerShip.startLevel && PlayerShip.enemyBeamTarget != null
                        && PlayerShip.enemyBeamTarget.posY >= cameraY + (GameCanvas.screenHeight / 2 - 8 << 10)
                        || 4 == PlayerShip.startLevel && PlayerShip.escapeTarget != null
                        && PlayerShip.escapeTarget.isInView() && PlayerShip.escapeTarget.posY < worldHeight - 344064
                        || 6 == PlayerShip.startLevel && PlayerShip.missileTarget != null
                        && (PlayerShip.missileTarget.posY - cameraY >= GameCanvas.screenHeight / 2 << 10
                        || cameraY - 1024 <= PlayerShip.missileTarget.posY + 131072 - (GameCanvas.screenHeight << 10)
                        + (GameCanvas.sprites[40].frameHeight(0, 0) << 10) / 2))) {
                    PlayerShip.retreating = false;
                    if (-1 != PlayerShip.autoDelay) {
                        GameCanvas.enterMission(PlayerShip.autoDelay, 1, 0);
                    }
                    // The mode switches to startLevel; level 6 also swaps the player to sprite set
                    // 40 with heading 90 and locks it.
                    switch (gameMode = PlayerShip.startLevel) {
                        case 4:
                            GameCanvas.enterMission(162, 1, 0);
                            break;
                        case 6:
                            GameCanvas.enterMission(163, 1, 0);
                            PlayerShip.locked = true;
                            Actor.player.spriteSet = 40;
                            Actor.player.setAnimation(0);
                            Actor.player.frameTick = 0;
                            Actor.player.animDone = false;
                            Actor.player.frameIndex = 0;
                            PlayerShip.heading = 90;
                            break;
                        default:
                            break;
                    }
                }
                if (scrollPending) {
                    // Only the player and kinds 30 and 60 follow this jump, together with their
                    // paths.
                    scrollWorld(scrollTarget, scrollStep, false);
                }
                if (countdownActive) {
                    // At 0 a positive lives count shows mission 247; at -1 it ends the stage or
                    // marks the camera-target pair with state 3; while waitForBoss the count goes
                    // on until the home target is gone or above the view by the height of set 14.
                    if (--spawnTimer <= 0) {
                        if (spawnTimer == 0) {
                            if (lives > 0) {
                                GameCanvas.enterMission(247, 1, 0);
                                stopMusic();
                                stopEffect();
                                Sound.queueSound(32777, 1);
                            }
                        } else {
                            if (spawnTimer == -1) {
                                if (lives > 0) {
                                    stopMusic();
                                    stopEffect();
                                    GameCanvas.setScreen(85);
                                    countdownActive = false;
                                } else {
                                    Actor.cameraTarget.state[1] = 3;
                                    Actor.cameraTarget.target.state[1] = 3;
                                    if (!waitForBoss) {
                                        countdownActive = false;
                                    }
                                }
                            }
                            if (waitForBoss && (PlayerShip.homeTarget == null
                                    || PlayerShip.homeTarget.posY < cameraY - (GameCanvas.sprites[14].heights[0] << 10))) {
                                menuVisible = true;
                                countdownActive = false;
                            }
                        }
                    }
                } else {
                    // The view wraps by scrollRows rows whenever the camera reaches the top of the
                    // map.
                    scrollWorld(0, scrollRows, true);
                }
                // A player more than 48 pixels (49152) above the view finishes the stage.
                if (player.posY - cameraY < -49152) {
                    advanceLevel();
                }
                // Every fourth tick of a shake the camera kicks by 4 pixels per shake unit (16384
                // * s >> 2).
                if (Actor.shakeTicks-- > 0 && (Actor.shakeTicks & 3) == 1) {
                    cameraShakeX = 16384 * Actor.shakeX >> 2;
                    cameraShakeY = 16384 * Actor.shakeY >> 2;
                }
                // A scripted camera pans for panTicks, then either frames the focus actor at
                // focusX and focusY percent of the screen (50 on a 240 screen puts it 120 pixels
                // in) or keeps its position with shake only.
                if (Actor.currentStage >= 0 && !scrollPending) {
                    if (Actor.panTicks-- > 0) {
                        setCameraPosition(cameraX + Actor.panStepX, cameraY + Actor.panStepY);
                    }
                    if (Actor.hasFocusTarget) {
                        setCameraPosition(Actor.focusTarget.posX - (GameCanvas.screenWidth * Actor.focusX / 100 << 10),
                                Actor.focusTarget.posY - (GameCanvas.screenHeight * Actor.focusY / 100 << 10));
                    } else {
                        smoothCamera(cameraX, cameraY);
                    }
                } else if (!levelStarting && (player.flags & 0x200) == 0
                        && (!PlayerShip.retreating || 6 != PlayerShip.startLevel
                        || cameraY - 1024 >= PlayerShip.missileTarget.posY + 131072 - (GameCanvas.screenHeight << 10))
                        && (!PlayerShip.retreating || 4 != PlayerShip.startLevel
                        || Actor.player.posY >= worldHeight - 294912)) {
                    player.posY -= 1024;
                }
                if ((player.flags & 0x200) == 0) {
                    clampPlayer();
                }
                // The camera is placed before the objects update so they use this tick's view.
                updatePlayerCamera();
                updateTileCamera();
                updateObjects();
                GameCanvas.updateParticles();
                // In boss stages, once the camera timers balance during the end, visible group
                // enemies are killed, a cooldown of 1 is cleared, and with no kind-100 object left
                // the kind-106 gate gets state[4] 1.
                if (bossStage && (levelStarting && cameraTimerLeft - cameraTimerRight <= 0 && !transitionActive)) {
                    levelStarting = false;
                    cameraTimer = 153;
                    cameraTimerLeft = 0;
                    cameraTimerRight = 0;
                    for (int i = 0; i < objectCount; i++) {
                        if (objects[i] != null && objects[i] != player
                                && (objects[i].kind == 56 || objects[i].kind == 55) && objects[i].isInView()) {
                            ((Enemy) objects[i]).state[0] = 0;
                            ((Enemy) objects[i]).dead = true;
                            ((Enemy) objects[i]).state[15] = 0;
                        }
                    }
                    if (1 == cooldown) {
                        cooldown = 0;
                    }
                    int markerCount = 0;
                    Actor gate = null;
                    for (int i = 0; i < objectCount; i++) {
                        Actor obj;
                        if ((obj = objects[i]) != null && 100 == obj.kind) {
                            markerCount++;
                        }
                        if (obj != null && 106 == obj.kind) {
                            gate = obj;
                        }
                    }
                    if (markerCount == 0) {
                        gate.state[4] = 1;
                    }
                }
                break;
            case 1:
                updateTitleMove();
                updateObjects();
                // Mode 1 ends with the menu when beamAvailable reaches 0 or frameCounter equals
                // frameLimit.
                if (PlayerShip.beamAvailable != 0 && frameCounter != frameLimit) {
                    break;
                }
                menuVisible = true;
                break;
            case 3:
                scrollWorld(0, scrollRows, true);
                // Mode 3 climbs one pixel per tick and keeps the player on screen.
                player.posY -= 1024;
                clampPlayer();
                updatePlayerShootBoss();
                updateTileCamera();
                updateObjects();
                break;
            case 4:
                scrollWorld(0, scrollRows, true);
                updatePlayerFollow();
                updateTileCamera();
                updateObjects();
                GameCanvas.updateParticles();
                break;
            case 6:
                scrollWorld(0, scrollRows, true);
                updateBossPlayer();
                updateTileCamera();
                updateObjects();
                GameCanvas.updateParticles();
                break;
            default:
                break;
        }
        GameCanvas.updateSprites();
        PlayerShip.prevY = Actor.player.posY;
    }

    static void clampPlayer() {
        // Sideways speed grows by one pixel per tick up to cruiseSpeed while state[0] is nonzero,
        // and shrinks by one pixel down to 0 on frames 4, 5, 15 and 16; state[0] gives the
        // direction.
        if (0 != player.state[0]) {
            if (4 != player.frame && 5 != player.frame && 15 != player.frame && 16 != player.frame) {
                PlayerShip.accel += 1024;
                if (PlayerShip.cruiseSpeed < PlayerShip.accel) {
                    PlayerShip.accel = PlayerShip.cruiseSpeed;
                }
            } else if ((PlayerShip.accel -= 1024) < 0) {
                PlayerShip.accel = 0;
            }
        }
        player.posX += player.state[0] * PlayerShip.accel;
        // The player stays half its width plus 2 pixels inside each screen side: width 40 gives a
        // 22-pixel margin.
        if (player.posX < cameraX + (GameCanvas.sprites[player.spriteSet].widths[0] << 10) / 2 + 2048) {
            player.posX = cameraX + (GameCanvas.sprites[player.spriteSet].widths[0] << 10) / 2 + 2048;
        }
        if (player.posX > cameraX + (GameCanvas.screenWidth << 10)
                - (GameCanvas.sprites[player.spriteSet].widths[0] << 10) / 2 - 2048) {
            player.posX = cameraX + (GameCanvas.screenWidth << 10)
                    - (GameCanvas.sprites[player.spriteSet].widths[0] << 10) / 2 - 2048;
        }
    }

    private static void updateBossPlayer() {
        // Centres the camera on the missile target but shifts it so the player's far edge stays on
        // screen: anchor 500, edge 700 and a 240-pixel screen give camera 460, so the edge lands
        // on the right border.
        int anchorX = PlayerShip.missileTarget.posX;
        int anchorY = PlayerShip.missileTarget.posY;
        int edgeX = anchorX;
        int edgeY = anchorY;
        if (Actor.player.posX > anchorX) {
            edgeX = Actor.player.posX + (GameCanvas.sprites[Actor.player.spriteSet]
                    .frameWidth(Actor.player.frame, Actor.player.frameIndex) << 10) / 2;
        } else if (Actor.player.posX < anchorX) {
            edgeX = Actor.player.posX - (GameCanvas.sprites[Actor.player.spriteSet]
                    .frameWidth(Actor.player.frame, Actor.player.frameIndex) << 10) / 2;
        }
        if (Actor.player.posY > anchorY) {
            edgeY = Actor.player.posY + (GameCanvas.sprites[Actor.player.spriteSet]
                    .frameHeight(Actor.player.frame, Actor.player.frameIndex) << 10) / 2;
        } else if (Actor.player.posY < anchorY) {
            edgeY = Actor.player.posY - (GameCanvas.sprites[Actor.player.spriteSet]
                    .frameHeight(Actor.player.frame, Actor.player.frameIndex) << 10) / 2;
        }
        setCameraPosition(anchorX - ((GameCanvas.screenWidth << 10) / 2 - (0 >= edgeX - anchorX - (GameCanvas.screenWidth << 10) / 2
                ? 0 : edgeX - anchorX - (GameCanvas.screenWidth << 10) / 2) >= anchorX - edgeX
                ? (GameCanvas.screenWidth << 10) / 2 - (0 >= edgeX - anchorX - (GameCanvas.screenWidth << 10) / 2
                ? 0 : edgeX - anchorX - (GameCanvas.screenWidth << 10) / 2) : anchorX - edgeX),
                anchorY - ((GameCanvas.screenHeight << 10) / 2 - (0 >= edgeY - anchorY - (GameCanvas.screenHeight << 10) / 2
                ? 0 : edgeY - anchorY - (GameCanvas.screenHeight << 10) / 2) >= anchorY - edgeY
                ? (GameCanvas.screenHeight << 10) / 2 - (0 >= edgeY - anchorY - (GameCanvas.screenHeight << 10) / 2
                ? 0 : edgeY - anchorY - (GameCanvas.screenHeight << 10) / 2) : anchorY - edgeY));
        smoothCamera(cameraX, cameraY);
    }

    private static void updatePlayerFollow() {
        // The camera keeps the player centred sideways and cameraTarget from the top; the later
        // smoothCamera adds only shake.
        setCameraPosition(Actor.player.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
        smoothCamera(cameraX, cameraY);
    }

    private static void updatePlayerShootBoss() {
        setCameraPosition(player.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
        smoothCamera(cameraX, cameraY);
    }

    private static void updatePlayerStatic() {
        // Same placement without smoothing, so no shake applies.
        setCameraPosition(player.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
    }

    private static void updateTitleMove() {
        // stepX = sinDeg(heading) * 5120 / 1000; a fraction above half a pixel rounds up, e.g.
        // 3620 becomes 4132, and the move is then cut to whole pixels, 4096.
        int stepX = GameCanvas.sinDeg(PlayerShip.heading) * 5120 / 1000;
        int stepY = GameCanvas.cosDeg(PlayerShip.heading) * 5120 / 1000;
        if (stepX % 1024 > 512) {
            stepX += 512;
        }
        if (stepY % 1024 > 512) {
            stepY += 512;
        }
        int moveX = stepX >> 10 << 10;
        int moveY = stepY >> 10 << 10;
        // The player is kept inside the world by 320 pixels plus half the frame 6 height plus that
        // full height as radius on every side; y moves up for a positive cosine.
        int radius = GameCanvas.sprites[39].heights[6] << 10;
        if (player.posX + moveX - radius < 320 + GameCanvas.sprites[39].heights[6] / 2 << 10) {
            player.posX = (320 + GameCanvas.sprites[39].heights[6] / 2 << 10) + radius;
        } else if (player.posX + moveX + radius > worldWidth - (320 + GameCanvas.sprites[39].heights[6] / 2 << 10)) {
            player.posX = worldWidth - (320 + GameCanvas.sprites[39].heights[6] / 2 << 10) - radius;
        } else {
            player.posX += moveX;
        }
        if (player.posY - moveY - radius < 320 + GameCanvas.sprites[39].heights[6] / 2 << 10) {
            player.posY = (320 + GameCanvas.sprites[39].heights[6] / 2 << 10) + radius;
        } else if (player.posY - moveY + radius > worldHeight - (320 + GameCanvas.sprites[39].heights[6] / 2 << 10)) {
            player.posY = worldHeight - (320 + GameCanvas.sprites[39].heights[6] / 2 << 10) - radius;
        } else {
            player.posY -= moveY;
        }
        updatePlayerStatic();
        updateTileCamera();
    }

    private static void updatePlayerCamera() {
        int playerX;
        // Both calls use the same target, so the camera sits on it and smoothCamera adds the
        // shake.
        setCameraPosition((playerX = player.posX) - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
        smoothCamera(playerX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
    }

    private static void scrollWorld(int limit, int rows, boolean moveAll) {
        // When the camera reaches the limit, everything shifts down by rows * 16 pixels, e.g. 10
        // rows give 160 pixels (163840), so the view starts again lower in the map.
        if (cameraY <= limit) {
            worldScrolled = true;
            int shift = rows << 4 << 10;
            cameraY += shift;
            scrollAccumY += shift;
            // Ring buffers are walked from tail to head, modulo their sizes 54 and 70.
            for (int i = PlayerShip.trailTail; i != PlayerShip.trailHead; i = (i + 1) % 54) {
                PlayerShip.trailY[i] += shift;
            }
            for (int i = PlayerShip.shotTail; i != PlayerShip.shotHead; i = (i + 1) % 54) {
                PlayerShip.shotY[i] += shift;
            }
            for (int i = Enemy.projectileTail; i != Enemy.projectileHead; i = (i + 1) % 70) {
                Enemy.projectileY[i] += shift;
            }
            if (moveAll) {
                for (int l = 0; l < objects.length; l++) {
                    if (objects[l] != null) {
                        objects[l].posY += shift;
                        objects[l].prevPosY += shift;
                        // Kind-70 trails for state[1] other than 2 and 3 are kept in pixels (rows
                        // << 4); the rest of the trails and state[3] are fixed point (rows << 14).
                        if (objects[l].kind == 70) {
                            if (2 != objects[l].state[1] && 3 != objects[l].state[1]) {
                                for (int p = 0; p < objects[l].trailY.length; p++) {
                                    for (int k = 0; k <= 9; k++) {
                                        objects[l].trailY[p][k] += rows << 4;
                                    }
                                }
                            } else {
                                objects[l].state[3] += rows << 14;
                            }
                        } else if (null != objects[l].trailY) {
                            for (int p = 0; p < objects[l].trailY.length; p++) {
                                for (int k = 0; k < objects[l].trailY[p].length; k++) {
                                    objects[l].trailY[p][k] += rows << 14;
                                }
                            }
                        }
                    }
                }
                return;
            }
            for (int l = 0; l < objects.length; l++) {
                // Without moveAll only the player and kinds 30 and 60 move, together with their
                // paths.
                if (objects[l] != null && (objects[l] == player || objects[l].kind == 30 || objects[l].kind == 60)) {
                    objects[l].posY += shift;
                    if (objects[l].pathY != null) {
                        for (int p = 0; p < objects[l].pathY.length; p++) {
                            objects[l].pathY[p] += shift;
                        }
                    }
                }
            }
        }
    }

    private static void countBonus() {
        // Counts kind-50 actors in view whose state[0] is neither 1 nor 33.
        visibleEnemyCount = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i] != player && 50 == objects[i].kind && objects[i].isInView()
                    && 1 != objects[i].state[0] && 33 != objects[i].state[0]) {
                visibleEnemyCount++;
            }
        }
    }

    private static void updateObjects() {
        // Updates every actor except the player, gathers the sight and range flags, removes dead
        // actors, then moves the player and the enemy projectiles, resorts once and flushes queued
        // adds.
        Enemy.smallEnemyAhead = false;
        inObjectUpdate = true;
        boolean inRange = false;
        boolean inSight = false;
        // A wingman's state[7] is set when a large enemy covers the point a quarter view height
        // above it.
        Actor.primaryShip.state[7] = 0;
        Actor.secondaryShip.state[7] = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i] != player) {
                objects[i].update();
                if (50 == objects[i].kind && objects[i].isInView()) {
                    // Fully visible enemies reset state[4] to 0, except linked children kept at 2.
                    if (objects[i].isFullyInView() && 2 != objects[i].state[4]) {
                        objects[i].state[4] = 0;
                    }
                    if (!((Enemy) objects[i]).isLargeType() && 1 != objects[i].state[0] && 33 != objects[i].state[0]) {
                        inRange = true;
                    }
                    if (((Enemy) objects[i]).isLargeType()) {
                        // Large enemies count as in sight while the player faces left and the
                        // enemy is above it within 80 pixels (81920) sideways.
                        if (!PlayerShip.facingRight && 34 != objects[i].state[0] && 13 != objects[i].state[1]
                                && objects[i].posY < Actor.player.posY
                                && objects[i].posX > Actor.player.posX - 81920
                                && objects[i].posX < Actor.player.posX + 81920) {
                            inSight = true;
                        }
                        if (objects[i].hitsPoint(Actor.primaryShip.posX, Actor.primaryShip.posY - (viewHeight / 4 & ~0x3ff))) {
                            Actor.primaryShip.state[7] = 1;
                        }
                        if (objects[i].hitsPoint(Actor.secondaryShip.posX, Actor.secondaryShip.posY - (viewHeight / 4 & ~0x3ff))) {
                            Actor.secondaryShip.state[7] = 1;
                        }
                    } else {
                        // A fully visible small enemy more than 64 pixels above the player, other
                        // than types 22 and 24, sets smallEnemyAhead.
                        if (objects[i].isFullyInView() && 22 != objects[i].state[1] && 24 != objects[i].state[1]
                                && objects[i].posY < Actor.player.posY - 65536 && objects[i].state[0] != 1
                                && objects[i].state[0] != 33) {
                            Enemy.smallEnemyAhead = true;
                        }
                        if (PlayerShip.facingRight && 12 != objects[i].state[1] && 1 != objects[i].state[0]
                                && 33 != objects[i].state[0] && objects[i].posY < Actor.player.posY
                                && objects[i].posX > Actor.player.posX - 81920
                                && objects[i].posX < Actor.player.posX + 81920) {
                            inSight = true;
                        }
                    }
                }
                // After a removal the index steps back so the actor that slid into this slot is
                // not skipped.
                if (objects[i] != null && objects[i].dead) {
                    removeAt(i);
                    i--;
                }
            }
        }
        if ((player.flags & 0x200) == 0) {
            player.update();
            if (Enemy.projectileHead != Enemy.projectileTail) {
                // Projectiles live from 32 pixels above the view to 16 pixels below it, and from
                // 16 pixels left of the world to 16 pixels past worldMaxX.
                int top = cameraY - 32768;
                int right = worldMaxX + 16384;
                int bottom = cameraY + viewHeight + 16384;
                // Inactive entries at the tail move the tail on and free their slots; inactive
                // entries further in wait until they reach the tail.
                for (short b = Enemy.projectileTail; b != Enemy.projectileHead; b = (short) ((b + 1) % 70)) {
                    if (Enemy.projectileActive[b]) {
                        Enemy.projectileX[b] += Enemy.projectileVelX[b];
                        Enemy.projectileY[b] += Enemy.projectileVelY[b];
                        if (Enemy.projectileX[b] >= -16384 && Enemy.projectileY[b] >= top && Enemy.projectileX[b] <= right
                                && Enemy.projectileY[b] <= bottom
                                && (!Enemy.projectileHitsWalls[b] || 1 != tileAt(Enemy.projectileX[b] >> 10, Enemy.projectileY[b] >> 10))) {
                            // A projectile hits at most one ship: the player unless in
                            // PlayerShip.mode 1, then the first wingman, then the second.
                            if (1 != PlayerShip.mode && Actor.player.hitsPoint(Enemy.projectileX[b], Enemy.projectileY[b])) {
                                PlayerShip.takeDamage(1);
                                Enemy.projectileActive[b] = false;
                            } else if (Actor.primaryShip.state[0] != 8
                                    && Actor.primaryShip.hitsPoint(Enemy.projectileX[b], Enemy.projectileY[b])) {
                                Actor.primaryShip.damageWingman(1);
                                Enemy.projectileActive[b] = false;
                            } else if (Actor.secondaryShip.state[0] != 8
                                    && Actor.secondaryShip.hitsPoint(Enemy.projectileX[b], Enemy.projectileY[b])) {
                                Actor.secondaryShip.damageWingman(1);
                                Enemy.projectileActive[b] = false;
                            }
                        } else {
                            Enemy.projectileActive[b] = false;
                            if (b == Enemy.projectileTail) {
                                Enemy.projectileTail = (short) ((Enemy.projectileTail + 1) % 70);
                            }
                        }
                    } else if (b == Enemy.projectileTail) {
                        Enemy.projectileTail = (short) ((Enemy.projectileTail + 1) % 70);
                    }
                }
            }
        }
        enemyInRange = inRange;
        enemyInSight = inSight;
        if (PlayerShip.retreating && (4 == PlayerShip.startLevel || 3 == PlayerShip.startLevel || 6 == PlayerShip.startLevel)) {
            enemyInSight = false;
        }
        // one bubble pass keeps objects of the same layer ordered by y
        Actor previous = objects[0];
        int n = 1;
        while (n < objectCount) {
            Actor current;
            // One pass moves an actor back at most one place: y 30, 20, 10 in one layer become 20,
            // 10, 30 this tick, and the order settles over later ticks.
            if ((current = objects[n]) != null && current.variant == previous.variant && current.posY < previous.posY) {
                objects[n] = previous;
                objects[n - 1] = current;
                n--;
            }
            n++;
            previous = current;
        }
        inObjectUpdate = false;
        // Queued actors are inserted after the loop, in order and with their side lists, now that
        // indices may shift.
        for (int i = 0; i < pendingCount; i++) {
            addObject(activeSlots[i]);
            activeSlots[i] = null;
        }
        pendingCount = 0;
    }

    private static void advanceLevel() {
        // Sets the two bonus goals from this stage's kill counts, updates the stars and totals,
        // chooses the next screen and saves with the next stage unlocked.
        stopMusic();
        stopEffect();
        switch (stageIndex) {
            case 1: {
                if (GameCanvas.smallKills + GameCanvas.droneKills >= 15) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.gunKills >= 6) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 2: {
                if (GameCanvas.missileKills >= 12) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.turretKills + GameCanvas.gunKills + GameCanvas.bossKills >= 15) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 3: {
                if (GameCanvas.smallKills + GameCanvas.droneKills >= 15) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.missileKills >= 25) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 4: {
                if (GameCanvas.turretKills + GameCanvas.gunKills >= 10) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.bossKills >= 20) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 5: {
                if (GameCanvas.smallKills + GameCanvas.droneKills >= 20) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.laserKills >= 10) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 6: {
                if (GameCanvas.laserKills >= 10) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.bombKills >= 25) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 7: {
                if (!GameCanvas.wingmenCalled) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.laserKills >= 20) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 8: {
                if (GameCanvas.missileKills >= 25) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.bossKills >= 12) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 9: {
                if (!GameCanvas.wingmenCalled) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.smallKills + GameCanvas.droneKills >= 25) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            default:
                break;
        }
        byte gained = 0;
        byte stars;
        // Stars are 1 plus one per goal and only a better result is kept; stage 0 earns none.
        if (stageIndex != 0 && (stars = (byte) (1 + (GameCanvas.bonusOneDone ? 1 : 0)
                + (GameCanvas.bonusTwoDone ? 1 : 0))) > stageStars[stageIndex]) {
            gained = (byte) (stars - stageStars[stageIndex]);
            stageStars[stageIndex] = stars;
        }
        showWarning = false;
        // With gold 9 and 2 stars gained, 9 / 5 = 1 becomes 11 / 5 = 2, so the warning shows.
        if (GameScreens.gold < 25 && GameScreens.gold / 5 != (GameScreens.gold + gained) / 5) {
            showWarning = true;
        }
        GameScreens.gold = 0;
        for (int i = 0; i < 10; i++) {
            GameScreens.gold += stageStars[i];
        }
        // Finishing a stage other than 0, 4 or 9 marks the selected jet as owned.
        if (stageIndex != 4 && stageIndex != 9 && stageIndex != 0) {
            GameScreens.itemsOwned[selectedJet] = 1;
        }
        scoreTotal += PlayerShip.score;
        if (stageIndex > 0) {
            GameCanvas.setScreen(95);
        } else {
            GameCanvas.setScreen(55);
        }
        if (stageIndex != 0) {
            GameCanvas.totalSmallAndDroneKills += GameCanvas.smallKills + GameCanvas.droneKills;
            GameCanvas.totalTurretKills += GameCanvas.turretKills;
            GameCanvas.totalGunKills += GameCanvas.gunKills;
            GameCanvas.totalBossKills += GameCanvas.bossKills;
            GameCanvas.totalCannonKills += GameCanvas.cannonKills;
            GameCanvas.totalMissileKills += GameCanvas.missileKills;
            GameCanvas.totalLaserKills += GameCanvas.laserKills;
            GameCanvas.totalBombKills += GameCanvas.bombKills;
            GameCanvas.levelsPlayed++;
            GameCanvas.totalScore += PlayerShip.score;
            if (GameCanvas.bonusFlag && GameCanvas.bonusTier < 5 && stageIndex != 4 && stageIndex != 0) {
                GameCanvas.bonusTier++;
            }
        }
        if (stageIndex == 0) {
            trainingFinished = true;
        }
        if (stageIndex == 9) {
            campaignFinished = true;
        }
        // save with the next stage unlocked, then restore the current one
        int savedIndex = stageIndex;
        // Stage 9 stays 9, so it cannot unlock past the last stage.
        if (stageIndex < 9) {
            stageIndex++;
        }
        if (highestStage < stageIndex) {
            highestStage = stageIndex;
        }
        GameScreens.saveGame(false);
        stageIndex = savedIndex;
    }

    static void resetBonusFlags() {
        // Clearing state[11] hides the labels, which paintObjects shows only while it is positive
        // or between -40 and -11.
        for (int i = bonusCount - 1; i >= 0; i--) {
            bonusObjects[i].state[11] = 0;
        }
    }

    static void paintStage(Graphics g) {
        // Modes 0, 5 and 6 also step fadeLevel and the screen shake and draw particles; mode 4
        // draws particles; mode 2 draws no stage layer.
        switch (gameMode) {
            case 0:
            case 5:
            case 6: {
                drawTiles(g);
                // Facing right climbs 51, 61, 71 to 76; facing left falls 76, 66, 56 to 51.
                if (PlayerShip.facingRight || !PlayerShip.facingRight && fadeLevel > 0) {
                    if (PlayerShip.facingRight) {
                        if (fadeLevel < 66) {
                            fadeLevel += 10;
                        } else {
                            fadeLevel = 76;
                        }
                    } else if (fadeLevel > 61) {
                        fadeLevel -= 10;
                    } else {
                        fadeLevel = 51;
                    }
                }
                if (GameCanvas.shakeAmount > 0) {
                    GameCanvas.shakeAmount--;
                }
                paintObjects(g);
                GameCanvas.drawHud(g);
                GameCanvas.drawParticles(g);
                break;
            }
            case 1: {
                drawTiles(g);
                paintObjects(g);
                GameCanvas.drawHud(g);
                break;
            }
            case 3: {
                drawTiles(g);
                paintObjects(g);
                GameCanvas.drawHud(g);
                break;
            }
            case 4: {
                drawTiles(g);
                paintObjects(g);
                GameCanvas.drawHud(g);
                GameCanvas.drawParticles(g);
                break;
            }
            default:
                break;
        }
        GameCanvas.drawSprites(g);
        if (fadeOut && fadeTimer > 30) {
            // -1 is 0xFFFFFFFF, drawn as white.
            g.setColor(-1);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    private static void paintObjects(Graphics graphics) {
        // Draws in list order (layer, then y); while the player faces left the player and turret
        // are held back and drawn where the list first passes variant 5 and variant 39.
        boolean playerDrawn = false;
        boolean turretDrawn = false;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && (objects[i].isOnScreen()
                    || 70 == objects[i].kind && objects[i].isVisible()
                    || 50 == objects[i].kind && (8 == objects[i].state[1] || 19 == objects[i].state[1])
                    && objects[i].isVisible()
                    || 4 == gameMode && PlayerShip.escapeTarget == objects[i]
                    || 50 == objects[i].kind && 29 == objects[i].state[1] && objects[i].posY > cameraY - 163840
                    || 50 == objects[i].kind && (1 == objects[i].state[0] || 33 == objects[i].state[0]))) {
                if (!turretDrawn) {
                    if (!PlayerShip.facingRight && objects[i] == Actor.shipTurret) {
                        continue;
                    }
                    // Facing right, the turret is never drawn from the list, only through the code
                    // here while facing left.
                    if (objects[i].variant > 39) {
                        turretDrawn = true;
                        if (!PlayerShip.facingRight && Actor.shipTurret != null) {
                            Actor.shipTurret.paint(graphics);
                        }
                    }
                }
                if (!playerDrawn) {
                    if (!PlayerShip.facingRight && objects[i] == Actor.player) {
                        continue;
                    }
                    // The player's shots are drawn once, where the first actor above variant 5
                    // appears.
                    if (objects[i].variant > 5) {
                        playerDrawn = true;
                        Actor.player.drawShots(graphics);
                        if (!PlayerShip.facingRight) {
                            Actor.player.paint(graphics);
                        }
                    }
                }
                if (!PlayerShip.facingRight && (objects[i] == Actor.player && playerDrawn
                        || objects[i] == Actor.shipTurret && turretDrawn)) {
                    // already painted above
                } else if (objects[i] != Actor.shipTurret) {
                    objects[i].paint(graphics);
                }
            }
        }
        // Bonus enemies get a label: health percent while state[11] is positive, the name text
        // while it lies between -40 and -11.
        for (int i = 0; i < bonusCount; i++) {
            if (bonusObjects[i] != null) {
                Actor enemy = (Enemy) bonusObjects[i];
                if (enemy.state[0] != 1 && enemy.state[0] != 33 && enemy.state[0] != 34
                        && ((enemy.state[11] > 0 || enemy.state[11] < -10) && enemy.state[11] >= -40)) {
                    graphics.setColor(16711680);
                    int[] bounds;
                    int labelX = ((bounds = enemy.getBounds())[0] + bounds[2]) / 2 - cameraX >> 10;
                    int labelY = (bounds[1] + bounds[3]) / 2 - cameraY >> 10;
                    int hidden = 0;
                    String text = "";
                    int timer = 0;
                    Sound.selectTileset(1);
                    Sound.setPalette(0);
                    if (enemy.state[11] > 0) {
                        // The percent never shows below 1: 45 of 90 gives 50%, and 0 gives 1%.
                        text = "" + (1 >= enemy.state[2] * 100 / enemy.state[3] ? 1
                                : enemy.state[2] * 100 / enemy.state[3]) + "%";
                        timer = enemy.state[11];
                    } else if (enemy.state[11] < 0) {
                        if (enemy.state[12] < 0) {
                            continue;
                        }
                        text = Sound.getText(enemy.state[12]);
                        // The reveal timer counts from -state[11] - 10, so -13 gives 3.
                        timer = -enemy.state[11] - 10;
                    }
                    int textWidth;
                    int lineWidth = (textWidth = Sound.measureString(text)) + 7;
                    // the label slides in: characters are trimmed until the text fits the revealed part
                    if (enemy.state[13] < 0) {
                        if (timer <= 5) {
                            // For 5 or fewer ticks the label slides open: a 50-pixel line with the
                            // 22-pixel leg at timer 3 hides (72 * 3) / 6 = 36 pixels.
                            hidden = (lineWidth + 22) * (6 - timer) / 6;
                            graphics.setClip(labelX - (lineWidth + 22) + hidden, labelY, lineWidth + 22 - hidden, 16);
                        }
                        graphics.drawLine(labelX, labelY, labelX - 22, labelY + 15);
                        graphics.drawLine(labelX - 22, labelY + 15, labelX - 22 - lineWidth, labelY + 15);
                        String shown = text;
                        int shownWidth = textWidth;
                        // Characters are trimmed from the hidden end until the text fits the shown
                        // width; a single character left counts as empty.
                        while (shownWidth > (0 >= textWidth - hidden ? 0 : textWidth - hidden)) {
                            if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                                shown = "";
                                shownWidth = 0;
                                continue;
                            }
                            shownWidth = Sound.measureString(shown = shown.substring(1, shown.length()));
                        }
                        if (shown.length() > 0) {
                            Sound.drawEncodedAt(graphics, Sound.encodeText(shown), labelX - 22 - lineWidth + textWidth,
                                    labelY + 15, 40);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    } else {
                        if (timer <= 5) {
                            hidden = (lineWidth + 22) * (6 - timer) / 6;
                            graphics.setClip(labelX, labelY, lineWidth + 22 - hidden, 16);
                        }
                        graphics.drawLine(labelX, labelY, labelX + 22, labelY + 15);
                        graphics.drawLine(labelX + 22, labelY + 15, labelX + 22 + lineWidth, labelY + 15);
                        String shown = text;
                        int shownWidth = textWidth;
                        while (shownWidth > (0 >= textWidth - hidden ? 0 : textWidth - hidden)) {
                            if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                                shown = "";
                                shownWidth = 0;
                                continue;
                            }
                            shownWidth = Sound.measureString(shown = shown.substring(0,
                                    0 >= shown.length() - 1 ? 0 : shown.length() - 1));
                        }
                        if (shown.length() > 0) {
                            Sound.drawEncodedAt(graphics, Sound.encodeText(shown), labelX + 22 + lineWidth - textWidth,
                                    labelY + 15, 36);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
            }
        }
        // If the list ended before those variants, the turret and player are drawn last.
        if (!PlayerShip.facingRight && !turretDrawn && Actor.shipTurret != null) {
            Actor.shipTurret.paint(graphics);
        }
        if (!PlayerShip.facingRight && !playerDrawn) {
            Actor.player.paint(graphics);
        }
        // The player trail and enemy projectiles are drawn above every actor.
        Actor.player.drawTrail(graphics);
        Enemy.drawProjectiles(graphics);
    }

    static void paintResults(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreens.paintBackground(g);
        GameCanvas.sprites[50].drawFrame(g, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 10, 0);
        Sound.selectTileset(1);
        Sound.setPalette(1);
        Sound.drawText(g, Sound.getText(177 + stageIndex) + " " + Sound.getText(296), GameCanvas.screenWidth >> 1,
                10 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.sprites[50].heights[36];
        // The frame spans the screen less the title frame's side margins on both sides.
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) + 40;
        GameScreens.drawFrame(g, x, y, width, GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36]
                - GameCanvas.sprites[53].heights[2]);
        Sound.selectTileset(1);
        Sound.setPalette(1);
        int labelX = x + 2;
        int valueX = x + width - 4 - Sound.measureWidth(Sound.encodeText("0000000"));
        // top centres eight text lines inside the frame.
        int top = (GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2]
                - 8 * Sound.fontSize) / 2;
        Sound.drawText(g, Sound.getText(275), labelX, 20 + GameCanvas.sprites[50].heights[36] + top, 0);
        Sound.drawText(g, "" + (GameCanvas.smallKills + GameCanvas.droneKills), valueX, 20 + GameCanvas.sprites[50].heights[36] + top, 0);
        Sound.drawText(g, Sound.getText(276), labelX, Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.turretKills, valueX, Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getText(277), labelX, 2 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.gunKills, valueX, 2 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getText(278), labelX, 3 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.bossKills, valueX, 3 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getText(279), labelX, 5 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.missileKills, valueX, 5 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getText(280), labelX, 6 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.laserKills, valueX, 6 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getText(281), labelX, 7 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.bombKills, valueX, 7 * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + top, 0);
        GameScreens.paintSoftKey(g, 2, 11);
    }

    static void paintRewards(Graphics g) {
        // Shows the score, a badge with 1 to 3 stars, the two goal texts 248 + 2 * (stage - 1) and
        // the next id (252 and 253 for stage 3) with done or not-done marks, and any new awards in
        // a centred row.
        GameScreens.paintBackground(g);
        GameCanvas.sprites[50].drawFrame(g, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 10, 0);
        int titleY = 10 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2;
        Sound.selectTileset(1);
        Sound.setPalette(1);
        Sound.drawText(g, Sound.getText(177 + stageIndex) + " " + Sound.getText(267), GameCanvas.screenWidth >> 1,
                titleY, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.sprites[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) + 40;
        int height = GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2];
        GameScreens.drawFrame(g, x, y, width, height);
        int firstGoalText = 248 + (stageIndex - 1 << 1);
        int firstGoalWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet firstMarks = GameCanvas.sprites[59];
        int firstMarkFrame = GameCanvas.bonusOneDone ? 0 : 1;
        int firstLines = Sound.countLinesById(firstGoalText, firstGoalWidth - 3 * firstMarks.widths[firstMarkFrame] / 2);
        int secondGoalText = 249 + (stageIndex - 1 << 1);
        int secondGoalWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet secondMarks = GameCanvas.sprites[59];
        int secondMarkFrame = GameCanvas.bonusTwoDone ? 0 : 1;
        int secondLines = Sound.countLinesById(secondGoalText, secondGoalWidth - 3 * secondMarks.widths[secondMarkFrame] / 2);
        int compact = 0;
        // compact tightens the gaps when the goals, seven spacer lines and badge are taller than
        // the frame.
        if ((firstLines + 7 + secondLines) * GameScreens.lineHeight + GameCanvas.sprites[56].heights[16] > height) {
            compact = 1;
        }
        Sound.setPalette(1);
        Sound.drawText(g, Sound.getText(268) + " " + PlayerShip.score, GameCanvas.screenWidth >> 1, y, 1);
        GameCanvas.sprites[56].drawFrame(g, 6 + stageIndex - 1, (GameCanvas.screenWidth - GameCanvas.sprites[56].widths[6]) / 2,
                y + (compact != 0 ? 1 : 2) * Sound.fontSize, 0);
        int badgeX = (GameCanvas.screenWidth - GameCanvas.sprites[56].widths[6]) / 2;
        FrameSet badges = GameCanvas.sprites[56];
        int badgeFrame = 6 + stageIndex - 1;
        // Three stars share the badge evenly: width 60 and star 12 give a gap of 6 and stars at 7,
        // 25 and 43.
        int starGap = (badges.widths[badgeFrame] - 3 * GameCanvas.sprites[56].widths[15]) / 4;
        int badgeY = y + (compact != 0 ? 1 : 2) * Sound.fontSize;
        int starY = badgeY + (badges.heights[badgeFrame] - GameCanvas.sprites[56].heights[15]) / 2;
        int starCount = 1 + (GameCanvas.bonusOneDone ? 1 : 0) + (GameCanvas.bonusTwoDone ? 1 : 0);
        for (int s = 0; s < starCount; s++) {
            GameCanvas.sprites[56].drawFrame(g, 15, badgeX + 1 + starGap + (starGap + GameCanvas.sprites[56].widths[15]) * s,
                    starY, 0);
        }
        int goalText = 248 + (stageIndex - 1 << 1);
        int goalY = y + (compact != 0 ? 3 : 4) * GameScreens.lineHeight;
        int goalWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet goalMarks = GameCanvas.sprites[59];
        int goalMarkFrame = GameCanvas.bonusOneDone ? 0 : 1;
        Sound.drawTextBlock(g, goalText, x + 8, goalY, goalWidth - 3 * goalMarks.widths[goalMarkFrame] / 2,
                firstLines * GameScreens.lineHeight, 0, 0);
        FrameSet firstMark = GameCanvas.sprites[59];
        int firstMarkIndex = GameCanvas.bonusOneDone ? 0 : 1;
        int firstMarkRight = GameCanvas.screenWidth - x - 8;
        FrameSet firstMarkSize = GameCanvas.sprites[59];
        int firstMarkSizeIndex = GameCanvas.bonusOneDone ? 0 : 1;
        firstMark.drawFrame(g, firstMarkIndex, firstMarkRight - firstMarkSize.widths[firstMarkSizeIndex],
                y + (compact != 0 ? 3 : 4) * GameScreens.lineHeight, 0);
        int secondText = 249 + (stageIndex - 1 << 1);
        int secondY = y + ((compact != 0 ? 3 : 4) + firstLines) * GameScreens.lineHeight;
        int secondWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet secondGoalMarks = GameCanvas.sprites[59];
        int secondGoalMarkFrame = GameCanvas.bonusTwoDone ? 0 : 1;
        Sound.drawTextBlock(g, secondText, x + 8, secondY, secondWidth - 3 * secondGoalMarks.widths[secondGoalMarkFrame] / 2,
                secondLines * GameScreens.lineHeight, 0, 0);
        FrameSet secondMark = GameCanvas.sprites[59];
        int secondMarkIndex = GameCanvas.bonusTwoDone ? 0 : 1;
        int secondMarkRight = GameCanvas.screenWidth - x - 8;
        FrameSet secondMarkSize = GameCanvas.sprites[59];
        int secondMarkSizeIndex = GameCanvas.bonusTwoDone ? 0 : 1;
        secondMark.drawFrame(g, secondMarkIndex, secondMarkRight - secondMarkSize.widths[secondMarkSizeIndex],
                y + ((compact != 0 ? 3 : 4) + firstLines) * GameScreens.lineHeight, 0);
        int rewardsWidth = 0;
        GameScreens.computeAchievements();
        // Award s uses frame s + 16 of set 56, with 10 pixels after each.
        for (int s = 0; s < GameScreens.slotCount; s++) {
            if (GameScreens.newAwardFlags[s] == 1) {
                rewardsWidth += 10 + GameCanvas.sprites[56].widths[s + 16];
            }
        }
        int rewardX = (GameCanvas.screenWidth - rewardsWidth) / 2;
        int rewardY = y + ((compact != 0 ? 5 : 7) + firstLines + secondLines) * GameScreens.lineHeight;
        for (int s = 0; s < GameScreens.slotCount; s++) {
            if (GameScreens.newAwardFlags[s] == 1) {
                GameCanvas.sprites[56].drawFrame(g, s + 16, rewardX, rewardY, 0);
                rewardX += 10 + GameCanvas.sprites[56].widths[s + 16];
            }
        }
        Sound.setPalette(1);
        Sound.drawText(g, Sound.getText(297), GameCanvas.screenWidth >> 1,
                GameCanvas.screenHeight - 4 * GameScreens.lineHeight / 3, 1);
        if (rewardsWidth > 0) {
            // Text 304 appears only when at least one award is new.
            Sound.drawTextBlock(g, 304, x + 8, y + ((compact != 0 ? 3 : 5) + firstLines + secondLines) * GameScreens.lineHeight,
                    GameCanvas.screenWidth - 2 * (x + 8), 1 * GameScreens.lineHeight, 0, 1);
        }
        GameScreens.paintSoftKey(g, 0, 18);
    }

    static void paintPause(Graphics g) {
        // Rank, medal and texts come from gold capped at 25 then divided by 5: gold 17 gives 3, so
        // rank frame 3, medal frame 4 and texts 204 and 112.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreens.paintBackground(g);
        GameCanvas.sprites[50].drawFrame(g, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 10, 0);
        Sound.selectTileset(2);
        Sound.drawText(g, Sound.getText(298), GameCanvas.screenWidth >> 1,
                10 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.sprites[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) + 40;
        int height = GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2];
        GameScreens.drawFrame(g, x, y, width, height);
        Sound.selectTileset(1);
        Sound.setPalette(0);
        int textLines = Sound.countLinesById(299, GameCanvas.screenWidth
                - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + 20));
        int rankFrame = 0 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int medalFrame = (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5 + 1;
        int contentBottom = y + Sound.fontSize + (textLines + 2) * Sound.fontSize + GameCanvas.sprites[56].heights[rankFrame];
        int compact = 0;
        // compact removes the spacer lines when the rank and medal would run past the frame.
        if (contentBottom + Sound.fontSize + Sound.fontSize + GameCanvas.sprites[48].anchorY(medalFrame)
                + GameCanvas.sprites[48].heights[medalFrame] > height) {
            compact = 1;
        }
        Sound.drawTextBlock(g, 299, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + 20,
                y + (compact != 0 ? 0 : Sound.fontSize),
                GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + 20),
                textLines * Sound.fontSize, 0, 1);
        int rankText = 201 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int rankX = (GameCanvas.screenWidth - Sound.measureTextById(rankText) - Sound.measureString("    ")
                - GameCanvas.sprites[56].widths[rankFrame]) / 2;
        int rankY = y + (compact != 0 ? 0 : Sound.fontSize) + (textLines + (compact != 0 ? 0 : 1)) * Sound.fontSize
                + (GameCanvas.sprites[56].heights[rankFrame] - Sound.fontSize) / 2;
        Sound.setPalette(1);
        Sound.drawText(g, Sound.getText(rankText), rankX, rankY, 0);
        GameCanvas.sprites[56].drawFrame(g, rankFrame, rankX + Sound.measureTextById(rankText) + Sound.measureString("     "),
                y + (compact != 0 ? 0 : Sound.fontSize) + (textLines + (compact != 0 ? 0 : 1)) * Sound.fontSize, 0);
        Sound.setPalette(0);
        int nextY = y + (compact != 0 ? 0 : Sound.fontSize) + (textLines + 1 + (compact != 0 ? 0 : 1)) * Sound.fontSize
                + GameCanvas.sprites[56].heights[rankFrame];
        Sound.drawText(g, Sound.getText(300), GameCanvas.screenWidth >> 1, nextY, 1);
        Sound.setPalette(1);
        int medalText = 109 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int medalX = (GameCanvas.screenWidth - GameCanvas.sprites[48].widths[medalFrame] - Sound.measureTextById(medalText)
                - Sound.measureString(" ")) / 2;
        int medalY = nextY + (compact != 0 ? 0 : Sound.fontSize) + Sound.fontSize
                + (GameCanvas.sprites[48].heights[medalFrame] - Sound.fontSize) / 2;
        Sound.drawText(g, Sound.getText(medalText), medalX, medalY, 0);
        GameCanvas.sprites[48].drawFrame(g, medalFrame, medalX + Sound.measureTextById(medalText) + Sound.measureString(" ")
                + GameCanvas.sprites[48].anchorX(medalFrame), nextY + (compact != 0 ? 0 : Sound.fontSize)
                + Sound.fontSize + GameCanvas.sprites[48].anchorY(medalFrame), 0);
        GameScreens.paintSoftKey(g, 0, 18);
    }

    static void paintGameOver(Graphics g) {
        // Shows icon set 47 beside text 229, frame 29 of set 56 below it and text 303 scrolled by
        // GameScreens.scrollOffset.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreens.paintBackground(g);
        GameCanvas.sprites[50].drawFrame(g, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 10, 0);
        Sound.selectTileset(2);
        Sound.drawText(g, Sound.getText(302), GameCanvas.screenWidth >> 1,
                10 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.sprites[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) + 40;
        int height = GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2];
        GameScreens.drawFrame(g, x, y, width, height);
        GameCanvas.sprites[47].drawFrame(g, 0, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20,
                20 + GameCanvas.sprites[50].heights[36] + 20, 0);
        Sound.selectTileset(1);
        Sound.setPalette(1);
        Sound.drawTextBlock(g, 229, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20
                + GameCanvas.sprites[47].widths[0], 20 + GameCanvas.sprites[50].heights[36] + 20 + Sound.fontSize,
                width - 20 - GameCanvas.sprites[47].widths[0], 2 * Sound.fontSize, 0, 1);
        int iconX = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + GameCanvas.sprites[47].widths[0]
                + (width - 20 - GameCanvas.sprites[47].widths[0] - GameCanvas.sprites[56].widths[29]) / 2;
        GameCanvas.sprites[56].drawFrame(g, 29, iconX, 20 + GameCanvas.sprites[50].heights[36] + 20 + 3 * Sound.fontSize, 0);
        Sound.selectTileset(1);
        Sound.setPalette(0);
        int textTop = 20 + GameCanvas.sprites[50].heights[36] + 20 + GameCanvas.sprites[47].heights[0];
        int textHeight = y + height - textTop;
        int textLines = Sound.countLinesById(303, GameCanvas.screenWidth
                - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + 20));
        Sound.drawTextBlock(g, 303, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + 20, textTop,
                GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 + 20),
                textHeight, GameScreens.scrollOffset, 1);
        int visibleLines;
        // Arrows appear only when text 303 has more lines than fit: 100 pixels at font size 12 fit
        // 8, the up arrow when scrolled and the down arrow while lines remain below.
        if ((visibleLines = textHeight / Sound.fontSize) < textLines) {
            if (GameScreens.scrollOffset > 0) {
                GameCanvas.sprites[50].drawFrame(g, 0, x + width - 11, y + 3, 0);
            }
            if (GameScreens.scrollOffset + visibleLines < textLines) {
                GameCanvas.sprites[50].drawFrame(g, 1, x + width - 11, y + height - 3, 0);
            }
        }
        GameScreens.paintSoftKey(g, 0, 18);
    }
}
