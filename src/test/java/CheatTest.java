import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Cheats: the AC-Cheats-Enabled property (from a test-only JAD, which also leaves out
 * MIDlet-Info-URL) and the digit codes typed on the keypad.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

   private static final Path SHIPPED = Paths.get("target/jetfighter.jad");

   @BeforeClass
   public static void boot() throws IOException {
      StringBuilder jad = new StringBuilder();
      for (String line : Files.readAllLines(SHIPPED, StandardCharsets.UTF_8)) {
         if (!line.startsWith("MIDlet-Info-URL:")) {
            jad.append(line).append('\n');
         }
      }
      jad.append("AC-Cheats-Enabled: nordennavic\n");
      Path test = Paths.get("target/cheat-test.jad");
      Files.write(test, jad.toString().getBytes(StandardCharsets.UTF_8));
      Phone.boot(test.toString());
      Phone.toMainMenu();
   }

   /** The shipped JAD does not carry the cheat property. */
   @Test
   public void a_shippedJadHasNoCheat() throws IOException {
      String shipped = new String(Files.readAllBytes(SHIPPED), StandardCharsets.UTF_8);
      assertFalse(shipped.contains("AC-Cheats-Enabled"));
   }

   /** Boot reads AC-Cheats-Enabled and sets the cheat flag. */
   @Test
   public void b_cheatPropertySetsFlag() {
      assertTrue(GameCanvas.cheatKeysEnabled);
   }

   /** Without MIDlet-Info-URL the "more games" entry is hidden and skipped by the cursor. */
   @Test
   public void c_moreGamesHiddenWithoutInfoUrl() {
      assertFalse(Sound.isInfoUrlAvailable());
      assertEquals(0x1000, MenuData.scripts[2][3] & 0x1000);
      Phone.tap(Phone.DOWN);
      assertEquals("down from play skips to awards", 4, Phone.cursor());
      Phone.tap(Phone.UP);
      assertEquals(2, Phone.cursor());
   }

   /** Typed on the keypad, 61363848 sets code flag 2 and 84836316 sets code flag 1. */
   @Test
   public void d_digitCodesSetCodeFlags() {
      for (int i = 0; i < 3; i++) {
         Phone.tap(Phone.DOWN);
      }
      Phone.tap(Phone.FIRE);
      Phone.waitMenu(4);
      Phone.tap(Phone.FIRE);
      // The controls page, where digits do nothing else.
      Phone.waitMenu(5);
      type("61363849");
      assertEquals("a near miss sets nothing", 0, codeFlags());
      type("61363848");
      assertEquals(2, codeFlags());
      type("84836316");
      assertEquals(3, codeFlags());
      Phone.tap(Phone.RSK);
      Phone.waitMenu(4);
      Phone.tap(Phone.RSK);
      Phone.waitMenu(2);
   }

   /** With the cheat flag, key 9 on mission select unlocks every stage. */
   @Test
   public void e_key9OnMissionSelectUnlocksAllStages() {
      while (Phone.cursor() != 2) {
         Phone.tap(Phone.UP);
      }
      Phone.tap(Phone.FIRE);
      Phone.waitScreen(60);
      assertEquals(1, Stage.highestStage);
      Phone.tap('9');
      assertEquals(9, Stage.highestStage);
      Phone.tap(Phone.LEFT);
      Phone.tap(Phone.LEFT);
      assertEquals("left from stage 0 wraps to the last unlocked stage", 9, Stage.selectedStage);
   }

   private static int codeFlags() {
      return (Integer) Phone.field(GameCanvas.class, "codeFlags");
   }

   /** Types digits; the code buffer is fed inside keyPressed, so no frame has to pass. */
   private static void type(String digits) {
      for (char c : digits.toCharArray()) {
         GameCanvas.instance.keyPressed(c);
         GameCanvas.instance.keyReleased(c);
         Phone.sleep(20);
      }
   }
}
