import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Random numbers, sounds, the phone's language and the game's text resources.
 */
public final class SystemUtil {
   private static final Random random = new Random();

   // a random int from 0 to n - 1
   public static int randomInt(int n) {
      return random.nextInt(n);
   }

   // No sound files exist, so each sound is a short tone: 4 is the high "go", others the low beep.
   // A tone plays once; loop is not used by any caller.
   public static void playSound(int id, boolean loop) {
      try {
         Manager.playTone(id == 4 ? 84 : 72, id == 4 ? 400 : 150, 80);
      } catch (MediaException e) {
         // the device has no tone player; the game goes on silently
      }
   }

   // the language part of microedition.locale, such as "en" for "en-US"
   public static String language() {
      String locale = System.getProperty("microedition.locale");
      return locale == null ? "en" : locale.substring(0, Math.min(2, locale.length()));
   }

   // a UTF-8 text resource from the jar
   static String readText(String name) {
      try {
         InputStream in = SystemUtil.class.getResourceAsStream(name);
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer text = new StringBuffer();
         int ch;
         while((ch = reader.read()) != -1) {
            text.append((char)ch);
         }
         reader.close();
         return text.toString();
      } catch (IOException e) {
         throw new RuntimeException(name + ": " + e);
      }
   }
}
