/*
 * Draws one Effect as centred sprites at its projected screen position, choosing the sprites by
 * the effect's type. Type 17 draws the most. It adds an optional marker at the ground point below
 * the effect, a shadow, looping shield and boost overlays, and a body sprite chosen by facing and
 * blink frame. For owner 0, while radar time lasts, it also adds a blip for each type-25 effect in
 * EffectList. Every sprite goes through drawImage, which skips it unless Fog reports it visible.
 * The static position arrays are scratch space overwritten on each call, and GameScreen.clip is
 * updated together with the Graphics clip.
 */
import javax.microedition.lcdui.Image;

public final class UnitRenderer {
   // triples of base sprite, frame count and frame duration
   private static int[] animTable = new int[]{0, 0, 0, 219, 4, 60, 215, 4, 60, 285, 3, 110, 223, 4, 110, 227, 4, 60, 208, 7, 120, 241, 5, 120, 246, 5, 120, 236, 5, 100, 251, 5, 120};
   /**
    * These scratch arrays are reused on every call; screenPos also holds each radar blip's
    * projection.
    */
   private static int[] screenPos = new int[2];
   private static int[] groundPos = new int[2];
   private static int[] groundCoord = new int[3];

   /**
    * Example: getAnimInfo(3, 0) reads animTable[9] = 285 and getAnimInfo(3, 2) reads animTable[11]
    * = 110.
    */
   public static int getAnimInfo(int anim, int field) {
      return animTable[anim * 3 + field];
   }

   /**
    * MIDP treats anchor 0 as TOP | LEFT, so callers pass the top-left corner, found by subtracting
    * half the image size.
    */
   private static void drawImage(int id, int x, int y) {
      if (Fog.isVisible(id, x, y)) {
         Image image = GameScreen.image(id);
         GameScreen.graphics.drawImage(image, x, y, 0);
      }

   }

