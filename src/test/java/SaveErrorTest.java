import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The save-error screen, shown when the phone's record store is full and the save fails. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveErrorTest {

   /** Phone memory that can run out: when full, every write throws RecordStoreFullException. */
   static class PhoneMemory extends MemoryRecordStoreManager {
      volatile boolean full;

      @Override
      public int getSizeAvailable(RecordStoreImpl store) {
         return full ? 0 : super.getSizeAvailable(store);
      }
   }

   private static final PhoneMemory MEMORY = new PhoneMemory();

   private static byte[] saved;

   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot();
      Phone.waitMenu(0);
      Phone.waitKeys();
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(1);
      // The store moves, with its record, into memory that then fills up.
      saved = Phone.record();
      ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(MEMORY);
      RecordStore rs = RecordStore.openRecordStore("ProjectNameRMS", true);
      rs.addRecord(saved, 0, saved.length);
      rs.closeRecordStore();
      MEMORY.full = true;
   }

   /** A failed save stops the game on the error screen until OK, then the game carries on. */
   @Test
   public void a_failedSaveShowsErrorUntilOk() {
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitFor("the save error", 5000, () -> Sound.saveState == 2);
      assertArrayEquals("the record is left as it was", saved, Phone.record());
      Image img = Phone.paint();
      int[] px = new int[img.getWidth() * 40];
      img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), 40);
      assertEquals("black screen", 0, px[0] & 0xffffff);
      assertTrue("the message", Arrays.stream(px).anyMatch(p -> (p & 0xffffff) == 0xffffff));
      Object timer = Phone.field(GameScreens.class, "logoTimer");
      Phone.tap(Phone.DOWN);
      assertEquals("other keys do nothing", 2, Sound.saveState);
      assertEquals("the intro waits", timer, Phone.field(GameScreens.class, "logoTimer"));
      Phone.tap(Phone.FIRE);
      assertEquals(0, Sound.saveState);
      Phone.waitMenu(2);
   }

   /** After a failed save the game stops saving for the rest of the run, without new errors. */
   @Test
   public void b_savingStaysOffAfterAnError() {
      MEMORY.full = false;
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.DOWN);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(0);
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(3);
      assertEquals(0, Sound.saveState);
      assertArrayEquals("nothing written", saved, Phone.record());
   }
}
