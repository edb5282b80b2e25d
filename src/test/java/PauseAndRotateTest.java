import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** System pause (hideNotify, pauseApp) with its resume key 5, and the rotate warning. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndRotateTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.waitMenu(0);
      Phone.waitKeys();
   }

   private static boolean paused() {
      return (Phone.gameState() & 2) != 0;
   }

   /** True when the screen is black with some white text on it. */
   private static boolean blackWithText(Image img) {
      int[] px = new int[img.getWidth() * img.getHeight()];
      img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      int white = 0;
      for (int p : px) {
         if ((p & 0xffffff) == 0xffffff) {
            white++;
         }
      }
      return (px[0] & 0xffffff) == 0 && white > 0;
   }

   /** Another screen taking the display (hideNotify) shows the pause splash; only 5 resumes. */
   @Test
   public void a_hideNotifyPausesUntilKey5() {
      Display d = Display.getDisplay(GameCanvas.midlet);
      d.setCurrent(new Form("Incoming call"));
      Phone.waitFor("the pause", 5000, PauseAndRotateTest::paused);
      d.setCurrent(GameCanvas.instance);
      Phone.waitFor("the canvas to show", 5000, () -> GameCanvas.instance.isShown());
      assertTrue("pause splash", blackWithText(Phone.paint()));
      Phone.tap(Phone.FIRE);
      assertTrue("other keys do not resume", paused());
      Phone.tap('5');
      assertFalse(paused());
      assertEquals("keys pressed while paused were dropped", 0, Phone.menu());
   }

   /** The phone pausing the MIDlet (pauseApp) pauses the game the same way. */
   @Test
   public void b_pauseAppPauses() {
      org.microemu.MIDletBridge.getMIDletAccess(GameCanvas.midlet).pauseApp();
      assertTrue(paused());
      Phone.tap('5');
      assertFalse(paused());
   }

   /** A wider-than-tall screen shows the rotate warning; upright again, 5 resumes. */
   @Test
   public void c_rotateWarningUntilUpright() {
      Phone.resize(416, 352);
      Phone.waitFor("the rotate warning", 5000, () -> GameCanvas.rotateWarning);
      assertTrue(paused());
      assertTrue("rotate warning", blackWithText(Phone.paint()));
      Phone.tap('5');
      assertTrue("5 is ignored while the screen is wide", paused());
      Phone.resize(352, 416);
      Phone.waitFor("the warning to go", 5000, () -> !GameCanvas.rotateWarning);
      assertTrue("still paused after turning back", paused());
      assertTrue("pause splash", blackWithText(Phone.paint()));
      Phone.tap('5');
      assertFalse(paused());
      assertEquals(352, GameCanvas.screenWidth);
      Phone.waitMenu(0);
   }
}
