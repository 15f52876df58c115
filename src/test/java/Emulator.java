import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Brings the emulator's default device up once, as Headless.main does but without a MIDlet, and
 * sets up the screen and the HUD as GameMidlet.startApp does.
 */
final class Emulator {
   private static boolean started;

   static synchronized void start() throws Exception {
      if(!started) {
         ArrayList arguments = new ArrayList();
         arguments.add("--rms");
         arguments.add("memory");
         ((Common)field(Headless.class, "emulator").get(new Headless())).initParams(arguments, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         new GameScreen();
         HudPanel.init();
         started = true;
      }
   }

   // a black screen-sized image that GameScreen draws on, with the clip on the whole of it
   static Image screen() {
      Image image = Image.createImage(GameScreen.width, GameScreen.height);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.width, GameScreen.height);
      GameScreen.graphics = g;
      GameScreen.clip[0] = 0;
      GameScreen.clip[1] = 0;
      GameScreen.clip[2] = GameScreen.width;
      GameScreen.clip[3] = GameScreen.height;
      return image;
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   static Field field(Class owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
