/*
 * Boots the game headlessly in the emulator and waits for its tick thread to start. It then stops
 * that thread and steps the ticks itself, so one whole race runs in a fixed order. Pressing fire
 * on the select screen starts the race, which runs to its end. The test then checks that play is
 * back on selection with a medal recorded and the rectangle stack empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameMidletTest {
   @Test
   public void fireStartsARaceThatEndsBackOnTheSelectScreenWithItsMedal() throws Exception {
      Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
      // The deadline makes a failed start fail the assertion below instead of hanging the test.
      long deadline = System.currentTimeMillis() + 10000;
      while(!(GameScreen.running && Game.clock > 0) && System.currentTimeMillis() < deadline) {
         Thread.sleep(20);
      }
      assertTrue(GameScreen.running);
      // stop the tick thread and step the tick here instead
      GameScreen.running = false;
      // Gives the tick thread time to see the flag and leave its loop, so only this thread steps
      // ticks from here on.
      Thread.sleep(200);
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      GameScreen screen = (GameScreen)display.getCurrent();
      Image image = Image.createImage(GameScreen.width, GameScreen.height);
      screen.paint(image.getGraphics());
      display.keyPressed(screen.getKeyCode(Canvas.FIRE));
      deadline = System.currentTimeMillis() + 5000;
      while(!GameScreen.racing && System.currentTimeMillis() < deadline) {
         Thread.sleep(20);
         // No thread ticks any more, so the fire key only takes effect through these manual ticks.
         GameScreen.tick();
      }
      assertTrue(GameScreen.racing);
      assertEquals(13, MapGrid.rows);
      assertEquals(6, EffectList.count);
      assertEquals(5, EffectList.items[5].owner);
      assertTrue(HudPanel.countdownActive);
      int ticks = 0;
      // The 1000-tick cap ends the loop even if the race never finishes, and the assertion below
      // then fails.
      while(GameScreen.racing && ticks < 1000) {
         GameScreen.tick();
         // Paints every 25th tick, so the drawing code runs against mid-race state without
         // painting on every step.
         if(++ticks % 25 == 0) {
            screen.paint(image.getGraphics());
         }
      }
      assertFalse(GameScreen.racing);
      assertFalse(HudPanel.resultActive);
      assertEquals(1, GameScreen.medals[0][0]);
      screen.paint(image.getGraphics());
      // Zero means every rectangle pushed while painting was popped again.
      assertEquals(0, ArrayUtil.rectStackTop);
   }
}
