import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Flight on screen 90 (mission 1): steering, the radio panel (56), enemies, guns, kills, hits and the HUD radar. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest {

   @BeforeClass
   public static void boot() {
      Phone.startMissionOne();
   }

   /** Holds a key for n frames of the game loop. */
   static void holdFrames(int key, int n) {
      int f = GameCanvas.frameCounter;
      Phone.down(key);
      Phone.waitFor(n + " frames with the key down", 5000, () -> GameCanvas.frameCounter >= f + n);
      Phone.release(key);
   }

   /** The first enemy (kind 50) in the stage's object list, or null. */
   static Actor enemy() {
      for (int i = 0; i < Stage.objectCount; i++) {
         Actor a = Stage.objects[i];
         if (a != null && a.kind == 50 && a.state[2] > 0) {
            return a;
         }
      }
      return null;
   }

   /** Pixels of the radar's enemy colour (pure red) in the bottom-left corner of the screen. */
   static int radarRed(Image img) {
      int w = 80;
      int h = 140;
      int[] px = new int[w * h];
      img.getRGB(px, 0, w, 0, img.getHeight() - h, w, h);
      int n = 0;
      for (int p : px) {
         if ((p & 0xffffff) == 0xff0000) {
            n++;
         }
      }
      return n;
   }

   /** J16: the mission load ends in play with the radar background built and the flash streaks allocated. */
   @Test
   public void a_flightStartsWithRadar() {
      assertEquals(1, Stage.stageIndex);
      assertEquals("vertical scroller", 0, Stage.gameMode);
      assertNotNull("radar background", Phone.field(GameCanvas.class, "radarImage"));
      assertEquals("flash streaks", 30, GameCanvas.particles.length);
      assertTrue("enemies shown red on the radar", radarRed(Phone.paint()) > 0);
   }

   /** J17: crossing the radio band opens the panel (56) with text 151; OK turns the last page and play goes on. */
   @Test
   public void b_radioMessage() {
      Phone.waitScreen(56);
      assertEquals(151, Phone.field(GameCanvas.class, "missionId"));
      int frame = Stage.frameCounter;
      Phone.waitFor("the panel to slide in", 5000,
         () -> (Integer) Phone.field(GameCanvas.class, "missionPhase") == 1);
      Phone.paint();
      assertEquals("the stage waits under the panel", frame, Stage.frameCounter);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
      Phone.waitFor("play to go on", 5000, () -> Stage.frameCounter > frame);
   }

   /** J16a: LEFT/RIGHT bank the ship sideways, UP climbs and DOWN dives against the view. */
   @Test
   public void c_steering() {
      int x = Actor.player.posX;
      holdFrames(Phone.LEFT, 10);
      assertTrue("left", Actor.player.posX < x);
      x = Actor.player.posX;
      holdFrames(Phone.RIGHT, 20);
      assertTrue("right", Actor.player.posX > x);
      int y = Actor.player.posY - Stage.cameraY;
      holdFrames(Phone.UP, 10);
      assertTrue("climbs up the screen", Actor.player.posY - Stage.cameraY < y);
      y = Actor.player.posY - Stage.cameraY;
      holdFrames(Phone.DOWN, 10);
      assertTrue("dives down the screen", Actor.player.posY - Stage.cameraY > y);
   }

   /** J16b, J16h: enemies fly and fire; the guns shoot them down; each kill adds its value to score and counters. */
   @Test
   public void d_enemiesMoveFireAndDie() {
      Actor e = enemy();
      int ex = e.posX;
      int ey = e.posY;
      Phone.flyUntil("an enemy to move", () -> e.posX != ex || e.posY != ey);
      Phone.flyUntil("enemy fire", () -> {
         for (int i = 0; i < Stage.objectCount; i++) {
            Actor a = Stage.objects[i];
            if (a != null && a.kind == 70 && (a.state[1] == 4 || a.state[1] == 5)) {
               return true;
            }
         }
         return Enemy.projectileHead != Enemy.projectileTail;
      });
      Phone.flyUntil("a kill", () -> PlayerShip.counter > 0);
      assertTrue("gun kills", GameCanvas.cannonKills > 0);
      assertTrue("kills by enemy group", GameCanvas.smallKills + GameCanvas.droneKills > 0);
      assertEquals("each stage-1 enemy is worth its 12 health", 12 * PlayerShip.counter, PlayerShip.score);
   }

   /** J16g: an enemy hit costs health, shakes the view and runs the green flash streaks. */
   @Test
   public void e_hitsCostHealth() {
      int full = PlayerShip.dashCount;
      Phone.flyUntil("a hit", () -> PlayerShip.health < full);
      assertTrue(PlayerShip.health > 0);
      Phone.paint();
      Phone.assertScreen(90);
   }

   /** J16g, J16h: the stage-1 turret fires enemy bullets, and one that meets the ship costs 1 health. */
   @Test
   public void f_enemyBulletCostsOne() {
      // One frame per 65 ms again, so that nothing else hits the ship while the test looks on.
      Phone.setField(GameCanvas.class, "limitFrameRate", true);
      Phone.flyUntil("a turret bullet", () -> Enemy.projectileHead != Enemy.projectileTail
         && Enemy.projectileActive[(Enemy.projectileHead + 69) % 70]);
      // The loop is held on its pause branch (bit 2) while the scene is set, so that no update
      // walks the lists meanwhile: the newest bullet is put one step before the ship, and the other
      // shots and the enemy missiles are spent (a missile marked dead still updates once, so it is
      // also left exploding, as a hit leaves it). Waiting for an aimed bullet to land alone is a
      // race with them and the steering.
      int loop = Phone.gameState();
      Phone.setField(GameCanvas.class, "gameState", loop | 2);
      int f = GameCanvas.frameCounter;
      Phone.waitFor("the loop to hold", 5000, () -> GameCanvas.frameCounter >= f + 2);
      assertTrue(Enemy.projectileHead != Enemy.projectileTail);
      int b = (Enemy.projectileHead + 69) % 70;
      for (int i = 0; i < 70; i++) {
         Enemy.projectileActive[i] = i == b;
      }
      for (int i = 0; i < Stage.objectCount; i++) {
         Actor a = Stage.objects[i];
         if (a != null && a.kind == 70 && (a.state[1] == 4 || a.state[1] == 5)) {
            a.state[0] = 1;
            a.dead = true;
         }
      }
      int health = PlayerShip.health;
      Enemy.projectileX[b] = Actor.player.posX - Enemy.projectileVelX[b];
      Enemy.projectileY[b] = Actor.player.posY - Enemy.projectileVelY[b];
      Phone.setField(GameCanvas.class, "gameState", loop);
      Phone.waitFor("the bullet to hit", 5000, () -> !Enemy.projectileActive[b]);
      assertEquals(health - 1, PlayerShip.health);
   }
}
