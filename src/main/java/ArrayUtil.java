/**
 * Grid layout, clipped drawing, a stack of rectangles, number formatting and packed-value
 * helpers shared by the drawing code.
 */
public final class ArrayUtil {
   // scratch rectangles {x, y, width, height}, taken and given back in reverse order
   public static final int[][] rectStack = new int[16][4];
   public static int rectStackTop;
   // ring queue header: head, tail, record size, capacity; records follow from index 4
   private static final int QUEUE_CAPACITY = 32;

   // a grid holds column sizes, row sizes, column positions and row positions
   public static int[][] createGrid(int columns, int rows) {
      return new int[][]{new int[columns], new int[rows], new int[columns], new int[rows]};
   }

   // axis 0 is columns, 1 is rows
   public static void setAllSizes(int[][] grid, int axis, int size) {
      for(int index = 0; index < grid[axis].length; ++index) {
         grid[axis][index] = size;
      }
   }

   public static void setColumnSize(int[][] grid, int column, int size) {
      grid[0][column] = size;
   }

   public static void setSize(int[][] grid, int axis, int index, int size) {
      grid[axis][index] = size;
   }

   // places every column and row after the one before it, starting from 0
   public static void layout(int[][] grid) {
      for(int axis = 0; axis < 2; ++axis) {
         int position = 0;
         for(int index = 0; index < grid[axis].length; ++index) {
            grid[axis + 2][index] = position;
            position += grid[axis][index];
         }
      }
   }

   public static void moveGrid(int[][] grid, int x, int y) {
      for(int index = 0; index < grid[2].length; ++index) {
         grid[2][index] += x;
      }
      for(int index = 0; index < grid[3].length; ++index) {
         grid[3][index] += y;
      }
   }

   public static void getCell(int[][] grid, int[] rect, int column, int row) {
      getCellSpan(grid, rect, column, row, 1, 1);
   }

   public static void getCellSpan(int[][] grid, int[] rect, int column, int row, int columns, int rows) {
      rect[0] = grid[2][column];
      rect[1] = grid[3][row];
      rect[2] = grid[2][column + columns - 1] + grid[0][column + columns - 1] - rect[0];
      rect[3] = grid[3][row + rows - 1] + grid[1][row + rows - 1] - rect[1];
   }

   public static void drawImage(int id, int x, int y) {
      GameScreen.graphics.drawImage(GameScreen.image(id), x, y, 20);
   }

   // the image repeated down a column of the given length
   public static void drawVLine(int id, int x, int y, int length) {
      int[] column = pushRect();
      column[0] = x;
      column[1] = y;
      column[2] = GameScreen.image(id).getWidth();
      column[3] = length;
      drawTiled(id, column);
      popRect();
   }

   // the image repeated over rect, clipped to it; the clip is restored afterwards
   public static void drawTiled(int id, int[] rect) {
      int[] saved = pushRect();
      System.arraycopy(GameScreen.clip, 0, saved, 0, 4);
      clipRect(rect);
      int width = GameScreen.image(id).getWidth();
      int height = GameScreen.image(id).getHeight();
      for(int y = rect[1]; y < rect[1] + rect[3]; y += height) {
         for(int x = rect[0]; x < rect[0] + rect[2]; x += width) {
            drawImage(id, x, y);
         }
      }
      setClip(popRect());
   }

   /**
    * Anchors are shares of 8192 of both bounds and image: 0 puts the image's left or top edge on
    * the bounds' edge, 4096 centres it and 8192 lines up the right or bottom edges. Null bounds
    * mean the screen.
    */
   public static void drawAnchored(int id, int[] bounds, int dx, int dy, int anchorX, int anchorY) {
      int x = 0;
      int y = 0;
      int width = GameScreen.width;
      int height = GameScreen.height;
      if(bounds != null) {
         x = bounds[0];
         y = bounds[1];
         width = bounds[2];
         height = bounds[3];
      }
      drawImage(id, x + ((width - GameScreen.image(id).getWidth()) * anchorX >> 13) + dx, y + ((height - GameScreen.image(id).getHeight()) * anchorY >> 13) + dy);
   }

   public static void fillRect(int[] rect) {
      GameScreen.graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
   }

   // moves every edge inward by d; a negative d grows the rectangle
   public static void inset(int[] rect, int d) {
      rect[0] += d;
      rect[1] += d;
      rect[2] -= d << 1;
      rect[3] -= d << 1;
   }

