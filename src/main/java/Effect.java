/**
 * A world effect (a racer, an item on the track) or a screen effect (type 0 an image, type 1 a
 * flying letter). World effects are placed in world units, screen effects in pixels.
 */
public final class Effect {
   int type;
   final int[] position = new int[3];
   // where a flying letter is heading
   final int[] target = new int[2];
   // a letter's char in frames[0]; an image and its overlay for type 0
   final int[] frames = new int[2];
   int offsetX;
   int offsetY;
   // the next effect in a circular list
   Effect next;
   final int[] cell = new int[2];
   // the racer it belongs to, 0 to 5, or -1 for none
   int owner = -1;
   final int[] timeNow = new int[1];
   final int[] timeStart = new int[1];
   int spriteId;
   // share of the distance left that a letter covers each tick, 8192 being all of it
   int speed;
}
