/**
 * Integer helpers.
 */
public final class MathUtil {
   // a fixed value from 0 to n - 1 for the pair (a, b), negative values included
   public static int hash(int n, int a, int b) {
      int h = a * 73856093 ^ b * 19349663;
      h ^= h >>> 15;
      h *= 739982445;
      h ^= h >>> 12;
      return (h & 0x7FFFFFFF) % n;
   }
}
