/**
 * The loaded map in world units: 8192 a cell.
 */
public final class World {
   // where the effects' tick counters wrap
   public static final int tickWrap = 1000;

   // the ground z under (x, y): layer 0's height, drawn 6 pixels a step, where 8192 z is 21 pixels
   public static int getHeight(int x, int y) {
      int cell = cellAt(x, y);
      return cell < 0 ? 0 : (MapGrid.heights[cell] >> MapGrid.layerShifts[0] & 15) * 6 * 8192 / 21;
   }

   // the terrain of the cell under (x, y); 3 covers a racer up to its ground point
   public static int getTileType(int x, int y) {
      int cell = cellAt(x, y);
      return cell < 0 ? 0 : MapGrid.terrains[cell] >> MapGrid.layerShifts[0] & 15;
   }

   // -1 off the map
   private static int cellAt(int x, int y) {
      int col = x >> 13;
      int row = y >> 13;
      return col >= 0 && row >= 0 && col < MapGrid.cols && row < MapGrid.rows ? row * MapGrid.cols + col : -1;
   }
}
