/**
 * The game clock, the race's lap count and the flying letters.
 */
public final class Game {
   // milliseconds, advanced by every tick
   public static int clock;
   public static int lapCount = 3;

   public static void tick() {
      clock += 20;
      for(Effect letter = Registry.effects.next; letter != Registry.effects; letter = letter.next) {
         if(letter.type == 1) {
            for(int axis = 0; axis < 2; ++axis) {
               // The last few pixels, where the share rounds to 0, are covered at once.
               int distance = letter.target[axis] - letter.position[axis];
               int step = distance * letter.speed >> 13;
               letter.position[axis] += step != 0 ? step : distance;
            }
         }
      }
   }

   // a letter at (x, y) that slides towards the target; returns its id in Registry.effectTable
   public static int spawnLetter(char ch, int x, int y, int targetX, int targetY, int speed) {
      Effect letter = new Effect();
      letter.type = 1;
      letter.frames[0] = ch;
      letter.position[0] = x;
      letter.position[1] = y;
      letter.target[0] = targetX;
      letter.target[1] = targetY;
      letter.speed = speed;
      letter.next = Registry.effects.next;
      Registry.effects.next = letter;
      int id = 1;
      while(Registry.effectTable[id] != null) {
         ++id;
      }
      Registry.effectTable[id] = letter;
      return id;
   }

   public static void clearLetters() {
      Effect previous = Registry.effects;
      for(Effect effect = previous.next; effect != Registry.effects; effect = effect.next) {
         if(effect.type == 1) {
            previous.next = effect.next;
         } else {
            previous = effect;
         }
      }
      for(int id = 1; id < Registry.effectTable.length; ++id) {
         if(Registry.effectTable[id] != null && Registry.effectTable[id].type == 1) {
            Registry.effectTable[id] = null;
         }
      }
   }

   // the player's own racer gets the ground marker
   public static boolean isMarked(Effect effect) {
      return effect.owner == 0;
   }

   // a track item shows while no racer holds it
   public static boolean isShown(Effect effect) {
      return effect.owner == -1;
   }
}
