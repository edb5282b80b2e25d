import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Damage and death: ramming, walls, the last hit (116 → menu 18), retry (85), quit (100), checkpoint retry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathRetryTest {

   @BeforeClass
   public static void boot() {
      Phone.startMissionOne();
   }

   /**
    * Leaves the ship one health point, so the next enemy hit is the last (wearing it down by hits
    * takes most of a mission), and waits for the death menu 18.
    */
   static void die() {
      PlayerShip.health = 1;
      Phone.flyUntil("the death menu", () -> GameCanvas.currentScreen == 50 && Phone.menu() == 18);
   }

   /** Ramming a small enemy costs a fifth of full health and deals it 200, a kill worth its score. */
   @Test
   public void a_ramming() {
      Actor e = null;
      for (int i = 0; i < Stage.objectCount && e == null; i++) {
         Actor a = Stage.objects[i];
         if (a != null && a.kind == 50 && a.state[1] <= 1 && a.state[0] == 0 && a.isInView()) {
            e = a;
         }
      }
      int health = PlayerShip.health;
      int score = PlayerShip.score;
      Actor enemy = e;
      // The ship is put on the enemy; steering it there by keys is a race with the guns.
      Actor.player.posX = enemy.posX;
      Actor.player.posY = enemy.posY;
      Phone.flyUntil("the ram", () -> enemy.state[2] == 0);
      assertEquals(PlayerShip.dashCount * 20 / 100, health - PlayerShip.health);
      assertEquals(score + enemy.state[3], PlayerShip.score);
   }

   /** The last hit blows the ship up (mode 50); after the frozen 116 the death menu 18 opens on Retry. */
   @Test
   public void b_deathOpensMenu18() {
      die();
      assertTrue("the explosion", PlayerShip.mode >= 50);
      assertEquals("Retry first", 2, Phone.cursor());
      Phone.paint();
   }

   /** Retry reloads the mission (85 → 90) with full health, no score and no kills. */
   @Test
   public void c_retry() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
      assertEquals(PlayerShip.dashCount, PlayerShip.health);
      assertEquals(0, PlayerShip.score);
      assertEquals(0, GameCanvas.smallKills);
      assertEquals(0, PlayerShip.mode);
      assertTrue(Stage.frameCounter < 100);
   }

   /** Quit on the death menu leaves the mission (100) for the main menu. */
   @Test
   public void d_quit() {
      die();
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(2);
   }

   /** After stage 7's checkpoint (trigger 116) a retry starts there with the score and kills it saved. */
   @Test
   public void e_checkpointRetry() {
      Phone.flyStage(7);
      assertFalse(PlayerShip.stateSaved);
      Phone.flyUntil("the checkpoint", () -> PlayerShip.stateSaved);
      int y = PlayerShip.pendingBonus;
      int score = PlayerShip.savedScore;
      int kills = GameCanvas.savedEnemyKills;
      assertTrue("kills before the checkpoint", score > 0 && kills > 0);
      // The last hit is dealt at once: the enemies left past the checkpoint may miss.
      PlayerShip.takeDamage(PlayerShip.health);
      Phone.flyUntil("the death menu", () -> GameCanvas.currentScreen == 50 && Phone.menu() == 18);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
      assertTrue("starts at the checkpoint", Actor.player.posY <= y);
      assertEquals(score, PlayerShip.score);
      assertEquals(kills, GameCanvas.smallKills);
      assertEquals(PlayerShip.dashCount, PlayerShip.health);
   }

   /** In the low form (past stage 3's marker line) a wall costs a fifth of full health and throws the ship back. */
   @Test
   public void f_wallsHurtTheLowForm() {
      Phone.quitToMainMenu();
      Phone.flyStage(3);
      Phone.flyUntil("the low form", () -> !PlayerShip.facingRight && PlayerShip.mode == 0);
      int[] wall = new int[2];
      Phone.waitFor("a wall in view", 5000, () -> {
         int top = Stage.cameraY >> 10;
         for (int y = top + 8; y < top + GameCanvas.screenHeight; y += 16) {
            for (int x = 8; x < Stage.worldWidth >> 10; x += 16) {
               if (Stage.tileAt(x, y) == 1) {
                  wall[0] = x;
                  wall[1] = y;
                  return true;
               }
            }
         }
         return false;
      });
      int health = PlayerShip.health;
      // The ship is put with the top-left corner of its body on the wall's centre; steering it
      // there by keys is a race with its climb.
      int[][] box = Actor.player.buildHitBoxes();
      int body = 0;
      while (box[body][4] > 0) {
         body++;
      }
      int dx = Actor.player.posX - box[body][0];
      int dy = Actor.player.posY - box[body][1];
      Actor.player.posX = (wall[0] << 10) + dx;
      Actor.player.posY = (wall[1] << 10) + dy;
      Phone.flyUntil("the wall", () -> PlayerShip.health < health);
      assertEquals(PlayerShip.dashCount * 20 / 100, health - PlayerShip.health);
      Phone.waitFor("the ship off the wall", 5000,
         () -> Stage.tileAt(Actor.player.posX >> 10, Actor.player.posY >> 10) != 1);
   }
}
