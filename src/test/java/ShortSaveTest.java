import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Boot from a save that ends early: what it holds is kept and the awards still open. */
public class ShortSaveTest {

   @BeforeClass
   public static void boot() throws Exception {
      // The game loop waits on its pause branch until the save is on the phone, so the boot
      // loader reads it.
      Phone.setField(GameCanvas.class, "gameState", 3);
      Phone.boot();
      RecordStore rs = RecordStore.openRecordStore("ProjectNameRMS", true);
      // Sound option, vibration, language 0, then a score total of 1234, and nothing more.
      byte[] save = { 0, 0, 0, 0, 0, 4, (byte) 0xD2 };
      rs.addRecord(save, 0, save.length);
      rs.closeRecordStore();
      Phone.setField(GameCanvas.class, "gameState", Phone.gameState() & ~2);
   }

   @Test
   public void shortSaveBootsAndShowsTheAwards() {
      Phone.waitMenu(1);
      assertEquals(1234, Stage.scoreTotal);
      Phone.waitKeys();
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(2);
      AwardsTest.openAwards();
      Phone.paint();
   }
}
