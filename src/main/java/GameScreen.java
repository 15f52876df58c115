import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas: the select screen and the race with its countdown and result, driven by a
 * tick every 20 ms.
 */
public class GameScreen extends Canvas implements Runnable {
   public static int width;
   public static int height;
   // the Graphics being drawn on
   public static Graphics graphics;
   // mirrors the Graphics clip {x, y, width, height}
   public static final int[] clip = new int[4];
   public static final BitmapFont[] fonts = new BitmapFont[7];
   // the size of every placeholder image
   static final int PLACEHOLDER_SIZE = 16;
   private static final Hashtable images = new Hashtable();
   // per font: size, text colour and outline colour (-1 none)
   private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_MEDIUM};
   private static final int[] FONT_COLOURS = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFD800, 0xFFFFFF, 0xFF8000, 0xFFFFFF};
   private static final int[] FONT_OUTLINES = {-1, 0, -1, 0, 0, 0, 0};
   // the first of nine frame images that nothing else draws
   private static final int FRAME_IMAGE = 1444;
   static volatile boolean running;
   static boolean racing;
   static int track;
   static int cursor;
   // per track and race: 0 none, 1 to 3 the best place won
   static final int[][] medals = new int[GameState.trackSegments.length][4];
   // the game action of the last key pressed, handled by the next tick
   private static int key;
   private static final int[] rect = new int[4];
   private static final Object[] lines = new Object[1];

   public GameScreen() {
      setFullScreenMode(true);
      width = getWidth();
      height = getHeight();
      for(int font = 0; font < fonts.length; ++font) {
         try {
            fonts[font] = new BitmapFont(null, null, Font.getFont(Font.FACE_SYSTEM, FONT_OUTLINES[font] == -1 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, FONT_SIZES[font]), FONT_COLOURS[font], FONT_OUTLINES[font]);
         } catch (IOException e) {
            // without a glyph sheet nothing is read
         }
      }
   }

   /**
    * The image with that id. The game's art is missing, so each id gets a blank placeholder of
    * PLACEHOLDER_SIZE square, created once and kept.
    */
   public static Image image(int id) {
      Integer key = new Integer(id);
      Image image = (Image)images.get(key);
      if(image == null) {
         image = Image.createImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
         images.put(key, image);
      }
      return image;
   }

   public static void drawChar(int font, char ch, int x, int y) {
      fonts[font].drawChar(graphics, ch, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawString(int font, String text, int x, int y) {
      fonts[font].drawString(graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawChars(int font, char[] chars, int offset, int length, int x, int y) {
      drawString(font, new String(chars, offset, length), x, y);
   }

   public static int stringWidth(int font, String text) {
      return fonts[font].stringWidth(text);
   }

   void start() {
      if(!running) {
         running = true;
         new Thread(this).start();
      }
   }

   public void run() {
      while(running) {
         tick();
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            running = false;
         }
      }
   }

   protected void keyPressed(int keyCode) {
      key = getGameAction(keyCode);
   }

   static void tick() {
      Game.tick();
      HudPanel.updateFlash();
      HudPanel.updateBlink();
      HudPanel.updateIndicator();
      int action = key;
      key = 0;
      if(!racing) {
         select(action);
      } else {
         if(!HudPanel.resultActive) {
            GameState.raceTime[0] += 20;
         }
         if(HudPanel.countdownActive) {
            HudPanel.countdownTime += 20;
            HudPanel.updateStage();
         } else if(HudPanel.resultActive) {
            if(action == FIRE) {
               HudPanel.stopResult();
            } else {
               HudPanel.resultTime += 20;
               HudPanel.updateResult();
            }
            if(!HudPanel.resultActive) {
               int place = GameState.place[0];
               if(place <= 3 && (medals[track][cursor] == 0 || place < medals[track][cursor])) {
                  medals[track][cursor] = place;
               }
               racing = false;
            }
         }
      }
   }

   // LEFT and RIGHT pick the track, UP and DOWN the race, FIRE starts it
   private static void select(int action) {
      if(action == LEFT && track > 0) {
         --track;
      } else if(action == RIGHT && track < medals.length - 1) {
         ++track;
      } else if(action == UP && cursor > 0) {
         --cursor;
      } else if(action == DOWN && cursor < 3) {
         ++cursor;
      } else if(action == FIRE) {
         startRace();
      }
      GameState.selectedSlot = cursor;
   }

   // loads the race's map and lines the six racers up side by side
   private static void startRace() {
      int theme = GameState.themeOf(GameState.trackSegments[track][cursor]);
      MapGrid.load(theme);
      LevelRenderer.loadLevel(theme);
      for(int racer = 0; racer < 6; ++racer) {
         Effect effect = new Effect();
         effect.type = 17;
         effect.owner = racer;
         effect.cell[0] = racer + 1;
         effect.cell[1] = MapGrid.rows - 2;
         effect.position[0] = (effect.cell[0] << 13) + 4096;
         effect.position[1] = (effect.cell[1] << 13) + 4096;
         effect.position[2] = World.getHeight(effect.position[0], effect.position[1]);
         EffectList.items[racer] = effect;
         Players.spriteSet[racer] = racer;
         GameState.lap[racer] = 0;
         GameState.raceTime[racer] = 0;
      }
      EffectList.count = 6;
      racing = true;
      HudPanel.startTimer();
   }

   protected void paint(Graphics g) {
      graphics = g;
      clip[0] = 0;
      clip[1] = 0;
      clip[2] = width;
      clip[3] = height;
      g.setClip(0, 0, width, height);
      if(racing) {
         paintRace();
      } else {
         paintSelect();
      }
   }

   private static void paintSelect() {
      HudPanel.drawBackdrop();
      int textY = height - 36 - fonts[2].getHeight();
      rect[0] = 0;
      rect[1] = PLACEHOLDER_SIZE;
      rect[2] = width;
      rect[3] = textY - PLACEHOLDER_SIZE;
      int offsetY = rect[3] >> 1;
      HudPanel.drawLanes(track, rect, offsetY);
      HudPanel.drawSlots(track, rect, offsetY, Game.clock, medals[track], cursor);
      // the frame leaves room for the ring's arrows above and below it
      rect[0] = width - 140 >> 1;
      rect[1] += PLACEHOLDER_SIZE;
      rect[2] = 140;
      rect[3] -= PLACEHOLDER_SIZE << 1;
      HudPanel.drawFrame(rect, FRAME_IMAGE, false);
      HudPanel.drawRing(rect, (track > 0 ? 1 : 0) | (track < medals.length - 1 ? 2 : 0) | (cursor > 0 ? 4 : 0) | (cursor < 3 ? 8 : 0), null);
      rect[0] = 0;
      rect[1] = 0;
      rect[2] = width;
      rect[3] = PLACEHOLDER_SIZE;
      HudPanel.drawBarVariant(rect, true);
      rect[1] = textY;
      lines[0] = new String(HudPanel.labelChars(Game.lapCount));
      HudPanel.drawTextLines(0, lines, rect, 0, 0xFFFFFF, 4096);
      int won = 0;
      for(int race = 0; race < 4; ++race) {
         if(medals[track][race] == 1) {
            ++won;
         }
      }
      HudPanel.drawPanel(8, height - 31, width - 16, 26, won << 11);
   }

   // the map row by row, each row's scenery and racers over it, then the HUD and the letters
   private static void paintRace() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      Effect player = EffectList.items[0];
      // the last row is only read, for the walls of the row above it
      for(int row = 0; row < MapGrid.rows - 1; ++row) {
         for(int col = 0; col < MapGrid.cols; ++col) {
            LevelRenderer.drawTile(0, 0, col, row);
         }
         for(int col = 0; col < MapGrid.cols; ++col) {
            LevelRenderer.addItems(0, 0, col, row, false);
         }
         for(int index = 0; index < EffectList.count; ++index) {
            Effect effect = EffectList.items[index];
            if(effect.cell[1] == row) {
               if(effect == player) {
                  LevelRenderer.drawMarker(0, 0, effect.cell[0], row);
               }
               UnitRenderer.draw(effect, 0, 0);
            }
         }
      }
      for(int col = 0; col < MapGrid.cols; ++col) {
         LevelRenderer.removeExpired(Integer.MAX_VALUE, col);
      }
      HudPanel.drawBadge(0, 0, player);
      HudPanel.drawHud();
      HudPanel.drawEffects(HudPanel.resolveFont(5));
   }
}
