public final class MatrixBuffer {
   static final int[] data = new int[16];
   static int count;

   public static void clear() {
      count = 0;
   }

   // copies the four values of one entry into two pairs
   public static void get(int index, int[] first, int[] second) {
      // Only entries 0 to 3 exist; entry 2 reads data[8..11].
      index <<= 2;
      first[0] = data[index++];
      first[1] = data[index++];
      second[0] = data[index++];
      second[1] = data[index];
   }
}
