import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Awards and rank (51 → 52) from the main menu, career stats (108) and the way back (111). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AwardsTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
      Phone.fastFrames();
   }

   static byte[] awards() {
      return (byte[]) Phone.field(GameScreens.class, "slotFlags");
   }

   /** Opens the awards from the main menu's awards entry. */
   static void openAwards() {
      while (Phone.cursor() != 4) {
         Phone.tap(Phone.DOWN);
      }
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(52);
   }

   /** UP/DOWN pick a band and wrap, LEFT/RIGHT move in it with 3 shown; 0 ⇄ 108; RSK → 111 → main menu on awards. */
   @Test
   public void a_bandsStatsAndBack() {
      openAwards();
      assertEquals(0, GameScreens.awardsFocus);
      Phone.paint();
      Phone.tap(Phone.DOWN);
      assertEquals(1, GameScreens.awardsFocus);
      for (int i = 0; i < 4; i++) {
         Phone.tap(Phone.RIGHT);
      }
      assertEquals(4, GameScreens.rowCursor);
      assertEquals(2, GameScreens.rowScroll);
      Phone.tap(Phone.LEFT);
      assertEquals(3, GameScreens.rowCursor);
      assertEquals("scrolls only to keep the cursor shown", 2, GameScreens.rowScroll);
      Phone.paint();
      Phone.tap(Phone.DOWN);
      for (int i = 0; i < 15; i++) {
         Phone.tap(Phone.RIGHT);
      }
      assertEquals("stops at the last award", 13, GameScreens.slotCursor);
      assertEquals(11, GameScreens.slotScroll);
      Phone.paint();
      Phone.tap(Phone.DOWN);
      assertEquals("wraps to the rank band", 0, GameScreens.awardsFocus);
      Phone.tap(Phone.UP);
      assertEquals(2, GameScreens.awardsFocus);
      Phone.tap('0');
      Phone.waitScreen(108);
      Phone.paint();
      Phone.tap(Phone.RSK);
      Phone.waitScreen(52);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
      assertEquals("the cursor is back on awards", 4, Phone.cursor());
   }

   /** Entering the awards records each award whose counter has reached its mark, and no other. */
   @Test
   public void b_awardsFollowTheCounters() {
      // Career counters grow over many missions; they are set here.
      GameCanvas.totalCannonKills = 200;
      GameCanvas.totalSmallAndDroneKills = 150;
      GameCanvas.totalTurretKills = 49;
      GameCanvas.totalScore = 250000;
      Stage.highestStage = 7;
      openAwards();
      byte[] got = awards();
      byte[] want = {1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0};
      for (int i = 0; i < want.length; i++) {
         assertEquals("award " + i, want[i], got[i]);
      }
      assertEquals("the mission row opens near the newest stage", 5, GameScreens.rowCursor);
      Phone.paint();
   }
}
