import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Results after a won mission (95, 104 rewards, 105 kill stats, 106 promotion) and the stage-advance rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {

   static final int KEY_0 = '0', KEY_5 = '5';

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
      Phone.fastFrames();
   }

   /** Waits on screen 80 until the last load phase has run (the briefing then waits for 5). */
   static void waitLoaded() {
      Phone.waitScreen(80);
      Phone.waitFor("the mission load", 30000, () -> (Integer) Phone.field(GameScreens.class, "phase")
         >= (Integer) Phone.field(GameScreens.class, "phaseEnd"));
   }

   /**
    * Flies with UP held and turns the radio pages with OK until the screen is left for `until`;
    * each radio panel (56) is painted once it is fully in, portrait set 47 being absent here.
    */
   static void flyTo(int until) {
      Phone.down(Phone.UP);
      try {
         Phone.waitFor("the end of the mission", 60000, () -> {
            if (GameCanvas.currentScreen == 56 && (Integer) Phone.field(GameCanvas.class, "missionPhase") == 1) {
               Phone.paint();
               Phone.tap(Phone.FIRE);
            }
            return GameCanvas.currentScreen == until;
         });
      } finally {
         Phone.release(Phone.UP);
      }
   }

   /** Plays mission 1 from the main menu by keys: select, hangar, briefing, flight, results. */
   @Test
   public void a_missionOnePlayedToTheRewards() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals("the newest open stage is chosen", 1, Stage.selectedStage);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
      Phone.tap(Phone.FIRE);
      waitLoaded();
      Phone.paint();
      Phone.tap(KEY_5);
      // Stages 1 and 2 open their radio (56) soon after the start.
      Phone.waitFor("the flight", 5000, () -> GameCanvas.currentScreen == 90 || GameCanvas.currentScreen == 56);
      flyTo(104);
      Phone.paint();
      assertTrue("at least the star for finishing", Stage.stageStars[1] >= 1);
      assertEquals("gold is the sum of the stars", Stage.stageStars[1], GameScreens.gold);
      assertEquals("the points of the mission are added", PlayerShip.score, Stage.scoreTotal);
      assertEquals("stage 2 unlocked", 2, Stage.highestStage);
      assertEquals("the flown jet is counted as owned", 1, GameScreens.itemsOwned[0]);
      assertEquals(1, GameCanvas.levelsPlayed);
   }

   /** 104 ⇄ 105: key 0 shows the kill stats, the right soft key goes back to the rewards. */
   @Test
   public void b_killStatsAndBack() {
      Phone.tap(KEY_0);
      Phone.waitScreen(105);
      Phone.paint();
      Phone.tap(Phone.FIRE);
      Phone.assertScreen(105);
      Phone.tap(Phone.RSK);
      Phone.waitScreen(104);
   }

   /** OK on the rewards without a promotion goes on to the mission select at the next stage. */
   @Test
   public void c_okGoesToTheNextMission() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals(2, Stage.stageIndex);
      assertEquals(2, Stage.selectedStage);
   }

   /**
    * Flies the chosen stage from the mission select with the given kills and lets the gate end
    * it: the test sets Stage.menuVisible as gate trigger 106 does (Actor.update), since reaching
    * the gate with these kills by hand takes minutes.
    */
   static void winStage(int small, int missiles, int turrets) {
      Phone.assertScreen(60);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
      Phone.tap(Phone.FIRE);
      waitLoaded();
      Phone.tap(KEY_5);
      // Stages 1 and 2 open their radio (56) soon after the start.
      Phone.waitFor("the flight", 5000, () -> GameCanvas.currentScreen == 90 || GameCanvas.currentScreen == 56);
      GameCanvas.smallKills = small;
      GameCanvas.missileKills = missiles;
      GameCanvas.turretKills = turrets;
      Stage.menuVisible = true;
      flyTo(104);
   }

   /** Stars are 1 + the two bonus goals (stage 2: 12 missile kills, 15 ground kills); a rank step of 5 gold shows 106. */
   @Test
   public void d_starsFromGoalsAndPromotion() {
      // As after a two-star mission 1 (one more goal than the flight above may have met).
      Stage.stageStars[1] = 2;
      GameScreens.gold = 2;
      winStage(0, 12, 15);
      assertTrue(GameCanvas.bonusOneDone && GameCanvas.bonusTwoDone);
      assertEquals(3, Stage.stageStars[2]);
      assertEquals(5, GameScreens.gold);
      assertTrue("gold 2 + 3 crosses 5", Stage.showWarning);
      Phone.paint();
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(106);
      Phone.paint();
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals(3, Stage.highestStage);
   }

   /** A replay with fewer goals keeps the stars earned before, adds its points and promotes no one. */
   @Test
   public void e_replayKeepsTheBestStars() {
      Phone.tap(Phone.LEFT);
      assertEquals(2, Stage.selectedStage);
      int points = Stage.scoreTotal;
      winStage(0, 0, 0);
      assertEquals(false, GameCanvas.bonusOneDone);
      assertEquals(3, Stage.stageStars[2]);
      assertEquals(5, GameScreens.gold);
      assertEquals(false, Stage.showWarning);
      assertEquals(points + PlayerShip.score, Stage.scoreTotal);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals("the highest stage stays", 3, Stage.highestStage);
   }
}
