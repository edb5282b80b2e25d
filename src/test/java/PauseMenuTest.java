import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The in-game pause: RSK on 90 → 115 → menu 9 with resume, restart (menu 10 → 85) and quit (menu 8 → 100). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

   /** Menu 9's entries as script indexes (entries start at 2). */
   static final int RESUME = 2, RESTART = 6, QUIT = 7;

   @BeforeClass
   public static void boot() {
      Phone.flyMissionOne();
   }

   /** Opens the pause menu from play and puts its cursor on the entry. */
   static void pauseAt(int entry) {
      Phone.assertScreen(90);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(9);
      while (Phone.cursor() != entry) {
         Phone.tap(Phone.DOWN);
      }
   }

   /** RSK stops play: screen 115 keeps the last frame, then menu 9 opens on Resume with the stage halted. */
   @Test
   public void a_rskPauses() {
      Phone.tap(Phone.RSK);
      assertTrue("115 or already the menu", GameCanvas.currentScreen == 115 || GameCanvas.currentScreen == 50);
      Phone.waitMenu(9);
      assertEquals(RESUME, Phone.cursor());
      int frame = Stage.frameCounter;
      Phone.sleep(200);
      assertEquals("the stage waits", frame, Stage.frameCounter);
      Phone.paint();
   }

   /** Resume (OK), or the back key, returns to play where it stopped. */
   @Test
   public void b_resume() {
      int frame = Stage.frameCounter;
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
      Phone.waitFor("play to go on", 5000, () -> Stage.frameCounter > frame);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(9);
      Phone.tap(Phone.RSK);
      Phone.waitScreen(90);
   }

   /** Restart asks first (menu 10, on No); No goes back to menu 9, Yes reloads the mission from its start (85). */
   @Test
   public void c_restart() {
      Phone.waitFor("a kill to score", 30000, () -> {
         if (GameCanvas.currentScreen == 56 && (Integer) Phone.field(GameCanvas.class, "missionPhase") == 1) {
            Phone.tap(Phone.FIRE);
         }
         return PlayerShip.score > 0 && GameCanvas.currentScreen == 90;
      });
      int frame = Stage.frameCounter;
      pauseAt(RESTART);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(10);
      assertEquals("No first", 3, Phone.cursor());
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(9);
      while (Phone.cursor() != RESTART) {
         Phone.tap(Phone.DOWN);
      }
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(10);
      Phone.tap(Phone.UP);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
      assertTrue("from the start", Stage.frameCounter < frame);
      assertEquals(0, PlayerShip.score);
      assertEquals(0, GameCanvas.smallKills + GameCanvas.cannonKills);
      assertEquals(PlayerShip.dashCount, PlayerShip.health);
      assertFalse("no checkpoint", PlayerShip.stateSaved);
   }

   /** Quit asks first (menu 8); Yes leaves the mission (100) for the main menu. */
   @Test
   public void d_quit() {
      pauseAt(QUIT);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(8);
      Phone.tap(Phone.UP);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(2);
      assertEquals("the stage is torn down", null, Stage.objects);
   }
}
