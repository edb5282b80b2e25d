import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** More games: the main-menu entry opens MIDlet-Info-URL through platformRequest, then quits. */
public class MoreGamesTest {

   /** Selecting "more games" hands the JAD's URL to the phone and ends the MIDlet. */
   @Test
   public void moreGamesOpensInfoUrlThenQuits() {
      // The headless phone reports each platformRequest as an info message.
      List<String> messages = Collections.synchronizedList(new ArrayList<>());
      org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(text));
      Phone.boot();
      Phone.toMainMenu();
      Phone.tap(Phone.DOWN);
      assertEquals(306, MenuData.scripts[2][Phone.cursor()]);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the game loop to end", 5000, () -> Phone.gameState() == 0);
      Phone.waitFor("the MIDlet to be destroyed", 5000,
         () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof acecombat));
      String url = GameCanvas.midlet.getAppProperty("MIDlet-Info-URL").trim();
      Phone.waitFor("the platform request", 5000, () -> messages.toString().contains(url));
      assertTrue(Sound.isPlatformRequested());
   }
}
