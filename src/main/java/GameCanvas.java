/*
 * Drives the game's canvas: one frame thread in run() turns key events collected by keyPressed and
 * keyReleased into per-frame bit masks, steps the logic of the current screen number in
 * updateScreen, then repaints, and paint draws the same screen number. Screen changes requested
 * through setScreen are deferred to applyScreenChange at the end of each update, which runs the
 * new screen's entry step. Pausing goes through the gameState bit field under pauseLock:
 * hideNotify, a long gap between frames or a wider-than-tall size pause the game, and a key press
 * resumes it. Almost everything is static, so the rest of the game reads and writes screen size,
 * input masks and HUD state here directly. Integer trigonometry, the in-play HUD and radar, a
 * flash-streak effect and a small queue of floating texts live here too.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

   /** Checkpoint copies of the stage-goal counters and wingmenCalled; written by PlayerShip.saveCheckpoint, restored by applyMode. */
   static int savedEnemyKills;
   static int savedMissilesFired;
   static int savedBombsUsed;
   static int savedShieldsUsed;
   static int savedItemsCollected;
   static int savedHitsTaken;
   static int savedBonusScore;
   static int savedPlayTime;
   static boolean savedWingmenCalled;

   /** Per-stage kills counted by Enemy.hit, by enemy group; reset by Stage.resetStage, shown on the results page. */
   static int smallKills;
   static int droneKills;
   static int turretKills;
   static int gunKills;
   static int bossKills;

   /** Per-stage kills counted by Enemy.hit, by the weapon that made them (0, 1, 2, 4). */
   static int cannonKills;
   static int missileKills;
   static int laserKills;
   static int bombKills;

   /** Stage goals 1 and 2 met (one star each); set in Stage.advanceLevel, reset per stage. */
   static boolean bonusOneDone;
   static boolean bonusTwoDone;

   /** Set when the player calls the wingmen this stage; reset per stage and saved at checkpoints. */
   static boolean wingmenCalled;

   /** Per-stage counter reset by Stage.resetStage; nothing else writes or reads it. */
   static int hitsTaken;

   /** Set to a quarter of the screen width when the ship turns to its left-facing form; Stage.paintStage counts it down; nothing reads it. */
   static int shakeAmount;

   /** Objects created by Stage.loadStageInfo(true, true), added by kind; never reset or read. */
   static int enemiesTotal;
   static int squadsTotal;
   static int carriersTotal;
   static int turretsTotal;
   static int minesTotal;

   /** Empties the floating-text list. */
   static void clearSprites() {
      spriteCount = 0;
   }

   /** Set by GameScreens.loadGame before the save is read; until then saveGame writes nothing. */
   static boolean saveEnabled;

   /** Set on mission confirm, cleared when the player dies; read at stage end for bonusTier. */
   static boolean bonusFlag;

   /** Missions finished without dying, counted up to 5 by Stage; saved. */
   static byte bonusTier;

   /** Lifetime kill totals, each summed at stage end from the per-stage kill counters; saved. */
   static int totalSmallAndDroneKills;
   static int totalTurretKills;
   static int totalGunKills;
   static int totalBossKills;
   static int totalCannonKills;
   static int totalMissileKills;
   static int totalLaserKills;
   static int totalBombKills;

   /** Lifetime count of finished missions; saved. */
   static int levelsPlayed;

   /** Lifetime score total, summed from PlayerShip.score at stage end; saved. */
   static int totalScore;

   /** Cleared when a stage script starts stepping (Actor.runStageScript); nothing reads it. */
   static boolean scriptPaused;

   /**
    * Input orientation for isHeld, isDown and isSeen: 1 when the screen is at least as wide as
    * tall, so those helpers test their second mask, else 0 and the first mask. Set only in
    * applySize; a square 240×240 screen gives 1 here while orientation stays 0.
    */
   private static int landscape;



   /**
    * Bits of keys currently down, one bit per keyCodes row; set by keyPressed and cleared by
    * releaseKey and resetInput.
    */
   private static long keysDown = 0L;

   /**
    * Bits pressed since the last frame; run copies it into keysHeld and clears it each frame, so a
    * press shorter than a frame still counts once.
    */
   private static long keysPressed = 0L;

   /**
    * Per-frame press edges read through isHeld; filled from keysPressed before the update and
    * zeroed after it, so each press is non-zero for exactly one update.
    */
   private static long keysHeld = 0L;

   /**
    * Number of input bits, keyCodes.length (64), set in initKeys; bounds the double-tap scan in
    * run.
    */
   private static int keyCount;

   /**
    * frameCounter value of each bit's last single press; reset to 0 after a double tap.
    */
   private static long[] keyTimes;

   /**
    * Bits pressed twice within 15 frames; built in run and cleared again after the frame's update.
    */
   private static long doubleTapKeys = 0L;


   /**
    * Bits released since the last frame; set in releaseKey and cleared by run before the update.
    */
   private static long keysReleased = 0L;

   /**
    * Auto-repeat mask for isSeen: it receives every key still down whenever a new press arrived or
    * 300 ms passed since the last refresh, and is cleared after each update.
    */
   private static long keysSeen = 0L;

   /**
    * Time in ms of the last keysSeen refresh, which spaces held-key repeats 300 ms apart.
    */
   private static long lastInputTime = 0L;

   /**
    * Frames left during which run discards all key bits; when it reaches 0, resetInput also clears
    * keysSeen and restarts the repeat clock.
    */
   private static int resetDelay = 0;


   /**
    * Last eight digits typed, as a number kept below codeModulus.
    */
   private static int codeBuffer;

   /**
    * 10^8, built in initKeys, so codeBuffer keeps exactly eight decimal digits.
    */
   private static int codeModulus;

   /**
    * Gates the digit tracking in keyPressed.
    */
   private static boolean cheatEnabled = true;


   // Key codes per input bit; the bit index is the row index.
   private static final int[][] keyCodes = new int[][]{{48},{49},{50},{51},{52},{53},{54},{55},{56},{57},{35},{42},{-6},{-7},{-5},{-3},{-4},{-1},{-2},new int[0],
         {0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},
         {0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},
         {0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0},
         {0},{0},{0},{0},{0},{0},{0},{0},{0},{0},{0}};

   /**
    * Bits set by the digit sequences matched in keyPressed; reset to 0 in initKeys.
    */
   private static int codeFlags;

   public static GameCanvas instance;

   public static Display display;

   /**
    * When true, run sleeps so that each frame takes at least 65 ms.
    */
   private static boolean limitFrameRate = true;

   /**
    * Timestamp of the current frame in ms, shared by run and tickFrameTime.
    */
   private static long frameNow;

   /**
    * Timestamp of the previous frame; while it is 0, run sets it to the current time so the first
    * delta is zero.
    */
   private static long framePrev = 0L;

   /**
    * Bit field of the loop state: bit 1 keeps run looping, bit 2 marks the game paused, bit 4 must
    * be set before pauseGame or the frame-gap check can pause, and bit 8 makes run wait after its
    * update until bit 2 appears. shutdown writes 0 to end the loop; a resume writes 1 and then
    * adds 4.
    */
   private static int gameState = 1;

   public static Random random;

   public static int screenWidth = 352;

   public static int screenHeight = 416;

   /**
    * Monitor shared by pauseGame and the resume branch of keyPressed, which run on different
    * threads.
    */
   private static Object pauseLock = new Object();

   /**
    * Held while applySize writes the size fields; its waiters are woken with notifyAll.
    */
   public static Object sizeLock = new Object();

   /**
    * Longest allowed gap between frames in ms while bit 4 is set; a longer gap pauses the game.
    * Zero or less turns that check off and lets hideNotify pause instead.
    */
   public static short idleTimeout;

   /**
    * 0 when height is at least width, 1 when wider; picks the warning text in paint.
    */
   private static int orientation;

   /**
    * Quarter-turn lookup for sinDeg and angleOf: 46 values scaled by 1000, index = degrees / 2
    * from 0 to 90 degrees, falling from 1000 to 0.
    */
   private static final short[] sineTable = new short[]{1000,999,997,994,990,984,978,970,961,951,939,927,  913,898,882,866,848,829,809,788,766,743,719,694,669,642,615,587,559,529,500,469,438,406,374,342,309,275,241,207,173,139,104,69,34,0};

   public static acecombat midlet;

   /**
    * True while the screen is wider than tall; paint then shows only the rotate message, run skips
    * updateScreen, and the resume key is ignored.
    */
   public static boolean rotateWarning = false;

   /**
    * Sprite sets by number; the HUD, briefing panel and edge markers read frames and sizes from
    * entries 14, 34, 39, 44, 46, 47, 50 and 53.
    */
   public static FrameSet[] sprites;

   public static Limb playerUnit;

   public static Limb targetUnit;

   public static Limb focusUnit;

   /**
    * Incremented at the top of every loop pass, paused passes included; the double-tap window is
    * measured in these frames.
    */
   public static int frameCounter;

   /**
    * Screen number that selects the branch in both updateScreen and paint.
    */
   public static int currentScreen;

   /**
    * Pending screen set by setScreen and applied by applyScreenChange.
    */
   private static int nextScreen;

   public static int menuIndex;

   public static int menuCount;

   public static int selectedItem;

   public static int itemCount;

   public static int pageIndex;

   public static int pageTotal;

   public static int enemyCount;

   public static int bulletCount;

   public static int missileCount;

   public static int scoreTotal;

   public static int livesLeft;

   public static int mapWidth;

   public static int mapHeight;

   public static int cameraX;

   public static int cameraY;

   public static int targetX;

   public static int targetY;

   public static int speedLevel;

   public static int ammoCount;

   public static boolean gamePaused = false;

   public static byte soundVolume;

   public static boolean quitRequested;

   public static int hitCount;

   public static int missileTimer;

   public static int comboCount;

   public static int shieldTimer;

   public static int fireDelay;

   public static int heatLevel;

   public static int altitude;

   public static int throttle;

   static boolean mapVisible = false;

   public static int flareCount;

   public static int radarRange;

   public static int scrollX;

   public static int scrollY;

   public static int waveNumber;

   public static boolean menuOpen = false;

   public static boolean helpShown = false;

   static int fadeLevel = 0;

   /**
    * Countdown for screens 115 and 116; set to 8 when screen 90 switches to 115.
    */
   static int transitionCountdown;

   /**
    * When set, the next briefing paint redraws the stage behind the panel once and clears it.
    */
   static boolean needsRedraw;

   static boolean soundLoaded = false;

   /**
    * Enables extra key actions on screens 56, 60 and 70.
    */
   static boolean cheatKeysEnabled = false;

   /**
    * Marks that the bit-3 key was pressed during a briefing, so its slide-out switches to the next
    * language and replays the briefing.
    */
   private static boolean cycleLanguageRequested = false;

   /**
    * Arguments of the last enterMission call, reused when the briefing is replayed.
    */
   private static int savedTextId;

   private static int savedUnusedArg;

   private static int savedFlags;

   /**
    * Radar background built once by buildRadarImage and drawn by both HUD variants.
    */
   private static Image radarImage = null;

   /**
    * Ticks left for the blinking HUD message; counted down in drawPlayHud, once per HUD paint
    * rather than per update.
    */
   static int messageTimer = 0;

   static int messageId;

   /**
    * Set when a briefing panel is fully in; makes the HUD draw full-screen overlay 0.
    */
   static boolean showHint;

   /**
    * Flash-streak slots, 30 rows: rows 0 to 5 are main streaks and rows 6 to 29 their secondaries.
    * Column 0 is remaining life, 1 the y row, 2 the start x, 3 the length, 4 the dash count drawn
    * after it, 6 the number of secondaries, so each row needs at least 7 columns.
    */
   static int[][] particles;

   /**
    * Briefing state: 0 sliding in, 1 shown, 2 sliding out.
    */
   private static int missionPhase;

   /**
    * Slide position from 0 to 7, each step a seventh of the screen width.
    */
   private static int phaseTimer;

   /**
    * Text id of the briefing, drawn one page at a time.
    */
   private static int missionId;

   /**
    * Frame number plus one of sprite set 47 drawn on the panel; 0 draws none. enterMission sets it
    * to 1.
    */
   private static int pictureFrame;

   /**
    * Panel text origin, taken from rectangle [0][2] of sprite set 44 inset by 2 pixels.
    */
   private static int panelX;

   private static int panelY;

   /**
    * Text width of the panel, taken from pointW, used to wrap the briefing text.
    */
   private static int panelTextWidth;

   /**
    * Text height of the panel, taken from pointH; divided by fontSize to get linesPerPage.
    */
   private static int panelTextHeight;

   /**
    * Horizontal inset of the panel; enterMission computes it as (w − w) / 2, which is 0.
    */
   private static int listOffset;

   /**
    * Flags passed to enterMission: bit 1 starts with the panel already shown, bit 2 hands the end
    * of the text to Actor.stageOwner.runStageScript.
    */
   private static int missionFlags;

   /**
    * Number of pages in the briefing text.
    */
   private static int pageCount;

   /**
    * Lines that fit on one page.
    */
   private static int linesPerPage;

   /**
    * Page currently shown, from 0; drawing starts at line pageCursor × linesPerPage.
    */
   private static int pageCursor;

   /**
    * Delay between the page-turn key and the turn itself: set to 7 and counted down to 1.
    */
   private static int pageTurnDelay;

   /**
    * When true, the briefing paint redraws the stage first.
    */
   private static boolean repaintStage;

   /**
    * Number of floating-text entries in use, at most 16.
    */
   static int spriteCount = 0;

   /**
    * Nine shorts per floating text: tileset, palette, x, y, x speed, y speed, remaining life, a
    * wait flag and a spare slot.
    */
   private static short[] spriteData = new short[144];

   /**
    * Text of each floating entry, at the same index as its spriteData block.
    */
   private static short[][] spriteTexts = new short[16][];

   /**
    * Builds the bit mask of a key code by scanning every row of keyCodes; a code found in several
    * rows sets several bits, and an unknown code gives 0. Code 0 matches every filler row from 20
    * to 63.
    */
   private static long keyToMask(int key) {
      long bit = 0L;

      for(int row = 0; row < keyCodes.length; ++row) {
         for(int entry = 0; entry < keyCodes[row].length; ++entry) {
            if (keyCodes[row][entry] == key) {
               bit |= 1L << row;
            }
         }
      }

      return bit;
   }

   /**
    * Moves the key's bits from keysDown into keysReleased; unknown codes are ignored.
    */
   private static void releaseKey(int key) {
      long bit = keyToMask(key);
      if (bit == 0L) {
         return;
      } else {
         keysDown &= ~bit;
         keysReleased |= bit;
      }
   }

   /**
    * MIDP key callback on the event thread. Code 0 is dropped first, because keyToMask(0) would
    * set all filler rows 20 to 63. While paused nothing is recorded; otherwise a digit feeds the
    * code buffer and the key's bits go into keysDown and keysPressed.
    */
   public final void keyPressed(int key) {
      if (key != 0) {
         long bit = keyToMask(key);
         if (bit != 0L) {
            if ((gameState & 2) == 2) {
               // While paused only this key resumes the game.
               if ((bit & 32L) != 0L) {
                  // The paused bit is tested again inside the lock, since pauseGame or another
                  // resume may have changed it after the first test.
                  synchronized(pauseLock) {
                     if ((gameState & 2) == 2) {
                        // While the rotate warning is up the resume key does nothing and the game
                        // stays paused.
                        if (rotateWarning) {
                           return;
                        }

                        resetInput();
                        System.gc();
                        Sound.resumeAudio();
                        System.gc();
                        Sound.afterResume();
                        // Assigning 1 drops the paused bit and bit 8 together; bit 4 is added back
                        // so later pauses still work.
                        gameState = 1;
                        gameState |= 4;
                        // Restarting the frame clock keeps the paused time out of the next delta,
                        // which would otherwise exceed idleTimeout and pause again at once.
                        tickFrameTime();
                     }

                     pauseLock.notify();
                     return;
                  }
               }

               return;
            }

            // Digit keys feed a rolling eight-digit cheat code.
            if (cheatEnabled && bit >= 1L && bit <= 512L) {
               // Only a single-digit mask from 1 to 512 (rows 0 to 9) gets here, and the digit is
               // its row index. Example: buffer 12345678 and key 9 give 123456789 mod 10^8 =
               // 23456789; since the buffer stays below 10^8, the multiplication never overflows
               // an int.
               codeBuffer *= 10;
               codeBuffer += maskToIndex(bit) - maskToIndex(1L);
               codeBuffer %= codeModulus;
               // A match sets one codeFlags bit and empties the buffer, so the next sequence
               // starts fresh.
               switch(codeBuffer) {
                  case 61363848:
                     codeFlags |= 2;
                     codeBuffer = 0;
                     break;
                  case 84836316:
                     codeFlags |= 1;
                     codeBuffer = 0;
               }
            }

            // keysDown tracks the level of the key, keysPressed the edge that the next frame will
            // see.
            keysDown |= bit;
            keysPressed |= bit;
         }
      }
   }

   /**
    * Release callback; unlike keyPressed it also records releases while paused.
    */
   public final void keyReleased(int key) {
      releaseKey(key);
   }

   /**
    * Sizes keyTimes to one slot per input bit and builds codeModulus = 10^8 by eight
    * multiplications. It has to run before a digit reaches keyPressed, because codeBuffer %=
    * codeModulus divides by zero while codeModulus is still 0.
    */
   private static void initKeys() {
      keyCount = keyCodes.length;
      keyTimes = new long[keyCount];
      codeModulus = 1;
      codeFlags = 0;
      codeBuffer = 0;

      for(int i = 0; i < 8; ++i) {
         codeModulus *= 10;
      }

   }

   /**
    * Drops every key mask and restarts the 300 ms repeat clock, leaving keyTimes and doubleTapKeys
    * alone. Called on pause, resume, size change and after the splash, so keys pressed before
    * those events have no effect afterwards.
    */
   public static void resetInput() {
      keysPressed = 0L;
      keysHeld = 0L;
      keysReleased = 0L;
      keysDown = 0L;
      keysSeen = 0L;
      lastInputTime = System.currentTimeMillis();
   }

   /**
    * Returns the row whose single bit equals mask, or Integer.MIN_VALUE when mask is 0 or has more
    * than one bit.
    */
   private static int maskToIndex(long mask) {
      for(int index = 0; index < keyCodes.length; ++index) {
         if (1L << index == mask) {
            return index;
         }
      }

      return Integer.MIN_VALUE;
   }

   /**
    * Tests this frame's presses against landscapeMask when landscape is 1, otherwise against
    * portraitMask; the calls in this class pass the same mask twice.
    */
   public static boolean isHeld(long portraitMask, long landscapeMask) {
      if (landscape == 1) {
         if ((keysHeld & landscapeMask) != 0L) {
            return true;
         }
      } else if ((keysHeld & portraitMask) != 0L) {
         return true;
      }

      return false;
   }

   /**
    * Same mask choice, but against keys currently down, so it stays true for as long as the key is
    * held.
    */
   public static boolean isDown(long portraitMask, long landscapeMask) {
      if (landscape == 1) {
         if ((keysDown & landscapeMask) != 0L) {
            return true;
         }
      } else if ((keysDown & portraitMask) != 0L) {
         return true;
      }

      return false;
   }

   /**
    * Same mask choice against keysSeen, which is true on the press frame and again every 300 ms
    * while the key stays down; used for held-key scrolling.
    */
   public static boolean isSeen(long portraitMask, long landscapeMask) {
      if (landscape == 1) {
         if ((keysSeen & landscapeMask) != 0L) {
            return true;
         }
      } else if ((keysSeen & portraitMask) != 0L) {
         return true;
      }

      return false;
   }

   /**
    * Leaves every static field untouched; only the public constructor sets instance, display and
    * the size fields.
    */
   protected GameCanvas() {
   }

   /**
    * Sound.readSettings runs first, and full-screen mode is set before getWidth and getHeight so
    * the sizes are those of the full-screen canvas. applySize then fixes orientation and may
    * already pause with the rotate warning, initKeys prepares the key tables, tickFrameTime starts
    * the frame clock, and bit 4 allows pausing.
    */
   public GameCanvas(acecombat parent, Display d) {
      midlet = parent;
      instance = this;
      display = d;
      Sound.readSettings();
      random = new Random();
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      if (screenWidth <= screenHeight) {
         orientation = 0;
      } else {
         orientation = 1;
      }

      applySize(screenWidth, screenHeight);
      initKeys();
      tickFrameTime();
      gameState |= 4;
   }

   /**
    * Moves the frame clock to now and returns the ms since the previous tick; called after
    * loading, resuming or saving so that time is not counted as a frame gap.
    */
   public static long tickFrameTime() {
      frameNow = System.currentTimeMillis();
      long delta = frameNow - framePrev;
      framePrev = frameNow;
      return delta;
   }

   /**
    * Saves and stops through shutdown, then tells the MIDlet it is destroyed; any exception on the
    * way is swallowed.
    */
   public static void quitGame() {
      try {
         shutdown();
         midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   /**
    * Loads a bundled resource through the acecombat class with a leading slash added, so "a.bin"
    * becomes "/a.bin". A missing resource becomes an IOException, and it or any error from the
    * class lookup is thrown unchanged through rethrow without being declared.
    */
   public static DataInputStream openResource(String resPath) {
      try {
         String path = "/" + resPath;
         InputStream in = Class.forName("acecombat").getResourceAsStream(path);
         if (in == null) {
            throw new IOException("File not found: " + path);
         } else {
            return new DataInputStream(in);
         }
      } catch (Throwable t) {
         // rethrow always throws; the throw keyword only ends the method for Java's flow rules.
         throw GameCanvas.<RuntimeException>rethrow(t);
      }
   }

   /**
    * Checks run in priority order: a platform request draws nothing, the rotate warning replaces
    * everything, a non-zero Sound.saveState shows its error screen, and a paused game shows the
    * splash. Only then does currentScreen pick the painter; unknown screen numbers draw nothing.
    */
   public final void paint(Graphics g) {
      if (Sound.isPlatformRequested()) {
         return;
      }

      if (rotateWarning) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(255, 255, 255);
         if (Sound.textsLoaded) {
            int boxWidth = screenWidth >> 1;
            Sound.selectTileset(1);
            Sound.setPalette(0);
            if (orientation == 1) {
               // The warning box is half the screen wide and centred; its top is (height − lines ×
               // fontSize) / 2, e.g. 3 lines at 16 px on a 416-pixel screen start at y 184.
               int lines = Sound.countLinesById(324, boxWidth);
               Sound.drawTextBlock(g, 324, screenWidth - boxWidth >> 1, screenHeight - lines * Sound.fontSize >> 1, boxWidth, lines * Sound.fontSize, 0, 17);
            } else {
               int lines = Sound.countLinesById(323, boxWidth);
               Sound.drawTextBlock(g, 323, screenWidth - boxWidth >> 1, screenHeight - lines * Sound.fontSize >> 1, boxWidth, lines * Sound.fontSize, 0, 17);
            }
         } else if (orientation == 1) {
            // Anchor 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the two lines sit just above
            // and below the centre.
            g.drawString("PLEASE SWITCH BACK TO", screenWidth >> 1, screenHeight >> 1, 33);
            g.drawString("PORTRAIT VIEW TO USE.", screenWidth >> 1, screenHeight >> 1, 17);
         } else {
            // Font.getFont(0, 0, 0) is the system face, plain style, medium size; its height
            // spaces the three lines.
            Font font = Font.getFont(0, 0, 0);
            g.setFont(font);
            int fh = font.getHeight();
            g.drawString("PLEASE SWITCH BACK", screenWidth >> 1, (screenHeight >> 1) - fh / 2, 33);
            g.drawString("TO LANDSCAPE", screenWidth >> 1, (screenHeight >> 1) + fh / 2, 33);
            g.drawString("VIEW TO USE.", screenWidth >> 1, (screenHeight >> 1) + fh * 3 / 2, 33);
         }

         return;
      }

      if (Sound.saveState != 0) {
         Sound.drawErrorScreen(g);
         return;
      }

      if ((gameState & 2) == 2) {
         Sound.drawSplash(g);
         return;
      }

      switch(currentScreen) {
         case 0:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
         case 10:
            GameScreens.paintProgress(g);
            break;
         case 11:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
         case 20:
            GameScreens.paintIntro(g);
            break;
         case 30:
            GameScreens.paintSplash(g);
            break;
         case 40:
            GameScreens.paintLogo(g);
            break;
         // These screens paint the default screen and then fall through into the empty case 42,
         // which draws nothing of its own.
         case 41:
         case 51:
         case 55:
         case 80:
         case 85:
         case 95:
            GameScreens.paintProgress(g);
         case 42:
            break;
         case 50:
            GameScreens.paintScreen(g);
            break;
         case 52:
            GameScreens.paintAwards(g);
            break;
         case 56:
            if (needsRedraw) {
               Stage.paintStage(g);
               needsRedraw = false;
            }

            // The clip opens from the right edge and widens by screenWidth / 7 per slide step;
            // e.g. width 352 and phaseTimer 3 give clipX 202 and a 150-pixel clip. Once the panel
            // is shown the clip covers the full width.
            int step = screenWidth / 7;
            int clipX = screenWidth - listOffset - phaseTimer * step;
            if (missionPhase == 1) {
               clipX = listOffset;
            }

            if (repaintStage) {
               Stage.paintStage(g);
            }

            g.setClip(clipX, 0, screenWidth - listOffset - clipX, screenHeight);
            int w = screenWidth;
            sprites[44].drawFrame(g, 0, screenWidth - listOffset - w, 0, 0);
            // Frame 1 of set 44 is drawn only while more pages follow.
            if (pageCursor < pageCount - 1) {
               sprites[44].drawFrame(g, 1, screenWidth - listOffset - w, 0, 0);
            }

            if (missionPhase == 1) {
               // Set 47 is loaded in flight only on rocket stages and in mode 1.
               if (pictureFrame != 0 && sprites[47] != null) {
                  sprites[47].drawFrame(g, pictureFrame - 1, sprites[44].pointX[0][0], sprites[44].pointY[0][0], 0);
               }

               Sound.selectTileset(1);
               Sound.setPalette(0);
               // Text starts at line pageCursor × linesPerPage of the wrapped text, inside the
               // panel rectangle.
               Sound.drawTextBlock(g, missionId, panelX, panelY, panelTextWidth, panelTextHeight, pageCursor * linesPerPage, 0);
               Sound.selectTileset(1);
               Sound.setPalette(1);
               // Text 272 is centred (anchor 3, HCENTER|VCENTER) on rectangle [0][1] of set 44.
               Sound.drawTextById(g, 272, sprites[44].pointX[0][1] + sprites[44].pointW[0][1] / 2, sprites[44].pointY[0][1] + sprites[44].pointH[0][1] / 2, 3);
            }

            // The full clip is restored so later drawing is not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
         case 60:
            GameScreens.paintCarousel(g);
            break;
         case 70:
            GameScreens.paintUpgrades(g);
            break;
         case 90:
            Stage.paintStage(g);
            break;
         case 100:
         case 110:
         case 111:
            GameScreens.paintProgress(g);
            break;
         case 104:
            Stage.paintRewards(g);
            break;
         case 105:
            Stage.paintResults(g);
            break;
         case 106:
            Stage.paintPause(g);
            break;
         case 107:
            Stage.paintGameOver(g);
            break;
         case 108:
            GameScreens.paintList(g);
            break;
         case 115:
         case 116:
            break;
         default:
            return;
      }

   }

   /**
    * One pass per frame: handle quit and pause, time the frame, settle the input masks, update the
    * current screen, clear per-frame input, then repaint and wait for the paint. The loop ends
    * when shutdown clears bit 1.
    */
   public final void run() {
      while((gameState & 1) == 1) {
         ++frameCounter;

         try {
            if (Sound.isPlatformRequested()) {
               quitGame();
               return;
            }

            // While paused the loop only repaints every 100 ms so the pause splash stays up; frame
            // timing is left alone, so the paused time stays in the gap until the resume restarts
            // the clock.
            if ((gameState & 2) == 2) {
               Thread.sleep(100L);
               this.repaint();
               this.serviceRepaints();
               continue;
            }
         } catch (Exception e) {
         }

         frameNow = System.currentTimeMillis();
         if (framePrev == 0L) {
            framePrev = frameNow;
         }

         long delta = frameNow - framePrev;
         // A frame gap longer than idleTimeout ms pauses the game, e.g. idleTimeout 2000 and a
         // 3000 ms gap; once pauseGame sets bit 2, this pass skips updateScreen.
         if (idleTimeout > 0 && (gameState & 4) == 4 && delta > idleTimeout) {
            pauseGame();
         }

         // Cap the frame rate at one frame per 65 ms.
         if (limitFrameRate && delta < 65L) {
            try {
               // Example: a 20 ms frame sleeps 45 ms. If the wake-up comes a second or more late,
               // frameNow keeps its pre-sleep value so the extra delay is not passed to the game.
               Thread.sleep(65L - delta);
            } catch (Exception e) {
            }

            long now = System.currentTimeMillis();
            if (now - frameNow < 1000L) {
               frameNow = now;
            }

            delta = frameNow - framePrev;
         }

         // Longer gaps are clamped so one update never advances by more than 4 s.
         if (delta > 4000L) {
            delta = 4000L;
         }

         // Any new press refreshes keysSeen at once, so a fresh key is seen on its first frame.
         if (keysPressed != 0L || System.currentTimeMillis() - lastInputTime > 300L) {
            keysSeen |= keysDown;
            lastInputTime = System.currentTimeMillis();
         }

         // Uses up the input-blocking frames set when the splash ends; keys still held count as up
         // until the countdown is over.
         if (resetDelay > 0) {
            --resetDelay;
            keysDown = 0L;
            keysPressed = 0L;
            keysReleased = 0L;
            if (resetDelay == 0) {
               resetInput();
            }
         }

         // keysHeld becomes this frame's snapshot of presses; presses that arrive during the
         // update go into keysPressed and wait for the next frame.
         framePrev = frameNow;
         keysHeld = keysPressed;
         keysPressed = 0L;

         // A second press within 15 frames counts as a double tap.
         for(int i = 0; i < keyCount; ++i) {
            long mask = 1L << i;
            if ((keysHeld & mask) != 0L) {
               // Example: presses on frames 100 and 110 differ by 10, so the key becomes a double
               // tap and its time resets to 0, making a third press start a new window.
               if (frameCounter - keyTimes[i] < 15L) {
                  doubleTapKeys |= mask;
                  keyTimes[i] = 0L;
               } else {
                  keyTimes[i] = frameCounter;
               }
            }
         }

         keysReleased = 0L;
         // A pending save state takes the frame instead of the screen logic.
         if (Sound.saveState != 0) {
            Sound.updateSaveState();
         } else if ((gameState & 2) != 2) {
            boolean runUpdate = true;
            if (rotateWarning) {
               runUpdate = false;
            }

            if (runUpdate) {
               updateScreen(delta);
            }
         }

         // Per-frame masks are cleared after the update, so each press is acted on in exactly one
         // update.
         keysHeld = 0L;
         keysSeen = 0L;
         doubleTapKeys = 0L;

         for(int r = 0; r < 32; ++r) {
            if (0L != 0L) {
               for(int j = 0; j < keyCodes[r].length; ++j) {
                  releaseKey(keyCodes[r][j]);
               }
            }
         }

         if ((gameState & 8) == 8) {
            while((gameState & 2) != 2) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }
         }

         Sound.openInfoUrl();
         // A shutdown during the update clears bit 1, so the final repaint is skipped.
         if ((gameState & 1) == 1) {
            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   /**
    * MIDP calls this when the canvas leaves the screen. With a positive idleTimeout the frame-gap
    * check in run does the pausing, so this only acts when that check is off.
    */
   public final void hideNotify() {
      if (idleTimeout <= 0) {
         pauseGame();
      }

   }

   /**
    * Input is always reset, even when no pause follows. The game pauses only when bit 4 is set,
    * Sound.textsLoaded is true, and it is running, not yet paused and bit 8 is clear; then bit 2
    * is set and every player stops. Calling it while already paused changes nothing but the input
    * reset.
    */
   public static void pauseGame() {
      synchronized(pauseLock) {
         resetInput();
         if ((gameState & 4) != 4) {
            return;
         }

         if (!Sound.textsLoaded) {
            return;
         }

         if ((gameState & 1) == 1 && (gameState & 2) != 2 && (gameState & 8) != 8) {
            gameState |= 2;
            Sound.pauseAllPlayers();
         }

         pauseLock.notify();
      }
   }

   /**
    * Acts only while bit 1 is set: stops audio if it was started, saves with
    * GameScreens.saveGame(true) and writes 0 to gameState, which ends run's loop; later calls do
    * nothing.
    */
   public static void shutdown() {
      if ((gameState & 1) == 1) {
         if (Sound.audioStarted) {
            Sound.shutdownAudio();
         }

         GameScreens.saveGame(true);
         tickFrameTime();
         gameState = 0;
      }
   }

   /**
    * Records the new size and orientation under sizeLock and wakes its waiters. A wider-than-tall
    * size raises the rotate warning and tries to pause; a taller size clears the warning but does
    * not resume, which still needs the resume key. landscape is updated afterwards, outside the
    * lock, and input is reset.
    */
   private static void applySize(int w, int h) {
      synchronized(sizeLock) {
         rotateWarning = false;
         screenWidth = w;
         screenHeight = h;
         if (w <= h) {
            orientation = 0;
         } else {
            orientation = 1;
         }

         // Landscape orientation is not supported: show a warning and pause.
         if (orientation == 1) {
            rotateWarning = true;
            pauseGame();
         }

         sizeLock.notifyAll();
      }

      // w − h is negative only for a taller screen, so a square screen counts as landscape here.
      if (screenWidth - screenHeight < 0) {
         landscape = 0;
      } else {
         landscape = 1;
      }

      resetInput();
   }

   /**
    * MIDP callback when the canvas size changes; forwards the new size to applySize.
    */
   protected final void sizeChanged(int w, int h) {
      applySize(w, h);
   }

   /**
    * Returns sinDeg shifted by a quarter turn, giving 0 at 0°, 1000 at 90°, 0 at 180° and −1000 at
    * 270°.
    */
   public static final int cosDeg(int degrees) {
      return sinDeg(90 - degrees);
   }

   /**
    * Returns −1000 to 1000 from sineTable: the angle is first brought into 0..359 (one addition of
    * 360 is enough after %), then each quarter mirrors or negates the table. Traced values: 0°
    * gives 1000, 90° gives 0, 180° gives −1000, 270° gives 0, and 60° reads index 30, which is
    * 500. In the first quarter odd degrees round down, so 61° also reads index 30.
    */
   public static int sinDeg(int degrees) {
      int d;
      for(d = degrees % 360; d < 0; d += 360) {
      }

      if (d < 90) {
         return sineTable[d / 2];
      } else if (d < 180) {
         d -= 90;
         return -sineTable[(90 - d) / 2];
      } else if (d < 270) {
         d -= 180;
         return -sineTable[d / 2];
      } else {
         d -= 270;
         return sineTable[(90 - d) / 2];
      }
   }

   /**
    * Returns the direction of (dx, dy) in whole even degrees from 0 to 360, with positive dy at
    * 90; (0, 0) gives 0. Other quadrants fold into the first: negative dy gives 360 minus the
    * mirrored angle and negative dx gives 180 minus it, so (0, −1) gives 270 and (−1, 0) gives
    * 180.
    */
   public static int angleOf(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      } else if (dy < 0) {
         return 360 - angleOf(dx, -dy);
      } else if (dx < 0) {
         return 180 - angleOf(-dx, dy);
      } else {
         int angle = 0;
         // ratio is 1000·dx²/(dx²+dy²); the loop takes the first table entry whose square over
         // 1000 is not above it and doubles its index. Example (1, 1): ratio 500, index 22 gives
         // 516 and index 23 gives 481, so the result is 46; (0, 1) only matches index 45, giving
         // 90.
         long ratio = dx * 1000 * dx / (dx * dx + dy * dy);

         for(int i = 0; i < sineTable.length; ++i) {
            if (ratio >= sineTable[i] * sineTable[i] / 1000) {
               angle = i << 1;
               break;
            }
         }

         return angle;
      }
   }

   /**
    * Steps the logic of currentScreen once with the clamped frame time, then applies any requested
    * screen change. An exception thrown while stepping is swallowed, which also skips
    * applyScreenChange, so the request stays pending until a later frame.
    */
   private static void updateScreen(long dt) {
      try {
         switch(currentScreen) {
            case 0:
               // Screen 0 paints black and moves on to 10 at once.
               setScreen(10);
               break;
            case 10:
               // When the splash is done, input is blocked for at least 10 frames and bit 4 is set
               // so pausing works from the menu on.
               if (GameScreens.updateBootLoad()) {
                  resetInput();
                  if (resetDelay < 10) {
                     resetDelay = 10;
                  }

                  keysDown = 0L;
                  keysPressed = 0L;
                  keysHeld = 0L;
                  keysReleased = 0L;
                  gameState |= 4;
                  GameScreens.enterMenu();
               }
               break;
            case 11:
               setScreen(20);
               break;
            case 20:
               GameScreens.updateIntro();
               break;
            case 30:
               GameScreens.updateSplash(dt);
               break;
            case 40:
               GameScreens.updateLogo(dt);
               break;
            case 41:
               if (GameScreens.updateMainMenuLoad()) {
                  GameScreens.openSubmenu(2);
                  Sound.queueSound(32773, -1);
               }
               break;
            case 42:
               if (GameScreens.updateEmptyLoad()) {
                  GameScreens.openSubmenu(2);
                  Sound.queueSound(32773, -1);
               }
               break;
            case 50:
               GameScreens.updateSelection();
               break;
            case 51:
               if (GameScreens.updateAwardsLoad()) {
                  setScreen(52);
                  GameScreens.awardsFocus = 0;
                  // The stage list opens near the furthest stage reached: cursor and scroll start
                  // at highestStage − 2 (not below 0), or the cursor at highestStage − 1 after a game
                  // over, and the scroll is pulled back so three rows fit. Example: highestStage 5,
                  // rowCount 6 and a game over give cursor 4; 4 + 3 > 6, so scroll becomes 3.
                  GameScreens.rowCursor = 0 >= Stage.highestStage - 2 ? 0 : Stage.highestStage - 2;
                  if (Stage.campaignFinished) {
                     GameScreens.rowCursor = Stage.highestStage - 1;
                  }

                  GameScreens.slotCursor = 0;
                  GameScreens.rowScroll = 0 >= Stage.highestStage - 2 ? 0 : Stage.highestStage - 2;
                  if (GameScreens.rowCursor + 3 > GameScreens.rowCount) {
                     GameScreens.rowScroll = GameScreens.rowCount - 3;
                  }

                  GameScreens.slotScroll = 0;
                  GameScreens.updateAchievements();
               }

               // The sound is queued again whenever sound 5 is not playing, for as long as this
               // screen is up.
               if (!Sound.isSoundPlaying(5)) {
                  Sound.queueSound(32773, -1);
               }
               break;
            case 52:
               GameScreens.updateAwards();
               break;
            case 55:
               if (GameScreens.updateMissionSelectLoad()) {
                  // The chosen stage defaults to the highest one reached, and the scroll list is
                  // sized from it before the menu screen opens.
                  Stage.selectedStage = Stage.highestStage;
                  GameScreens.revealStep = 0;
                  int textId = 187 + Stage.selectedStage;
                  int textWidth = sprites[50].widths[48] - 2 * sprites[50].widths[31] - 22;
                  int textHeight = sprites[50].heights[48];
                  GameScreens.prepareTextScroll(textId, textWidth, textHeight);
                  setScreen(60);
                  Sound.queueSound(32769, -1);
               }
               break;
            case 56:
               if (cheatKeysEnabled && isHeld(8L, 8L)) {
                  cycleLanguageRequested = true;
               }

               // The stage behind the panel is repainted while sliding and on page-turn frames; in
               // the shown phase it is switched off again below unless Stage.redrawFlag is set.
               repaintStage = true;
               switch(missionPhase) {
                  case 0:
                     // Panel slides in.
                     ++phaseTimer;
                     // After 7 frames the panel is fully in.
                     if (phaseTimer >= 7) {
                        phaseTimer = 7;
                        missionPhase = 1;
                        showHint = true;
                     }
                     break;
                  case 1:
                     // Panel shown; a key press turns the page.
                     if (pageTurnDelay == 0 && isHeld(20512L, 20512L)) {
                        // Key bits 5, 12 and 14 (mask 20512) start the page-turn delay, and
                        // further presses are ignored until it ends; the page turns five frames
                        // after the press frame.
                        pageTurnDelay = 7;
                     }

                     if (pageTurnDelay > 1) {
                        --pageTurnDelay;
                     }

                     if (pageTurnDelay == 1) {
                        pageTurnDelay = 0;
                        ++pageCursor;
                        // Past the last page, either the stage script takes over (flag bit 2 with
                        // an owner present) or the panel starts sliding out.
                        if (pageCursor >= pageCount) {
                           if ((missionFlags & 2) != 0 && Actor.stageOwner != null) {
                              Actor.stageOwner.runStageScript();
                           } else {
                              missionPhase = 2;
                           }
                        }
                        break;
                     }

                     if (!Stage.redrawFlag) {
                        repaintStage = false;
                     }
                     break;
                  case 2:
                     // Panel slides out.
                     showHint = false;
                     --phaseTimer;
                     // When the slide-out ends, a cycle request advances GameScreens.languageId,
                     // wrapping to 0 after Sound.indexedCount − 1, and replays the briefing with
                     // the saved arguments; otherwise play continues on screen 90.
                     if (phaseTimer == 0) {
                        if (cycleLanguageRequested) {
                           if (GameScreens.languageId < Sound.indexedCount - 1) {
                              ++GameScreens.languageId;
                           } else {
                              GameScreens.languageId = 0;
                           }

                           GameScreens.setLanguage(GameScreens.languageId);
                           cycleLanguageRequested = false;
                           enterMission(savedTextId, savedUnusedArg, savedFlags);
                        } else {
                           // Leaving briefing 149 on a boss stage re-enables player firing.
                           if (Stage.bossStage && 149 == missionId) {
                              PlayerShip.fireUnlocked = true;
                           }

                           setScreen(90);
                        }
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 60:
               GameScreens.handleInput();
               break;
            case 70:
               if (cheatKeysEnabled) {
                  // With cheatKeysEnabled, bit 9 adds 1000 to Stage.scoreTotal on each press and
                  // bit 3 adds one gold.
                  if (isHeld(512L, 512L)) {
                     Stage.scoreTotal += 1000;
                  } else if (isHeld(8L, 8L)) {
                     ++GameScreens.gold;
                  }
               }

               GameScreens.updateUpgrades();
               break;
            case 80:
               if (GameScreens.updateMissionLoad()) {
                  buildRadarImage();
                  setScreen(90);
                  Stage.playStageMusic();
               }
               break;
            case 85:
               if (GameScreens.updateRestartLoad()) {
                  setScreen(90);
                  Stage.playStageMusic();
               }
               break;
            case 90:
               // Key bit 13 (mask 8192) leaves play: Stage.stopMusic runs, submenu 9 opens and
               // screen 115 counts transitionCountdown down from 8.
               if (isHeld(8192L, 8192L)) {
                  Stage.stopMusic();
                  GameScreens.openSubmenu(9);
                  setScreen(115);
                  transitionCountdown = 8;
               } else {
                  Stage.updateStageTick();
               }
               break;
            case 95:
               if (GameScreens.updateResultsLoad()) {
                  setScreen(104);
               }
               break;
            case 100:
               if (GameScreens.updateQuitMissionLoad()) {
                  setScreen(50);
                  Sound.queueSound(32773, -1);
                  GameScreens.openSubmenu(2);
               }
               break;
            case 104:
               // Confirm picks the next screen from the stage flags, then advances stageIndex
               // (capped at 9) and raises highestStage to it. On the boss stage at index 9, the first
               // confirm sets pauseRequested, which sends the player to 107 with exitRequested
               // set, through 106 if a warning shows.
               if (isHeld(20512L, 20512L)) {
                  if (Stage.stageIndex == 9 && Stage.bossStage && !Stage.exitRequested) {
                     Stage.pauseRequested = true;
                  }

                  if (Stage.showWarning) {
                     setScreen(106);
                     Sound.queueSound(8203, 1);
                  } else if (Stage.pauseRequested) {
                     Stage.exitRequested = true;
                     GameScreens.scrollOffset = 0;
                     setScreen(107);
                  } else {
                     setScreen(55);
                  }

                  if (Stage.stageIndex < 9) {
                     ++Stage.stageIndex;
                  }

                  if (Stage.highestStage < Stage.stageIndex) {
                     Stage.highestStage = Stage.stageIndex;
                  }
               }

               // Bit 0 switches to 105; since the last setScreen in a frame wins, it overrides a
               // confirm pressed in the same frame.
               if (isHeld(1L, 1L)) {
                  setScreen(105);
               }
               break;
            case 105:
               if (isHeld(8192L, 8192L)) {
                  setScreen(104);
               }
               break;
            case 106:
               if (isHeld(20512L, 20512L)) {
                  Sound.stopSound(8203);
                  if (Stage.pauseRequested) {
                     Stage.exitRequested = true;
                     GameScreens.scrollOffset = 0;
                     setScreen(107);
                  } else {
                     setScreen(55);
                  }
               }
               break;
            case 107:
               if (isHeld(20512L, 20512L)) {
                  setScreen(51);
               }

               // isSeen repeats while held, so holding bits 2 or 17 scrolls up and bits 8 or 18
               // scrolls down, one line per 300 ms.
               if (isSeen(131076L, 131076L) && GameScreens.scrollOffset > 0) {
                  --GameScreens.scrollOffset;
               }

               if (isSeen(262400L, 262400L)) {
                  Sound.selectTileset(1);
                  Sound.setPalette(0);
                  // The visible line count comes from sprite frame sizes and fontSize; scrolling
                  // down stops once the last line is in view, e.g. 20 lines with 8 visible allow
                  // offsets 0 to 12.
                  int fromY = 20 + sprites[50].heights[36] + 20 + sprites[47].heights[0];
                  int toY = screenHeight - 30 - sprites[50].heights[36] - sprites[53].heights[2];
                  int visibleW = screenWidth - 2 * ((screenWidth - sprites[50].widths[36]) / 2 + 20 + 20);
                  int totalLines = Sound.countLinesById(303, visibleW);
                  int visibleLines = (20 + sprites[50].heights[36] + toY - fromY) / Sound.fontSize;
                  if (GameScreens.scrollOffset + visibleLines < totalLines) {
                     ++GameScreens.scrollOffset;
                  }
               }
               break;
            case 108:
               GameScreens.updateScroll();
               break;
            case 110:
               if (GameScreens.updateMissionSelectExitLoad()) {
                  setScreen(50);
                  Sound.queueSound(32773, -1);
                  GameScreens.openSubmenu(2);
               }
               break;
            case 111:
               if (GameScreens.updateAwardsExitLoad()) {
                  GameScreens.openDefault(2, 4);
               }
               break;
            case 115:
               // transitionCountdown counts down once per frame; Stage.stopEffect runs on the
               // frame it reaches 6, and at 0 screen 115 opens submenu 9 on every later frame while
               // 116 returns to screen 50.
               if (transitionCountdown > 0) {
                  --transitionCountdown;
                  if (6 == transitionCountdown) {
                     Stage.stopEffect();
                  }
               } else {
                  GameScreens.openSubmenu(9);
               }
               break;
            case 116:
               if (transitionCountdown > 0) {
                  --transitionCountdown;
                  if (6 == transitionCountdown) {
                     Stage.stopEffect();
                  }
               } else {
                  setScreen(50);
                  GameScreens.openSubmenu(18);
                  Sound.queueSound(32777, 1);
               }
               break;
            case 120:
               // Screen 120 quits the game from inside the update.
               quitGame();
               break;
            default:
               break;
         }

         applyScreenChange();
      } catch (Exception e) {
      }
   }

   /**
    * Only records the request; the switch happens in applyScreenChange at the end of the update,
    * and the last request in a frame wins. Asking for the current screen is ignored but does not
    * cancel another pending request.
    */
   public static void setScreen(int id) {
      if (id != currentScreen) {
         nextScreen = id;
      }
   }

   /**
    * Switches to the pending screen and runs its entry step: most timed screens open through
    * GameScreens.beginLoad with their own number and a per-screen second argument, a few start
    * their own sequence, and the rest just switch.
    */
   private static void applyScreenChange() {
      if (nextScreen != currentScreen) {
         currentScreen = nextScreen;
         switch(currentScreen) {
            case 10:
               GameScreens.beginLoad(10, 12);
               return;
            case 20:
               GameScreens.startIntro();
               return;
            case 30:
               GameScreens.startSplash();
               return;
            case 40:
               GameScreens.loadLogo();
               // The clock restarts after loading, so the load time is not counted as a frame gap.
               tickFrameTime();
               return;
            case 41:
               GameScreens.beginLoad(41, 2);
               return;
            case 42:
               GameScreens.beginLoad(42, 5);
               return;
            case 51:
               GameScreens.beginLoad(51, 10);
               return;
            case 55:
               GameScreens.beginLoad(55, 20);
               return;
            case 80:
               GameScreens.beginLoad(80, 92);
               return;
            case 85:
               GameScreens.beginLoad(85, 16);
               return;
            case 95:
               GameScreens.beginLoad(95, 10);
               return;
            case 100:
               GameScreens.beginLoad(100, 16);
               return;
            case 110:
               GameScreens.beginLoad(110, 10);
               return;
            case 111:
               GameScreens.beginLoad(111, 10);
               return;
            default:
         }
      }
   }

   /**
    * PlayerListener callback from the media players; passes the player and event name to Sound and
    * ignores eventData.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      Sound.onPlayerEvent(player, event);
   }

   /**
    * Builds the radar background once, sized to frame 15 of set 46 minus an 8-pixel border, as an
    * RGB image of one ARGB value with alpha processing on; later calls keep the first image, so a
    * size change does not rebuild it.
    */
   public static void buildRadarImage() {
      if (radarImage == null) {
         int w = sprites[46].widths[15] - 8;
         int h = sprites[46].heights[15] - 8;
         int[] rgba = new int[w * h];

         for(int i = 0; i < rgba.length; ++i) {
            rgba[i] = -1306846437;
         }

         radarImage = Image.createRGBImage(rgba, w, h, true);
      }

   }

   /**
    * Draws the HUD for Stage.gameMode: modes 0, 3, 4, 5 and 6 use drawPlayHud, mode 1 draws its
    * own score, radar, timer and burst gauge, and other modes draw none. It is skipped while
    * PlayerShip.retreating except during a briefing, and screen 90 always adds full-screen overlay
    * 2.
    */
   static void drawHud(Graphics g) {
      if (!PlayerShip.retreating || currentScreen == 56) {
         switch(Stage.gameMode) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
               drawPlayHud(g);
               break;
            case 1:
               Sound.selectTileset(0);
               Sound.setPalette(2);
               // The score is shown against a fixed goal of 5000.
               Sound.drawText(g, "" + PlayerShip.score + "/" + 5000, screenWidth >> 1, -3, 1);
               // The radar's top sits above the bottom frame of set 53 by the radar height plus 4,
               // and it is drawn square using the smaller inner side.
               int radarY = screenHeight - (sprites[46].heights[15] - 8) - 4 - sprites[53].heights[19];
               int size = sprites[46].widths[15] - 8 <= sprites[46].heights[15] - 8 ? sprites[46].widths[15] - 8 : sprites[46].heights[15] - 8;
               g.setClip(3, radarY - 4, size + 8, size + 8);
               g.drawImage(radarImage, 7, radarY - 4, 20);
               sprites[46].drawFrame(g, 16, 3, radarY - 4, 0);

               for(int i = 0; i < Stage.bonusObjects.length; ++i) {
                  // Only live bonus objects within 960 pixels (983040 in 10-bit fixed point) of
                  // the player horizontally are plotted.
                  if (Stage.bonusObjects[i] != null && Stage.bonusObjects[i].state[2] > 0 && Stage.bonusObjects[i].posX > Stage.player.posX - 983040 && Stage.bonusObjects[i].posX < Stage.player.posX + 983040) {
                     // World coordinates map onto the radar after dropping a border of 320 pixels
                     // plus half a frame of set 39 on each side, in 10-bit fixed point. Example: a
                     // 340-pixel border and a 2000-pixel world leave 1320 pixels; with size 80, an
                     // object at 1000 px lands (1000 − 340) × 80 / 1320 = 40 px in, plus the
                     // 7-pixel inset.
                     int mapX = (Stage.bonusObjects[i].posX - (320 + sprites[39].heights[6] / 2 << 10)) * size / (Stage.worldWidth - 2 * (320 + sprites[39].heights[6] / 2 << 10)) + 3 + 4;
                     int mapY = (Stage.bonusObjects[i].posY - (320 + sprites[39].heights[6] / 2 << 10)) * size / (Stage.worldHeight - 2 * (320 + sprites[39].heights[6] / 2 << 10));
                     g.setColor(16711680);
                     // state[1] picks the marker: a small two-row wedge, a 7-row diamond, or else
                     // a 3×3 square.
                     switch(Stage.bonusObjects[i].state[1]) {
                        case 8:
                        case 19:
                           for(int c = 0; c <= 1; ++c) {
                              g.drawLine(mapX - 1 + c - 1, radarY + mapY - c, mapX + 1 - c, radarY + mapY - c);
                           }
                           break;
                        case 9:
                        case 13:
                        case 25:
                        case 28:
                        case 29:
                           for(int c = -3; c <= 3; ++c) {
                              g.drawLine(mapX - 3 + (c > 0 ? c : -c), radarY + mapY - c, mapX + 3 - (c > 0 ? c : -c), radarY + mapY - c);
                           }
                           break;
                        default:
                           g.fillRect(mapX - 1, radarY + mapY - 1, 3, 3);
                     }
                  }
               }

               int playerX = (Stage.player.posX - (320 + sprites[39].heights[6] / 2 << 10)) * size / (Stage.worldWidth - 2 * (320 + sprites[39].heights[6] / 2 << 10)) + 3 + 4;
               int playerY = (Stage.player.posY - (320 + sprites[39].heights[6] / 2 << 10)) * size / (Stage.worldHeight - 2 * (320 + sprites[39].heights[6] / 2 << 10));
               g.setColor(16777215);
               g.setColor(16777215);
               // The player is an open 7×7 square with its corner pixels left out.
               g.drawLine(playerX - 3, radarY + playerY + 3 - 1, playerX - 3, radarY + playerY - 3 + 1);
               g.drawLine(playerX + 3, radarY + playerY + 3 - 1, playerX + 3, radarY + playerY - 3 + 1);
               g.drawLine(playerX - 3 + 1, radarY + playerY - 3, playerX + 3 - 1, radarY + playerY - 3);
               g.drawLine(playerX - 3 + 1, radarY + playerY + 3, playerX + 3 - 1, radarY + playerY + 3);
               g.setClip(0, 0, screenWidth, screenHeight);
               // Time left is shown in units of 15 frames, about a second at the 65 ms frame cap,
               // and never below 0.
               if (Stage.frameLimit - Stage.frameCounter < 0) {
                  Sound.drawText(g, " 0", 0, -3, 4);
               } else {
                  Sound.drawText(g, " " + (Stage.frameLimit - Stage.frameCounter) / 15, 0, -3, 4);
               }

               int ammoW = sprites[46].widths[17];
               int ammoH = sprites[46].heights[17];
               int ammoX = screenWidth - ammoW - 3;
               // The gauge's bottom lines up with the bottom of radar frame 16.
               int ammoY = radarY - 4 + sprites[46].heights[16] - ammoH;
               sprites[46].drawFrame(g, 17, ammoX, ammoY, 0);
               g.setColor(1966065);
               g.fillRect(ammoX + 3, ammoY + 3, ammoW - 6, ammoH - 6);
               g.setColor(1776411);
               // The dark fill covers the top part, leaving a lit band in proportion to beamEnergy
               // out of 50; e.g. an inner height of 50 and beamEnergy 20 leave 20 pixels lit.
               g.fillRect(ammoX + 3, ammoY + 3, ammoW - 6, ammoH - 6 - PlayerShip.beamEnergy * (ammoH - 6) / 50);
               if (showHint) {
                  GameScreens.paintSoftKey(g, 0, 18);
               }
               break;
            default:
               break;
         }
      }

      if (90 == currentScreen) {
         GameScreens.paintSoftKey(g, 2, 12);
      }

   }

   // Draws edge arrows pointing at off-screen objects.
   private static void drawTargets(Graphics g) {
      // Only kind-50 objects outside the view are marked. Those with state[0] 13 and state[1] 15
      // or 23 get an animated marker on the bottom edge under their x; others, if in view range
      // and alive, get one on the left or right edge at the middle of their bounds, by which half
      // of the screen they are beyond.
      for(int i = 0; i < Stage.objectCount; ++i) {
         if (Stage.objects[i] != null && Stage.objects[i].kind == 50 && !Stage.objects[i].isInView()) {
            int markX;
            int markY;
            int frame;
            if (15 == Stage.objects[i].state[1] && 13 == Stage.objects[i].state[0] || 23 == Stage.objects[i].state[1] && 13 == Stage.objects[i].state[0]) {
               markX = Stage.objects[i].posX - Stage.cameraX >> 10;
               markY = screenHeight;
               frame = Stage.frameCounter % sprites[34].frameCounts[3];
               sprites[34].drawFrame(g, 3, frame, markX, markY, 0);
            } else if (Stage.objects[i].isInViewRange() && Stage.objects[i].state[2] > 0) {
               int[] bounds = Stage.objects[i].getBounds();
               markY = (bounds[3] + bounds[1]) / 2 - Stage.cameraY >> 10;
               markX = 0;
               int sequence = 1;
               if (Stage.objects[i].posX > Stage.cameraX + (screenWidth << 10) / 2) {
                  markX = screenWidth;
                  sequence = 2;
               }

               frame = Stage.frameCounter % sprites[34].frameCounts[sequence];
               sprites[34].drawFrame(g, sequence, frame, markX, markY, 0);
            }
         }
      }

   }

   /**
    * Paints the streaks while PlayerShip.flashTimer runs, one pixel at a time in random
    * green-heavy shades: green is 132 to 255, and red and blue are both 11748 / green, which ranges
    * 46 to 89. Rows off screen are skipped and each span is clipped to 0 .. screenWidth − 1.
    */
   static void drawParticles(Graphics g) {
      if (PlayerShip.flashTimer != 0) {
         for(int i = 0; i < 30; ++i) {
            if (0 != particles[i][0]) {
               int y = particles[i][1];
               if (y >= 0 && y < screenHeight) {
                  int startX = particles[i][2];
                  int length = particles[i][3];
                  int pass = 0;

                  // The pass loop runs once, so each streak is one pixel high.
                  while(pass <= 0) {
                     for(int x = startX > 0 ? startX : 0; x < (screenWidth - 1 > startX + length ? startX + length : screenWidth - 1); ++x) {
                        int green = 132 + (random.nextInt() & 2147483647) % 124;
                        int redBlue = 11748 / green;
                        if (green <= 127 || redBlue <= 127) {
                           g.setColor(redBlue << 16 | green << 8 | redBlue);
                           g.fillRect(x, y, 1, 1);
                        }
                     }

                     // After the main span, particles[i][4] dashes follow, each 3 pixels long with
                     // 3-pixel gaps: dash j runs from start + length + (2j − 1)·3 to start +
                     // length + 2j·3.
                     for(int j = 1; j <= particles[i][4]; ++j) {
                        for(int x = 0 >= startX + length + ((j << 1) - 1) * 3 ? 0 : startX + length + ((j << 1) - 1) * 3; x < (screenWidth - 1 <= startX + length + (j << 1) * 3 ? screenWidth - 1 : startX + length + (j << 1) * 3); ++x) {
                           int green = 132 + (random.nextInt() & 2147483647) % 124;
                           int redBlue = 11748 / green;
                           if (green <= 127 || redBlue <= 127) {
                              g.setColor(redBlue << 16 | green << 8 | redBlue);
                              g.fillRect(x, y, 1, 1);
                           }
                        }
                     }

                     ++pass;
                     ++y;
                  }
               }
            }
         }

      }
   }

   /**
    * Counts PlayerShip.flashTimer down once per call; while it is above 5, each free slot among
    * rows 0 to 5 gets a new streak entering from the left or right edge. Every live slot ages by
    * one per call, and a slot with life 0 is free.
    */
   static void updateParticles() {
      if (PlayerShip.flashTimer != 0) {
         --PlayerShip.flashTimer;

         for(int i = 0; i < 30; ++i) {
            if (particles[i][0] == 0 && i < 6) {
               if (5 < PlayerShip.flashTimer) {
                  // startX is 0 or screenWidth; a streak from the right is moved left by its
                  // length so it ends at the edge.
                  int startX = 0 + (random.nextInt() & 2147483647) % 2 * screenWidth;
                  int maxLength = 90;
                  int maxSecondaries = 4;
                  // In the last ten frames streaks get shorter and fewer: the longest length is
                  // max(10, 90 − 6·(10 − t)), e.g. t = 7 gives 72, with at most 2 secondaries.
                  if (PlayerShip.flashTimer < 10) {
                     maxLength = 10 > 90 - 6 * (10 - PlayerShip.flashTimer) ? 10 : 90 - 6 * (10 - PlayerShip.flashTimer);
                     maxSecondaries = 2;
                  }

                  particles[i][2] = startX;
                  particles[i][1] = 0 + (random.nextInt() & 2147483647) % (screenHeight + 1);
                  particles[i][6] = 0 + (random.nextInt() & 2147483647) % (maxSecondaries + 1);
                  particles[i][3] = 10 + (random.nextInt() & 2147483647) % (maxLength - 10 + 1);
                  if (particles[i][2] > 0) {
                     particles[i][2] -= particles[i][3];
                  }

                  // A new streak lives 2 to 5 calls.
                  particles[i][0] = 2 + (random.nextInt() & 2147483647) % 4;

                  // Secondary streaks are stored after the first six slots.
                  for(int j = 0; j < particles[i][6]; ++j) {
                     // Slot i owns rows 6 + 4i to 9 + 4i; with i at most 5 and j at most 3, the
                     // last row used is 29, inside the 30 rows. Each secondary sits within 15
                     // pixels above or below its main streak.
                     int k = 6 + (i << 2) + j;
                     particles[k][1] = particles[i][1] + (0 + (random.nextInt() & 2147483647) % 31) - 15;
                     particles[k][2] = startX;
                     particles[k][3] = 10 + (random.nextInt() & 2147483647) % (maxLength - 10 + 1);
                     if (particles[k][2] > 0) {
                        particles[k][2] -= particles[k][3];
                     }

                     particles[k][0] = 2 + (random.nextInt() & 2147483647) % 4;
                  }
               }
            } else if (particles[i][0] > 0) {
               --particles[i][0];
            }
         }

      }
   }

   /**
    * Draws the in-play HUD from PlayerShip and Stage state: edge markers, a mode-specific top
    * text, cooldown dials, radar, health icon with weapon gauges, target bar, countdown, progress
    * bar and blinking message. Each gauge paints its empty frame, clips to the filled height
    * measured from the bottom and paints the full frame inside that clip, so the clip must be
    * reset afterwards.
    */
   private static void drawPlayHud(Graphics g) {
      drawTargets(g);
      Sound.selectTileset(0);
      Sound.setPalette(2);
      if (4 == Stage.gameMode) {
         if (105 == PlayerShip.escapeTimer) {
            // Text 165 shows when escapeTimer is exactly 105; otherwise text 166 with the
            // remaining count blinks on frames 6 to 9 of every 10.
            Sound.drawTextBlock(g, 165, 0, -3, screenWidth, screenHeight, 0, 1);
         } else if (Stage.frameCounter % 10 > 5) {
            // The count is escapeTimer / 15 clamped to 0..6, e.g. 50 gives 3 and anything from 90
            // up gives 6.
            int count = PlayerShip.escapeTimer / 15 <= 6 ? PlayerShip.escapeTimer / 15 : 6;
            if (count <= 0) {
               count = 0;
            }

            Sound.drawWrappedText(g, Sound.encodeText(Sound.getText(166) + " " + count), 0, -3, screenWidth, screenHeight, 1);
         }
      } else if (3 == Stage.gameMode) {
         if (PlayerShip.outOfBoundsTimer < 30) {
            // Shown only while outOfBoundsTimer is below 30, so the count is 0 or 1.
            int count = 0 >= PlayerShip.outOfBoundsTimer / 15 ? 0 : PlayerShip.outOfBoundsTimer / 15;
            Sound.drawWrappedText(g, Sound.encodeText(Sound.getText(301) + " " + count), sprites[46].frameWidth(1) + 3, 0, screenWidth - sprites[46].frameWidth(1) - sprites[46].frameWidth(4) - 3 - 2 * Sound.measureString("0"), screenHeight, 1);
         }
      } else if (Stage.bossStage) {
         // On boss stages the text id is Stage.cameraTimer, and the value 153 hides it.
         if (Stage.cameraTimer != 153) {
            Sound.drawTextBlock(g, Stage.cameraTimer, sprites[46].frameWidth(1) + 3, 0, screenWidth - sprites[46].frameWidth(1) - sprites[46].frameWidth(4) - 6, screenHeight, 0, 1);
         }
      } else {
         Sound.drawText(g, "" + PlayerShip.score, screenWidth >> 1, -3, 1);
      }

      int fh;
      if (PlayerShip.facingRight && Stage.gameMode != 3 && Stage.gameMode != 6 && Stage.gameMode != 4 && !Stage.countdownActive) {
         sprites[46].drawFrame(g, 2, 3, 3, 0);
         // Example: a 40-pixel frame and dashTimer 225 reveal the lower 20 rows of frame 1.
         fh = sprites[46].frameHeight(2) * (450 - PlayerShip.dashTimer) / 450;
         g.setClip(3, 3 + sprites[46].frameHeight(2) - fh, sprites[46].frameWidth(2), fh);
         sprites[46].drawFrame(g, 1, 3, 3, 0);
      }

      if (Stage.gameMode != 3 && Stage.gameMode != 4) {
         g.setClip(0, 0, screenWidth, screenHeight);
         sprites[46].drawFrame(g, 5, screenWidth - sprites[46].frameWidth(4) - 3, 3, 0);
         fh = sprites[46].frameHeight(5) * (70 - PlayerShip.fireTimer) / 70;
         g.setClip(screenWidth - sprites[46].frameWidth(5) - 3, 3 + sprites[46].frameHeight(5) - fh, sprites[46].frameWidth(5), fh);
         sprites[46].drawFrame(g, 4, screenWidth - sprites[46].frameWidth(4) - 3, 3, 0);
      }

      // Radar in the lower left corner.
      int radarY = screenHeight - (sprites[46].frameHeight(15) - 8) - 4 - sprites[53].frameHeight(19);
      // radarY is the radar's inner top; frame 15 starts 4 pixels above it, and the clip is then
      // narrowed to the inner area so markers cannot spill out.
      g.setClip(3, radarY - 4, sprites[46].frameWidth(15) - 8 + 8, sprites[46].frameHeight(15) - 8 + 8);
      g.drawImage(radarImage, 7, radarY, 20);
      sprites[46].drawFrame(g, 15, 3, radarY - 4, 0);
      g.setClip(7, radarY, sprites[46].frameWidth(15) - 8, sprites[46].frameHeight(15) - 8);
      // The radar shows a vertical window starting viewHeight above the camera: objects between
      // shift and cameraY + 1.5·viewHeight, scaled so 2.5 screen heights fill the radar height,
      // with a 24-pixel offset.
      int shift = Stage.cameraY - Stage.viewHeight;

      for(int i = 0; i < Stage.bonusObjects.length; ++i) {
         if (Stage.bonusObjects[i] != null && Stage.bonusObjects[i].state[2] > 0 && Stage.bonusObjects[i].posY > shift && Stage.bonusObjects[i].posY < Stage.cameraY + Stage.viewHeight * 3 / 2 && Stage.bonusObjects[i].posX > 0 && Stage.bonusObjects[i].posX < Stage.worldWidth) {
            int mapX = (Stage.bonusObjects[i].posX >> 10) * (sprites[46].frameWidth(15) - 8) / (Stage.worldWidth >> 10) + 3 + 4;
            // Example: inner height 100 and a 416-pixel screen give a 1040-pixel window, so an
            // object 496 px below shift lands at (496 + 24) × 100 / 1040 = 50 px down.
            int mapY = ((Stage.bonusObjects[i].posY >> 10) + 24 - (shift >> 10)) * (sprites[46].frameHeight(15) - 8) / (5 * screenHeight / 2);
            // state[0] values 9, 10 and 11 are drawn blue, all others red.
            if (Stage.bonusObjects[i].state[0] != 9 && Stage.bonusObjects[i].state[0] != 10 && Stage.bonusObjects[i].state[0] != 11) {
               g.setColor(16711680);
            } else {
               g.setColor(255);
            }

            switch(Stage.bonusObjects[i].state[1]) {
               case 8:
               case 19:
                  for(int c = 0; c <= 1; ++c) {
                     g.drawLine(mapX - 1 + c - 1, radarY + mapY - c, mapX + 1 - c, radarY + mapY - c);
                  }
                  break;
               case 9:
               case 13:
               case 25:
               case 28:
               case 29:
                  for(int c = -3; c <= 3; ++c) {
                     g.drawLine(mapX - 3 + (c > 0 ? c : -c), radarY + mapY - c, mapX + 3 - (c > 0 ? c : -c), radarY + mapY - c);
                  }
                  break;
               default:
                  g.fillRect(mapX - 1, radarY + mapY - 1, 3, 3);
            }
         }
      }

      int playerX = (Stage.player.posX >> 10) * (sprites[46].frameWidth(15) - 8) / (Stage.worldWidth >> 10) + 3 + 4;
      int playerY = ((Stage.player.posY >> 10) + 24 - (shift >> 10)) * (sprites[46].frameHeight(15) - 8) / (5 * screenHeight / 2);
      g.setColor(16777215);

      for(int c = 0; c <= 3; ++c) {
         g.drawLine(playerX - 3 + c, radarY + playerY - c, playerX + 3 - c, radarY + playerY - c);
      }

      // The two wingmen (primaryShip, secondaryShip) get a white 3×3 dot unless their state[0] is 8 or 11.
      if (Actor.primaryShip != null && 11 != Actor.primaryShip.state[0] && 8 != Actor.primaryShip.state[0]) {
         g.fillRect((Actor.primaryShip.posX >> 10) * (sprites[46].frameWidth(15) - 8) / (Stage.worldWidth >> 10) + 3 + 4 - 1, radarY + ((Actor.primaryShip.posY >> 10) + 24 - (shift >> 10)) * (sprites[46].frameHeight(15) - 8) / (5 * screenHeight / 2) - 1, 3, 3);
      }

      if (Actor.secondaryShip != null && 11 != Actor.secondaryShip.state[0] && 8 != Actor.secondaryShip.state[0]) {
         g.fillRect((Actor.secondaryShip.posX >> 10) * (sprites[46].frameWidth(15) - 8) / (Stage.worldWidth >> 10) + 3 + 4 - 1, radarY + ((Actor.secondaryShip.posY >> 10) + 24 - (shift >> 10)) * (sprites[46].frameHeight(15) - 8) / (5 * screenHeight / 2) - 1, 3, 3);
      }

      if (PlayerShip.homeTarget != null) {
         int markX;
         int markY;
         // A home target of kind 117 is marked at the world's centre plus 48 pixels horizontally,
         // at the smaller of its y and cameraY, lifted by the height of frame 0 of set 14.
         if (117 == PlayerShip.homeTarget.kind) {
            markX = (Stage.worldWidth / 2 + 49152 >> 10) * (sprites[46].frameWidth(15) - 8) / (Stage.worldWidth >> 10) + 3 + 4;
            markY = (((PlayerShip.homeTarget.posY <= Stage.cameraY ? PlayerShip.homeTarget.posY : Stage.cameraY) >> 10) - sprites[14].frameHeight(0) + 24 - (shift >> 10)) * (sprites[46].frameHeight(15) - 8) / (5 * screenHeight / 2);
         } else {
            markX = (PlayerShip.homeTarget.posX >> 10) * (sprites[46].frameWidth(15) - 8) / (Stage.worldWidth >> 10) + 3 + 4;
            markY = ((PlayerShip.homeTarget.posY >> 10) + 24 - (shift >> 10)) * (sprites[46].frameHeight(15) - 8) / (5 * screenHeight / 2);
         }

         g.setColor(16776960);

         for(int c = 0; c <= 3; ++c) {
            g.drawLine(markX - 3 + c, radarY + markY - c, markX + 3 - c, radarY + markY - c);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      int healthFrame;
      // Example: health 45 of 100 is 45%, above 39, so frame 9.
      if (PlayerShip.health == PlayerShip.dashCount) {
         healthFrame = 7;
      } else if (PlayerShip.health * 100 / PlayerShip.dashCount > 59) {
         healthFrame = 8;
      } else if (PlayerShip.health * 100 / PlayerShip.dashCount > 39) {
         healthFrame = 9;
      } else if (PlayerShip.health * 100 / PlayerShip.dashCount > 19) {
         healthFrame = 10;
      } else {
         healthFrame = 11;
      }

      int iconX = screenWidth - sprites[46].frameWidth(healthFrame) - sprites[46].frameWidth(12) - 6;
      int iconY = screenHeight - sprites[53].frameHeight(19) - sprites[46].frameHeight(healthFrame) - 3;
      sprites[46].drawFrame(g, healthFrame, iconX, iconY, 0);
      // The target bar's light part grows as Stage.lives falls: with spriteCount 10 the scale is 11
      // blocks, so 10 lives light 1/11 and 0 lives light it fully.
      if (Stage.countdownActive && Actor.cameraTarget.state[2] == 1) {
         int barW = sprites[46].frameWidth(17);
         int barH = sprites[46].frameHeight(17);
         int barX = screenWidth - barW - 3;
         int barY = iconY - barW - barH;
         sprites[46].drawFrame(g, 17, barX, barY, 0);
         g.setColor(16777215);
         g.fillRect(barX + 3, barY + 3, barW - 6, barH - 6);
         g.setColor(1776411);
         int blocks = Stage.spriteCount * 11 / 10;
         int filled = 11 * Stage.spriteCount / 10 - (Stage.lives <= 0 ? 0 : Stage.lives);
         g.fillRect(barX + 3, barY + 3, barW - 6, barH - 6 - (barH - 6) * filled / blocks);
      }

      // Weapon cooldown gauges on both sides of the health icon.
      if (4 != Stage.gameMode && 6 != Stage.gameMode && 3 != Stage.gameMode) {
         sprites[46].drawFrame(g, 12, iconX - sprites[46].frameWidth(12) - 3, iconY, 0);
         int leftX = iconX - sprites[46].frameWidth(12) - 3;
         int h = sprites[46].frameHeight(12);
         int fill;
         int gaugeFrame;
         // Facing right shows cooldowns 0 and 1 on a 60-frame scale with frame 13; otherwise
         // cooldowns 2 and 3 on a 70-frame scale with frame 14. A cooldown of 0 fills the gauge.
         if (PlayerShip.facingRight) {
            fill = h * (60 - PlayerShip.weaponCooldowns[0]) / 60;
            gaugeFrame = 13;
         } else {
            fill = h * (70 - PlayerShip.weaponCooldowns[2]) / 70;
            gaugeFrame = 14;
         }

         g.setClip(leftX, iconY + sprites[46].frameHeight(12) - fill, sprites[46].frameWidth(12), fill);
         sprites[46].drawFrame(g, gaugeFrame, iconX - sprites[46].frameWidth(13) - 3, iconY, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         int rightX = iconX + sprites[46].frameWidth(healthFrame) + 3;
         sprites[46].drawFrame(g, 12, rightX, iconY, 0);
         h = sprites[46].frameHeight(12);
         if (PlayerShip.facingRight) {
            fill = h * (60 - PlayerShip.weaponCooldowns[1]) / 60;
            gaugeFrame = 13;
         } else {
            fill = h * (70 - PlayerShip.weaponCooldowns[3]) / 70;
            gaugeFrame = 14;
         }

         g.setClip(rightX, iconY + sprites[46].frameHeight(12) - fill, sprites[46].frameWidth(12), fill);
         sprites[46].drawFrame(g, gaugeFrame, rightX, iconY, 0);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if (Stage.countdownActive && Stage.waitForBoss) {
         // Spawn countdown in units of 15 frames, never below 0.
         Sound.drawText(g, " " + (0 >= Stage.spawnTimer / 15 ? 0 : Stage.spawnTimer / 15), screenWidth / 2, Sound.fontSize, 1);
      }

      // Base y of the progress scale; boss stages push it 16 pixels lower.
      int y = screenHeight;
      if (Stage.bossStage) {
         y = screenHeight + 16;
      }

      // Vertical progress bar on the left edge.
      g.setColor(1966065);
      int playerMark;
      // The track is screenHeight minus the top dial, radar, bottom frame and 72 pixels long,
      // starting 48 pixels below the top dial. The player marker playerMark is measured up from
      // the bottom: at the top once Stage.worldScrolled is set, otherwise in proportion to how far
      // the camera has climbed from the world's bottom.
      if (Stage.worldScrolled) {
         playerMark = screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19) - sprites[46].frameHeight(22);
      } else {
         playerMark = ((Stage.worldHeight - Stage.cameraY >> 10) - y) * (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19) - sprites[46].frameHeight(22)) / ((Stage.worldHeight >> 10) - y);
      }

      // Whole tiles fill the track, and one more tile aligned to its end covers any remainder;
      // caps go on both ends.
      for(int n = 0; n < (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19)) / sprites[46].frameHeight(20); ++n) {
         sprites[46].drawFrame(g, 20, 3, sprites[46].frameHeight(1) + 48 + n * sprites[46].frameHeight(20), 0);
      }

      sprites[46].drawFrame(g, 20, 3, sprites[46].frameHeight(1) + 48 + (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19)) - sprites[46].frameHeight(20), 0);
      sprites[46].drawFrame(g, 18, 3, sprites[46].frameHeight(1) + 48, 0);
      sprites[46].drawFrame(g, 19, 3, sprites[46].frameHeight(1) + 48 + (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19)), 0);

      // Each of the first Stage.progressMarkCount entries of progressMarkY is a world y, marked on
      // the same scale.
      for(int n = 0; n < Stage.progressMarkCount; ++n) {
         int dy = ((Stage.worldHeight - Stage.progressMarkY[n] >> 10) - y) * (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19)) / ((Stage.worldHeight >> 10) - y);
         int markerY = sprites[46].frameHeight(1) + 48 + (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19)) - dy;
         sprites[46].drawFrame(g, 21, 3, markerY, 0);
      }

      int markerY = sprites[46].frameHeight(1) + 48 + (screenHeight - sprites[46].frameHeight(1) - (sprites[46].frameHeight(15) - 8) - 8 - 64 - sprites[53].frameHeight(19)) - playerMark;
      sprites[46].drawFrame(g, 22, 3, markerY, 0);
      if (messageTimer > 0) {
         --messageTimer;
         // The message sits one line down, two on boss stages.
         int messageY = Sound.fontSize;
         if (Stage.bossStage) {
            messageY = 2 * Sound.fontSize;
         }

         // Blinking message.
         if (messageTimer % 10 >= 5 && 4 != Stage.gameMode) {
            // Shown on the upper half of every 10-tick cycle, i.e. timer values ending in 5 to 9,
            // and never in mode 4.
            int lines = Sound.countLinesById(messageId, screenWidth - 32);
            Sound.drawTextBlock(g, messageId, 16, messageY, screenWidth - 32, messageY + lines * Sound.fontSize, 0, 3);
         }
      }

      if (showHint) {
         GameScreens.paintSoftKey(g, 0, 18);
      }

   }

   /**
    * Requests briefing screen 56 for text textId and keeps all three arguments for a replay;
    * unusedArg is only stored. Outside mode 6 the player is reset to state 0 with both legs in
    * pose 16. Bit 1 of flags skips the slide-in. The page count is the wrapped line count divided
    * by lines per page, rounded up: 11 lines at 4 per page make 3 pages.
    */
   static void enterMission(int textId, int unusedArg, int flags) {
      setScreen(56);
      savedTextId = textId;
      savedUnusedArg = unusedArg;
      savedFlags = flags;
      if (Stage.gameMode != 6) {
         Stage.player.state[0] = 0;
         if (PlayerShip.mode == 0) {
            Stage.player.setAnimation(0);
         }

         Stage.player.leftLeg.setAnimation(16);
         Stage.player.rightLeg.setAnimation(16);
         Stage.player.placeTurret();
      }

      missionPhase = 0;
      missionFlags = flags;
      phaseTimer = 0;
      if ((missionFlags & 1) != 0) {
         phaseTimer = 7;
         missionPhase = 1;
      }

      missionId = textId;
      pictureFrame = 1;
      Sound.selectTileset(1);
      listOffset = (screenWidth - screenWidth) / 2;
      panelTextWidth = sprites[44].pointW[0][2] - 4;
      panelTextHeight = sprites[44].pointH[0][2] - 4;
      panelX = sprites[44].pointX[0][2] + 2;
      panelY = sprites[44].pointY[0][2] + 2;
      linesPerPage = panelTextHeight / Sound.fontSize;
      int lines = Sound.countLinesById(textId, panelTextWidth);
      pageCount = lines / linesPerPage;
      if (lines % linesPerPage > 0) {
         ++pageCount;
      }

      pageCursor = 0;
   }

   // Adds a floating text; each entry takes nine shorts in spriteData.
   static void addSprite(short[] text, int x, int y) {
      // A full list drops its oldest entry, index 0, to make room.
      if (spriteCount == 16) {
         removeSprite(0);
      }

      int base = spriteCount * 9;
      ++spriteCount;
      spriteTexts[base / 9] = text;
      Sound.selectTileset(0);
      int life = 20;
      // Life is normally 20 frames; near the top it is y / 2 instead, e.g. y 30 gives 15, so the
      // text, rising 2 pixels a frame, stops around the top edge.
      if (y - 40 < 0) {
         life = -y / -2;
      }

      spriteData[base] = 0;
      spriteData[base + 1] = 0;
      spriteData[base + 2] = (short)x;
      spriteData[base + 3] = (short)y;
      spriteData[base + 4] = 0;
      spriteData[base + 5] = -2;
      spriteData[base + 6] = (short)life;
      // A text whose y falls on another moving text's line starts waiting with flag 1 and stays
      // hidden until the line is clear.
      if (overlapsSprite(spriteCount - 1, y)) {
         spriteData[base + 7] = 1;
      } else {
         spriteData[base + 7] = 0;
      }

      spriteData[base + 8] = 0;
   }

   /**
    * Draws moving entries only, turning stored world pixels into screen pixels with the camera
    * (10-bit fixed point) and pushing them in horizontally so their whole width fits; waiting
    * entries stay hidden.
    */
   static void drawSprites(Graphics g) {
      for(int i = 0; i < spriteCount; ++i) {
         int idx = i * 9;
         if (spriteData[idx + 7] <= 0) {
            Sound.selectTileset(spriteData[idx]);
            Sound.setPalette(spriteData[idx + 1]);
            int lines = Sound.countLines(spriteTexts[i], screenWidth);
            int h = lines * Sound.fontSize;
            g.setClip(0, 0, screenWidth, screenHeight);
            int screenX = spriteData[idx + 2] - (Stage.cameraX >> 10);
            int screenY = spriteData[idx + 3] - (Stage.cameraY >> 10);
            if (screenX < 0) {
               screenX = 0;
            } else if (screenX + Sound.measureWidth(spriteTexts[i]) > screenWidth) {
               screenX = (short)(screenWidth - Sound.measureWidth(spriteTexts[i]));
            }

            Sound.drawWrappedText(g, spriteTexts[i], screenX, screenY, screenWidth, h, 6);
         }
      }

   }

   /**
    * True when another moving entry's y is at most one fontSize line above y, i.e. by ≤ y ≤ by +
    * fontSize.
    */
   private static boolean overlapsSprite(int self, int y) {
      for(int i = 0; i < spriteCount; ++i) {
         int idx = i * 9;
         if (i != self && spriteData[idx + 7] <= 0) {
            short by = spriteData[idx + 3];
            if (by <= y && y <= by + Sound.fontSize) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Waiting entries count their flag down on frames when their line is clear; moving ones shift
    * by their speed, use one frame of life and are removed once life drops below 0. An entry with
    * life 20 moves 21 times, rising 42 pixels.
    */
   static void updateSprites() {
      for(int i = 0; i < spriteCount; ++i) {
         int idx = i * 9;
         if (spriteData[idx + 7] > 0) {
            if (!overlapsSprite(i, spriteData[idx + 3])) {
               --spriteData[idx + 7];
            }
         } else {
            short velX = spriteData[idx + 4];
            short velY = spriteData[idx + 5];
            spriteData[idx + 2] += velX;
            spriteData[idx + 3] += velY;
            Sound.selectTileset(spriteData[idx]);
            --spriteData[idx + 6];
            if (spriteData[idx + 6] < 0) {
               removeSprite(i--);
            }
         }
      }

   }

   /**
    * Shifts the later 9-short blocks and their texts down one slot, keeping entries packed and in
    * age order; idx must be below spriteCount.
    */
   private static void removeSprite(int idx) {
      if (spriteCount > 0) {
         for(int i = 9 * (idx + 1); i < 9 * spriteCount; ++i) {
            spriteData[i - 9] = spriteData[i];
         }

         for(int i = idx + 1; i < spriteCount; ++i) {
            spriteTexts[i - 1] = spriteTexts[i];
         }

         --spriteCount;
      }

   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception pass as T, which is inferred as
      // RuntimeException at the call site, so callers need not declare it.
      throw (T) thrown;
   }

   static {
      int[] HUD_ITEMS = new int[]{0, 2, 3, 4, 5, 6, 7};
      int[] A_QUOTES = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 16, 17, 18, 22, 24, 31, 35, 36, 37, 38, 39, 41, 42, 44, 50, 52, 60};
      int[] SOMEFACE = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 23, 24, 25, 26, 30, 31, 33, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 60};
      int[] AIRPORT = new int[]{0, 7};
      int[] BLANK = new int[]{0, 1, 2, 3, 4};
      int[] CRAFTS = new int[]{0, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16, 18, 19, 21, 22, 24, 25, 27, 28, 30};
      short[] OFFSET_TILT = new short[]{-4, 1};
      short[] OFFSET_FLAT = new short[]{-4, 0};
      int[] ONE_FP = new int[]{0, 2588, 5000, 7071, 8660, 9659, 10000};
   }
}
