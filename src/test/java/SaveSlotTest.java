import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * The save slot (record 1 of "ProjectNameRMS", 72 bytes): written on first start, on settings
 * choices, at mission end and on quit; read back by the loader of the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotTest {

   // Offsets in the record, in saveGame's order.
   private static final int SOUND = 0, VIBRATION = 1, LANGUAGE = 2, POINTS = 3, TOTAL_A = 11,
      MISSIONS = 39, SCORE_TOTAL = 43, OWNED = 48, HIGHEST = 55, UPGRADES = 66, STARS = 68;

   private static ByteBuffer record() {
      return ByteBuffer.wrap(Phone.record());
   }

   private static void invoke(Class<?> c, String name) throws Exception {
      Method m = c.getDeclaredMethod(name);
      m.setAccessible(true);
      m.invoke(null);
   }

   /** A first start saves a fresh profile: no language, sound off, stage 1 open, jets 0 and 1. */
   @Test
   public void a_firstStartWritesFreshProfile() {
      Phone.boot();
      Phone.waitMenu(0);
      ByteBuffer rec = record();
      assertEquals(72, rec.capacity());
      assertEquals(0, rec.get(SOUND));
      assertEquals(0, rec.get(VIBRATION));
      assertEquals("no language chosen", -1, rec.get(LANGUAGE));
      assertEquals(1, rec.getInt(HIGHEST));
      assertEquals("upgrade levels 1, 1, 0, ... two bits each", 5, rec.get(UPGRADES));
      assertEquals(0, rec.getInt(STARS));
   }

   /** The language choice is written at once; the sound set-up is written when Start is chosen. */
   @Test
   public void b_settingsAreWrittenWhenChosen() {
      Phone.waitKeys();
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(1);
      assertEquals(0, record().get(LANGUAGE));
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.RIGHT);
      assertEquals("not written before start", 0, record().get(SOUND));
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      ByteBuffer rec = record();
      assertEquals("effects", 2, rec.get(SOUND));
      assertEquals(1, rec.get(VIBRATION));
      assertEquals(0, rec.get(LANGUAGE));
      Phone.waitMenu(2);
   }

   /** The end of mission 1 saves the points, kills, stars, the jet and stage 2 unlocked. */
   @Test
   public void c_missionEndWritesProgress() throws Exception {
      // Mission 1 as a player leaves it after 15 small kills and 500 points; flying it takes
      // minutes, so its end (Stage.advanceLevel) is called here directly.
      Stage.stageIndex = 1;
      GameCanvas.smallKills = 15;
      PlayerShip.score = 500;
      invoke(Stage.class, "advanceLevel");
      ByteBuffer rec = record();
      assertEquals(500, rec.getInt(POINTS));
      assertEquals(15, rec.getInt(TOTAL_A));
      assertEquals(1, rec.getInt(MISSIONS));
      assertEquals(500, rec.getInt(SCORE_TOTAL));
      assertEquals("jet 0 kept", 1, rec.get(OWNED));
      assertEquals("stage 2 unlocked", 2, rec.getInt(HIGHEST));
      assertEquals("two stars for stage 1", 2 << 2, rec.getInt(STARS));
      assertEquals("the stage index is restored after saving", 1, Stage.stageIndex);
      // Back to the main menu through the rewards and mission select.
      Phone.waitScreen(104);
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
   }

   /** The loader of the next start restores every saved field and rebuilds gold from the stars. */
   @Test
   public void d_loadingRestoresTheRecord() throws Exception {
      ByteBuffer rec = record();
      rec.put(SOUND, (byte) 1);
      rec.putInt(POINTS, 4321);
      rec.putInt(HIGHEST, 7);
      rec.put(UPGRADES, (byte) (1 | 1 << 2 | 3 << 4));
      rec.putInt(STARS, 3 << 2 | 2 << 4 | 1 << 6);
      RecordStore rs = RecordStore.openRecordStore("ProjectNameRMS", false);
      rs.setRecord(1, rec.array(), 0, 72);
      rs.closeRecordStore();
      // A next start reads the record in boot phase 0 (GameScreens.loadGame); the game cannot be
      // started a second time in this JVM, so the loader is called directly.
      invoke(GameScreens.class, "loadGame");
      assertEquals(1, GameScreens.soundMode);
      assertEquals(true, Sound.isVibrationEnabled());
      assertEquals(0, GameScreens.languageId);
      assertEquals(4321, Stage.scoreTotal);
      assertEquals(7, Stage.highestStage);
      assertEquals(1, GameCanvas.levelsPlayed);
      assertEquals(3, Stage.jetLevels[2]);
      assertEquals(3, Stage.stageStars[1]);
      assertEquals(2, Stage.stageStars[2]);
      assertEquals(1, Stage.stageStars[3]);
      assertEquals("gold is the sum of the stars", 6, GameScreens.gold);
   }

   /** A setting changed in the options is written when the phone ends the MIDlet. */
   @Test
   public void e_quitWritesTheRecord() throws Exception {
      while (Phone.cursor() != 5) {
         Phone.tap(Phone.DOWN);
      }
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      Phone.tap(Phone.RIGHT);
      assertEquals(2, GameScreens.soundMode);
      assertEquals("not written yet", 1, record().get(SOUND));
      org.microemu.MIDletBridge.getMIDletAccess(GameCanvas.midlet).destroyApp(true);
      assertEquals(0, Phone.gameState());
      assertEquals(2, record().get(SOUND));
   }
}