   public static void draw(Effect effect, int originX, int originY) {
      int[] position = effect.position;
      // project the world position to screen space
      screenPos[0] = position[0] * 24 >> 13;
      // The shift applies to the whole difference, so height raises the point: position (8192,
      // 8192, 8192) gives x 24 and y (98304 - 172032) >> 13 = -9, while height 0 gives y 12.
      screenPos[1] = position[1] * 12 - position[2] * 21 >> 13;
      int x = screenPos[0] + originX;
      int y = screenPos[1] + originY;
      int type;
      if ((type = effect.type) == 17) {
         // Tile type 3 turns on the ground clip below; the clip is reset to full screen after all
         // unit sprites are drawn.
         boolean covered = World.getTileType(position[0], position[1]) == 3;
         int ground = World.getHeight(position[0], position[1]);
         // The ground point uses the effect's x and y with the terrain height at that spot, so the
         // marker and the clip edge follow the terrain, not the effect's own height.
         groundCoord[0] = position[0];
         groundCoord[1] = position[1];
         groundCoord[2] = ground;
         groundPos[0] = groundCoord[0] * 24 >> 13;
         groundPos[1] = groundCoord[1] * 12 - groundCoord[2] * 21 >> 13;
         int groundX = groundPos[0] + originX;
         int groundY = groundPos[1] + originY;
         if (Game.isMarked(effect)) {
            // The low three bits of the hash pick one of eight marker sprites, 200 to 207, centred
            // on the ground point.
            int marker = (MathUtil.hash(16, effect.cell[0], effect.cell[1]) & 7) + 200;
            drawImage(marker, groundX - (GameScreen.image(marker).getWidth() >> 1), groundY - (GameScreen.image(marker).getHeight() >> 1));
         }

         if (covered) {
            // hide everything below the ground point
            int width = GameScreen.width;
            GameScreen.clip[0] = 0;
            GameScreen.clip[1] = 0;
            GameScreen.clip[2] = width;
            GameScreen.clip[3] = groundY;
            // GameScreen.clip mirrors the Graphics clip and must be updated along with it.
            GameScreen.graphics.setClip(0, 0, width, groundY);
         }

         // The shadow, overlays, body and radar are all skipped while flashVisible is false for
         // the owner.
         if (HudPanel.flashVisible[effect.owner]) {
            int drawY = y + Players.yOffset[effect.owner];
            int cellX = effect.cell[0];
            int cellY = effect.cell[1];
            int owner = effect.owner;
            // facing selects the body column below: 0 adds 3, 1 adds 6, and any other value adds
            // nothing.
            int facing = MathUtil.hash(3, cellX, cellY);
            // Shifting the hash left by one makes the offset from sprite 296 even.
            int shadow = 296 + (MathUtil.hash(16, -cellX, -cellY) << 1);
            // Unit sprites are centred on x and drawY and lifted by 3 pixels.
            drawImage(shadow, x - (GameScreen.image(shadow).getWidth() >> 1), drawY - (GameScreen.image(shadow).getHeight() >> 1) - 3);
            if (Players.shieldTime[owner] > 0) {
               int frame = 3;
               int phase;
               // Four frames of 60 units make up a 240 cycle: clock 1000 gives 1000 % 240 = 40,
               // which is frame 0, and phases from 180 upward give frame 3.
               if ((phase = Game.clock % 240) < 60) {
                  frame = 0;
               } else if (phase < 120) {
                  frame = 1;
               } else if (phase < 180) {
                  frame = 2;
               }

               drawImage(281 + frame, x - (GameScreen.image(281).getWidth() >> 1), drawY - (GameScreen.image(281).getHeight() >> 1) - 3);
            }

            if (Players.boostTime[owner] > 0) {
               int frame = 3;
               int phase;
               // Uses the same scheme as the shield, with 100-unit steps over a 400 cycle.
               if ((phase = Game.clock % 400) < 100) {
                  frame = 0;
               } else if (phase < 200) {
                  frame = 1;
               } else if (phase < 300) {
                  frame = 2;
               }

               drawImage(263 + frame, x - (GameScreen.image(263).getWidth() >> 1), drawY - (GameScreen.image(263).getHeight() >> 1) - 3);
            }

            // Each set has nine sprites: facing adds 0, 3 or 6 and blinkFrames picks one of three.
            // blinkFrames must stay below 3.
            int sprite = 36 + Players.spriteSet[owner] * 9;
            if (facing == 0) {
               sprite += 3;
            } else if (facing == 1) {
               sprite += 6;
            }

            sprite += HudPanel.blinkFrames[owner];
            drawImage(sprite, x - (GameScreen.image(sprite).getWidth() >> 1), drawY - (GameScreen.image(sprite).getHeight() >> 1) - 3);
            // Radar blips appear only for owner 0. Each is drawn at a running type-25 effect's own
            // projection, using sprite 231 plus elapsed / 200, centred by the size of sprite 231.
            if (owner == 0 && Players.radarTime[0] > 0) {
               for (int idx = 0; idx < EffectList.count; idx++) {
                  Effect other = EffectList.items[idx];
                  int otherType = other.type;
                  int elapsed;
                  if (other.owner != -1 && otherType == 25 && (elapsed = other.timeNow[0] - other.timeStart[0]) >= 0) {
                     int[] otherPos = other.position;
                     screenPos[0] = otherPos[0] * 24 >> 13;
                     screenPos[1] = otherPos[1] * 12 - otherPos[2] * 21 >> 13;
                     int blipX = screenPos[0] + originX;
                     int blipY = screenPos[1] + originY;
                     drawImage(elapsed / 200 + 231, blipX - (GameScreen.image(231).getWidth() >> 1), blipY - (GameScreen.image(231).getHeight() >> 1));
                  }
               }
            }
         }

         // Resets the clip to the full screen rather than to any earlier clip, and updates
         // GameScreen.clip to match.
         if (covered) {
            int width = GameScreen.width;
            int height = GameScreen.height;
            GameScreen.clip[0] = 0;
            GameScreen.clip[1] = 0;
            GameScreen.clip[2] = width;
            GameScreen.clip[3] = height;
            GameScreen.graphics.setClip(0, 0, width, height);
         }
      } else {
         if (type == 18) {
            int cellX = effect.cell[0];
            int cellY = effect.cell[1];
            int id = 288 + MathUtil.hash(8, cellX, cellY);
            drawImage(id, x - (GameScreen.image(id).getWidth() >> 1), y - (GameScreen.image(id).getHeight() >> 1));
            return;
         }

         if (type == 19 && Game.isShown(effect)) {
            int now = effect.timeNow[0];
            int start = effect.timeStart[0];
            // A now below start means the counter wrapped, so start is moved back by
            // World.tickWrap to measure across the wrap.
            if (now < start) {
               start -= World.tickWrap;
            }

            // The sprite shows steadily at the start tick and after 3 ticks. For 1 to 3 ticks it
            // shows only when clock % 600 is above 300; for example, elapsed 2 with clock % 600 =
            // 100 draws nothing.
            if (now - start > 3 || now == start || Game.clock % 600 > 300) {
               drawImage(276, x - (GameScreen.image(276).getWidth() >> 1), y - (GameScreen.image(276).getHeight() >> 1));
               return;
            }
         } else {
            if (type == 20) {
               // Five frames of 100 each over a 500 cycle give sprites 267 to 271.
               int frame = 4;
               int phase;
               if ((phase = Game.clock % 500) < 100) {
                  frame = 0;
               } else if (phase < 200) {
                  frame = 1;
               } else if (phase < 300) {
                  frame = 2;
               } else if (phase < 400) {
                  frame = 3;
               }

               int id = frame + 267;
               drawImage(id, x - (GameScreen.image(id).getWidth() >> 1), y - (GameScreen.image(id).getHeight() >> 1));
               return;
            }

            if (type == 21) {
               drawImage(262, x - (GameScreen.image(262).getWidth() >> 1), y - (GameScreen.image(262).getHeight() >> 1));
               return;
            }

            if (type == 33) {
               drawImage(272, x - (GameScreen.image(272).getWidth() >> 1), y - (GameScreen.image(272).getHeight() >> 1));
               return;
            }

            if (type == 34) {
               // Types 34 and 35 draw the sprite id stored on the effect.
               int id = effect.spriteId;
               drawImage(id, x - (GameScreen.image(id).getWidth() >> 1), y - (GameScreen.image(id).getHeight() >> 1));
               return;
            }

            if (type == 35) {
               int id = effect.spriteId;
               drawImage(id, x - (GameScreen.image(id).getWidth() >> 1), y - (GameScreen.image(id).getHeight() >> 1));
               return;
            }

            if (type == 23) {
               drawImage(256, x - (GameScreen.image(256).getWidth() >> 1), y - (GameScreen.image(256).getHeight() >> 1));
               return;
            }

            int elapsed;
            // Example: spriteId 3 has base 285 and 110 per frame, so elapsed 250 gives frame 2 and
            // sprite 287; the sprite is centred by the base sprite's size.
            if (type == 24 && (elapsed = effect.timeNow[0] - effect.timeStart[0]) >= 0) {
               int frame = elapsed / getAnimInfo(effect.spriteId, 2);
               int base = getAnimInfo(effect.spriteId, 0);
               drawImage(base + frame, x - (GameScreen.image(base).getWidth() >> 1), y - (GameScreen.image(base).getHeight() >> 1));
            }
         }
      }

   }
}
