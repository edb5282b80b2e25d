/*
 * Runs the screens around play: the stepped loaders with their progress bar, the intro, splash and
 * logo timers, the scripted menus, the level map, the upgrade screen, the awards and statistics
 * pages, and the save record. Menus are tables in MenuData. switchScreen picks a row, counts its
 * selectable entries and lays them out, updateSelection turns key masks into commands, and
 * runCommand dispatches them, pushing and popping a four-deep history of menus and cursor
 * positions. A load starts with beginLoad, then one update...Load method is called per tick; each
 * does the work of the current phase and calls advanceLoad, which reports completion once phase
 * passes phaseEnd. The screens share static state, chiefly scrollOffset, itemCount and maxRows for
 * any scrolled text, so each screen resets them on entry. The boot load must run first, since it
 * sets the font sizes, allocates Stage.jetLevels and Stage.stageStars, reads the save and loads
 * the shared sprites.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

final class GameScreens {

    /** Called by Stage.resetStage at every stage start; no menu or HUD state is known to belong to it, so it does nothing. */
    static void hideHud() {
    }

    /**
     * Shared by three screens in two ways. The intro counts it down by 10 per tick from 595. The
     * splash and logo count it up by dt and finish once it passes 3000. Each start method sets it
     * again, so only one of these screens may run at a time.
     */
    private static int logoTimer;
    /**
     * Lazily created 64 by 64 block of ARGB pixels that fillTranslucent tiles over an area.
     * updateIntro sets it to null when the intro ends, and the next fill creates it again.
     */
    private static int[] pixelBuffer;
    /**
     * The colour that pixelBuffer currently holds, so fillTranslucent refills the 4096 pixels only
     * when a different colour is asked for. The start methods and the buffer's creation set it to
     * -1 so that the next fill with any other colour rewrites the block.
     */
    private static int cachedColor;
    /**
     * Number of level cells in the awards middle pane. rowCursor stops at rowCount - 1, which is
     * 8, and cell r shows the stars of level r + 1, so the cells cover levels 1 to 9.
     */
    static byte rowCount = 9;
    /**
     * Number of achievement slots. It sizes slotFlags and newAwardFlags, and slotCursor stops at
     * slotCount - 1, which is 13.
     */
    static byte slotCount = 14;
    /**
     * One byte per achievement, set to 1 by updateAchievements once its condition holds and never
     * cleared there. loadGame, resetGame and the reset command replace it with a zeroed array.
     * saveGame does not write it.
     */
    private static byte[] slotFlags = new byte[slotCount];
    /**
     * Filled by computeAchievements with 1 for each achievement whose condition holds while its
     * slotFlags entry is still 0. It stays null until the first call.
     */
    static byte[] newAwardFlags;
    /**
     * Seven bytes written to and read from the save. updateAchievements awards slot 8 only when
     * every one of them is nonzero and the campaign is finished.
     */
    static byte[] itemsOwned = new byte[7];
    /**
     * Which awards pane has focus: 0 is the rank header, 1 the level cells and 2 the achievement
     * slots. updateAwards wraps it within 0 to 2.
     */
    static int awardsFocus;
    /**
     * Selected level cell in pane 1, from 0 to rowCount - 1.
     */
    static int rowCursor;
    /**
     * Selected achievement slot in pane 2, from 0 to slotCount - 1.
     */
    static int slotCursor;
    /**
     * First of the three visible level cells. updateAwards keeps rowCursor inside rowScroll to
     * rowScroll + 2.
     */
    static int rowScroll;
    /**
     * First of the three visible slots, kept the same way as rowScroll.
     */
    static int slotScroll;
    /**
     * Star total. loadGame recomputes it as the sum of Stage.stageStars rather than reading it
     * from the save. The upgrade screen compares it against Stage.jetStarsNeeded, and paintAwards
     * uses it for the rank.
     */
    static int gold = 0;
    /**
     * Index of the chosen language, written to the save as one byte. -1 means none has been chosen
     * yet, which makes enterMenu open the language menu and makes the boot load use language 0.
     */
    static int languageId;
    /**
     * The MenuData.scripts row of the open menu. Element 0 holds the index of the last element.
     * That last element is the right soft key and the one before it is the left soft key, element
     * 1 is the header text, and elements 2 to [0] - 2 are the entries. The low 11 bits of an entry
     * are its text id, bit 0x800 blocks confirming it and bit 0x1000 hides it.
     */
    private static int[] currentScript;
    /**
     * Menu id of the open scripted menu, separate from GameCanvas.currentScreen. initLists sets it
     * to -1 so the first push into the history records no menu.
     */
    private static int currentScreen;
    /**
     * Index into currentScript of the highlighted entry. It is 2 or more after switchScreen
     * whenever the menu has a selectable entry.
     */
    private static int scriptIndex;
    /**
     * Cursor positions saved by pushHistory when a menu is entered, newest at index 0. It is
     * popped in step with menuHistory.
     */
    private static int[] entryHistory;
    /**
     * Menus left behind, newest at index 0, four deep. -1 marks an empty slot, and switchScreen
     * for the language menu checks index 0 against -1 to tell a first start from a later visit.
     */
    private static int[] menuHistory;
    /**
     * Entries of the open menu without the hide bit 0x1000, counted by switchScreen.
     */
    private static int selectableCount;
    /**
     * Index of the first entry without the hide bit, or -1 if every entry is hidden.
     */
    private static int firstSelectable;
    /**
     * Number of entry rows that fit in listHeight, at least 1.
     */
    private static int pageSize;
    /**
     * Rows actually drawn: the smaller of selectableCount and pageSize.
     */
    private static int visibleRows;
    /**
     * First entry index drawn by paintScreen, chosen so that the selected entry sits near the
     * middle of the page.
     */
    private static int firstVisible;
    /**
     * Text id of the current sound mode name, set by applyOption: 94 for mode 0, 95 for 1, 96 for
     * 2 and 97 for 3.
     */
    private static int modeLabel;
    /**
     * True only while menu 9 is open. applyOption checks it so that no sound is started from that
     * menu.
     */
    private static boolean pauseMenuOpen;
    /**
     * Anchor passed to the text draws. switchScreen sets 1 for list menus and 4 for text pages,
     * and paintScreen uses it to choose textX.
     */
    private static int textAnchor;
    /**
     * X of the entry text in list menus: 1 when textAnchor is 4 and the screen centre when it is
     * 1.
     */
    private static int textX;
    /**
     * Width of the selected entry's label as measured by measureLabel, including the option value
     * for entries 36 and 37.
     */
    private static int labelWidth;
    /**
     * Total number of wrapped text lines in the current scrolled text, from setListItems or
     * prepareTextScroll.
     */
    private static int itemCount;
    /**
     * Number of text lines that fit in the visible area. It is used with itemCount to bound
     * scrollOffset and to decide whether scroll arrows appear.
     */
    private static int maxRows;
    /**
     * The smaller of itemCount and maxRows. When it is less than itemCount the text did not fit,
     * so switchScreen and paintTextPage narrow the wrap width for the arrows.
     */
    private static int visibleCount;
    /**
     * Index of the first text line shown. The level map, text pages, statistics and upgrade exit
     * all share it, which is why each of them sets it to 0 when its text changes.
     */
    static int scrollOffset;
    /**
     * One row per wrapped line: element 0 is the text id and element 1 is the line number within
     * that text. With 105 rows, the texts of one page may wrap to at most 105 lines in total.
     */
    private static int[][] rowData;
    /**
     * One-element array that setListSingle fills so that one text can go through setListItems.
     */
    private static int[] singleItem;
    /**
     * Font height of text tileset 1, read during the boot load. It is the line pitch for list
     * pages, the awards layout and the progress screen.
     */
    static int lineHeight;
    /**
     * Font height of text tileset 2, the menu font. paintScreen uses it for the header block and
     * to centre the row frames.
     */
    private static int fontHeight;
    /**
     * Height of sprite 53 frame 1, the menu row frame. Rows are placed rowSpacing + 10 px apart.
     */
    private static int rowSpacing;
    /**
     * Sound setting from 0 to 3. Modes 1 and 3 set the first audio flag and modes 2 and 3 the
     * second. cycleOption never leaves it at 3, but a saved value is used as read.
     */
    public static int soundMode;
    /**
     * Crosshair reveal on the level map, from 0 to 10. paintCarousel scales the crosshair lines by
     * revealStep / 10.
     */
    static int revealStep = 0;
    /**
     * Sprite 53 frame drawn as the left soft key on the upgrade screen, set by computeSoftKeys.
     */
    private static int leftHint;
    /**
     * Sprite 53 frame for the right soft key on the upgrade screen. computeSoftKeys sets it to 11
     * in every branch.
     */
    private static int rightHint;
    /**
     * Number of ids in creditTextIds that switchScreen passes to setListItems for menu 19.
     */
    private static int creditCount = 11;
    /**
     * Text ids shown one after another on the menu 19 page. Each one is wrapped on its own, so
     * every id starts on a new line.
     */
    private static int[] creditTextIds = {51, 53, 55, 56, 103, 60, 103, 58, 59, 103, 61};
    /**
     * Current step of the running load. beginLoad sets it to 0, advanceLoad moves it on, and
     * paintProgress scales the bar by phase / phaseEnd.
     */
    private static int phase;
    /**
     * Last phase that a load runs, set by beginLoad. The load reports completion on the call after
     * that phase.
     */
    private static int phaseEnd;
    /**
     * Grows by a space and the phase number on each updateBootLoad call. For phases 0 to 3 it
     * reads " 0 1 2 3".
     */
    private static String statusText;

    static {
        int[] palette = {1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022,
                72222};
        // Starts empty so that the first append in updateBootLoad yields " 0" and not text
        // beginning with "null".
        statusText = "";
    }

    /**
     * Level select input. The left and right keys wrap Stage.selectedStage over 0 to highestStage,
     * restart the crosshair reveal, and re-measure the description for the new level. Confirm on
     * level 4 goes straight to loading. Other levels go to the upgrade screen, starting on the
     * last chosen item.
     */
    static void handleInput() {
        // A cheat key unlocks every level, but only when the application property checked in
        // updateBootLoad enabled it.
        if (GameCanvas.cheatKeysEnabled && GameCanvas.isHeld(512L, 512L)) {
            Stage.highestStage = 9;
        }
        // One step per call, so the crosshair lines reach the marker ten ticks after revealStep
        // was reset to 0 by a level change.
        if (revealStep < 10) {
            revealStep++;
        }
        if (GameCanvas.isSeen(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        // Moves the description on a line only while lines remain below the box. With 7 lines and
        // 3 rows the offset stops at 4, so the box never shows blank rows at the end.
        if (GameCanvas.isSeen(262400L, 262400L) && scrollOffset + maxRows < itemCount) {
            scrollOffset++;
        }
        // Steps to the previous level, wrapping from 0 to Stage.highestStage, so only unlocked
        // levels can be selected. With highestStage 3 the order going back is 2, 1, 0, 3.
        if (GameCanvas.isSeen(32784L, 32784L)) {
            if (Stage.selectedStage > 0) {
                Stage.selectedStage--;
            } else {
                Stage.selectedStage = Stage.highestStage;
            }
            revealStep = 0;
            // The new level's text is measured at the width paintCarousel draws it: frame 48's
            // width minus two frame 31 widths minus 22 px. The box height is frame 48's height.
            // prepareTextScroll also sets scrollOffset to 0, so the new description starts at its
            // top.
            prepareTextScroll(187 + Stage.selectedStage, GameCanvas.sprites[50].widths[48] - 2 * GameCanvas.sprites[50].widths[31] - 22, GameCanvas.sprites[50].heights[48]);
        }
        // Steps to the next level, wrapping from Stage.highestStage back to 0.
        if (GameCanvas.isSeen(65600L, 65600L)) {
            if (Stage.selectedStage < Stage.highestStage) {
                Stage.selectedStage++;
            } else {
                Stage.selectedStage = 0;
            }
            revealStep = 0;
            prepareTextScroll(187 + Stage.selectedStage, GameCanvas.sprites[50].widths[48] - 2 * GameCanvas.sprites[50].widths[31] - 22, GameCanvas.sprites[50].heights[48]);
        }
        // Confirm. bonusFlag is set before either branch, so it is true whichever path is taken.
        if (GameCanvas.isHeld(20512L, 20512L)) {
            GameCanvas.bonusFlag = true;
            // Level 4 goes straight to screen 80 with the current item, stopping sound 32769 and
            // calling tickFrameTime as the other launch paths do.
            if (4 == Stage.selectedStage) {
                GameCanvas.setScreen(80);
                Sound.stopSound(32769);
                GameCanvas.tickFrameTime();
            } else {
                // Every other level opens the upgrade screen, screen 70.
                GameCanvas.setScreen(70);
                // The upgrade screen opens on the current item with no slide running, so the first
                // updateUpgrades does not switch items.
                Stage.targetJet = Stage.selectedJet;
                Stage.hangarRow = 0;
                Stage.slideTicks = 0;
                // The left and right soft key icons are set for the upgrade screen now, before its
                // first update.
                computeSoftKeys();
            }
            // stageIndex takes the selection in both branches, so the level that loads is the one
            // shown on the map.
            Stage.stageIndex = Stage.selectedStage;
        }
        // The 8192 mask leaves the map for screen 110 and stops sound 32769.
        if (GameCanvas.isHeld(8192L, 8192L)) {
            Sound.stopSound(32769);
            GameCanvas.setScreen(110);
        }
    }

    /**
     * Draws the level map, one marker per unlocked level, crosshair lines that grow toward the
     * selected level, the scrolled description box, the level name and its stars. Marker frame 7
     * is a finished level and 5 the newest open one. The newest counts as finished once
     * Stage.highestStage is 9 and campaignFinished is set, and level 0 counts as finished once
     * trainingFinished is set.
     */
    static void paintCarousel(Graphics graphics) {
        paintBackground(graphics);
        // baseX and baseY place the selected level's marker: its point from sprite 52 frame 0 plus
        // the offset that centres the map. Horizontally the offset is half the spare width, so a
        // 240 px screen and a 200 px map give 20. Vertically the map is centred in the band from
        // the title bar's bottom, 15 plus the height of frame 36, to the description box's top,
        // which sits 1.5 heights of sprite 53 frame 19 plus the box height above the bottom.
        int baseX = GameCanvas.sprites[52].pointX[0][Stage.selectedStage] + (GameCanvas.screenWidth - GameCanvas.sprites[52].widths[0]) / 2;
        int baseY = GameCanvas.sprites[52].pointY[0][Stage.selectedStage]
                + (15 + GameCanvas.sprites[50].heights[36] + (GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48] - (15 + GameCanvas.sprites[50].heights[36])
                - GameCanvas.sprites[52].heights[0]) / 2);
        // Draw order sets what covers what. Frame 2 is drawn at the selected point before the map,
        // the map frame 0 is then drawn over it, then the level markers, the selected marker and
        // frame 3.
        GameCanvas.sprites[52].drawFrame(graphics, 2, baseX, baseY, 0);
        GameCanvas.sprites[52].drawFrame(graphics, 0, (GameCanvas.screenWidth - GameCanvas.sprites[52].widths[0]) / 2,
                15 + GameCanvas.sprites[50].heights[36] + (GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48] - (15 + GameCanvas.sprites[50].heights[36]) - GameCanvas.sprites[52].heights[0]) / 2, 0);
        // One marker for each level from 0 to Stage.highestStage. Locked levels above it get no
        // marker at all.
        for (int slot = 0; slot <= Stage.highestStage; slot++) {
            // Each marker uses the same centring offsets as baseX and baseY, applied to that
            // level's point in frame 0.
            int slotX = GameCanvas.sprites[52].pointX[0][slot] + (GameCanvas.screenWidth - GameCanvas.sprites[52].widths[0]) / 2;
            int slotY = GameCanvas.sprites[52].pointY[0][slot]
                    + (15 + GameCanvas.sprites[50].heights[36] + (GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48] - (15 + GameCanvas.sprites[50].heights[36])
                    - GameCanvas.sprites[52].heights[0]) / 2);
            // Frame 7 unless the level is the newest open one, or is level 0 before training is
            // finished. The newest still gets frame 7 once highestStage is 9 and campaignFinished
            // is set. With highestStage 3 and training done, levels 0 to 2 get frame 7 and level 3
            // gets frame 5.
            if ((slot != Stage.highestStage || (Stage.highestStage == 9 && Stage.campaignFinished)) && (slot != 0 || Stage.trainingFinished)) {
                GameCanvas.sprites[52].drawFrame(graphics, 7, slotX, slotY, 0);
            } else {
                GameCanvas.sprites[52].drawFrame(graphics, 5, slotX, slotY, 0);
            }
        }
        // The selected marker uses the same test, drawing frame 6 for a finished level and 4
        // otherwise.
        if ((Stage.selectedStage != Stage.highestStage || (Stage.highestStage == 9 && Stage.campaignFinished)) && (Stage.selectedStage != 0 || Stage.trainingFinished)) {
            GameCanvas.sprites[52].drawFrame(graphics, 6, baseX, baseY, 0);
        } else {
            GameCanvas.sprites[52].drawFrame(graphics, 4, baseX, baseY, 0);
        }
        GameCanvas.sprites[52].drawFrame(graphics, 3, baseX, baseY, 0);
        graphics.setColor(65452);
        // Edges of the crosshair box, half the size of frame 3 on each side of the marker. The
        // reveal lines grow toward these edges.
        int cx1 = baseX - GameCanvas.sprites[52].widths[3] / 2;
        int cx2 = baseX + GameCanvas.sprites[52].widths[3] / 2;
        int cy1 = baseY - GameCanvas.sprites[52].heights[3] / 2;
        int cy2 = baseY + GameCanvas.sprites[52].heights[3] / 2;
        // The left line runs from x 0 to cx1 × revealStep / 10. With cx1 100 and revealStep 5 it
        // ends at 50.
        graphics.drawLine(0, baseY, cx1 * revealStep / 10, baseY);
        // The right line starts at cx2 + (screenWidth - cx2) × (10 - revealStep) / 10. With
        // screenWidth 240, cx2 140 and revealStep 5 that is 190, and it reaches cx2 at step 10.
        graphics.drawLine(cx2 + (GameCanvas.screenWidth - cx2) * (10 - revealStep) / 10, baseY, GameCanvas.screenWidth, baseY);
        // The vertical lines use the same scheme on the y axis, growing toward cy1 from the top
        // and toward cy2 from the bottom.
        graphics.drawLine(baseX, 0, baseX, cy1 * revealStep / 10);
        graphics.drawLine(baseX, cy2 + (GameCanvas.screenHeight - cy2) * (10 - revealStep) / 10, baseX, GameCanvas.screenHeight);

        // Description box frame 48, centred, with its top 1.5 heights of sprite 53 frame 19 plus
        // its own height above the bottom of the screen.
        GameCanvas.sprites[50].drawFrame(graphics, 48, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[48]) / 2,
                GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48], 0);
        Sound.selectTileset(1);
        Sound.setPalette(0);
        // Text 187 + selectedStage is drawn from line scrollOffset, inset by frame 31's width. Its
        // width must stay equal to the one given to prepareTextScroll, or the line counts that
        // bound scrolling would not match what is drawn.
        Sound.drawTextBlock(graphics, 187 + Stage.selectedStage,
                (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[48]) / 2 + GameCanvas.sprites[50].widths[31], GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48],
                GameCanvas.sprites[50].widths[48] - 2 * GameCanvas.sprites[50].widths[31] - 22, GameCanvas.sprites[50].heights[48], scrollOffset, 0);
        // Frame 0 at the box's right edge, 11 px in, is drawn when lines are hidden above.
        if (scrollOffset > 0) {
            short arrowShift = GameCanvas.sprites[50].widths[48];
            GameCanvas.sprites[50].drawFrame(graphics, 0, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[48]) / 2 + arrowShift - 11,
                    GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48], 0);
        }
        // Frame 1 goes one box height lower, at the box's bottom, when lines are hidden below. It
        // uses the same test as the key handling in handleInput.
        if (scrollOffset + maxRows < itemCount) {
            short arrowShift = GameCanvas.sprites[50].widths[48];
            short arrowDrop = GameCanvas.sprites[50].heights[48];
            GameCanvas.sprites[50].drawFrame(graphics, 1, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[48]) / 2 + arrowShift - 11,
                    GameCanvas.screenHeight - 3 * GameCanvas.sprites[53].heights[19] / 2 - GameCanvas.sprites[50].heights[48] + arrowDrop, 0);
        }
        // Title bar frame 36 at y 15, with frames 6 and 7 placed two frame-6 widths in from the
        // ends of frame 37 and centred on frame 37's height.
        GameCanvas.sprites[50].drawFrame(graphics, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 15, 0);
        int titleY = (GameCanvas.sprites[50].heights[37] - GameCanvas.sprites[50].heights[6]) / 2;
        GameCanvas.sprites[50].drawFrame(graphics, 6, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 2 * GameCanvas.sprites[50].widths[6], titleY + 15, 0);
        GameCanvas.sprites[50].drawFrame(graphics, 7, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + GameCanvas.sprites[50].widths[37] - 2 * GameCanvas.sprites[50].widths[6], titleY + 15, 0);
        // Level name text 177 + selectedStage, vertically centred in the title bar at x 60.
        Sound.drawText(graphics, Sound.getText(177 + Stage.selectedStage), 60, 15 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 0);
        // One text 121 per star earned on the selected level, each preceded by a space. Two stars
        // give " x x", where x is text 121.
        String stars = "";
        for (int star = 0; star < Stage.stageStars[Stage.selectedStage]; star++) {
            stars = stars + " " + Sound.getText(121);
        }
        Sound.drawText(graphics, stars, GameCanvas.screenWidth - 60, 15 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 8);
        // Fixed icons 11 and 19 on the two soft keys.
        paintSoftKey(graphics, 2, 11);
        paintSoftKey(graphics, 0, 19);
    }

    /**
     * Chooses the upgrade screen's soft key icons from the state that updateUpgrades acts on. The
     * right key is 11 in every branch. The left key is 15 when the stage is 9 or an owned item is
     * browsed on row 0. For an unowned item it is 17 when both its base price and its star
     * requirement are met, and 9 otherwise. On row 1 it is 16 when the next upgrade is affordable,
     * and 9 otherwise.
     */
    private static void computeSoftKeys() {
        if (Stage.stageIndex != 9) {
            // Level 0 or below means not owned. Buying needs score of at least jetPrices[item][0]
            // and gold of at least jetStarsNeeded[item], the same test updateUpgrades applies
            // before it buys.
            if (Stage.jetLevels[Stage.selectedJet] <= 0) {
                if (Stage.jetPrices[Stage.selectedJet][0] <= Stage.scoreTotal && Stage.jetStarsNeeded[Stage.selectedJet] <= gold) {
                    leftHint = 17;
                    rightHint = 11;
                    return;
                }
                leftHint = 9;
                rightHint = 11;
                return;
            }
            // Row 1 offers an upgrade only below level 3, priced at jetPrices[item][level]. A
            // level 2 item pays price index 2.
            if (Stage.hangarRow != 0) {
                if (Stage.hangarRow == 1 && Stage.jetLevels[Stage.selectedJet] < 3
                        && Stage.scoreTotal >= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]]) {
                    rightHint = 11;
                    leftHint = 16;
                    return;
                }
                leftHint = 9;
                rightHint = 11;
                return;
            }
        }
        // Reached for stage 9, where the item cannot be changed, and for an owned item on row 0.
        leftHint = 15;
        rightHint = 11;
    }

    /**
     * Handles input on the upgrade screen. Its subMode 0 browses the seven items and subMode 1
     * shows the upgrade row of the current item. targetJet is the item being moved to and
     * selectedJet the item shown. slideTicks counts the five-tick slide between them. When the
     * slide ends, selectedJet takes the target. If that item is not owned, the view goes back to
     * browsing.
     */
    static void updateUpgrades() {
        // slideTicks only counts down while a slide is running. Because of the pre-decrement, the
        // switch happens on the tick it reaches 0, not one tick later.
        if (Stage.slideTicks > 0 && --Stage.slideTicks == 0) {
            Stage.selectedJet = Stage.targetJet;
            if (Stage.jetLevels[Stage.selectedJet] <= 0) {
                Stage.hangarRow = 0;
            }
        }
        // Confirm. On stage 9 it launches with fixed stats, on row 0 it launches or buys, and on
        // row 1 it upgrades.
        if (GameCanvas.isHeld(20512L, 20512L)) {
            if (Stage.stageIndex == 9) {
                // Stage 9 always uses item 6's row 2 stats at half strength. (s << 10 << 4) / 16
                // is s × 1024, the 10-bit fixed point that the code elsewhere shifts right by 10,
                // and the / 2 halves it. A stat of 3 becomes 1536.
                PlayerShip.cruiseSpeed = (Stage.jetStats[6][2][0] << 10 << 4) / 16 / 2;
                PlayerShip.maxDrop = (Stage.jetStats[6][2][1] << 10 << 4) / 16 / 2;
                PlayerShip.maxRise = (Stage.jetStats[6][2][2] << 10 << 4) / 16 / 2;
                // Every launch path adds 20 to the dash count taken from the stat table.
                PlayerShip.dashCount = Stage.jetStats[6][2][3] + 20;
                PlayerShip.bonusTier = Stage.jetStats[6][2][4];
                PlayerShip.shieldTimer = Stage.jetStats[6][2][5];
                // Both spawnMap entries are set to 4 for stage 9, in place of the item's direction
                // orders used on other stages.
                Stage.spawnMap[0] = 4;
                Stage.spawnMap[1] = 4;
                GameCanvas.setScreen(80);
                Sound.stopSound(32769);
                GameCanvas.tickFrameTime();
            } else if (Stage.hangarRow == 0 && Stage.jetStarsNeeded[Stage.selectedJet] <= gold) {
                if (Stage.jetLevels[Stage.selectedJet] > 0) {
                    // The stat row is the owned level minus one, floored at 0. Level 1 reads row 0
                    // and level 3 reads row 2. A value of 0 ("not owned") cannot reach this
                    // branch, since jetLevels > 0 was checked.
                    PlayerShip.cruiseSpeed = (Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][0] << 10 << 4) / 16;
                    PlayerShip.maxDrop = (Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][1] << 10 << 4) / 16;
                    PlayerShip.maxRise = (Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][2] << 10 << 4) / 16;
                    // Both ships already created take the new cruise speed in state[3], so a ship
                    // made before this point does not keep an old speed.
                    if (Actor.primaryShip != null) {
                        Actor.primaryShip.state[3] = PlayerShip.cruiseSpeed;
                    }
                    if (Actor.secondaryShip != null) {
                        Actor.secondaryShip.state[3] = PlayerShip.cruiseSpeed;
                    }
                    PlayerShip.dashCount = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][3] + 20;
                    PlayerShip.bonusTier = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][4];
                    PlayerShip.shieldTimer = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][5];
                    // The item's two direction orders go into spawnMap for the level about to
                    // load.
                    Stage.spawnMap[0] = (short) PlayerShip.directionOrder[Stage.selectedJet];
                    Stage.spawnMap[1] = (short) PlayerShip.defaultDirectionOrder[Stage.selectedJet];
                    GameCanvas.setScreen(80);
                    Sound.stopSound(32769);
                    GameCanvas.tickFrameTime();
                } else if (Stage.jetPrices[Stage.selectedJet][0] <= Stage.scoreTotal) {
                    Stage.scoreTotal -= Stage.jetPrices[Stage.selectedJet][0];
                    Stage.jetLevels[Stage.selectedJet] = 1;
                    Sound.queueSound(8206, 1);
                }
            } else if (Stage.hangarRow == 1 && Stage.jetLevels[Stage.selectedJet] > 0 && Stage.jetLevels[Stage.selectedJet] < 3
                    && Stage.scoreTotal >= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]]) {
                Stage.scoreTotal -= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]];
                Stage.jetLevels[Stage.selectedJet]++;
                Sound.queueSound(8216, 1);
            }
        } else if (Stage.hangarRow == 0 && GameCanvas.isSeen(32784L, 32784L) && Stage.stageIndex != 9) {
            // A new slide starts only when none is running, so held keys cannot stack moves. The
            // item index wraps within 0 to 6. slideStep sets the slide direction and speed, 13
            // px per elapsed tick, which paintUpgrades uses.
            if (Stage.slideTicks == 0) {
                if (--Stage.targetJet < 0) {
                    Stage.targetJet = 6;
                }
                Stage.slideStep = 13;
                Stage.slideTicks = 5;
            }
        } else if (Stage.hangarRow == 0 && GameCanvas.isSeen(65600L, 65600L) && Stage.stageIndex != 9) {
            if (Stage.slideTicks == 0) {
                if (++Stage.targetJet >= 7) {
                    Stage.targetJet = 0;
                }
                Stage.slideStep = -13;
                Stage.slideTicks = 5;
            }
        } else if (Stage.jetLevels[Stage.selectedJet] > 0 && Stage.stageIndex != 9) {
            if (Stage.jetLevels[Stage.selectedJet] < 3) {
                if (GameCanvas.isSeen(131076L, 131076L)) {
                    if (--Stage.hangarRow < 0) {
                        Stage.hangarRow = 1;
                    }
                } else if (GameCanvas.isSeen(262400L, 262400L) && ++Stage.hangarRow > 1) {
                    Stage.hangarRow = 0;
                }
            } else {
                Stage.hangarRow = 0;
            }
        }
        // The 8192 mask leaves for screen 60. Both purchase sounds stop, and scrollOffset is set
        // to 0 because that screen's text scrolls through the same field.
        if (GameCanvas.isHeld(8192L, 8192L)) {
            Sound.stopSound(8216);
            Sound.stopSound(8206);
            scrollOffset = 0;
            GameCanvas.setScreen(60);
        }
        // Runs on every tick after the input, so the hints always match the state this call has
        // just changed.
        computeSoftKeys();
    }

    /**
     * Draws five item slots on a diagonal: two before, the current one, and two after. Indices
     * wrap over the seven items. During a slide, every slot moves by (5 - slideTicks) *
     * slideStep. With slideTicks 3 and slideStep 13 the offset is 26 px. An overlay frame 8
     * marks any item whose gold requirement exceeds current gold.
     */
    static void paintUpgrades(Graphics graphics) {
        // The screen is filled, text tileset 1 is selected, and then the screen is filled again in
        // the panel colour before the backdrop frame, sprite 49 frame 0, goes at x screenWidth +
        // 15.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Sound.selectTileset(1);
        graphics.setColor(462609);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.sprites[49].drawFrame(graphics, 0, GameCanvas.screenWidth + 15, 0, 0);
        // Slot offsets default to 0. During a slide both axes shift by the same amount, so the
        // carousel moves along its diagonal.
        int drawX = 0;
        int drawY = 0;
        if (Stage.slideTicks > 0) {
            drawX = drawY = (5 - Stage.slideTicks) * Stage.slideStep;
        }
        // Other stages draw up to five slots of sprite 48. Stage 9 draws only frame 7 in the
        // centre slot.
        if (Stage.stageIndex != 9) {
            // The far-left slot, two items back, is drawn only while the offset is positive, which
            // happens when slideStep is 13 after a step to the previous item. It slides in from
            // off the diagonal.
            if (drawX > 0) {
                GameCanvas.sprites[48].setPalette(1);
                int leftIdx;
                // Wraps selectedJet - 2 into 0 to 6. selectedJet 1 gives -1, mapped to 6. selectedJet
                // 0 gives -2, mapped to 5.
                if (Stage.selectedJet - 2 == -1) {
                    leftIdx = 6;
                } else if (Stage.selectedJet - 2 < -1) {
                    leftIdx = 5;
                } else {
                    leftIdx = Stage.selectedJet - 2;
                }
                // Slots sit 67 px apart in x, from screenWidth - 117 - 134 to screenWidth - 117 +
                // 134, and 67 px apart in y, at 71, 138, 205 and 272. The far-left slot is placed
                // at drawX + 4.
                GameCanvas.sprites[48].drawFrame(graphics, leftIdx, GameCanvas.screenWidth - 132 + 15 - 134 + drawX, drawX + 4, 0);
                // Frame 8 is laid over any item whose star requirement is above current gold. The
                // same test is repeated for each slot.
                if (Stage.jetStarsNeeded[leftIdx] > gold) {
                    GameCanvas.sprites[48].drawFrame(graphics, 8, GameCanvas.screenWidth - 132 + 15 - 134 + drawX, drawX + 4, 0);
                }
            }
            // One item back, wrapping -1 to 6.
            int prevIdx = Stage.selectedJet - 1 >= 0 ? Stage.selectedJet - 1 : 6;
            // Palette 0 highlights a neighbour only on the last slide tick (slideTicks 1), and
            // only if it is the slide target.
            if (Stage.slideTicks > 0 && Stage.slideTicks < 2 && Stage.targetJet == prevIdx) {
                GameCanvas.sprites[48].setPalette(0);
            } else {
                GameCanvas.sprites[48].setPalette(1);
            }
            GameCanvas.sprites[48].drawFrame(graphics, prevIdx, GameCanvas.screenWidth - 132 + 15 - 67 + drawX, drawY + 71, 0);
            if (Stage.jetStarsNeeded[prevIdx] > gold) {
                GameCanvas.sprites[48].drawFrame(graphics, 8, GameCanvas.screenWidth - 132 + 15 - 67 + drawX, drawY + 71, 0);
            }
            if (Stage.slideTicks > 0 && Stage.slideTicks < 2 && Stage.targetJet != Stage.selectedJet) {
                GameCanvas.sprites[48].setPalette(1);
            } else {
                GameCanvas.sprites[48].setPalette(0);
            }
            // The centre slot is the selected item. It uses palette 0 except on the last slide
            // tick when a different target is being moved to.
            GameCanvas.sprites[48].drawFrame(graphics, Stage.selectedJet, GameCanvas.screenWidth - 132 + 15 + drawX, drawY + 138, 0);
            if (Stage.jetStarsNeeded[Stage.selectedJet] > gold) {
                GameCanvas.sprites[48].drawFrame(graphics, 8, GameCanvas.screenWidth - 132 + 15 + drawX, drawY + 138, 0);
            }
            // One item ahead, wrapping 7 to 0.
            int nextIdx = Stage.selectedJet + 1 >= 7 ? 0 : Stage.selectedJet + 1;
            if (Stage.slideTicks > 0 && Stage.slideTicks < 2 && Stage.targetJet == nextIdx) {
                GameCanvas.sprites[48].setPalette(0);
            } else {
                GameCanvas.sprites[48].setPalette(1);
            }
            GameCanvas.sprites[48].drawFrame(graphics, nextIdx, GameCanvas.screenWidth - 132 + 15 + 67 + drawX, drawY + 205, 0);
            if (Stage.jetStarsNeeded[nextIdx] > gold) {
                GameCanvas.sprites[48].drawFrame(graphics, 8, GameCanvas.screenWidth - 132 + 15 + 67 + drawX, drawY + 205, 0);
            }
            // The far-right slot, two items ahead, always uses palette 1.
            GameCanvas.sprites[48].setPalette(1);
            int farIdx;
            // Wraps selectedJet + 2 into 0 to 6. selectedJet 5 gives 7, mapped to 0. selectedJet 6
            // gives 8, mapped to 1.
            if (Stage.selectedJet + 2 == 7) {
                farIdx = 0;
            } else if (Stage.selectedJet + 2 > 7) {
                farIdx = 1;
            } else {
                farIdx = Stage.selectedJet + 2;
            }
            GameCanvas.sprites[48].drawFrame(graphics, farIdx, GameCanvas.screenWidth - 132 + 15 + 134 + drawX, drawY + 272, 0);
            if (Stage.jetStarsNeeded[farIdx] > gold) {
                GameCanvas.sprites[48].drawFrame(graphics, 8, GameCanvas.screenWidth - 132 + 15 + 134 + drawX, drawY + 272, 0);
            }
        } else {
            GameCanvas.sprites[48].setPalette(0);
            GameCanvas.sprites[48].drawFrame(graphics, 7, GameCanvas.screenWidth - 132 + 15 + drawX, drawY + 138, 0);
        }
        // titleX centres frame 36. The item name bar, the stat panel and the arrows are all placed
        // from it.
        int titleX = (GameCanvas.screenWidth - GameCanvas.sprites[50].frameWidth(36)) / 2;
        GameCanvas.sprites[50].drawFrame(graphics, 36, titleX, 12, 0);
        // Frames 6 and 7 flank the name bar only where the item can be changed, that is on every
        // stage but 9.
        if (Stage.stageIndex != 9) {
            GameCanvas.sprites[50].drawFrame(graphics, 39, titleX, 70, 0);
            int nameY = (GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(6)) / 2;
            GameCanvas.sprites[50].drawFrame(graphics, 6, titleX + 2 * GameCanvas.sprites[50].frameWidth(6) - 4, nameY + 70, 0);
            GameCanvas.sprites[50].drawFrame(graphics, 7, titleX + GameCanvas.sprites[50].frameWidth(38) - 2 * GameCanvas.sprites[50].frameWidth(6) + 4, nameY + 70, 0);
        } else {
            GameCanvas.sprites[50].drawFrame(graphics, 39, titleX, 70, 0);
        }
        GameCanvas.sprites[50].drawFrame(graphics, 43, titleX, 70 + GameCanvas.sprites[50].frameHeight(38) + 12, 0);
        // Frame 46 marks a possible purchase: an unowned item on row 0, or an upgradable level on
        // row 1.
        if (Stage.stageIndex != 9
                && (Stage.hangarRow == 0 && Stage.jetLevels[Stage.selectedJet] <= 0 || Stage.hangarRow == 1 && Stage.jetLevels[Stage.selectedJet] < 3)) {
            GameCanvas.sprites[50].drawFrame(graphics, 46, (GameCanvas.screenWidth - GameCanvas.sprites[50].frameWidth(46)) / 2,
                    GameCanvas.screenHeight - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[53].frameHeight(19) - 5, 0);
        }
        // Frames 1 and 0 mark that the row can change. They appear under the same condition that
        // lets updateUpgrades move hangarRow: an owned item below level 3.
        if (Stage.jetLevels[Stage.selectedJet] > 0 && Stage.jetLevels[Stage.selectedJet] < 3 && Stage.stageIndex != 9) {
            GameCanvas.sprites[50].drawFrame(graphics, 1, GameCanvas.sprites[50].frameWidth(41) / 2 + GameCanvas.sprites[50].frameWidth(0), 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + GameCanvas.sprites[50].frameHeight(43) + GameCanvas.sprites[50].frameHeight(0) + 6, 0);
            GameCanvas.sprites[50].drawFrame(graphics, 0, GameCanvas.sprites[50].frameWidth(41) / 2 + GameCanvas.sprites[50].frameWidth(0), 70 - GameCanvas.sprites[50].frameHeight(0) - 6, 0);
        }
        // Four bar values: speed is the sum of stats 0 to 2, then stats 3, 4 and 5 each on their
        // own.
        int speedStat;
        int dashStat;
        short tierStat;
        short shieldStat;
        if (Stage.stageIndex != 9) {
            // Stat row max(level - 1, 0), the row updateUpgrades launches with. An unowned item,
            // level 0, therefore shows row 0, the stats it would have once bought.
            speedStat = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][0]
                    + Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][1]
                    + Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][2];
            dashStat = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][3];
            tierStat = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][4];
            shieldStat = Stage.jetStats[Stage.selectedJet][0 >= Stage.jetLevels[Stage.selectedJet] - 1 ? 0 : Stage.jetLevels[Stage.selectedJet] - 1][5];
        } else {
            // Stage 9 shows the same halved fixed-point stats that updateUpgrades applies.
            speedStat = (Stage.jetStats[6][2][0] << 10 << 4) / 16 / 2 + (Stage.jetStats[6][2][1] << 10 << 4) / 16 / 2 + (Stage.jetStats[6][2][2] << 10 << 4) / 16 / 2;
            dashStat = Stage.jetStats[6][2][3] + 20;
            tierStat = Stage.jetStats[6][2][4];
            shieldStat = Stage.jetStats[6][2][5];
        }
        graphics.setColor(255 << 16 | 0 | 0);
        // Row 0 highlights the name bar with frame 40. For an unowned item it shows text 120 and
        // the star requirement when gold falls short, then text 116 with the base price and text
        // 119.
        if (Stage.hangarRow == 0) {
            Sound.setPalette(0);
            GameCanvas.sprites[50].drawFrame(graphics, 40, titleX, 70, 0);
            if (Stage.jetLevels[Stage.selectedJet] <= 0 && Stage.stageIndex != 9) {
                if (Stage.jetStarsNeeded[Stage.selectedJet] > gold) {
                    Sound.drawText(graphics, Sound.getText(120) + Stage.jetStarsNeeded[Stage.selectedJet], 85, GameCanvas.screenHeight - 3 * Sound.fontSize - 32, 0);
                }
                Sound.drawTextById(graphics, 116, 85, GameCanvas.screenHeight - 3 * Sound.fontSize - 32 + Sound.fontSize + 7, 0);
                Sound.drawText(graphics, " " + Stage.jetPrices[Stage.selectedJet][0] + " " + Sound.getText(119),
                        85 + Sound.measureTextById(116), GameCanvas.screenHeight - 3 * Sound.fontSize - 32 + Sound.fontSize + 7, 0);
            }
        } else {
            Sound.setPalette(0);
            // Row 1 names the next upgrade with text 122 + level - 1, so level 1 shows 122 and
            // level 2 shows 123. The price shown is jetPrices[item][level], the amount
            // updateUpgrades charges.
            if (Stage.hangarRow == 1 && Stage.jetLevels[Stage.selectedJet] < 3) {
                Sound.drawTextById(graphics, 122 + (Stage.jetLevels[Stage.selectedJet] - 1), 85, GameCanvas.screenHeight - 3 * Sound.fontSize - 32, 0);
                Sound.drawTextById(graphics, 116, 85, GameCanvas.screenHeight - 3 * Sound.fontSize - 32 + Sound.fontSize + 7, 0);
                Sound.drawText(graphics,
                        " " + Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]] + " " + Sound.getText(119),
                        85 + Sound.measureTextById(116), GameCanvas.screenHeight - 3 * Sound.fontSize - 32 + Sound.fontSize + 7, 0);
            }
        }
        // The name is drawn in palette 1 while row 0 has focus and in palette 0 on row 1.
        if (Stage.hangarRow == 0) {
            Sound.setPalette(1);
        } else {
            Sound.setPalette(0);
        }
        // Text 108 + item for items 0 to 6. Stage 9 shows text 115 in its place.
        if (Stage.stageIndex != 9) {
            Sound.drawTextById(graphics, 108 + Stage.selectedJet, titleX + GameCanvas.sprites[50].frameWidth(38) / 2,
                    70 + (GameCanvas.sprites[50].frameHeight(38) - Sound.fontSize) / 2, 17);
        } else {
            Sound.drawTextById(graphics, 115, titleX + GameCanvas.sprites[50].frameWidth(38) / 2,
                    70 + (GameCanvas.sprites[50].frameHeight(38) - Sound.fontSize) / 2, 17);
        }
        Sound.setPalette(0);
        // Score, label text 117 followed by the value, at x 30 in the title bar. The star total,
        // text 121 followed by gold, is at x 225.
        Sound.drawTextById(graphics, 117, 30, 12 + (GameCanvas.sprites[50].frameHeight(36) - Sound.fontSize) / 2, 0);
        Sound.drawText(graphics, " " + Stage.scoreTotal, 30 + Sound.measureTextById(117), 12 + (GameCanvas.sprites[50].frameHeight(36) - Sound.fontSize) / 2, 0);
        Sound.drawText(graphics, " " + Sound.getText(121) + ":", 225, 12 + (GameCanvas.sprites[50].frameHeight(36) - Sound.fontSize) / 2, 0);
        Sound.drawText(graphics, "   " + gold, 225 + Sound.measureTextById(121) + Sound.measureString(" "),
                12 + (GameCanvas.sprites[50].frameHeight(36) - Sound.fontSize) / 2, 0);
        graphics.setColor(255);
        // On row 1 the next level's value is drawn first with frame 9, then the current bar with
        // frame 8 over it. The part of the preview that reaches past the current bar shows the
        // gain.
        if (Stage.hangarRow == 1) {
            Sound.setPalette(1);
            // The clip is opened fully before frame 45, because the previous bar left a narrow
            // clip in place.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.sprites[50].drawFrame(graphics, 45, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27, 0);
            GameCanvas.sprites[50].drawFrame(graphics, 44, titleX, 70 + GameCanvas.sprites[50].frameHeight(38) + 12, 0);
            if (Stage.jetLevels[Stage.selectedJet] < 3 && Stage.scoreTotal >= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]]) {
                int nextSpeedStat = Stage.jetStats[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]][0] + Stage.jetStats[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]][1] + Stage.jetStats[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]][2];
                // Bar width is (w + 2w × (stat - min) / range) / 3, with the range floored at 1 so
                // equal bounds cannot divide by zero. The minimum stat gives w / 3 and the maximum
                // gives w. With w 90, min 10, max 30 and stat 20 the width is (90 + 90) / 3 = 60.
                int previewWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (nextSpeedStat - Stage.minSpeedSum) / (1 >= Stage.maxSpeedSum - Stage.minSpeedSum ? 1 : Stage.maxSpeedSum - Stage.minSpeedSum)) / 3;
                // The clip width is the bar length, so frame 9 shows only that far.
                graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27, previewWidth, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].drawFrame(graphics, 9, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27, 0);
            }
        }
        graphics.setColor(255);
        Sound.drawTextById(graphics, 124, 24, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 - Sound.fontSize - 1, 0);
        // The current speed bar, computed the same way from speedStat and drawn by clipping frame
        // 8. Each of the four bars is 37 px below the previous one.
        int speedBarWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (speedStat - Stage.minSpeedSum) / (1 >= Stage.maxSpeedSum - Stage.minSpeedSum ? 1 : Stage.maxSpeedSum - Stage.minSpeedSum)) / 3;
        graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27, speedBarWidth, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].drawFrame(graphics, 8, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27, 0);
        Sound.setPalette(0);
        if (Stage.hangarRow == 1) {
            Sound.setPalette(1);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Second bar, the dash stat, scaled between Stage.minArmour and Stage.maxArmour.
            GameCanvas.sprites[50].drawFrame(graphics, 45, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 37, 0);
            if (Stage.jetLevels[Stage.selectedJet] < 3 && Stage.scoreTotal >= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]]) {
                short nextStat = Stage.jetStats[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]][3];
                int previewWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (nextStat - Stage.minArmour) / (1 >= Stage.maxArmour - Stage.minArmour ? 1 : Stage.maxArmour - Stage.minArmour)) / 3;
                graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 37, previewWidth, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].drawFrame(graphics, 9, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 37, 0);
            }
        }
        graphics.setColor(255);
        Sound.drawTextById(graphics, 125, 24, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 - Sound.fontSize - 1 + 37, 0);
        int dashBarWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (dashStat - Stage.minArmour) / (1 >= Stage.maxArmour - Stage.minArmour ? 1 : Stage.maxArmour - Stage.minArmour)) / 3;
        graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 37, dashBarWidth, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].drawFrame(graphics, 8, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 37, 0);
        Sound.setPalette(0);
        if (Stage.hangarRow == 1) {
            Sound.setPalette(1);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Third bar, the tier stat, scaled between Stage.minFireRate and Stage.maxFireRate.
            GameCanvas.sprites[50].drawFrame(graphics, 45, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 74, 0);
            if (Stage.jetLevels[Stage.selectedJet] < 3 && Stage.scoreTotal >= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]]) {
                short nextStat = Stage.jetStats[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]][4];
                int previewWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (nextStat - Stage.minFireRate) / (1 >= Stage.maxFireRate - Stage.minFireRate ? 1 : Stage.maxFireRate - Stage.minFireRate)) / 3;
                graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 74, previewWidth, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].drawFrame(graphics, 9, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 74, 0);
            }
        }
        graphics.setColor(255);
        Sound.drawTextById(graphics, 126, 24, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 - Sound.fontSize - 1 + 74, 0);
        int tierBarWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (tierStat - Stage.minFireRate) / (1 >= Stage.maxFireRate - Stage.minFireRate ? 1 : Stage.maxFireRate - Stage.minFireRate)) / 3;
        graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 74, tierBarWidth, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].drawFrame(graphics, 8, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 74, 0);
        Sound.setPalette(0);
        if (Stage.hangarRow == 1) {
            Sound.setPalette(1);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Fourth bar, the shield stat, scaled between Stage.minAltFireRate and
            // Stage.maxAltFireRate.
            GameCanvas.sprites[50].drawFrame(graphics, 45, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 111, 0);
            if (Stage.jetLevels[Stage.selectedJet] < 3 && Stage.scoreTotal >= Stage.jetPrices[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]]) {
                short nextStat = Stage.jetStats[Stage.selectedJet][Stage.jetLevels[Stage.selectedJet]][5];
                int previewWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (nextStat - Stage.minAltFireRate) / (1 >= Stage.maxAltFireRate - Stage.minAltFireRate ? 1 : Stage.maxAltFireRate - Stage.minAltFireRate)) / 3;
                graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 111, previewWidth, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].drawFrame(graphics, 9, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 111, 0);
            }
        }
        Sound.drawTextById(graphics, 127, 24, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 - Sound.fontSize - 1 + 111, 0);
        int shieldBarWidth = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (shieldStat - Stage.minAltFireRate) / (1 >= Stage.maxAltFireRate - Stage.minAltFireRate ? 1 : Stage.maxAltFireRate - Stage.minAltFireRate)) / 3;
        graphics.setClip(5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 111, shieldBarWidth, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].drawFrame(graphics, 8, 5, 70 + GameCanvas.sprites[50].frameHeight(38) + 12 + 27 + 111, 0);
        // The clip is opened fully again so that later drawing is not cut to the last bar.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The icons chosen by computeSoftKeys, left hint on side 0 and right hint on side 2.
        paintSoftKey(graphics, 0, leftHint);
        paintSoftKey(graphics, 2, rightHint);
    }

    /**
     * Sets up scrolling for one text at a given box size: its wrapped line count at width goes
     * into itemCount, and maxRows is how many whole font lines fit in height. A 50 px box with a
     * 12 px font gives 4 rows. scrollOffset goes back to 0.
     */
    static void prepareTextScroll(int textId, int width, int height) {
        itemCount = Sound.countLinesById(textId, width);
        maxRows = height / Sound.fontSize;
        scrollOffset = 0;
    }

    /**
     * The intro shows sprite 45 as a Limb at the screen centre, starting from animation 0 with the
     * timer at 595.
     */
    public static void startIntro() {
        (GameCanvas.playerUnit = new Limb(GameCanvas.sprites[45])).setAnimation((short) 0);
        GameCanvas.playerUnit.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
        logoTimer = 595;
        cachedColor = -1;
    }

    /**
     * Takes 10 off the timer per call. From 595 it drops below 0 on the 60th call, which ends the
     * intro.
     */
    public static void updateIntro() {
        boolean logoDone = false;
        if ((logoTimer -= 10) < 0) {
            // The translucent block is released here, so fillTranslucent makes a new one when it
            // is next needed.
            pixelBuffer = null;
            logoTimer = 595;
            cachedColor = -1;
            logoDone = true;
        }
        // Once done, the Limb and sprite 45 are dropped and screen 40 follows.
        if (logoDone) {
            GameCanvas.playerUnit = null;
            GameCanvas.sprites[45] = null;
            GameCanvas.setScreen(40);
        }
    }

    /**
     * White background, the logo, and then a translucent overlay over exactly the logo's frame.
     */
    public static void paintIntro(Graphics graphics) {
        if (GameCanvas.playerUnit != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.playerUnit.paint(graphics);
            // The timer is in two halves of 300. From 595 down to 300 the overlay alpha is timer %
            // 300 and falls to 0, so the logo clears. From 299 down to 0 it is 300 - timer % 300
            // and rises again. Timer 450 gives alpha 150, and so does timer 150.
            boolean fadingIn = (logoTimer / 300 & 1) == 0;
            int alpha = logoTimer % 300;
            if (fadingIn) {
                alpha = 300 - alpha;
            }
            // Alpha is capped at 254 because values up to 300 cannot fit in the top byte, which
            // holds at most 255.
            if (alpha > 254) {
                alpha = 254;
            }
            // The overlay's corner is the Limb position, shifted right by 10 from fixed point,
            // minus frame 0's anchor. Its colour carries alpha in bits 24 to 31, which drawRGB
            // blends because its last argument is true.
            fillTranslucent(graphics, (GameCanvas.playerUnit.x >> 10) - GameCanvas.playerUnit.frameSet.anchorX(0), (GameCanvas.playerUnit.y >> 10) - GameCanvas.playerUnit.frameSet.anchorY(0), GameCanvas.sprites[45].widths[0], GameCanvas.sprites[45].heights[0], alpha << 24 | 0xffffff);
        }
    }

    /**
     * The splash shows sprite 51 as a Limb at the screen centre. The timer is set to 595, which
     * updateSplash then counts up from.
     */
    public static void startSplash() {
        (GameCanvas.targetUnit = new Limb(GameCanvas.sprites[51])).setAnimation((short) 0);
        GameCanvas.targetUnit.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
        logoTimer = 595;
        cachedColor = -1;
    }

    /**
     * Adds dt each call and ends once the timer passes 3000. From 595 that takes more than 2405 in
     * dt. A timer left at 0 by a finished run is moved to 1 without adding dt.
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
        // Drops the Limb and sprite 51 and goes to screen 40.
        if (logoDone) {
            GameCanvas.targetUnit = null;
            GameCanvas.sprites[51] = null;
            GameCanvas.setScreen(40);
        }
    }

    /**
     * Fills the background, then draws the Limb and frame 1 of sprite 51 centred at the top.
     */
    static void paintSplash(Graphics graphics) {
        if (GameCanvas.targetUnit != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The Limb is re-centred on every paint, so it follows the current screenWidth and
            // screenHeight.
            GameCanvas.targetUnit.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            GameCanvas.targetUnit.paint(graphics);
            GameCanvas.sprites[51].drawFrame(graphics, 1, (GameCanvas.screenWidth - GameCanvas.sprites[51].widths[1]) / 2, 0, 0);
        }
    }

    /**
     * Each sprite is loaded in two passes. The "s" archive supplies frame data through load(data,
     * 0), and the "i" archive supplies the images through loadImage(data). Only one archive is
     * open at a time, so all reads from one must finish before it is closed and the other is
     * opened. Every loader below follows this order.
     */
    public static void loadLogo() {
        ResourceLoader.open("s", Sound.spriteChunkStarts);
        byte[] data = ResourceLoader.read(51);
        GameCanvas.sprites[51] = new FrameSet();
        GameCanvas.sprites[51].load(data, 0);
        ResourceLoader.close();
        ResourceLoader.open("i", Sound.spriteImageChunkStarts);
        data = ResourceLoader.read(51);
        GameCanvas.sprites[51].loadImage(data);
        ResourceLoader.close();
        (GameCanvas.focusUnit = new Limb(GameCanvas.sprites[51])).setAnimation((short) 0);
        GameCanvas.focusUnit.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
    }

    public static void updateLogo(long dt) {
        // The Limb is advanced before the timer, once per tick.
        GameCanvas.focusUnit.update();
        boolean logoDone = false;
        if (logoTimer == 0) {
            logoTimer = 1;
        } else {
            // Counts up by dt, as in updateSplash, and ends once the timer passes 3000. loadLogo
            // does not set the timer, so it starts from whatever value was left in it.
            logoTimer = (int) (logoTimer + dt);
        }
        if (logoTimer > 3000) {
            logoTimer = 0;
            logoDone = true;
        }
        if (logoDone) {
            GameCanvas.focusUnit = null;
            GameCanvas.sprites[51] = null;
            // When finished, the logo's sprite is released, menu 2 opens, and sound 32773 is
            // queued with count -1.
            openSubmenu(2);
            Sound.queueSound(32773, -1);
        }
    }

    static void paintLogo(Graphics graphics) {
        if (GameCanvas.focusUnit != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.focusUnit.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            GameCanvas.focusUnit.paint(graphics);
            GameCanvas.sprites[51].drawFrame(graphics, 1, (GameCanvas.screenWidth - GameCanvas.sprites[51].widths[1]) / 2, 0, 0);
        }
        // Text tileset 2 and palette 0 are selected on every paint, even when focusUnit is already
        // null.
        Sound.selectTileset(2);
        Sound.setPalette(0);
    }

    /**
     * Steps soundMode through 0, 1 and 2, wrapping in either direction and passing over 3. Forward
     * from 2 reaches 3, which is rejected, and goes on to 0. Backward from 0 wraps to 3 and goes
     * on to 2.
     */
    private static void cycleOption(boolean dir) {
        boolean valid = false;
        while (!valid) {
            if (dir) {
                soundMode++;
                if (soundMode > 3) {
                    soundMode = 0;
                }
            } else {
                soundMode--;
                if (soundMode < 0) {
                    soundMode = 3;
                }
            }
            valid = true;
            if (soundMode == 3) {
                valid = false;
            }
        }
        // The new mode is applied at once, so its label, flags and sound change on the same key
        // press.
        applyOption();
    }

    /**
     * Sets the mode label, passes the two audio flags to Sound, and may start a sound for the new
     * mode.
     */
    private static void applyOption() {
        if (soundMode == 1) {
            modeLabel = 95;
        } else if (soundMode == 2) {
            modeLabel = 96;
        } else if (soundMode == 3) {
            modeLabel = 97;
        } else {
            modeLabel = 94;
        }
        Sound.setAudioFlagsDefault(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
        // No sound is queued on GameCanvas screens 10 or 90, in the pause menu, or on menu 1 of
        // screen 50. Elsewhere mode 2 queues 8209 once and mode 1 queues 32773 with count -1.
        // Modes 0 and 3 queue nothing.
        if (GameCanvas.currentScreen != 10 && GameCanvas.currentScreen != 90 && !pauseMenuOpen
                && (GameCanvas.currentScreen != 50 || currentScreen != 1)) {
            if (soundMode == 2) {
                Sound.queueSound(8209, 1);
            } else if (soundMode == 1) {
                Sound.queueSound(32773, -1);
            }
        }
    }

    /**
     * Flips vibration. When it is now on, Sound.vibrate gives immediate feedback.
     */
    private static void toggleVibration() {
        Sound.setVibrationEnabled(!Sound.isVibrationEnabled());
        if (Sound.isVibrationEnabled()) {
            Sound.vibrate();
        }
    }

    /**
     * Serialises settings, statistics and progress into one byte array and hands it to
     * Sound.saveData. The field order must match loadGame exactly, since neither side stores tags
     * or a version. Nothing is written unless GameCanvas.saveEnabled is set. When force is
     * true, nothing is written while screen 50 shows menu 1. Any exception is swallowed, so a
     * failed save leaves no trace and the caller carries on.
     */
    public static void saveGame(boolean force) {
        // With force false only saveEnabled is checked. With force true, menu 1 shown on screen 50
        // also blocks the save.
        if (GameCanvas.saveEnabled && (!force || GameCanvas.currentScreen != 50 || currentScreen != 1)) {
            DataOutputStream out = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                out = new DataOutputStream(bos);
                // Layout, in order: three bytes for sound, vibration and language; eleven ints of
                // score and statistics; one byte of bonus tier; seven bytes of items; two ints for
                // highest stage and selected item; three flag bytes; two packed level bytes; and
                // one int of packed stars.
                out.writeByte(soundMode);
                out.writeByte(Sound.isVibrationEnabled() ? 1 : 0);
                // languageId is written as a single byte, so only values in byte range round-trip.
                // -1, the "no language chosen" marker, survives as a signed byte.
                out.writeByte(languageId);
                out.writeInt(Stage.scoreTotal);
                out.writeInt(GameCanvas.totalCannonKills);
                out.writeInt(GameCanvas.totalSmallAndDroneKills);
                out.writeInt(GameCanvas.totalTurretKills);
                out.writeInt(GameCanvas.totalGunKills);
                out.writeInt(GameCanvas.totalBombKills);
                out.writeInt(GameCanvas.totalBossKills);
                out.writeInt(GameCanvas.totalLaserKills);
                out.writeInt(GameCanvas.totalMissileKills);
                out.writeInt(GameCanvas.levelsPlayed);
                out.writeInt(GameCanvas.totalScore);
                out.writeByte(GameCanvas.bonusTier);
                int i;
                // The seven items are always written, so itemsOwned must hold seven entries.
                for (i = 0; i < 7; i++) {
                    out.writeByte(itemsOwned[i]);
                }
                out.writeInt(Stage.highestStage);
                out.writeInt(Stage.selectedJet);
                // Each flag is written as a byte, 1 or 0.
                if (Stage.trainingFinished) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
                if (Stage.campaignFinished) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
                if (Stage.exitRequested) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
                // upgrade levels are packed two bits each, four per byte
                int bit = 0;
                byte packedLevels = 0;
                // Items 0 to 3 fill the first byte at bits 0, 2, 4 and 6. The write inside the
                // loop fires when i is 4, and the byte after the loop holds items 4 to 6. Levels
                // must fit in 2 bits, 0 to 3. Levels 1, 1, 0, 2 pack to 1 + 4 + 128 = 133, stored
                // as the byte -123.
                for (i = 0; i < 7; i++) {
                    if (8 == bit) {
                        bit = 0;
                        out.writeByte(packedLevels);
                        packedLevels = 0;
                    }
                    packedLevels |= (byte) (Stage.jetLevels[i] << bit);
                    bit += 2;
                }
                out.writeByte(packedLevels);
                // Two bits per level, sixteen per int. With ten levels the write inside the loop
                // never fires, so only the int after the loop is written. Star counts must be 0 to
                // 3. Stars 3 and 2 on levels 0 and 1 pack to 3 | 2 << 2 = 11.
                int packedStars = 0;
                for (i = 0; i < 10; i++) {
                    if (i % 16 == 0) {
                        packedStars = 0;
                    }
                    packedStars |= Stage.stageStars[i] << 2 * (i % 16);
                    if (i % 16 == 15) {
                        out.writeInt(packedStars);
                    }
                }
                out.writeInt(packedStars);
                // The filled buffer is handed to Sound.saveData. The stream is closed afterwards
                // in finally, whether or not the write succeeded.
                Sound.saveData(bos);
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
     * Reads the save written by saveGame, field by field in the same order. Missing or empty data
     * falls back to resetGame. saveEnabled is set first, so saving is on whichever way the load
     * goes.
     */
    private static void loadGame() {
        GameCanvas.saveEnabled = true;
        DataInputStream in = null;
        ByteArrayInputStream buf = Sound.loadSaveData();
        try {
            if (buf == null || buf.available() == 0) {
                resetGame();
            } else {
                in = new DataInputStream(buf);
                // The mode is applied as soon as it is read, so the audio flags follow the saved
                // mode before anything else runs.
                soundMode = in.readByte();
                applyOption();
                Sound.setVibrationEnabled(in.readByte() == 1);
                // Read as a signed byte, so a saved -1 comes back as -1 and enterMenu opens the
                // language menu.
                languageId = in.readByte();
                Stage.scoreTotal = in.readInt();
                GameCanvas.totalCannonKills = in.readInt();
                GameCanvas.totalSmallAndDroneKills = in.readInt();
                GameCanvas.totalTurretKills = in.readInt();
                GameCanvas.totalGunKills = in.readInt();
                GameCanvas.totalBombKills = in.readInt();
                GameCanvas.totalBossKills = in.readInt();
                GameCanvas.totalLaserKills = in.readInt();
                GameCanvas.totalMissileKills = in.readInt();
                GameCanvas.levelsPlayed = in.readInt();
                GameCanvas.totalScore = in.readInt();
                GameCanvas.bonusTier = in.readByte();
                // A fresh seven-byte array is filled from the save.
                itemsOwned = new byte[7];
                int i;
                for (i = 0; i < 7; i++) {
                    itemsOwned[i] = in.readByte();
                }
                Stage.highestStage = in.readInt();
                Stage.selectedJet = in.readInt();
                if (in.readByte() == 0) {
                    Stage.trainingFinished = false;
                } else {
                    Stage.trainingFinished = true;
                }
                if (in.readByte() == 0) {
                    Stage.campaignFinished = false;
                } else {
                    Stage.campaignFinished = true;
                }
                if (in.readByte() == 0) {
                    Stage.exitRequested = false;
                } else {
                    Stage.exitRequested = true;
                }
                // bit starts at 8, so the first pass reads a byte at once. That makes two reads
                // for seven items, matching the two bytes saveGame writes. The & 0x3 drops the
                // sign bits that >> carries down from a negative byte.
                int bit = 8;
                byte packedLevels = 0;
                for (i = 0; i < 7; i++) {
                    if (8 == bit) {
                        bit = 0;
                        packedLevels = in.readByte();
                    }
                    Stage.jetLevels[i] = (byte) (packedLevels >> bit & 0x3);
                    bit += 2;
                }
                // Gold is rebuilt as the sum of the saved star counts. Stars of 3, 2 and 1 give 6.
                gold = 0;
                int packedStars = in.readInt();
                for (i = 0; i < 10; i++) {
                    Stage.stageStars[i] = (short) (packedStars >> (i << 1) & 0x3);
                    gold += Stage.stageStars[i];
                }
                // Achievement flags start cleared and are not read from the save.
                // updateAchievements sets them again from the saved counters when it runs.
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
     * Fresh-profile state. Upgrades 0 and 1 start at level 1, which paintUpgrades and updateUpgrades
     * treat as already owned. One extra level is unlocked, and languageId -1 makes enterMenu open
     * the language menu first. This block matches the reset in runCommand for menu 15. Keep the
     * two in step.
     */
    private static void resetGame() {
        soundMode = 0;
        applyOption();
        Sound.setVibrationEnabled(false);
        languageId = -1;
        Stage.scoreTotal = 0;
        gold = 0;
        int i;
        // All items are set to 0 first, then items 0 and 1 to level 1.
        for (i = 0; i < 7; i++) {
            Stage.jetLevels[i] = 0;
        }
        Stage.jetLevels[0] = 1;
        Stage.jetLevels[1] = 1;
        for (i = 0; i < 10; i++) {
            Stage.stageStars[i] = 0;
        }
        GameCanvas.totalCannonKills = 0;
        GameCanvas.totalSmallAndDroneKills = 0;
        GameCanvas.totalTurretKills = 0;
        GameCanvas.totalGunKills = 0;
        GameCanvas.totalBombKills = 0;
        GameCanvas.totalBossKills = 0;
        GameCanvas.totalLaserKills = 0;
        GameCanvas.totalMissileKills = 0;
        GameCanvas.levelsPlayed = 0;
        GameCanvas.totalScore = 0;
        GameCanvas.bonusTier = 0;
        // highestStage 1 opens levels 0 and 1 on the map, while selection and stageIndex start at
        // level 0.
        Stage.highestStage = 1;
        Stage.selectedStage = 0;
        Stage.stageIndex = 0;
        Stage.selectedJet = 0;
        Stage.trainingFinished = false;
        Stage.campaignFinished = false;
        Stage.exitRequested = false;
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
     * Awards input. awardsFocus cycles through three panes (0 to 2). In panes 1 and 2 the left and
     * right keys move a cursor. The 3-wide window scrolls only enough to keep the cursor visible:
     * moving right to index 5 sets the scroll to 5 - 3 + 1 = 3.
     */
    static void updateAwards() {
        // The 1 mask leaves for screen 108 with scrollOffset set to 0 for that screen's text. The
        // 8192 mask leaves for screen 111.
        if (GameCanvas.isHeld(1L, 1L)) {
            GameCanvas.setScreen(108);
            scrollOffset = 0;
        }
        if (GameCanvas.isHeld(8192L, 8192L)) {
            GameCanvas.setScreen(111);
        }
        // The 131076 mask moves focus back a pane, wrapping 0 to 2.
        if (GameCanvas.isSeen(131076L, 131076L)) {
            if (awardsFocus > 0) {
                awardsFocus--;
            } else {
                awardsFocus = 2;
            }
        }
        // The 262400 mask moves focus on a pane, wrapping 2 to 0.
        if (GameCanvas.isSeen(262400L, 262400L)) {
            if (awardsFocus < 2) {
                awardsFocus++;
            } else {
                awardsFocus = 0;
            }
        }
        // The 32784 mask moves the cursor of the focused pane back. If the cursor goes above the
        // window, the window start follows it, so the cursor stays the first visible cell.
        if (GameCanvas.isSeen(32784L, 32784L)) {
            if (awardsFocus == 1) {
                if (rowCursor > 0) {
                    rowCursor--;
                }
                if (rowScroll > rowCursor) {
                    rowScroll = rowCursor;
                }
            }
            // The same for slots, giving pane 2 its own cursor and window.
            if (awardsFocus == 2) {
                if (slotCursor > 0) {
                    slotCursor--;
                }
                if (slotScroll > slotCursor) {
                    slotScroll = slotCursor;
                }
            }
        }
        // The 65600 mask moves the cursor on, clamped at the last cell. When it passes the
        // window's end the start becomes cursor - 2, so the cursor is the last of the three
        // visible cells.
        if (GameCanvas.isSeen(65600L, 65600L)) {
            if (awardsFocus == 1) {
                if (rowCursor < rowCount - 1) {
                    rowCursor++;
                }
                if (rowCursor - 3 + 1 > rowScroll) {
                    rowScroll = rowCursor - 3 + 1;
                }
            }
            if (awardsFocus == 2) {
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
     * The awards page is three translucent panels (the rank header, the level cells and the
     * achievement slots) above a summary frame, with a highlight on the focused panel. The long
     * repeated expression is the spare height divided by 5: screenHeight minus the three panel
     * heights, the summary frame 50 and soft key frame 19. Panels 40, 80 and 100 tall with a 60 px
     * summary and a 20 px soft key on a 320 px screen leave 20 px, so each of the five gaps is 4
     * px.
     */
    static void paintAwards(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintBackground(graphics);
        // The header panel is the height of sprite 56 frame 0 plus 6, starting one gap from the
        // top.
        fillTranslucent(graphics, 0, (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5, GameCanvas.screenWidth, GameCanvas.sprites[56].frameHeight(0) + 6, 1279524792);
        // The level panel follows one panel and one gap later. Its height is two text lines plus
        // frame 6 of sprite 56, plus 10 and 6.
        fillTranslucent(graphics, 0, (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5,
                GameCanvas.screenWidth, 2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6, 1279524792);
        // The slot panel follows, two text lines plus frame 24 of sprite 57, plus 28 and 6.
        fillTranslucent(graphics, 0, (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5,
                GameCanvas.screenWidth, 2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6, 1279524792);
        Sound.setPalette(1);
        int titleRowY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6 - lineHeight) / 2;
        // The rank uses min(gold, 25) / 5, giving text 201 to 206. Gold 12 gives 2, so text 203.
        // The same index picks sprite 56 frames 0 to 5, drawn right-aligned 20 px from the edge.
        Sound.drawText(graphics, Sound.getText(200) + " - " + Sound.getText(201 + (gold <= 25 ? gold : 25) / 5), 20, titleRowY, 0);
        int goldIdx = 0 + (gold <= 25 ? gold : 25) / 5;
        GameCanvas.sprites[56].drawFrame(graphics, goldIdx, GameCanvas.screenWidth - 20 - GameCanvas.sprites[56].frameWidth(goldIdx),
                (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6 - GameCanvas.sprites[56].frameHeight(goldIdx)) / 2, 0);
        // subY centres the block of a title line and a cell row within the level panel's height.
        int subY = (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6 - (lineHeight + GameCanvas.sprites[56].frameHeight(6))) / 2;
        Sound.drawText(graphics, Sound.getText(207), GameCanvas.screenWidth >> 1,
                (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + subY - lineHeight, 1);
        int rowTop = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + lineHeight + subY;
        // Centres three cells, two arrow frames and 40 px of gaps. Each cell step is the cell
        // width plus 10.
        int listX = (GameCanvas.screenWidth - 3 * GameCanvas.sprites[56].frameWidth(6) - 2 * GameCanvas.sprites[50].frameWidth(6) - 40) / 2;
        // The back arrow is hidden on the first cell and the forward arrow on the last, whatever
        // the window position.
        if (rowCursor != 0) {
            GameCanvas.sprites[50].drawFrame(graphics, 6, 22, rowTop, 0);
        }
        int colX = listX + (GameCanvas.sprites[50].frameWidth(6) + 10);
        // Three cells from rowScroll. Cell r shows level r + 1, since level 0 has no cell.
        // rowScroll never exceeds 6, so r + 1 stays within the ten stageStars.
        for (int row = rowScroll; row < rowScroll + 3; row++) {
            // An earned level shows sprite 56 frame r + 6 with its stars. A level with no stars
            // shows sprite 57 frame r + 1.
            if (Stage.stageStars[row + 1] > 0) {
                GameCanvas.sprites[56].drawFrame(graphics, row + 6, colX, rowTop, 0);
                // Stars are spread evenly: gap = (cell width - 3 star widths) / 4. A 60 px cell
                // and 12 px stars give a 6 px gap, with star k at 1 + 6 + 18k.
                int starGap = (GameCanvas.sprites[56].frameWidth(row + 6) - 3 * GameCanvas.sprites[56].frameWidth(15)) / 4;
                int starY = rowTop + (GameCanvas.sprites[56].frameHeight(row + 6) - GameCanvas.sprites[56].frameHeight(15)) / 2;
                for (int star = 0; star < Stage.stageStars[row + 1]; star++) {
                    GameCanvas.sprites[56].drawFrame(graphics, 15, colX + 1 + starGap + (starGap + GameCanvas.sprites[56].frameWidth(15)) * star, starY, 0);
                }
            } else {
                GameCanvas.sprites[57].drawFrame(graphics, row + 1, colX, rowTop, 0);
            }
            // The cursor frame is drawn only while pane 1 has focus, 2 px up and left of the cell.
            if (row == rowCursor && awardsFocus == 1) {
                GameCanvas.sprites[57].drawFrame(graphics, 0, colX - 2, rowTop - 2, 0);
            }
            colX += GameCanvas.sprites[56].frameWidth(6) + 10;
        }
        if (rowCursor != rowCount - 1) {
            GameCanvas.sprites[50].drawFrame(graphics, 7, GameCanvas.screenWidth - 22, rowTop, 0);
        }
        // The slot panel uses the same centring, with sprite 56 frame 18 as the cell width and 28
        // px steps.
        int slotsY = (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6 - (lineHeight + GameCanvas.sprites[56].frameHeight(18))) / 2;
        Sound.drawText(graphics, Sound.getText(208), GameCanvas.screenWidth >> 1,
                (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + slotsY - lineHeight, 1);
        int slotRowY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + lineHeight + slotsY;
        int slotArrowY = slotRowY + (GameCanvas.sprites[56].frameHeight(16) - GameCanvas.sprites[50].frameHeight(6)) / 2;
        int slotListX = (GameCanvas.screenWidth - 3 * GameCanvas.sprites[56].frameWidth(18) - 2 * GameCanvas.sprites[50].frameWidth(6) - 112) / 2;
        if (slotCursor != 0) {
            GameCanvas.sprites[50].drawFrame(graphics, 6, 22, slotArrowY, 0);
        }
        int slotX = slotListX + (GameCanvas.sprites[50].frameWidth(6) + 28);
        for (int slot = slotScroll; slot < slotScroll + 3; slot++) {
            // An earned slot shows sprite 56 frame slot + 16, otherwise sprite 57 frame slot + 10.
            // The focus overlay is sprite 57 frame slot + 24, drawn only while pane 2 has focus.
            if (slotFlags[slot] > 0) {
                GameCanvas.sprites[56].drawFrame(graphics, slot + 16, slotX, slotRowY, 0);
            } else {
                GameCanvas.sprites[57].drawFrame(graphics, slot + 10, slotX, slotRowY, 0);
            }
            if (slot == slotCursor && awardsFocus == 2) {
                GameCanvas.sprites[57].drawFrame(graphics, slot + 24, slotX, slotRowY, 0);
            }
            slotX += GameCanvas.sprites[56].frameWidth(18) + 28;
        }
        if (slotCursor != slotCount - 1) {
            GameCanvas.sprites[50].drawFrame(graphics, 7, GameCanvas.screenWidth - 22, slotArrowY, 0);
        }
        // The summary frame sits after the slot panel and a fifth gap.
        int sumX = (GameCanvas.screenWidth - GameCanvas.sprites[50].frameWidth(50)) / 2;
        int sumY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                + (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5;
        GameCanvas.sprites[50].drawFrame(graphics, 50, sumX, sumY, 0);
        Sound.setPalette(0);
        // The summary text follows focus: slot description 215 + slotCursor for pane 2, level text
        // 230 + rowCursor for pane 1, and a rank message for pane 0.
        if (awardsFocus == 2) {
            Sound.drawTextBlock(graphics, 215 + slotCursor, sumX + 20, sumY + 6, GameCanvas.screenWidth - 2 * (sumX + 20), 4 * Sound.fontSize, 0, 0);
        } else if (awardsFocus == 1) {
            Sound.drawTextBlock(graphics, 230 + rowCursor, sumX + 20, sumY + 6, GameCanvas.screenWidth - 2 * (sumX + 20), 4 * Sound.fontSize, 0, 0);
        } else {
            short[] warning;
            // At 25 or more gold the top rank message 211 is shown. Below that, text 212 is
            // followed by the stars still needed for the next rank, 5 - gold % 5, then text 121.
            // Gold 12 needs 3.
            if (gold >= 25) {
                warning = Sound.encodeText(Sound.getText(211));
            } else {
                int gap = 5 - gold % 5;
                warning = Sound.encodeText(Sound.getText(212) + " " + gap + "" + Sound.getText(121));
            }
            Sound.drawWrappedText(graphics, warning, sumX + 20, sumY + 6, GameCanvas.screenWidth - 2 * (sumX + 20), 4 * Sound.fontSize, 0);
        }
        // Two 2 px lines frame the focused panel, the top one 2 px above it and the bottom one at
        // its lower edge.
        int lineTopY = 0;
        int lineBottomY = 0;
        switch (awardsFocus) {
            case 0:
                lineTopY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5 - 2;
                lineBottomY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (GameCanvas.sprites[56].frameHeight(0) + 6);
                break;
            case 1:
                lineTopY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5 - 2;
                lineBottomY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6);
                break;
            case 2:
                lineTopY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5 - 2;
                lineBottomY = (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (GameCanvas.sprites[56].frameHeight(0) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) + (GameCanvas.screenHeight - (2 * lineHeight + 1 * (GameCanvas.sprites[56].frameHeight(6) + 10) + 6) - (GameCanvas.sprites[56].frameHeight(0) + 6) - (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6) - GameCanvas.sprites[50].frameHeight(50) - GameCanvas.sprites[53].frameHeight(19)) / 5
                        + (2 * lineHeight + 1 * (GameCanvas.sprites[57].frameHeight(24) + 28) + 6);
                break;
            default:
                break;
        }
        graphics.setColor(3866549);
        graphics.fillRect(0, lineTopY, GameCanvas.screenWidth, 2);
        graphics.fillRect(0, lineBottomY, GameCanvas.screenWidth, 2);
        Sound.setPalette(1);
        // Footer text 297, centred 4/3 of a line above the bottom.
        Sound.drawText(graphics, Sound.getText(297), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 4 * lineHeight / 3, 1);
        paintSoftKey(graphics, 2, 11);
    }

    /**
     * Sets slotFlags from the running totals and never clears one. The thresholds are 200 kills
     * for slots 0 to 2, with slot 1 adding two counters; 100 for slots 3 to 6; bonusTier 5 for
     * slot 7; levels 4 and 7 reached for slots 9 and 10; a 250000 score for slot 12; and
     * highestStage 9 with the campaign finished for slots 11 and 13.
     */
    static void updateAchievements() {
        int i;
        if (GameCanvas.totalCannonKills >= 200) {
            slotFlags[0] = 1;
        }
        if (GameCanvas.totalSmallAndDroneKills + GameCanvas.totalTurretKills >= 200) {
            slotFlags[1] = 1;
        }
        if (GameCanvas.totalGunKills >= 200) {
            slotFlags[2] = 1;
        }
        if (GameCanvas.totalBossKills >= 100) {
            slotFlags[3] = 1;
        }
        if (GameCanvas.totalLaserKills >= 100) {
            slotFlags[4] = 1;
        }
        if (GameCanvas.totalMissileKills >= 100) {
            slotFlags[5] = 1;
        }
        if (GameCanvas.totalBombKills >= 100) {
            slotFlags[6] = 1;
        }
        if (GameCanvas.bonusTier >= 5) {
            slotFlags[7] = 1;
        }
        // Slot 8 needs the campaign finished and every one of the seven itemsOwned entries
        // nonzero. One zero entry breaks the loop and blocks it.
        boolean collected = true;
        if (Stage.campaignFinished) {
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
        if (Stage.highestStage >= 4) {
            slotFlags[9] = 1;
        }
        if (Stage.highestStage >= 7) {
            slotFlags[10] = 1;
        }
        if (Stage.highestStage >= 9 && Stage.campaignFinished) {
            slotFlags[11] = 1;
        }
        if (GameCanvas.totalScore >= 250000) {
            slotFlags[12] = 1;
        }
        if (Stage.highestStage >= 9 && Stage.campaignFinished) {
            slotFlags[13] = 1;
        }
    }

    /**
     * Marks as new the achievements whose conditions hold but whose slotFlags entry is still 0. It
     * must run before updateAchievements, because once that sets the flags every held condition
     * reads as already earned and nothing is reported.
     */
    static void computeAchievements() {
        int i;
        // Allocated on first use. Every entry is then cleared, so flags from an earlier call never
        // carry over.
        if (newAwardFlags == null) {
            newAwardFlags = new byte[slotCount];
        }
        for (i = 0; i < slotCount; i++) {
            newAwardFlags[i] = 0;
        }
        if (GameCanvas.totalCannonKills >= 200 && slotFlags[0] == 0) {
            newAwardFlags[0] = 1;
        }
        if (GameCanvas.totalSmallAndDroneKills + GameCanvas.totalTurretKills >= 200 && slotFlags[1] == 0) {
            newAwardFlags[1] = 1;
        }
        if (GameCanvas.totalGunKills >= 200 && slotFlags[2] == 0) {
            newAwardFlags[2] = 1;
        }
        if (GameCanvas.totalBossKills >= 100 && slotFlags[3] == 0) {
            newAwardFlags[3] = 1;
        }
        if (GameCanvas.totalLaserKills >= 100 && slotFlags[4] == 0) {
            newAwardFlags[4] = 1;
        }
        if (GameCanvas.totalMissileKills >= 100 && slotFlags[5] == 0) {
            newAwardFlags[5] = 1;
        }
        if (GameCanvas.totalBombKills >= 100 && slotFlags[6] == 0) {
            newAwardFlags[6] = 1;
        }
        if (GameCanvas.bonusTier >= 5 && slotFlags[7] == 0) {
            newAwardFlags[7] = 1;
        }
        boolean collected = true;
        // The slotFlags[8] test is in the outer condition, so an earned slot 8 skips the item
        // scan.
        if (Stage.campaignFinished && slotFlags[8] == 0) {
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
            newAwardFlags[8] = 1;
        }
        if (Stage.highestStage >= 4 && slotFlags[9] == 0) {
            newAwardFlags[9] = 1;
        }
        if (Stage.highestStage >= 7 && slotFlags[10] == 0) {
            newAwardFlags[10] = 1;
        }
        if (Stage.highestStage >= 9 && Stage.campaignFinished && slotFlags[11] == 0) {
            newAwardFlags[11] = 1;
        }
        if (GameCanvas.totalScore >= 250000 && slotFlags[12] == 0) {
            newAwardFlags[12] = 1;
        }
    }

    /**
     * Scrolls the statistics list and leaves for screen 52 on the 8192 mask.
     */
    static void updateScroll() {
        if (GameCanvas.isHeld(8192L, 8192L)) {
            GameCanvas.setScreen(52);
        }
        // Tileset 1 is selected first so that fontSize matches the font paintList draws with.
        Sound.selectTileset(1);
        if (GameCanvas.isSeen(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        if (GameCanvas.isSeen(262400L, 262400L)) {
            // The list has 12 rows. With a 100 px panel and a 12 px font, 8 lines fit and the
            // offset stops at 4. If all 12 fit, the bound is 0 or less, so the list never scrolls.
            int visibleLines = (GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2]) / Sound.fontSize;
            if (scrollOffset < 12 - visibleLines) {
                scrollOffset++;
            }
        }
    }

    /**
     * Draws the statistics page: a title, a framed panel, and twelve rows of label and value. Rows
     * 4 and 9 have no entry and stay blank as spacers.
     */
    static void paintList(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintBackground(graphics);
        GameCanvas.sprites[50].drawFrame(graphics, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 10, 0);
        Sound.selectTileset(1);
        Sound.setPalette(1);
        Sound.drawText(graphics, Sound.getText(296), GameCanvas.screenWidth >> 1, 10 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 1);
        int panelX = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 - 20;
        int panelY = 20 + GameCanvas.sprites[50].heights[36];
        int panelW = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) + 40;
        int panelH = GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2];
        drawFrame(graphics, panelX, panelY, panelW, panelH);
        Sound.selectTileset(1);
        Sound.setPalette(1);
        int nameX = panelX + 2;
        // Values are drawn from the panel's right edge minus 4 px and the width of seven zeros, so
        // every value starts at the same x with seven digits of room.
        int valueRight = panelX + panelW - 4 - Sound.measureWidth(Sound.encodeText("0000000"));
        // When all twelve rows fit, listY centres them in the panel.
        int listY = (panelH - 12 * Sound.fontSize) / 2;
        int visible = 12;
        // When they do not, the list starts at the panel top, shows as many lines as updateScroll
        // allows for, and the value column moves left by the arrow frame's width.
        if (12 * Sound.fontSize > panelH) {
            listY = 0;
            visible = (GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2]) / Sound.fontSize;
            valueRight -= GameCanvas.sprites[50].widths[0];
        }
        // Each row is drawn only when its index lies in scrollOffset to scrollOffset + visible -
        // 1, at position index - scrollOffset. With offset 2 and 8 visible, rows 2 to 9 fill
        // positions 0 to 7.
        if (scrollOffset <= 0 && scrollOffset + visible > 0) {
            int rowIdx = 0 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(292), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 0 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalCannonKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 1 && scrollOffset + visible > 1) {
            int rowIdx = 1 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(283), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 1 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalSmallAndDroneKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 2 && scrollOffset + visible > 2) {
            int rowIdx = 2 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(284), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 2 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalTurretKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 3 && scrollOffset + visible > 3) {
            int rowIdx = 3 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(285), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 3 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalGunKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 5 && scrollOffset + visible > 5) {
            int rowIdx = 5 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(286), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 5 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalBossKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 6 && scrollOffset + visible > 6) {
            int rowIdx = 6 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(288), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 6 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalLaserKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 7 && scrollOffset + visible > 7) {
            int rowIdx = 7 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(287), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 7 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalMissileKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 8 && scrollOffset + visible > 8) {
            int rowIdx = 8 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(289), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 8 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalBombKills, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 10 && scrollOffset + visible > 10) {
            int rowIdx = 10 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(294), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 10 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.levelsPlayed, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        if (scrollOffset <= 11 && scrollOffset + visible > 11) {
            int rowIdx = 11 - scrollOffset;
            Sound.drawText(graphics, Sound.getText(293), nameX, rowIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
            int valueIdx = 11 - scrollOffset;
            Sound.drawText(graphics, "" + GameCanvas.totalScore, valueRight, valueIdx * Sound.fontSize + (20 + GameCanvas.sprites[50].heights[36]) + listY, 0);
        }
        paintSoftKey(graphics, 2, 11);
        // Arrows show only when the list does not fit. Frame 0 appears when the offset is above 0,
        // and frame 1 while rows remain below.
        if (12 * Sound.fontSize > panelH) {
            if (scrollOffset > 0) {
                GameCanvas.sprites[50].drawFrame(graphics, 0, panelX + panelW - 11, panelY + 3, 0);
            }
            if (scrollOffset + visible < 12) {
                GameCanvas.sprites[50].drawFrame(graphics, 1, panelX + panelW - 11, panelY + panelH - 3, 0);
            }
        }
    }

    /**
     * A first start (languageId -1) opens the language menu. Otherwise it goes to menu 1 with the
     * cursor on entry 2.
     */
    static void enterMenu() {
        if (languageId == -1) {
            openSubmenu(0);
        } else {
            switchScreen(1, 2, true);
        }
        // The save runs whichever menu opened, with force false, so the menu check in saveGame
        // does not apply.
        saveGame(false);
        GameCanvas.instance.repaint();
    }

    /**
     * Resets the menu state. No menu is open, the histories are empty (-1) and the line table is
     * allocated. rowSpacing is read from sprite 53, so this must run after that sprite is loaded,
     * which is why it is boot phase 9 after phase 7.
     */
    private static void initLists() {
        currentScreen = -1;
        scriptIndex = -1;
        rowData = new int[105][2];
        singleItem = new int[1];
        entryHistory = new int[4];
        menuHistory = new int[4];
        for (int i = 0; i < 4; i++) {
            entryHistory[i] = -1;
            menuHistory[i] = -1;
        }
        rowSpacing = 0;
        rowSpacing = rowHeight();
    }

    /**
     * Handles one key per tick in order: the entry moves, option changes, soft keys and confirm.
     * It then applies the same up and down masks to scrollOffset for text pages.
     */
    static void updateSelection() {
        if (GameCanvas.isSeen(131076L, 131076L)) {
            // On list menus the selection moves back, wrapping from index 2 to the last entry, and
            // the do loop passes over hidden entries. With entries 2 to 5 and 4 hidden, moving
            // back from 5 lands on 3.
            if (screenType(currentScreen) == 0) {
                do {
                    scriptIndex--;
                    if (scriptIndex < 2) {
                        scriptIndex = currentScript[0] - 2;
                    }
                } while ((currentScript[scriptIndex] & 0x1000) != 0);
                // The new selection's label width is measured after each move.
                measureLabel();
            }
        } else if (GameCanvas.isSeen(262400L, 262400L)) {
            // Moving on wraps from the last entry to 2, passing hidden entries the same way.
            if (screenType(currentScreen) == 0) {
                do {
                    scriptIndex++;
                    if (scriptIndex > currentScript[0] - 2) {
                        scriptIndex = 2;
                    }
                } while ((currentScript[scriptIndex] & 0x1000) != 0);
                measureLabel();
            }
        } else if (GameCanvas.isSeen(32784L, 32784L)) {
            switch (currentScreen) {
                case 1:
                case 3:
                case 9:
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 5) {
                        cycleOption(false);
                    }
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 6) {
                        toggleVibration();
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isSeen(65600L, 65600L)) {
            switch (currentScreen) {
                case 1:
                case 3:
                case 9:
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 5) {
                        cycleOption(true);
                    }
                    if (MenuData.scriptOps[currentScreen][scriptIndex] == 6) {
                        toggleVibration();
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isHeld(4096L, 4096L)) {
            if ((MenuData.scripts[currentScreen][scriptIndex] & 0x800) == 0) {
                runCommand(MenuData.scriptOps[currentScreen][MenuData.scripts[currentScreen][0] - 1]);
            }
        } else if (GameCanvas.isHeld(8192L, 8192L)) {
            runCommand(MenuData.scriptOps[currentScreen][MenuData.scripts[currentScreen][0]]);
        } else if (GameCanvas.isHeld(20512L, 20512L) && (MenuData.scripts[currentScreen][scriptIndex] & 0x800) == 0) {
            runCommand(MenuData.scriptOps[currentScreen][MenuData.scripts[currentScreen][0] - 1]);
        }
        // scrollOffset moves too, bounded by itemCount - maxRows. On list menus it is left over
        // from the last text page, since nothing there reads it.
        if (GameCanvas.isSeen(131076L, 131076L)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (GameCanvas.isSeen(262400L, 262400L)) {
            if (scrollOffset < itemCount - maxRows) {
                scrollOffset++;
            }
        }
    }

    /**
     * Dispatches a menu op. The loop lets one op hand over to another: a continue re-runs the
     * switch with the new cmd. Op 1 outside menu 1 becomes the selected entry's op, and the reset
     * on menu 15 ends in op 2, going back.
     */
    private static void runCommand(int cmd) {
        while (true) {
            switch (cmd) {
                case 0:
                    return;
                case 1:
                    // Op 1 on menu 1 saves and goes to screen 20. Elsewhere it runs the op stored
                    // for the selected entry.
                    switch (currentScreen) {
                        case 1:
                            saveGame(false);
                            GameCanvas.setScreen(20);
                            return;
                        default:
                            cmd = MenuData.scriptOps[currentScreen][scriptIndex];
                            continue;
                    }
                case 2:
                    // The menu is popped first. switchScreen pushes the screen before the
                    // index, so popping in this order gives the matching pair.
                    int previousMenu = popHistory(menuHistory);
                    switchScreen(previousMenu, popHistory(entryHistory), false);
                    return;
                // Op 3 depends on the menu: menu 7 saves and goes to 120, menu 8 goes to 100, menu
                // 10 goes to 85, menu 15 resets progress, and menu 18 stops the music and goes to
                // 85. Other menus ignore it.
                case 3:
                    switch (currentScreen) {
                        case 7:
                            saveGame(false);
                            GameCanvas.setScreen(120);
                            return;
                        case 8:
                            GameCanvas.setScreen(100);
                            return;
                        case 10:
                            PlayerShip.stateSaved = false;
                            // Stage 9 gets item 6's halved row 2 speeds again, the same values
                            // updateUpgrades applies when launching stage 9.
                            if (9 == Stage.stageIndex) {
                                PlayerShip.cruiseSpeed = (Stage.jetStats[6][2][0] << 10 << 4) / 16 / 2;
                                PlayerShip.maxDrop = (Stage.jetStats[6][2][1] << 10 << 4) / 16 / 2;
                                PlayerShip.maxRise = (Stage.jetStats[6][2][2] << 10 << 4) / 16 / 2;
                            }
                            Stage.gameMode = Stage.modeCopy;
                            GameCanvas.setScreen(85);
                            return;
                        // Wipes progress the way resetGame does, but keeps the sound mode,
                        // vibration and language. It then saves the empty profile and goes back.
                        case 15:
                            Stage.scoreTotal = 0;
                            gold = 0;
                            int i;
                            for (i = 0; i < 7; i++) {
                                Stage.jetLevels[i] = 0;
                            }
                            Stage.jetLevels[0] = 1;
                            Stage.jetLevels[1] = 1;
                            for (i = 0; i < 10; i++) {
                                Stage.stageStars[i] = 0;
                            }
                            GameCanvas.totalCannonKills = 0;
                            GameCanvas.totalSmallAndDroneKills = 0;
                            GameCanvas.totalTurretKills = 0;
                            GameCanvas.totalGunKills = 0;
                            GameCanvas.totalBombKills = 0;
                            GameCanvas.totalBossKills = 0;
                            GameCanvas.totalLaserKills = 0;
                            GameCanvas.totalMissileKills = 0;
                            GameCanvas.levelsPlayed = 0;
                            GameCanvas.totalScore = 0;
                            GameCanvas.bonusTier = 0;
                            Stage.highestStage = 1;
                            Stage.selectedStage = 0;
                            Stage.stageIndex = 0;
                            Stage.selectedJet = 0;
                            slotFlags = new byte[slotCount];
                            for (i = 0; i < slotCount; i++) {
                                slotFlags[i] = 0;
                            }
                            itemsOwned = new byte[7];
                            for (i = 0; i < 7; i++) {
                                itemsOwned[i] = 0;
                            }
                            Stage.trainingFinished = false;
                            Stage.campaignFinished = false;
                            Stage.exitRequested = false;
                            saveGame(false);
                            cmd = 2;
                            continue;
                        case 18:
                            Stage.stopMusicAndEffect();
                            GameCanvas.setScreen(85);
                            return;
                        default:
                            return;
                    }
                // Op 4 on menu 18 stops the music and goes to screen 100. On any other menu it
                // acts as op 2, going back.
                case 4:
                    switch (currentScreen) {
                        case 18:
                            Stage.stopMusicAndEffect();
                            GameCanvas.setScreen(100);
                            return;
                        default:
                            cmd = 2;
                            continue;
                    }
                case 5:
                    cycleOption(true);
                    return;
                case 6:
                    toggleVibration();
                    return;
                case 7:
                    openSubmenu(3);
                    return;
                case 8:
                    openSubmenu(4);
                    return;
                // Ops 7, 8, 9, 18, 19, 20, 25 and 26 open submenus, which keep the current menu in
                // history.
                case 9:
                    openSubmenu(5);
                    return;
                // Ops 10, 14, 17 and 23 open menus 7, 8, 10 and 15 with the cursor on entry 3.
                case 10:
                    switchScreen(7, 3, true);
                    return;
                // Stops sounds, then queues the info link through Sound.
                case 11:
                    Sound.stopPlayingSounds();
                    Sound.queueInfoUrl();
                    return;
                case 12:
                    // Opens the language menu on the current language, whose entry is languageId +
                    // 2. Language 0 is entry 2.
                    switchScreen(0, languageId + 2, true);
                    return;
                case 13: {
                    // The selected entry gives the language: entry 2 is language 0. The text
                    // chunks are unloaded and reloaded from that language's bank before anything
                    // is drawn in it.
                    int language = scriptIndex - 2;
                    languageId = language;
                    Sound.unloadChunks();
                    Sound.setChunkBank(Sound.getIndexedValue(language));
                    Sound.loadChunk();
                    // With history, the menu it came from opens again. On a first start there is
                    // none, so menu 1 opens on entry 2. Either way the choice is saved and the
                    // screen repainted.
                    if (menuHistory[0] != -1) {
                        runCommand(2);
                    } else {
                        switchScreen(1, 2, true);
                    }
                    saveGame(false);
                    GameCanvas.instance.repaint();
                    return;
                }
                case 14:
                    switchScreen(8, 3, true);
                    return;
                case 15:
                    Sound.stopSound(32773);
                    GameCanvas.setScreen(55);
                    return;
                // Op 16 goes to screen 90, sets the audio flags from soundMode with a false third
                // argument, starts the stage music and clears any beam state before the frame time
                // is taken.
                case 16:
                    GameCanvas.setScreen(90);
                    Sound.setAudioFlags(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3, false);
                    Stage.playStageMusic();
                    if (PlayerShip.beamState != 0) {
                        PlayerShip.beamState = 0;
                    }
                    GameCanvas.tickFrameTime();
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
                    GameCanvas.setScreen(51);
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

    /**
     * Switches the text language exactly as op 13 does, with no menu change and no save.
     */
    public static void setLanguage(int language) {
        languageId = language;
        Sound.unloadChunks();
        Sound.setChunkBank(Sound.getIndexedValue(language));
        Sound.loadChunk();
    }

    /**
     * Measures the selected label. Entries 36 and 37 add the width of ": " and their value (the
     * sound mode name, or 93 or 94 for vibration) to the label width.
     */
    private static void measureLabel() {
        int label = currentScript[scriptIndex] & 0x7ff;
        if (label == 36) {
            labelWidth = Sound.measureTextById(modeLabel) + Sound.measureWidth(Sound.encodeText(": "));
        } else if (label == 37) {
            labelWidth = Sound.measureTextById(Sound.isVibrationEnabled() ? 93 : 94) + Sound.measureWidth(Sound.encodeText(": "));
        } else {
            labelWidth = 0;
        }
        // The language menu ignores the label text and measures the language name from
        // Sound.textTable at scriptIndex - 2.
        if (currentScreen == 0) {
            labelWidth = Sound.measureWidth(Sound.textTable[Sound.getIndexedValue(scriptIndex - 2)]);
            return;
        }
        labelWidth += Sound.measureTextById(label);
    }

    /**
     * List menus are asked to start on entry 1 and text pages on entry 0. switchScreen raises
     * either to the first selectable entry when there is one.
     */
    static void openSubmenu(int sub) {
        int target = sub;
        if (screenType(sub) == 0) {
            switchScreen(target, 1, true);
            return;
        }
        switchScreen(target, 0, true);
    }

    /**
     * Both arguments are ignored. It always opens menu 2 on entry 4, keeping the current menu in
     * history.
     */
    static void openDefault(int ignoredScreen, int ignoredEntry) {
        switchScreen(2, 4, true);
    }

    /**
     * Opens menu target. It first runs any per-menu setup, then pushes the old menu and cursor
     * when remember is set, takes the new script row, and counts and pages its entries. It then
     * lays out text for text pages and shows screen 50. Every call clears pauseMenuOpen, and only
     * menu 9 sets it again.
     */
    private static void switchScreen(int target, int entry, boolean remember) {
        pauseMenuOpen = false;
        switch (screenType(target)) {
            case 0:
                switch (target) {
                    case 0:
                        // the language menu is built on first use
                        if (MenuData.scripts[0][0] - 3 <= 0) {
                            // The row is built for languageCount + 3 elements. With 3 languages
                            // [0] is 6, entries 2 to 4 are the languages with text 103 and op 13,
                            // index 5 is the left key (text 19, op 13) and index 6 is the right
                            // key.
                            int languageCount = Sound.indexedCount;
                            MenuData.scripts[0][0] = languageCount + 1 + 2;
                            MenuData.scriptOps[0][0] = (byte) (languageCount + 1 + 2);
                            MenuData.scripts[0][1] = 103;
                            MenuData.scriptOps[0][1] = 0;
                            MenuData.scripts[0][MenuData.scripts[0][0] - 1] = 19;
                            MenuData.scriptOps[0][MenuData.scripts[0][0] - 1] = 13;
                            for (int i = 0; i < languageCount; i++) {
                                MenuData.scripts[0][i + 2] = 103;
                                MenuData.scriptOps[0][i + 2] = 13;
                            }
                        }
                        // The right key is set on every visit. With no history (first start) it is
                        // text 9 with op 0, doing nothing. Otherwise it is text 11 with op 2,
                        // going back.
                        MenuData.scriptOps[0][MenuData.scripts[0][0]] = (byte) (menuHistory[0] == -1 ? 0 : 2);
                        MenuData.scripts[0][MenuData.scripts[0][0]] = menuHistory[0] == -1 ? 9 : 11;
                        break;
                    // Shows or hides the entry with text 306 depending on Sound.isInfoUrlAvailable().
                    case 2: {
                        int slot = -1;
                        for (int i = 2; i < MenuData.scripts[2][0] - 2; i++) {
                            if ((MenuData.scripts[2][i] & 0x7ff) == 306) {
                                slot = i;
                                break;
                            }
                        }
                        if (Sound.isInfoUrlAvailable() && slot >= 0) {
                            // Bit 0x1000 hides an entry, so clearing it shows the entry and
                            // setting it hides it. The counts below then include or skip it.
                            MenuData.scripts[2][slot] &= ~0x1000;
                        } else {
                            MenuData.scripts[2][slot] |= 0x1000;
                        }
                        break;
                    }
                    case 9:
                        pauseMenuOpen = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                Sound.selectTileset(2);
                maxRows = (GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2] - 12) / Sound.fontSize;
                setListSingle(currentScript[1], GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20));
                break;
            default:
                break;
        }
        // The old menu is pushed before currentScreen is replaced, and the old cursor before
        // scriptIndex is replaced. Both stacks therefore hold the pair for the same menu at the
        // same depth.
        if (remember) {
            pushHistory(currentScreen, menuHistory);
        }
        currentScreen = target;
        if (remember) {
            pushHistory(scriptIndex, entryHistory);
        }
        scriptIndex = entry;
        currentScript = MenuData.scripts[currentScreen];
        selectableCount = 0;
        firstSelectable = -1;
        // Counts the entries from 2 to [0] - 2 that lack the hide bit and records the first of
        // them.
        for (int i = 2; i <= currentScript[0] - 2; i++) {
            if ((currentScript[i] & 0x1000) == 0) {
                if (firstSelectable == -1) {
                    firstSelectable = i;
                }
                selectableCount++;
            }
        }
        // Rows on a page are listHeight / (rowSpacing + 10), at least 1. A 200 px list with 30 px
        // rows gives 5.
        pageSize = listHeight() / (rowSpacing + 10);
        // A start entry below the first selectable one, such as 0 or 1 from openSubmenu, is raised
        // to it. A value above it is kept as given.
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
                measureLabel();
                break;
            // Text pages anchor text with 4 and fill the line table: menu 19 with the credits,
            // other text pages with the text in element 2 of their script.
            case 1:
                textAnchor = 4;
                if (currentScreen == 19) {
                    setListItems(creditCount, creditTextIds, GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20));
                } else {
                    setListSingle(currentScript[2], GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20));
                }
                // If the text does not fit, it is wrapped again narrower by the arrow frame's
                // width. That can add lines, and it keeps arrows and text apart.
                if (visibleCount < itemCount) {
                    if (currentScreen == 19) {
                        setListItems(creditCount, creditTextIds, GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) - GameCanvas.sprites[50].widths[0]);
                        break;
                    }
                    setListSingle(currentScript[2], GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) - GameCanvas.sprites[50].widths[0]);
                }
                break;
            default:
                break;
        }
        GameCanvas.setScreen(50);
    }

    /**
     * Menus 5, 11, 12, 16, 17 and 19 are text pages (type 1), menu 14 is type 4, and every other
     * menu is a list of entries (type 0).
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
     * Shifts the stack down one and puts item on top. The oldest of four values drops off the end:
     * [a, b, c, d] becomes [item, a, b, c].
     */
    private static void pushHistory(int item, int[] stack) {
        for (int i = 3; i > 0; i--) {
            stack[i] = stack[i - 1];
        }
        stack[0] = item;
    }

    /**
     * Takes the top and shifts the rest up. The last slot keeps its value, so [a, b, c, d] becomes
     * [b, c, d, d]. An empty top, -1, yields 2, which is used as menu 2 for the menu stack and as
     * entry 2 for the cursor stack.
     */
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

    /**
     * Height left for menu rows: the screen minus the header sprite 55 frame 0 and 21 px, and
     * minus the soft key frame 19.
     */
    private static int listHeight() {
        return GameCanvas.screenHeight - (GameCanvas.sprites[55].heights[0] + 20 + 1) - GameCanvas.sprites[53].heights[19];
    }

    private static void setListSingle(int item, int width) {
        singleItem[0] = item;
        setListItems(1, singleItem, width);
    }

    /**
     * Builds rowData for a text page. Each text adds one row per wrapped line, with 0 lines
     * counted as 1 so that every id takes at least a row. Texts of 3 and 2 lines give five rows:
     * (a, 0), (a, 1), (a, 2), (b, 0), (b, 1).
     */
    private static void setListItems(int count, int[] items, int width) {
        Sound.selectTileset(1);
        scrollOffset = 0;
        itemCount = 0;
        for (int i = 0; i < count; i++) {
            int lines = Sound.countLinesById(items[i], width);
            if (lines == 0) {
                lines = 1;
            }
            for (int line = 0; line < lines; line++) {
                rowData[itemCount + line][0] = items[i];
                rowData[itemCount + line][1] = line;
            }
            itemCount += lines;
        }
        // maxRows is the panel height less 12 px of padding, divided by the list font's line
        // height. That is the same panel paintTextPage frames.
        maxRows = (GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2] - 12) / lineHeight;
        visibleCount = itemCount > maxRows ? maxRows : itemCount;
    }

    private static int rowHeight() {
        return GameCanvas.sprites[53].heights[1];
    }

    /**
     * Tiles sprite 54 frame 0 across the screen, centred vertically. When the width is not a whole
     * number of tiles, one more copy is placed flush right. A 240 px screen with 100 px tiles gets
     * tiles at 0 and 100, then one at 140.
     */
    static void paintBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = (GameCanvas.screenHeight - GameCanvas.sprites[54].heights[0]) / 2;
        for (int i = 0; i < GameCanvas.screenWidth / GameCanvas.sprites[54].widths[0]; i++) {
            GameCanvas.sprites[54].drawFrame(graphics, 0, i * GameCanvas.sprites[54].widths[0], y, 0);
        }
        if ((GameCanvas.sprites[54].widths[0] < GameCanvas.screenWidth && 0 != GameCanvas.screenWidth % GameCanvas.sprites[54].widths[0]) || GameCanvas.sprites[54].widths[0] > GameCanvas.screenWidth) {
            GameCanvas.sprites[54].drawFrame(graphics, 0, GameCanvas.screenWidth - GameCanvas.sprites[54].widths[0], y, 0);
        }
    }

    /**
     * Frames 25 and 26 sit at the left and right ends of the highlighted row frame, frame 1 of
     * sprite 53, marking an entry that the option keys change.
     */
    private static void paintOptionArrows(Graphics graphics, int y) {
        int left = (GameCanvas.screenWidth - GameCanvas.sprites[53].widths[1]) / 2;
        int right = (GameCanvas.screenWidth + GameCanvas.sprites[53].widths[1]) / 2;
        GameCanvas.sprites[53].drawFrame(graphics, 25, left, y, 0);
        GameCanvas.sprites[53].drawFrame(graphics, 26, right, y, 0);
    }

    /**
     * Draws a text page: the title bar with the header text, then the framed panel with up to
     * maxRows lines from rowData starting at scrollOffset, and scroll arrows when lines are
     * hidden.
     */
    private static void paintTextPage(Graphics graphics) {
        int listTop = 20 + GameCanvas.sprites[50].heights[36];
        int listLeft = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20;
        int listWidth = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20);
        int rows = maxRows;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.sprites[50].drawFrame(graphics, 36, (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2, 10, 0);
        Sound.selectTileset(2);
        Sound.drawText(graphics, Sound.getText(currentScript[1]), GameCanvas.screenWidth >> 1, 10 + (GameCanvas.sprites[50].heights[36] - Sound.fontSize) / 2, 1);
        int panelW = GameCanvas.screenWidth - 2 * ((GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20) + 40;
        int panelH = GameCanvas.screenHeight - 30 - GameCanvas.sprites[50].heights[36] - GameCanvas.sprites[53].heights[2];
        int panelX = (GameCanvas.screenWidth - GameCanvas.sprites[50].widths[36]) / 2 + 20 - 20;
        int panelY = 20 + GameCanvas.sprites[50].heights[36];
        drawFrame(graphics, panelX, panelY, panelW, panelH);
        Sound.selectTileset(1);
        Sound.setPalette(1);
        int maxW = listWidth;
        // The draw width shrinks by the arrow width under the same condition switchScreen used to
        // wrap narrower. Lines are therefore drawn at the width they were counted at.
        if (visibleCount < itemCount) {
            maxW = listWidth - GameCanvas.sprites[50].widths[0];
        }
        int lineY = listTop + 6;
        for (int row = scrollOffset; row < scrollOffset + rows && row < itemCount; row++) {
            // Each line is drawn as line rowData[row][1] of its text, which keeps it wrapped the
            // same way it was counted. Id -100 is skipped but still takes a line.
            if (rowData[row][1] >= 0 && rowData[row][0] != -100) {
                Sound.drawTextBlock(graphics, rowData[row][0], listLeft, lineY, maxW, (scrollOffset + rows - row) * Sound.fontSize, rowData[row][1], textAnchor);
            }
            lineY += Sound.fontSize;
        }
        // Arrows appear only when the text is longer than the rows. Frame 0 shows when lines are
        // hidden above, and frame 1 when lines remain below.
        if (rows < itemCount) {
            if (scrollOffset > 0) {
                GameCanvas.sprites[50].drawFrame(graphics, 0, panelX + panelW - 11, panelY + 3, 0);
            }
            if (scrollOffset + rows < itemCount) {
                GameCanvas.sprites[50].drawFrame(graphics, 1, panelX + panelW - 11, panelY + panelH - 3, 0);
            }
        }
    }

    /**
     * Draws the open menu: background, header text, then the entry list or text page for its type,
     * then the two soft keys from the script.
     */
    static void paintScreen(Graphics graphics) {
        // After a redraw request, menus 6, 7, 8, 10 and 15 go back to entry 3 and menu 18 to entry
        // 2, so those menus open on a fixed entry.
        if (GameCanvas.needsRedraw) {
            if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15) {
                scriptIndex = 3;
            }
            if (currentScreen == 18) {
                scriptIndex = 2;
            }
            GameCanvas.needsRedraw = false;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintBackground(graphics);
        // textH is the height of the visible rows. textY centres that block between the header
        // sprite, plus 20 px, and the soft key band. The header text is drawn in the space above
        // textY, one font height short of it.
        int textH = visibleRows * (fontHeight + 10) - 10;
        int textY = GameCanvas.sprites[55].heights[0] + 20 + (GameCanvas.screenHeight - (GameCanvas.sprites[55].heights[0] + 20) - GameCanvas.sprites[53].heights[19] - textH) / 2;
        int headerText;
        // Text 103 in element 1 means the menu has no header text.
        if ((headerText = currentScript[1]) != 103) {
            Sound.selectTileset(2);
            Sound.setPalette(0);
            // On these menus the rows are pushed below the header's wrapped text when the text
            // runs past the centred position.
            if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
                int headerBottom = 22 + GameCanvas.sprites[55].heights[0] + fontHeight + Sound.fontSize * Sound.countLinesById(currentScript[1], GameCanvas.screenWidth - 2);
                textY = textY >= headerBottom ? textY : headerBottom;
            }
            Sound.drawTextBlock(graphics, headerText, 1, 0, GameCanvas.screenWidth - 2, textY - fontHeight, 0, 33);
        }
        switch (screenType(currentScreen)) {
            case 0: {
                if (GameCanvas.sprites[55] != null) {
                    GameCanvas.sprites[55].drawFrame(graphics, 0, (GameCanvas.screenWidth - GameCanvas.sprites[55].widths[0]) / 2, 22, 0);
                }
                Sound.selectTileset(2);
                Sound.setPalette(0);
                // Nothing is listed unless the script has at least one entry, that is [0] - 3
                // above 0.
                if (MenuData.scripts[currentScreen][0] - 3 > 0) {
                    if (textAnchor == 4) {
                        textX = 1;
                    } else if (textAnchor == 1) {
                        textX = GameCanvas.screenWidth >> 1;
                    }
                    // listH is the height of the visible rows. firstY centres them within
                    // listHeight below the header sprite.
                    int listH = visibleRows * (rowHeight() + 10) - 10;
                    int firstY = GameCanvas.sprites[55].heights[0] + 20 + 1 + (listHeight() - listH) / 2;
                    if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
                        int headerBottom = 22 + GameCanvas.sprites[55].heights[0] + fontHeight + Sound.fontSize * Sound.countLinesById(currentScript[1], GameCanvas.screenWidth - 2);
                        firstY = firstY >= headerBottom ? firstY : headerBottom;
                    }
                    firstVisible = 2;
                    // keep the selected entry near the middle of the visible page
                    if (selectableCount > pageSize) {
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
                                // Near the top, before is center or fewer, so the page starts at
                                // the first selectable entry, recent[before - 1].
                                firstVisible = recent[before - 1];
                            }
                        } else {
                            firstVisible = recent[pageSize - after - 1];
                        }
                    } else {
                        firstVisible = firstSelectable;
                    }
                    byte count = 0;
                    // Draws up to pageSize visible entries from firstVisible. Hidden entries are
                    // skipped without using a row.
                    for (int i = firstVisible; i <= currentScript[0] - 2 && count < pageSize; i++) {
                        if ((currentScript[i] & 0x1000) == 0) {
                            count++;
                            int entryX = textX;
                            // The selected row gets frame 1 and palette 1, other rows frame 0 and
                            // palette 0. The frame is raised by half the difference between row
                            // height and font height, which centres the text in it.
                            if (i == scriptIndex) {
                                GameCanvas.sprites[53].drawFrame(graphics, 1, (GameCanvas.screenWidth - GameCanvas.sprites[53].widths[1]) / 2, firstY - (rowSpacing - fontHeight) / 2, 0);
                                Sound.selectTileset(2);
                                Sound.setPalette(1);
                            } else {
                                GameCanvas.sprites[53].drawFrame(graphics, 0, (GameCanvas.screenWidth - GameCanvas.sprites[53].widths[0]) / 2, firstY - (rowSpacing - fontHeight) / 2, 0);
                                Sound.selectTileset(2);
                                Sound.setPalette(0);
                            }
                            // Entries 36 and 37 show their current value after ": " and get the
                            // option arrows. Language entries are drawn from textTable, and all
                            // others by their text id in the low 11 bits.
                            if (currentScript[i] == 36) {
                                Sound.drawText(graphics, Sound.getText(currentScript[i]) + ": " + Sound.getText(modeLabel), entryX, firstY, textAnchor);
                                paintOptionArrows(graphics, firstY + fontHeight / 2);
                            } else if (currentScript[i] == 37) {
                                Sound.drawText(graphics, Sound.getText(currentScript[i]) + ": " + Sound.getText(Sound.isVibrationEnabled() ? 93 : 94), entryX, firstY, textAnchor);
                                paintOptionArrows(graphics, firstY + fontHeight / 2);
                            } else if (currentScreen == 0 && currentScript[i] == 103) {
                                Sound.drawEncodedAt(graphics, Sound.textTable[Sound.getIndexedValue(i - 2)], entryX, firstY, textAnchor);
                            } else {
                                Sound.drawTextById(graphics, currentScript[i] & 0x7ff, entryX, firstY, textAnchor);
                            }
                            firstY += rowSpacing + 10;
                        }
                    }
                    // Arrows appear when entries do not fit: frame 0 half a row above the list and
                    // frame 1 below its last row.
                    if (selectableCount > pageSize) {
                        int arrowUpY = GameCanvas.sprites[55].heights[0] + 20 + 1 + (listHeight() - listH) / 2 - (rowSpacing + 10) / 2;
                        GameCanvas.sprites[50].drawFrame(graphics, 0, GameCanvas.screenWidth / 2 + GameCanvas.sprites[50].widths[0] / 2, arrowUpY, 0);
                        int arrowDownY = arrowUpY + (rowSpacing + 10) / 2 + (rowSpacing + 10) * pageSize;
                        GameCanvas.sprites[50].drawFrame(graphics, 1, GameCanvas.screenWidth / 2 + GameCanvas.sprites[50].widths[0] / 2, arrowDownY, 0);
                    }
                }
                break;
            }
            case 1:
                paintTextPage(graphics);
                break;
            case 2:
                paintTextPage(graphics);
                break;
            case 3:
                paintTextPage(graphics);
                break;
            case 4:
                Sound.drawTextById(graphics, 28, 120, 40, textAnchor);
                break;
            default:
                break;
        }
        // The left and right soft key icons are the last two script elements, the same slots whose
        // ops updateSelection runs.
        paintSoftKey(graphics, 0, currentScript[currentScript[0] - 1]);
        paintSoftKey(graphics, 2, currentScript[currentScript[0]]);
    }

    public static void paintSoftKey(Graphics graphics, int side, int icon) {
        int bottom = GameCanvas.screenHeight;
        // Because * binds tighter than >>, x is side × screenWidth / 2. Side 0 gives the left
        // edge, 1 the centre and 2 the right edge, which is 240 on a 240 px screen. y is the
        // screen bottom, and the frame's own anchor sets where the icon actually sits.
        int x = side * GameCanvas.screenWidth >> 1;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.sprites[53].drawFrame(graphics, icon, x, bottom, 0);
    }

    // fills the area with one translucent color, tiled from a cached 64x64 pixel block
    private static void fillTranslucent(Graphics graphics, int x, int y, int w, int h, int color) {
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
        // Tiles the area with the 64 by 64 block, w / 64 + 1 columns and h / 64 + 1 rows, cutting
        // the last column and row to the area. A width of 150 draws columns of 64, 64 and 22.
        int tilesHor = w / pixelW + 1;
        int tilesVer = h / pixelH + 1;
        int drawX = x;
        int clipW = pixelW;
        for (int i = 0; i < tilesHor; i++) {
            if (x + w < drawX + clipW) {
                clipW = x + w - drawX;
            }
            int drawY = y;
            int clipH = pixelH;
            for (int j = 0; j < tilesVer; j++) {
                if (y + h < drawY + clipH) {
                    clipH = y + h - drawY;
                }
                // drawRGB with the last argument true blends each pixel by its alpha byte, so the
                // area is tinted and not covered.
                graphics.drawRGB(pixelBuffer, 0, pixelW, drawX, drawY, clipW, clipH, true);
                drawY += pixelH;
            }
            drawX += pixelW;
        }
    }

    /**
     * Draws a framed box from sprite 50. It fills the inside, tiles the top and bottom edges with
     * frames 60 and 59 and the sides with 58 and 57, and puts the corners 53, 54, 55 and 56 on
     * last so that they cover the edge ends.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9005898);
        graphics.fillRect(x + GameCanvas.sprites[50].widths[53], y + GameCanvas.sprites[50].heights[53], w - GameCanvas.sprites[50].widths[53] - GameCanvas.sprites[50].widths[54], h - GameCanvas.sprites[50].heights[53] - GameCanvas.sprites[50].heights[55]);
        for (int i = x + GameCanvas.sprites[50].widths[53]; i < x + w - GameCanvas.sprites[50].widths[54]; i += GameCanvas.sprites[50].widths[60]) {
            GameCanvas.sprites[50].drawFrame(graphics, 60, i, y, 0);
            GameCanvas.sprites[50].drawFrame(graphics, 59, i, y + h - GameCanvas.sprites[50].heights[59], 0);
        }
        // One more edge piece flush against the right corner covers any gap the stepped loop left.
        // The side edges get a last piece above the bottom corner the same way.
        GameCanvas.sprites[50].drawFrame(graphics, 60, x + w - GameCanvas.sprites[50].widths[54] - GameCanvas.sprites[50].widths[60], y, 0);
        GameCanvas.sprites[50].drawFrame(graphics, 59, x + w - GameCanvas.sprites[50].widths[54] - GameCanvas.sprites[50].widths[60], y + h - GameCanvas.sprites[50].heights[59], 0);
        for (int i = y + GameCanvas.sprites[50].heights[53]; i < y + h - GameCanvas.sprites[50].heights[55] - GameCanvas.sprites[50].heights[58]; i += GameCanvas.sprites[50].heights[58]) {
            GameCanvas.sprites[50].drawFrame(graphics, 58, x, i, 0);
            GameCanvas.sprites[50].drawFrame(graphics, 57, x + w - GameCanvas.sprites[50].widths[57], i, 0);
        }
        GameCanvas.sprites[50].drawFrame(graphics, 58, x, y + h - GameCanvas.sprites[50].heights[56] - GameCanvas.sprites[50].heights[58], 0);
        GameCanvas.sprites[50].drawFrame(graphics, 57, x + w - GameCanvas.sprites[50].widths[57], y + h - GameCanvas.sprites[50].heights[56] - GameCanvas.sprites[50].heights[58], 0);
        GameCanvas.sprites[50].drawFrame(graphics, 53, x, y, 0);
        GameCanvas.sprites[50].drawFrame(graphics, 55, x, y + h - GameCanvas.sprites[50].heights[55], 0);
        GameCanvas.sprites[50].drawFrame(graphics, 54, x + w - GameCanvas.sprites[50].widths[54], y, 0);
        GameCanvas.sprites[50].drawFrame(graphics, 56, x + w - GameCanvas.sprites[50].widths[56], y + h - GameCanvas.sprites[50].heights[56], 0);
    }

    /**
     * Loads the level map and upgrade sprites. Phase 1 unloads the stage and reads the aircraft
     * parameters. Phase 2 reads sprites 48, 49, 47 and 52: frame data from "s" first, then images
     * from "i", in the same order.
     */
    static boolean updateMissionSelectLoad() {
        switch (phase) {
            case 1:
                Stage.unloadStage();
                Stage.loadAircraftParams();
                break;
            case 2:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(48);
                GameCanvas.sprites[48] = new FrameSet();
                GameCanvas.sprites[48].load(data, 0);
                data = ResourceLoader.read(49);
                GameCanvas.sprites[49] = new FrameSet();
                GameCanvas.sprites[49].load(data, 0);
                data = ResourceLoader.read(47);
                GameCanvas.sprites[47] = new FrameSet();
                GameCanvas.sprites[47].load(data, 0);
                data = ResourceLoader.read(52);
                GameCanvas.sprites[52] = new FrameSet();
                GameCanvas.sprites[52].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(48);
                GameCanvas.sprites[48].loadImage(data);
                data = ResourceLoader.read(49);
                GameCanvas.sprites[49].loadImage(data);
                data = ResourceLoader.read(47);
                GameCanvas.sprites[47].loadImage(data);
                data = ResourceLoader.read(52);
                GameCanvas.sprites[52].loadImage(data);
                ResourceLoader.close();
                break;
            default:
                break;
        }
        // Every update...Load ends here. Phases with no case only use up a tick, which still moves
        // the progress bar.
        return advanceLoad();
    }

    /**
     * Phase 0 reloads the menu header sprite 55, phase 1 reads the aircraft parameters and phase 2
     * loads the text chunk.
     */
    static boolean updateMainMenuLoad() {
        switch (phase) {
            case 0:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(55);
                GameCanvas.sprites[55] = new FrameSet();
                GameCanvas.sprites[55].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(55);
                GameCanvas.sprites[55].loadImage(data);
                ResourceLoader.close();
                break;
            case 1:
                Stage.loadAircraftParams();
                break;
            case 2:
                Sound.loadChunk();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Runs no work and just counts phases, so the screen shows progress for phaseEnd + 1 ticks.
     */
    static boolean updateEmptyLoad() {
        return advanceLoad();
    }

    /**
     * Phase 1 unloads the stage. Phase 2 reads sprites 54, 59, 56, 57 and 47, and 48 only when
     * Stage.showWarning is set. The image pass uses the same condition, so sprite 48 gets images
     * only if its frame data was read.
     */
    static boolean updateResultsLoad() {
        switch (phase) {
            case 1:
                Stage.unloadStage();
                break;
            case 2:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(54);
                GameCanvas.sprites[54] = new FrameSet();
                GameCanvas.sprites[54].load(data, 0);
                data = ResourceLoader.read(59);
                GameCanvas.sprites[59] = new FrameSet();
                GameCanvas.sprites[59].load(data, 0);
                data = ResourceLoader.read(56);
                GameCanvas.sprites[56] = new FrameSet();
                GameCanvas.sprites[56].load(data, 0);
                data = ResourceLoader.read(57);
                GameCanvas.sprites[57] = new FrameSet();
                GameCanvas.sprites[57].load(data, 0);
                if (Stage.showWarning) {
                    data = ResourceLoader.read(48);
                    GameCanvas.sprites[48] = new FrameSet();
                    GameCanvas.sprites[48].load(data, 0);
                }
                data = ResourceLoader.read(47);
                GameCanvas.sprites[47] = new FrameSet();
                GameCanvas.sprites[47].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(54);
                GameCanvas.sprites[54].loadImage(data);
                data = ResourceLoader.read(59);
                GameCanvas.sprites[59].loadImage(data);
                data = ResourceLoader.read(56);
                GameCanvas.sprites[56].loadImage(data);
                data = ResourceLoader.read(57);
                GameCanvas.sprites[57].loadImage(data);
                if (Stage.showWarning) {
                    data = ResourceLoader.read(48);
                    GameCanvas.sprites[48].loadImage(data);
                }
                data = ResourceLoader.read(47);
                GameCanvas.sprites[47].loadImage(data);
                ResourceLoader.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Phase 1 drops the map and upgrade sprites 49, 52 and 48, then phase 2 reloads the menu
     * header sprite 55.
     */
    static boolean updateMissionSelectExitLoad() {
        switch (phase) {
            case 1:
                GameCanvas.sprites[49] = null;
                GameCanvas.sprites[52] = null;
                GameCanvas.sprites[48] = null;
                break;
            case 2:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(55);
                GameCanvas.sprites[55] = new FrameSet();
                GameCanvas.sprites[55].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(55);
                GameCanvas.sprites[55].loadImage(data);
                ResourceLoader.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Game mode 4 becomes 0 on every call, before the phase work.
     */
    static boolean updateRestartLoad() {
        if (4 == Stage.gameMode) {
            Stage.gameMode = 0;
        }
        switch (phase) {
            case 0:
                Sound.setAudioFlagsDefault(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
                break;
            case 2:
                PlayerShip.homeTarget = null;
                Stage.stageBytes = null;
                PlayerShip.facingRight = true;
                // Phase 2 clears the ship's target and the stage bytes before releasing the stage,
                // so nothing from the last run is used in the rebuild.
                Stage.releaseStage();
                break;
            case 6:
                // Each stage has three chunks in the "l" archive, and the third one is read here,
                // index stageIndex × 3 + 2. Stage 2 reads chunk 8.
                ResourceLoader.open("l", Sound.stageChunkStarts);
                Stage.stageBytes = ResourceLoader.read(Stage.stageIndex * 3 + 2);
                ResourceLoader.close();
                break;
            case 10:
                // Phase 10 resets the stage. The level is built in phase 15, once the size check
                // passes.
                Stage.resetStage();
                break;
            case 15:
                // The level build runs under GameCanvas.sizeLock and wakes all waiters in both
                // outcomes. While the rotate warning is up it returns false without advancing,
                // so the same phase runs again on a later tick.
                synchronized (GameCanvas.sizeLock) {
                    if (!GameCanvas.rotateWarning) {
                        Stage.loadStageInfo(true, false);
                        // A saved ship state is applied after the level is built. The camera is
                        // then set, and the tile camera is its position shifted right by 10.
                        if (PlayerShip.stateSaved) {
                            Stage.player.applyMode();
                        }
                        Stage.setCamera();
                        Stage.updateCamera();
                        Stage.tileCameraX = Stage.cameraX >> 10;
                        Stage.tileCameraY = Stage.cameraY >> 10;
                        GameCanvas.sizeLock.notifyAll();
                        break;
                    }
                    GameCanvas.sizeLock.notifyAll();
                }
                return false;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Loads a level in many short phases so the progress bar moves between them. Frame data from
     * "s" comes in phases 3 to 5 and the matching images from "i" in 6 to 8. Tileset frames come
     * in 11 to 20, the tile map in 22, stage info in 24, sprite images in pairs in 25 to 54, other
     * images in pairs in 55 to 84, tile flags in 85, the stage build in 87, gameplay sprites in 89
     * and 90, and the camera in 91.
     */
    static boolean updateMissionLoad() {
        switch (phase) {
            case 1:
                PlayerShip.homeTarget = null;
                Sound.stopAllAudio();
                Stage.prepareStageSounds();
                Sound.setAudioFlagsDefault(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
                // Phase 1 drops the map and upgrade sprites 48, 49, 52 and 47 before the level's
                // sprites are read.
                GameCanvas.sprites[48] = null;
                GameCanvas.sprites[49] = null;
                GameCanvas.sprites[52] = null;
                GameCanvas.sprites[47] = null;
                break;
            case 3:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(28);
                GameCanvas.sprites[28] = new FrameSet();
                GameCanvas.sprites[28].load(data, 0);
                // Sprite 36 is skipped on stage 4 and sprite 32 on stage 9. The image phases use
                // the same tests, so no loadImage is called on a sprite that was not created.
                if (Stage.stageIndex != 4) {
                    data = ResourceLoader.read(36);
                    GameCanvas.sprites[36] = new FrameSet();
                    GameCanvas.sprites[36].load(data, 0);
                }
                data = ResourceLoader.read(35);
                GameCanvas.sprites[35] = new FrameSet();
                GameCanvas.sprites[35].load(data, 0);
                ResourceLoader.close();
                break;
            case 4:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                data = ResourceLoader.read(46);
                GameCanvas.sprites[46] = new FrameSet();
                GameCanvas.sprites[46].load(data, 0);
                data = ResourceLoader.read(17);
                GameCanvas.sprites[17] = new FrameSet();
                GameCanvas.sprites[17].load(data, 0);
                data = ResourceLoader.read(18);
                GameCanvas.sprites[18] = new FrameSet();
                GameCanvas.sprites[18].load(data, 0);
                ResourceLoader.close();
                break;
            case 5:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                data = ResourceLoader.read(27);
                GameCanvas.sprites[27] = new FrameSet();
                GameCanvas.sprites[27].load(data, 0);
                if (Stage.stageIndex != 9) {
                    data = ResourceLoader.read(32);
                    GameCanvas.sprites[32] = new FrameSet();
                    GameCanvas.sprites[32].load(data, 0);
                }
                data = ResourceLoader.read(33);
                GameCanvas.sprites[33] = new FrameSet();
                GameCanvas.sprites[33].load(data, 0);
                data = ResourceLoader.read(34);
                GameCanvas.sprites[34] = new FrameSet();
                GameCanvas.sprites[34].load(data, 0);
                data = ResourceLoader.read(29);
                GameCanvas.sprites[29] = new FrameSet();
                GameCanvas.sprites[29].load(data, 0);
                data = ResourceLoader.read(31);
                GameCanvas.sprites[31] = new FrameSet();
                GameCanvas.sprites[31].load(data, 0);
                data = ResourceLoader.read(38);
                GameCanvas.sprites[38] = new FrameSet();
                GameCanvas.sprites[38].load(data, 0);
                ResourceLoader.close();
                break;
            case 6:
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(28);
                GameCanvas.sprites[28].loadImage(data);
                if (Stage.stageIndex != 4) {
                    data = ResourceLoader.read(36);
                    GameCanvas.sprites[36].loadImage(data);
                }
                data = ResourceLoader.read(35);
                GameCanvas.sprites[35].loadImage(data);
                ResourceLoader.close();
                break;
            case 7:
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(46);
                GameCanvas.sprites[46].loadImage(data);
                data = ResourceLoader.read(17);
                GameCanvas.sprites[17].loadImage(data);
                data = ResourceLoader.read(18);
                GameCanvas.sprites[18].loadImage(data);
                ResourceLoader.close();
                break;
            case 8:
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(27);
                GameCanvas.sprites[27].loadImage(data);
                if (Stage.stageIndex != 9) {
                    data = ResourceLoader.read(32);
                    GameCanvas.sprites[32].loadImage(data);
                }
                data = ResourceLoader.read(33);
                GameCanvas.sprites[33].loadImage(data);
                data = ResourceLoader.read(34);
                GameCanvas.sprites[34].loadImage(data);
                data = ResourceLoader.read(29);
                GameCanvas.sprites[29].loadImage(data);
                data = ResourceLoader.read(31);
                GameCanvas.sprites[31].loadImage(data);
                data = ResourceLoader.read(38);
                GameCanvas.sprites[38].loadImage(data);
                ResourceLoader.close();
                break;
            case 10:
                Stage.loadLevel(Stage.stageIndex);
                break;
            case 11:
                // Phases 11 to 20 load tileset frame groups 0 to 9, one per phase.
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 0);
                break;
            case 12:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 1);
                break;
            case 13:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 2);
                break;
            case 14:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 3);
                break;
            case 15:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 4);
                break;
            case 16:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 5);
                break;
            case 17:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 6);
                break;
            case 18:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 7);
                break;
            case 19:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 8);
                break;
            case 20:
                Stage.loadFrames(Stage.tilesetId, Stage.tilesetPalette, 9);
                break;
            case 21:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                switch (Stage.gameMode) {
                    case 1:
                        data = ResourceLoader.read(39);
                        GameCanvas.sprites[39] = new FrameSet();
                        GameCanvas.sprites[39].load(data, 0);
                        break;
                    default:
                        break;
                }
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                switch (Stage.gameMode) {
                    case 1:
                        data = ResourceLoader.read(39);
                        GameCanvas.sprites[39].loadImage(data);
                        break;
                    default:
                        break;
                }
                ResourceLoader.close();
                break;
            case 22:
                // The tile map is read under the size lock, and waiters are woken in both
                // outcomes. While the rotate warning shows, the method returns false without
                // advancing, so the phase runs again next tick.
                synchronized (GameCanvas.sizeLock) {
                    if (!GameCanvas.rotateWarning) {
                        Stage.loadTileMap(Stage.stageIndex);
                        GameCanvas.sizeLock.notifyAll();
                        break;
                    }
                    GameCanvas.sizeLock.notifyAll();
                }
                return false;
            case 23:
                Stage.resetStage();
                break;
            case 24:
                // Stage info is loaded with the saved ship state cleared and the ship facing
                // right.
                PlayerShip.stateSaved = false;
                PlayerShip.facingRight = true;
                synchronized (GameCanvas.sizeLock) {
                    if (!GameCanvas.rotateWarning) {
                        Stage.loadStageInfo(false, false);
                        GameCanvas.sizeLock.notifyAll();
                        break;
                    }
                    GameCanvas.sizeLock.notifyAll();
                }
                return false;
            case 25:
                // Phase k loads sprite images 2(k - 25) to 2(k - 25) + 2. Phase 30 loads 10 to 12,
                // and phase 54 ends at 60.
                Stage.loadSpriteImages(0, 2);
                break;
            case 26:
                Stage.loadSpriteImages(2, 4);
                break;
            case 27:
                Stage.loadSpriteImages(4, 6);
                break;
            case 28:
                Stage.loadSpriteImages(6, 8);
                break;
            case 29:
                Stage.loadSpriteImages(8, 10);
                break;
            case 30:
                Stage.loadSpriteImages(10, 12);
                break;
            case 31:
                Stage.loadSpriteImages(12, 14);
                break;
            case 32:
                Stage.loadSpriteImages(14, 16);
                break;
            case 33:
                Stage.loadSpriteImages(16, 18);
                break;
            case 34:
                Stage.loadSpriteImages(18, 20);
                break;
            case 35:
                Stage.loadSpriteImages(20, 22);
                break;
            case 36:
                Stage.loadSpriteImages(22, 24);
                break;
            case 37:
                Stage.loadSpriteImages(24, 26);
                break;
            case 38:
                Stage.loadSpriteImages(26, 28);
                break;
            case 39:
                Stage.loadSpriteImages(28, 30);
                break;
            case 40:
                Stage.loadSpriteImages(30, 32);
                break;
            case 41:
                Stage.loadSpriteImages(32, 34);
                break;
            case 42:
                Stage.loadSpriteImages(34, 36);
                break;
            case 43:
                Stage.loadSpriteImages(36, 38);
                break;
            case 44:
                Stage.loadSpriteImages(38, 40);
                break;
            case 45:
                Stage.loadSpriteImages(40, 42);
                break;
            case 46:
                Stage.loadSpriteImages(42, 44);
                break;
            case 47:
                Stage.loadSpriteImages(44, 46);
                break;
            case 48:
                Stage.loadSpriteImages(46, 48);
                break;
            case 49:
                Stage.loadSpriteImages(48, 50);
                break;
            case 50:
                Stage.loadSpriteImages(50, 52);
                break;
            case 51:
                Stage.loadSpriteImages(52, 54);
                break;
            case 52:
                Stage.loadSpriteImages(54, 56);
                break;
            case 53:
                Stage.loadSpriteImages(56, 58);
                break;
            case 54:
                Stage.loadSpriteImages(58, 60);
                break;
            case 55:
                // Phase k loads images 2(k - 55) to 2(k - 55) + 2, covering 0 to 60 in phases 55
                // to 84.
                Stage.loadImages(0, 2);
                break;
            case 56:
                Stage.loadImages(2, 4);
                break;
            case 57:
                Stage.loadImages(4, 6);
                break;
            case 58:
                Stage.loadImages(6, 8);
                break;
            case 59:
                Stage.loadImages(8, 10);
                break;
            case 60:
                Stage.loadImages(10, 12);
                break;
            case 61:
                Stage.loadImages(12, 14);
                break;
            case 62:
                Stage.loadImages(14, 16);
                break;
            case 63:
                Stage.loadImages(16, 18);
                break;
            case 64:
                Stage.loadImages(18, 20);
                break;
            case 65:
                Stage.loadImages(20, 22);
                break;
            case 66:
                Stage.loadImages(22, 24);
                break;
            case 67:
                Stage.loadImages(24, 26);
                break;
            case 68:
                Stage.loadImages(26, 28);
                break;
            case 69:
                Stage.loadImages(28, 30);
                break;
            case 70:
                Stage.loadImages(30, 32);
                break;
            case 71:
                Stage.loadImages(32, 34);
                break;
            case 72:
                Stage.loadImages(34, 36);
                break;
            case 73:
                Stage.loadImages(36, 38);
                break;
            case 74:
                Stage.loadImages(38, 40);
                break;
            case 75:
                Stage.loadImages(40, 42);
                break;
            case 76:
                Stage.loadImages(42, 44);
                break;
            case 77:
                Stage.loadImages(44, 46);
                break;
            case 78:
                Stage.loadImages(46, 48);
                break;
            case 79:
                Stage.loadImages(48, 50);
                break;
            case 80:
                Stage.loadImages(50, 52);
                break;
            case 81:
                Stage.loadImages(52, 54);
                break;
            case 82:
                Stage.loadImages(54, 56);
                break;
            case 83:
                Stage.loadImages(56, 58);
                break;
            case 84:
                Stage.loadImages(58, 60);
                break;
            case 85:
                Stage.loadTileFlags();
                break;
            case 87:
                synchronized (GameCanvas.sizeLock) {
                    if (!GameCanvas.rotateWarning) {
                        Stage.loadStageInfo(true, true);
                        GameCanvas.sizeLock.notifyAll();
                        break;
                    }
                    GameCanvas.sizeLock.notifyAll();
                }
                return false;
            case 89:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                data = ResourceLoader.read(44);
                GameCanvas.sprites[44] = new FrameSet();
                GameCanvas.sprites[44].load(data, 0);
                // Sprite 47 is read when the stage has a rocket event or the game mode is 1, and
                // sprite 8 in modes 0, 5 and 6. Phase 90 repeats both conditions for the images.
                if (Stage.hasRocketEvent || 1 == Stage.gameMode) {
                    data = ResourceLoader.read(47);
                    GameCanvas.sprites[47] = new FrameSet();
                    GameCanvas.sprites[47].load(data, 0);
                }
                switch (Stage.gameMode) {
                    case 0:
                    case 5:
                    case 6:
                        data = ResourceLoader.read(8);
                        GameCanvas.sprites[8] = new FrameSet();
                        GameCanvas.sprites[8].load(data, 0);
                        break;
                    default:
                        break;
                }
                ResourceLoader.close();
                break;
            case 90:
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(44);
                GameCanvas.sprites[44].loadImage(data);
                if (Stage.hasRocketEvent || 1 == Stage.gameMode) {
                    data = ResourceLoader.read(47);
                    GameCanvas.sprites[47].loadImage(data);
                }
                switch (Stage.gameMode) {
                    case 0:
                    case 5:
                    case 6:
                        data = ResourceLoader.read(8);
                        GameCanvas.sprites[8].loadImage(data);
                        break;
                    default:
                        break;
                }
                ResourceLoader.close();
                break;
            case 91:
                synchronized (GameCanvas.sizeLock) {
                    if (!GameCanvas.rotateWarning) {
                        // The camera is set and the tile camera taken from it, under the size
                        // lock, as the last level step.
                        Stage.setCamera();
                        Stage.updateCamera();
                        Stage.tileCameraX = Stage.cameraX >> 10;
                        Stage.tileCameraY = Stage.cameraY >> 10;
                        GameCanvas.sizeLock.notifyAll();
                        break;
                    }
                    GameCanvas.sizeLock.notifyAll();
                }
                return false;
            default:
                break;
        }
        // On stages above 0, once loading is done the method still returns false until the 32 mask
        // is held, so the briefing stays up until then. tickFrameTime then runs before play
        // starts. Stage 0 starts at once.
        if (Stage.stageIndex > 0) {
            if (advanceLoad() && GameCanvas.isHeld(32L, 32L)) {
                GameCanvas.tickFrameTime();
                return true;
            }
            return false;
        }
        return advanceLoad();
    }

    /**
     * Selects the palette of a sprite set for the loaded stage, from its tileset, its palette and
     * its cannon event; sets with no case keep their palette.
     */
    static void applyStagePalette(int spriteSet) {
        // Each case sets the palette index and bank palette, then calls apply(false) to use it.
        // Sets with no case are left as they were.
        switch (spriteSet) {
            case 0:
                // For sets 0, 2 and 5, tileset palette 1 wins. Otherwise tilesets 0 and 3 get
                // palette 2 and other tilesets palette 0. Sets 1, 3 and 4 use palette 1 or 0.
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[0].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[0].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[0].bank.apply(false);
                    return;
                }
                if (Stage.tilesetId != 0 && 3 != Stage.tilesetId) {
                    GameCanvas.sprites[0].paletteIndex = 0;
                    GameCanvas.sprites[0].bank.setPalette(0);
                    GameCanvas.sprites[0].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[0].paletteIndex = 2;
                GameCanvas.sprites[0].bank.setPalette(2);
                GameCanvas.sprites[0].bank.apply(false);
                return;
            case 1:
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[1].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[1].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[1].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[1].paletteIndex = 0;
                GameCanvas.sprites[1].bank.setPalette(0);
                GameCanvas.sprites[1].bank.apply(false);
                return;
            case 2:
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[2].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[2].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[2].bank.apply(false);
                    return;
                }
                if (Stage.tilesetId != 0 && 3 != Stage.tilesetId) {
                    GameCanvas.sprites[2].paletteIndex = 0;
                    GameCanvas.sprites[2].bank.setPalette(0);
                    GameCanvas.sprites[2].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[2].paletteIndex = 2;
                GameCanvas.sprites[2].bank.setPalette(2);
                GameCanvas.sprites[2].bank.apply(false);
                return;
            case 3:
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[3].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[3].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[3].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[3].paletteIndex = 0;
                GameCanvas.sprites[3].bank.setPalette(0);
                GameCanvas.sprites[3].bank.apply(false);
                return;
            case 4:
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[4].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[4].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[4].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[4].paletteIndex = 0;
                GameCanvas.sprites[4].bank.setPalette(0);
                GameCanvas.sprites[4].bank.apply(false);
                return;
            case 5:
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[5].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[5].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[5].bank.apply(false);
                    return;
                }
                if (Stage.tilesetId != 0 && 3 != Stage.tilesetId) {
                    GameCanvas.sprites[5].paletteIndex = 0;
                    GameCanvas.sprites[5].bank.setPalette(0);
                    GameCanvas.sprites[5].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[5].paletteIndex = 2;
                GameCanvas.sprites[5].bank.setPalette(2);
                GameCanvas.sprites[5].bank.apply(false);
                return;
            case 6:
                GameCanvas.sprites[6].paletteIndex = 0;
                GameCanvas.sprites[6].bank.setPalette(0);
                GameCanvas.sprites[6].bank.apply(false);
                return;
            case 7:
                GameCanvas.sprites[7].paletteIndex = 0;
                GameCanvas.sprites[7].bank.setPalette(0);
                GameCanvas.sprites[7].bank.apply(false);
                return;
            case 12:
                GameCanvas.sprites[12].paletteIndex = 0;
                GameCanvas.sprites[12].bank.setPalette(0);
                // Sets 12, 21 and 22 use palette 1 when the stage has a cannon event and palette 0
                // otherwise.
                if (Stage.hasCannonEvent) {
                    GameCanvas.sprites[12].paletteIndex = 1;
                    GameCanvas.sprites[12].bank.setPalette(1);
                }
                GameCanvas.sprites[12].bank.apply(false);
                return;
            case 13:
                // Set 13 uses palette 1 for tileset palette 1 or tileset 3, palette 2 for tilesets
                // 0 and 2, and palette 3 for all others.
                if (1 != Stage.tilesetPalette && 3 != Stage.tilesetId) {
                    if (Stage.tilesetId != 0 && 2 != Stage.tilesetId) {
                        GameCanvas.sprites[13].paletteIndex = 3;
                        GameCanvas.sprites[13].bank.setPalette(3);
                        GameCanvas.sprites[13].bank.apply(false);
                        return;
                    }
                    GameCanvas.sprites[13].paletteIndex = 2;
                    GameCanvas.sprites[13].bank.setPalette(2);
                    GameCanvas.sprites[13].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[13].paletteIndex = 1;
                GameCanvas.sprites[13].bank.setPalette(1);
                GameCanvas.sprites[13].bank.apply(false);
                return;
            case 14:
                if (Stage.hasRocketEventX) {
                    GameCanvas.sprites[14].paletteIndex = 0;
                    GameCanvas.sprites[14].bank.setPalette(0);
                }
                GameCanvas.sprites[14].paletteIndex = 1;
                GameCanvas.sprites[14].bank.setPalette(1);
                GameCanvas.sprites[14].bank.apply(false);
                return;
            case 21:
                GameCanvas.sprites[21].paletteIndex = 0;
                GameCanvas.sprites[21].bank.setPalette(0);
                if (Stage.hasCannonEvent) {
                    GameCanvas.sprites[21].paletteIndex = 1;
                    GameCanvas.sprites[21].bank.setPalette(1);
                }
                GameCanvas.sprites[21].bank.apply(false);
                return;
            case 22:
                GameCanvas.sprites[22].paletteIndex = 0;
                GameCanvas.sprites[22].bank.setPalette(0);
                if (Stage.hasCannonEvent) {
                    GameCanvas.sprites[22].paletteIndex = 1;
                    GameCanvas.sprites[22].bank.setPalette(1);
                }
                GameCanvas.sprites[22].bank.apply(false);
                return;
            case 24:
                // Set 24 follows the same rule as set 0: palette 1 first, then 2 for tilesets 0
                // and 3, then 0.
                if (1 == Stage.tilesetPalette) {
                    GameCanvas.sprites[24].paletteIndex = Stage.tilesetPalette;
                    GameCanvas.sprites[24].bank.setPalette(Stage.tilesetPalette);
                    GameCanvas.sprites[24].bank.apply(false);
                    return;
                }
                if (Stage.tilesetId == 0 || 3 == Stage.tilesetId) {
                    GameCanvas.sprites[24].paletteIndex = 2;
                    GameCanvas.sprites[24].bank.setPalette(2);
                    GameCanvas.sprites[24].bank.apply(false);
                    return;
                }
                GameCanvas.sprites[24].paletteIndex = 0;
                GameCanvas.sprites[24].bank.setPalette(0);
                GameCanvas.sprites[24].bank.apply(false);
                return;
            case 30:
                // Set 30 takes the stage's tileset palette directly.
                GameCanvas.sprites[30].paletteIndex = Stage.tilesetPalette;
                GameCanvas.sprites[30].bank.setPalette(Stage.tilesetPalette);
                GameCanvas.sprites[30].bank.apply(false);
                break;
            case 40:
                if (9 == Stage.stageIndex) {
                    if (1 == Stage.tilesetPalette) {
                        GameCanvas.sprites[40].paletteIndex = Stage.tilesetPalette;
                        GameCanvas.sprites[40].bank.setPalette(Stage.tilesetPalette);
                    } else {
                        GameCanvas.sprites[40].paletteIndex = 0;
                        GameCanvas.sprites[40].bank.setPalette(0);
                    }
                }
                GameCanvas.sprites[40].paletteIndex = 2;
                GameCanvas.sprites[40].bank.setPalette(2);
                GameCanvas.sprites[40].bank.apply(false);
                return;
            default:
                break;
        }
    }

    /**
     * Phase 2 reads the award sprites 56 and 57, frame data and then images.
     */
    static boolean updateAwardsLoad() {
        switch (phase) {
            case 2:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(56);
                GameCanvas.sprites[56] = new FrameSet();
                GameCanvas.sprites[56].load(data, 0);
                data = ResourceLoader.read(57);
                GameCanvas.sprites[57] = new FrameSet();
                GameCanvas.sprites[57].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(56);
                GameCanvas.sprites[56].loadImage(data);
                data = ResourceLoader.read(57);
                GameCanvas.sprites[57].loadImage(data);
                ResourceLoader.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Phase 1 drops the award sprites, then phase 2 reloads the menu header sprite 55.
     */
    static boolean updateAwardsExitLoad() {
        switch (phase) {
            case 1:
                GameCanvas.sprites[56] = null;
                GameCanvas.sprites[57] = null;
                break;
            case 2:
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(55);
                GameCanvas.sprites[55] = new FrameSet();
                GameCanvas.sprites[55].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(55);
                GameCanvas.sprites[55].loadImage(data);
                ResourceLoader.close();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * The stage is unloaded at phase 10. The other phases only move the bar.
     */
    static boolean updateQuitMissionLoad() {
        switch (phase) {
            case 10:
                Stage.unloadStage();
                break;
            default:
                break;
        }
        return advanceLoad();
    }

    /**
     * Boot load. Phase 0 starts audio, reads the fonts, allocates progress arrays, reads the save
     * and loads text. Phase 7 loads the shared interface sprites, phase 8 waits out the rotate
     * warning and phase 9 prepares the menus. Phase 10 reads the info link and aircraft
     * parameters, phase 11 reads the application property and phase 12 runs a garbage collection.
     * Any other phase sleeps 300 ms.
     */
    static boolean updateBootLoad() {
        statusText += " " + phase;
        switch (phase) {
            case 0:
                Sound.startAudioThread();
                Sound.playSound(32769);
                Sound.playSound(32773);
                Sound.playSound(8206);
                Sound.playSound(8209);
                Sound.playSound(8216);
                // Audio flags come from soundMode before the save is read, so they use the field's
                // starting value until loadGame applies the saved mode.
                Sound.setAudioFlagsDefault(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
                Sound.resetTables();
                Sound.loadTileset(0);
                Sound.selectTileset(0);
                Sound.setPalette(2);
                Sound.setPalette(0);
                Sound.loadTileset(2);
                Sound.selectTileset(2);
                // Each font height is read right after its tileset is selected: fontHeight from
                // tileset 2 and lineHeight from tileset 1. Tileset 1 stays selected afterwards.
                fontHeight = Sound.fontSize;
                Sound.loadTileset(1);
                Sound.selectTileset(1);
                Sound.setPalette(1);
                Sound.setPalette(0);
                lineHeight = Sound.fontSize;
                // These arrays must exist before loadGame, which writes jetLevels and stageStars,
                // and before resetGame, which it may call.
                Stage.jetLevels = new byte[7];
                Stage.stageStars = new short[10];
                if (GameCanvas.sprites == null) {
                    GameCanvas.sprites = new FrameSet[60];
                }
                loadGame();
                Sound.resetChunks();
                Sound.loadIndex();
                // The text bank is the saved language, or language 0 on a first start, until a
                // language is chosen.
                if (languageId != -1) {
                    Sound.setChunkBank(Sound.getIndexedValue(languageId));
                } else {
                    Sound.setChunkBank(Sound.getIndexedValue(0));
                }
                Sound.loadChunk();
                break;
            case 7:
                // Shared interface sprites 53, 54, 55, 58, 50 and 45: frame data from "s", then
                // images from "i" in the same order.
                ResourceLoader.open("s", Sound.spriteChunkStarts);
                byte[] data = ResourceLoader.read(53);
                GameCanvas.sprites[53] = new FrameSet();
                GameCanvas.sprites[53].load(data, 0);
                data = ResourceLoader.read(54);
                GameCanvas.sprites[54] = new FrameSet();
                GameCanvas.sprites[54].load(data, 0);
                data = ResourceLoader.read(55);
                GameCanvas.sprites[55] = new FrameSet();
                GameCanvas.sprites[55].load(data, 0);
                data = ResourceLoader.read(58);
                GameCanvas.sprites[58] = new FrameSet();
                GameCanvas.sprites[58].load(data, 0);
                data = ResourceLoader.read(50);
                GameCanvas.sprites[50] = new FrameSet();
                GameCanvas.sprites[50].load(data, 0);
                data = ResourceLoader.read(45);
                GameCanvas.sprites[45] = new FrameSet();
                GameCanvas.sprites[45].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Sound.spriteImageChunkStarts);
                data = ResourceLoader.read(53);
                GameCanvas.sprites[53].loadImage(data);
                data = ResourceLoader.read(54);
                GameCanvas.sprites[54].loadImage(data);
                data = ResourceLoader.read(55);
                GameCanvas.sprites[55].loadImage(data);
                data = ResourceLoader.read(58);
                GameCanvas.sprites[58].loadImage(data);
                data = ResourceLoader.read(50);
                GameCanvas.sprites[50].loadImage(data);
                data = ResourceLoader.read(45);
                GameCanvas.sprites[45].loadImage(data);
                ResourceLoader.close();
                break;
            case 8:
                // When no rotate warning is shown this phase passes. Otherwise it repeats each
                // tick, waking waiters on the lock every time.
                synchronized (GameCanvas.sizeLock) {
                    if (!GameCanvas.rotateWarning) {
                        GameCanvas.sizeLock.notifyAll();
                        break;
                    }
                    GameCanvas.sizeLock.notifyAll();
                }
                return false;
            case 9:
                // After phase 7, so rowHeight can read sprite 53.
                initLists();
                break;
            case 10:
                Sound.readInfoUrl();
                Stage.loadAircraftParams();
                break;
            case 11:
                String cheatValue = "";
                try {
                    // getAppProperty returns null for a missing property, and trim then throws.
                    // The empty catch leaves cheatValue empty, so cheat keys stay off.
                    cheatValue = GameCanvas.midlet.getAppProperty("AC-Cheats-Enabled").trim();
                } catch (Exception e) {
                }
                if (cheatValue.compareTo("nordennavic") == 0) {
                    GameCanvas.cheatKeysEnabled = true;
                }
                break;
            case 12:
                System.gc();
                break;
            default:
                try {
                    // Phases with no work wait 300 ms, which spreads the boot over time.
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                break;
        }
        return advanceLoad();
    }

    /**
     * Starts a stepped load. phase restarts at 0 and lastPhase becomes the final phase that is
     * still run. The matching update...Load method is then called once per tick through advanceLoad
     * until it reports completion.
     */
    static void beginLoad(int loadScreen, int lastPhase) {
        GameCanvas.tickFrameTime();
        phase = 0;
        phaseEnd = lastPhase;
        GameCanvas.setScreen(loadScreen);
    }

    /**
     * Moves phase on while it is at most phaseEnd and reports true once it passes. With phaseEnd 3
     * the calls run phases 0 to 3, and the fourth call returns true. Once past, phase is not moved
     * again and every call returns true.
     */
    private static boolean advanceLoad() {
        if (phase <= phaseEnd) {
            phase++;
        }
        if (phase > phaseEnd) {
            return true;
        }
        return false;
    }

    /**
     * Draws the load screen. For screens other than 10 there is a tiled bar, filled to screenWidth
     * × phase / phaseEnd, with a marker at its end. For example 240 × 3 / 12 = 60 px.
     */
    static void paintProgress(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.currentScreen != 10) {
            graphics.setColor(72222);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The bar sits two text lines plus its own height above the bottom. Frame 0 tiles the
            // track, with one extra copy flush right when the width is not a multiple of the tile.
            int barY = GameCanvas.screenHeight - 2 * lineHeight - GameCanvas.sprites[58].heights[0];
            int i;
            for (i = 0; i < GameCanvas.screenWidth / GameCanvas.sprites[58].widths[0]; i++) {
                GameCanvas.sprites[58].drawFrame(graphics, 0, i * GameCanvas.sprites[58].widths[0], barY, 0);
            }
            if (GameCanvas.sprites[58].widths[0] < GameCanvas.screenWidth && 0 != GameCanvas.screenWidth % GameCanvas.sprites[58].widths[0]) {
                GameCanvas.sprites[58].drawFrame(graphics, 0, GameCanvas.screenWidth - GameCanvas.sprites[58].widths[0], barY, 0);
            }
            // The filled part is the track again in frame 1, clipped to the progress width.
            graphics.setClip(0, barY, GameCanvas.screenWidth * phase / phaseEnd, GameCanvas.sprites[58].heights[1]);
            for (i = 0; i < GameCanvas.screenWidth / GameCanvas.sprites[58].widths[1]; i++) {
                GameCanvas.sprites[58].drawFrame(graphics, 1, i * GameCanvas.sprites[58].widths[1], barY, 0);
            }
            if (GameCanvas.sprites[58].widths[1] < GameCanvas.screenWidth && 0 != GameCanvas.screenWidth % GameCanvas.sprites[58].widths[1]) {
                GameCanvas.sprites[58].drawFrame(graphics, 1, GameCanvas.screenWidth - GameCanvas.sprites[58].widths[1], barY, 0);
            }
            graphics.setColor(0);
            graphics.drawLine(0, barY - 1, GameCanvas.screenWidth, barY - 1);
            GameCanvas.sprites[58].drawFrame(graphics, 2, GameCanvas.screenWidth * phase / phaseEnd, barY, 0);
            graphics.drawLine(0, barY + GameCanvas.sprites[58].heights[2], GameCanvas.screenWidth, barY + GameCanvas.sprites[58].heights[2]);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Loading a level above 0 shows a briefing: the level name 177 + stageIndex, heading
            // 246, and two texts 248 + 2(stageIndex - 1) and the one after it. Stage 3 uses 252
            // and 253.
            if (GameCanvas.currentScreen == 80 && Stage.stageIndex > 0) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, GameCanvas.screenWidth - 20, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, GameCanvas.screenWidth - 20, lineHeight);
                Sound.selectTileset(1);
                Sound.setPalette(1);
                Sound.drawTextById(graphics, 177 + Stage.stageIndex, GameCanvas.screenWidth >> 1, 30, 1);
                Sound.setPalette(0);
                Sound.drawTextById(graphics, 246, GameCanvas.screenWidth >> 1, 30 + 2 * lineHeight, 1);
                int hints = Sound.countLinesById(248 + (Stage.stageIndex - 1 << 1), GameCanvas.screenWidth - 40);
                Sound.drawTextBlock(graphics, 248 + (Stage.stageIndex - 1 << 1), 20, 30 + 4 * lineHeight, GameCanvas.screenWidth - 40, hints * lineHeight, 0, 0);
                int entryLines = Sound.countLinesById(249 + (Stage.stageIndex - 1 << 1), GameCanvas.screenWidth - 40);
                Sound.drawTextBlock(graphics, 249 + (Stage.stageIndex - 1 << 1), 20, 30 + (hints + 4) * lineHeight, GameCanvas.screenWidth - 40, entryLines * lineHeight, 0, 0);
                // Once loading is done, text 266 blinks, shown for 8 frames of every 16 while
                // updateMissionLoad waits for the key.
                if (phase >= phaseEnd && GameCanvas.frameCounter % 16 < 8) {
                    Sound.setPalette(1);
                    Sound.drawTextBlock(graphics, 266, 2, GameCanvas.screenHeight - 2 * lineHeight, GameCanvas.screenWidth - 4, 2 * lineHeight, 0, 1);
                }
            }
            // Text 98 is drawn right-aligned at the bottom while phases remain.
            if (phase < phaseEnd) {
                Sound.selectTileset(1);
                Sound.setPalette(1);
                Sound.drawTextById(graphics, 98, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2 * lineHeight, 8);
            }
            return;
        }
        if (GameCanvas.currentScreen != 10) {
            graphics.setColor(72222);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.currentScreen == 80 && Stage.stageIndex > 0) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, GameCanvas.screenWidth - 20, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, GameCanvas.screenWidth - 20, lineHeight);
                Sound.selectTileset(1);
                Sound.setPalette(1);
                Sound.drawTextById(graphics, 177 + Stage.stageIndex, GameCanvas.screenWidth >> 1, 30, 1);
                Sound.setPalette(0);
                Sound.drawTextById(graphics, 246, GameCanvas.screenWidth >> 1, 30 + 2 * lineHeight, 1);
                int hints = Sound.countLinesById(248 + (Stage.stageIndex - 1 << 1), GameCanvas.screenWidth - 40);
                Sound.drawTextBlock(graphics, 248 + (Stage.stageIndex - 1 << 1), 20, 30 + 4 * lineHeight, GameCanvas.screenWidth - 40, hints * lineHeight, 0, 0);
                int entryLines = Sound.countLinesById(249 + (Stage.stageIndex - 1 << 1), GameCanvas.screenWidth - 40);
                Sound.drawTextBlock(graphics, 249 + (Stage.stageIndex - 1 << 1), 20, 30 + (hints + 4) * lineHeight, GameCanvas.screenWidth - 40, entryLines * lineHeight, 0, 0);
                if (phase >= phaseEnd && GameCanvas.frameCounter % 16 < 8) {
                    Sound.setPalette(1);
                    Sound.drawTextById(graphics, 266, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 2 * lineHeight, 1);
                }
            }
            if (phase < phaseEnd) {
                Sound.selectTileset(1);
                Sound.setPalette(1);
                Sound.drawTextById(graphics, 98, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2 * lineHeight, 8);
            }
        } else {
            // Screen 10 gets a plain dark fill with a row of dots in place of the bar.
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Dots are 4 px squares every 6 px across an even width of up to screenWidth - 4, ending
        // at the progress point. With a 240 px screen the width is 236 and dots start at 2. At
        // phase 6 of 12 the end is 238 × 6 / 12 = 119, which gives 20 dots.
        int dotsWidth = (GameCanvas.screenWidth - 4) / 2 << 1;
        int startX = (GameCanvas.screenWidth - dotsWidth) / 2;
        int endX = (startX + dotsWidth) * phase / phaseEnd;
        graphics.setColor(16777215);
        for (; startX <= endX; startX += 6) {
            graphics.fillRect(startX, GameCanvas.screenHeight - 1 - 4, 4, 4);
        }
    }
}
