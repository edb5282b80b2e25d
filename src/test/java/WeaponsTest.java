import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Weapons in flight: flares (1), missiles (5), wingmen (7), low-form bombs and the bombing run of stage 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponsTest {

   @BeforeClass
   public static void boot() {
      Phone.flyMissionOne();
   }

   /** Actors of the kind (and missile subtype, or -1 for any) in the stage's object list. */
   static int count(int kind, int subtype) {
      int n = 0;
      for (int i = 0; i < Stage.objectCount; i++) {
         Actor a = Stage.objects[i];
         if (a != null && a.kind == kind && (subtype < 0 || a.state[1] == subtype)) {
            n++;
         }
      }
      return n;
   }

   /** An enemy homing missile (kind 70, subtype 4 or 5) within the given pixels of the ship, or null. */
   static Actor enemyMissile(int px) {
      for (int i = 0; i < Stage.objectCount; i++) {
         Actor a = Stage.objects[i];
         if (a != null && a.kind == 70 && (a.state[1] == 4 || a.state[1] == 5) && a.state[0] == 0
            && Math.abs(a.posX - Actor.player.posX) + Math.abs(a.posY - Actor.player.posY) < px << 10) {
            return a;
         }
      }
      return null;
   }

   /** J16c, J16f: key 1 drops flares (kind 15) that draw a near enemy missile; the dial then cools down. */
   @Test
   public void a_flares() {
      // At the phone's own frame rate here, so the flare comes out before the missile is in.
      Phone.setField(GameCanvas.class, "limitFrameRate", true);
      Phone.waitFor("an enemy missile near", 20000, () -> enemyMissile(150) != null);
      Actor missile = enemyMissile(150);
      Phone.tap('1');
      Phone.fastFrames();
      Phone.waitFor("the missile to turn to a flare", 2000,
         () -> missile.target != null && missile.target.kind == 15 || missile.state[0] != 0);
      assertEquals("decoyed", 15, missile.target.kind);
      assertTrue("first flare", count(15, -1) >= 1);
      Phone.waitFor("the second flare", 5000, () -> PlayerShip.fireTimer < 40);
      int timer = PlayerShip.fireTimer;
      Phone.tap('1');
      assertTrue("no new volley while cooling down", PlayerShip.fireTimer < timer);
   }

   /** J16d: 5 fires a homing missile (kind 70, subtype 0) from each of two slots; a third press waits for a slot. */
   @Test
   public void b_missiles() {
      int before = count(70, 0);
      Phone.tap('5');
      assertEquals(before + 1, count(70, 0));
      Phone.tap(Phone.FIRE);
      assertTrue("both slots cool down", PlayerShip.weaponCooldowns[0] > 0 && PlayerShip.weaponCooldowns[1] > 0);
      Phone.waitFor("the missiles to hit", 10000, () -> count(70, 0) == 0);
      assertTrue("a missile kill", GameCanvas.missileKills > 0);
   }

   /** J16e: 7 calls the two wingmen (kind 1) in from below for 300 ticks; the call then waits 750 ticks. */
   @Test
   public void c_wingmen() {
      assertFalse(GameCanvas.wingmenCalled);
      Phone.tap('7');
      assertTrue(GameCanvas.wingmenCalled);
      assertTrue("both leave their parking state (8)",
         Actor.primaryShip.state[0] != 8 && Actor.secondaryShip.state[0] != 8);
      int timer = PlayerShip.dashTimer;
      Phone.tap('7');
      assertTrue("no second call while cooling down", PlayerShip.dashTimer < timer);
   }

   /** J16d: past stage 3's marker line (trigger 120) the ship turns to its low form, where 5 drops bombs. */
   @Test
   public void d_bombsInTheLowForm() {
      Phone.quitToMainMenu();
      Phone.flyStage(3);
      assertTrue(PlayerShip.facingRight);
      Phone.waitFor("the marker line", 30000, () -> !PlayerShip.facingRight && PlayerShip.mode == 0);
      Phone.tap('5');
      assertEquals(1, count(70, 2));
      assertEquals(0, count(70, 0));
      assertTrue("the bomb slot cools down", PlayerShip.weaponCooldowns[2] > 0);
   }

   /** J16 mode 1 (stage 4): the cross-hair turns with LEFT/RIGHT; FIRE held burns the target below for points. */
   @Test
   public void e_bombingRun() {
      Phone.quitToMainMenu();
      Phone.flyStage(4);
      assertEquals(1, Stage.gameMode);
      int energy = PlayerShip.beamEnergy;
      Phone.down(Phone.FIRE);
      try {
         Phone.waitFor("a target destroyed", 10000, () -> PlayerShip.score > 0);
      } finally {
         Phone.release(Phone.FIRE);
      }
      assertTrue("the burst drains", PlayerShip.beamEnergy < energy);
      assertEquals("1000 a target", 0, PlayerShip.score % 1000);
      assertEquals(PlayerShip.score / 1000, GameCanvas.bombKills);
      Phone.paint();
      int heading = PlayerShip.heading;
      Phone.tap(Phone.LEFT);
      assertTrue("turns", PlayerShip.heading != heading);
   }
}
