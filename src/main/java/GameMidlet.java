import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the HUD once, then the GameScreen and its tick.
 */
public class GameMidlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if(screen == null) {
         screen = new GameScreen();
         HudPanel.init();
      }
      Display.getDisplay(this).setCurrent(screen);
      screen.start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      GameScreen.running = false;
      HudPanel.release();
   }
}
