/*
 * Renders text either from glyph bitmaps cut out of one sprite sheet or, when no sheet is given,
 * through a platform Font with an optional one-pixel outline. The constructor picks the mode. With
 * a sheet it reads per-glyph metrics from the stream and fills an open-addressed hash table that
 * maps characters to glyph indices. Without one it keeps the font and colors. Every measuring and
 * drawing method tests sheet for null and branches, so both modes answer the same calls. Bitmap
 * drawing narrows the Graphics clip to each glyph's rectangle, draws the whole sheet offset
 * beneath it, then restores the caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * A non-null sheet selects bitmap mode in every method; the constructor sets the font and color
    * fields only when it is null.
    */
   Image sheet;
   private Font font;
   private int textColor;
   private int outlineColor;
   /**
    * True when outlineColor is not -1; in font mode it adds two pixels to reported widths and
    * heights and draws four offset copies behind the text.
    */
   boolean hasOutline;
   private int spacing;
   private int ascent;
   private int descent;
   /**
    * These per-glyph arrays are indexed by the glyph index stored in glyphTable and hold the
    * glyph's position in the sheet, its size, and its top offset above the baseline.
    */
   private short[] srcX;
   private short[] srcY;
   private byte[] widths;
   private byte[] heights;
   private byte[] offsetY;
   /**
    * The length is a power of two so that slot & (length - 1) wraps probes; a zero entry marks an
    * empty slot.
    */
   private int[] glyphTable;

   public BitmapFont(Image sheet, DataInputStream meta, Font fallback, int textColor, int outlineColor) throws IOException {
      if (sheet != null) {
         this.sheet = sheet;
         // Stream layout read here: glyph count, spacing, ascent and descent, then runs of glyph
         // records until every glyph is read.
         int glyphCount = meta.readShort();
         this.spacing = meta.readByte();
         this.ascent = meta.readByte();
         this.descent = meta.readByte();

         // smallest power of two not below 4/3 of the glyph count
         int tableSize;
         // For 100 glyphs, 400 / 3 = 133, so the loop stops at 256 and the table ends up at most
         // three-quarters full.
         for(tableSize = 1; tableSize < (glyphCount << 2) / 3; tableSize <<= 1) {
         }

         this.glyphTable = new int[tableSize];
         this.srcX = new short[glyphCount];
         this.srcY = new short[glyphCount];
         this.widths = new byte[glyphCount];
         this.heights = new byte[glyphCount];
         this.offsetY = new byte[glyphCount];

         while (glyphCount > 0) {
            // each run holds a glyph count and the first character; following glyphs take the next characters
            int runLength = meta.read();
            char ch = meta.readChar();
            while (runLength-- > 0) {
               // Glyph indices are filled from the top down, so the first record read gets index
               // glyphCount - 1 and the last gets 0.
               --glyphCount;
               // srcX is read unsigned, from 0 to 255, while srcY is a signed short.
               this.srcX[glyphCount] = (short)(meta.readByte() & 255);
               this.srcY[glyphCount] = meta.readShort();
               this.widths[glyphCount] = meta.readByte();
               this.heights[glyphCount] = meta.readByte();
               this.offsetY[glyphCount] = meta.readByte();
               this.putGlyph(ch, (short)glyphCount);
               ++ch;
            }
         }
      } else {
         this.font = fallback;
         this.textColor = textColor;
         this.outlineColor = outlineColor;
         this.hasOutline = outlineColor != -1;
      }

   }

   // falls back to the space glyph for characters missing from the font
   private int glyphIndex(char ch) {
      int index;
      if ((index = this.findGlyph(ch)) == -1) {
         index = this.findGlyph(' ');
      }

      return index;
   }

   /**
    * Adds each glyph's width plus spacing, using the space glyph for unknown characters. A
    * negative spacing is added back once so the last glyph is not shortened: two 5-pixel glyphs
    * with spacing -1 give 4 + 4 + 1 = 9. Font mode adds two pixels for the outline.
    */
   public final int stringWidth(String text) {
      if (this.sheet != null) {
         int width = 0;

         for(int pos = 0; pos < text.length(); ++pos) {
            int index = this.glyphIndex(text.charAt(pos));
            width += this.widths[index] + this.spacing;
         }

         if (this.spacing < 0) {
            width -= this.spacing;
         }

         return width;
      } else {
         return this.font.stringWidth(text) + (this.hasOutline ? 2 : 0);
      }
   }

   /**
    * Returns the step drawString advances by for this glyph; in font mode the outline pixels are
    * not added.
    */
   public final int charWidth(char ch) {
      if (this.sheet != null) {
         int index = this.glyphIndex(ch);
         return this.widths[index] + this.spacing;
      } else {
         return this.font.charWidth(ch);
      }
   }

   /**
    * In bitmap mode drawString positions glyphs on a baseline, with ascent above and descent
    * below, so the line height is their sum.
    */
   public final int getHeight() {
      if (this.sheet != null) {
         return this.ascent + this.descent;
      } else {
         return this.font.getHeight() + (this.hasOutline ? 2 : 0);
      }
   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      if (this.sheet != null) {
         // Horizontal anchors shift x to the string's left edge; LEFT, or no horizontal flag,
         // leaves x as it is.
         if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.stringWidth(text) >> 1;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(text);
         }

         // After this step y is the baseline: TOP moves it down by the ascent, BOTTOM moves it up
         // by the descent, and BASELINE leaves it.
         if ((anchor & Graphics.TOP) != 0) {
            y += this.ascent;
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.descent;
         }

         // In bitmap mode a VCENTER anchor returns here and draws nothing.
         if ((anchor & Graphics.VCENTER) != 0) {
            return;
         }

         // The caller's clip is saved so that each glyph can narrow it and the loop can restore it
         // afterwards.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();

         for(int pos = 0; pos < text.length(); ++pos) {
            char ch = text.charAt(pos);
            int index = this.glyphIndex(ch);
            int width = this.widths[index];
            // Spaces draw nothing but still advance x.
            if (ch != ' ') {
               int top = this.offsetY[index];
               int height = this.heights[index];
               int clipRight = clipX + clipWidth;
               int clipBottom = clipY + clipHeight;
               // Clips to the intersection of the saved clip and the glyph box at (x, y - top),
               // sized width by height. Each size is computed as max(start, min(end)) - start, so
               // it becomes zero rather than negative when the glyph lies outside the clip.
               g.setClip(Math.max(clipX, x), Math.max(clipY, y - top), Math.max(Math.max(clipX, x), Math.min(clipRight, x + width)) - Math.max(clipX, x), Math.max(Math.max(clipY, y - top), Math.min(clipBottom, y - top + height)) - Math.max(clipY, y - top));
               // Offsets the whole sheet so the glyph's sheet position lands on the box's top-left
               // corner; 20 is TOP | LEFT, and the clip hides neighbouring glyphs.
               g.drawImage(this.sheet, x - this.srcX[index], y - this.srcY[index] - top, 20);
            }

            x += width + this.spacing;
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         g.setFont(this.font);
         int color = g.getColor();
         // The one-pixel shift toward the inside of the anchored edge keeps the outline within the
         // two extra pixels that stringWidth and getHeight report.
         if (this.hasOutline) {
            if ((anchor & Graphics.LEFT) != 0) {
               ++x;
            } else if ((anchor & Graphics.RIGHT) != 0) {
               --x;
            }

            if ((anchor & Graphics.TOP) != 0) {
               ++y;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
               --y;
            }

            // Four copies offset one pixel up, left, right and down form the outline; the text is
            // then drawn over them and the caller's color is restored.
            g.setColor(this.outlineColor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
         }

         g.setColor(this.textColor);
         g.drawString(text, x, y, anchor);
         g.setColor(color);
      }

   }

   /**
    * Unlike drawString, this method ignores the anchor: bitmap mode always treats y as the top and
    * adds the ascent, and font mode always draws with TOP | LEFT.
    */
   public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
      if (this.sheet != null) {
         y += this.ascent;
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int index = this.glyphIndex(ch);
         int width = this.widths[index];
         if (ch != ' ') {
            int top = this.offsetY[index];
            int height = this.heights[index];
            int clipRight = clipX + clipWidth;
            int clipBottom = clipY + clipHeight;
            g.setClip(Math.max(clipX, x), Math.max(clipY, y - top), Math.max(Math.max(clipX, x), Math.min(clipRight, x + width)) - Math.max(clipX, x), Math.max(Math.max(clipY, y - top), Math.min(clipBottom, y - top + height)) - Math.max(clipY, y - top));
            g.drawImage(this.sheet, x - this.srcX[index], y - this.srcY[index] - top, 20);
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         g.setFont(this.font);
         int color = g.getColor();
         if (this.hasOutline) {
            ++x;
            ++y;
            g.setColor(this.outlineColor);
            g.drawChar(ch, x, y - 1, 20);
            g.drawChar(ch, x - 1, y, 20);
            g.drawChar(ch, x + 1, y, 20);
            g.drawChar(ch, x, y + 1, 20);
         }

         g.setColor(this.textColor);
         g.drawChar(ch, x, y, 20);
         g.setColor(color);
      }

   }

   // entries pack the character in the high 16 bits and the glyph index in the low 16 bits
   private void putGlyph(char ch, short index) {
      // Uses linear probing from the hashed slot and stops at the first empty slot; the probe
      // counter limits the search to one pass over the table.
      int slot = hash(ch);

      for(int probe = 0; probe < this.glyphTable.length; ++slot) {
         if (this.glyphTable[slot & this.glyphTable.length - 1] == 0) {
            this.glyphTable[slot & this.glyphTable.length - 1] = ch << 16 | index & 0xFFFF;
            break;
         }

         ++probe;
      }

   }

   /**
    * Follows the same probe sequence as putGlyph, so reaching an empty slot means the character
    * was never stored there, and the method returns -1. entry >>> 16 recovers the character
    * without sign.
    */
   private int findGlyph(char ch) {
      int slot = hash(ch);

      for(int probe = 0; probe < this.glyphTable.length; ++slot) {
         int entry;
         if ((entry = this.glyphTable[slot & this.glyphTable.length - 1]) == 0) {
            return -1;
         }

         if (entry >>> 16 == ch) {
            return entry & 0xFFFF;
         }

         ++probe;
      }

      return -1;
   }

   /**
    * The product can overflow int and go negative; callers keep only the bits under the table-size
    * mask, which are never negative.
    */
   private static int hash(char ch) {
      return (ch + 4660) * (ch + 17185);
   }
}
