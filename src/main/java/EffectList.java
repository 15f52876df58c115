/**
 * The world effects of the race: the six racers.
 */
public final class EffectList {
   public static final Effect[] items = new Effect[6];
   public static int count;
}
