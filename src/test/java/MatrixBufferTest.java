/*
 * Fills the shared data array with known values so that reading one entry shows which four ints
 * make it up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixBufferTest {
   @Test
   public void getSplitsAnEntryIntoTwoPairsAndClearResetsTheCount() {
      for(int index = 0; index < 16; ++index) {
         MatrixBuffer.data[index] = index * 10;
      }
      MatrixBuffer.count = 3;
      int[] first = new int[2];
      int[] second = new int[2];
      // Entries are four ints wide, so entry 2 starts at data[8]: the first pair is 80, 90 and the
      // second 100, 110.
      MatrixBuffer.get(2, first, second);
      assertArrayEquals(new int[]{80, 90}, first);
      assertArrayEquals(new int[]{100, 110}, second);
      MatrixBuffer.clear();
      assertEquals(0, MatrixBuffer.count);
   }
}
