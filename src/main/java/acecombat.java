/*
 * The MIDlet that starts the game: on its first start it builds the GameCanvas, makes it current
 * and starts the canvas's frame thread; later starts only make the canvas current again. The boot
 * loader on screen 10 sets up sound and data, so nothing of that happens here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class acecombat extends MIDlet {

   /** The game's canvas, created on the first startApp. */
   private GameCanvas canvas;

   protected void startApp() {
      Display d = Display.getDisplay(this);
      if (canvas == null) {
         canvas = new GameCanvas(this, d);
         d.setCurrent(canvas);
         new Thread(canvas).start();
      } else {
         d.setCurrent(canvas);
      }
   }

   protected void pauseApp() {
      GameCanvas.pauseGame();
   }

   protected void destroyApp(boolean unconditional) {
      GameCanvas.shutdown();
   }
}