   // intersects the clip with rect, keeping GameScreen.clip in step with the Graphics clip
   public static void clipRect(int[] rect) {
      int[] clip = GameScreen.clip;
      int right = Math.min(clip[0] + clip[2], rect[0] + rect[2]);
      int bottom = Math.min(clip[1] + clip[3], rect[1] + rect[3]);
      clip[0] = Math.max(clip[0], rect[0]);
      clip[1] = Math.max(clip[1], rect[1]);
      clip[2] = Math.max(0, right - clip[0]);
      clip[3] = Math.max(0, bottom - clip[1]);
      setClip(clip);
   }

   private static void setClip(int[] rect) {
      System.arraycopy(rect, 0, GameScreen.clip, 0, 4);
      GameScreen.graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
   }

   // one line a pixel row, the colour moving evenly from the first to the second
   public static void drawGradient(int fromColour, int toColour, int x, int y, int width, int height) {
      for(int line = 0; line < height; ++line) {
         int colour = 0;
         for(int shift = 0; shift < 24; shift += 8) {
            int from = fromColour >> shift & 255;
            int to = toColour >> shift & 255;
            colour |= from + (to - from) * line / height << shift;
         }
         GameScreen.graphics.setColor(colour);
         GameScreen.graphics.drawLine(x, y + line, x + width - 1, y + line);
      }
   }

   // the selection cursor, a square outline centred on the point
   public static void drawCursor(int x, int y) {
      GameScreen.graphics.setColor(0xFFFFFF);
      GameScreen.graphics.drawRect(x - 10, y - 10, 20, 20);
   }

   public static int[] pushRect() {
      return rectStack[rectStackTop++];
   }

   public static int[] popRect() {
      return rectStack[--rectStackTop];
   }

   /**
    * Writes value's decimal digits over the template's placeholder positions, lowest digit
    * rightmost, and pad where the digits run out. Digits beyond the placeholders are dropped.
    */
   public static void formatNumber(char[] chars, String template, char placeholder, int value, char pad) {
      boolean first = true;
      for(int index = template.length() - 1; index >= 0; --index) {
         if(template.charAt(index) == placeholder) {
            chars[index] = value > 0 || first ? (char)('0' + value % 10) : pad;
            value /= 10;
            first = false;
         }
      }
   }

   // null past the last line
   public static String lineAt(Object[] lines, int index) {
      return index < lines.length ? (String)lines[index] : null;
   }

   // drawTextLines draws every line in font 2
   public static int lineHeight(Object[] lines) {
      return GameScreen.fonts[2].getHeight();
   }

   // offset of text inside width, anchor a share of 8192 as for drawAnchored
   public static int alignX(String text, int font, int width, int anchor) {
      return (width - GameScreen.stringWidth(font, text)) * anchor >> 13;
   }

   public static boolean isMarked(int[] marks, int index) {
      return marks[index] != 0;
   }

   // angle in radians and the result, both with 8192 as 1.0
   public static int sin(int angle) {
      return (int)(Math.sin(angle / 8192.0) * 8192.0);
   }

   // sum of the eight 4-bit weights packed in v, lowest first
   public static int weightSum(int v) {
      int sum = 0;
      for(int index = 0; index < 8; ++index) {
         sum += weightAt(v, index);
      }
      return sum;
   }

   public static int weightAt(int v, int index) {
      return v >>> (index << 2) & 15;
   }

   // ring queue: [0] head, [1] tail, [2] record size, [3] capacity, records from 4
   public static int[] newQueue(int recordSize) {
      int[] list = new int[4 + QUEUE_CAPACITY * recordSize];
      list[2] = recordSize;
      list[3] = QUEUE_CAPACITY;
      return list;
   }

   // false when the queue is full
   public static boolean enqueue(int[] list, int[] record) {
      int next = (list[1] + 1) % list[3];
      if(next == list[0]) {
         return false;
      }
      System.arraycopy(record, 0, list, 4 + list[1] * list[2], list[2]);
      list[1] = next;
      return true;
   }

   public static void dequeue(int[] list, int[] out) {
      System.arraycopy(list, 4 + list[0] * list[2], out, 0, list[2]);
      list[0] = (list[0] + 1) % list[3];
   }

   public static void clearQueue(int[] list) {
      list[0] = 0;
      list[1] = 0;
   }
}
