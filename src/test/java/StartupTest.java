import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** First start: boot loading, language choice, sound set-up, intro and logo into the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

   /** Boot loading (screen 10): a growing row of dots on black, then the menu art is loaded. */
   @Test
   public void a_bootLoaderPaintsProgressAndLoadsMenuArt() {
      Phone.boot();
      Phone.waitScreen(10);
      Phone.waitFor("a loading phase", 10000, () -> (Integer) Phone.field(GameScreens.class, "phase") >= 2);
      Image img = Phone.paint();
      int[] px = new int[2];
      img.getRGB(px, 0, 1, 0, 0, 1, 1);
      img.getRGB(px, 1, 1, 2, GameCanvas.screenHeight - 5, 1, 1);
      assertEquals("black screen", 0, px[0] & 0xffffff);
      assertEquals("first progress dot", 0xffffff, px[1] & 0xffffff);

      Phone.waitMenu(0);
      for (int set : new int[] {45, 50, 53, 54, 55, 58}) {
         assertNotNull("sprite set " + set, GameCanvas.sprites[set]);
      }
      assertTrue("the JAD's MIDlet-Info-URL was read", Sound.isInfoUrlAvailable());
      assertFalse("no cheat property in the shipped JAD", GameCanvas.cheatKeysEnabled);
      assertEquals("pausing allowed after boot", 4, Phone.gameState() & 4);
   }

   /** Language choice (menu 0): one entry per language; select loads it and opens the sound set-up. */
   @Test
   public void b_languageChoiceOpensSoundSetup() {
      Phone.waitKeys();
      assertEquals("one entry per language", Sound.indexedCount + 3, MenuData.scripts[0][0]);
      assertEquals("no language yet", -1, GameScreens.languageId);
      Phone.tap(Phone.RSK);
      assertEquals("the right soft key does nothing on a first start", 0, Phone.menu());
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(1);
      assertEquals(0, GameScreens.languageId);
      assertEquals("cursor on the sound row", 2, Phone.cursor());
   }

   /** Sound set-up (menu 1): LEFT/RIGHT cycle the sound mode (skipping 3) and toggle vibration. */
   @Test
   public void c_soundSetupRowsChangeWithLeftRight() {
      int[] expected = {1, 2, 0};
      for (int mode : expected) {
         Phone.tap(Phone.RIGHT);
         assertEquals(mode, GameScreens.soundMode);
      }
      Phone.tap(Phone.LEFT);
      assertEquals("left from off wraps past 3 to effects", 2, GameScreens.soundMode);
      Phone.tap(Phone.DOWN);
      assertEquals("vibration row", 3, Phone.cursor());
      Phone.tap(Phone.RIGHT);
      assertTrue(Sound.isVibrationEnabled());
      Phone.tap(Phone.LEFT);
      assertFalse(Sound.isVibrationEnabled());
      assertEquals("the vibration row leaves the sound mode alone", 2, GameScreens.soundMode);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      assertEquals("down from the last entry wraps to the first", 2, Phone.cursor());
      Phone.tap(Phone.UP);
      assertEquals(4, Phone.cursor());
   }

   /** Start runs the intro (20) and the logo (40), which end in the main menu (menu 2). */
   @Test
   public void d_startRunsIntroAndLogoIntoMainMenu() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(20);
      Phone.paint();
      Phone.waitScreen(40);
      assertNull("intro art freed", GameCanvas.sprites[45]);
      assertNotNull("logo art loaded", GameCanvas.sprites[51]);
      Phone.paint();
      Phone.waitMenu(2);
      assertNull("logo art freed", GameCanvas.sprites[51]);
      assertEquals("cursor on the first entry", 2, Phone.cursor());
      Phone.paint();
   }
}
