/*
 * Reads the string resource once, on the first get call, into a Hashtable keyed by the number
 * before each line's '='; every later call is only a lookup.
 */
import java.util.Hashtable;

/**
 * The game's strings, read from the plain UTF-8 resource /strings.txt, one "index=text" a line.
 */
public final class StringTable {
   private static Hashtable strings;

   public static String get(int index) {
      if(strings == null) {
         strings = new Hashtable();
         String text = SystemUtil.readText("/strings.txt");
         int start = 0;
         while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
               end = text.length();
            }
            String line = text.substring(start, end).trim();
            int equals = line.indexOf('=');
            // Lines with no '=', or with nothing before it, are skipped; text after the '=' is
            // kept as it is, so "5= Go" maps 5 to " Go".
            if(equals > 0) {
               strings.put(Integer.valueOf(line.substring(0, equals)), line.substring(equals + 1));
            }
            start = end + 1;
         }
      }
      // Null for an index that no line defines.
      return (String)strings.get(new Integer(index));
   }
}
