/**
 * The loaded map. Each cell holds two layers, the two halves of its diamond, and each per-cell
 * array packs one 4-bit value a layer at layerShifts. Maps are plain text resources, see
 * /map0.txt.
 */
public final class MapGrid {
   public static int rows;
   public static int cols;
   // bit 0: the cell is a ramp
   public static int[] ramps;
   // scenery item ids 1 to 15, 0 none
   public static int[] items;
   // layer heights, 6 pixels a step
   public static int[] heights;
   public static int[] shapes;
   // terrain: the sprite set of LevelTables.spriteTable
   public static int[] terrains;
   // -1, or the sprite set of the cell's single ground sprite
   private static int[] grounds;
   public static final int[] layerShifts = {0, 4};
   public static int markerLevel;
   public static int[] hintIcons;

   /**
    * Reads /map(theme).txt: after '#' comments, the numbers cols, rows, markerLevel, the hint
    * count and the hints, then one token a cell, row by row, of ten hex digits: ramp, item 0,
    * item 1, height 0, height 1, shape 0, shape 1, terrain 0, terrain 1, and the ground sprite set
    * or '-'.
    */
   public static void load(int theme) {
      String text = SystemUtil.readText("/map" + theme + ".txt");
      int[] at = new int[1];
      cols = Integer.parseInt(token(text, at));
      rows = Integer.parseInt(token(text, at));
      markerLevel = Integer.parseInt(token(text, at));
      hintIcons = new int[Integer.parseInt(token(text, at))];
      for(int index = 0; index < hintIcons.length; ++index) {
         hintIcons[index] = Integer.parseInt(token(text, at));
      }
      ramps = new int[rows * cols];
      items = new int[rows * cols];
      heights = new int[rows * cols];
      shapes = new int[rows * cols];
      terrains = new int[rows * cols];
      grounds = new int[rows * cols];
      for(int cell = 0; cell < rows * cols; ++cell) {
         String value = token(text, at);
         ramps[cell] = Character.digit(value.charAt(0), 16);
         items[cell] = layers(value, 1);
         heights[cell] = layers(value, 3);
         shapes[cell] = layers(value, 5);
         terrains[cell] = layers(value, 7);
         grounds[cell] = Character.digit(value.charAt(9), 16);
      }
   }

   // the next whitespace-separated token from at[0], skipping '#' comments to the end of the line
   private static String token(String text, int[] at) {
      int start = at[0];
      while(text.charAt(start) <= ' ' || text.charAt(start) == '#') {
         if(text.charAt(start) == '#') {
            start = text.indexOf('\n', start);
         }
         ++start;
      }
      int end = start;
      while(end < text.length() && text.charAt(end) > ' ') {
         ++end;
      }
      at[0] = end;
      return text.substring(start, end);
   }

   private static int layers(String value, int index) {
      return Character.digit(value.charAt(index), 16) << layerShifts[0] | Character.digit(value.charAt(index + 1), 16) << layerShifts[1];
   }

   public static int groundAt(int col, int row) {
      return grounds[row * cols + col];
   }

   // a layer's terrain; off the map it is terrain 0
   public static int terrainAt(int col, int row, int layer) {
      return col >= 0 && row >= 0 && col < cols && row < rows ? terrains[row * cols + col] >> layerShifts[layer] & 15 : 0;
   }

   // every terrain but 0, the open track, is solid
   public static boolean isSolid(int value) {
      return value != 0;
   }
}
