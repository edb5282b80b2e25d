import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage {
    private static byte[] tileIndices;
    private static int readPos;
    private static byte[] levelData;
    private static byte[] tileFlags;
    private static byte[] tileAttributes;
    static int scrollTarget;
    static int scrollStep;
    static boolean countdownActive = false;
    static boolean waitForBoss = false;
    static boolean scrollPending = false;
    static int spawnTimer;
    static int lives;
    static int spriteCount;
    static int tileCols;
    static int tileRows;
    private static int scrollRows;
    private static byte[] frameHeader;
    static boolean worldScrolled;
    private static short stageTileRows;
    private static short mapCols;
    private static short mapRows;
    private static short mapWidth;
    private static short mapHeight;
    private static Image[] frameImages = null;
    static int tileCameraX;
    static int tileCameraY;
    private static int fadeLevel = 76;
    private static int tileScaleX = 1;
    private static int tileScaleY = 1;
    private static byte[] frameBuffer;
    private static byte[] spriteData;
    private static boolean[] frameLoaded;
    private static int frameCount;
    private static byte[] spriteBuffer;
    private static int readOffset;
    private static int firstFrame = 0;
    private static int lastFrame = 0;
    private static byte[] tileAttrMap;
    static int cameraTarget;
    static byte gameMode;
    static byte modeCopy;
    static short stageWidth;
    private static short[] spawnFlags = new short[60];
    private static short[] spawnIds = new short[60];
    static short[] spawnMap = {0, 0, 9, 9, 19, 19, 20, 20, -1, -1, -1, -1, 12, 12, 13, 13, -1, -1, -1, -1, -1, -1, 14,
            14, 16, 16, -1, -1, 0, 0, 2, 2, 23, 23, 24, 24, 25, 25, -1, -1, 30, 30, 40, 40, 21, 21, 22, 22, 11, 11, 41,
            41, 10, 10};
    private static int[] spawnAngles = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1};
    static int enemyIndex;
    static int[] enemyTargetCounts;
    static boolean enemyInRange;
    static boolean enemyInSight;
    static int objectCount;
    static Actor[] objects = null;
    static int bonusCount;
    static Actor[] bonusObjects = null;
    static boolean fadeOut;
    static int fadeTimer;
    static int shieldCount;
    static Actor[] shieldObjects = null;
    private static int rocketCount;
    private static Actor[] rocketObjects = null;
    static Actor[] spareObjects = null;
    static int missileCount;
    static int gunCount;
    static int cannonCount;
    static int bombCount;
    static int laserCount;
    static Actor[] missileObjects = null;
    static int scoreLimit = 0;
    static int timeLimit = 0;
    static int tickCounter;
    static int frameIndex;
    static int spareIndex = 0;
    static short[] levelTileData;
    static short[][][] levelTileMap;
    static int[][] levelTileOffsets;
    static int bestScroll = 0;
    static int maxScrollX = 0;
    static int maxScrollY = 0;
    static int lastScrollY = 0;
    static int minScrollX = 0;
    static int minScrollY = 0;
    static int maxScrollXExt = 0;
    static int maxScrollYExt = 0;
    static byte[] tileBytes;
    static int scoreTotal;
    static short[] stageStars;
    static boolean menuVisible;
    static boolean transitionActive;
    static int pauseTimer;
    static boolean inputUpActive;
    static boolean inputDownActive;
    static boolean levelStarting;
    private static boolean inObjectUpdate;
    static int pendingCount;
    static Actor[] activeSlots;
    static PlayerShip player;
    static Actor playerShadow;
    static int cameraX;
    static int cameraY;
    private static int scrollAccumY;
    private static int maxCameraX;
    private static int maxCameraY;
    static int worldMaxX;
    static int worldWidth;
    static int worldHeight;
    static int viewHeight;
    static boolean showWarning;
    static boolean pauseRequested;
    static boolean exitRequested;
    static int stageIndex;
    static int stageKind;
    static int highestStage;
    static boolean stageCleared;
    static boolean gameOver;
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
    static int frameCounter;
    static int loadVersion;
    static boolean finalStage;

    static {
        String[] planeNames = {"avion_1", "avion_2", "avion_3", "avion_4", "avion_5", "avion_6", "avion_7"};
        menuVisible = false;
        transitionActive = false;
        inputUpActive = false;
        inputDownActive = false;
        player = null;
        playerShadow = null;
        showWarning = false;
        pauseRequested = false;
        exitRequested = false;
        stageCleared = false;
        gameOver = false;
    }

    /**
     * Parses the level header and its tile layers from record levelId*3 of the level pack; only
     * layer 0 is kept as the drawable map, other layers are read only to move past them.
     */
    static boolean loadLevel(int levelId) {
        ResourceLoader.open("l", Sound.levelPack);
        levelData = ResourceLoader.read(levelId * 3);
        ResourceLoader.close();
        // The first four bytes of the record are skipped; the byte after them is read and dropped.
        readPos = 4;
        readBytes(levelData);
        modeCopy = gameMode = (byte) readBytes(levelData);
        // The stored byte is a count of 15-unit steps, e.g. 20 gives a stage width of 300.
        stageWidth = (short) (((byte) readBytes(levelData) & 0xff) * 15);
        loadVersion = 1;
        tileCols = readBytes(levelData);
        tileRows = readBytes(levelData);
        scrollRows = readBytes(levelData);
        // A short count here means a value of 0 gives no layers, leaving tileIndices as it was
        // before this call.
        stageTileRows = readBytes(levelData);
        for (int layer = 0; layer < stageTileRows; layer++) {
            int hasFlags = readBytes(levelData) == 1 ? 1 : 0;
            // Width and height are little-endian 16-bit values, low byte first, e.g. bytes
            // 0x40,0x01 give 320.
            short width = (short) (readBytes(levelData) + (readBytes(levelData) << 8));
            short height = (short) (readBytes(levelData) + (readBytes(levelData) << 8));
            readBytes(levelData);
            readBytes(levelData);
            int size;
            byte[] indices = new byte[size = width * height];
            for (int i = 0; i < size; i++) {
                short value;
                // A byte of 255 marks an empty cell and leaves the index at 0.
                if ((value = readBytes(levelData)) != 255) {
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
                // An all-zero packed byte is skipped because its four flags are already 0.
                for (int i = 0; i < packedCount; i++) {
                    if (levelData[readPos + i] != 0) {
                        for (int part = 0; part < 4; part++) {
                            // The shift is (3-part)*2, so part 0 takes the top two bits: byte 0xE4
                            // gives flags 3,2,1,0.
                            flags[(i << 2) + part] = (byte) (levelData[readPos + i] >> (3 - part << 1) & 3);
                        }
                    }
                }
                // Only whole groups of four are read; when size is not a multiple of 4 the last
                // cells keep flag 0.
                readPos += packedCount;
            }
            if (layer == 0) {
                mapWidth = width;
                mapHeight = height;
                tileIndices = indices;
                tileFlags = flags;
                int anyFlag = 0;
                for (int i = 0; i < flagCount; i++) {
                    if (tileFlags[i] != 0) {
                        anyFlag = 1;
                        break;
                    }
                }
                // With no transform set, tileFlags stays null so drawTiles can use plain
                // drawImage.
                if (anyFlag == 0) {
                    tileFlags = null;
                }
            }
        }
        // The raw record is dropped once parsed so it can be reclaimed.
        levelData = null;
        return true;
    }

    /**
     * Reads one byte at readPos as unsigned 0..255 and advances readPos by one; every field of the
     * level record is read through this, so skipping a call shifts every later field.
     */
    private static short readBytes(byte[] array) {
        short value = (short) array[readPos];
        readPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Loads tile images in ten calls: step 0 reads the file and headers, steps 1..9 decode a slice
     * of frames each so no single frame of the game stalls too long.
     */
    static void loadFrames(int resourceId, int paletteIndex, int step) {
        if (step == 0) {
            // read file
            ResourceLoader.open("t", Sound.tilePack);
            spriteData = ResourceLoader.read(resourceId);
            ResourceLoader.close();
            readOffset = 0;
            // The top bit of the first byte is masked off; the low seven bits are the palette
            // count.
            int paletteCount = spriteData[readOffset++] & 0x7f;
            // A palette index past the end is clamped to the last palette.
            if (paletteIndex >= paletteCount) {
                paletteIndex = paletteCount - 1;
            }
            short paletteSize;
            frameBuffer = new byte[paletteSize = (short) ((spriteData[readOffset++] & 0xff)
                    + ((spriteData[readOffset++] & 0xff) << 8))];
            // The assembled image prefix is 33 header bytes followed by the chosen palette, filled
            // in below.
            spriteBuffer = new byte[paletteSize + 33];
            frameHeader = new byte[12];
            // Every palette must be read to move readOffset past them, but only the chosen one is
            // kept.
            for (int i = 0; i < paletteCount; i++) {
                readOffset = copyBytes(spriteData, frameBuffer, readOffset);
                if (i == paletteIndex) {
                    System.arraycopy(frameBuffer, 0, spriteBuffer, 33, paletteSize);
                }
            }
            frameBuffer = new byte[33];
            readOffset = copyBytes(spriteData, frameBuffer, readOffset);
            readOffset = copyBytes(spriteData, frameHeader, readOffset);
            System.arraycopy(frameBuffer, 0, spriteBuffer, 0, 33);
            // A frame is marked needed only if some map cell uses it, so unused tiles are skipped
            // when decoding; this needs tileIndices loaded first.
            frameLoaded = new boolean[frameCount = spriteData[readOffset++] & 0xff];
            frameImages = new Image[frameCount];
            for (int i = 0; i < tileIndices.length; i++) {
                frameLoaded[tileIndices[i] & 0xff] = true;
            }
            return;
        }
        // the images are decoded in nine slices spread over several calls
        firstFrame = frameCount;
        lastFrame = frameCount;
        // An unknown step leaves both bounds at frameCount, so nothing is decoded, and steps must
        // run in order because readOffset is shared.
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
        // Each frame's data is read even when not needed, so readOffset stays in step with the
        // file.
        for (int i = firstFrame; i < lastFrame; i++) {
            short dataSize;
            frameBuffer = new byte[dataSize = (short) ((spriteData[readOffset++] & 0xff)
                    + ((spriteData[readOffset++] & 0xff) << 8))];
            readOffset = copyBytes(spriteData, frameBuffer, readOffset);
            if (frameLoaded[i]) {
                // Each image is the shared prefix, then this frame's bytes, then the 12-byte
                // trailer, handed to Image.createImage as one encoded image.
                byte[] image = new byte[spriteBuffer.length + frameBuffer.length + frameHeader.length];
                System.arraycopy(spriteBuffer, 0, image, 0, spriteBuffer.length);
                System.arraycopy(frameBuffer, 0, image, spriteBuffer.length, dataSize);
                System.arraycopy(frameHeader, 0, image, spriteBuffer.length + dataSize, frameHeader.length);
                frameImages[i] = Image.createImage(image, 0, image.length);
            }
        }
        // After the last slice the shared buffers are released; calling a decode step again after
        // this would fail.
        if (step == 9) {
            frameBuffer = null;
            spriteData = null;
            frameLoaded = null;
            spriteBuffer = null;
            frameHeader = null;
        }
        System.gc();
    }

    /**
     * Copies exactly array2.length bytes from array at num and returns the offset just past them.
     */
    private static int copyBytes(byte[] array, byte[] array2, int num) {
        System.arraycopy(array, num, array2, 0, array2.length);
        return num + array2.length;
    }

    /**
     * Camera positions are fixed point with 10 fraction bits; shifting right by 10 gives pixels.
     */
    private static void updateTileCamera() {
        tileCameraX = cameraX >> 10;
        tileCameraY = cameraY >> 10;
    }

    /**
     * Draws the 16-pixel tile map under the camera, plus an extra row and column so partly
     * scrolled tiles still cover the screen edge.
     */
    private static void drawTiles(Graphics g) {
        tileCameraX = cameraX >> 10;
        tileCameraY = cameraY >> 10;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int startCol = tileCameraX / 16;
        int row = tileCameraY / 16;
        // The pixel remainder within a tile shifts every tile left and up by the same amount.
        int offsetX = tileCameraX % 16;
        int offsetY = tileCameraY % 16;
        int screenY = 0;
        for (; row < mapHeight && screenY < GameCanvas.screenHeight + 16; row++, screenY += 16) {
            int rowStart = row % mapHeight * mapWidth;
            int screenX = 0;
            for (int col = startCol; col < mapWidth && screenX < GameCanvas.screenWidth + 16; col++, screenX += 16) {
                int drawY = screenY - offsetY;
                int drawX = screenX - offsetX;
                int index = col + rowStart;
                // This check allows index equal to the length, which would read past the end of
                // the array.
                if (index >= 0 && index <= tileIndices.length) {
                    int tile = tileIndices[index] & 0xff;
                    if (tileFlags != null) {
                        g.drawRegion(frameImages[tile], 0, 0, 16, 16, tileFlags[index], drawX, drawY, 20);
                    } else {
                        g.drawImage(frameImages[tile], drawX, drawY, 20);
                    }
                }
                int attrIndex;
                // Cells out of range count as attribute 1, the same as tileAt reports outside the
                // map.
                if (((attrIndex = col + rowStart) < 0 ? (byte) 1
                        : attrIndex >= tileIndices.length ? (byte) 1 : (byte) (7 & tileAttrMap[attrIndex] >> 5)) == 1
                        && (6 == gameMode || !PlayerShip.facingRight)) {
                    int playerX = player.posX - cameraX >> 10;
                    int playerY = player.posY - cameraY + 32 >> 10;
                    // In modes 4 and 6 the marker is drawn on every such cell, otherwise only
                    // within 96 pixels of the player on both axes.
                    if (4 == gameMode || 6 == gameMode
                            || (playerX - screenX + offsetX > 0 ? playerX - screenX + offsetX
                                    : -(playerX - screenX + offsetX)) < 96
                            && (playerY - screenY + offsetY > 0 ? playerY - screenY + offsetY
                                    : -(playerY - screenY + offsetY)) < 96) {
                        // Each frame of the marker animation is held for three game frames.
                        int frame = frameCounter % (GameCanvas.frames[34].frameCounts[0] * 3) / 3;
                        GameCanvas.frames[34].drawFrame(g, 0, frame, screenX - offsetX, screenY - offsetY, 0);
                    }
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Returns false within 64 pixels of either side of the map, i.e. 4 tiles of 16; n is fixed
     * point.
     */
    static boolean isInside(int n) {
        if (n >> 10 < 64) {
            return false;
        }
        if (n >> 10 >= mapWidth - 4 << 4) {
            return false;
        }
        return true;
    }

    /**
     * Returns the 3-bit attribute of the cell, taken from the top bits of its attribute byte;
     * anywhere off the map counts as 1.
     */
    static byte tileAt(int x, int y) {
        // The range check uses x as fixed point but the cell lookup below divides x as pixels;
        // callers here pass pixel values.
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

    /**
     * Builds one attribute byte per map cell from record stageIndex*3+1; the table starts at
     * offset 4 and is indexed by tile id.
     */
    static void loadTileFlags() {
        ResourceLoader.open("l", Sound.levelPack);
        tileAttributes = ResourceLoader.read(stageIndex * 3 + 1);
        ResourceLoader.close();
        // Must run after loadTileMap has repeated the map, so the attribute map covers every cell.
        tileAttrMap = new byte[tileIndices.length];
        for (int i = 0; i < tileIndices.length; i++) {
            int tile = tileIndices[i] & 0xff;
            tileAttrMap[i] = tileAttributes[tile + 4];
        }
    }

    /**
     * Adds an actor to the draw list, kept sorted by layer then y, and to the matching typed list.
     * Returns false for null or when all 255 slots are full.
     */
    static boolean addObject(Actor actor) {
        if (actor == null) {
            return false;
        }
        // The fixed cap matches the 255-slot array made in resetStage.
        if (objectCount == 255) {
            return false;
        }
        // During updateObjects the list is being walked, so new actors are queued and inserted
        // once the walk ends.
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
            if ((diff = other.layer != actor.layer ? other.layer - actor.layer : other.posY - actor.posY) < 0) {
                low = mid + 1;
                continue;
            }
            // On an exact tie the new actor goes before the equal one.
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
        // The typed lists have fixed sizes of 50, 10, 2 and 5 in resetStage; when full the actor
        // is still drawn but not listed.
        if (actor.type == 50) {
            if (actor != null && bonusCount != 50) {
                bonusObjects[bonusCount++] = actor;
                PlayerShip.ammo++;
                countBonus();
            }
        }
        if (actor.type == 70) {
            if (actor != null && missileCount != 10) {
                missileObjects[missileCount++] = actor;
                switch (actor.parameters[1]) {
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
        if (actor.type == 15) {
            if (actor != null && shieldCount != 2) {
                shieldObjects[shieldCount++] = actor;
            }
        }
        if (actor.type == 16) {
            if (actor != null && rocketCount != 5) {
                rocketObjects[rocketCount++] = actor;
            }
        }
        countBonus();
        return true;
    }

    /**
     * Removes the actor at index, keeping the order of the rest, and also takes it out of
     * whichever typed list holds it.
     */
    private static void removeAt(int index) {
        Actor actor = objects[index];
        int j;
        for (j = index + 1; j < objectCount; j++) {
            objects[j - 1] = objects[j];
        }
        objectCount--;
        // The freed last slot is cleared so the actor is not kept alive by the array.
        objects[objectCount] = null;
        if (actor.type == 50) {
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
        // Weapon counters are decremented by the same parameters[1] mapping used when the actor
        // was added, so they stay in step.
        if (actor.type == 70) {
            for (int i = 0; i < missileCount; i++) {
                if (missileObjects[i] == actor) {
                    for (j = i + 1; j < missileCount; j++) {
                        missileObjects[j - 1] = missileObjects[j];
                    }
                    switch (actor.parameters[1]) {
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
        if (actor.type == 15) {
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
        if (actor.type == 16) {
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
        if (60 == actor.type) {
            PlayerShip.homeTarget = null;
        }
    }

    /**
     * Removes by identity; returns false if the actor is not in the list.
     */
    static boolean removeObject(Actor actor) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == actor) {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads record stageNum*3+2, tiles the map by the repeat counts in bytes 4 and 5, and sets
     * world size and camera limits.
     */
    static void loadTileMap(int stageNum) {
        ResourceLoader.open("l", Sound.levelPack);
        stageBytes = ResourceLoader.read(stageNum * 3 + 2);
        ResourceLoader.close();

        tileScaleX = ByteReader.readUByte(stageBytes, 4);
        tileScaleY = ByteReader.readUByte(stageBytes, 5);

        // The counts are cast to short, so a map whose repeated size passes 32767 tiles would
        // wrap.
        short newWidth = (short) (tileScaleX * mapWidth);
        short newHeight = (short) (tileScaleY * mapHeight);

        // World sizes are in fixed point: tiles times 16 pixels times 1024, e.g. 20 tiles become
        // 327680.
        worldWidth = newWidth << 4 << 10;
        viewHeight = GameCanvas.screenHeight << 10;
        worldHeight = newHeight << 4 << 10;

        // repeat the map horizontally and vertically
        if (tileScaleX != 1 || tileScaleY != 1) {
            int oldTotal;
            // Each of the tileScaleX*tileScaleY copies is a whole block of the old map, placed one
            // after another, not interleaved row by row.
            byte[] newTileIds = new byte[(oldTotal = mapWidth * mapHeight) * tileScaleX * tileScaleY];
            for (int sY = 0; sY < mapHeight; sY++) {
                for (int eY = 0; eY < tileScaleY; eY++) {
                    for (int sX = 0; sX < tileScaleX; sX++) {
                        int newOffset = (sX + eY * tileScaleX) * oldTotal + sY * mapWidth;
                        System.arraycopy(tileIndices, sY * mapWidth, newTileIds, newOffset, mapWidth);
                    }
                }
            }
            tileIndices = null;
            tileIndices = newTileIds;
            mapWidth = newWidth;
            mapHeight = newHeight;
            System.gc();
        }

        mapCols = mapWidth;
        mapRows = mapHeight;
        // A map narrower than the screen gets a horizontal limit of 0 so the camera never goes
        // negative.
        maxCameraX = (0 >= (mapCols << 4) - GameCanvas.screenWidth) ? 0 : (mapCols << 4) - GameCanvas.screenWidth;
        maxCameraX <<= 10;
        // The vertical limit leaves out one extra tile row of 16 pixels at the bottom.
        maxCameraY = (mapRows << 4) - GameCanvas.screenHeight - 16;
        maxCameraY <<= 10;
        worldMaxX = maxCameraX + (GameCanvas.screenWidth << 10);

        // Dropping the 10 fraction bits keeps the bottom camera limit on a whole pixel.
        maxCameraY &= ~0x3ff;
    }

    /**
     * Loads sprite sets for slots i up to n that loadStageInfo marked as needed and that are not
     * already loaded.
     */
    static void loadSpriteImages(int i, int n) {
        ResourceLoader.open("s", Sound.spritePack);
        for (; i < n; i++) {
            if (spawnFlags[i] != -1 && GameCanvas.frames[i] == null) {
                byte[] bytes = ResourceLoader.read(i);
                GameCanvas.frames[i] = new FrameSet();
                GameCanvas.frames[i].load(bytes, 0);
            }
        }
        ResourceLoader.close();
    }

    /**
     * Loads the image for each needed slot into the frame set it maps to; slots with id -1 are
     * skipped.
     */
    static void loadImages(int i, int n) {
        ResourceLoader.open("i", Sound.imagePack);
        for (; i < n; i++) {
            short frameId;
            if ((frameId = spawnIds[i]) != -1) {
                byte[] bytes = ResourceLoader.read(i);
                GameCanvas.frames[frameId].loadImage(bytes);
                GameScreens.markSlot(frameId);
            }
        }
        ResourceLoader.close();
    }

    /**
     * Puts all per-stage state back to its start values and makes fresh object lists and bullet
     * rings; must run before loadStageInfo adds actors.
     */
    static void resetStage() {
        GameCanvas.shakeTimer = 0;
        PlayerShip.canFire = false;
        Actor.bossHealth = 50;
        Actor.flashing = false;
        GameScreens.hideHud();
        pauseRequested = false;
        Enemy.attackMode = false;
        Enemy.hold = false;
        PlayerShip.combo = 0;
        fadeOut = false;
        GameCanvas.hitsTaken = 0;
        GameCanvas.bonusTimer = 0;
        countdownActive = false;
        waitForBoss = false;
        enemyInRange = false;
        enemyInSight = false;
        GameCanvas.bonusOneDone = false;
        GameCanvas.bonusTwoDone = false;
        Actor.pendingScroll = -1;
        Actor.dyingSpeed = false;
        Actor.fireNow = false;
        PlayerShip.lastEnemyY = -1;
        PlayerShip.restoreFlag = 0;
        PlayerShip.retreating = false;
        PlayerShip.burstState = 0;
        PlayerShip.burstCount = 50;
        Actor.hideHud = false;
        GameCanvas.scoreTable = new int[30][7];
        PlayerShip.streakCount = 0;
        PlayerShip.streakTimer = 0;
        cameraShakeX = 0;
        cameraShakeY = 0;
        worldScrolled = false;
        PlayerShip.facingRight = true;
        PlayerShip.deathFlag = false;
        Actor.bossShown = false;
        PlayerShip.lastLevel = 0;
        PlayerShip.ammo = 0;
        menuVisible = false;
        transitionActive = false;
        levelStarting = false;
        cameraTimerRight = 0;
        cameraTimer = 153;
        PlayerShip.accel = 0;
        PlayerShip.verticalSpeed = 0;
        PlayerShip.cooldowns = new int[4];
        for (int i = 0; i < 4; i++) {
            PlayerShip.cooldowns[i] = 0;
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
        // 255 slots match the limit checked in addObject.
        objects = new Actor[255];
        shieldCount = 0;
        shieldObjects = new Actor[2];
        rocketCount = 0;
        rocketObjects = new Actor[5];
        bonusCount = 0;
        PlayerShip.ammo = 0;
        bonusObjects = new Actor[50];
        spareObjects = new Actor[10];
        for (int i = 0; i < 10; i++) {
            spareObjects[i] = null;
        }
        pendingCount = 0;
        activeSlots = new Actor[64];
        PlayerShip.trailHead = 0;
        PlayerShip.trailTail = 0;
        PlayerShip.trailDelay = 0;
        // Trail and shot rings hold 54 entries and enemy bullets 70; scrollWorld and updateObjects
        // wrap indices with these same sizes.
        PlayerShip.trailX = new int[54];
        PlayerShip.trailActive = new boolean[54];
        PlayerShip.trailY = new int[54];
        PlayerShip.shotHead = 0;
        PlayerShip.shotTail = 0;
        PlayerShip.shotX = new int[54];
        PlayerShip.shotActive = new boolean[54];
        PlayerShip.shotY = new int[54];
        Enemy.bulletHead = 0;
        Enemy.bulletTail = 0;
        Enemy.bulletX = new int[70];
        Enemy.bulletWall = new boolean[70];
        Enemy.bulletAlive = new boolean[70];
        Enemy.bulletY = new int[70];
        Enemy.bulletDX = new int[70];
        Enemy.bulletDY = new int[70];
        PlayerShip.fireMode = PlayerShip.startMode;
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
        // tileRows.
        GameCanvas.frames[31].paletteIndex = tileRows;
        GameCanvas.frames[31].palette.setIndex(tileRows);
        GameCanvas.frames[31].palette.apply(false);
        GameCanvas.killsA = 0;
        GameCanvas.killsB = 0;
        GameCanvas.killsC = 0;
        GameCanvas.killsD = 0;
        GameCanvas.killsE = 0;
        GameCanvas.killsG = 0;
        GameCanvas.killsH = 0;
        GameCanvas.killsI = 0;
        GameCanvas.killsF = 0;
        GameCanvas.bonusJ = false;
    }

    /**
     * Sets the vertical screen position the camera keeps the player at, as fixed point, for the
     * current mode.
     */
    static void setCamera() {
        switch (gameMode) {
            case 0: {
                // The bottom margin is a fifth of the screen but never less than the player sprite
                // height plus 16 pixels.
                int margin = GameCanvas.screenHeight / 5;
                int frameId;
                if (9 == stageIndex) {
                    frameId = 4;
                } else {
                    frameId = PlayerShip.xOrder[scoreLimit];
                }
                if (margin < GameCanvas.frames[frameId].heights[0] + 16) {
                    margin = GameCanvas.frames[frameId].heights[0] + 16;
                }
                cameraTarget = GameCanvas.screenHeight - margin << 10;
                return;
            }
            case 1:
                PlayerShip.idleTimer = 0;
                Actor.lockedTarget = null;
                cameraTarget = (GameCanvas.screenHeight << 10) / 2;
                PlayerShip.heading = 0;
                return;
            case 3:
                cameraTarget = GameCanvas.screenHeight / 2 << 10;
                PlayerShip.climbRate = 30;
                return;
            case 4:
                cameraTarget = GameCanvas.screenHeight - GameCanvas.screenHeight / 3 << 10;
                PlayerShip.maxX = 6144;
                PlayerShip.maxRise = 6144;
                return;
            case 5: {
                bossStage = true;
                int margin;
                if ((margin = GameCanvas.screenHeight / 5) < GameCanvas.frames[PlayerShip.xOrder[scoreLimit]].heights[0] + 8) {
                    margin = GameCanvas.frames[PlayerShip.xOrder[scoreLimit]].heights[0] + 8;
                }
                cameraTarget = GameCanvas.screenHeight - margin << 10;
                break;
            }
            default:
                break;
        }
    }

    static void updateCamera() {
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
     * Reads the object list of the stage twice. With mode false it only walks records to mark
     * which sprites and images are needed and counts the path markers. With mode true it creates
     * the actors; record adds them to the level totals.
     */
    static void loadStageInfo(boolean mode, boolean record) {
        int pos = 2 + 4;
        // The object count is at offset 6, right after the two repeat counts.
        short count = ByteReader.readUByte(stageBytes, pos);
        pos++;
        int mapIndex = 0;
        enemyIndex = 0;
        // Only the marking pass clears the tables; the creating pass relies on what it marked.
        if (!mode) {
            for (int i = 0; i < 60; i++) {
                spawnFlags[i] = -1;
            }
            for (int i = 0; i < 60; i++) {
                spawnIds[i] = -1;
            }
        }
        Actor[] created = null;
        if (mode) {
            created = new Actor[count];
        }
        for (int index = 0; index < count; index++) {
            short kind = ByteReader.readUByte(stageBytes, pos);
            pos++;
            // Positions are stored in 16-pixel cells; adding 8 puts the object at the cell centre,
            // e.g. cell 3 gives 56.
            short x = (short) ((ByteReader.readShort(stageBytes, pos) << 4) + 8);
            pos += 2;
            short y = (short) ((ByteReader.readShort(stageBytes, pos) << 4) + 8);
            pos += 2;
            short frame;
            short spriteId;
            short layer;
            // Kinds 100..121 carry no sprite fields, so their record is four bytes shorter.
            if (kind >= 100 && kind <= 121) {
                frame = 0;
                spriteId = -1;
                layer = 49;
            } else {
                frame = ByteReader.readUByte(stageBytes, pos);
                pos++;
                short spriteType = ByteReader.readUByte(stageBytes, pos);
                pos++;
                // One byte of the sprite fields is skipped.
                pos++;
                layer = ByteReader.readUByte(stageBytes, pos);
                pos++;
                // spawnMap holds two entries per sprite type, a sprite slot and an image slot.
                mapIndex = spriteType << 1;
                spriteId = spawnMap[mapIndex];
                short imageId = spawnMap[mapIndex + 1];
                // On stage kind 4 the player record does not mark a sprite.
                if (kind != 0 || 4 != stageKind) {
                    spawnFlags[spriteId] = 1;
                    spawnIds[imageId] = spriteId;
                }
            }
            switch (kind) {
                case 0: {
                    if (mode) {
                        int playerSprite;
                        switch (stageKind) {
                            case 4:
                                player = new PlayerShip(x << 10, y << 10, -1, layer);
                                playerSprite = -1;
                                break;
                            case 9:
                                player = new PlayerShip(x << 10, y << 10, 4, layer);
                                playerSprite = 4;
                                break;
                            default:
                                player = new PlayerShip(x << 10, y << 10, PlayerShip.xOrder[scoreLimit], layer);
                                playerSprite = PlayerShip.xOrder[scoreLimit];
                                break;
                        }
                        Actor.addObj(player);
                        player.setMode(0);
                        if (PlayerShip.paused) {
                            player.posY = PlayerShip.pulse;
                        }
                        // The camera starts with the player centred across and two thirds down the
                        // screen, then is clamped to the map.
                        cameraX = player.posX - (GameCanvas.screenWidth / 2 << 10);
                        cameraY = player.posY - (2 * GameCanvas.screenHeight / 3 << 10);
                        setCameraPosition(cameraX, cameraY);
                        addObject(player);
                        created[index] = player;
                        playerShadow = new Actor(71, player.posX, player.posY - (viewHeight / 4 & ~0x3ff), 33, 102);
                        playerShadow.drawMode = 1;
                        addObject(playerShadow);
                        player.body = new Limb(GameCanvas.frames[17]);
                        player.body.setPose((short) 2);
                        if (1 == gameMode) {
                            Actor.crosshair = new Limb(GameCanvas.frames[39]);
                            Actor.crosshair.setPose((short) 0);
                            Actor.crosshair.moveTo(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
                            player.head = new Limb(GameCanvas.frames[35]);
                            player.head.setPose((short) 3);
                        } else {
                            player.head = new Limb(GameCanvas.frames[17]);
                            player.head.setPose((short) 2);
                        }
                        player.leftLeg = new Limb(GameCanvas.frames[29]);
                        player.rightLeg = new Limb(GameCanvas.frames[29]);
                        Actor.wingLeft = new PlayerShip(1, x << 10, y << 10, playerSprite, layer + 1, 1);
                        Actor.wingLeft.leftLeg = new Limb(GameCanvas.frames[29]);
                        Actor.wingLeft.rightLeg = new Limb(GameCanvas.frames[29]);
                        Actor.wingLeft.parameters[0] = 8;
                        Actor.wingLeft.parameters[3] = PlayerShip.maxAccel;
                        Actor.wingLeft.parameters[4] = 20;
                        Actor.wingLeft.parameters[2] = 2;
                        Actor.wingLeft.xs = new int[1];
                        Actor.wingLeft.ys = new int[1];
                        Actor.wingLeft.pointValues = new int[1];
                        Actor.wingLeft.pathIndex = 0;
                        Actor.wingLeft.body = new Limb(GameCanvas.frames[17]);
                        Actor.wingLeft.body.setPose((short) 2);
                        Actor.wingLeft.head = new Limb(GameCanvas.frames[17]);
                        Actor.wingLeft.head.setPose((short) 2);
                        Actor.wingRight = new PlayerShip(1, x << 10, y << 10, playerSprite, layer + 1, 1);
                        Actor.wingRight.leftLeg = new Limb(GameCanvas.frames[29]);
                        Actor.wingRight.rightLeg = new Limb(GameCanvas.frames[29]);
                        Actor.wingRight.parameters[0] = 8;
                        Actor.wingRight.parameters[3] = PlayerShip.maxAccel;
                        Actor.wingRight.parameters[4] = 20;
                        Actor.wingRight.parameters[2] = 2;
                        Actor.wingRight.xs = new int[1];
                        Actor.wingRight.ys = new int[1];
                        Actor.wingRight.pointValues = new int[1];
                        Actor.wingRight.pathIndex = 0;
                        Actor.wingRight.body = new Limb(GameCanvas.frames[17]);
                        Actor.wingRight.body.setPose((short) 2);
                        Actor.wingRight.head = new Limb(GameCanvas.frames[17]);
                        Actor.wingRight.head.setPose((short) 2);
                        addObject(Actor.wingRight);
                        addObject(Actor.wingLeft);
                        Actor turret = new Actor(10, x << 10, (y << 10) + 71680, 28, 6);
                        turret.setFrame(0);
                        Actor.turret = turret;
                        addObject(turret);
                        // After the wings and turret are placed, the player is moved to the
                        // horizontal centre of the world.
                        player.posX = worldWidth / 2;
                    }
                    break;
                }
                case 40: {
                    // When resuming, only objects above the saved position are recreated.
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, spriteId, layer);
                        obj.setFrame(frame);
                        addObject(obj);
                        created[index] = obj;
                    }
                    break;
                }
                case 50:
                case 51:
                case 55:
                case 56: {
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        // Enemy records carry type, 16-bit health, behaviour and speed, and groups
                        // add size, a parameter and the index of their parent.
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
                                // A group counts as groupSize enemies, one of which is counted
                                // below.
                                GameCanvas.enemiesTotal += groupSize - 1;
                            }
                        }
                        Enemy enemy = new Enemy(kind, x << 10, y << 10, spriteId, layer, enemyType);
                        if (56 == kind) {
                            if (enemy.posX > worldWidth / 2) {
                                // Kind 56 enemies start 16 pixels beyond the nearer side of the
                                // world.
                                enemy.posX = worldWidth + 16384;
                            } else {
                                enemy.posX = -16384;
                            }
                        }
                        enemy.parameters[1] = enemyType;
                        enemy.parameters[0] = 0;
                        enemy.parameters[2] = health;
                        enemy.parameters[3] = health;
                        enemy.parameters[7] = behaviour;
                        enemy.parameters[4] = 0;
                        // Speed is stored in pixels and becomes fixed point: speed<<14 then
                        // divided by 16, i.e. speed*1024.
                        enemy.parameters[5] = (speed << 10 << 4) / 16;
                        enemy.parameters[12] = spawnAngles[mapIndex / 2];
                        enemy.parameters[11] = 0;
                        // Enemies on the right half face left, the rest face right.
                        enemy.parameters[13] = enemy.posX > worldWidth / 2 ? -1 : 1;
                        if (55 == kind || 56 == kind) {
                            enemy.parameters[15] = groupSize;
                            enemy.parameters[16] = groupParam;
                            enemy.parameters[17] = parentIndex;
                            enemy.parameters[18] = 0;
                        }
                        enemy.body = new Limb(GameCanvas.frames[17]);
                        enemy.body.setPose((short) 1);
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
                                    enemy.setFrame(frame);
                                    short childCount = ByteReader.readUByte(stageBytes, pos);
                                    pos++;
                                    enemy.children = new Actor[childCount];
                                    int[][] points = enemy.getPoints();
                                    int pointCount = enemy.pointCount();
                                    for (int childIndex = 0; childIndex < childCount; childIndex++) {
                                        int childType;
                                        int childSprite;
                                        // Children are matched with the path points counted from
                                        // the end, and the point's marker picks their type.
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
                                        child.body = new Limb(GameCanvas.frames[17]);
                                        child.body.setPose((short) 2);
                                        child.parameters[2] = 80;
                                        child.parameters[8] = 0;
                                        child.parameters[9] = 0;
                                        child.parameters[1] = childType;
                                        child.parameters[14] = 0;
                                        enemy.children[childIndex] = child;
                                    }
                                    if (record) {
                                        GameCanvas.squadsTotal++;
                                    }
                                }
                                if (enemyType == 5) {
                                    enemy.parameters[8] = 5;
                                    enemy.setFrame(frame);
                                    Actor child = new Enemy(x << 10, y << 10, 21, layer + 1);
                                    child.owner = enemy;
                                    child.body = new Limb(GameCanvas.frames[17]);
                                    child.body.setPose((short) 2);
                                    child.parameters[8] = 5;
                                    child.parameters[6] = 0;
                                    child.parameters[1] = 16;
                                    child.parameters[14] = 0;
                                    child.parameters[2] = 80;
                                    child.posX = enemy.posX;
                                    child.posY = enemy.posY + 32768;
                                    enemy.children = new Actor[1];
                                    enemy.children[0] = child;
                                    if (record) {
                                        GameCanvas.carriersTotal++;
                                    }
                                }
                                if (enemyType == 19) {
                                    enemy.parameters[8] = 0;
                                    enemy.setFrame(frame);
                                    Actor child = new Enemy(x << 10, y << 10, 22, layer + 1);
                                    child.owner = enemy;
                                    child.body = new Limb(GameCanvas.frames[17]);
                                    child.body.setPose((short) 2);
                                    child.parameters[8] = 0;
                                    child.parameters[6] = 0;
                                    child.parameters[1] = 17;
                                    child.parameters[14] = 0;
                                    child.parameters[2] = 80;
                                    int[][] points = enemy.getPoints();
                                    int pointCount = enemy.pointCount();
                                    child.posX = points[pointCount - 3][0];
                                    child.posY = points[pointCount - 3][1];
                                    enemy.children = new Actor[1];
                                    enemy.children[0] = child;
                                    enemy.trackX = new int[2][];
                                    enemy.pathX = new int[2][];
                                    int[][] track = enemy.getPoints();
                                    int trackCount = enemy.pointCount();
                                    int lastMarked = -1;
                                    // The child starts at the last point on the path marked 2, if
                                    // there is one.
                                    for (int p = 1; p < trackCount; p++) {
                                        if (track[p][4] == 2) {
                                            lastMarked = p;
                                        }
                                    }
                                    if (lastMarked != -1) {
                                        child.posX = track[lastMarked][0];
                                        child.posY = track[lastMarked][1];
                                    }
                                    // Both trails are filled with ten copies of the last and
                                    // second to last path points.
                                    for (int t = 1; t <= 2; t++) {
                                        enemy.trackX[t - 1] = new int[10];
                                        enemy.pathX[t - 1] = new int[10];
                                        for (int k = 0; k <= 9; k++) {
                                            enemy.trackX[t - 1][k] = track[trackCount - t][0];
                                            enemy.pathX[t - 1][k] = track[trackCount - t][1];
                                        }
                                    }
                                    if (record) {
                                        GameCanvas.squadsTotal++;
                                    }
                                }
                                int fromStart = 0;
                                if (enemy.parameters[1] != 1 && enemy.parameters[1] != 18) {
                                    if (enemy.parameters[1] == 14) {
                                        enemy.parameters[9] = 0;
                                        if (record) {
                                            GameCanvas.enemiesTotal++;
                                        }
                                    } else if (8 != enemy.parameters[1] && 29 != enemy.parameters[1]
                                            && 19 != enemy.parameters[1] && 5 != enemy.parameters[1]) {
                                        if (20 == enemy.parameters[1]) {
                                            enemy.parameters[6] = 60;
                                            enemy.setFrame(0);
                                        }
                                    } else {
                                        if (0 == ByteReader.readUByte(stageBytes, pos)) {
                                            fromStart = 0;
                                        } else {
                                            fromStart = 1;
                                        }
                                        pos++;
                                        enemy.parameters[14] = ByteReader.readUShort(stageBytes, pos);
                                        pos += 2;
                                    }
                                } else {
                                    enemy.parameters[6] = 60;
                                    enemy.setFrame(0);
                                    if (record) {
                                        GameCanvas.enemiesTotal++;
                                    }
                                }
                                pos += 2;
                                // With fromStart set, slot 0 is the enemy's current spot and the
                                // stored points follow it.
                                int waypointCount = ByteReader.readUByte(stageBytes, pos) + fromStart;
                                pos++;
                                if (waypointCount > 0) {
                                    enemy.xs = new int[waypointCount];
                                    enemy.ys = new int[waypointCount];
                                    enemy.pointValues = new int[waypointCount];
                                    if (fromStart == 0) {
                                        enemy.pathIndex = 0;
                                        if (enemy.parameters[1] != 20 && enemy.parameters[1] != 1
                                                && enemy.parameters[1] != 18) {
                                            enemy.parameters[9] = 0;
                                        }
                                    } else {
                                        enemy.parameters[9] = 1;
                                        enemy.pathIndex = 1;
                                        enemy.xs[0] = enemy.posX;
                                        enemy.ys[0] = enemy.posY;
                                    }
                                    for (int w = fromStart; w < waypointCount; w++) {
                                        // Waypoints are stored as cells and become cell centres in
                                        // fixed point.
                                        enemy.xs[w] = (ByteReader.readUShort(stageBytes, pos) << 4) + 8 << 10;
                                        enemy.ys[w] = (ByteReader.readUShort(stageBytes, pos + 2) << 4) + 8 << 10;
                                        pos += 4;
                                        enemy.pointValues[w] = stageBytes[pos++] & 0xff;
                                    }
                                } else {
                                    // No waypoints gives pathIndex -1, which the heading step
                                    // below checks for.
                                    enemy.pathIndex = -1;
                                }
                                if (enemy.parameters[1] == 14 && enemy.pathIndex >= 0) {
                                    // The heading toward the first point is rounded down to a
                                    // multiple of 15 degrees, e.g. 52 becomes 45 and frame 13.
                                    enemy.parameters[8] = GameCanvas.angleOf(enemy.xs[enemy.pathIndex] - enemy.posX >> 10,
                                            enemy.ys[enemy.pathIndex] - enemy.posY >> 10) / 15 * 15 % 360;
                                    enemy.setFrame(10 + enemy.parameters[8] / 15);
                                    enemy.parameters[10] = enemy.parameters[8];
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
                                if (22 != enemyType && 24 != enemyType && 27 != enemyType && 26 != enemyType) {
                                    if (6 == enemyType) {
                                        enemy.parameters[8] = ByteReader.readUByte(stageBytes, pos);
                                        pos++;
                                        if (record) {
                                            GameCanvas.enemiesTotal++;
                                        }
                                    } else if (9 == enemyType) {
                                        enemy.children = new Actor[2];
                                        for (int childIndex = 0; childIndex < 2; childIndex++) {
                                            Actor child = new Enemy(x << 10, y << 10, 21, layer);
                                            child.owner = enemy;
                                            child.body = new Limb(GameCanvas.frames[17]);
                                            child.body.setPose((short) 2);
                                            child.parameters[2] = 80;
                                            child.parameters[8] = 0;
                                            child.parameters[9] = 0;
                                            child.parameters[1] = 16;
                                            child.parameters[14] = 0;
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
                                            enemy.parameters[10] = enemy.posX;
                                            enemy.parameters[9] = enemy.posY;
                                            enemy.parameters[5] = 0;
                                            if (record) {
                                                GameCanvas.enemiesTotal++;
                                            }
                                        }
                                    } else {
                                        enemy.extraLimb = new Limb(GameCanvas.frames[26]);
                                        enemy.extraLimb.setPose((short) 0);
                                        if (record) {
                                            GameCanvas.turretsTotal++;
                                        }
                                    }
                                    if (22 == enemyType || 26 == enemyType) {
                                        Actor child = new Enemy(x << 10, y << 10, 21, layer + 1);
                                        child.owner = enemy;
                                        child.body = new Limb(GameCanvas.frames[17]);
                                        child.body.setPose((short) 2);
                                        child.parameters[8] = 5;
                                        child.parameters[6] = 60;
                                        child.parameters[1] = 16;
                                        child.parameters[14] = 0;
                                        child.parameters[2] = 80;
                                        child.posX = enemy.posX;
                                        child.posY = enemy.posY + 32768;
                                        enemy.children = new Actor[1];
                                        enemy.children[0] = child;
                                    }
                                }
                                enemy.parameters[6] = 60;
                                enemy.setFrame(0);
                                break;
                            }
                            case 4: {
                                enemy.setFrame(frame);
                                Actor child = new Enemy(x << 10, y << 10, 22, layer + 1);
                                child.owner = enemy;
                                child.body = new Limb(GameCanvas.frames[17]);
                                child.body.setPose((short) 2);
                                child.parameters[8] = 0;
                                child.parameters[9] = 0;
                                child.parameters[1] = 17;
                                child.parameters[14] = 0;
                                child.parameters[2] = 80;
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
                                enemy.parameters[8] = 0;
                                enemy.parameters[9] = 0;
                                enemy.posX = worldWidth / 2;
                                PlayerShip.center = enemy;
                                enemy.extraLimb = new Limb(GameCanvas.frames[15]);
                                enemy.extraLimb.setPose((short) 0);
                                break;
                            case 13:
                            case 25:
                                redrawFlag = true;
                                enemy.parameters[8] = 270;
                                enemy.parameters[9] = -1;
                                if (13 == enemyType) {
                                    PlayerShip.targetActor = enemy;
                                    enemy.setFrame(17);
                                    enemy.posX = worldWidth / 2;
                                    break;
                                }
                                if (25 == enemyType) {
                                    enemy.posX = worldWidth / 2;
                                    enemy.parameters[6] = 60;
                                    enemy.parameters[5] = 1;
                                    PlayerShip.anchor = enemy;
                                }
                                break;
                            case 16:
                                enemy.parameters[8] = 0;
                                enemy.parameters[9] = 0;
                                enemy.parameters[8] = 5;
                                enemy.parameters[6] = 60;
                                enemy.parameters[14] = 1;
                                enemy.setFrame(frame);
                                if (record) {
                                    GameCanvas.minesTotal++;
                                }
                                break;
                            case 17:
                                enemy.parameters[8] = 0;
                                enemy.parameters[6] = 60;
                                enemy.parameters[14] = 0;
                                if (record) {
                                    GameCanvas.minesTotal++;
                                }
                                break;
                            case 28:
                                enemy.posX = worldWidth / 2;
                                enemy.xs = new int[1];
                                enemy.ys = new int[1];
                                enemy.xs[0] = enemy.posX;
                                enemy.parameters[6] = 0;
                                enemy.ys[0] = 16384;
                                enemy.parameters[10] = 90;
                                enemy.parameters[9] = GameCanvas.screenHeight / 2;
                                if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                                    enemy.parameters[14] = 1;
                                } else {
                                    enemy.parameters[14] = -1;
                                }
                                if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                                    enemy.parameters[8] = 1;
                                } else {
                                    enemy.parameters[8] = -1;
                                }
                                enemy.extraLimb = new Limb(GameCanvas.frames[42]);
                                enemy.extraLimb.setPose((short) 0);
                                if (record) {
                                    GameCanvas.enemiesTotal++;
                                }
                                break;
                            default:
                                if (enemyType == 0) {
                                    enemy.parameters[8] = ByteReader.readUShort(stageBytes, pos);
                                    pos += 2;
                                    int direction = enemy.parameters[8] / 45;
                                    if (50 == kind && 9 == enemy.stage && enemy.parameters[8] > 45
                                            && enemy.parameters[8] < 135) {
                                        enemy.setFrame(12);
                                    } else if (50 == kind && 10 == enemy.stage && enemy.parameters[8] >= 68
                                            && enemy.parameters[8] <= 112) {
                                        enemy.setFrame(12);
                                    } else {
                                        enemy.setFrame(direction + 10);
                                    }
                                } else {
                                    enemy.setFrame(0);
                                }
                                enemy.parameters[6] = 60;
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
                                    spawnFlags[15] = 1;
                                    spawnIds[15] = 15;
                                } else if (28 == enemyType) {
                                    spawnFlags[42] = 1;
                                    spawnIds[42] = 42;
                                }
                            } else {
                                spawnFlags[26] = 1;
                                spawnIds[26] = 26;
                                pos++;
                            }
                        } else {
                            pos++;
                        }
                    } else {
                        if (enemyType == 5 || enemyType == 19) {
                            pos++;
                            pos += 2;
                        }
                        if (enemyType == 8 || 29 == enemyType) {
                            if (ByteReader.readUByte(stageBytes, pos) > 2) {
                                spawnFlags[25] = 1;
                                spawnIds[25] = 25;
                                spawnFlags[26] = 1;
                                spawnIds[26] = 26;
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
                        // Each waypoint takes five bytes: two 16-bit coordinates and one value.
                        pos += waypointCount * 5;
                    }
                    if (29 == enemyType || 8 == enemyType || 19 == enemyType || 4 == enemyType) {
                        spawnFlags[22] = 1;
                        spawnIds[22] = 22;
                    }
                    if (29 != enemyType && 8 != enemyType && 5 != enemyType) {
                        break;
                    }
                    spawnFlags[21] = 1;
                    spawnIds[21] = 21;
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
                    if (kind != 106) {
                        if (116 != kind && 101 != kind && 108 != kind && 109 != kind) {
                            if (kind == 120) {
                                spawnFlags[37] = 1;
                                spawnIds[37] = 37;
                            }
                        } else if (mode) {
                            // In the marking pass only the count is kept; the creating pass stores
                            // each marker's y in the array sized from that count.
                            enemyTargetCounts[enemyIndex] = y << 10;
                            enemyIndex++;
                        } else {
                            enemyIndex++;
                        }
                    }
                    if (!mode && 109 == kind) {
                        spawnFlags[40] = 1;
                        spawnIds[40] = 40;
                    }
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        int objLayer = -1;
                        if (kind == 120) {
                            objLayer = 50;
                        }
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, objLayer, 0);
                        obj.parameters[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        addObject(obj);
                        if (101 == kind || 103 == kind || 107 == kind || 109 == kind || 116 == kind) {
                            obj.parameters[3] = -1;
                        }
                        created[index] = obj;
                        break;
                    }
                    pos += 4;
                    break;
                }
                case 117: {
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        Actor obj;
                        PlayerShip.homeTarget = obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.parameters[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[4] = stageBytes[pos++] & 0xff;
                        obj.parameters[5] = stageBytes[pos++] & 0xff;
                        obj.parameters[6] = stageBytes[pos++] & 0xff;
                        addObject(obj);
                        created[index] = obj;
                        break;
                    }
                    pos += 7;
                    spawnFlags[14] = 1;
                    spawnIds[14] = 14;
                    break;
                }
                case 118: {
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.parameters[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[4] = ByteReader.readUShort(stageBytes, pos);
                        pos += 2;
                        obj.parameters[3] = -1;
                        addObject(obj);
                        created[index] = obj;
                        if (record) {
                            GameCanvas.enemiesTotal += 3;
                        }
                        break;
                    }
                    spawnFlags[19] = 1;
                    spawnIds[19] = 19;
                    spawnFlags[43] = 1;
                    spawnIds[43] = 43;
                    pos += 6;
                    break;
                }
                case 119: {
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.parameters[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[4] = 0;
                        obj.children = new Actor[10];
                        addObject(obj);
                        created[index] = obj;
                        break;
                    }
                    pos += 4;
                    break;
                }
                case 121: {
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, -1, -1, 0);
                        obj.parameters[1] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[2] = ByteReader.readUShort(stageBytes, pos) << 4;
                        pos += 2;
                        obj.parameters[3] = -1;
                        obj.parameters[4] = stageBytes[pos] & 0xff;
                        pos++;
                        obj.parameters[5] = ByteReader.readUShort(stageBytes, pos);
                        pos += 2;
                        addObject(obj);
                        created[index] = obj;
                        break;
                    }
                    pos += 6;
                    break;
                }
                default: {
                    if (mode && (!PlayerShip.paused || y << 10 < PlayerShip.pulse)) {
                        Actor obj = new Actor(kind, x << 10, y << 10, spriteId, layer);
                        obj.setFrame(frame);
                        addObject(obj);
                        created[index] = obj;
                    }
                    break;
                }
            }
        }
        if (mode) {
            // Path records follow the objects and are read only in the creating pass.
            Actor.pathFrames = new short[Actor.pathCount = stageBytes[pos++]];
            Actor.pathLengths = new short[Actor.pathCount];
            Actor.pathXs = new int[Actor.pathCount][];
            Actor.pathYs = new int[Actor.pathCount][];
            Actor.pathSegs = new int[Actor.pathCount][][];
            for (int path = 0; path < Actor.pathCount; path++) {
                short pathKind = (short) (stageBytes[pos++] & 0xff);
                short startX = (short) ((ByteReader.readUShort(stageBytes, pos) << 4) + 8);
                pos += 2;
                short startY = (short) ((ByteReader.readUShort(stageBytes, pos) << 4) + 8);
                pos += 2;
                int endX = ByteReader.readUShort(stageBytes, pos) << 4;
                pos += 2;
                int endY = ByteReader.readUShort(stageBytes, pos) << 4;
                pos += 2;
                Actor.pathFrames[path] = ByteReader.readShort(stageBytes, pos);
                pos += 2;
                Actor.pathLengths[path] = ByteReader.readShort(stageBytes, pos);
                pos += 2;
                Actor obj = new Actor(pathKind, startX << 10, startY << 10, -1, -1, 10);
                obj.parameters[1] = endX;
                obj.parameters[2] = endY;
                obj.parameters[3] = path;
                obj.parameters[4] = ByteReader.readUByte(stageBytes, pos);
                pos++;
                obj.parameters[5] = ByteReader.readUByte(stageBytes, pos);
                pos++;
                obj.parameters[6] = ByteReader.readUByte(stageBytes, pos);
                pos++;
                addObject(obj);
                int pointCount = stageBytes[pos++] & 0xff;
                Actor.pathXs[path] = new int[pointCount];
                Actor.pathYs[path] = new int[pointCount];
                for (int p = 0; p < pointCount; p++) {
                    Actor.pathXs[path][p] = ByteReader.readShort(stageBytes, pos) << 10;
                    pos += 2;
                    Actor.pathYs[path][p] = ByteReader.readShort(stageBytes, pos) << 10;
                    // Each point takes five bytes; the byte after y is skipped.
                    pos += 3;
                }
                int segmentCount = stageBytes[pos++] & 0xff;
                Actor.pathSegs[path] = new int[segmentCount][6];
                for (int s = 0; s < segmentCount; s++) {
                    int[] segment = Actor.pathSegs[path][s];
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
        if (mode) {
            // attach grouped enemies to the objects that own them
            int linkedCount = 0;
            for (int index = 0; index < count; index++) {
                Actor obj;
                if ((obj = created[index]) != null) {
                    if (55 != obj.type && 56 != obj.type) {
                        if (50 == obj.type && (5 == obj.parameters[1] || 8 == obj.parameters[1]
                                || 29 == obj.parameters[1] || 19 == obj.parameters[1]) && obj.parameters[14] > 0) {
                            Actor parent = created[obj.parameters[14]];
                            if (119 == parent.type) {
                                parent.children[parent.parameters[4]] = obj;
                                parent.parameters[4]++;
                                obj.parameters[4] = 2;
                            } else if (50 == parent.type && 29 == parent.parameters[1]) {
                                // Enemies attached to a type 29 owner are put 64 pixels either
                                // side of centre, first left then right.
                                if (1 == ++linkedCount) {
                                    obj.posX = worldWidth / 2 - 65536;
                                } else {
                                    obj.posX = worldWidth / 2 + 65536;
                                }
                                obj.posY = parent.posY + (GameCanvas.frames[12].frameHeight(3, 0)
                                        - GameCanvas.frames[23].frameHeight(12, 0) << 10);
                                obj.xs[0] = obj.posX;
                                obj.ys[0] = -196608;
                                obj.parameters[5] = 1024;
                            }
                        }
                    } else {
                        Actor parent = created[obj.parameters[17]];
                        parent.children[parent.parameters[4]] = obj;
                        parent.parameters[4]++;
                    }
                }
            }
            return;
        }
        // Only the marking pass reaches here, sizing the array the creating pass fills.
        enemyTargetCounts = new int[enemyIndex];
    }

    /**
     * Drops all actors and per-stage arrays so they can be reclaimed; any later access before
     * resetStage would fail.
     */
    static void releaseStage() {
        GameCanvas.scoreTable = null;
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        objects = null;
        Actor.crosshair = null;
        Actor.wingLeft = null;
        Actor.wingRight = null;
        Actor.crosshairPlaceholder = null;
        Actor.target = null;
        Actor.playerActor = null;
        playerShadow = null;
        player = null;
        bonusCount = 0;
        PlayerShip.ammo = 0;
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
        PlayerShip.center = null;
        PlayerShip.homeTarget = null;
        PlayerShip.targetActor = null;
        PlayerShip.anchor = null;
        pendingCount = 0;
        activeSlots = null;
        Enemy.bulletAlive = null;
        Enemy.bulletX = null;
        Enemy.bulletWall = null;
        Enemy.bulletY = null;
        Enemy.bulletDX = null;
        Enemy.bulletDY = null;
        PlayerShip.trailActive = null;
        PlayerShip.trailX = null;
        PlayerShip.trailY = null;
        PlayerShip.shotActive = null;
        PlayerShip.shotX = null;
        PlayerShip.shotY = null;
        System.gc();
    }

    /**
     * Tears down the stage: releases tiles, actors and the sprite sets loaded for it, and sets up
     * sound keys for the next screen.
     */
    static void drawStage() {
        Sound.reset();
        Sound.bindKey(32769);
        Sound.bindKey(32773);
        Sound.bindKey(8206);
        Sound.bindKey(8209);
        Sound.bindKey(8216);
        Sound.setKeyLayout(GameScreens.inputMode == 1 || GameScreens.inputMode == 3,
                GameScreens.inputMode == 2 || GameScreens.inputMode == 3);
        tileIndices = null;
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                frameImages[i] = null;
            }
            frameImages = null;
        }
        stageBytes = null;
        releaseStage();
        for (int j = 0; j < 60; j++) {
            if (spawnFlags[j] == 1 && GameCanvas.frames[j] != null) {
                GameCanvas.frames[j].palette = null;
                GameCanvas.frames[j] = null;
            }
        }
        GameCanvas.frames[8] = null;
        GameCanvas.frames[36] = null;
        GameCanvas.frames[35] = null;
        GameCanvas.frames[17] = null;
        GameCanvas.frames[18] = null;
        GameCanvas.frames[32] = null;
        GameCanvas.frames[33] = null;
        GameCanvas.frames[34] = null;
        GameCanvas.frames[38] = null;
        GameCanvas.frames[56] = null;
        GameCanvas.frames[57] = null;
        GameCanvas.frames[59] = null;
        GameCanvas.frames[39] = null;
        GameCanvas.frames[46] = null;
        GameCanvas.frames[28] = null;
        // Slot 46 is cleared twice.
        GameCanvas.frames[46] = null;
        GameCanvas.frames[27] = null;
        GameCanvas.frames[29] = null;
        GameCanvas.frames[31] = null;
        GameCanvas.frames[47] = null;
        System.gc();
    }

    /**
     * Reads seven records of three entries, each of six bytes and a 32-bit offset, and tracks the
     * smallest and largest of the sums and fields across all 21 entries.
     */
    static void drawBonusLayer() {
        levelTileData = new short[7];
        levelTileMap = new short[7][3][6];
        levelTileOffsets = new int[7][3];
        ResourceLoader.open("p", Sound.paramPack);
        for (int i = 0; i < 7; ++i) {
            int n = 0;
            byte[] data = ResourceLoader.read(i);
            levelTileData[i] = ByteReader.readUByte(data, n);
            ++n;
            for (int j = 0; j < 3; ++j) {
                for (int k = 0; k < 6; ++k) {
                    levelTileMap[i][j][k] = ByteReader.readUByte(data, n);
                    ++n;
                }
                levelTileOffsets[i][j] = ByteReader.readInt(data, n);
                n += 4;
                // The first entry seeds every minimum and maximum.
                if ((i == 0 && j == 0) || bestScroll > levelTileMap[i][j][0] + levelTileMap[i][j][1] + levelTileMap[i][j][2]) {
                    bestScroll = levelTileMap[i][j][0] + levelTileMap[i][j][1] + levelTileMap[i][j][2];
                }
                if ((i == 0 && j == 0) || maxScrollX > levelTileMap[i][j][3]) {
                    maxScrollX = levelTileMap[i][j][3];
                }
                if ((i == 0 && j == 0) || maxScrollY > levelTileMap[i][j][4]) {
                    maxScrollY = levelTileMap[i][j][4];
                }
                if ((i == 0 && j == 0) || lastScrollY > levelTileMap[i][j][5]) {
                    lastScrollY = levelTileMap[i][j][5];
                }
                if ((i == 0 && j == 0) || minScrollX < levelTileMap[i][j][0] + levelTileMap[i][j][1] + levelTileMap[i][j][2]) {
                    minScrollX = levelTileMap[i][j][0] + levelTileMap[i][j][1] + levelTileMap[i][j][2];
                }
                if ((i == 0 && j == 0) || minScrollY < levelTileMap[i][j][3]) {
                    minScrollY = levelTileMap[i][j][3];
                }
                if ((i == 0 && j == 0) || maxScrollXExt < levelTileMap[i][j][4]) {
                    maxScrollXExt = levelTileMap[i][j][4];
                }
                if ((i == 0 && j == 0) || maxScrollYExt < levelTileMap[i][j][5]) {
                    maxScrollYExt = levelTileMap[i][j][5];
                }
            }
        }
        ResourceLoader.close();
    }

    /**
     * Clamps the camera to the map and drops the fraction bits so tiles land on whole pixels.
     */
    static void setCameraPosition(int cameraX, int cameraY) {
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

    static void updateHud() {
        if (!transitionActive && 1 != pauseTimer) {
            if (inputUpActive) {
                Sound.press(32768);
                return;
            }
            if (inputDownActive) {
                Sound.press(32775);
                return;
            }
            switch (stageIndex) {
                case 0:
                    Sound.press(32770);
                    return;
                case 1:
                    Sound.press(32771);
                    return;
                case 2:
                    Sound.press(32772);
                    return;
                case 3:
                    Sound.press(32770);
                    return;
                case 4:
                    Sound.press(32774);
                    return;
                case 5:
                    Sound.press(32771);
                    return;
                case 6:
                    Sound.press(32772);
                    return;
                case 7:
                    Sound.press(32770);
                    return;
                case 8:
                    Sound.press(32771);
                    return;
                case 9:
                    Sound.press(32772);
                    break;
                default:
                    break;
            }
        }
    }

    static void updateInputs() {
        if (GameScreens.inputMode == 1) {
            if (Sound.wasPressed(32777)) {
                Sound.press(32777);
            } else if (Sound.wasPressed(32776)) {
                Sound.press(32776);
            } else {
                updateHud();
            }
        }
    }

    static void updateInputsTwo() {
        if (GameScreens.inputMode == 2) {
            if (Sound.wasPressed(8202)) {
                Sound.press(8202);
            } else if (Sound.wasPressed(8204)) {
                Sound.press(8204);
            } else if (Sound.wasPressed(8205)) {
                Sound.press(8205);
            } else if (Sound.wasPressed(8207)) {
                Sound.press(8207);
            } else if (Sound.wasPressed(8208)) {
                Sound.press(8208);
            } else if (Sound.wasPressed(8210)) {
                Sound.press(8210);
            } else if (Sound.wasPressed(8211)) {
                Sound.press(8211);
            } else if (Sound.wasPressed(8212)) {
                Sound.press(8212);
            } else if (Sound.wasPressed(8213)) {
                Sound.press(8213);
            } else if (Sound.wasPressed(8214)) {
                Sound.press(8214);
            } else if (Sound.wasPressed(8215)) {
                Sound.press(8215);
            } else if (Sound.wasPressed(8217)) {
                Sound.press(8217);
            } else if (Sound.wasPressed(8218)) {
                Sound.press(8218);
            } else if (Sound.wasPressed(8219)) {
                Sound.press(8219);
            }
        }
    }

    static void updateInputsAll() {
        updateInputs();
        updateInputsTwo();
    }

    static void bindKeys() {
        switch (stageIndex) {
            case 0: {
                Sound.bindKey(32768);
                Sound.bindKey(32770);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 1: {
                Sound.bindKey(32768);
                Sound.bindKey(32771);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 2: {
                Sound.bindKey(32768);
                Sound.bindKey(32772);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 3: {
                Sound.bindKey(32768);
                Sound.bindKey(32770);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 4: {
                Sound.bindKey(32774);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8208);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                break;
            }
            case 5: {
                Sound.bindKey(32768);
                Sound.bindKey(32771);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 6: {
                Sound.bindKey(32768);
                Sound.bindKey(32772);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 7: {
                Sound.bindKey(32768);
                Sound.bindKey(32770);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 8: {
                Sound.bindKey(32768);
                Sound.bindKey(32771);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                Sound.bindKey(8219);
                break;
            }
            case 9: {
                Sound.bindKey(32772);
                Sound.bindKey(32775);
                Sound.bindKey(32776);
                Sound.bindKey(32777);
                Sound.bindKey(8202);
                Sound.bindKey(8203);
                Sound.bindKey(8204);
                Sound.bindKey(8205);
                Sound.bindKey(8207);
                Sound.bindKey(8210);
                Sound.bindKey(8211);
                Sound.bindKey(8212);
                Sound.bindKey(8213);
                Sound.bindKey(8214);
                Sound.bindKey(8215);
                Sound.bindKey(8217);
                Sound.bindKey(8218);
                break;
            }
            default:
                break;
        }
    }

    static void unbindKeys() {
        if (!transitionActive && 1 != pauseTimer) {
            if (inputUpActive) {
                Sound.sendKey(32768, -1);
                return;
            }
            if (inputDownActive) {
                Sound.sendKey(32775, -1);
                return;
            }
            switch (stageIndex) {
                case 0:
                    Sound.sendKey(32770, -1);
                    return;
                case 1:
                    Sound.sendKey(32771, -1);
                    return;
                case 2:
                    Sound.sendKey(32772, -1);
                    return;
                case 3:
                    Sound.sendKey(32770, -1);
                    return;
                case 4:
                    Sound.sendKey(32774, -1);
                    return;
                case 5:
                    Sound.sendKey(32771, -1);
                    return;
                case 6:
                    Sound.sendKey(32772, -1);
                    return;
                case 7:
                    Sound.sendKey(32770, -1);
                    return;
                case 8:
                    Sound.sendKey(32771, -1);
                    return;
                case 9:
                    Sound.sendKey(32772, -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the camera a quarter of the way from its old spot toward the clamped target each
     * frame, e.g. from 0 toward 1000 gives 750, then adds shake.
     */
    private static void smoothCamera(int i, int n) {
        if (i < 0) {
            i = 0;
        }
        if (i > maxCameraX) {
            i = maxCameraX;
        }
        if (n < 0) {
            n = 0;
        }
        if (n > maxCameraY) {
            n = maxCameraY;
        }
        cameraX = 4 * cameraX + i * 12 >> 4;
        cameraY = 4 * cameraY + n * 12 >> 4;
        cameraX += cameraShakeX;
        cameraY += cameraShakeY;
        // Shake flips sign and halves every frame, e.g. 8 then -4, 2, -1, so it dies out.
        cameraShakeX = -(2 * cameraShakeX) >> 2;
        cameraShakeY = -(2 * cameraShakeY) >> 2;
        cameraX &= ~0x3ff;
        cameraY &= ~0x3ff;
    }

    /**
     * Runs one game tick for the current mode: stage-end steps, scrolling, camera, actors and
     * bullets.
     */
    static void updateStageTick() {
        worldScrolled = false;
        scrollAccumY = cameraY;
        if (pauseTimer == 2) {
            if (!bossStage) {
                if (stageIndex != 1 && stageIndex != 4 && stageIndex != 5) {
                    GameCanvas.playCue(168 + (stageIndex - 1), 1, 0);
                    updateInputs();
                    updateInputsTwo();
                    Sound.sendKey(8212, 1);
                    Sound.sendKey(32776, 1);
                } else if (stageIndex == 4 && 5000 > PlayerShip.score) {
                    GameCanvas.playCue(198, 1, 0);
                    updateInputs();
                    updateInputsTwo();
                    Sound.sendKey(32777, 1);
                } else {
                    GameCanvas.playCue(168 + (stageIndex - 1), 0, 0);
                    updateInputs();
                    updateInputsTwo();
                    Sound.sendKey(8212, 1);
                    Sound.sendKey(32776, 1);
                }
            } else {
                GameCanvas.playCue(152, 1, 0);
                updateInputs();
                updateInputsTwo();
                Sound.sendKey(8212, 1);
                Sound.sendKey(32776, 1);
            }
        } else if (pauseTimer == 1) {
            pauseTimer = 0;
            if (stageIndex != 4 && stageIndex != 9) {
                transitionActive = true;
                PlayerShip.retreating = true;
                PlayerShip.lastEnemyY = -1;
                PlayerShip.spawnKind = 0;
                PlayerShip.lastEnemyX = player.posX;
                PlayerShip.dragY = -65536;
                levelStarting = true;
                PlayerShip.swapLegTargets();
            } else if (stageIndex == 4 && 5000 > PlayerShip.score) {
                GameCanvas.playEffect(85);
            } else {
                advanceLevel();
            }
            return;
        }
        if (pauseTimer > 0) {
            pauseTimer--;
        }
        if (menuVisible && pauseTimer <= 0) {
            if (stageIndex == 9) {
                pauseTimer = 2;
            } else {
                pauseTimer = 40;
            }
            PlayerShip.swapLegTargets();
            menuVisible = false;
        }
        frameCounter++;
        switch (gameMode) {
            case 0:
            case 5:
                Actor.dyingSpeed = false;
                if (Actor.fireNow) {
                    Actor.fireNow = false;
                    Actor.dyingSpeed = true;
                }
                if (PlayerShip.retreating && PlayerShip.lastEnemyX - 8192 <= player.posX
                        && PlayerShip.lastEnemyX + 8192 >= player.posX) {
                    Actor.playerActor.posX = PlayerShip.lastEnemyX;
                }
                if (PlayerShip.retreating && PlayerShip.dragY - 8192 <= cameraTarget
                        && PlayerShip.dragY + 8192 >= cameraTarget) {
                    player.posY += -cameraTarget + PlayerShip.dragY;
                    cameraTarget = PlayerShip.dragY;
                }
                if (PlayerShip.retreating && PlayerShip.lastEnemyX - 8192 <= player.posX
                        && PlayerShip.lastEnemyX + 8192 >= player.posX && 4 == PlayerShip.spawnKind
                        && PlayerShip.facingRight && 2 != PlayerShip.mode) {
                    Actor.bossShown = true;
                    if (PlayerShip.facingRight) {
                        Sound.sendKey(8214, 1);
                    } else {
                        Sound.sendKey(8215, 1);
                    }
                }
                if (PlayerShip.retreating && PlayerShip.lastEnemyX - 8192 <= player.posX
                        && PlayerShip.lastEnemyX + 8192 >= player.posX && PlayerShip.dragY - 8192 <= cameraTarget
                        && PlayerShip.dragY + 8192 >= cameraTarget
                        && (PlayerShip.spawnKind == 0
                        || 3 == PlayerShip.spawnKind && PlayerShip.center != null
                        && PlayerShip.center.posY >= cameraY + (GameCanvas.screenHeight / 2 - 8 << 10)
                        || 4 == PlayerShip.spawnKind && PlayerShip.targetActor != null
                        && PlayerShip.targetActor.isAlive() && PlayerShip.targetActor.posY < worldHeight - 344064
                        || 6 == PlayerShip.spawnKind && PlayerShip.anchor != null
                        && (PlayerShip.anchor.posY - cameraY >= GameCanvas.screenHeight / 2 << 10
                        || cameraY - 1024 <= PlayerShip.anchor.posY + 131072 - (GameCanvas.screenHeight << 10)
                        + (GameCanvas.frames[40].frameHeight(0, 0) << 10) / 2))) {
                    PlayerShip.retreating = false;
                    if (-1 != PlayerShip.lastEnemyY) {
                        GameCanvas.playCue(PlayerShip.lastEnemyY, 1, 0);
                    }
                    switch (gameMode = PlayerShip.spawnKind) {
                        case 4:
                            GameCanvas.playCue(162, 1, 0);
                            break;
                        case 6:
                            GameCanvas.playCue(163, 1, 0);
                            PlayerShip.locked = true;
                            ((Actor) Actor.playerActor).stage = 40;
                            Actor.playerActor.setFrame(0);
                            ((Actor) Actor.playerActor).facing = 0;
                            Actor.playerActor.flagHold = false;
                            ((Actor) Actor.playerActor).flag = 0;
                            PlayerShip.heading = 90;
                            break;
                        default:
                            break;
                    }
                }
                if (scrollPending) {
                    scrollWorld(scrollTarget, scrollStep, false);
                }
                if (countdownActive) {
                    if (--spawnTimer <= 0) {
                        if (spawnTimer == 0) {
                            if (lives > 0) {
                                GameCanvas.playCue(247, 1, 0);
                                updateInputs();
                                updateInputsTwo();
                                Sound.sendKey(32777, 1);
                            }
                        } else {
                            if (spawnTimer == -1) {
                                if (lives > 0) {
                                    updateInputs();
                                    updateInputsTwo();
                                    GameCanvas.playEffect(85);
                                    countdownActive = false;
                                } else {
                                    Actor.guard.parameters[1] = 3;
                                    Actor.guard.linked.parameters[1] = 3;
                                    if (!waitForBoss) {
                                        countdownActive = false;
                                    }
                                }
                            }
                            if (waitForBoss && (PlayerShip.homeTarget == null
                                    || PlayerShip.homeTarget.posY < cameraY - (GameCanvas.frames[14].heights[0] << 10))) {
                                menuVisible = true;
                                countdownActive = false;
                            }
                        }
                    }
                } else {
                    scrollWorld(0, scrollRows, true);
                }
                // Leaving the view by more than 48 pixels above ends the level.
                if (player.posY - cameraY < -49152) {
                    advanceLevel();
                }
                if (Actor.shakeCountdown-- > 0 && (Actor.shakeCountdown & 3) == 1) {
                    cameraShakeX = 16384 * Actor.shakeDx >> 2;
                    cameraShakeY = 16384 * Actor.shakeDy >> 2;
                }
                if (Actor.pendingScroll >= 0 && !scrollPending) {
                    if (Actor.scrollLeft-- > 0) {
                        setCameraPosition(cameraX + Actor.moveDx, cameraY + Actor.moveDy);
                    }
                    if (Actor.lockTarget) {
                        setCameraPosition(Actor.target.posX - (GameCanvas.screenWidth * Actor.targetSpeedX / 100 << 10),
                                Actor.target.posY - (GameCanvas.screenHeight * Actor.targetSpeedY / 100 << 10));
                    } else {
                        smoothCamera(cameraX, cameraY);
                    }
                } else if (!levelStarting && (player.flags & 0x200) == 0
                        && (!PlayerShip.retreating || 6 != PlayerShip.spawnKind
                        || cameraY - 1024 >= PlayerShip.anchor.posY + 131072 - (GameCanvas.screenHeight << 10))
                        && (!PlayerShip.retreating || 4 != PlayerShip.spawnKind
                        || Actor.playerActor.posY >= worldHeight - 294912)) {
                    // The player drifts one pixel upward each tick unless held or in a transition.
                    player.posY -= 1024;
                }
                if ((player.flags & 0x200) == 0) {
                    clampPlayer();
                }
                updatePlayerCamera();
                updateTileCamera();
                updateObjects();
                GameCanvas.refreshView();
                if (bossStage && (levelStarting && cameraTimerLeft - cameraTimerRight <= 0 && !transitionActive)) {
                    levelStarting = false;
                    cameraTimer = 153;
                    cameraTimerLeft = 0;
                    cameraTimerRight = 0;
                    for (int i = 0; i < objectCount; i++) {
                        if (objects[i] != null && objects[i] != player
                                && (objects[i].type == 56 || objects[i].type == 55) && objects[i].isAlive()) {
                            ((Enemy) objects[i]).parameters[0] = 0;
                            ((Enemy) objects[i]).removeFlag = true;
                            ((Enemy) objects[i]).parameters[15] = 0;
                        }
                    }
                    if (1 == cooldown) {
                        cooldown = 0;
                    }
                    int markerCount = 0;
                    Actor gate = null;
                    for (int i = 0; i < objectCount; i++) {
                        Actor obj;
                        if ((obj = objects[i]) != null && 100 == obj.type) {
                            markerCount++;
                        }
                        if (obj != null && 106 == obj.type) {
                            gate = obj;
                        }
                    }
                    // When no type 100 markers remain this assumes a type 106 object exists.
                    if (markerCount == 0) {
                        gate.parameters[4] = 1;
                    }
                }
                break;
            case 1:
                updateTitleMove();
                updateObjects();
                if (PlayerShip.ammo != 0 && frameCounter != stageWidth) {
                    break;
                }
                menuVisible = true;
                break;
            case 3:
                scrollWorld(0, scrollRows, true);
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
                GameCanvas.refreshView();
                break;
            case 6:
                scrollWorld(0, scrollRows, true);
                updateBossPlayer();
                updateTileCamera();
                updateObjects();
                GameCanvas.refreshView();
                break;
            default:
                break;
        }
        GameCanvas.flush();
        PlayerShip.prevY = Actor.playerActor.posY;
    }

    /**
     * Speeds the player up or down by 1024 a tick, then keeps its centre half a sprite plus two
     * pixels inside the screen.
     */
    static void clampPlayer() {
        if (0 != player.parameters[0]) {
            if (4 != player.type2 && 5 != player.type2 && 15 != player.type2 && 16 != player.type2) {
                PlayerShip.accel += 1024;
                if (PlayerShip.maxAccel < PlayerShip.accel) {
                    PlayerShip.accel = PlayerShip.maxAccel;
                }
            } else if ((PlayerShip.accel -= 1024) < 0) {
                PlayerShip.accel = 0;
            }
        }
        player.posX += player.parameters[0] * PlayerShip.accel;
        if (player.posX < cameraX + (GameCanvas.frames[((Actor) player).stage].widths[0] << 10) / 2 + 2048) {
            player.posX = cameraX + (GameCanvas.frames[((Actor) player).stage].widths[0] << 10) / 2 + 2048;
        }
        if (player.posX > cameraX + (GameCanvas.screenWidth << 10)
                - (GameCanvas.frames[((Actor) player).stage].widths[0] << 10) / 2 - 2048) {
            player.posX = cameraX + (GameCanvas.screenWidth << 10)
                    - (GameCanvas.frames[((Actor) player).stage].widths[0] << 10) / 2 - 2048;
        }
    }

    /**
     * Keeps the anchor centred unless the player's far edge would leave the screen, then shifts
     * the camera just enough to show it.
     */
    private static void updateBossPlayer() {
        int anchorX = PlayerShip.anchor.posX;
        int anchorY = PlayerShip.anchor.posY;
        int edgeX = anchorX;
        int edgeY = anchorY;
        if (Actor.playerActor.posX > anchorX) {
            edgeX = Actor.playerActor.posX + (GameCanvas.frames[((Actor) Actor.playerActor).stage]
                    .frameWidth(Actor.playerActor.type2, ((Actor) Actor.playerActor).flag) << 10) / 2;
        } else if (Actor.playerActor.posX < anchorX) {
            edgeX = Actor.playerActor.posX - (GameCanvas.frames[((Actor) Actor.playerActor).stage]
                    .frameWidth(Actor.playerActor.type2, ((Actor) Actor.playerActor).flag) << 10) / 2;
        }
        if (Actor.playerActor.posY > anchorY) {
            edgeY = Actor.playerActor.posY + (GameCanvas.frames[((Actor) Actor.playerActor).stage]
                    .frameHeight(Actor.playerActor.type2, ((Actor) Actor.playerActor).flag) << 10) / 2;
        } else if (Actor.playerActor.posY < anchorY) {
            edgeY = Actor.playerActor.posY - (GameCanvas.frames[((Actor) Actor.playerActor).stage]
                    .frameHeight(Actor.playerActor.type2, ((Actor) Actor.playerActor).flag) << 10) / 2;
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
        setCameraPosition(Actor.playerActor.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
        smoothCamera(cameraX, cameraY);
    }

    private static void updatePlayerShootBoss() {
        setCameraPosition(player.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
        smoothCamera(cameraX, cameraY);
    }

    private static void updatePlayerStatic() {
        setCameraPosition(player.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
    }

    /**
     * Moves 5 pixels along the heading, rounding each axis to a whole pixel, and keeps the player
     * off the world edges.
     */
    private static void updateTitleMove() {
        int stepX = GameCanvas.cosOf(PlayerShip.heading) * 5120 / 1000;
        int stepY = GameCanvas.sinOf(PlayerShip.heading) * 5120 / 1000;
        if (stepX % 1024 > 512) {
            stepX += 512;
        }
        if (stepY % 1024 > 512) {
            stepY += 512;
        }
        int moveX = stepX >> 10 << 10;
        int moveY = stepY >> 10 << 10;
        int radius = GameCanvas.frames[39].heights[6] << 10;
        if (player.posX + moveX - radius < 320 + GameCanvas.frames[39].heights[6] / 2 << 10) {
            player.posX = (320 + GameCanvas.frames[39].heights[6] / 2 << 10) + radius;
        } else if (player.posX + moveX + radius > worldWidth - (320 + GameCanvas.frames[39].heights[6] / 2 << 10)) {
            player.posX = worldWidth - (320 + GameCanvas.frames[39].heights[6] / 2 << 10) - radius;
        } else {
            player.posX += moveX;
        }
        if (player.posY - moveY - radius < 320 + GameCanvas.frames[39].heights[6] / 2 << 10) {
            player.posY = (320 + GameCanvas.frames[39].heights[6] / 2 << 10) + radius;
        } else if (player.posY - moveY + radius > worldHeight - (320 + GameCanvas.frames[39].heights[6] / 2 << 10)) {
            player.posY = worldHeight - (320 + GameCanvas.frames[39].heights[6] / 2 << 10) - radius;
        } else {
            player.posY -= moveY;
        }
        updatePlayerStatic();
        updateTileCamera();
    }

    private static void updatePlayerCamera() {
        int n;
        setCameraPosition((n = player.posX) - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
        smoothCamera(n - (GameCanvas.screenWidth / 2 << 10), player.posY - (cameraTarget & ~0x3ff));
    }

    /**
     * When the camera reaches limit it is moved down by rows tiles and every bullet and actor
     * position is moved with it so nothing jumps on screen.
     */
    private static void scrollWorld(int limit, int rows, boolean moveAll) {
        if (cameraY <= limit) {
            worldScrolled = true;
            int shift = rows << 4 << 10;
            cameraY += shift;
            scrollAccumY += shift;
            // Rings are walked from tail to head with the same sizes they were made with.
            for (int i = PlayerShip.trailTail; i != PlayerShip.trailHead; i = (i + 1) % 54) {
                PlayerShip.trailY[i] += shift;
            }
            for (int i = PlayerShip.shotTail; i != PlayerShip.shotHead; i = (i + 1) % 54) {
                PlayerShip.shotY[i] += shift;
            }
            for (int i = Enemy.bulletTail; i != Enemy.bulletHead; i = (i + 1) % 70) {
                Enemy.bulletY[i] += shift;
            }
            if (moveAll) {
                for (int l = 0; l < objects.length; l++) {
                    if (objects[l] != null) {
                        objects[l].posY += shift;
                        objects[l].startY += shift;
                        if (objects[l].type == 70) {
                            if (2 != objects[l].parameters[1] && 3 != objects[l].parameters[1]) {
                                for (int p = 0; p < objects[l].pathX.length; p++) {
                                    for (int k = 0; k <= 9; k++) {
                                        objects[l].pathX[p][k] += rows << 4;
                                    }
                                }
                            } else {
                                objects[l].parameters[3] += rows << 14;
                            }
                        } else if (null != objects[l].pathX) {
                            for (int p = 0; p < objects[l].pathX.length; p++) {
                                for (int k = 0; k < objects[l].pathX[p].length; k++) {
                                    objects[l].pathX[p][k] += rows << 14;
                                }
                            }
                        }
                    }
                }
                return;
            }
            for (int l = 0; l < objects.length; l++) {
                if (objects[l] != null && (objects[l] == player || objects[l].type == 30 || objects[l].type == 60)) {
                    objects[l].posY += shift;
                    if (objects[l].ys != null) {
                        for (int p = 0; p < objects[l].ys.length; p++) {
                            objects[l].ys[p] += shift;
                        }
                    }
                }
            }
        }
    }

    private static void countBonus() {
        visibleEnemyCount = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i] != player && 50 == objects[i].type && objects[i].isAlive()
                    && 1 != objects[i].parameters[0] && 33 != objects[i].parameters[0]) {
                visibleEnemyCount++;
            }
        }
    }

    /**
     * Ticks every actor except the player, removes those flagged, then moves enemy bullets and
     * checks their hits.
     */
    private static void updateObjects() {
        Enemy.alert = false;
        inObjectUpdate = true;
        boolean inRange = false;
        boolean inSight = false;
        Actor.wingLeft.parameters[7] = 0;
        Actor.wingRight.parameters[7] = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i] != player) {
                objects[i].tick();
                if (50 == objects[i].type && objects[i].isAlive()) {
                    if (objects[i].isBlinking() && 2 != objects[i].parameters[4]) {
                        objects[i].parameters[4] = 0;
                    }
                    if (!((Enemy) objects[i]).isMoving() && 1 != objects[i].parameters[0] && 33 != objects[i].parameters[0]) {
                        inRange = true;
                    }
                    if (((Enemy) objects[i]).isMoving()) {
                        if (!PlayerShip.facingRight && 34 != objects[i].parameters[0] && 13 != objects[i].parameters[1]
                                && objects[i].posY < Actor.playerActor.posY
                                && objects[i].posX > Actor.playerActor.posX - 81920
                                && objects[i].posX < Actor.playerActor.posX + 81920) {
                            inSight = true;
                        }
                        if (objects[i].hitsPoint(Actor.wingLeft.posX, Actor.wingLeft.posY - (viewHeight / 4 & ~0x3ff))) {
                            Actor.wingLeft.parameters[7] = 1;
                        }
                        if (objects[i].hitsPoint(Actor.wingRight.posX, Actor.wingRight.posY - (viewHeight / 4 & ~0x3ff))) {
                            Actor.wingRight.parameters[7] = 1;
                        }
                    } else {
                        if (objects[i].isBlinking() && 22 != objects[i].parameters[1] && 24 != objects[i].parameters[1]
                                && objects[i].posY < Actor.playerActor.posY - 65536 && objects[i].parameters[0] != 1
                                && objects[i].parameters[0] != 33) {
                            Enemy.alert = true;
                        }
                        if (PlayerShip.facingRight && 12 != objects[i].parameters[1] && 1 != objects[i].parameters[0]
                                && 33 != objects[i].parameters[0] && objects[i].posY < Actor.playerActor.posY
                                && objects[i].posX > Actor.playerActor.posX - 81920
                                && objects[i].posX < Actor.playerActor.posX + 81920) {
                            inSight = true;
                        }
                    }
                }
                if (objects[i] != null && objects[i].removeFlag) {
                    removeAt(i);
                    // The removal shifts later actors down, so the same index is checked again.
                    i--;
                }
            }
        }
        if ((player.flags & 0x200) == 0) {
            player.tick();
            if (Enemy.bulletHead != Enemy.bulletTail) {
                int top = cameraY - 32768;
                int right = worldMaxX + 16384;
                int bottom = cameraY + viewHeight + 16384;
                for (short b = Enemy.bulletTail; b != Enemy.bulletHead; b = (short) ((b + 1) % 70)) {
                    if (Enemy.bulletAlive[b]) {
                        Enemy.bulletX[b] += Enemy.bulletDX[b];
                        Enemy.bulletY[b] += Enemy.bulletDY[b];
                        if (Enemy.bulletX[b] >= -16384 && Enemy.bulletY[b] >= top && Enemy.bulletX[b] <= right
                                && Enemy.bulletY[b] <= bottom
                                && (!Enemy.bulletWall[b] || 1 != tileAt(Enemy.bulletX[b] >> 10, Enemy.bulletY[b] >> 10))) {
                            if (1 != PlayerShip.mode && Actor.playerActor.hitsPoint(Enemy.bulletX[b], Enemy.bulletY[b])) {
                                PlayerShip.damagePlayer(1);
                                Enemy.bulletAlive[b] = false;
                            } else if (Actor.wingLeft.parameters[0] != 8
                                    && Actor.wingLeft.hitsPoint(Enemy.bulletX[b], Enemy.bulletY[b])) {
                                Actor.wingLeft.takeDamage(1);
                                Enemy.bulletAlive[b] = false;
                            } else if (Actor.wingRight.parameters[0] != 8
                                    && Actor.wingRight.hitsPoint(Enemy.bulletX[b], Enemy.bulletY[b])) {
                                Actor.wingRight.takeDamage(1);
                                Enemy.bulletAlive[b] = false;
                            }
                        } else {
                            Enemy.bulletAlive[b] = false;
                            // The tail only advances past spent bullets at its own position, so
                            // dead ones further along wait until they reach the tail.
                            if (b == Enemy.bulletTail) {
                                Enemy.bulletTail = (short) ((Enemy.bulletTail + 1) % 70);
                            }
                        }
                    } else if (b == Enemy.bulletTail) {
                        Enemy.bulletTail = (short) ((Enemy.bulletTail + 1) % 70);
                    }
                }
            }
        }
        enemyInRange = inRange;
        enemyInSight = inSight;
        if (PlayerShip.retreating && (4 == PlayerShip.spawnKind || 3 == PlayerShip.spawnKind || 6 == PlayerShip.spawnKind)) {
            enemyInSight = false;
        }
        // one bubble pass keeps objects of the same layer ordered by y
        Actor previous = objects[0];
        int n = 1;
        while (n < objectCount) {
            Actor current;
            if ((current = objects[n]) != null && current.layer == previous.layer && current.posY < previous.posY) {
                objects[n] = previous;
                objects[n - 1] = current;
                n--;
            }
            n++;
            previous = current;
        }
        inObjectUpdate = false;
        for (int i = 0; i < pendingCount; i++) {
            addObject(activeSlots[i]);
            activeSlots[i] = null;
        }
        pendingCount = 0;
    }

    /**
     * Marks stage goals from kill counts, updates stars, totals and unlocks, and saves progress.
     */
    private static void advanceLevel() {
        updateInputs();
        updateInputsTwo();
        switch (stageIndex) {
            case 1: {
                if (GameCanvas.killsA + GameCanvas.killsB >= 15) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsD >= 6) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 2: {
                if (GameCanvas.killsG >= 12) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsC + GameCanvas.killsD + GameCanvas.killsE >= 15) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 3: {
                if (GameCanvas.killsA + GameCanvas.killsB >= 15) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsG >= 25) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 4: {
                if (GameCanvas.killsC + GameCanvas.killsD >= 10) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsE >= 20) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 5: {
                if (GameCanvas.killsA + GameCanvas.killsB >= 20) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsH >= 10) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 6: {
                if (GameCanvas.killsH >= 10) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsI >= 25) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 7: {
                if (!GameCanvas.bonusJ) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsH >= 20) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 8: {
                if (GameCanvas.killsG >= 25) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsE >= 12) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            case 9: {
                if (!GameCanvas.bonusJ) {
                    GameCanvas.bonusOneDone = true;
                }
                if (GameCanvas.killsA + GameCanvas.killsB >= 25) {
                    GameCanvas.bonusTwoDone = true;
                }
                break;
            }
            default:
                break;
        }
        byte gained = 0;
        byte stars;
        if (stageIndex != 0 && (stars = (byte) (1 + (GameCanvas.bonusOneDone ? 1 : 0)
                + (GameCanvas.bonusTwoDone ? 1 : 0))) > stageStars[stageIndex]) {
            gained = (byte) (stars - stageStars[stageIndex]);
            stageStars[stageIndex] = (short) stars;
        }
        showWarning = false;
        // The warning shows only when the new stars cross a multiple of 5 below 25, e.g. 9 plus 2
        // reaches 11.
        if (GameScreens.gold < 25 && GameScreens.gold / 5 != (GameScreens.gold + gained) / 5) {
            showWarning = true;
        }
        GameScreens.gold = 0;
        for (int i = 0; i < 10; i++) {
            GameScreens.gold += stageStars[i];
        }
        if (stageIndex != 4 && stageIndex != 9 && stageIndex != 0) {
            GameScreens.itemsOwned[scoreLimit] = 1;
        }
        scoreTotal += PlayerShip.score;
        if (stageIndex > 0) {
            GameCanvas.playEffect(95);
        } else {
            GameCanvas.playEffect(55);
        }
        if (stageIndex != 0) {
            GameCanvas.totalA += GameCanvas.killsA + GameCanvas.killsB;
            GameCanvas.totalB += GameCanvas.killsC;
            GameCanvas.totalC += GameCanvas.killsD;
            GameCanvas.totalD += GameCanvas.killsE;
            GameCanvas.totalE += GameCanvas.killsF;
            GameCanvas.totalF += GameCanvas.killsG;
            GameCanvas.totalG += GameCanvas.killsH;
            GameCanvas.totalH += GameCanvas.killsI;
            GameCanvas.levelsPlayed++;
            GameCanvas.totalScore += PlayerShip.score;
            if (GameCanvas.bonusFlag && GameCanvas.bonusTier < 5 && stageIndex != 4 && stageIndex != 0) {
                GameCanvas.bonusTier++;
            }
        }
        if (stageIndex == 0) {
            stageCleared = true;
        }
        if (stageIndex == 9) {
            gameOver = true;
        }
        // save with the next stage unlocked, then restore the current one
        int savedIndex = stageIndex;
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
        for (int i = bonusCount - 1; i >= 0; i--) {
            bonusObjects[i].parameters[11] = 0;
        }
    }

    static void paintStage(Graphics g) {
        switch (gameMode) {
            case 0:
            case 5:
            case 6: {
                drawTiles(g);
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
                if (GameCanvas.shakeTimer > 0) {
                    GameCanvas.shakeTimer--;
                }
                paintObjects(g);
                GameCanvas.paintOverlay(g);
                GameCanvas.paintEffects(g);
                break;
            }
            case 1: {
                drawTiles(g);
                paintObjects(g);
                GameCanvas.paintOverlay(g);
                break;
            }
            case 3: {
                drawTiles(g);
                paintObjects(g);
                GameCanvas.paintOverlay(g);
                break;
            }
            case 4: {
                drawTiles(g);
                paintObjects(g);
                GameCanvas.paintOverlay(g);
                GameCanvas.paintEffects(g);
                break;
            }
            default:
                break;
        }
        GameCanvas.paintMessage(g);
        if (fadeOut && fadeTimer > 30) {
            g.setColor(-1);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Paints actors in list order; when facing left, the player and turret are painted once their
     * layer is passed.
     */
    private static void paintObjects(Graphics graphics) {
        boolean playerDrawn = false;
        boolean turretDrawn = false;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && (objects[i].isOnScreen()
                    || 70 == objects[i].type && objects[i].isVisible()
                    || 50 == objects[i].type && (8 == objects[i].parameters[1] || 19 == objects[i].parameters[1])
                    && objects[i].isVisible()
                    || 4 == gameMode && PlayerShip.targetActor == objects[i]
                    || 50 == objects[i].type && 29 == objects[i].parameters[1] && objects[i].posY > cameraY - 163840
                    || 50 == objects[i].type && (1 == objects[i].parameters[0] || 33 == objects[i].parameters[0]))) {
                if (!turretDrawn) {
                    if (!PlayerShip.facingRight && objects[i] == Actor.turret) {
                        continue;
                    }
                    if (objects[i].layer > 39) {
                        turretDrawn = true;
                        if (!PlayerShip.facingRight && Actor.turret != null) {
                            Actor.turret.paint(graphics);
                        }
                    }
                }
                if (!playerDrawn) {
                    if (!PlayerShip.facingRight && objects[i] == Actor.playerActor) {
                        continue;
                    }
                    if (objects[i].layer > 5) {
                        playerDrawn = true;
                        Actor.playerActor.paintShots(graphics);
                        if (!PlayerShip.facingRight) {
                            Actor.playerActor.paint(graphics);
                        }
                    }
                }
                if (!PlayerShip.facingRight && (objects[i] == Actor.playerActor && playerDrawn
                        || objects[i] == Actor.turret && turretDrawn)) {
                    // already painted above
                } else if (objects[i] != Actor.turret) {
                    objects[i].paint(graphics);
                }
            }
        }
        for (int i = 0; i < bonusCount; i++) {
            if (bonusObjects[i] != null) {
                Actor enemy = (Enemy) bonusObjects[i];
                if (enemy.parameters[0] != 1 && enemy.parameters[0] != 33 && enemy.parameters[0] != 34
                        && ((enemy.parameters[11] > 0 || enemy.parameters[11] < -10) && enemy.parameters[11] >= -40)) {
                    graphics.setColor(16711680);
                    int[] bounds;
                    int labelX = ((bounds = enemy.bounds())[0] + bounds[2]) / 2 - cameraX >> 10;
                    int labelY = (bounds[1] + bounds[3]) / 2 - cameraY >> 10;
                    int hidden = 0;
                    String text = "";
                    int timer = 0;
                    Sound.setFont(1);
                    Sound.setFontStyle(0);
                    if (enemy.parameters[11] > 0) {
                        // Health is shown as a percentage of the starting value, never below 1%.
                        text = "" + (1 >= enemy.parameters[2] * 100 / enemy.parameters[3] ? 1
                                : enemy.parameters[2] * 100 / enemy.parameters[3]) + "%";
                        timer = enemy.parameters[11];
                    } else if (enemy.parameters[11] < 0) {
                        if (enemy.parameters[12] < 0) {
                            continue;
                        }
                        text = Sound.getString(enemy.parameters[12]);
                        timer = -enemy.parameters[11] - 10;
                    }
                    int textWidth;
                    int lineWidth = (textWidth = Sound.textWidth(text)) + 7;
                    // the label slides in: characters are trimmed until the text fits the revealed part
                    if (enemy.parameters[13] < 0) {
                        if (timer <= 5) {
                            // During the last five ticks the label reveals in sixths; at timer 3
                            // half is hidden.
                            hidden = (lineWidth + 22) * (6 - timer) / 6;
                            graphics.setClip(labelX - (lineWidth + 22) + hidden, labelY, lineWidth + 22 - hidden, 16);
                        }
                        graphics.drawLine(labelX, labelY, labelX - 22, labelY + 15);
                        graphics.drawLine(labelX - 22, labelY + 15, labelX - 22 - lineWidth, labelY + 15);
                        String shown = text;
                        int shownWidth = textWidth;
                        while (shownWidth > (0 >= textWidth - hidden ? 0 : textWidth - hidden)) {
                            if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                                shown = "";
                                shownWidth = 0;
                                continue;
                            }
                            shownWidth = Sound.textWidth(shown = shown.substring(1, shown.length()));
                        }
                        if (shown.length() > 0) {
                            Sound.drawEncoded(graphics, Sound.encodeText(shown), labelX - 22 - lineWidth + textWidth,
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
                            shownWidth = Sound.textWidth(shown = shown.substring(0,
                                    0 >= shown.length() - 1 ? 0 : shown.length() - 1));
                        }
                        if (shown.length() > 0) {
                            Sound.drawEncoded(graphics, Sound.encodeText(shown), labelX + 22 + lineWidth - textWidth,
                                    labelY + 15, 36);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
            }
        }
        if (!PlayerShip.facingRight && !turretDrawn && Actor.turret != null) {
            Actor.turret.paint(graphics);
        }
        if (!PlayerShip.facingRight && !playerDrawn) {
            Actor.playerActor.paint(graphics);
        }
        Actor.playerActor.paintBullets(graphics);
        Enemy.paintBullets(graphics);
    }

    static void paintResults(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreens.paintFrame(g);
        GameCanvas.frames[50].draw(g, 36, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2, 10, 0);
        Sound.setFont(1);
        Sound.setFontStyle(1);
        Sound.drawText(g, Sound.getString(177 + stageIndex) + " " + Sound.getString(296), GameCanvas.screenWidth >> 1,
                10 + (GameCanvas.frames[50].heights[36] - Sound.fontHeight) / 2, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.frames[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20) + 40;
        GameScreens.drawFrame(g, x, y, width, GameCanvas.screenHeight - 30 - GameCanvas.frames[50].heights[36]
                - GameCanvas.frames[53].heights[2]);
        Sound.setFont(1);
        Sound.setFontStyle(1);
        int labelX = x + 2;
        int valueX = x + width - 4 - Sound.encodedWidth(Sound.encodeText("0000000"));
        int top = (GameCanvas.screenHeight - 30 - GameCanvas.frames[50].heights[36] - GameCanvas.frames[53].heights[2]
                - 8 * Sound.fontHeight) / 2;
        Sound.drawText(g, Sound.getString(275), labelX, 20 + GameCanvas.frames[50].heights[36] + top, 0);
        Sound.drawText(g, "" + (GameCanvas.killsA + GameCanvas.killsB), valueX, 20 + GameCanvas.frames[50].heights[36] + top, 0);
        Sound.drawText(g, Sound.getString(276), labelX, Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.killsC, valueX, Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getString(277), labelX, 2 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.killsD, valueX, 2 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getString(278), labelX, 3 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.killsE, valueX, 3 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getString(279), labelX, 5 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.killsG, valueX, 5 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getString(280), labelX, 6 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.killsH, valueX, 6 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, Sound.getString(281), labelX, 7 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        Sound.drawText(g, "" + GameCanvas.killsI, valueX, 7 * Sound.fontHeight + (20 + GameCanvas.frames[50].heights[36]) + top, 0);
        GameScreens.drawFullscreen(g, 2, 11);
    }

    static void paintRewards(Graphics g) {
        GameScreens.paintFrame(g);
        GameCanvas.frames[50].draw(g, 36, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2, 10, 0);
        int titleY = 10 + (GameCanvas.frames[50].heights[36] - Sound.fontHeight) / 2;
        Sound.setFont(1);
        Sound.setFontStyle(1);
        Sound.drawText(g, Sound.getString(177 + stageIndex) + " " + Sound.getString(267), GameCanvas.screenWidth >> 1,
                titleY, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.frames[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20) + 40;
        int height = GameCanvas.screenHeight - 30 - GameCanvas.frames[50].heights[36] - GameCanvas.frames[53].heights[2];
        GameScreens.drawFrame(g, x, y, width, height);
        int firstGoalText = 248 + (stageIndex - 1 << 1);
        int firstGoalWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet firstMarks = GameCanvas.frames[59];
        int firstMarkFrame = GameCanvas.bonusOneDone ? 0 : 1;
        int firstLines = Sound.wrapLines(firstGoalText, firstGoalWidth - 3 * firstMarks.widths[firstMarkFrame] / 2);
        int secondGoalText = 249 + (stageIndex - 1 << 1);
        int secondGoalWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet secondMarks = GameCanvas.frames[59];
        int secondMarkFrame = GameCanvas.bonusTwoDone ? 0 : 1;
        int secondLines = Sound.wrapLines(secondGoalText, secondGoalWidth - 3 * secondMarks.widths[secondMarkFrame] / 2);
        int compact = 0;
        if ((firstLines + 7 + secondLines) * GameScreens.lineHeight + GameCanvas.frames[56].heights[16] > height) {
            compact = 1;
        }
        Sound.setFontStyle(1);
        Sound.drawText(g, Sound.getString(268) + " " + PlayerShip.score, GameCanvas.screenWidth >> 1, y, 1);
        GameCanvas.frames[56].draw(g, 6 + stageIndex - 1, (GameCanvas.screenWidth - GameCanvas.frames[56].widths[6]) / 2,
                y + (compact != 0 ? 1 : 2) * Sound.fontHeight, 0);
        int badgeX = (GameCanvas.screenWidth - GameCanvas.frames[56].widths[6]) / 2;
        FrameSet badges = GameCanvas.frames[56];
        int badgeFrame = 6 + stageIndex - 1;
        int starGap = (badges.widths[badgeFrame] - 3 * GameCanvas.frames[56].widths[15]) / 4;
        int badgeY = y + (compact != 0 ? 1 : 2) * Sound.fontHeight;
        int starY = badgeY + (badges.heights[badgeFrame] - GameCanvas.frames[56].heights[15]) / 2;
        int starCount = 1 + (GameCanvas.bonusOneDone ? 1 : 0) + (GameCanvas.bonusTwoDone ? 1 : 0);
        for (int s = 0; s < starCount; s++) {
            GameCanvas.frames[56].draw(g, 15, badgeX + 1 + starGap + (starGap + GameCanvas.frames[56].widths[15]) * s,
                    starY, 0);
        }
        int goalText = 248 + (stageIndex - 1 << 1);
        int goalY = y + (compact != 0 ? 3 : 4) * GameScreens.lineHeight;
        int goalWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet goalMarks = GameCanvas.frames[59];
        int goalMarkFrame = GameCanvas.bonusOneDone ? 0 : 1;
        Sound.drawBar(g, goalText, x + 8, goalY, goalWidth - 3 * goalMarks.widths[goalMarkFrame] / 2,
                firstLines * GameScreens.lineHeight, 0, 0);
        FrameSet firstMark = GameCanvas.frames[59];
        int firstMarkIndex = GameCanvas.bonusOneDone ? 0 : 1;
        int firstMarkRight = GameCanvas.screenWidth - x - 8;
        FrameSet firstMarkSize = GameCanvas.frames[59];
        int firstMarkSizeIndex = GameCanvas.bonusOneDone ? 0 : 1;
        firstMark.draw(g, firstMarkIndex, firstMarkRight - firstMarkSize.widths[firstMarkSizeIndex],
                y + (compact != 0 ? 3 : 4) * GameScreens.lineHeight, 0);
        int secondText = 249 + (stageIndex - 1 << 1);
        int secondY = y + ((compact != 0 ? 3 : 4) + firstLines) * GameScreens.lineHeight;
        int secondWidth = GameCanvas.screenWidth - 2 * (x + 8);
        FrameSet secondGoalMarks = GameCanvas.frames[59];
        int secondGoalMarkFrame = GameCanvas.bonusTwoDone ? 0 : 1;
        Sound.drawBar(g, secondText, x + 8, secondY, secondWidth - 3 * secondGoalMarks.widths[secondGoalMarkFrame] / 2,
                secondLines * GameScreens.lineHeight, 0, 0);
        FrameSet secondMark = GameCanvas.frames[59];
        int secondMarkIndex = GameCanvas.bonusTwoDone ? 0 : 1;
        int secondMarkRight = GameCanvas.screenWidth - x - 8;
        FrameSet secondMarkSize = GameCanvas.frames[59];
        int secondMarkSizeIndex = GameCanvas.bonusTwoDone ? 0 : 1;
        secondMark.draw(g, secondMarkIndex, secondMarkRight - secondMarkSize.widths[secondMarkSizeIndex],
                y + ((compact != 0 ? 3 : 4) + firstLines) * GameScreens.lineHeight, 0);
        int rewardsWidth = 0;
        GameScreens.computeBarRange();
        for (int s = 0; s < GameScreens.slotCount; s++) {
            if (GameScreens.hintFlags[s] == 1) {
                rewardsWidth += 10 + GameCanvas.frames[56].widths[s + 16];
            }
        }
        int rewardX = (GameCanvas.screenWidth - rewardsWidth) / 2;
        int rewardY = y + ((compact != 0 ? 5 : 7) + firstLines + secondLines) * GameScreens.lineHeight;
        for (int s = 0; s < GameScreens.slotCount; s++) {
            if (GameScreens.hintFlags[s] == 1) {
                GameCanvas.frames[56].draw(g, s + 16, rewardX, rewardY, 0);
                rewardX += 10 + GameCanvas.frames[56].widths[s + 16];
            }
        }
        Sound.setFontStyle(1);
        Sound.drawText(g, Sound.getString(297), GameCanvas.screenWidth >> 1,
                GameCanvas.screenHeight - 4 * GameScreens.lineHeight / 3, 1);
        if (rewardsWidth > 0) {
            Sound.drawBar(g, 304, x + 8, y + ((compact != 0 ? 3 : 5) + firstLines + secondLines) * GameScreens.lineHeight,
                    GameCanvas.screenWidth - 2 * (x + 8), 1 * GameScreens.lineHeight, 0, 1);
        }
        GameScreens.drawFullscreen(g, 0, 18);
    }

    static void paintPause(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreens.paintFrame(g);
        GameCanvas.frames[50].draw(g, 36, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2, 10, 0);
        Sound.setFont(2);
        Sound.drawText(g, Sound.getString(298), GameCanvas.screenWidth >> 1,
                10 + (GameCanvas.frames[50].heights[36] - Sound.fontHeight) / 2, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.frames[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20) + 40;
        int height = GameCanvas.screenHeight - 30 - GameCanvas.frames[50].heights[36] - GameCanvas.frames[53].heights[2];
        GameScreens.drawFrame(g, x, y, width, height);
        Sound.setFont(1);
        Sound.setFontStyle(0);
        int textLines = Sound.wrapLines(299, GameCanvas.screenWidth
                - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + 20));
        int rankFrame = 0 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int medalFrame = (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5 + 1;
        int contentBottom = y + Sound.fontHeight + (textLines + 2) * Sound.fontHeight + GameCanvas.frames[56].heights[rankFrame];
        int compact = 0;
        if (contentBottom + Sound.fontHeight + Sound.fontHeight + GameCanvas.frames[48].pointY(medalFrame)
                + GameCanvas.frames[48].heights[medalFrame] > height) {
            compact = 1;
        }
        Sound.drawBar(g, 299, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + 20,
                y + (compact != 0 ? 0 : Sound.fontHeight),
                GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + 20),
                textLines * Sound.fontHeight, 0, 1);
        int rankText = 201 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int rankX = (GameCanvas.screenWidth - Sound.textWidthOf(rankText) - Sound.textWidth("    ")
                - GameCanvas.frames[56].widths[rankFrame]) / 2;
        int rankY = y + (compact != 0 ? 0 : Sound.fontHeight) + (textLines + (compact != 0 ? 0 : 1)) * Sound.fontHeight
                + (GameCanvas.frames[56].heights[rankFrame] - Sound.fontHeight) / 2;
        Sound.setFontStyle(1);
        Sound.drawText(g, Sound.getString(rankText), rankX, rankY, 0);
        GameCanvas.frames[56].draw(g, rankFrame, rankX + Sound.textWidthOf(rankText) + Sound.textWidth("     "),
                y + (compact != 0 ? 0 : Sound.fontHeight) + (textLines + (compact != 0 ? 0 : 1)) * Sound.fontHeight, 0);
        Sound.setFontStyle(0);
        int nextY = y + (compact != 0 ? 0 : Sound.fontHeight) + (textLines + 1 + (compact != 0 ? 0 : 1)) * Sound.fontHeight
                + GameCanvas.frames[56].heights[rankFrame];
        Sound.drawText(g, Sound.getString(300), GameCanvas.screenWidth >> 1, nextY, 1);
        Sound.setFontStyle(1);
        int medalText = 109 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int medalX = (GameCanvas.screenWidth - GameCanvas.frames[48].widths[medalFrame] - Sound.textWidthOf(medalText)
                - Sound.textWidth(" ")) / 2;
        int medalY = nextY + (compact != 0 ? 0 : Sound.fontHeight) + Sound.fontHeight
                + (GameCanvas.frames[48].heights[medalFrame] - Sound.fontHeight) / 2;
        Sound.drawText(g, Sound.getString(medalText), medalX, medalY, 0);
        GameCanvas.frames[48].draw(g, medalFrame, medalX + Sound.textWidthOf(medalText) + Sound.textWidth(" ")
                + GameCanvas.frames[48].pointX(medalFrame), nextY + (compact != 0 ? 0 : Sound.fontHeight)
                + Sound.fontHeight + GameCanvas.frames[48].pointY(medalFrame), 0);
        GameScreens.drawFullscreen(g, 0, 18);
    }

    static void paintGameOver(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreens.paintFrame(g);
        GameCanvas.frames[50].draw(g, 36, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2, 10, 0);
        Sound.setFont(2);
        Sound.drawText(g, Sound.getString(302), GameCanvas.screenWidth >> 1,
                10 + (GameCanvas.frames[50].heights[36] - Sound.fontHeight) / 2, 1);
        int x = (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 - 20;
        int y = 20 + GameCanvas.frames[50].heights[36];
        int width = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20) + 40;
        int height = GameCanvas.screenHeight - 30 - GameCanvas.frames[50].heights[36] - GameCanvas.frames[53].heights[2];
        GameScreens.drawFrame(g, x, y, width, height);
        GameCanvas.frames[47].draw(g, 0, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20,
                20 + GameCanvas.frames[50].heights[36] + 20, 0);
        Sound.setFont(1);
        Sound.setFontStyle(1);
        Sound.drawBar(g, 229, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20
                + GameCanvas.frames[47].widths[0], 20 + GameCanvas.frames[50].heights[36] + 20 + Sound.fontHeight,
                width - 20 - GameCanvas.frames[47].widths[0], 2 * Sound.fontHeight, 0, 1);
        int iconX = (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + GameCanvas.frames[47].widths[0]
                + (width - 20 - GameCanvas.frames[47].widths[0] - GameCanvas.frames[56].widths[29]) / 2;
        GameCanvas.frames[56].draw(g, 29, iconX, 20 + GameCanvas.frames[50].heights[36] + 20 + 3 * Sound.fontHeight, 0);
        Sound.setFont(1);
        Sound.setFontStyle(0);
        int textTop = 20 + GameCanvas.frames[50].heights[36] + 20 + GameCanvas.frames[47].heights[0];
        int textHeight = y + height - textTop;
        int textLines = Sound.wrapLines(303, GameCanvas.screenWidth
                - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + 20));
        Sound.drawBar(g, 303, (GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + 20, textTop,
                GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.frames[50].widths[36]) / 2 + 20 + 20),
                textHeight, GameScreens.scrollOffset, 1);
        int visibleLines;
        if ((visibleLines = textHeight / Sound.fontHeight) < textLines) {
            if (GameScreens.scrollOffset > 0) {
                GameCanvas.frames[50].draw(g, 0, x + width - 11, y + 3, 0);
            }
            if (GameScreens.scrollOffset + visibleLines < textLines) {
                GameCanvas.frames[50].draw(g, 1, x + width - 11, y + height - 3, 0);
            }
        }
        GameScreens.drawFullscreen(g, 0, 18);
    }
}
