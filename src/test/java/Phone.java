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
}
