import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Stage events in flight: the boss phase with boss, wings and spawner (stage 9), and the pursuit target (stage 6). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossAndEscortTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
      Phone.fastFrames();
   }

   /** An enemy (kind 50) of the type and sprite set, or null. */
   static Actor enemy(int type, int set) {
      for (int i = 0; i < Stage.objectCount; i++) {
         Actor a = Stage.objects[i];
         if (a != null && a.kind == 50 && a.state[1] == type && a.spriteSet == set) {
            return a;
         }
      }
      return null;
   }

   /** J16h boss stage: the phase (121) holds the ship while boss, wings and flyers come; kills fill its quota. */
   @Test
   public void a_bossPhase() {
      Phone.flyStage(9);
      assertTrue(Stage.bossStage);
      Phone.flyUntil("the phase", () -> Stage.levelStarting && GameCanvas.currentScreen == 90);
      assertEquals("HUD text of the phase", 150, Stage.cameraTimer);
      assertEquals("kills asked", 3, Stage.cameraTimerLeft);
      Phone.paint();
      Phone.flyUntil("the boss", () -> enemy(15, 19) != null);
      assertNotNull("a wing", enemy(23, 43));
      Phone.flyUntil("a spawned flyer", () -> {
         for (int i = 0; i < Stage.objectCount; i++) {
            Actor a = Stage.objects[i];
            if (a != null && a.kind == 50 && a.state[4] == 1 && a.state[1] == 1) {
               return true;
            }
         }
         return false;
      });
      Phone.flyUntil("the quota", () -> !Stage.levelStarting);
      assertEquals("HUD text gone", 153, Stage.cameraTimer);
      assertEquals("boss-stage kills score nothing", 0, PlayerShip.score);
      int y = Actor.player.posY;
      Phone.flyUntil("the ship to fly on", () -> Actor.player.posY < y);
   }

   /** J16h pursuit target (117): a target pair climbs ahead on a countdown; missed, cue 247 restarts the mission. */
   @Test
   public void b_pursuitTarget() {
      Phone.quitToMainMenu();
      Phone.flyStage(6);
      Phone.waitFor("the countdown", 30000, () -> Stage.countdownActive);
      assertEquals(20 * 15, Stage.spawnTimer, 5);
      assertEquals("catches needed", 2 * 15, Stage.lives);
      assertNotNull(PlayerShip.homeTarget);
      assertEquals(14, PlayerShip.homeTarget.spriteSet);
      assertEquals(18, Actor.cameraTarget.spriteSet);
      Phone.paint();
      Phone.waitFor("cue 247", 30000, () -> GameCanvas.currentScreen == 56);
      assertEquals(247, Phone.field(GameCanvas.class, "missionId"));
      Phone.waitFor("the panel", 5000, () -> (Integer) Phone.field(GameCanvas.class, "missionPhase") == 1);
      Phone.tap(Phone.FIRE);
      Phone.waitFor("the restart", 10000, () -> GameCanvas.currentScreen == 85 || Stage.frameCounter < 50);
      Phone.waitScreen(90);
      assertTrue("from the start", Stage.frameCounter < 100);
   }
}
