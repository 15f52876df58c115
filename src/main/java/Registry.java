/**
 * The screen effects: a circular list headed by effects, and a table from id to effect.
 */
public final class Registry {
   // the list head; an empty list is the head alone
   public static final Effect effects = new Effect();
   // id 0 means none; a cleared entry is null
   public static final Effect[] effectTable = new Effect[64];

   static {
      effects.next = effects;
   }
}
