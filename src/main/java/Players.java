/**
 * Per-racer drawing state for the six racers.
 */
public final class Players {
   public static final int[] yOffset = new int[6];
   public static final int[] shieldTime = new int[6];
   public static final int[] boostTime = new int[6];
   public static final int[] spriteSet = new int[6];
   public static final int[] radarTime = new int[6];
}
