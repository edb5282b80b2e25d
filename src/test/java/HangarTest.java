import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The hangar (70): browsing, buying and upgrading jets with points, unlocks by gold, flying the chosen jet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HangarTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.toMainMenu();
      Phone.fastFrames();
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
   }

   /** One step of the carousel: the key starts a five-tick slide, after which the jet shown changes. */
   static void slide(int key) {
      Phone.tap(key);
      Phone.waitFor("the slide", 5000, () -> Stage.slideTicks == 0);
   }

   /** LEFT/RIGHT slide over the seven jets and wrap; RSK goes back to the select, OK comes back. */
   @Test
   public void a_browseWrapsAndBack() {
      assertEquals(0, Stage.selectedJet);
      Phone.paint();
      slide(Phone.LEFT);
      assertEquals(6, Stage.selectedJet);
      Phone.paint();
      slide(Phone.RIGHT);
      slide(Phone.RIGHT);
      assertEquals(1, Stage.selectedJet);
      Phone.tap(Phone.RSK);
      Phone.waitScreen(60);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(70);
      assertEquals("the last jet shown", 1, Stage.selectedJet);
   }

   /** OK buys a jet only with the gold it needs and the points it costs, and takes the points. */
   @Test
   public void b_buyNeedsGoldAndPoints() {
      slide(Phone.RIGHT);
      assertEquals(2, Stage.selectedJet);
      int gold = Stage.jetStarsNeeded[2];
      int price = Stage.jetPrices[2][0];
      // Points and gold come from won missions; they are set here.
      GameScreens.gold = gold - 1;
      Stage.scoreTotal = price;
      Phone.tap(Phone.FIRE);
      assertEquals("not enough gold", 0, Stage.jetLevels[2]);
      GameScreens.gold = gold;
      Stage.scoreTotal = price - 1;
      Phone.tap(Phone.FIRE);
      assertEquals("not enough points", 0, Stage.jetLevels[2]);
      assertEquals(price - 1, Stage.scoreTotal);
      Stage.scoreTotal = price + 7;
      Phone.tap(Phone.FIRE);
      assertEquals("bought", 1, Stage.jetLevels[2]);
      assertEquals(7, Stage.scoreTotal);
      Phone.paint();
   }

   /** DOWN shows the upgrade row of an owned jet; OK upgrades while the points last, up to level 3. */
   @Test
   public void c_upgradeUpToLevelThree() {
      int second = Stage.jetPrices[2][1];
      int third = Stage.jetPrices[2][2];
      Stage.scoreTotal = second + third - 1;
      Phone.tap(Phone.DOWN);
      assertEquals(1, Stage.hangarRow);
      Phone.paint();
      Phone.tap(Phone.FIRE);
      assertEquals(2, Stage.jetLevels[2]);
      Phone.tap(Phone.FIRE);
      assertEquals("one point short", 2, Stage.jetLevels[2]);
      Stage.scoreTotal = third;
      Phone.tap(Phone.FIRE);
      assertEquals(3, Stage.jetLevels[2]);
      assertEquals(0, Stage.scoreTotal);
      Phone.tap(Phone.FIRE);
      assertEquals("level 3 is the top", 3, Stage.jetLevels[2]);
      assertEquals("the browse row is back at the top level", 0, Stage.hangarRow);
   }

   /** OK on an owned jet applies its stats for its level and loads the mission with that jet's sprites. */
   @Test
   public void d_flyTheChosenJet() {
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(80);
      short[] row = Stage.jetStats[2][2];
      assertEquals(row[0] << 10, PlayerShip.cruiseSpeed);
      assertEquals(row[1] << 10, PlayerShip.maxDrop);
      assertEquals(row[2] << 10, PlayerShip.maxRise);
      assertEquals("armour + 20", row[3] + 20, PlayerShip.dashCount);
      assertEquals(row[4], PlayerShip.bonusTier);
      assertEquals(row[5], PlayerShip.shieldTimer);
      assertEquals(PlayerShip.directionOrder[2], Stage.spawnMap[0]);
      Phone.waitFor("the mission load", 30000, () -> (Integer) Phone.field(GameScreens.class, "phase")
         >= (Integer) Phone.field(GameScreens.class, "phaseEnd"));
      assertNotNull("the chosen jet's sprites", GameCanvas.sprites[PlayerShip.directionOrder[2]]);
      Phone.tap('5');
      // Stages 1 and 2 open their radio (56) soon after the start.
      Phone.waitFor("the flight", 5000, () -> GameCanvas.currentScreen == 90 || GameCanvas.currentScreen == 56);
      assertEquals(PlayerShip.directionOrder[2], Stage.player.spriteSet);
   }
}
