import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The final stage (9) with its fixed plane, the campaign ending (107) and the awards after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
      Phone.fastFrames();
   }

   /** Key 5 ends the briefing page; the stage opens with its radio message (149), which OK closes. */
   static void start() {
      Phone.tap('5');
      Phone.waitScreen(56);
      assertEquals(149, Phone.field(GameCanvas.class, "missionId"));
      Phone.waitFor("the panel slid in", 5000, () -> (Integer) Phone.field(GameCanvas.class, "missionPhase") == 1);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
   }

   /** On stage 9 the hangar offers only the final plane: fixed halved stats, sprite slot 4, and the boss stage loads. */
   @Test
   public void a_finalPlaneFliesTheBossStage() {
      // Stage 9 opens after eight won missions; the unlock is set here.
      Stage.highestStage = 9;
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals(9, Stage.selectedStage);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
      Phone.paint();
      Phone.tap(Phone.RIGHT);
      assertEquals("no browsing on stage 9", 0, Stage.slideTicks);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(80);
      short[] row = Stage.jetStats[6][2];
      assertEquals((row[0] << 10) / 2, PlayerShip.cruiseSpeed);
      assertEquals(row[3] + 20, PlayerShip.dashCount);
      assertEquals(4, Stage.spawnMap[0]);
      assertEquals(4, Stage.spawnMap[1]);
      Phone.waitFor("the mission load", 30000, () -> (Integer) Phone.field(GameScreens.class, "phase")
         >= (Integer) Phone.field(GameScreens.class, "phaseEnd"));
      assertNotNull(GameCanvas.sprites[4]);
      start();
      assertTrue("mode 5, the boss stage", Stage.bossStage);
      assertEquals(4, Stage.player.spriteSet);
   }

   /** Winning stage 9 leads through the rewards to the ending, which scrolls and leads to the awards. */
   @Test
   public void b_endingAfterTheLastMission() {
      // The end gate (trigger 106) sets this flag in Actor.update; reaching it takes minutes.
      Stage.menuVisible = true;
      Phone.waitFor("the rewards", 30000, () -> {
         if (GameCanvas.currentScreen == 56) {
            Phone.tap(Phone.FIRE);
         }
         return GameCanvas.currentScreen == 104;
      });
      assertTrue("campaign done", Stage.campaignFinished);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(107);
      assertTrue(Stage.exitRequested);
      Phone.paint();
      Phone.tap(Phone.UP);
      assertEquals(0, GameScreens.scrollOffset);
      Phone.tap(Phone.DOWN);
      Phone.paint();
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(52);
      byte[] awards = (byte[]) Phone.field(GameScreens.class, "slotFlags");
      assertEquals("campaign award", 1, awards[11]);
      assertEquals(1, awards[13]);
      assertEquals("the mission row opens on stage 9", 8, GameScreens.rowCursor);
      Phone.paint();
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
   }

   /** After the campaign a replay of stage 9 ends in the mission select, not in the ending again. */
   @Test
   public void c_replayOfTheLastStageEndsInTheSelect() {
      Phone.tap(Phone.UP);
      Phone.tap(Phone.UP);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals(9, Stage.selectedStage);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
      Phone.tap(Phone.FIRE);
      Phone.waitFor("the mission load", 30000, () -> GameCanvas.currentScreen == 80
         && (Integer) Phone.field(GameScreens.class, "phase") >= (Integer) Phone.field(GameScreens.class, "phaseEnd"));
      start();
      // As in b: the flag the end gate sets.
      Stage.menuVisible = true;
      Phone.waitFor("the rewards", 30000, () -> {
         if (GameCanvas.currentScreen == 56) {
            Phone.tap(Phone.FIRE);
         }
         return GameCanvas.currentScreen == 104;
      });
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
   }
}
