import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Start-up: the boot loader runs and, on a first start, opens the language menu. */
public class BootTest {

   @Test
   public void bootOpensLanguageMenuOnFirstStart() {
      Phone.boot();
      Phone.waitScreen(50);
      assertEquals(0, Phone.menu());
      Phone.paint();
   }
}
