/*
 * Test helper: starts the real MIDlet in MicroEmulator without a window (org.microemu.app.Headless,
 * records in memory) and plays it the way a person would, through GameCanvas's key callbacks.
 * Each test class runs in its own JVM (see the pom), so each one boots a fresh game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

final class Phone {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

   /** Starts the game with the built JAD, or with the given one, and waits for its canvas. */
   static void boot(String jad) {
      if (GameCanvas.instance == null) {
         org.microemu.app.Headless.main(new String[] {"--resizableDevice", "352", "416",
            "--propertiesjad", jad, "--appclassloader", "system", "acecombat"});
      }
      waitFor("the canvas", 20000, () -> GameCanvas.instance != null);
   }

   static void boot() {
      boot("target/jetfighter.jad");
   }

   interface Check {
      boolean ok();
   }

   static void waitFor(String what, long ms, Check c) {
      long end = System.currentTimeMillis() + ms;
      while (System.currentTimeMillis() < end) {
         if (c.ok()) {
            return;
         }
         sleep(20);
      }
      fail("timed out waiting for " + what + " (screen " + GameCanvas.currentScreen + ")");
   }

   static void waitScreen(int screen) {
      waitFor("screen " + screen, 30000, () -> GameCanvas.currentScreen == screen);
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   /** One key press: down for a few frames, then up. */
   static void press(int key) {
      GameCanvas.instance.keyPressed(key);
      sleep(200);
      GameCanvas.instance.keyReleased(key);
      sleep(200);
   }

   /** Holds a key down for the given time. */
   static void hold(int key, long ms) {
      GameCanvas.instance.keyPressed(key);
      sleep(ms);
      GameCanvas.instance.keyReleased(key);
      sleep(100);
   }

   /** Paints the current screen into an image; an exception in paint fails the test. */
   static Image paint() {
      Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      Graphics g = img.getGraphics();
      GameCanvas.instance.paint(g);
      return img;
   }

   /** A private static field of a game class, read the way a debugger would. */
   static Object field(Class<?> c, String name) {
      try {
         java.lang.reflect.Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** The menu number shown on screen 50. */
   static int menu() {
      return (Integer) field(GameScreens.class, "currentScreen");
   }

   static void assertScreen(int screen) {
      assertTrue("screen " + GameCanvas.currentScreen + ", expected " + screen,
         GameCanvas.currentScreen == screen);
   }

   /** Waits until the frames after the boot loader, which drop every key, are over. */
   static void waitKeys() {
      waitFor("keys to be taken", 5000, () -> (Integer) field(GameCanvas.class, "resetDelay") == 0);
   }

   /** Waits for the menu screen (50) showing the given menu number. */
   static void waitMenu(int menu) {
      waitFor("menu " + menu, 30000, () -> GameCanvas.currentScreen == 50 && menu() == menu);
   }

   /** From a first start's language menu: picks the language, starts, and waits for the main menu. */
   static void toMainMenu() {
      waitMenu(0);
      waitKeys();
      tap(FIRE);
      waitMenu(1);
      tap(DOWN);
      tap(DOWN);
      tap(FIRE);
      waitMenu(2);
   }

   /**
    * One key press timed by the game's frames rather than the clock: the key stays down until a
    * whole frame has run after the press (three frame starts), so that frame has acted on it,
    * and is let go well before the held-key repeat (300 ms) could add a second step. A press that
    * lands between the loop's repeat refresh and its press snapshot is taken as a press but not as
    * a step (isSeen): then lastInputTime has not moved, and the key stays down until the next
    * refresh takes it, up to 300 ms later, and is let go once that refresh's frame has run.
    */
   static void tap(int key) {
      long refresh = (Long) field(GameCanvas.class, "lastInputTime");
      while (System.currentTimeMillis() <= refresh) {
         sleep(1);
      }
      int f = GameCanvas.frameCounter;
      GameCanvas.instance.keyPressed(key);
      waitFor("a frame with the key down", 5000, () -> GameCanvas.frameCounter >= f + 3);
      if ((Long) field(GameCanvas.class, "lastInputTime") == refresh && (gameState() & 2) == 0) {
         waitFor("the repeat refresh", 5000, () -> (Long) field(GameCanvas.class, "lastInputTime") != refresh);
         int g = GameCanvas.frameCounter;
         GameCanvas.instance.keyReleased(key);
         waitFor("the refresh's frame", 5000, () -> GameCanvas.frameCounter > g);
      } else {
         GameCanvas.instance.keyReleased(key);
      }
   }

   /** The cursor's index in the current menu script (entries start at 2). */
   static int cursor() {
      return (Integer) field(GameScreens.class, "scriptIndex");
   }

   /** GameCanvas's loop bits: 1 running, 2 paused, 4 pausing allowed. */
   static int gameState() {
      return (Integer) field(GameCanvas.class, "gameState");
   }

   /** Record 1 of the game's record store, as the phone holds it now. */
   static byte[] record() {
      try {
         javax.microedition.rms.RecordStore rs =
            javax.microedition.rms.RecordStore.openRecordStore("ProjectNameRMS", false);
         try {
            return rs.getRecord(1);
         } finally {
            rs.closeRecordStore();
         }
      } catch (javax.microedition.rms.RecordStoreException e) {
         throw new AssertionError(e);
      }
   }

   /** Turns the phone's screen to w × h the way the emulator's resize does; the canvas gets sizeChanged. */
   static void resize(int w, int h) {
      org.microemu.device.j2se.J2SEDeviceDisplay dd = (org.microemu.device.j2se.J2SEDeviceDisplay)
         org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
      dd.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, w, h));
      dd.setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, w, h));
      org.microemu.MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess().sizeChanged();
   }

   /** Writes a private static field of a game class, the way a debugger would. */
   static void setField(Class<?> c, String name, Object value) {
      try {
         java.lang.reflect.Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         f.set(null, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Lifts the game loop's cap of one frame per 65 ms, so that a mission flown by keys takes a
    * few seconds instead of a minute; the game counts its time in frames, so play is unchanged.
    */
   static void fastFrames() {
      setField(GameCanvas.class, "limitFrameRate", false);
   }

   /** Presses the key and keeps it down (until release). */
   static void down(int key) {
      GameCanvas.instance.keyPressed(key);
   }

   static void release(int key) {
      GameCanvas.instance.keyReleased(key);
   }

   /**
    * From the main menu, flies the given stage by keys: Play, the mission select (LEFT down to
    * the stage), the hangar's OK (stage 4 has no hangar), the briefing's 5, then waits for play
    * (90, or 56 when the stage opens with a radio message). A stage above the newest open one is
    * opened by setting Stage.highestStage, which stands for the missions won before it (winning
    * them by keys would take minutes).
    */
   static void flyStage(int stage) {
      if (Stage.highestStage < stage) {
         Stage.highestStage = stage;
      }
      tap(FIRE);
      waitScreen(60);
      while (Stage.selectedStage != stage) {
         tap(LEFT);
      }
      tap(FIRE);
      if (stage != 4) {
         waitScreen(70);
         tap(FIRE);
      }
      waitFor("the mission load", 30000, () -> GameCanvas.currentScreen == 90
         || GameCanvas.currentScreen == 80 && (Integer) field(GameScreens.class, "phase")
         > (Integer) field(GameScreens.class, "phaseEnd"));
      if (GameCanvas.currentScreen == 80) {
         tap('5');
      }
      waitFor("play or its opening radio message", 30000,
         () -> GameCanvas.currentScreen == 90 || GameCanvas.currentScreen == 56);
   }

   /** Waits for the condition while flying, turning the radio panel's pages with OK. */
   static void flyUntil(String what, Check c) {
      waitFor(what, 30000, () -> {
         if (GameCanvas.currentScreen == 56 && (Integer) field(GameCanvas.class, "missionPhase") == 1) {
            tap(FIRE);
         }
         return c.ok();
      });
   }

   /** Leaves the flight through the pause menu's quit (menu 9 → 8 → 100) for the main menu. */
   static void quitToMainMenu() {
      tap(RSK);
      waitMenu(9);
      tap(UP);
      tap(FIRE);
      waitMenu(8);
      tap(UP);
      tap(FIRE);
      waitMenu(2);
   }

   /** Boots and flies mission 1 from the main menu, up to play or its opening radio panel. */
   static void startMissionOne() {
      boot();
      toMainMenu();
      fastFrames();
      flyStage(1);
   }

   /** Boots and flies mission 1 from the main menu, past its opening radio panel, into play. */
   static void flyMissionOne() {
      startMissionOne();
      // The radio band of mission 1 comes first; its panel takes the keys until OK.
      waitScreen(56);
      waitFor("the panel", 5000, () -> (Integer) field(GameCanvas.class, "missionPhase") == 1);
      tap(FIRE);
      waitScreen(90);
   }
}
