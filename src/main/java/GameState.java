/**
 * Race state per racer, the state the HUD reads, and the tracks.
 */
public final class GameState {
   public static final int[] lap = new int[6];
   public static final int[] raceTime = new int[6];
   // 0 to 10,000
   public static final int[] boost = new int[6];
   // -1 for none
   public static final int[] item = {-1, -1, -1, -1, -1, -1};
   public static final int[] place = new int[6];
   public static int warningTime;
   public static int hintTime;
   public static final boolean[] hintsEnabled = {true};
   public static int hintIndex;
   public static int state;
   public static int subState;
   public static int stateTicks;
   /**
    * Races are numbered four a theme. Tracks 0 to 2 are the themes' own races; later tracks are
    * cups of four races from several themes, at most three theme changes each.
    */
   public static final int[][] trackSegments = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {0, 1, 4, 8}, {5, 9, 10, 2}};
   // the race picked in a cup
   public static int selectedSlot;
   public static final boolean[] themeFlags = new boolean[3];

   public static int themeOf(int segment) {
      return segment >> 2;
   }

   // rank from 1: more laps first, then the lower racer number
   public static int position(int racer) {
      int rank = 1;
      for(int other = 0; other < 6; ++other) {
         if(lap[other] > lap[racer] || lap[other] == lap[racer] && other < racer) {
            ++rank;
         }
      }
      return rank;
   }

   // ends the race: every racer takes its current rank and the result starts
   public static void finishRace() {
      for(int racer = 0; racer < 6; ++racer) {
         place[racer] = position(racer);
      }
      HudPanel.prepareRank();
   }
}
