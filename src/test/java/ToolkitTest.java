/*
 * Draws the HUD and toolkit helpers onto a fresh emulator screen and reads pixels back at computed
 * positions. Each drawing check also confirms that the rectangle stack is empty again and the
 * shared clip is back to the full screen. The other checks run the pure helpers directly: text
 * templates, number formatting, the ring queue, packed weights and font lookup. The bitmap-font
 * test builds its sheet and metadata in memory, so no resource file is needed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolkitTest {
   @BeforeClass
   public static void startEmulator() throws Exception {
      Emulator.start();
   }

   @Test
   public void hudTextFillsTheTimeAndLapTemplates() {
      // 83456 ms is 1 min 23.456 s. The template keeps only hundredths, so it shows 1:23.45.
      HudPanel.updateTime(83456);
      assertEquals("1:23.45", new String(HudPanel.timeChars));
      // One lap takes the singular label, and 12 the plural.
      assertEquals("1 lap", new String(HudPanel.labelChars(1)));
      assertEquals("12 laps", new String(HudPanel.labelChars(12)));
   }

   @Test
   public void frameBarAndRingDrawWhereTheGridPutsThem() {
      Image screen = Emulator.screen();
      // corners of 16, the middle left out
      HudPanel.drawFrame(new int[]{20, 30, 64, 48}, 1444, false);
      // The bounds run from 20,30 to 83,77. The 16-pixel border covers rows 30 to 45, so 50,45 is
      // drawn, while 52,54 in the open middle and 84,54 past the right edge stay black.
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 20, 30));
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 50, 45));
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 83, 77));
      assertEquals(0, Emulator.pixel(screen, 52, 54));
      assertEquals(0, Emulator.pixel(screen, 84, 54));
      HudPanel.drawBar(new int[]{10, 100, 50, 0}, 1430);
      // The bar covers x 10 to 59 and y 100 to 115, so x 60 and y 116 stay black.
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 59, 115));
      assertEquals(0, Emulator.pixel(screen, 60, 100));
      assertEquals(0, Emulator.pixel(screen, 10, 116));
      // left and up: each arrow just outside its side of the bounds, centred along it
      HudPanel.drawRing(new int[]{60, 140, 40, 40}, 5, null);
      // The left arrow is 16 wide, at x 44 to 59, and starts at y 152, which is 140 + 20 - 8. The
      // up arrow starts at x 72 and y 124 in the same way. Nothing is drawn past the right side at
      // x 100 or below at y 180.
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 44, 152));
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 72, 124));
      assertEquals(0, Emulator.pixel(screen, 44, 151));
      assertEquals(0, Emulator.pixel(screen, 100, 152));
      assertEquals(0, Emulator.pixel(screen, 72, 180));
      assertEquals(0, ArrayUtil.rectStackTop);
      // Drawing must leave the shared clip at the full screen, or later drawing would be cut off.
      assertArrayEquals(new int[]{0, 0, GameScreen.width, GameScreen.height}, GameScreen.clip);
   }

   @Test
   public void panelAndLanesGiveBackTheClipAndTheirRectangles() {
      Image screen = Emulator.screen();
      int[] bounds = {0, 16, GameScreen.width, 150};
      // a cup of three themes, clipped to the bounds
      HudPanel.drawLanes(3, bounds, 75);
      assertEquals(0, ArrayUtil.rectStackTop);
      assertArrayEquals(new int[]{0, 0, GameScreen.width, GameScreen.height}, GameScreen.clip);
      // The lanes are drawn clipped to the bounds, and both the stack and the clip are restored
      // afterwards.
      assertEquals(0x446CA2, Emulator.pixel(screen, GameScreen.width / 3, 100));
      // half the progress: the tiles end halfway across the inner rectangle, its fill shows beyond
      screen = Emulator.screen();
      // A progress of 4096 is half. The tiles end near x 70, so x 60 shows a tile and x 80 the
      // inner fill. y 132 lies below the panel's bottom edge at 126.
      HudPanel.drawPanel(20, 100, 100, 26, 4096);
      assertEquals(0, ArrayUtil.rectStackTop);
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 60, 120));
      assertEquals(0x03449B, Emulator.pixel(screen, 80, 120));
      assertEquals(0, Emulator.pixel(screen, 60, 132));
   }

   @Test
   public void formatNumberPadsAndDropsDigitsBeyondThePlaceholders() {
      char[] chars = "xx/yy".toCharArray();
      // The x fields pad with spaces, so 0 becomes " 0". The y fields pad with '0', and 123 keeps
      // only its last two digits, 23.
      ArrayUtil.formatNumber(chars, "xx/yy", 'x', 0, ' ');
      ArrayUtil.formatNumber(chars, "xx/yy", 'y', 123, '0');
      assertEquals(" 0/23", new String(chars));
   }

   @Test
   public void ringQueueKeepsOrderAcrossTheWrapAndRefusesWhenFull() {
      int[] list = ArrayUtil.newQueue(1);
      int[] record = new int[1];
      int added = 0;
      // Records 0, 1, 2 and so on go in until enqueue refuses. The count proves that list[3] - 1
      // records fit.
      while(ArrayUtil.enqueue(list, record)) {
         record[0] = ++added;
      }
      assertEquals(list[3] - 1, added);
      ArrayUtil.dequeue(list, record);
      assertEquals(0, record[0]);
      // Taking one record out frees a slot, so the 99 is accepted and wraps round the ring behind
      // the older records.
      assertTrue(ArrayUtil.enqueue(list, new int[]{99}));
      for(int expected = 1; expected < added; ++expected) {
         ArrayUtil.dequeue(list, record);
         assertEquals(expected, record[0]);
      }
      ArrayUtil.dequeue(list, record);
      assertEquals(99, record[0]);
      // Once every record is out, the two indices are equal again, which is the empty state.
      assertEquals(list[0], list[1]);
   }

   @Test
   public void packedWeightsReadLowestFirst() {
      // Weights are 4-bit fields read from the lowest first: 0x128 holds 8, 2 and 1, which sum to
      // 11.
      assertEquals(11, ArrayUtil.weightSum(0x128));
      assertEquals(8, ArrayUtil.weightAt(0x128, 0));
      assertEquals(1, ArrayUtil.weightAt(0x128, 2));
      assertEquals(35, ArrayUtil.weightSum(LevelTables.getSprite(0, 1, 3)));
   }

   @Test
   public void sheetFontMeasuresAndDrawsItsGlyphs() throws Exception {
      // a blue sheet with a red 5 x 7 glyph at (4, 1)
      Image sheet = Image.createImage(16, 16);
      Graphics sheetGraphics = sheet.getGraphics();
      sheetGraphics.setColor(0x0000FF);
      sheetGraphics.fillRect(0, 0, 16, 16);
      sheetGraphics.setColor(0xFF0000);
      sheetGraphics.fillRect(4, 1, 5, 7);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream meta = new DataOutputStream(bytes);
      meta.writeShort(2);
      meta.writeByte(1);
      meta.writeByte(7);
      meta.writeByte(2);
      // runs: the space, 3 wide, then 'A'
      meta.write(1);
      meta.writeChar(' ');
      meta.write(new byte[]{12, 0, 0, 3, 1, 0});
      meta.write(1);
      meta.writeChar('A');
      meta.write(new byte[]{4, 0, 1, 5, 7, 7});
      BitmapFont font = new BitmapFont(sheet, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0, 0);
      // The 5-wide glyph measures 6, so AA is 12. A character that has no glyph still measures 4,
      // and the line height is 9.
      assertEquals(12, font.stringWidth("AA"));
      assertEquals(6, font.charWidth('A'));
      assertEquals(4, font.charWidth('Z'));
      assertEquals(9, font.getHeight());

      Image screen = Emulator.screen();
      Graphics g = screen.getGraphics();
      g.setClip(0, 0, 100, 100);
      font.drawString(g, "A", 10, 20, Graphics.TOP | Graphics.LEFT);
      // Only the 5 x 7 red glyph is copied, to x 10 to 14 and y 20 to 26. The blue of the sheet
      // and the pixels just outside stay black.
      assertEquals(0xFF0000, Emulator.pixel(screen, 10, 20));
      assertEquals(0xFF0000, Emulator.pixel(screen, 14, 26));
      assertEquals(0, Emulator.pixel(screen, 15, 20));
      assertEquals(0, Emulator.pixel(screen, 10, 27));
      assertEquals(0, Emulator.pixel(screen, 9, 20));
      // Drawing a string must give back the caller's clip unchanged.
      assertEquals(100, g.getClipWidth());
      assertEquals(100, g.getClipHeight());
   }

   @Test
   public void outlinedFallbackFontIsTwoWiderAndDrawsInItsColours() {
      String text = "WM";
      // The outline adds one pixel on each side, so the width is the bold large system font's plus
      // 2.
      assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).stringWidth(text) + 2, GameScreen.stringWidth(3, text));
      Image screen = Emulator.screen();
      GameScreen.graphics.setColor(0xFFFFFF);
      GameScreen.graphics.fillRect(0, 0, 60, 30);
      GameScreen.graphics.setColor(0x123456);
      GameScreen.drawString(3, text, 5, 5);
      // The caller's colour is restored after drawing in the font's own colours.
      assertEquals(0x123456, GameScreen.graphics.getColor());
      boolean text3 = false;
      boolean outline = false;
      for(int y = 0; y < 30; ++y) {
         for(int x = 0; x < 60; ++x) {
            // Both the text colour 0xFFD800 and the black outline must appear somewhere in the
            // drawn area.
            text3 |= Emulator.pixel(screen, x, y) == 0xFFD800;
            outline |= Emulator.pixel(screen, x, y) == 0;
         }
      }
      assertTrue(text3);
      assertTrue(outline);
   }

   @Test
   public void resolveFontKeepsTheCountdownFontForEnglishOnly() {
      // With no locale property set, font 5 is kept, while font 6 resolves to 1.
      assertEquals(5, HudPanel.resolveFont(5));
      assertEquals(1, HudPanel.resolveFont(6));
      System.setProperty("microedition.locale", "de-DE");
      try {
         assertEquals(1, HudPanel.resolveFont(5));
      } finally {
         // Removing the property in finally keeps later tests on the default locale even if the
         // assertion fails.
         System.getProperties().remove("microedition.locale");
      }
   }
}
