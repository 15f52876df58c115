import javax.microedition.lcdui.Image;

/**
 * Tells whether a sprite would show through the current clip.
 */
public final class Fog {
   // whether image id drawn at (x, y) meets GameScreen.clip
   public static boolean isVisible(int id, int x, int y) {
      Image image = GameScreen.image(id);
      int[] clip = GameScreen.clip;
      return x < clip[0] + clip[2] && x + image.getWidth() > clip[0] && y < clip[1] + clip[3] && y + image.getHeight() > clip[1];
   }
}
