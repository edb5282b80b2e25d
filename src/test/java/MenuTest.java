import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The menu system from the main menu: options, language, help, about, reset progress and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
   }

   /** Main menu (menu 2): UP/DOWN move and wrap; "more games" is listed when the JAD has a URL. */
   @Test
   public void a_mainMenuMovesAndWraps() {
      assertEquals(2, Phone.cursor());
      Phone.tap(Phone.UP);
      assertEquals("up from the first entry wraps to exit", 8, Phone.cursor());
      Phone.tap(Phone.DOWN);
      assertEquals(2, Phone.cursor());
      Phone.tap(Phone.DOWN);
      assertEquals("more games follows play", 3, Phone.cursor());
   }

   /** Options (menu 3): the option rows change, language opens menu 0 and comes back here. */
   @Test
   public void b_optionsChangeSettingsAndLanguageReturns() {
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      Phone.tap(Phone.RIGHT);
      assertEquals("sound mode music", 1, GameScreens.soundMode);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.RIGHT);
      assertTrue(Sound.isVibrationEnabled());
      Phone.tap(Phone.DOWN);
      assertEquals("the language entry", 27, MenuData.scripts[3][Phone.cursor()]);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(0);
      assertEquals("back icon on the right soft key", 11, MenuData.scripts[0][MenuData.scripts[0][0]]);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(3);
      assertEquals("back on the language entry", 4, Phone.cursor());
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(0);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      assertEquals(0, GameScreens.languageId);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
      assertEquals("back on the options entry", 5, Phone.cursor());
   }

   /** The sound mode set in the options survives a visit to the awards screen (51, 52). */
   @Test
   public void c_awardsScreenKeepsSoundMode() {
      Phone.tap(Phone.UP);
      assertEquals(4, Phone.cursor());
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(52);
      assertEquals(1, GameScreens.soundMode);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
      assertEquals(1, GameScreens.soundMode);
      Phone.tap(Phone.DOWN);
   }

   /** Help (menu 4): each entry opens its text page, and the right soft key comes back to it. */
   @Test
   public void d_helpPagesOpenAndGoBack() {
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(4);
      int[] pages = {5, 11, 12, 16, 17};
      for (int i = 0; i < pages.length; i++) {
         assertEquals(2 + i, Phone.cursor());
         Phone.tap(Phone.FIRE);
         Phone.waitMenu(pages[i]);
         assertTrue("page text laid out", (Integer) Phone.field(GameScreens.class, "itemCount") > 0);
         Phone.paint();
         Phone.tap(Phone.FIRE);
         assertEquals("select does nothing on a text page", pages[i], Phone.menu());
         Phone.tap(Phone.RSK);
         Phone.waitMenu(4);
         Phone.tap(Phone.DOWN);
      }
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
      assertEquals(6, Phone.cursor());
   }

   /** About (menu 19): the credits list, with the version line built from the JAD. */
   @Test
   public void e_aboutListsCreditsWithVersion() {
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(19);
      assertTrue("one row per credit line", (Integer) Phone.field(GameScreens.class, "itemCount") >= 11);
      String version = GameCanvas.midlet.getAppProperty("MIDlet-Version") + ", "
         + GameCanvas.midlet.getAppProperty("Internal-Version");
      assertEquals(version, Sound.getText(55));
      Phone.paint();
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
      assertEquals(7, Phone.cursor());
   }

   /** Reset progress (menu 15): "no" keeps the progress, "yes" clears it, saves and goes back. */
   @Test
   public void f_resetProgressAsksThenClears() {
      // Progress as missions would leave it; earning it by play would take minutes.
      Stage.highestStage = 5;
      Stage.scoreTotal = 1234;
      Stage.stageStars[1] = 3;
      GameScreens.gold = 3;
      Phone.tap(Phone.UP);
      Phone.tap(Phone.UP);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      for (int i = 0; i < 3; i++) {
         Phone.tap(Phone.DOWN);
      }
      assertEquals("the reset entry", 29, MenuData.scripts[3][Phone.cursor()]);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(15);
      assertEquals("the cursor starts on no", 3, Phone.cursor());
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      assertEquals(5, Stage.highestStage);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(15);
      Phone.tap(Phone.UP);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      assertEquals(1, Stage.highestStage);
      assertEquals(0, Stage.scoreTotal);
      assertEquals(0, Stage.stageStars[1]);
      assertEquals(0, GameScreens.gold);
      java.nio.ByteBuffer rec = java.nio.ByteBuffer.wrap(Phone.record());
      assertEquals("highest stage saved", 1, rec.getInt(55));
      assertEquals("score saved", 0, rec.getInt(3));
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
   }

   /** Exit (menu 7): "no" goes back; "yes" reaches screen 120 and the MIDlet ends. */
   @Test
   public void g_exitAsksThenEndsTheMidlet() {
      for (int i = 0; i < 3; i++) {
         Phone.tap(Phone.DOWN);
      }
      assertEquals(8, Phone.cursor());
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(7);
      assertEquals("the cursor starts on no", 3, Phone.cursor());
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(2);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(7);
      Phone.tap(Phone.UP);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the game loop to end", 5000, () -> Phone.gameState() == 0);
      Phone.assertScreen(120);
      Phone.waitFor("the MIDlet to be destroyed", 5000,
         () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof acecombat));
   }
}
