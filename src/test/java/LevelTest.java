import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
   @BeforeClass
   public static void startEmulator() throws Exception {
      Emulator.start();
   }

   private static byte[][] computed(String name) throws Exception {
      return (byte[][])Emulator.field(LevelRenderer.class, name).get(null);
   }

   @Test
   public void loadLevelComputesGroundSpritesItemVariantsAndEdgeMarks() throws Exception {
      MapGrid.load(0);
      LevelRenderer.loadLevel(0);
      byte[][] grounds = computed("groundSprites");
      // set 0 has three weighted variants, set 12 none; a layered cell keeps 0
      int variant = grounds[8][1] - 1;
      assertTrue(variant >= 0 && variant < 3);
      assertEquals((12 << 4) + 1, grounds[6][5] & 255);
      assertEquals(0, grounds[3][4]);
      byte[][] variants = computed("itemVariants");
      // item 9 has four variants, item 1 one
      assertTrue(variants[10][2 << 1] >= 0 && variants[10][2 << 1] < 4);
      assertEquals(0, variants[7][3 << 1]);
      // the open corner below the top wall and right of the left wall
      byte[][] marks = computed("edgeMarks");
      assertEquals(2, marks[1][1]);
      assertEquals(0, marks[1][2]);
      assertEquals(0, marks[2][1]);
      // a wall right of the corner: it and the cell past the wall fit only the second pass
      MapGrid.terrains[MapGrid.cols + 2] = 0x11;
      LevelRenderer.loadLevel(0);
      marks = computed("edgeMarks");
      assertEquals(2, marks[1][1]);
      assertEquals(2, marks[1][3]);
   }

   @Test
   public void edgePassAnswersOffTheMapAsOpenTrack() {
      assertEquals(0, MapGrid.terrainAt(-1, 0, 1));
      assertEquals(0, MapGrid.terrainAt(0, 99, 0));
      assertTrue(MapGrid.isSolid(MapGrid.terrainAt(0, 0, 1)));
   }

   @Test
   public void everyKindOfCellDrawsOnEveryRowTheGameDraws() {
      for(int theme = 0; theme < 3; ++theme) {
         MapGrid.load(theme);
         LevelRenderer.loadLevel(theme);
         Emulator.screen();
         for(int row = 0; row < MapGrid.rows - 1; ++row) {
            for(int col = 0; col < MapGrid.cols; ++col) {
               LevelRenderer.drawTile(0, 0, col, row);
               LevelRenderer.drawMarker(0, 0, col, row);
            }
         }
         assertEquals(0, ArrayUtil.rectStackTop);
      }
   }

   @Test
   public void sceneryIsDrawnInBaseOrderOncePassedAndClearedOnRequest() {
      MapGrid.load(0);
      // column 3: item 13 on row 1 (base y 46), item 13 on row 3 (base y 70), item 10 on row 4
      // that is left out when skipping
      MapGrid.items[MapGrid.cols + 3] = 13;
      MapGrid.items[3 * MapGrid.cols + 3] = 13;
      MapGrid.items[4 * MapGrid.cols + 3] = 10;
      LevelRenderer.loadLevel(0);
      LevelRenderer.clearItems();
      Image screen = Emulator.screen();
      LevelRenderer.addItems(0, 0, 3, 1, false);
      assertEquals(1, LevelRenderer.itemCount);
      assertEquals(0, Emulator.pixel(screen, 72, 40));
      // row 3's line lies below the first item's base, so the first item is drawn
      LevelRenderer.addItems(0, 0, 3, 3, false);
      assertEquals(1, LevelRenderer.itemCount);
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 72, 40));
      LevelRenderer.addItems(0, 0, 3, 4, true);
      assertEquals(1, LevelRenderer.itemCount);
      LevelRenderer.removeExpired(60, 3);
      assertEquals(0, Emulator.pixel(screen, 72, 60));
      LevelRenderer.removeExpired(Integer.MAX_VALUE, 3);
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 72, 60));
      assertEquals(0, LevelRenderer.itemCount);

      screen = Emulator.screen();
      LevelRenderer.addItems(0, 0, 3, 1, false);
      LevelRenderer.clearItems();
      assertEquals(0, LevelRenderer.itemCount);
      LevelRenderer.removeExpired(Integer.MAX_VALUE, 3);
      assertEquals(0, Emulator.pixel(screen, 72, 40));
   }
}
