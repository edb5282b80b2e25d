import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Mission select (55 → 60) and the mission load with its briefing page (80). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionSelectTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
      Phone.fastFrames();
   }

   /** Play opens the select on the newest stage; LEFT/RIGHT wrap over 0..highest; RSK goes back to the main menu. */
   @Test
   public void a_selectWrapsAndGoesBack() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals(1, Stage.highestStage);
      assertEquals(1, Stage.selectedStage);
      Phone.paint();
      Phone.tap(Phone.LEFT);
      assertEquals(0, Stage.selectedStage);
      Phone.tap(Phone.LEFT);
      assertEquals("wraps to the highest stage", 1, Stage.selectedStage);
      Phone.tap(Phone.RIGHT);
      assertEquals("wraps to training", 0, Stage.selectedStage);
      Phone.paint();
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
   }

   /** Training (stage 0) starts with no key once loaded and, when won, returns to the select with no stars. */
   @Test
   public void b_trainingStartsAtOnceAndReturnsToTheSelect() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      Phone.tap(Phone.LEFT);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(90);
      assertEquals("no key 5 needed", 0, Stage.stageIndex);
      // Its 16-column map is repeated twice across: each row holds the same tiles twice.
      byte[] tiles = (byte[]) Phone.field(Stage.class, "tileIndices");
      assertEquals(32, (short) (Short) Phone.field(Stage.class, "mapWidth"));
      for (int i = 0; i < tiles.length; i += 32) {
         for (int x = 0; x < 16; x++) {
            assertEquals("row " + i / 32 + ", column " + x, tiles[i + x], tiles[i + 16 + x]);
         }
      }
      assertEquals("set 24 takes palette 2 on tileset 0", 2, GameCanvas.sprites[24].paletteIndex);
      // The end gate (trigger 106) sets this flag in Actor.update; reaching it takes a minute.
      Stage.menuVisible = true;
      Phone.waitFor("the select after training", 30000, () -> {
         if (GameCanvas.currentScreen == 56) {
            Phone.tap(Phone.FIRE);
         }
         return GameCanvas.currentScreen == 60;
      });
      assertTrue(Stage.trainingFinished);
      assertEquals(0, Stage.stageStars[0]);
      assertEquals(0, GameScreens.gold);
      assertEquals("still stage 1 open", 1, Stage.highestStage);
      assertEquals(1, Stage.selectedStage);
      Phone.paint();
   }

   /** Stage 4 skips the hangar; from stage 1 on the loaded mission waits on its briefing for key 5. */
   @Test
   public void c_stageFourSkipsTheHangarAndWaitsForFive() {
      // Stage 4 opens after three won missions; the unlock is set here.
      Stage.highestStage = 4;
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.RIGHT);
      assertEquals(4, Stage.selectedStage);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(80);
      assertEquals(4, Stage.stageIndex);
      Phone.waitFor("the mission load", 30000, () -> (Integer) Phone.field(GameScreens.class, "phase")
         >= (Integer) Phone.field(GameScreens.class, "phaseEnd"));
      int f = GameCanvas.frameCounter;
      Phone.waitFor("some frames", 5000, () -> GameCanvas.frameCounter > f + 10);
      Phone.assertScreen(80);
      Phone.paint();
      Phone.tap(Phone.FIRE);
      Phone.assertScreen(80);
      Phone.tap('5');
      Phone.waitScreen(90);
      assertEquals("the bombing run", 1, Stage.gameMode);
   }
}
