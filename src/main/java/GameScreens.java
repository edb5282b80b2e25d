import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameScreens {

    private static int logoTimer;
    private static int[] pixelBuffer;
    private static int cachedColor;
    static byte rowCount = 9;
    static byte slotCount = 14;
    private static byte[] slotFlags;
    static byte[] hintFlags;
    static byte[] itemsOwned;
    static int shopFocus;
    static int rowCursor;
    static int slotCursor;
    static int rowScroll;
    static int slotScroll;
    static int gold = 0;
    static int screenId;
    private static int[] currentScript;
    private static int currentScreen;
    private static int scriptIndex;
    private static int[] cmdHistory;
    private static int[] argHistory;
    private static int selectableCount;
    private static int firstSelectable;
    private static int pageSize;
    private static int visibleRows;
    private static int firstVisible;
    private static int modeLabel;
    private static boolean blockedFlag;
    private static int textAnchor;
    private static int textX;
    private static int labelWidth;
    private static int itemCount;
    private static int maxRows;
    private static int visibleCount;
    static int scrollOffset;
    private static int[][] rowData;
    private static int[] singleItem;
    static int lineHeight;
    private static int fontHeight;
    private static int rowSpacing;
    public static int focusPane;
    static int revealStep = 0;
    private static int leftHint;
    private static int rightHint;
    private static int menuCount = 11;
    private static int[] menuImages = {51, 53, 55, 56, 103, 60, 103, 58, 59, 103, 61};
    private static int phase;
    private static int phaseEnd;
    private static String statusText;

    static {
        int[] palette = {1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022,
                72222};
        statusText = "";
    }

    /**
     * Level select input. The left and right keys wrap selectedLevel over 0 to unlockedLevels,
     * restart the crosshair reveal, and re-measure the description for the new level. Confirm on
     * level 4 goes straight to loading. Other levels go to the upgrade screen, starting on the
     * last chosen item.
     */
    static void handleInput() {
        // A cheat key unlocks every level, but only when the application property checked in
        // updateLoadK enabled it.
        if (Engine.cheatEnabled && Engine.keyPressed(512L, 512L)) {
            Level.unlockedLevels = 9;
        }
        if (revealStep < 10) {
            revealStep++;
        }
        if (Engine.keyHeld(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        // Scrolling down stops once the last page of description lines is shown. With 10 lines and
        // 4 visible rows, scrollOffset stops at 6.
        if (Engine.keyHeld(262400L, 262400L) && scrollOffset + maxRows < itemCount) {
            scrollOffset++;
        }
        if (Engine.keyHeld(32784L, 32784L)) {
            if (Level.selectedLevel > 0) {
                Level.selectedLevel--;
            } else {
                Level.selectedLevel = Level.unlockedLevels;
            }
            revealStep = 0;
            setRowIndex(187 + Level.selectedLevel, Engine.frames[50].widths[48] - 2 * Engine.frames[50].widths[31] - 22, Engine.frames[50].heights[48]);
        }
        if (Engine.keyHeld(65600L, 65600L)) {
            if (Level.selectedLevel < Level.unlockedLevels) {
                Level.selectedLevel++;
            } else {
                Level.selectedLevel = 0;
            }
            revealStep = 0;
            setRowIndex(187 + Level.selectedLevel, Engine.frames[50].widths[48] - 2 * Engine.frames[50].widths[31] - 22, Engine.frames[50].heights[48]);
        }
        if (Engine.keyPressed(20512L, 20512L)) {
            Engine.confirmed = true;
            if (4 == Level.selectedLevel) {
                Engine.setScreen(80);
                Resources.playSound(32769);
                Engine.flush();
            } else {
                Engine.setScreen(70);
                // The upgrade screen opens on the current item with no slide running, so the first
                // updateTick does not switch items.
                Level.timeLimit = Level.scoreLimit;
                Level.subMode = 0;
                Level.frameIndex = 0;
                computeBarRange();
            }
            Level.stageIndex = Level.selectedLevel;
        }
        if (Engine.keyPressed(8192L, 8192L)) {
            Resources.playSound(32769);
            Engine.setScreen(110);
        }
    }

    /**
     * Draws the level map, one marker per unlocked level, crosshair lines that grow toward the
     * selected level, the scrolled description box, the level name and its stars. Marker frame 7
     * is a finished level and 5 the newest open one. The newest counts as finished once
     * unlockedLevels is 9 and gameOver is set, and level 0 counts as finished once stageCleared is
     * set.
     */
    static void paintCarousel(Graphics graphics) {
        paintFrame(graphics);
        int baseX = Engine.frames[52].xOffsets[0][Level.selectedLevel] + (Engine.width - Engine.frames[52].widths[0]) / 2;
        int baseY = Engine.frames[52].yOffsets[0][Level.selectedLevel]
                + (15 + Engine.frames[50].heights[36] + (Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48] - (15 + Engine.frames[50].heights[36])
                - Engine.frames[52].heights[0]) / 2);
        Engine.frames[52].draw(graphics, 2, baseX, baseY, 0);
        Engine.frames[52].draw(graphics, 0, (Engine.width - Engine.frames[52].widths[0]) / 2,
                15 + Engine.frames[50].heights[36] + (Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48] - (15 + Engine.frames[50].heights[36]) - Engine.frames[52].heights[0]) / 2, 0);
        for (int slot = 0; slot <= Level.unlockedLevels; slot++) {
            int slotX = Engine.frames[52].xOffsets[0][slot] + (Engine.width - Engine.frames[52].widths[0]) / 2;
            int slotY = Engine.frames[52].yOffsets[0][slot]
                    + (15 + Engine.frames[50].heights[36] + (Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48] - (15 + Engine.frames[50].heights[36])
                    - Engine.frames[52].heights[0]) / 2);
            if ((slot != Level.unlockedLevels || (Level.unlockedLevels == 9 && Level.gameOver)) && (slot != 0 || Level.stageCleared)) {
                Engine.frames[52].draw(graphics, 7, slotX, slotY, 0);
            } else {
                Engine.frames[52].draw(graphics, 5, slotX, slotY, 0);
            }
        }
        if ((Level.selectedLevel != Level.unlockedLevels || (Level.unlockedLevels == 9 && Level.gameOver)) && (Level.selectedLevel != 0 || Level.stageCleared)) {
            Engine.frames[52].draw(graphics, 6, baseX, baseY, 0);
        } else {
            Engine.frames[52].draw(graphics, 4, baseX, baseY, 0);
        }
        Engine.frames[52].draw(graphics, 3, baseX, baseY, 0);
        graphics.setColor(65452);
        int cx1 = baseX - Engine.frames[52].widths[3] / 2;
        int cx2 = baseX + Engine.frames[52].widths[3] / 2;
        int cy1 = baseY - Engine.frames[52].heights[3] / 2;
        int cy2 = baseY + Engine.frames[52].heights[3] / 2;
        // revealStep runs 0 to 10 in handleInput, so each line grows from the screen edge toward
        // the crosshair in tenths. At step 5 the left line covers half the distance to cx1.
        graphics.drawLine(0, baseY, cx1 * revealStep / 10, baseY);
        graphics.drawLine(cx2 + (Engine.width - cx2) * (10 - revealStep) / 10, baseY, Engine.width, baseY);
        graphics.drawLine(baseX, 0, baseX, cy1 * revealStep / 10);
        graphics.drawLine(baseX, cy2 + (Engine.height - cy2) * (10 - revealStep) / 10, baseX, Engine.height);

        Engine.frames[50].draw(graphics, 48, (Engine.width - Engine.frames[50].widths[48]) / 2,
                Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48], 0);
        Resources.setFont(1);
        Resources.setFontStyle(0);
        Resources.drawRegion(graphics, 187 + Level.selectedLevel,
                (Engine.width - Engine.frames[50].widths[48]) / 2 + Engine.frames[50].widths[31], Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48],
                Engine.frames[50].widths[48] - 2 * Engine.frames[50].widths[31] - 22, Engine.frames[50].heights[48], scrollOffset, 0);
        if (scrollOffset > 0) {
            short arrowShift = Engine.frames[50].widths[48];
            Engine.frames[50].draw(graphics, 0, (Engine.width - Engine.frames[50].widths[48]) / 2 + arrowShift - 11,
                    Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48], 0);
        }
        if (scrollOffset + maxRows < itemCount) {
            short arrowShift = Engine.frames[50].widths[48];
            short arrowDrop = Engine.frames[50].heights[48];
            Engine.frames[50].draw(graphics, 1, (Engine.width - Engine.frames[50].widths[48]) / 2 + arrowShift - 11,
                    Engine.height - 3 * Engine.frames[53].heights[19] / 2 - Engine.frames[50].heights[48] + arrowDrop, 0);
        }
        Engine.frames[50].draw(graphics, 36, (Engine.width - Engine.frames[50].widths[36]) / 2, 15, 0);
        int titleY = (Engine.frames[50].heights[37] - Engine.frames[50].heights[6]) / 2;
        Engine.frames[50].draw(graphics, 6, (Engine.width - Engine.frames[50].widths[36]) / 2 + 2 * Engine.frames[50].widths[6], titleY + 15, 0);
        Engine.frames[50].draw(graphics, 7, (Engine.width - Engine.frames[50].widths[36]) / 2 + Engine.frames[50].widths[37] - 2 * Engine.frames[50].widths[6], titleY + 15, 0);
        Resources.drawText(graphics, Resources.getText(177 + Level.selectedLevel), 60, 15 + (Engine.frames[50].heights[36] - Resources.lineHeight) / 2, 0);
        String stars = "";
        for (int star = 0; star < Level.levelStars[Level.selectedLevel]; star++) {
            stars = stars + " " + Resources.getText(121);
        }
        Resources.drawText(graphics, stars, Engine.width - 60, 15 + (Engine.frames[50].heights[36] - Resources.lineHeight) / 2, 8);
        paintTitleBar(graphics, 2, 11);
        paintTitleBar(graphics, 0, 19);
    }

    /**
     * Chooses the soft-key icons on the upgrade screen. 17 means the item can be bought, 16 that
     * an upgrade is affordable, and 9 that neither applies. Stage 9 and owned items in browse mode
     * always get 15. rightHint is always 11.
     */
    private static void computeBarRange() {
        if (Level.stageIndex != 9) {
            if (Level.tileBytes[Level.scoreLimit] <= 0) {
                if (Level.levelTileOffsets[Level.scoreLimit][0] <= Level.scoreTotal && Level.levelTileData[Level.scoreLimit] <= gold) {
                    leftHint = 17;
                    rightHint = 11;
                    return;
                }
                leftHint = 9;
                rightHint = 11;
                return;
            }
            if (Level.subMode != 0) {
                if (Level.subMode == 1 && Level.tileBytes[Level.scoreLimit] < 3
                        && Level.scoreTotal >= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]]) {
                    rightHint = 11;
                    leftHint = 16;
                    return;
                }
                leftHint = 9;
                rightHint = 11;
                return;
            }
        }
        leftHint = 15;
        rightHint = 11;
    }

    /**
     * Handles input on the upgrade screen. Its subMode 0 browses the seven items and subMode 1
     * shows the upgrade row of the current item. timeLimit is the item being moved to and
     * scoreLimit the item shown. frameIndex counts the five-tick slide between them. When the
     * slide ends, scoreLimit takes the target. If that item is not owned, the view goes back to
     * browsing.
     */
    static void updateTick() {
        // frameIndex only counts down while a slide is running. Because of the pre-decrement, the
        // switch happens on the tick it reaches 0, not one tick later.
        if (Level.frameIndex > 0 && --Level.frameIndex == 0) {
            Level.scoreLimit = Level.timeLimit;
            if (Level.tileBytes[Level.scoreLimit] <= 0) {
                Level.subMode = 0;
            }
        }
        if (Engine.keyPressed(20512L, 20512L)) {
            if (Level.stageIndex == 9) {
                // Stage 9 uses fixed stats from row 2 of item 6, halved. << 10 << 4 then / 16
                // amounts to << 10, a 10-bit fixed-point value. A stored 3 becomes 3072, and
                // halving gives 1536.
                PlayState.maxX = (Level.levelTileMap[6][2][0] << 10 << 4) / 16 / 2;
                PlayState.maxDrop = (Level.levelTileMap[6][2][1] << 10 << 4) / 16 / 2;
                PlayState.maxRise = (Level.levelTileMap[6][2][2] << 10 << 4) / 16 / 2;
                PlayState.dashCount = Level.levelTileMap[6][2][3] + 20;
                PlayState.bonusTier = Level.levelTileMap[6][2][4];
                PlayState.shieldTimer = Level.levelTileMap[6][2][5];
                Level.stageArgs[0] = 4;
                Level.stageArgs[1] = 4;
                Engine.setScreen(80);
                Resources.playSound(32769);
                Engine.flush();
            } else if (Level.subMode == 0 && Level.levelTileData[Level.scoreLimit] <= gold) {
                if (Level.tileBytes[Level.scoreLimit] > 0) {
                    // The stat row is the owned level minus one, floored at 0. Level 1 reads row 0
                    // and level 3 reads row 2. A value of 0 ("not owned") cannot reach this
                    // branch, since tileBytes > 0 was checked.
                    PlayState.maxX = (Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][0] << 10 << 4) / 16;
                    PlayState.maxDrop = (Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][1] << 10 << 4) / 16;
                    PlayState.maxRise = (Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][2] << 10 << 4) / 16;
                    if (Actors.leftActor != null) {
                        Actors.leftActor.slots[3] = PlayState.maxX;
                    }
                    if (Actors.rightActor != null) {
                        Actors.rightActor.slots[3] = PlayState.maxX;
                    }
                    PlayState.dashCount = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][3] + 20;
                    PlayState.bonusTier = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][4];
                    PlayState.shieldTimer = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][5];
                    Level.stageArgs[0] = (short) PlayState.activeSlots[Level.scoreLimit];
                    Level.stageArgs[1] = (short) PlayState.yOrder[Level.scoreLimit];
                    Engine.setScreen(80);
                    Resources.playSound(32769);
                    Engine.flush();
                } else if (Level.levelTileOffsets[Level.scoreLimit][0] <= Level.scoreTotal) {
                    Level.scoreTotal -= Level.levelTileOffsets[Level.scoreLimit][0];
                    Level.tileBytes[Level.scoreLimit] = 1;
                    Resources.playEffect(8206, 1);
                }
            } else if (Level.subMode == 1 && Level.tileBytes[Level.scoreLimit] > 0 && Level.tileBytes[Level.scoreLimit] < 3
                    && Level.scoreTotal >= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]]) {
                Level.scoreTotal -= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]];
                Level.tileBytes[Level.scoreLimit]++;
                Resources.playEffect(8216, 1);
            }
        } else if (Level.subMode == 0 && Engine.keyHeld(32784L, 32784L) && Level.stageIndex != 9) {
            // A new slide starts only when none is running, so held keys cannot stack moves. The
            // item index wraps within 0 to 6. tickCounter sets the slide direction and speed, 13
            // px per elapsed tick, which paintStatus uses.
            if (Level.frameIndex == 0) {
                if (--Level.timeLimit < 0) {
                    Level.timeLimit = 6;
                }
                Level.tickCounter = 13;
                Level.frameIndex = 5;
            }
        } else if (Level.subMode == 0 && Engine.keyHeld(65600L, 65600L) && Level.stageIndex != 9) {
            if (Level.frameIndex == 0) {
                if (++Level.timeLimit >= 7) {
                    Level.timeLimit = 0;
                }
                Level.tickCounter = -13;
                Level.frameIndex = 5;
            }
        } else if (Level.tileBytes[Level.scoreLimit] > 0 && Level.stageIndex != 9) {
            if (Level.tileBytes[Level.scoreLimit] < 3) {
                if (Engine.keyHeld(131076L, 131076L)) {
                    if (--Level.subMode < 0) {
                        Level.subMode = 1;
                    }
                } else if (Engine.keyHeld(262400L, 262400L) && ++Level.subMode > 1) {
                    Level.subMode = 0;
                }
            } else {
                Level.subMode = 0;
            }
        }
        if (Engine.keyPressed(8192L, 8192L)) {
            Resources.playSound(8216);
            Resources.playSound(8206);
            scrollOffset = 0;
            Engine.setScreen(60);
        }
        // Runs every tick after input, so the soft-key hints always match the state just changed.
        computeBarRange();
    }

    /**
     * Draws five item slots on a diagonal: two before, the current one, and two after. Indices
     * wrap over the seven items. During a slide, every slot moves by (5 - frameIndex) *
     * tickCounter. With frameIndex 3 and tickCounter 13 the offset is 26 px. An overlay frame 8
     * marks any item whose gold requirement exceeds current gold.
     */
    static void paintStatus(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        Resources.setFont(1);
        graphics.setColor(462609);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        Engine.frames[49].draw(graphics, 0, Engine.width + 15, 0, 0);
        int drawX = 0;
        int drawY = 0;
        if (Level.frameIndex > 0) {
            drawX = drawY = (5 - Level.frameIndex) * Level.tickCounter;
        }
        if (Level.stageIndex != 9) {
            // The far-left slot is drawn only while sliding forward. At rest it would sit off the
            // layout.
            if (drawX > 0) {
                Engine.frames[48].setPalette(1);
                int leftIdx;
                // Wraps scoreLimit - 2 into 0 to 6. scoreLimit 1 gives -1, mapped to 6. scoreLimit
                // 0 gives -2, mapped to 5.
                if (Level.scoreLimit - 2 == -1) {
                    leftIdx = 6;
                } else if (Level.scoreLimit - 2 < -1) {
                    leftIdx = 5;
                } else {
                    leftIdx = Level.scoreLimit - 2;
                }
                Engine.frames[48].draw(graphics, leftIdx, Engine.width - 132 + 15 - 134 + drawX, drawX + 4, 0);
                if (Level.levelTileData[leftIdx] > gold) {
                    Engine.frames[48].draw(graphics, 8, Engine.width - 132 + 15 - 134 + drawX, drawX + 4, 0);
                }
            }
            int prevIdx = Level.scoreLimit - 1 >= 0 ? Level.scoreLimit - 1 : 6;
            // Palette 0 highlights a neighbour only on the last slide tick (frameIndex 1), and
            // only if it is the slide target.
            if (Level.frameIndex > 0 && Level.frameIndex < 2 && Level.timeLimit == prevIdx) {
                Engine.frames[48].setPalette(0);
            } else {
                Engine.frames[48].setPalette(1);
            }
            Engine.frames[48].draw(graphics, prevIdx, Engine.width - 132 + 15 - 67 + drawX, drawY + 71, 0);
            if (Level.levelTileData[prevIdx] > gold) {
                Engine.frames[48].draw(graphics, 8, Engine.width - 132 + 15 - 67 + drawX, drawY + 71, 0);
            }
            if (Level.frameIndex > 0 && Level.frameIndex < 2 && Level.timeLimit != Level.scoreLimit) {
                Engine.frames[48].setPalette(1);
            } else {
                Engine.frames[48].setPalette(0);
            }
            Engine.frames[48].draw(graphics, Level.scoreLimit, Engine.width - 132 + 15 + drawX, drawY + 138, 0);
            if (Level.levelTileData[Level.scoreLimit] > gold) {
                Engine.frames[48].draw(graphics, 8, Engine.width - 132 + 15 + drawX, drawY + 138, 0);
            }
            int nextIdx = Level.scoreLimit + 1 >= 7 ? 0 : Level.scoreLimit + 1;
            if (Level.frameIndex > 0 && Level.frameIndex < 2 && Level.timeLimit == nextIdx) {
                Engine.frames[48].setPalette(0);
            } else {
                Engine.frames[48].setPalette(1);
            }
            Engine.frames[48].draw(graphics, nextIdx, Engine.width - 132 + 15 + 67 + drawX, drawY + 205, 0);
            if (Level.levelTileData[nextIdx] > gold) {
                Engine.frames[48].draw(graphics, 8, Engine.width - 132 + 15 + 67 + drawX, drawY + 205, 0);
            }
            Engine.frames[48].setPalette(1);
            int farIdx;
            // Wraps scoreLimit + 2 into 0 to 6. scoreLimit 5 gives 7, mapped to 0. scoreLimit 6
            // gives 8, mapped to 1.
            if (Level.scoreLimit + 2 == 7) {
                farIdx = 0;
            } else if (Level.scoreLimit + 2 > 7) {
                farIdx = 1;
            } else {
                farIdx = Level.scoreLimit + 2;
            }
            Engine.frames[48].draw(graphics, farIdx, Engine.width - 132 + 15 + 134 + drawX, drawY + 272, 0);
            if (Level.levelTileData[farIdx] > gold) {
                Engine.frames[48].draw(graphics, 8, Engine.width - 132 + 15 + 134 + drawX, drawY + 272, 0);
            }
        } else {
            Engine.frames[48].setPalette(0);
            Engine.frames[48].draw(graphics, 7, Engine.width - 132 + 15 + drawX, drawY + 138, 0);
        }
        int titleX = (Engine.width - Engine.frames[50].width(36)) / 2;
        Engine.frames[50].draw(graphics, 36, titleX, 12, 0);
        if (Level.stageIndex != 9) {
            Engine.frames[50].draw(graphics, 39, titleX, 70, 0);
            int nameY = (Engine.frames[50].height(38) - Engine.frames[50].height(6)) / 2;
            Engine.frames[50].draw(graphics, 6, titleX + 2 * Engine.frames[50].width(6) - 4, nameY + 70, 0);
            Engine.frames[50].draw(graphics, 7, titleX + Engine.frames[50].width(38) - 2 * Engine.frames[50].width(6) + 4, nameY + 70, 0);
        } else {
            Engine.frames[50].draw(graphics, 39, titleX, 70, 0);
        }
        Engine.frames[50].draw(graphics, 43, titleX, 70 + Engine.frames[50].height(38) + 12, 0);
        if (Level.stageIndex != 9
                && (Level.subMode == 0 && Level.tileBytes[Level.scoreLimit] <= 0 || Level.subMode == 1 && Level.tileBytes[Level.scoreLimit] < 3)) {
            Engine.frames[50].draw(graphics, 46, (Engine.width - Engine.frames[50].width(46)) / 2,
                    Engine.height - Engine.frames[50].height(46) - Engine.frames[53].height(19) - 5, 0);
        }
        if (Level.tileBytes[Level.scoreLimit] > 0 && Level.tileBytes[Level.scoreLimit] < 3 && Level.stageIndex != 9) {
            Engine.frames[50].draw(graphics, 1, Engine.frames[50].width(41) / 2 + Engine.frames[50].width(0), 70 + Engine.frames[50].height(38) + 12 + Engine.frames[50].height(43) + Engine.frames[50].height(0) + 6, 0);
            Engine.frames[50].draw(graphics, 0, Engine.frames[50].width(41) / 2 + Engine.frames[50].width(0), 70 - Engine.frames[50].height(0) - 6, 0);
        }
        int costA;
        int costB;
        short rangeA;
        short rangeB;
        if (Level.stageIndex != 9) {
            costA = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][0]
                    + Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][1]
                    + Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][2];
            costB = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][3];
            rangeA = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][4];
            rangeB = Level.levelTileMap[Level.scoreLimit][0 >= Level.tileBytes[Level.scoreLimit] - 1 ? 0 : Level.tileBytes[Level.scoreLimit] - 1][5];
        } else {
            // Stage 9 shows the same halved fixed-point stats that updateTick applies.
            costA = (Level.levelTileMap[6][2][0] << 10 << 4) / 16 / 2 + (Level.levelTileMap[6][2][1] << 10 << 4) / 16 / 2 + (Level.levelTileMap[6][2][2] << 10 << 4) / 16 / 2;
            costB = Level.levelTileMap[6][2][3] + 20;
            rangeA = Level.levelTileMap[6][2][4];
            rangeB = Level.levelTileMap[6][2][5];
        }
        graphics.setColor(255 << 16 | 0 | 0);
        if (Level.subMode == 0) {
            Resources.setFontStyle(0);
            Engine.frames[50].draw(graphics, 40, titleX, 70, 0);
            if (Level.tileBytes[Level.scoreLimit] <= 0 && Level.stageIndex != 9) {
                if (Level.levelTileData[Level.scoreLimit] > gold) {
                    Resources.drawText(graphics, Resources.getText(120) + Level.levelTileData[Level.scoreLimit], 85, Engine.height - 3 * Resources.lineHeight - 32, 0);
                }
                Resources.drawTextId(graphics, 116, 85, Engine.height - 3 * Resources.lineHeight - 32 + Resources.lineHeight + 7, 0);
                Resources.drawText(graphics, " " + Level.levelTileOffsets[Level.scoreLimit][0] + " " + Resources.getText(119),
                        85 + Resources.iconWidth(116), Engine.height - 3 * Resources.lineHeight - 32 + Resources.lineHeight + 7, 0);
            }
        } else {
            Resources.setFontStyle(0);
            if (Level.subMode == 1 && Level.tileBytes[Level.scoreLimit] < 3) {
                Resources.drawTextId(graphics, 122 + (Level.tileBytes[Level.scoreLimit] - 1), 85, Engine.height - 3 * Resources.lineHeight - 32, 0);
                Resources.drawTextId(graphics, 116, 85, Engine.height - 3 * Resources.lineHeight - 32 + Resources.lineHeight + 7, 0);
                Resources.drawText(graphics,
                        " " + Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]] + " " + Resources.getText(119),
                        85 + Resources.iconWidth(116), Engine.height - 3 * Resources.lineHeight - 32 + Resources.lineHeight + 7, 0);
            }
        }
        if (Level.subMode == 0) {
            Resources.setFontStyle(1);
        } else {
            Resources.setFontStyle(0);
        }
        if (Level.stageIndex != 9) {
            Resources.drawTextId(graphics, 108 + Level.scoreLimit, titleX + Engine.frames[50].width(38) / 2,
                    70 + (Engine.frames[50].height(38) - Resources.lineHeight) / 2, 17);
        } else {
            Resources.drawTextId(graphics, 115, titleX + Engine.frames[50].width(38) / 2,
                    70 + (Engine.frames[50].height(38) - Resources.lineHeight) / 2, 17);
        }
        Resources.setFontStyle(0);
        Resources.drawTextId(graphics, 117, 30, 12 + (Engine.frames[50].height(36) - Resources.lineHeight) / 2, 0);
        Resources.drawText(graphics, " " + Level.scoreTotal, 30 + Resources.iconWidth(117), 12 + (Engine.frames[50].height(36) - Resources.lineHeight) / 2, 0);
        Resources.drawText(graphics, " " + Resources.getText(121) + ":", 225, 12 + (Engine.frames[50].height(36) - Resources.lineHeight) / 2, 0);
        Resources.drawText(graphics, "   " + gold, 225 + Resources.iconWidth(121) + Resources.stringWidth(" "),
                12 + (Engine.frames[50].height(36) - Resources.lineHeight) / 2, 0);
        graphics.setColor(255);
        if (Level.subMode == 1) {
            Resources.setFontStyle(1);
            // Each preview bar is clipped to its own length. The clip must be reset to the full
            // screen before the next sprite, or later frames are cut off.
            graphics.setClip(0, 0, Engine.width, Engine.height);
            Engine.frames[50].draw(graphics, 45, 5, 70 + Engine.frames[50].height(38) + 12 + 27, 0);
            Engine.frames[50].draw(graphics, 44, titleX, 70 + Engine.frames[50].height(38) + 12, 0);
            if (Level.tileBytes[Level.scoreLimit] < 3 && Level.scoreTotal >= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]]) {
                int barSum = Level.levelTileMap[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]][0] + Level.levelTileMap[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]][1] + Level.levelTileMap[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]][2];
                // Bar length runs from one third to all of sprite 8's width as the value goes from
                // the stat minimum to its maximum. With width 90, min 10, max 30 and value 20: (90
                // + 180 * 10 / 20) / 3 = 60. The range is floored at 1 so equal min and max cannot
                // divide by zero. Values outside the range give bars shorter than a third or wider
                // than full.
                int barW = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (barSum - Level.statSumMin) / (1 >= Level.statSumMax - Level.statSumMin ? 1 : Level.statSumMax - Level.statSumMin)) / 3;
                graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27, barW, Engine.frames[50].width(8));
                Engine.frames[50].draw(graphics, 9, 5, 70 + Engine.frames[50].height(38) + 12 + 27, 0);
            }
        }
        graphics.setColor(255);
        Resources.drawTextId(graphics, 124, 24, 70 + Engine.frames[50].height(38) + 12 + 27 - Resources.lineHeight - 1, 0);
        // The current-level bar is drawn after the preview bar, at the same spot, so the preview
        // shows only as the part that extends past it.
        int barFull = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (costA - Level.statSumMin) / (1 >= Level.statSumMax - Level.statSumMin ? 1 : Level.statSumMax - Level.statSumMin)) / 3;
        graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27, barFull, Engine.frames[50].width(8));
        Engine.frames[50].draw(graphics, 8, 5, 70 + Engine.frames[50].height(38) + 12 + 27, 0);
        Resources.setFontStyle(0);
        if (Level.subMode == 1) {
            Resources.setFontStyle(1);
            graphics.setClip(0, 0, Engine.width, Engine.height);
            Engine.frames[50].draw(graphics, 45, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 37, 0);
            if (Level.tileBytes[Level.scoreLimit] < 3 && Level.scoreTotal >= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]]) {
                short rangeY = Level.levelTileMap[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]][3];
                int barW = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (rangeY - Level.stat3Min) / (1 >= Level.stat3Max - Level.stat3Min ? 1 : Level.stat3Max - Level.stat3Min)) / 3;
                graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27 + 37, barW, Engine.frames[50].width(8));
                Engine.frames[50].draw(graphics, 9, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 37, 0);
            }
        }
        graphics.setColor(255);
        Resources.drawTextId(graphics, 125, 24, 70 + Engine.frames[50].height(38) + 12 + 27 - Resources.lineHeight - 1 + 37, 0);
        int barY = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (costB - Level.stat3Min) / (1 >= Level.stat3Max - Level.stat3Min ? 1 : Level.stat3Max - Level.stat3Min)) / 3;
        graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27 + 37, barY, Engine.frames[50].width(8));
        Engine.frames[50].draw(graphics, 8, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 37, 0);
        Resources.setFontStyle(0);
        if (Level.subMode == 1) {
            Resources.setFontStyle(1);
            graphics.setClip(0, 0, Engine.width, Engine.height);
            Engine.frames[50].draw(graphics, 45, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 74, 0);
            if (Level.tileBytes[Level.scoreLimit] < 3 && Level.scoreTotal >= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]]) {
                short rangeY = Level.levelTileMap[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]][4];
                int barW = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (rangeY - Level.stat4Min) / (1 >= Level.stat4Max - Level.stat4Min ? 1 : Level.stat4Max - Level.stat4Min)) / 3;
                graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27 + 74, barW, Engine.frames[50].width(8));
                Engine.frames[50].draw(graphics, 9, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 74, 0);
            }
        }
        graphics.setColor(255);
        Resources.drawTextId(graphics, 126, 24, 70 + Engine.frames[50].height(38) + 12 + 27 - Resources.lineHeight - 1 + 74, 0);
        int barRangeA = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (rangeA - Level.stat4Min) / (1 >= Level.stat4Max - Level.stat4Min ? 1 : Level.stat4Max - Level.stat4Min)) / 3;
        graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27 + 74, barRangeA, Engine.frames[50].width(8));
        Engine.frames[50].draw(graphics, 8, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 74, 0);
        Resources.setFontStyle(0);
        if (Level.subMode == 1) {
            Resources.setFontStyle(1);
            graphics.setClip(0, 0, Engine.width, Engine.height);
            Engine.frames[50].draw(graphics, 45, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 111, 0);
            if (Level.tileBytes[Level.scoreLimit] < 3 && Level.scoreTotal >= Level.levelTileOffsets[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]]) {
                short rangeY = Level.levelTileMap[Level.scoreLimit][Level.tileBytes[Level.scoreLimit]][5];
                int barW = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (rangeY - Level.stat5Min) / (1 >= Level.stat5Max - Level.stat5Min ? 1 : Level.stat5Max - Level.stat5Min)) / 3;
                graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27 + 111, barW, Engine.frames[50].width(8));
                Engine.frames[50].draw(graphics, 9, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 111, 0);
            }
        }
        Resources.drawTextId(graphics, 127, 24, 70 + Engine.frames[50].height(38) + 12 + 27 - Resources.lineHeight - 1 + 111, 0);
        int barRangeB = (Engine.frames[50].width(8) + 2 * Engine.frames[50].width(8) * (rangeB - Level.stat5Min) / (1 >= Level.stat5Max - Level.stat5Min ? 1 : Level.stat5Max - Level.stat5Min)) / 3;
        graphics.setClip(5, 70 + Engine.frames[50].height(38) + 12 + 27 + 111, barRangeB, Engine.frames[50].width(8));
        Engine.frames[50].draw(graphics, 8, 5, 70 + Engine.frames[50].height(38) + 12 + 27 + 111, 0);
        // Clip restored before the soft keys, which are drawn at the screen edges outside every
        // bar clip.
        graphics.setClip(0, 0, Engine.width, Engine.height);
        paintTitleBar(graphics, 0, leftHint);
        paintTitleBar(graphics, 2, rightHint);
    }

    /**
     * Prepares scrolling for a text block: the line count wrapped at width, and the number of
     * whole lines that fit in height. Example: height 60 with a 14 px line holds 4 rows.
     * scrollOffset restarts at 0.
     */
    static void setRowIndex(int textId, int width, int height) {
        itemCount = Resources.lineCount(textId, width);
        maxRows = height / Resources.lineHeight;
        scrollOffset = 0;
    }

    public static void startIntro() {
        (Engine.introLimb = new Animation(Engine.frames[45])).setAnim((short) 0);
        Engine.introLimb.setPosition(Engine.width >> 1, Engine.height >> 1);
        logoTimer = 595;
        cachedColor = -1;
    }

    /**
     * Counts the intro down by 10 per call. When it goes negative it drops the cached block, the
     * animation and sprite 45, then moves to screen 40. The timer and cached colour are reset
     * first, so the next logo screen starts from a clean state.
     */
    public static void updateIntro() {
        boolean logoDone = false;
        if ((logoTimer -= 10) < 0) {
            pixelBuffer = null;
            logoTimer = 595;
            cachedColor = -1;
            logoDone = true;
        }
        if (logoDone) {
            Engine.introLimb = null;
            Engine.frames[45] = null;
            Engine.setScreen(40);
        }
    }

    /**
     * Blends a white overlay over the logo. Its alpha follows logoTimer, which updateIntro lowers
     * by 10 per tick from 595. Each 300-unit half of the countdown is one ramp. At 595, 595 / 300
     * = 1 (odd), so alpha = 595 % 300 = 295, clamped to 254. At 200 the half is even, so alpha =
     * 300 - 200 = 100.
     */
    public static void paintIntro(Graphics graphics) {
        if (Engine.introLimb != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Engine.width, Engine.height);
            Engine.introLimb.paint(graphics);
            boolean fadingIn = (logoTimer / 300 & 1) == 0;
            int alpha = logoTimer % 300;
            if (fadingIn) {
                alpha = 300 - alpha;
            }
            // Capped at 254 because alpha must fit the top byte of the ARGB value built below.
            if (alpha > 254) {
                alpha = 254;
            }
            drawFrame(graphics, (Engine.introLimb.x >> 10) - Engine.introLimb.skeleton.anchorX(0), (Engine.introLimb.y >> 10) - Engine.introLimb.skeleton.anchorY(0), Engine.frames[45].widths[0], Engine.frames[45].heights[0], alpha << 24 | 0xffffff);
        }
    }

    public static void startSplash() {
        (Engine.splashLimb = new Animation(Engine.frames[51])).setAnim((short) 0);
        Engine.splashLimb.setPosition(Engine.width >> 1, Engine.height >> 1);
        logoTimer = 595;
        cachedColor = -1;
    }

    /**
     * Adds real elapsed time (dt) to logoTimer and leaves after more than 3000 units. A timer of 0
     * is bumped to 1 rather than adding dt. This way the first tick after a reset does not count a
     * possibly large gap. The same scheme drives updateLogo.
     */
    public static void updateSplash(long dt) {
        boolean logoDone = false;
        if (logoTimer == 0) {
            logoTimer = 1;
        } else {
            logoTimer = (int) (logoTimer + dt);
        }
        if (logoTimer > 3000) {
            logoTimer = 0;
            logoDone = true;
        }
        if (logoDone) {
            Engine.splashLimb = null;
            Engine.frames[51] = null;
            Engine.setScreen(40);
        }
    }

    static void paintSplash(Graphics graphics) {
        if (Engine.splashLimb != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, Engine.width, Engine.height);
            Engine.splashLimb.setPosition(Engine.width >> 1, Engine.height >> 1);
            Engine.splashLimb.paint(graphics);
            Engine.frames[51].draw(graphics, 1, (Engine.width - Engine.frames[51].widths[1]) / 2, 0, 0);
        }
    }

    /**
     * Each sprite is loaded in two passes. The "s" archive supplies frame data through load(data,
     * 0), and the "i" archive supplies the images through load(data). Only one archive is open at
     * a time, so all reads from one must finish before it is closed and the other is opened. Every
     * loader below follows this order.
     */
    public static void loadLogo() {
        Archive.open("s", Resources.spriteTag);
        byte[] data = Archive.readBytes(51);
        Engine.frames[51] = new Sprite();
        Engine.frames[51].load(data, 0);
        Archive.close();
        Archive.open("i", Resources.imageTag);
        data = Archive.readBytes(51);
        Engine.frames[51].load(data);
        Archive.close();
        (Engine.loadLimb = new Animation(Engine.frames[51])).setAnim((short) 0);
        Engine.loadLimb.setPosition(Engine.width >> 1, Engine.height >> 1);
    }

    /**
     * Besides timing the logo, this advances the animation each tick. When it finishes, it frees
     * sprite 51, opens menu 2 and starts looping effect 32773. The -1 argument matches how looping
     * music is started elsewhere.
     */
    public static void updateLogo(long dt) {
        Engine.loadLimb.update();
        boolean logoDone = false;
        if (logoTimer == 0) {
            logoTimer = 1;
        } else {
            logoTimer = (int) (logoTimer + dt);
        }
        if (logoTimer > 3000) {
            logoTimer = 0;
            logoDone = true;
        }
        if (logoDone) {
            Engine.loadLimb = null;
            Engine.frames[51] = null;
            openSubmenu(2);
            Resources.playEffect(32773, -1);
        }
    }

    static void paintLogo(Graphics graphics) {
        if (Engine.loadLimb != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, Engine.width, Engine.height);
            Engine.loadLimb.setPosition(Engine.width >> 1, Engine.height >> 1);
            Engine.loadLimb.paint(graphics);
            Engine.frames[51].draw(graphics, 1, (Engine.width - Engine.frames[51].widths[1]) / 2, 0, 0);
        }
        Resources.setFont(2);
        Resources.setFontStyle(0);
    }

    /**
     * Steps the option value and skips 3, so it only cycles through 0, 1 and 2.
     */
    private static void cycleOption(boolean dir) {
        boolean valid = false;
        while (!valid) {
            if (dir) {
                focusPane++;
                if (focusPane > 3) {
                    focusPane = 0;
                }
            } else {
                focusPane--;
                if (focusPane < 0) {
                    focusPane = 3;
                }
            }
            valid = true;
            if (focusPane == 3) {
                valid = false;
            }
        }
        applyOption();
    }

    /**
     * The option sets the label and the two music flags (bit-like: 1 and 3 enable the first, 2 and
     * 3 the second). It plays a sample only outside screens 10 and 90, outside menu 9, and outside
     * menu 1 on screen 50.
     */
    private static void applyOption() {
        if (focusPane == 1) {
            modeLabel = 95;
        } else if (focusPane == 2) {
            modeLabel = 96;
        } else if (focusPane == 3) {
            modeLabel = 97;
        } else {
            modeLabel = 94;
        }
        Resources.setMusicFlags(focusPane == 1 || focusPane == 3, focusPane == 2 || focusPane == 3);
        if (Engine.screen != 10 && Engine.screen != 90 && !blockedFlag
                && (Engine.screen != 50 || currentScreen != 1)) {
            if (focusPane == 2) {
                Resources.playEffect(8209, 1);
            } else if (focusPane == 1) {
                Resources.playEffect(32773, -1);
            }
        }
    }

    private static void toggleSound() {
        Resources.setSoundOn(!Resources.isSoundOn());
        if (Resources.isSoundOn()) {
            Resources.applySound();
        }
    }

    /**
     * Serialises settings, statistics and progress into one byte array and hands it to
     * Resources.writeSaveData. The field order must match loadGame exactly, since neither side
     * stores tags or a version. Nothing is written unless Engine.saveEnabled is set. When force is
     * true, nothing is written while screen 50 shows menu 1. Any exception is swallowed, so a
     * failed save leaves no trace and the caller carries on.
     */
    public static void saveGame(boolean force) {
        if (Engine.saveEnabled && (!force || Engine.screen != 50 || currentScreen != 1)) {
            DataOutputStream out = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                out = new DataOutputStream(bos);
                out.writeByte(focusPane);
                out.writeByte(Resources.isSoundOn() ? 1 : 0);
                // screenId is written as a single byte, so only values in byte range round-trip.
                // -1, the "no language chosen" marker, survives as a signed byte.
                out.writeByte(screenId);
                out.writeInt(Level.scoreTotal);
                out.writeInt(Engine.kills);
                out.writeInt(Engine.wins);
                out.writeInt(Engine.losses);
                out.writeInt(Engine.coinsEarned);
                out.writeInt(Engine.shots);
                out.writeInt(Engine.jumps);
                out.writeInt(Engine.powerups);
                out.writeInt(Engine.enemiesDown);
                out.writeInt(Engine.comboBest);
                out.writeInt(Engine.score);
                out.writeByte(Engine.streak);
                int i;
                for (i = 0; i < 7; i++) {
                    out.writeByte(itemsOwned[i]);
                }
                out.writeInt(Level.unlockedLevels);
                out.writeInt(Level.scoreLimit);
                if (Level.stageCleared) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
                if (Level.gameOver) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
                if (Level.exitRequested) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
                // upgrade levels are packed two bits each, four per byte
                int bit = 0;
                byte val = 0;
                for (i = 0; i < 7; i++) {
                    if (8 == bit) {
                        bit = 0;
                        out.writeByte(val);
                        val = 0;
                    }
                    // The cast keeps the low byte only. A level shifted to bit 6 still fits,
                    // because 3 << 6 = 192, which fits in the byte's bit pattern.
                    val |= (byte) (Level.tileBytes[i] << bit);
                    bit += 2;
                }
                out.writeByte(val);
                // Packs the ten star counts at two bits each into one int. Entry i uses bits 2i
                // and 2i+1. With only ten entries the i % 16 == 15 branch never fires, so exactly
                // one int comes from the writeInt after the loop. loadGame reads exactly one int.
                int mask = 0;
                for (i = 0; i < 10; i++) {
                    if (i % 16 == 0) {
                        mask = 0;
                    }
                    mask |= Level.levelStars[i] << 2 * (i % 16);
                    if (i % 16 == 15) {
                        out.writeInt(mask);
                    }
                }
                out.writeInt(mask);
                Resources.writeSaveData(bos);
            } catch (Throwable t) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Reads the save written by saveGame in the same field order. An absent or empty save falls
     * back to resetGame. A save that ends early throws inside the try. That exception is
     * swallowed, so the fields read before the failure keep their loaded values and the rest keep
     * whatever they held before.
     */
    private static void loadGame() {
        // Saving is enabled before the read. An empty store, or a partly read one, therefore still
        // allows later saves to overwrite it.
        Engine.saveEnabled = true;
        DataInputStream in = null;
        ByteArrayInputStream buf = Resources.readSave();
        try {
            if (buf == null || buf.available() == 0) {
                resetGame();
            } else {
                in = new DataInputStream(buf);
                focusPane = in.readByte();
                // Applied right after reading, so the music flags follow the stored option before
                // any later step can play sound.
                applyOption();
                Resources.setSoundOn(in.readByte() == 1);
                screenId = in.readByte();
                Level.scoreTotal = in.readInt();
                Engine.kills = in.readInt();
                Engine.wins = in.readInt();
                Engine.losses = in.readInt();
                Engine.coinsEarned = in.readInt();
                Engine.shots = in.readInt();
                Engine.jumps = in.readInt();
                Engine.powerups = in.readInt();
                Engine.enemiesDown = in.readInt();
                Engine.comboBest = in.readInt();
                Engine.score = in.readInt();
                Engine.streak = in.readByte();
                itemsOwned = new byte[7];
                int i;
                for (i = 0; i < 7; i++) {
                    itemsOwned[i] = in.readByte();
                }
                Level.unlockedLevels = in.readInt();
                Level.scoreLimit = in.readInt();
                if (in.readByte() == 0) {
                    Level.stageCleared = false;
                } else {
                    Level.stageCleared = true;
                }
                if (in.readByte() == 0) {
                    Level.gameOver = false;
                } else {
                    Level.gameOver = true;
                }
                if (in.readByte() == 0) {
                    Level.exitRequested = false;
                } else {
                    Level.exitRequested = true;
                }
                // Starting at 8 forces a byte read on the first pass. It mirrors saveGame: a new
                // byte every four entries, each entry taken from two bits.
                int bit = 8;
                byte mask = 0;
                for (i = 0; i < 7; i++) {
                    if (8 == bit) {
                        bit = 0;
                        mask = in.readByte();
                    }
                    Level.tileBytes[i] = (byte) (mask >> bit & 0x3);
                    bit += 2;
                }
                // Gold is never stored. It is rebuilt as the sum of all level star counts.
                // Example: stars 3,2,0,... give 5 gold.
                gold = 0;
                int packedStars = in.readInt();
                for (i = 0; i < 10; i++) {
                    // i << 1 selects the two-bit field for level i, matching the packing in
                    // saveGame.
                    Level.levelStars[i] = (short) (packedStars >> (i << 1) & 0x3);
                    gold += Level.levelStars[i];
                }
                // Achievement flags are not part of the save. After every load they start cleared,
                // and updateAchievements sets them again from the loaded statistics.
                slotFlags = new byte[slotCount];
                for (i = 0; i < slotCount; i++) {
                    slotFlags[i] = 0;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Fresh-profile state. Upgrades 0 and 1 start at level 1, which paintStatus and updateTick
     * treat as already owned. One extra level is unlocked, and screenId -1 makes enterMenu open
     * the language menu first. This block matches the reset in runCommand for menu 15. Keep the
     * two in step.
     */
    private static void resetGame() {
        focusPane = 0;
        applyOption();
        Resources.setSoundOn(false);
        screenId = -1;
        Level.scoreTotal = 0;
        gold = 0;
        int i;
        for (i = 0; i < 7; i++) {
            Level.tileBytes[i] = 0;
        }
        Level.tileBytes[0] = 1;
        Level.tileBytes[1] = 1;
        for (i = 0; i < 10; i++) {
            Level.levelStars[i] = 0;
        }
        Engine.kills = 0;
        Engine.wins = 0;
        Engine.losses = 0;
        Engine.coinsEarned = 0;
        Engine.shots = 0;
        Engine.jumps = 0;
        Engine.powerups = 0;
        Engine.enemiesDown = 0;
        Engine.comboBest = 0;
        Engine.score = 0;
        Engine.streak = 0;
        Level.unlockedLevels = 1;
        Level.selectedLevel = 0;
        Level.stageIndex = 0;
        Level.scoreLimit = 0;
        Level.stageCleared = false;
        Level.gameOver = false;
        Level.exitRequested = false;
        slotFlags = new byte[slotCount];
        for (i = 0; i < slotCount; i++) {
            slotFlags[i] = 0;
        }
        itemsOwned = new byte[7];
        for (i = 0; i < 7; i++) {
            itemsOwned[i] = 0;
        }
    }

    /**
     * Shop input. shopFocus cycles through three panes (0 to 2). In panes 1 and 2 the left and
     * right keys move a cursor. The 3-wide window scrolls only enough to keep the cursor visible:
     * moving right to index 5 sets the scroll to 5 - 3 + 1 = 3.
     */
    static void updateCursor() {
        if (Engine.keyPressed(1L, 1L)) {
            Engine.setScreen(108);
            scrollOffset = 0;
        }
        if (Engine.keyPressed(8192L, 8192L)) {
            Engine.setScreen(111);
        }
        if (Engine.keyHeld(131076L, 131076L)) {
            if (shopFocus > 0) {
                shopFocus--;
            } else {
                shopFocus = 2;
            }
        }
        if (Engine.keyHeld(262400L, 262400L)) {
            if (shopFocus < 2) {
                shopFocus++;
            } else {
                shopFocus = 0;
            }
        }
        if (Engine.keyHeld(32784L, 32784L)) {
            if (shopFocus == 1) {
                if (rowCursor > 0) {
                    rowCursor--;
                }
                if (rowScroll > rowCursor) {
                    rowScroll = rowCursor;
                }
            }
            if (shopFocus == 2) {
                if (slotCursor > 0) {
                    slotCursor--;
                }
                if (slotScroll > slotCursor) {
                    slotScroll = slotCursor;
                }
            }
        }
        if (Engine.keyHeld(65600L, 65600L)) {
            if (shopFocus == 1) {
                if (rowCursor < rowCount - 1) {
                    rowCursor++;
                }
                if (rowCursor - 3 + 1 > rowScroll) {
                    rowScroll = rowCursor - 3 + 1;
                }
            }
            if (shopFocus == 2) {
                if (slotCursor < slotCount - 1) {
                    slotCursor++;
                }
                if (slotCursor - 3 + 1 > slotScroll) {
                    slotScroll = slotCursor - 3 + 1;
                }
            }
        }
    }

    /**
     * Lays out three bands and a description box. The leftover height is split into five equal
     * gaps between them. The long repeated expression is that gap, so a change to any band height
     * has to be made in every copy.
     */
    static void paintShop(Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        paintFrame(graphics);
        drawFrame(graphics, 0, (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5, Engine.width, Engine.frames[56].height(0) + 6, 1279524792);
        drawFrame(graphics, 0, (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5,
                Engine.width, 2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6, 1279524792);
        drawFrame(graphics, 0, (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5,
                Engine.width, 2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6, 1279524792);
        Resources.setFontStyle(1);
        int titleRowY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6 - lineHeight) / 2;
        // Gold is capped at 25 and divided by 5, giving a rank index 0 to 5 used for both the
        // title text and the icon.
        Resources.drawText(graphics, Resources.getText(200) + " - " + Resources.getText(201 + (gold <= 25 ? gold : 25) / 5), 20, titleRowY, 0);
        int goldIdx = 0 + (gold <= 25 ? gold : 25) / 5;
        Engine.frames[56].draw(graphics, goldIdx, Engine.width - 20 - Engine.frames[56].width(goldIdx),
                (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6 - Engine.frames[56].height(goldIdx)) / 2, 0);
        int subY = (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6 - (lineHeight + Engine.frames[56].height(6))) / 2;
        Resources.drawText(graphics, Resources.getText(207), Engine.width >> 1,
                (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + subY - lineHeight, 1);
        int rowTop = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + lineHeight + subY;
        int listX = (Engine.width - 3 * Engine.frames[56].width(6) - 2 * Engine.frames[50].width(6) - 40) / 2;
        if (rowCursor != 0) {
            Engine.frames[50].draw(graphics, 6, 22, rowTop, 0);
        }
        int colX = listX + (Engine.frames[50].width(6) + 10);
        for (int row = rowScroll; row < rowScroll + 3; row++) {
            // Row r of the shop maps to level r + 1. Level 0 never appears, and rowCount 9 covers
            // levels 1 to 9.
            if (Level.levelStars[row + 1] > 0) {
                Engine.frames[56].draw(graphics, row + 6, colX, rowTop, 0);
                int starGap = (Engine.frames[56].width(row + 6) - 3 * Engine.frames[56].width(15)) / 4;
                int starY = rowTop + (Engine.frames[56].height(row + 6) - Engine.frames[56].height(15)) / 2;
                for (int star = 0; star < Level.levelStars[row + 1]; star++) {
                    Engine.frames[56].draw(graphics, 15, colX + 1 + starGap + (starGap + Engine.frames[56].width(15)) * star, starY, 0);
                }
            } else {
                Engine.frames[57].draw(graphics, row + 1, colX, rowTop, 0);
            }
            if (row == rowCursor && shopFocus == 1) {
                Engine.frames[57].draw(graphics, 0, colX - 2, rowTop - 2, 0);
            }
            colX += Engine.frames[56].width(6) + 10;
        }
        if (rowCursor != rowCount - 1) {
            Engine.frames[50].draw(graphics, 7, Engine.width - 22, rowTop, 0);
        }
        int slotsY = (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6 - (lineHeight + Engine.frames[56].height(18))) / 2;
        Resources.drawText(graphics, Resources.getText(208), Engine.width >> 1,
                (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + slotsY - lineHeight, 1);
        int slotRowY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + lineHeight + slotsY;
        int slotArrowY = slotRowY + (Engine.frames[56].height(16) - Engine.frames[50].height(6)) / 2;
        int slotListX = (Engine.width - 3 * Engine.frames[56].width(18) - 2 * Engine.frames[50].width(6) - 112) / 2;
        if (slotCursor != 0) {
            Engine.frames[50].draw(graphics, 6, 22, slotArrowY, 0);
        }
        int slotX = slotListX + (Engine.frames[50].width(6) + 28);
        for (int slot = slotScroll; slot < slotScroll + 3; slot++) {
            if (slotFlags[slot] > 0) {
                Engine.frames[56].draw(graphics, slot + 16, slotX, slotRowY, 0);
            } else {
                Engine.frames[57].draw(graphics, slot + 10, slotX, slotRowY, 0);
            }
            if (slot == slotCursor && shopFocus == 2) {
                Engine.frames[57].draw(graphics, slot + 24, slotX, slotRowY, 0);
            }
            slotX += Engine.frames[56].width(18) + 28;
        }
        if (slotCursor != slotCount - 1) {
            Engine.frames[50].draw(graphics, 7, Engine.width - 22, slotArrowY, 0);
        }
        int sumX = (Engine.width - Engine.frames[50].width(50)) / 2;
        int sumY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                + (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5;
        Engine.frames[50].draw(graphics, 50, sumX, sumY, 0);
        Resources.setFontStyle(0);
        if (shopFocus == 2) {
            Resources.drawRegion(graphics, 215 + slotCursor, sumX + 20, sumY + 6, Engine.width - 2 * (sumX + 20), 4 * Resources.lineHeight, 0, 0);
        } else if (shopFocus == 1) {
            Resources.drawRegion(graphics, 230 + rowCursor, sumX + 20, sumY + 6, Engine.width - 2 * (sumX + 20), 4 * Resources.lineHeight, 0, 0);
        } else {
            short[] warning;
            if (gold >= 25) {
                warning = Resources.encode(Resources.getText(211));
            } else {
                // Gold needed for the next rank of 5. With 12 gold: 5 - 12 % 5 = 3.
                int gap = 5 - gold % 5;
                warning = Resources.encode(Resources.getText(212) + " " + gap + "" + Resources.getText(121));
            }
            Resources.drawWrapped(graphics, warning, sumX + 20, sumY + 6, Engine.width - 2 * (sumX + 20), 4 * Resources.lineHeight, 0);
        }
        int lineTopY = 0;
        int lineBottomY = 0;
        switch (shopFocus) {
            case 0:
                lineTopY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5 - 2;
                lineBottomY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (Engine.frames[56].height(0) + 6);
                break;
            case 1:
                lineTopY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5 - 2;
                lineBottomY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6);
                break;
            case 2:
                lineTopY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5 - 2;
                lineBottomY = (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (Engine.frames[56].height(0) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) + (Engine.height - (2 * lineHeight + 1 * (Engine.frames[56].height(6) + 10) + 6) - (Engine.frames[56].height(0) + 6) - (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6) - Engine.frames[50].height(50) - Engine.frames[53].height(19)) / 5
                        + (2 * lineHeight + 1 * (Engine.frames[57].height(24) + 28) + 6);
                break;
            default:
                break;
        }
        graphics.setColor(3866549);
        graphics.fillRect(0, lineTopY, Engine.width, 2);
        graphics.fillRect(0, lineBottomY, Engine.width, 2);
        Resources.setFontStyle(1);
        Resources.drawText(graphics, Resources.getText(297), Engine.width >> 1, Engine.height - 4 * lineHeight / 3, 1);
        paintTitleBar(graphics, 2, 11);
    }

    /**
     * Records achievements whose conditions are met. Flags are only ever set here, never cleared.
     * Flags 11 and 13 share one condition.
     */
    static void updateAchievements() {
        int i;
        if (Engine.kills >= 200) {
            slotFlags[0] = 1;
        }
        if (Engine.wins + Engine.losses >= 200) {
            slotFlags[1] = 1;
        }
        if (Engine.coinsEarned >= 200) {
            slotFlags[2] = 1;
        }
        if (Engine.jumps >= 100) {
            slotFlags[3] = 1;
        }
        if (Engine.powerups >= 100) {
            slotFlags[4] = 1;
        }
        if (Engine.enemiesDown >= 100) {
            slotFlags[5] = 1;
        }
        if (Engine.shots >= 100) {
            slotFlags[6] = 1;
        }
        if (Engine.streak >= 5) {
            slotFlags[7] = 1;
        }
        boolean collected = true;
        if (Level.gameOver) {
            for (i = 0; i < 7; i++) {
                if (itemsOwned[i] == 0) {
                    collected = false;
                    break;
                }
            }
        } else {
            collected = false;
        }
        if (collected) {
            slotFlags[8] = 1;
        }
        if (Level.unlockedLevels >= 4) {
            slotFlags[9] = 1;
        }
        if (Level.unlockedLevels >= 7) {
            slotFlags[10] = 1;
        }
        if (Level.unlockedLevels >= 9 && Level.gameOver) {
            slotFlags[11] = 1;
        }
        if (Engine.score >= 250000) {
            slotFlags[12] = 1;
        }
        if (Level.unlockedLevels >= 9 && Level.gameOver) {
            slotFlags[13] = 1;
        }
    }

    /**
     * Marks achievements that are earned but not yet recorded in slotFlags. Calling it before
     * updateAchievements therefore lists the ones just gained. Flag 13 is never set here.
     */
    static void computeAchievements() {
        int i;
        if (hintFlags == null) {
            hintFlags = new byte[slotCount];
        }
        for (i = 0; i < slotCount; i++) {
            hintFlags[i] = 0;
        }
        if (Engine.kills >= 200 && slotFlags[0] == 0) {
            hintFlags[0] = 1;
        }
        if (Engine.wins + Engine.losses >= 200 && slotFlags[1] == 0) {
            hintFlags[1] = 1;
        }
        if (Engine.coinsEarned >= 200 && slotFlags[2] == 0) {
            hintFlags[2] = 1;
        }
        if (Engine.jumps >= 100 && slotFlags[3] == 0) {
            hintFlags[3] = 1;
        }
        if (Engine.powerups >= 100 && slotFlags[4] == 0) {
            hintFlags[4] = 1;
        }
        if (Engine.enemiesDown >= 100 && slotFlags[5] == 0) {
            hintFlags[5] = 1;
        }
        if (Engine.shots >= 100 && slotFlags[6] == 0) {
            hintFlags[6] = 1;
        }
        if (Engine.streak >= 5 && slotFlags[7] == 0) {
            hintFlags[7] = 1;
        }
        boolean collected = true;
        if (Level.gameOver && slotFlags[8] == 0) {
            for (i = 0; i < 7; i++) {
                if (itemsOwned[i] == 0) {
                    collected = false;
                    break;
                }
            }
        } else {
            collected = false;
        }
        if (collected) {
            hintFlags[8] = 1;
        }
        if (Level.unlockedLevels >= 4 && slotFlags[9] == 0) {
            hintFlags[9] = 1;
        }
        if (Level.unlockedLevels >= 7 && slotFlags[10] == 0) {
            hintFlags[10] = 1;
        }
        if (Level.unlockedLevels >= 9 && Level.gameOver && slotFlags[11] == 0) {
            hintFlags[11] = 1;
        }
        if (Engine.score >= 250000 && slotFlags[12] == 0) {
            hintFlags[12] = 1;
        }
    }

    /**
     * The statistics list has 12 rows. Scrolling stops when the last row reaches the bottom of the
     * panel, whose height matches paintList.
     */
    static void updateScroll() {
        if (Engine.keyPressed(8192L, 8192L)) {
            Engine.setScreen(52);
        }
        Resources.setFont(1);
        if (Engine.keyHeld(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        if (Engine.keyHeld(262400L, 262400L)) {
            int visibleLines = (Engine.height - 30 - Engine.frames[50].heights[36] - Engine.frames[53].heights[2]) / Resources.lineHeight;
            if (scrollOffset < 12 - visibleLines) {
                scrollOffset++;
            }
        }
    }

    /**
     * Rows 4 and 9 are left blank as spacers. Each row is drawn only while it is inside the window
     * scrollOffset .. scrollOffset + visible. When all 12 rows fit, the list is centred
     * vertically. Otherwise it starts at the top and the value column moves left to leave room for
     * the arrows.
     */
    static void paintList(Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        paintFrame(graphics);
        Engine.frames[50].draw(graphics, 36, (Engine.width - Engine.frames[50].widths[36]) / 2, 10, 0);
        Resources.setFont(1);
        Resources.setFontStyle(1);
        Resources.drawText(graphics, Resources.getText(296), Engine.width >> 1, 10 + (Engine.frames[50].heights[36] - Resources.lineHeight) / 2, 1);
        int panelX = (Engine.width - Engine.frames[50].widths[36]) / 2 + 20 - 20;
        int panelY = 20 + Engine.frames[50].heights[36];
        int panelW = Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20) + 40;
        int panelH = Engine.height - 30 - Engine.frames[50].heights[36] - Engine.frames[53].heights[2];
        drawFrame(graphics, panelX, panelY, panelW, panelH);
        Resources.setFont(1);
        Resources.setFontStyle(1);
        int nameX = panelX + 2;
        int valueRight = panelX + panelW - 4 - Resources.measure(Resources.encode("0000000"));
        int listY = (panelH - 12 * Resources.lineHeight) / 2;
        int visible = 12;
        if (12 * Resources.lineHeight > panelH) {
            listY = 0;
            visible = (Engine.height - 30 - Engine.frames[50].heights[36] - Engine.frames[53].heights[2]) / Resources.lineHeight;
            valueRight -= Engine.frames[50].widths[0];
        }
        if (scrollOffset <= 0 && scrollOffset + visible > 0) {
            int rowIdx = 0 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(292), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 0 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.kills, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 1 && scrollOffset + visible > 1) {
            int rowIdx = 1 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(283), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 1 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.wins, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 2 && scrollOffset + visible > 2) {
            int rowIdx = 2 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(284), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 2 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.losses, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 3 && scrollOffset + visible > 3) {
            int rowIdx = 3 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(285), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 3 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.coinsEarned, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 5 && scrollOffset + visible > 5) {
            int rowIdx = 5 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(286), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 5 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.jumps, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 6 && scrollOffset + visible > 6) {
            int rowIdx = 6 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(288), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 6 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.powerups, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 7 && scrollOffset + visible > 7) {
            int rowIdx = 7 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(287), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 7 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.enemiesDown, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 8 && scrollOffset + visible > 8) {
            int rowIdx = 8 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(289), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 8 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.shots, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 10 && scrollOffset + visible > 10) {
            int rowIdx = 10 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(294), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 10 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.comboBest, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 11 && scrollOffset + visible > 11) {
            int rowIdx = 11 - scrollOffset;
            Resources.drawText(graphics, Resources.getText(293), nameX, rowIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
            int valueIdx = 11 - scrollOffset;
            Resources.drawText(graphics, "" + Engine.score, valueRight, valueIdx * Resources.lineHeight + (20 + Engine.frames[50].heights[36]) + listY, 0);
        }
        paintTitleBar(graphics, 2, 11);
        if (12 * Resources.lineHeight > panelH) {
            if (scrollOffset > 0) {
                Engine.frames[50].draw(graphics, 0, panelX + panelW - 11, panelY + 3, 0);
            }
            if (scrollOffset + visible < 12) {
                Engine.frames[50].draw(graphics, 1, panelX + panelW - 11, panelY + panelH - 3, 0);
            }
        }
    }

    /**
     * A first start (screenId -1) opens the language menu. Otherwise it goes to menu 1 with the
     * cursor on entry 2.
     */
    static void enterMenu() {
        if (screenId == -1) {
            openSubmenu(0);
        } else {
            switchScreen(1, 2, true);
        }
        saveGame(false);
        Engine.repaint();
    }

    private static void initLists() {
        currentScreen = -1;
        scriptIndex = -1;
        rowData = new int[105][2];
        singleItem = new int[1];
        cmdHistory = new int[4];
        argHistory = new int[4];
        for (int i = 0; i < 4; i++) {
            cmdHistory[i] = -1;
            argHistory[i] = -1;
        }
        rowSpacing = 0;
        rowSpacing = rowHeight();
    }

    /**
     * Menu input. Up and down move over entries, skipping any marked 0x1000 and wrapping between
     * index 2 and currentScript[0] - 2. This loops forever if no entry is selectable. Left and
     * right change the option or sound value on settings menus 1, 3 and 9. Soft keys run the
     * command stored at the script's last two slots. The script layout: [0] length, [1] title
     * text, [2 .. len-2] entries, [len-1] left soft key, [len] right soft key.
     */
    static void updateSelection() {
        if (Engine.keyHeld(131076L, 131076L)) {
            if (screenType(currentScreen) == 0) {
                do {
                    scriptIndex--;
                    if (scriptIndex < 2) {
                        scriptIndex = currentScript[0] - 2;
                    }
                } while ((currentScript[scriptIndex] & 0x1000) != 0);
                updateHint();
            }
        } else if (Engine.keyHeld(262400L, 262400L)) {
            if (screenType(currentScreen) == 0) {
                do {
                    scriptIndex++;
                    if (scriptIndex > currentScript[0] - 2) {
                        scriptIndex = 2;
                    }
                } while ((currentScript[scriptIndex] & 0x1000) != 0);
                updateHint();
            }
        } else if (Engine.keyHeld(32784L, 32784L)) {
            switch (currentScreen) {
                case 1:
                case 3:
                case 9:
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 5) {
                        cycleOption(false);
                    }
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 6) {
                        toggleSound();
                    }
                    break;
                default:
                    break;
            }
        } else if (Engine.keyHeld(65600L, 65600L)) {
            switch (currentScreen) {
                case 1:
                case 3:
                case 9:
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 5) {
                        cycleOption(true);
                    }
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 6) {
                        toggleSound();
                    }
                    break;
                default:
                    break;
            }
        } else if (Engine.keyPressed(4096L, 4096L)) {
            // Entries marked 0x800 do not respond to the confirm or left soft key.
            if ((MenuData.scripts[currentScreen][scriptIndex] & 0x800) == 0) {
                runCommand(MenuData.scriptOps[currentScreen][MenuData.scripts[currentScreen][0] - 1]);
            }
        } else if (Engine.keyPressed(8192L, 8192L)) {
            runCommand(MenuData.scriptOps[currentScreen][MenuData.scripts[currentScreen][0]]);
        } else if (Engine.keyPressed(20512L, 20512L) && (MenuData.scripts[currentScreen][scriptIndex] & 0x800) == 0) {
            runCommand(MenuData.scriptOps[currentScreen][MenuData.scripts[currentScreen][0] - 1]);
        }
        if (Engine.keyHeld(131076L, 131076L)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (Engine.keyHeld(262400L, 262400L)) {
            if (scrollOffset < itemCount - maxRows) {
                scrollOffset++;
            }
        }
    }

    /**
     * Runs a menu command. A case that continues with a new cmd re-dispatches in the same loop.
     * Command 1 then runs the selected entry's own command, and 4 and 15 fall back to "back" (2).
     */
    private static void runCommand(int cmd) {
        while (true) {
            switch (cmd) {
                case 0:
                    return;
                case 1:
                    switch (currentScreen) {
                        case 1:
                            saveGame(false);
                            Engine.setScreen(20);
                            return;
                        default:
                            cmd = MenuData.scriptOps[currentScreen][scriptIndex];
                            continue;
                    }
                case 2:
                    // The argument is popped first. switchScreen pushes the screen before the
                    // index, so popping in this order gives the matching pair.
                    int argument = popHistory(argHistory);
                    switchScreen(argument, popHistory(cmdHistory), false);
                    return;
                case 3:
                    switch (currentScreen) {
                        case 7:
                            saveGame(false);
                            Engine.setScreen(120);
                            return;
                        case 8:
                            Engine.setScreen(100);
                            return;
                        case 10:
                            PlayState.paused = false;
                            if (9 == Level.stageIndex) {
                                PlayState.maxX = (Level.levelTileMap[6][2][0] << 10 << 4) / 16 / 2;
                                PlayState.maxDrop = (Level.levelTileMap[6][2][1] << 10 << 4) / 16 / 2;
                                PlayState.maxRise = (Level.levelTileMap[6][2][2] << 10 << 4) / 16 / 2;
                            }
                            Level.gameMode = Level.nextMode;
                            Engine.setScreen(85);
                            return;
                        case 15:
                            Level.scoreTotal = 0;
                            gold = 0;
                            int i;
                            for (i = 0; i < 7; i++) {
                                Level.tileBytes[i] = 0;
                            }
                            Level.tileBytes[0] = 1;
                            Level.tileBytes[1] = 1;
                            for (i = 0; i < 10; i++) {
                                Level.levelStars[i] = 0;
                            }
                            Engine.kills = 0;
                            Engine.wins = 0;
                            Engine.losses = 0;
                            Engine.coinsEarned = 0;
                            Engine.shots = 0;
                            Engine.jumps = 0;
                            Engine.powerups = 0;
                            Engine.enemiesDown = 0;
                            Engine.comboBest = 0;
                            Engine.score = 0;
                            Engine.streak = 0;
                            Level.unlockedLevels = 1;
                            Level.selectedLevel = 0;
                            Level.stageIndex = 0;
                            Level.scoreLimit = 0;
                            slotFlags = new byte[slotCount];
                            for (i = 0; i < slotCount; i++) {
                                slotFlags[i] = 0;
                            }
                            itemsOwned = new byte[7];
                            for (i = 0; i < 7; i++) {
                                itemsOwned[i] = 0;
                            }
                            Level.stageCleared = false;
                            Level.gameOver = false;
                            Level.exitRequested = false;
                            saveGame(false);
                            cmd = 2;
                            continue;
                        case 18:
                            Level.saveState();
                            Engine.setScreen(85);
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (currentScreen) {
                        case 18:
                            Level.saveState();
                            Engine.setScreen(100);
                            return;
                        default:
                            cmd = 2;
                            continue;
                    }
                case 5:
                    cycleOption(true);
                    return;
                case 6:
                    toggleSound();
                    return;
                case 7:
                    openSubmenu(3);
                    return;
                case 8:
                    openSubmenu(4);
                    return;
                case 9:
                    openSubmenu(5);
                    return;
                case 10:
                    switchScreen(7, 3, true);
                    return;
                case 11:
                    Resources.clearSounds();
                    Resources.reset();
                    return;
                case 12:
                    switchScreen(0, screenId + 2, true);
                    return;
                case 13: {
                    // Entries start at script index 2, so this turns the selected entry into a
                    // language number.
                    int language = scriptIndex - 2;
                    screenId = language;
                    Resources.begin();
                    Resources.setStage(Resources.stageId(language));
                    Resources.stop();
                    // A non-empty history means the language menu was opened from another menu, so
                    // it returns there. Otherwise this is the first start and it goes on to menu
                    // 1.
                    if (argHistory[0] != -1) {
                        runCommand(2);
                    } else {
                        switchScreen(1, 2, true);
                    }
                    saveGame(false);
                    Engine.repaint();
                    return;
                }
                case 14:
                    switchScreen(8, 3, true);
                    return;
                case 15:
                    Resources.playSound(32773);
                    Engine.setScreen(55);
                    return;
                case 16:
                    Engine.setScreen(90);
                    Resources.applyMusicFlags(focusPane == 1 || focusPane == 3, focusPane == 2 || focusPane == 3, false);
                    Level.clampPlayer();
                    if (PlayState.burstState != 0) {
                        PlayState.burstState = 0;
                    }
                    Engine.flush();
                    return;
                case 17:
                    switchScreen(10, 3, true);
                    return;
                case 18:
                    openSubmenu(11);
                    return;
                case 19:
                    openSubmenu(12);
                    return;
                case 20:
                    openSubmenu(19);
                    return;
                case 21:
                    Engine.setScreen(51);
                    return;
                case 22:
                    return;
                case 23:
                    switchScreen(15, 3, true);
                    break;
                case 25:
                    openSubmenu(16);
                    return;
                case 26:
                    openSubmenu(17);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    public static void openScreen(int screen) {
        screenId = screen;
        Resources.begin();
        Resources.setStage(Resources.stageId(screen));
        Resources.stop();
    }

    private static void updateHint() {
        int label = currentScript[scriptIndex] & 0x7ff;
        if (label == 36) {
            labelWidth = Resources.iconWidth(modeLabel) + Resources.measure(Resources.encode(": "));
        } else if (label == 37) {
            labelWidth = Resources.iconWidth(Resources.isSoundOn() ? 93 : 94) + Resources.measure(Resources.encode(": "));
        } else {
            labelWidth = 0;
        }
        if (currentScreen == 0) {
            labelWidth = Resources.measure(Resources.labels[Resources.stageId(scriptIndex - 2)]);
            return;
        }
        labelWidth += Resources.iconWidth(label);
    }

    static void openSubmenu(int sub) {
        int target = sub;
        if (screenType(sub) == 0) {
            switchScreen(target, 1, true);
            return;
        }
        switchScreen(target, 0, true);
    }

    static void openDefault(int ignoredScreen, int ignoredEntry) {
        switchScreen(2, 4, true);
    }

    /**
     * Opens a menu screen. When remember is set, the current screen and cursor are pushed to the
     * four-deep history first. The first selectable entry and the page size are then recomputed.
     * The cursor moves forward to the first selectable entry if needed. The page holds at least
     * one row.
     */
    private static void switchScreen(int target, int entry, boolean remember) {
        blockedFlag = false;
        switch (screenType(target)) {
            case 0:
                switch (target) {
                    case 0:
                        // the language menu is built on first use
                        if (MenuData.scripts[0][0] - 3 <= 0) {
                            int nLevels = Resources.extraCount;
                            MenuData.scripts[0][0] = nLevels + 1 + 2;
                            MenuData.scriptOps[0][0] = (byte) (nLevels + 1 + 2);
                            MenuData.scripts[0][1] = 103;
                            MenuData.scriptOps[0][1] = 0;
                            MenuData.scripts[0][MenuData.scripts[0][0] - 1] = 19;
                            MenuData.scriptOps[0][MenuData.scripts[0][0] - 1] = 13;
                            for (int i = 0; i < nLevels; i++) {
                                MenuData.scripts[0][i + 2] = 103;
                                MenuData.scriptOps[0][i + 2] = 13;
                            }
                        }
                        MenuData.scriptOps[0][MenuData.scripts[0][0]] = (byte) (argHistory[0] == -1 ? 0 : 2);
                        MenuData.scripts[0][MenuData.scripts[0][0]] = argHistory[0] == -1 ? 9 : 11;
                        break;
                    // Shows or hides the entry with text 306 depending on Resources.isComplete().
                    case 2: {
                        int slot = -1;
                        for (int i = 2; i < MenuData.scripts[2][0] - 2; i++) {
                            if ((MenuData.scripts[2][i] & 0x7ff) == 306) {
                                slot = i;
                                break;
                            }
                        }
                        if (Resources.isComplete() && slot >= 0) {
                            MenuData.scripts[2][slot] &= ~0x1000;
                        } else {
                            MenuData.scripts[2][slot] |= 0x1000;
                        }
                        break;
                    }
                    case 9:
                        blockedFlag = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                Resources.setFont(2);
                maxRows = (Engine.height - 30 - Engine.frames[50].heights[36] - Engine.frames[53].heights[2] - 12) / Resources.lineHeight;
                setListSingle(currentScript[1], Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20));
                break;
            default:
                break;
        }
        if (remember) {
            pushHistory(currentScreen, argHistory);
        }
        currentScreen = target;
        if (remember) {
            pushHistory(scriptIndex, cmdHistory);
        }
        scriptIndex = entry;
        currentScript = MenuData.scripts[currentScreen];
        selectableCount = 0;
        firstSelectable = -1;
        // Only entries without the 0x1000 flag count toward the page, and the first of them
        // becomes the default cursor.
        for (int i = 2; i <= currentScript[0] - 2; i++) {
            if ((currentScript[i] & 0x1000) == 0) {
                if (firstSelectable == -1) {
                    firstSelectable = i;
                }
                selectableCount++;
            }
        }
        pageSize = listHeight() / (rowSpacing + 10);
        if (scriptIndex < firstSelectable) {
            scriptIndex = firstSelectable;
        }
        if (pageSize == 0) {
            pageSize = 1;
        }
        visibleRows = selectableCount > pageSize ? pageSize : selectableCount;
        switch (screenType(currentScreen)) {
            case 0:
                textAnchor = 1;
                updateHint();
                break;
            case 1:
                textAnchor = 4;
                if (currentScreen == 19) {
                    setListItems(menuCount, menuImages, Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20));
                } else {
                    setListSingle(currentScript[2], Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20));
                }
                if (visibleCount < itemCount) {
                    if (currentScreen == 19) {
                        setListItems(menuCount, menuImages, Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20) - Engine.frames[50].widths[0]);
                        break;
                    }
                    setListSingle(currentScript[2], Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20) - Engine.frames[50].widths[0]);
                }
                break;
            default:
                break;
        }
        Engine.setScreen(50);
    }

    /**
     * Menus 5, 11, 12, 16, 17 and 19 are text pages (type 1) and 14 is type 4. All others are
     * selectable lists (type 0).
     */
    private static int screenType(int screen) {
        if (screen != 5 && screen != 11 && screen != 16 && screen != 17 && screen != 12 && screen != 19) {
            if (screen == 14) {
                return 4;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Fixed four-deep stack. A push shifts everything down and drops the oldest. A pop shifts up,
     * leaving the last slot as it was. An empty slot reads as -1 from initLists, and popHistory
     * turns it into 2.
     */
    private static void pushHistory(int item, int[] stack) {
        for (int i = 3; i > 0; i--) {
            stack[i] = stack[i - 1];
        }
        stack[0] = item;
    }

    private static int popHistory(int[] stack) {
        int value = stack[0];
        for (int i = 0; i < 3; i++) {
            stack[i] = stack[i + 1];
        }
        if (value < 0) {
            return 2;
        }
        return value;
    }

    private static int listHeight() {
        return Engine.height - (Engine.frames[55].heights[0] + 20 + 1) - Engine.frames[53].heights[19];
    }

    private static void setListSingle(int item, int width) {
        singleItem[0] = item;
        setListItems(1, singleItem, width);
    }

    /**
     * Expands text ids into display rows. Each row holds the id and its line number within that
     * text. Text that measures 0 lines still takes one row. rowData holds 105 rows, which caps the
     * total lines.
     */
    private static void setListItems(int count, int[] items, int width) {
        Resources.setFont(1);
        scrollOffset = 0;
        itemCount = 0;
        for (int i = 0; i < count; i++) {
            int lines = Resources.lineCount(items[i], width);
            if (lines == 0) {
                lines = 1;
            }
            for (int line = 0; line < lines; line++) {
                rowData[itemCount + line][0] = items[i];
                rowData[itemCount + line][1] = line;
            }
            itemCount += lines;
        }
        maxRows = (Engine.height - 30 - Engine.frames[50].heights[36] - Engine.frames[53].heights[2] - 12) / lineHeight;
        visibleCount = itemCount > maxRows ? maxRows : itemCount;
    }

    private static int rowHeight() {
        return Engine.frames[53].heights[1];
    }

    static void paintFrame(Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        int y = (Engine.height - Engine.frames[54].heights[0]) / 2;
        // Tiles the background strip across the width. A final right-aligned tile covers a
        // remainder narrower than one tile, and also a strip wider than the screen.
        for (int i = 0; i < Engine.width / Engine.frames[54].widths[0]; i++) {
            Engine.frames[54].draw(graphics, 0, i * Engine.frames[54].widths[0], y, 0);
        }
        if ((Engine.frames[54].widths[0] < Engine.width && 0 != Engine.width % Engine.frames[54].widths[0]) || Engine.frames[54].widths[0] > Engine.width) {
            Engine.frames[54].draw(graphics, 0, Engine.width - Engine.frames[54].widths[0], y, 0);
        }
    }

    private static void paintTitleBar(Graphics graphics, int y) {
        int left = (Engine.width - Engine.frames[53].widths[1]) / 2;
        int right = (Engine.width + Engine.frames[53].widths[1]) / 2;
        Engine.frames[53].draw(graphics, 25, left, y, 0);
        Engine.frames[53].draw(graphics, 26, right, y, 0);
    }

    private static void drawBackground(Graphics graphics) {
        int listTop = 20 + Engine.frames[50].heights[36];
        int listLeft = (Engine.width - Engine.frames[50].widths[36]) / 2 + 20;
        int listWidth = Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20);
        int rows = maxRows;
        graphics.setClip(0, 0, Engine.width, Engine.height);
        Engine.frames[50].draw(graphics, 36, (Engine.width - Engine.frames[50].widths[36]) / 2, 10, 0);
        Resources.setFont(2);
        Resources.drawText(graphics, Resources.getText(currentScript[1]), Engine.width >> 1, 10 + (Engine.frames[50].heights[36] - Resources.lineHeight) / 2, 1);
        int panelW = Engine.width - 2 * ((Engine.width - Engine.frames[50].widths[36]) / 2 + 20) + 40;
        int panelH = Engine.height - 30 - Engine.frames[50].heights[36] - Engine.frames[53].heights[2];
        int panelX = (Engine.width - Engine.frames[50].widths[36]) / 2 + 20 - 20;
        int panelY = 20 + Engine.frames[50].heights[36];
        drawFrame(graphics, panelX, panelY, panelW, panelH);
        Resources.setFont(1);
        Resources.setFontStyle(1);
        int maxW = listWidth;
        if (visibleCount < itemCount) {
            maxW = listWidth - Engine.frames[50].widths[0];
        }
        int lineY = listTop + 6;
        for (int row = scrollOffset; row < scrollOffset + rows && row < itemCount; row++) {
            if (rowData[row][1] >= 0 && rowData[row][0] != -100) {
                Resources.drawRegion(graphics, rowData[row][0], listLeft, lineY, maxW, (scrollOffset + rows - row) * Resources.lineHeight, rowData[row][1], textAnchor);
            }
            lineY += Resources.lineHeight;
        }
        if (rows < itemCount) {
            if (scrollOffset > 0) {
                Engine.frames[50].draw(graphics, 0, panelX + panelW - 11, panelY + 3, 0);
            }
            if (scrollOffset + rows < itemCount) {
                Engine.frames[50].draw(graphics, 1, panelX + panelW - 11, panelY + panelH - 3, 0);
            }
        }
    }

    static void paintScreen(Graphics graphics) {
        // After a menu reset, confirmation menus put the cursor on the entry at index 3 and menu
        // 18 on the entry at index 2.
        if (Engine.menuReset) {
            if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15) {
                scriptIndex = 3;
            }
            if (currentScreen == 18) {
                scriptIndex = 2;
            }
            Engine.menuReset = false;
        }
        graphics.setClip(0, 0, Engine.width, Engine.height);
        paintFrame(graphics);
        int textH = visibleRows * (fontHeight + 10) - 10;
        int textY = Engine.frames[55].heights[0] + 20 + (Engine.height - (Engine.frames[55].heights[0] + 20) - Engine.frames[53].heights[19] - textH) / 2;
        int extraText;
        // Text id 103 means no header text. Confirmation menus push the list below the wrapped
        // header.
        if ((extraText = currentScript[1]) != 103) {
            Resources.setFont(2);
            Resources.setFontStyle(0);
            if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
                int h = 22 + Engine.frames[55].heights[0] + fontHeight + Resources.lineHeight * Resources.lineCount(currentScript[1], Engine.width - 2);
                textY = textY >= h ? textY : h;
            }
            Resources.drawRegion(graphics, extraText, 1, 0, Engine.width - 2, textY - fontHeight, 0, 33);
        }
        switch (screenType(currentScreen)) {
            case 0: {
                if (Engine.frames[55] != null) {
                    Engine.frames[55].draw(graphics, 0, (Engine.width - Engine.frames[55].widths[0]) / 2, 22, 0);
                }
                Resources.setFont(2);
                Resources.setFontStyle(0);
                if (MenuData.scripts[currentScreen][0] - 3 > 0) {
                    if (textAnchor == 4) {
                        textX = 1;
                    } else if (textAnchor == 1) {
                        textX = Engine.width >> 1;
                    }
                    int h = visibleRows * (rowHeight() + 10) - 10;
                    int firstY = Engine.frames[55].heights[0] + 20 + 1 + (listHeight() - h) / 2;
                    if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
                        int h2 = 22 + Engine.frames[55].heights[0] + fontHeight + Resources.lineHeight * Resources.lineCount(currentScript[1], Engine.width - 2);
                        firstY = firstY >= h2 ? firstY : h2;
                    }
                    firstVisible = 2;
                    // keep the selected entry near the middle of the visible page
                    if (selectableCount > pageSize) {
                        // Centres the cursor. recent keeps the last pageSize selectable indices up
                        // to the cursor, newest first. When enough entries follow, the page starts
                        // center entries above the cursor. Near the end it starts so the last page
                        // is full. Example: pageSize 5, center 2, cursor on the 7th of 9 entries,
                        // after = 2. Since 2 >= 5 - 2 - 1, firstVisible is recent[2], two entries
                        // above the cursor.
                        int center = pageSize >> 1;
                        int[] recent = new int[pageSize];
                        int before = 0;
                        int after = 0;
                        for (int i = firstSelectable; i <= currentScript[0] - 2; i++) {
                            if ((currentScript[i] & 0x1000) == 0) {
                                if (i <= scriptIndex) {
                                    before++;
                                    for (int slot = pageSize - 1; slot > 0; slot--) {
                                        recent[slot] = recent[slot - 1];
                                    }
                                    recent[0] = i;
                                } else {
                                    after++;
                                }
                            }
                        }
                        if (after >= pageSize - center - 1) {
                            if (before > center) {
                                firstVisible = recent[center];
                            } else {
                                firstVisible = recent[before - 1];
                            }
                        } else {
                            firstVisible = recent[pageSize - after - 1];
                        }
                    } else {
                        firstVisible = firstSelectable;
                    }
                    byte count = 0;
                    for (int i = firstVisible; i <= currentScript[0] - 2 && count < pageSize; i++) {
                        if ((currentScript[i] & 0x1000) == 0) {
                            count++;
                            int textX1 = textX;
                            if (i == scriptIndex) {
                                Engine.frames[53].draw(graphics, 1, (Engine.width - Engine.frames[53].widths[1]) / 2, firstY - (rowSpacing - fontHeight) / 2, 0);
                                Resources.setFont(2);
                                Resources.setFontStyle(1);
                            } else {
                                Engine.frames[53].draw(graphics, 0, (Engine.width - Engine.frames[53].widths[0]) / 2, firstY - (rowSpacing - fontHeight) / 2, 0);
                                Resources.setFont(2);
                                Resources.setFontStyle(0);
                            }
                            if (currentScript[i] == 36) {
                                Resources.drawText(graphics, Resources.getText(currentScript[i]) + ": " + Resources.getText(modeLabel), textX1, firstY, textAnchor);
                                paintTitleBar(graphics, firstY + fontHeight / 2);
                            } else if (currentScript[i] == 37) {
                                Resources.drawText(graphics, Resources.getText(currentScript[i]) + ": " + Resources.getText(Resources.isSoundOn() ? 93 : 94), textX1, firstY, textAnchor);
                                paintTitleBar(graphics, firstY + fontHeight / 2);
                            } else if (currentScreen == 0 && currentScript[i] == 103) {
                                Resources.drawEncoded(graphics, Resources.labels[Resources.stageId(i - 2)], textX1, firstY, textAnchor);
                            } else {
                                Resources.drawTextId(graphics, currentScript[i] & 0x7ff, textX1, firstY, textAnchor);
                            }
                            firstY += rowSpacing + 10;
                        }
                    }
                    if (selectableCount > pageSize) {
                        int arrowUpY = Engine.frames[55].heights[0] + 20 + 1 + (listHeight() - h) / 2 - (rowSpacing + 10) / 2;
                        Engine.frames[50].draw(graphics, 0, Engine.width / 2 + Engine.frames[50].widths[0] / 2, arrowUpY, 0);
                        int arrowDownY = arrowUpY + (rowSpacing + 10) / 2 + (rowSpacing + 10) * pageSize;
                        Engine.frames[50].draw(graphics, 1, Engine.width / 2 + Engine.frames[50].widths[0] / 2, arrowDownY, 0);
                    }
                }
                break;
            }
            case 1:
                drawBackground(graphics);
                break;
            case 2:
                drawBackground(graphics);
                break;
            case 3:
                drawBackground(graphics);
                break;
            case 4:
                Resources.drawTextId(graphics, 28, 120, 40, textAnchor);
                break;
            default:
                break;
        }
        paintTitleBar(graphics, 0, currentScript[currentScript[0] - 1]);
        paintTitleBar(graphics, 2, currentScript[currentScript[0]]);
    }

    public static void paintTitleBar(Graphics graphics, int side, int icon) {
        int bottom = Engine.height;
        // side 0 is the left edge, 1 the centre and 2 the right edge.
        int x = side * Engine.width >> 1;
        graphics.setClip(0, 0, Engine.width, Engine.height);
        Engine.frames[53].draw(graphics, icon, x, bottom, 0);
    }

    // fills the area with one translucent color, tiled from a cached 64x64 pixel block
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int color) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[64 * 64];
            cachedColor = -1;
        }
        if (cachedColor != color) {
            for (int i = 0; i < 64 * 64; i++) {
                pixelBuffer[i] = color;
            }
            cachedColor = color;
        }
        int pixelW = 64;
        int pixelH = 64;
        // One extra tile per axis covers the remainder. w = 150 gives 3 columns at x, x+64 and
        // x+128, and the last is clipped to 150 - 128 = 22 px. When w is an exact multiple of 64,
        // the extra column gets a clip of 0.
        int tilesHor = w / pixelW + 1;
        int tilesVer = h / pixelH + 1;
        int drawX = x;
        int clipW = pixelW;
        for (int i = 0; i < tilesHor; i++) {
            // Once clipW shrinks it is never restored. Only the final column or row can be short,
            // so later tiles do not need the full width again.
            if (x + w < drawX + clipW) {
                clipW = x + w - drawX;
            }
            int drawY = y;
            int clipH = pixelH;
            for (int j = 0; j < tilesVer; j++) {
                if (y + h < drawY + clipH) {
                    clipH = y + h - drawY;
                }
                graphics.drawRGB(pixelBuffer, 0, pixelW, drawX, drawY, clipW, clipH, true);
                drawY += pixelH;
            }
            drawX += pixelW;
        }
    }

    /**
     * Panel with a solid fill and a border from sprite 50. Frames 53 to 56 are corners, 57 and 58
     * the side edges, and 59 and 60 the bottom and top edges. Edges are tiled along the panel,
     * then one last piece is placed flush at the far end to cover any gap.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9005898);
        graphics.fillRect(x + Engine.frames[50].widths[53], y + Engine.frames[50].heights[53], w - Engine.frames[50].widths[53] - Engine.frames[50].widths[54], h - Engine.frames[50].heights[53] - Engine.frames[50].heights[55]);
        for (int i = x + Engine.frames[50].widths[53]; i < x + w - Engine.frames[50].widths[54]; i += Engine.frames[50].widths[60]) {
            Engine.frames[50].draw(graphics, 60, i, y, 0);
            Engine.frames[50].draw(graphics, 59, i, y + h - Engine.frames[50].heights[59], 0);
        }
        Engine.frames[50].draw(graphics, 60, x + w - Engine.frames[50].widths[54] - Engine.frames[50].widths[60], y, 0);
        Engine.frames[50].draw(graphics, 59, x + w - Engine.frames[50].widths[54] - Engine.frames[50].widths[60], y + h - Engine.frames[50].heights[59], 0);
        for (int i = y + Engine.frames[50].heights[53]; i < y + h - Engine.frames[50].heights[55] - Engine.frames[50].heights[58]; i += Engine.frames[50].heights[58]) {
            Engine.frames[50].draw(graphics, 58, x, i, 0);
            Engine.frames[50].draw(graphics, 57, x + w - Engine.frames[50].widths[57], i, 0);
        }
        Engine.frames[50].draw(graphics, 58, x, y + h - Engine.frames[50].heights[56] - Engine.frames[50].heights[58], 0);
        Engine.frames[50].draw(graphics, 57, x + w - Engine.frames[50].widths[57], y + h - Engine.frames[50].heights[56] - Engine.frames[50].heights[58], 0);
        Engine.frames[50].draw(graphics, 53, x, y, 0);
        Engine.frames[50].draw(graphics, 55, x, y + h - Engine.frames[50].heights[55], 0);
        Engine.frames[50].draw(graphics, 54, x + w - Engine.frames[50].widths[54], y, 0);
        Engine.frames[50].draw(graphics, 56, x + w - Engine.frames[50].widths[56], y + h - Engine.frames[50].heights[56], 0);
    }

    static boolean updateLoad() {
        switch (phase) {
            case 1:
                Level.loadStage();
                Level.loadTileFlags();
                break;
            case 2:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(48);
                Engine.frames[48] = new Sprite();
                Engine.frames[48].load(data, 0);
                data = Archive.readBytes(49);
                Engine.frames[49] = new Sprite();
                Engine.frames[49].load(data, 0);
                data = Archive.readBytes(47);
                Engine.frames[47] = new Sprite();
                Engine.frames[47].load(data, 0);
                data = Archive.readBytes(52);
                Engine.frames[52] = new Sprite();
                Engine.frames[52].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(48);
                Engine.frames[48].load(data);
                data = Archive.readBytes(49);
                Engine.frames[49].load(data);
                data = Archive.readBytes(47);
                Engine.frames[47].load(data);
                data = Archive.readBytes(52);
                Engine.frames[52].load(data);
                Archive.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadB() {
        switch (phase) {
            case 0:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(55);
                Engine.frames[55] = new Sprite();
                Engine.frames[55].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(55);
                Engine.frames[55].load(data);
                Archive.close();
                break;
            case 1:
                Level.loadTileFlags();
                break;
            case 2:
                Resources.stop();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadC() {
        return advanceLoad();
    }

    static boolean updateLoadD() {
        switch (phase) {
            case 1:
                Level.loadStage();
                break;
            case 2:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(54);
                Engine.frames[54] = new Sprite();
                Engine.frames[54].load(data, 0);
                data = Archive.readBytes(59);
                Engine.frames[59] = new Sprite();
                Engine.frames[59].load(data, 0);
                data = Archive.readBytes(56);
                Engine.frames[56] = new Sprite();
                Engine.frames[56].load(data, 0);
                data = Archive.readBytes(57);
                Engine.frames[57] = new Sprite();
                Engine.frames[57].load(data, 0);
                if (Level.showWarning) {
                    data = Archive.readBytes(48);
                    Engine.frames[48] = new Sprite();
                    Engine.frames[48].load(data, 0);
                }
                data = Archive.readBytes(47);
                Engine.frames[47] = new Sprite();
                Engine.frames[47].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(54);
                Engine.frames[54].load(data);
                data = Archive.readBytes(59);
                Engine.frames[59].load(data);
                data = Archive.readBytes(56);
                Engine.frames[56].load(data);
                data = Archive.readBytes(57);
                Engine.frames[57].load(data);
                if (Level.showWarning) {
                    data = Archive.readBytes(48);
                    Engine.frames[48].load(data);
                }
                data = Archive.readBytes(47);
                Engine.frames[47].load(data);
                Archive.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadE() {
        switch (phase) {
            case 1:
                Engine.frames[49] = null;
                Engine.frames[52] = null;
                Engine.frames[48] = null;
                break;
            case 2:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(55);
                Engine.frames[55] = new Sprite();
                Engine.frames[55].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(55);
                Engine.frames[55].load(data);
                Archive.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadF() {
        if (4 == Level.gameMode) {
            Level.gameMode = 0;
        }
        switch (phase) {
            case 0:
                Resources.setMusicFlags(focusPane == 1 || focusPane == 3, focusPane == 2 || focusPane == 3);
                break;
            case 2:
                PlayState.homeTarget = null;
                Level.bonusTargets = null;
                PlayState.facingRight = true;
                Level.reset();
                break;
            case 6:
                Archive.open("l", Resources.levelTag);
                Level.bonusTargets = Archive.readBytes(Level.stageIndex * 3 + 2);
                Archive.close();
                break;
            case 10:
                Level.update();
                break;
            case 15:
                // The level build runs under Engine.monitor and wakes all waiters in both
                // outcomes. On shutdown it returns false without advancing, so no later phase
                // runs.
                synchronized (Engine.monitor) {
                    if (!Engine.shutdown) {
                        Level.loadLevel(true, false);
                        if (PlayState.paused) {
                            Level.player.applyMode();
                        }
                        Level.setCamera();
                        Level.updateCamera();
                        Level.tileCameraX = Level.cameraX >> 10;
                        Level.tileCameraY = Level.cameraY >> 10;
                        Engine.monitor.notifyAll();
                        break;
                    }
                    Engine.monitor.notifyAll();
                }
                return false;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadG() {
        switch (phase) {
            case 1:
                PlayState.homeTarget = null;
                Resources.update();
                Level.loadLevelTiles();
                Resources.setMusicFlags(focusPane == 1 || focusPane == 3, focusPane == 2 || focusPane == 3);
                Engine.frames[48] = null;
                Engine.frames[49] = null;
                Engine.frames[52] = null;
                Engine.frames[47] = null;
                break;
            case 3:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(28);
                Engine.frames[28] = new Sprite();
                Engine.frames[28].load(data, 0);
                if (Level.stageIndex != 4) {
                    data = Archive.readBytes(36);
                    Engine.frames[36] = new Sprite();
                    Engine.frames[36].load(data, 0);
                }
                data = Archive.readBytes(35);
                Engine.frames[35] = new Sprite();
                Engine.frames[35].load(data, 0);
                Archive.close();
                break;
            case 4:
                Archive.open("s", Resources.spriteTag);
                data = Archive.readBytes(46);
                Engine.frames[46] = new Sprite();
                Engine.frames[46].load(data, 0);
                data = Archive.readBytes(17);
                Engine.frames[17] = new Sprite();
                Engine.frames[17].load(data, 0);
                data = Archive.readBytes(18);
                Engine.frames[18] = new Sprite();
                Engine.frames[18].load(data, 0);
                Archive.close();
                break;
            case 5:
                Archive.open("s", Resources.spriteTag);
                data = Archive.readBytes(27);
                Engine.frames[27] = new Sprite();
                Engine.frames[27].load(data, 0);
                if (Level.stageIndex != 9) {
                    data = Archive.readBytes(32);
                    Engine.frames[32] = new Sprite();
                    Engine.frames[32].load(data, 0);
                }
                data = Archive.readBytes(33);
                Engine.frames[33] = new Sprite();
                Engine.frames[33].load(data, 0);
                data = Archive.readBytes(34);
                Engine.frames[34] = new Sprite();
                Engine.frames[34].load(data, 0);
                data = Archive.readBytes(29);
                Engine.frames[29] = new Sprite();
                Engine.frames[29].load(data, 0);
                data = Archive.readBytes(31);
                Engine.frames[31] = new Sprite();
                Engine.frames[31].load(data, 0);
                data = Archive.readBytes(38);
                Engine.frames[38] = new Sprite();
                Engine.frames[38].load(data, 0);
                Archive.close();
                break;
            case 6:
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(28);
                Engine.frames[28].load(data);
                if (Level.stageIndex != 4) {
                    data = Archive.readBytes(36);
                    Engine.frames[36].load(data);
                }
                data = Archive.readBytes(35);
                Engine.frames[35].load(data);
                Archive.close();
                break;
            case 7:
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(46);
                Engine.frames[46].load(data);
                data = Archive.readBytes(17);
                Engine.frames[17].load(data);
                data = Archive.readBytes(18);
                Engine.frames[18].load(data);
                Archive.close();
                break;
            case 8:
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(27);
                Engine.frames[27].load(data);
                if (Level.stageIndex != 9) {
                    data = Archive.readBytes(32);
                    Engine.frames[32].load(data);
                }
                data = Archive.readBytes(33);
                Engine.frames[33].load(data);
                data = Archive.readBytes(34);
                Engine.frames[34].load(data);
                data = Archive.readBytes(29);
                Engine.frames[29].load(data);
                data = Archive.readBytes(31);
                Engine.frames[31].load(data);
                data = Archive.readBytes(38);
                Engine.frames[38].load(data);
                Archive.close();
                break;
            case 10:
                Level.loadPlayerFrames(Level.stageIndex);
                break;
            case 11:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 0);
                break;
            case 12:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 1);
                break;
            case 13:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 2);
                break;
            case 14:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 3);
                break;
            case 15:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 4);
                break;
            case 16:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 5);
                break;
            case 17:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 6);
                break;
            case 18:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 7);
                break;
            case 19:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 8);
                break;
            case 20:
                Level.loadSpriteImages(Level.worldMode, Level.stageCount, 9);
                break;
            case 21:
                Archive.open("s", Resources.spriteTag);
                switch (Level.gameMode) {
                    case 1:
                        data = Archive.readBytes(39);
                        Engine.frames[39] = new Sprite();
                        Engine.frames[39].load(data, 0);
                        break;
                    default:
                        break;
                }
                Archive.close();
                Archive.open("i", Resources.imageTag);
                switch (Level.gameMode) {
                    case 1:
                        data = Archive.readBytes(39);
                        Engine.frames[39].load(data);
                        break;
                    default:
                        break;
                }
                Archive.close();
                break;
            case 22:
                synchronized (Engine.monitor) {
                    if (!Engine.shutdown) {
                        Level.loadStageTiles(Level.stageIndex);
                        Engine.monitor.notifyAll();
                        break;
                    }
                    Engine.monitor.notifyAll();
                }
                return false;
            case 23:
                Level.update();
                break;
            case 24:
                PlayState.paused = false;
                PlayState.facingRight = true;
                synchronized (Engine.monitor) {
                    if (!Engine.shutdown) {
                        Level.loadLevel(false, false);
                        Engine.monitor.notifyAll();
                        break;
                    }
                    Engine.monitor.notifyAll();
                }
                return false;
            case 25:
                Level.loadImages(0, 2);
                break;
            case 26:
                Level.loadImages(2, 4);
                break;
            case 27:
                Level.loadImages(4, 6);
                break;
            case 28:
                Level.loadImages(6, 8);
                break;
            case 29:
                Level.loadImages(8, 10);
                break;
            case 30:
                Level.loadImages(10, 12);
                break;
            case 31:
                Level.loadImages(12, 14);
                break;
            case 32:
                Level.loadImages(14, 16);
                break;
            case 33:
                Level.loadImages(16, 18);
                break;
            case 34:
                Level.loadImages(18, 20);
                break;
            case 35:
                Level.loadImages(20, 22);
                break;
            case 36:
                Level.loadImages(22, 24);
                break;
            case 37:
                Level.loadImages(24, 26);
                break;
            case 38:
                Level.loadImages(26, 28);
                break;
            case 39:
                Level.loadImages(28, 30);
                break;
            case 40:
                Level.loadImages(30, 32);
                break;
            case 41:
                Level.loadImages(32, 34);
                break;
            case 42:
                Level.loadImages(34, 36);
                break;
            case 43:
                Level.loadImages(36, 38);
                break;
            case 44:
                Level.loadImages(38, 40);
                break;
            case 45:
                Level.loadImages(40, 42);
                break;
            case 46:
                Level.loadImages(42, 44);
                break;
            case 47:
                Level.loadImages(44, 46);
                break;
            case 48:
                Level.loadImages(46, 48);
                break;
            case 49:
                Level.loadImages(48, 50);
                break;
            case 50:
                Level.loadImages(50, 52);
                break;
            case 51:
                Level.loadImages(52, 54);
                break;
            case 52:
                Level.loadImages(54, 56);
                break;
            case 53:
                Level.loadImages(56, 58);
                break;
            case 54:
                Level.loadImages(58, 60);
                break;
            case 55:
                Level.loadFrames(0, 2);
                break;
            case 56:
                Level.loadFrames(2, 4);
                break;
            case 57:
                Level.loadFrames(4, 6);
                break;
            case 58:
                Level.loadFrames(6, 8);
                break;
            case 59:
                Level.loadFrames(8, 10);
                break;
            case 60:
                Level.loadFrames(10, 12);
                break;
            case 61:
                Level.loadFrames(12, 14);
                break;
            case 62:
                Level.loadFrames(14, 16);
                break;
            case 63:
                Level.loadFrames(16, 18);
                break;
            case 64:
                Level.loadFrames(18, 20);
                break;
            case 65:
                Level.loadFrames(20, 22);
                break;
            case 66:
                Level.loadFrames(22, 24);
                break;
            case 67:
                Level.loadFrames(24, 26);
                break;
            case 68:
                Level.loadFrames(26, 28);
                break;
            case 69:
                Level.loadFrames(28, 30);
                break;
            case 70:
                Level.loadFrames(30, 32);
                break;
            case 71:
                Level.loadFrames(32, 34);
                break;
            case 72:
                Level.loadFrames(34, 36);
                break;
            case 73:
                Level.loadFrames(36, 38);
                break;
            case 74:
                Level.loadFrames(38, 40);
                break;
            case 75:
                Level.loadFrames(40, 42);
                break;
            case 76:
                Level.loadFrames(42, 44);
                break;
            case 77:
                Level.loadFrames(44, 46);
                break;
            case 78:
                Level.loadFrames(46, 48);
                break;
            case 79:
                Level.loadFrames(48, 50);
                break;
            case 80:
                Level.loadFrames(50, 52);
                break;
            case 81:
                Level.loadFrames(52, 54);
                break;
            case 82:
                Level.loadFrames(54, 56);
                break;
            case 83:
                Level.loadFrames(56, 58);
                break;
            case 84:
                Level.loadFrames(174, 60);
                break;
            case 85:
                Level.load();
                break;
            case 87:
                synchronized (Engine.monitor) {
                    if (!Engine.shutdown) {
                        Level.loadLevel(true, true);
                        Engine.monitor.notifyAll();
                        break;
                    }
                    Engine.monitor.notifyAll();
                }
                return false;
            case 89:
                Archive.open("s", Resources.spriteTag);
                data = Archive.readBytes(44);
                Engine.frames[44] = new Sprite();
                Engine.frames[44].load(data, 0);
                if (Level.hasRocketEvent || 1 == Level.gameMode) {
                    data = Archive.readBytes(47);
                    Engine.frames[47] = new Sprite();
                    Engine.frames[47].load(data, 0);
                }
                switch (Level.gameMode) {
                    case 0:
                    case 5:
                    case 6:
                        data = Archive.readBytes(8);
                        Engine.frames[8] = new Sprite();
                        Engine.frames[8].load(data, 0);
                        break;
                    default:
                        break;
                }
                Archive.close();
                break;
            case 90:
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(44);
                Engine.frames[44].load(data);
                if (Level.hasRocketEvent || 1 == Level.gameMode) {
                    data = Archive.readBytes(47);
                    Engine.frames[47].load(data);
                }
                switch (Level.gameMode) {
                    case 0:
                    case 5:
                    case 6:
                        data = Archive.readBytes(8);
                        Engine.frames[8].load(data);
                        break;
                    default:
                        break;
                }
                Archive.close();
                break;
            case 91:
                synchronized (Engine.monitor) {
                    if (!Engine.shutdown) {
                        Level.setCamera();
                        Level.updateCamera();
                        Level.tileCameraX = Level.cameraX >> 10;
                        Level.tileCameraY = Level.cameraY >> 10;
                        Engine.monitor.notifyAll();
                        break;
                    }
                    Engine.monitor.notifyAll();
                }
                return false;
            default:
                break;
        }
        // From stage 1 on, the load finishes only when key 32 is pressed after the last phase.
        // Until then the paint shows the stage briefing and a blinking prompt.
        if (Level.stageIndex > 0) {
            if (advanceLoad() && Engine.keyPressed(32L, 32L)) {
                Engine.flush();
                return true;
            }
            return false;
        }
        return advanceLoad();
    }

    /**
     * Sets the animation mode of a part sprite and hides its menu, based on stage count and world
     * mode.
     */
    static void setIcons(int icon) {
        switch (icon) {
            case 0:
                if (1 == Level.stageCount) {
                    Engine.frames[0].limbMode = Level.stageCount;
                    Engine.frames[0].menu.setValue(Level.stageCount);
                    Engine.frames[0].menu.setVisible(false);
                    return;
                }
                if (Level.worldMode != 0 && 3 != Level.worldMode) {
                    Engine.frames[0].limbMode = 0;
                    Engine.frames[0].menu.setValue(0);
                    Engine.frames[0].menu.setVisible(false);
                    return;
                }
                Engine.frames[0].limbMode = 2;
                Engine.frames[0].menu.setValue(2);
                Engine.frames[0].menu.setVisible(false);
                return;
            case 1:
                if (1 == Level.stageCount) {
                    Engine.frames[1].limbMode = Level.stageCount;
                    Engine.frames[1].menu.setValue(Level.stageCount);
                    Engine.frames[1].menu.setVisible(false);
                    return;
                }
                Engine.frames[1].limbMode = 0;
                Engine.frames[1].menu.setValue(0);
                Engine.frames[1].menu.setVisible(false);
                return;
            case 2:
                if (1 == Level.stageCount) {
                    Engine.frames[2].limbMode = Level.stageCount;
                    Engine.frames[2].menu.setValue(Level.stageCount);
                    Engine.frames[2].menu.setVisible(false);
                    return;
                }
                if (Level.worldMode != 0 && 3 != Level.worldMode) {
                    Engine.frames[2].limbMode = 0;
                    Engine.frames[2].menu.setValue(0);
                    Engine.frames[2].menu.setVisible(false);
                    return;
                }
                Engine.frames[2].limbMode = 2;
                Engine.frames[2].menu.setValue(2);
                Engine.frames[2].menu.setVisible(false);
                return;
            case 3:
                if (1 == Level.stageCount) {
                    Engine.frames[3].limbMode = Level.stageCount;
                    Engine.frames[3].menu.setValue(Level.stageCount);
                    Engine.frames[3].menu.setVisible(false);
                    return;
                }
                Engine.frames[3].limbMode = 0;
                Engine.frames[3].menu.setValue(0);
                Engine.frames[3].menu.setVisible(false);
                return;
            case 4:
                if (1 == Level.stageCount) {
                    Engine.frames[4].limbMode = Level.stageCount;
                    Engine.frames[4].menu.setValue(Level.stageCount);
                    Engine.frames[4].menu.setVisible(false);
                    return;
                }
                Engine.frames[4].limbMode = 0;
                Engine.frames[4].menu.setValue(0);
                Engine.frames[4].menu.setVisible(false);
                return;
            case 5:
                if (1 == Level.stageCount) {
                    Engine.frames[5].limbMode = Level.stageCount;
                    Engine.frames[5].menu.setValue(Level.stageCount);
                    Engine.frames[5].menu.setVisible(false);
                    return;
                }
                if (Level.worldMode != 0 && 3 != Level.worldMode) {
                    Engine.frames[5].limbMode = 0;
                    Engine.frames[5].menu.setValue(0);
                    Engine.frames[5].menu.setVisible(false);
                    return;
                }
                Engine.frames[5].limbMode = 2;
                Engine.frames[5].menu.setValue(2);
                Engine.frames[5].menu.setVisible(false);
                return;
            case 6:
                Engine.frames[6].limbMode = 0;
                Engine.frames[6].menu.setValue(0);
                Engine.frames[6].menu.setVisible(false);
                return;
            case 7:
                Engine.frames[7].limbMode = 0;
                Engine.frames[7].menu.setValue(0);
                Engine.frames[7].menu.setVisible(false);
                return;
            case 12:
                Engine.frames[12].limbMode = 0;
                Engine.frames[12].menu.setValue(0);
                if (Level.hasCannonEvent) {
                    Engine.frames[12].limbMode = 1;
                    Engine.frames[12].menu.setValue(1);
                }
                Engine.frames[12].menu.setVisible(false);
                return;
            case 13:
                if (1 != Level.stageCount && 3 != Level.worldMode) {
                    if (Level.worldMode != 0 && 2 != Level.worldMode) {
                        Engine.frames[13].limbMode = 3;
                        Engine.frames[13].menu.setValue(3);
                        Engine.frames[13].menu.setVisible(false);
                        return;
                    }
                    Engine.frames[13].limbMode = 2;
                    Engine.frames[13].menu.setValue(2);
                    Engine.frames[13].menu.setVisible(false);
                    return;
                }
                Engine.frames[13].limbMode = 1;
                Engine.frames[13].menu.setValue(1);
                Engine.frames[13].menu.setVisible(false);
                return;
            case 14:
                if (Level.hasRocketEventX) {
                    Engine.frames[14].limbMode = 0;
                    Engine.frames[14].menu.setValue(0);
                }
                Engine.frames[14].limbMode = 1;
                Engine.frames[14].menu.setValue(1);
                Engine.frames[14].menu.setVisible(false);
                return;
            case 21:
                Engine.frames[21].limbMode = 0;
                Engine.frames[21].menu.setValue(0);
                if (Level.hasCannonEvent) {
                    Engine.frames[21].limbMode = 1;
                    Engine.frames[21].menu.setValue(1);
                }
                Engine.frames[21].menu.setVisible(false);
                return;
            case 22:
                Engine.frames[22].limbMode = 0;
                Engine.frames[22].menu.setValue(0);
                if (Level.hasCannonEvent) {
                    Engine.frames[22].limbMode = 1;
                    Engine.frames[22].menu.setValue(1);
                }
                Engine.frames[22].menu.setVisible(false);
                return;
            case 24:
                if (1 == Level.stageCount) {
                    Engine.frames[24].limbMode = Level.stageCount;
                    Engine.frames[24].menu.setValue(Level.stageCount);
                    Engine.frames[24].menu.setVisible(false);
                    return;
                }
                if (Level.worldMode == 0 && 3 == Level.worldMode) {
                    Engine.frames[24].limbMode = 2;
                    Engine.frames[24].menu.setValue(2);
                    Engine.frames[24].menu.setVisible(false);
                    return;
                }
                Engine.frames[24].limbMode = 0;
                Engine.frames[24].menu.setValue(0);
                Engine.frames[24].menu.setVisible(false);
                return;
            case 30:
                Engine.frames[30].limbMode = Level.stageCount;
                Engine.frames[30].menu.setValue(Level.stageCount);
                Engine.frames[30].menu.setVisible(false);
                break;
            case 40:
                if (9 == Level.stageIndex) {
                    if (1 == Level.stageCount) {
                        Engine.frames[40].limbMode = Level.stageCount;
                        Engine.frames[40].menu.setValue(Level.stageCount);
                    } else {
                        Engine.frames[40].limbMode = 0;
                        Engine.frames[40].menu.setValue(0);
                    }
                }
                Engine.frames[40].limbMode = 2;
                Engine.frames[40].menu.setValue(2);
                Engine.frames[40].menu.setVisible(false);
                return;
            default:
                break;
        }
    }

    static boolean updateLoadH() {
        switch (phase) {
            case 2:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(56);
                Engine.frames[56] = new Sprite();
                Engine.frames[56].load(data, 0);
                data = Archive.readBytes(57);
                Engine.frames[57] = new Sprite();
                Engine.frames[57].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(56);
                Engine.frames[56].load(data);
                data = Archive.readBytes(57);
                Engine.frames[57].load(data);
                Archive.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadI() {
        switch (phase) {
            case 1:
                Engine.frames[56] = null;
                Engine.frames[57] = null;
                break;
            case 2:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(55);
                Engine.frames[55] = new Sprite();
                Engine.frames[55].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(55);
                Engine.frames[55].load(data);
                Archive.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    static boolean updateLoadJ() {
        switch (phase) {
            case 10:
                Level.loadStage();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Boot loading. Phase 0 sets up fonts and records the line heights of fonts 2 and 1. It then
     * allocates the progress arrays, which must exist before loadGame fills them, loads the save
     * and picks the stored language. Phase 7 loads the shared interface sprites. Phases with no
     * case sleep 300 ms so the bar can be seen.
     */
    static boolean updateLoadK() {
        statusText += " " + phase;
        switch (phase) {
            case 0:
                Resources.init();
                Resources.setSoundLink(32769);
                Resources.setSoundLink(32773);
                Resources.setSoundLink(8206);
                Resources.setSoundLink(8209);
                Resources.setSoundLink(8216);
                Resources.setMusicFlags(focusPane == 1 || focusPane == 3, focusPane == 2 || focusPane == 3);
                Resources.flushAll();
                Resources.loadFont(0);
                Resources.setFont(0);
                Resources.setFontStyle(2);
                Resources.setFontStyle(0);
                Resources.loadFont(2);
                Resources.setFont(2);
                fontHeight = Resources.lineHeight;
                Resources.loadFont(1);
                Resources.setFont(1);
                Resources.setFontStyle(1);
                Resources.setFontStyle(0);
                lineHeight = Resources.lineHeight;
                Level.tileBytes = new byte[7];
                Level.levelStars = new short[10];
                if (Engine.frames == null) {
                    Engine.frames = new Sprite[60];
                }
                loadGame();
                Resources.clear();
                Resources.load();
                if (screenId != -1) {
                    Resources.setStage(Resources.stageId(screenId));
                } else {
                    Resources.setStage(Resources.stageId(0));
                }
                Resources.stop();
                break;
            case 7:
                Archive.open("s", Resources.spriteTag);
                byte[] data = Archive.readBytes(53);
                Engine.frames[53] = new Sprite();
                Engine.frames[53].load(data, 0);
                data = Archive.readBytes(54);
                Engine.frames[54] = new Sprite();
                Engine.frames[54].load(data, 0);
                data = Archive.readBytes(55);
                Engine.frames[55] = new Sprite();
                Engine.frames[55].load(data, 0);
                data = Archive.readBytes(58);
                Engine.frames[58] = new Sprite();
                Engine.frames[58].load(data, 0);
                data = Archive.readBytes(50);
                Engine.frames[50] = new Sprite();
                Engine.frames[50].load(data, 0);
                data = Archive.readBytes(45);
                Engine.frames[45] = new Sprite();
                Engine.frames[45].load(data, 0);
                Archive.close();
                Archive.open("i", Resources.imageTag);
                data = Archive.readBytes(53);
                Engine.frames[53].load(data);
                data = Archive.readBytes(54);
                Engine.frames[54].load(data);
                data = Archive.readBytes(55);
                Engine.frames[55].load(data);
                data = Archive.readBytes(58);
                Engine.frames[58].load(data);
                data = Archive.readBytes(50);
                Engine.frames[50].load(data);
                data = Archive.readBytes(45);
                Engine.frames[45].load(data);
                Archive.close();
                break;
            case 8:
                synchronized (Engine.monitor) {
                    if (!Engine.shutdown) {
                        Engine.monitor.notifyAll();
                        break;
                    }
                    Engine.monitor.notifyAll();
                }
                return false;
            case 9:
                initLists();
                break;
            case 10:
                Resources.prepare();
                Level.loadTileFlags();
                break;
            case 11:
                // An application property switches on the cheat flag when it matches a fixed
                // value. A missing property throws, which leaves the value empty.
                String cheatValue = "";
                try {
                    cheatValue = ((MIDlet) Engine.midlet).getAppProperty("AC-Cheats-Enabled").trim();
                } catch (Exception e) {
                }
                if (cheatValue.compareTo("nordennavic") == 0) {
                    Engine.cheatEnabled = true;
                }
                break;
            case 12:
                System.gc();
                break;
            default:
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                break;
        }
        return advanceLoad();
    }

    /**
     * Starts a stepped load. phase restarts at 0 and lastPhase becomes the final phase that is
     * still run. The matching updateLoad method is then called once per tick through advanceLoad
     * until it reports completion.
     */
    static void beginLoad(int loadScreen, int lastPhase) {
        Engine.flush();
        phase = 0;
        phaseEnd = lastPhase;
        Engine.setScreen(loadScreen);
    }

    /**
     * Moves the shared load phase forward by one and reports whether the sequence is finished. It
     * returns true once phase has passed phaseEnd. With phaseEnd = 3, successive calls return
     * false, false, false, true, and phase stops at 4. Every update step that stays on a phase
     * must skip this call. The monitor-guarded steps that return false do this, so the same phase
     * runs again next tick.
     */
    private static boolean advanceLoad() {
        // The guard keeps phase from growing past phaseEnd + 1. Later calls then keep returning
        // true without drifting, and the progress bar's phase / phaseEnd stays near the end of its
        // scale.
        if (phase <= phaseEnd) {
            phase++;
        }
        if (phase > phaseEnd) {
            return true;
        }
        return false;
    }

    static void paintProgress(Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        // Screen 10 skips the bar and the briefing and paints black.
        if (Engine.screen != 10) {
            graphics.setColor(72222);
            graphics.fillRect(0, 0, Engine.width, Engine.height);
            int barY = Engine.height - 2 * lineHeight - Engine.frames[58].heights[0];
            int i;
            for (i = 0; i < Engine.width / Engine.frames[58].widths[0]; i++) {
                Engine.frames[58].draw(graphics, 0, i * Engine.frames[58].widths[0], barY, 0);
            }
            if (Engine.frames[58].widths[0] < Engine.width && 0 != Engine.width % Engine.frames[58].widths[0]) {
                Engine.frames[58].draw(graphics, 0, Engine.width - Engine.frames[58].widths[0], barY, 0);
            }
            // The fill width scales linearly with progress. With a width of 240, phase 3 and
            // phaseEnd 12, the clip is 60 pixels wide. phaseEnd must not be 0 here, or the
            // division fails.
            graphics.setClip(0, barY, Engine.width * phase / phaseEnd, Engine.frames[58].heights[1]);
            for (i = 0; i < Engine.width / Engine.frames[58].widths[1]; i++) {
                Engine.frames[58].draw(graphics, 1, i * Engine.frames[58].widths[1], barY, 0);
            }
            if (Engine.frames[58].widths[1] < Engine.width && 0 != Engine.width % Engine.frames[58].widths[1]) {
                Engine.frames[58].draw(graphics, 1, Engine.width - Engine.frames[58].widths[1], barY, 0);
            }
            graphics.setColor(0);
            graphics.drawLine(0, barY - 1, Engine.width, barY - 1);
            Engine.frames[58].draw(graphics, 2, Engine.width * phase / phaseEnd, barY, 0);
            graphics.drawLine(0, barY + Engine.frames[58].heights[2], Engine.width, barY + Engine.frames[58].heights[2]);
            graphics.setClip(0, 0, Engine.width, Engine.height);
            // From stage 1 on, the briefing shows two text blocks per stage starting at id 248,
            // two ids per stage. Stage 1 uses 248 and 249, stage 2 uses 250 and 251.
            if (Engine.screen == 80 && Level.stageIndex > 0) {
                graphics.setClip(0, 0, Engine.width, Engine.height);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, Engine.width - 20, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, Engine.width - 20, lineHeight);
                Resources.setFont(1);
                Resources.setFontStyle(1);
                Resources.drawTextId(graphics, 177 + Level.stageIndex, Engine.width >> 1, 30, 1);
                Resources.setFontStyle(0);
                Resources.drawTextId(graphics, 246, Engine.width >> 1, 30 + 2 * lineHeight, 1);
                int hints = Resources.lineCount(248 + (Level.stageIndex - 1 << 1), Engine.width - 40);
                Resources.drawRegion(graphics, 248 + (Level.stageIndex - 1 << 1), 20, 30 + 4 * lineHeight, Engine.width - 40, hints * lineHeight, 0, 0);
                int entryLines = Resources.lineCount(249 + (Level.stageIndex - 1 << 1), Engine.width - 40);
                Resources.drawRegion(graphics, 249 + (Level.stageIndex - 1 << 1), 20, 30 + (hints + 4) * lineHeight, Engine.width - 40, entryLines * lineHeight, 0, 0);
                if (phase >= phaseEnd && Engine.blinkTick % 16 < 8) {
                    Resources.setFontStyle(1);
                    Resources.drawRegion(graphics, 266, 2, Engine.height - 2 * lineHeight, Engine.width - 4, 2 * lineHeight, 0, 1);
                }
            }
            if (phase < phaseEnd) {
                Resources.setFont(1);
                Resources.setFontStyle(1);
                Resources.drawTextId(graphics, 98, Engine.width - 1, Engine.height - 2 * lineHeight, 8);
            }
            return;
        }
        if (Engine.screen != 10) {
            graphics.setColor(72222);
            graphics.fillRect(0, 0, Engine.width, Engine.height);
            if (Engine.screen == 80 && Level.stageIndex > 0) {
                graphics.setClip(0, 0, Engine.width, Engine.height);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, Engine.width - 20, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, Engine.width - 20, lineHeight);
                Resources.setFont(1);
                Resources.setFontStyle(1);
                Resources.drawTextId(graphics, 177 + Level.stageIndex, Engine.width >> 1, 30, 1);
                Resources.setFontStyle(0);
                Resources.drawTextId(graphics, 246, Engine.width >> 1, 30 + 2 * lineHeight, 1);
                int hints = Resources.lineCount(248 + (Level.stageIndex - 1 << 1), Engine.width - 40);
                Resources.drawRegion(graphics, 248 + (Level.stageIndex - 1 << 1), 20, 30 + 4 * lineHeight, Engine.width - 40, hints * lineHeight, 0, 0);
                int entryLines = Resources.lineCount(249 + (Level.stageIndex - 1 << 1), Engine.width - 40);
                Resources.drawRegion(graphics, 249 + (Level.stageIndex - 1 << 1), 20, 30 + (hints + 4) * lineHeight, Engine.width - 40, entryLines * lineHeight, 0, 0);
                if (phase >= phaseEnd && Engine.blinkTick % 16 < 8) {
                    Resources.setFontStyle(1);
                    Resources.drawTextId(graphics, 266, Engine.width >> 1, Engine.height - 2 * lineHeight, 1);
                }
            }
            if (phase < phaseEnd) {
                Resources.setFont(1);
                Resources.setFontStyle(1);
                Resources.drawTextId(graphics, 98, Engine.width - 1, Engine.height - 2 * lineHeight, 8);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Engine.width, Engine.height);
        }
        // Rounds the usable width down to an even number. With a width of 241: (241 - 4) / 2 =
        // 118, and shifting left by 1 gives 236, so startX = 2.
        int bWidth = (Engine.width - 4) / 2 << 1;
        int startX = (Engine.width - bWidth) / 2;
        // The end point scales with progress. Squares 4 px wide are drawn every 6 px from startX
        // up to endX, so the row of dots grows as phase advances.
        int endX = (startX + bWidth) * phase / phaseEnd;
        graphics.setColor(16777215);
        for (; startX <= endX; startX += 6) {
            graphics.fillRect(startX, Engine.height - 1 - 4, 4, 4);
        }
    }
}
