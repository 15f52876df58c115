/**
 * HudPanel draws the race heads-up display and several menu widgets, and it runs the timed letter
 * animations for the start countdown and the final placing. init must run before drawHud,
 * updateTime or labelChars, because it builds the time and label character buffers and the hudGrid
 * layout. release drops these until init runs again. The countdown is driven by startTimer and
 * then repeated updateStage calls while countdownTime advances elsewhere, and the result works the
 * same way through prepareRank, updateResult and stopResult. The per-frame updaters (updateFlash,
 * updateBlink, updateIndicator) write state that the draw methods and callers read. Most draw
 * methods share the static scratch rect and grids, so a rectangle read from them is only valid
 * until the next such call.
 */
public final class HudPanel {

    // packed slot coordinates per lane theme: one (x, y) byte pair per slot
    private static byte[] slotLayout = new byte[]{(byte)71, (byte)126, (byte)125, (byte)-120, (byte)-78, (byte)-117, (byte)-96, (byte)116, (byte)82, (byte)-112, (byte)98, (byte)-128, (byte)109, (byte)109, (byte)-124, (byte)104, (byte)125, (byte)-93, (byte)-118, (byte)-113, (byte)110, (byte)-123, (byte)118, (byte)114};
    // sky and ground colour per lane theme
    private static int[] laneColors = new int[]{3038908, 117759, 3723007, 237038, 6101590, 4461116};
    /**
     * Template from string 70; updateTime locates its 'm', 's' and 'p' placeholders here and
     * writes the digits into timeChars.
     */
    private static String timeTemplate;
    private static String singleLabel;
    public static String pluralLabel;
    /**
     * Four columns by two rows, sized and laid out in init and read cell by cell in drawHud.
     */
    private static int[][] hudGrid;
    /**
     * Scratch 3x3 grid that drawFrame resizes on every call, so nothing in it persists between
     * frames.
     */
    private static int[][] frameGrid = ArrayUtil.createGrid(3, 3);
    /**
     * Scratch three-column, one-row grid that drawBar resizes on every call.
     */
    private static int[][] barGrid = ArrayUtil.createGrid(3, 1);
    /**
     * Shared x, y, width, height scratch rectangle, overwritten by getCell, slotPosition,
     * centerSlotPosition and drawLanes.
     */
    private static int[] rect = new int[4];
    public static boolean countdownActive;
    public static int countdownTime;
    /**
     * Highest countdown stage whose text has been spawned; updateStage spawns a stage's letters
     * only when the stage rises above it.
     */
    private static int countdownShown;
    /**
     * Highest stage whose letters have been sent off screen; reaching 4 triggers
     * GameState.finishRace.
     */
    private static int countdownFlown;
    /**
     * Effect ids of the spawned letters, up to 15 per stage, with 0 marking an unused slot.
     */
    private static int[][] countdownLetters = new int[4][15];
    public static boolean resultActive;
    public static int resultTime;
    private static int resultShown;
    private static int resultFlown;
    /**
     * One row that holds the title letters followed by the place letters, padded with 0 up to 15.
     */
    private static int[][] resultLetters = new int[1][15];
    public static boolean[] flashing = new boolean[6];
    /**
     * Advanced by 20 per updateFlash call and reset by startFlash.
     */
    private static int[] flashTime = new int[6];
    public static boolean[] flashVisible = new boolean[6];
    /**
     * Values 0, 1 or 2 chosen by updateBlink from the shared clock.
     */
    public static int[] blinkFrames = new int[6];
    /**
     * 0, 1 or 2, set by updateIndicator and added to image 420 when the boost gauge is full.
     */
    private static int boostFrame = 0;
    public static int screenScale;
    private static boolean badgeVisible;
    private static int badgeBounce;
    /**
     * Top-left corner of the gauge image, rewritten on every drawHud call for other code to read.
     */
    public static int[] gaugePosition;
    public static char[] timeChars;
    private static char[] singleLabelChars;
    private static char[] pluralLabelChars;
    /**
     * The lap buffers are rewritten in place each frame, while the separate template strings keep
     * the placeholder positions.
     */
    private static final char[] shortLapChars;
    private static final char[] longLapChars;
    private static String placeText;
    /**
     * Distinct themes of the current track, filled by drawLanes; drawSlots reads lanes[0], so
     * drawLanes must run first for the same track.
     */
    private static final int[] lanes;
    private static final int[] laneBuffer;

    static {
        gaugePosition = new int[2];
        shortLapChars = "x/y".toCharArray();
        longLapChars = "xx/yy".toCharArray();
        lanes = new int[3];
        laneBuffer = new int[3];
    }

    public HudPanel() {
    }

    public static void init() {
        timeTemplate = StringTable.get(70);
        timeChars = new char[timeTemplate.length()];
        // Area-based scale, halved: a 240 by 320 screen gives 76800 / 4000 = 19, then 19 >> 1 = 9.
        screenScale = GameScreen.width * GameScreen.height / 4000 >> 1;
        timeChars = timeTemplate.toCharArray();
        // One '_' placeholder for the singular label and two for the plural, so labelChars can
        // write a one- or two-character count.
        singleLabel = new StringBuffer().append("_ ").append(StringTable.get(119)).toString();
        pluralLabel = new StringBuffer().append("__ ").append(StringTable.get(52)).toString();
        singleLabelChars = singleLabel.toCharArray();
        pluralLabelChars = pluralLabel.toCharArray();
        // Dimension 1 holds the row heights, each set to 1.2 times font 4's height. The column
        // calls below use dimension 0.
        ArrayUtil.setAllSizes(HudPanel.hudGrid = ArrayUtil.createGrid(4, 2), 1, GameScreen.fonts[4].getHeight() * 12 / 10);
        // Column widths are two digit widths of font 3, then one digit width, then four thirds of
        // image 152's width.
        ArrayUtil.setColumnSize(HudPanel.hudGrid, 0, GameScreen.fonts[3].charWidth('2') << 1);
        ArrayUtil.setColumnSize(HudPanel.hudGrid, 1, GameScreen.fonts[3].charWidth('2'));
        ArrayUtil.setColumnSize(HudPanel.hudGrid, 2, (GameScreen.image(152).getWidth() << 2) / 3);
        // Turns the sizes into cell positions, which drawHud reads through getCell.
        ArrayUtil.layout(HudPanel.hudGrid);
        countdownActive = false;
        countdownTime = 0;
        countdownShown = 0;
        countdownFlown = 0;
        resultActive = false;
        resultTime = 0;
        resultShown = 0;
        resultFlown = 0;
        int index;
        // Every entry starts visible, so items that are not flashing always draw.
        for(index = 0; index < flashVisible.length; ++index) {
            flashVisible[index] = true;
        }

    }

    /**
     * After this, drawHud, updateTime and labelChars would dereference null until init is called
     * again.
     */
    public static void release() {
        timeTemplate = null;
        timeChars = null;
        singleLabel = null;
        pluralLabel = null;
        singleLabelChars = null;
        pluralLabelChars = null;
        hudGrid = null;
    }

    /**
     * Walks the circular effect list from the sentinel's successor until it comes back to the
     * sentinel. Type 1 draws the character in frames[0]; type 0 draws image frames[0] centred on
     * the position, plus frames[1] shifted by offsetX/offsetY when it is non-zero. Other types
     * draw nothing.
     */
    public static void drawEffects(int font) {
        Effect effect = Registry.effects.next;
        while(effect != Registry.effects) {
            if(effect.type == 1) {
                GameScreen.drawChar(font, (char)effect.frames[0], effect.position[0], effect.position[1]);
            } else if(effect.type == 0) {
                int image = effect.frames[0];
                int overlay = effect.frames[1];
                GameScreen.graphics.drawImage(GameScreen.image(image), effect.position[0] - (GameScreen.image(image).getWidth() >> 1), effect.position[1] - (GameScreen.image(image).getHeight() >> 1), 0);
                if(overlay != 0) {
                    GameScreen.graphics.drawImage(GameScreen.image(overlay), effect.position[0] - (GameScreen.image(overlay).getWidth() >> 1) + effect.offsetX, effect.position[1] - (GameScreen.image(overlay).getHeight() >> 1) + effect.offsetY, 0);
                }
            }
            effect = effect.next;
        }

    }

    /**
     * Nine-slice frame. Corners keep the image's size and the middle row and column stretch to
     * fill bounds. The nine pieces are consecutive images starting at image, in row-major order.
     * For bounds 100 wide and an 8-pixel piece, the columns are 8, 84 and 8.
     */
    public static void drawFrame(int[] bounds, int image, boolean center) {
        int width = GameScreen.image(image).getWidth();
        ArrayUtil.setSize(HudPanel.frameGrid, 0, 0, width);
        ArrayUtil.setSize(HudPanel.frameGrid, 0, 2, width);
        ArrayUtil.setSize(HudPanel.frameGrid, 0, 1, bounds[2] - (width << 1));
        int height = GameScreen.image(image).getHeight();
        ArrayUtil.setSize(HudPanel.frameGrid, 1, 0, height);
        ArrayUtil.setSize(HudPanel.frameGrid, 1, 2, height);
        ArrayUtil.setSize(HudPanel.frameGrid, 1, 1, bounds[3] - (height << 1));
        ArrayUtil.layout(HudPanel.frameGrid);
        ArrayUtil.moveGrid(HudPanel.frameGrid, bounds[0], bounds[1]);
        int row = 0;
        while(row < 3) {
            int column = 0;
            while(column < 3) {
                // The centre piece (column 1, row 1) is skipped unless center is true, which
                // leaves the interior for the caller to paint.
                if(center || !(column == 1 && row == 1)) {
                    ArrayUtil.getCell(HudPanel.frameGrid, HudPanel.rect, column, row);
                    ArrayUtil.drawTiled(image + column + row * 3, HudPanel.rect);
                }

                ++column;
            }

            ++row;
        }

    }

    /**
     * Three consecutive images laid out left, middle, right. The height comes from the first image
     * and bounds[3] is not read, so a 60-wide bar with 10-pixel caps gets columns 10, 40 and 10.
     */
    public static void drawBar(int[] bounds, int image) {
        int size = GameScreen.image(image).getHeight();
        ArrayUtil.setSize(HudPanel.barGrid, 1, 0, size);
        size = GameScreen.image(image).getWidth();
        ArrayUtil.setSize(HudPanel.barGrid, 0, 0, size);
        ArrayUtil.setSize(HudPanel.barGrid, 0, 2, size);
        ArrayUtil.setSize(HudPanel.barGrid, 0, 1, bounds[2] - (size << 1));
        ArrayUtil.layout(HudPanel.barGrid);
        ArrayUtil.moveGrid(HudPanel.barGrid, bounds[0], bounds[1]);
        int column = 0;
        while(column < 3) {
            ArrayUtil.getCell(HudPanel.barGrid, HudPanel.rect, column, 0);
            ArrayUtil.drawTiled(image + column, HudPanel.rect);
            ++column;
        }

    }

    /**
     * Draws position, time and lap at the top, the boost and item gauge at the bottom, then the
     * optional warning box and hint icon, all for player 0.
     */
    public static void drawHud() {
        int center = GameScreen.width * 50 / 100;
        int top = (GameScreen.height << 1) / 100;
        ArrayUtil.getCell(HudPanel.hudGrid, HudPanel.rect, 0, 0);
        // Starts from the screen centre and moves left by the widths of columns 0 and 1; each
        // later cell adds its own x offset from the grid.
        int x = center - HudPanel.rect[2];
        ArrayUtil.getCell(HudPanel.hudGrid, HudPanel.rect, 1, 0);
        x -= HudPanel.rect[2];
        int lapCount = Game.lapCount;
        // Clamps the displayed lap to 1..lapCount. With lapCount 3, lap[0] = 3 gives 4, which is
        // clamped to 3, and lap[0] = -1 gives 1.
        int lap = Math.max(GameState.lap[0] + 1, 1);
        lap = Math.min(lap, lapCount);
        ArrayUtil.getCellSpan(HudPanel.hudGrid, HudPanel.rect, 1, 0, 1, 2);
        int step = GameScreen.width / 20;
        // The position is drawn as a single character, '0' plus the value, spaced by a twentieth
        // of the screen width.
        GameScreen.drawChar(3, (char)(0x30 + GameState.position(0)), x, top);
        GameScreen.drawString(3, "/", x + step, top + 1);
        GameScreen.drawString(3, "6", x + step * 17 / 10, top + 2);
        ArrayUtil.getCell(HudPanel.hudGrid, HudPanel.rect, 2, 0);
        // Centred vertically in the cell by treating the image as 11 pixels tall.
        GameScreen.graphics.drawImage(GameScreen.image(423), x + HudPanel.rect[0], top + HudPanel.rect[1] + (HudPanel.rect[3] - 11 >> 1), 0);
        ArrayUtil.getCell(HudPanel.hudGrid, HudPanel.rect, 2, 1);
        GameScreen.graphics.drawImage(GameScreen.image(152), x + HudPanel.rect[0], top + HudPanel.rect[1], 0);
        ArrayUtil.getCell(HudPanel.hudGrid, HudPanel.rect, 3, 0);
        HudPanel.updateTime(GameState.raceTime[0]);
        GameScreen.drawChars(4, HudPanel.timeChars, 0, HudPanel.timeChars.length, x + HudPanel.rect[0], top + HudPanel.rect[1] + (HudPanel.rect[3] - GameScreen.fonts[4].getHeight() >> 1));
        ArrayUtil.getCell(HudPanel.hudGrid, HudPanel.rect, 3, 1);
        // Two-digit fields are used once the lap count reaches 10, so lapCount 12 and lap 3 fill
        // "xx/yy" with 3 and 12, padding with spaces.
        char[] lapChars = lapCount < 10 ? HudPanel.shortLapChars : HudPanel.longLapChars;
        String lapTemplate = lapCount < 10 ? "x/y" : "xx/yy";
        ArrayUtil.formatNumber(lapChars, lapTemplate, 'x', lap, ' ');
        ArrayUtil.formatNumber(lapChars, lapTemplate, 'y', lapCount, ' ');
        GameScreen.drawChars(4, lapChars, 0, lapChars.length, x + HudPanel.rect[0], top + HudPanel.rect[1] + (HudPanel.rect[3] - GameScreen.fonts[4].getHeight() >> 1));
        // Centres a 47-pixel-wide gauge and keeps it the top margin above the screen bottom.
        int gaugeX = GameScreen.width - 47 >> 1;
        int gaugeY = GameScreen.height - GameScreen.image(411).getHeight() - top;
        HudPanel.gaugePosition[0] = gaugeX;
        HudPanel.gaugePosition[1] = gaugeY;
        GameScreen.graphics.drawImage(GameScreen.image(411), gaugeX, gaugeY, 0);
        int segment = 0;
        // Each of the 8 segments lights at its eighth of 10000: boost 5000 lights segments 0 to 3
        // (1250, 2500, 3750, 5000) but not segment 4, which needs 6250.
        while(segment < 8) {
            if(GameState.boost[0] >= (segment + 1) * 10000 / 8) {
                GameScreen.graphics.drawImage(GameScreen.image(412 + segment), gaugeX, gaugeY, 0);
            }

            ++segment;
        }

        int item = GameState.item[0];
        int itemImage = 0;
        // An item of -1 means no item, so no item image is drawn.
        if(item != -1) {
            itemImage = item + 404;
        }

        if(itemImage > 0) {
            GameScreen.graphics.drawImage(GameScreen.image(itemImage), gaugeX, gaugeY, 0);
        }

        // Only a full gauge shows the animated overlay, whose frame comes from updateIndicator.
        if(GameState.boost[0] >= 10000) {
            GameScreen.graphics.drawImage(GameScreen.image(420 + HudPanel.boostFrame), gaugeX, gaugeY, 0);
        }

        if(GameState.warningTime >= 3000) {
            int font = HudPanel.resolveFont(6);
            String firstLine = StringTable.get(93);
            String secondLine = StringTable.get(94);
            int firstWidth = GameScreen.stringWidth(font, firstLine);
            int secondWidth = GameScreen.stringWidth(font, secondLine);
            int lineHeight = GameScreen.fonts[font].getHeight();
            // Places the box so that four line heights are centred vertically. The two lines sit
            // at the second and third line offsets.
            int boxY = GameScreen.height - (lineHeight << 2) >> 1;
            GameScreen.graphics.drawImage(GameScreen.image(424), GameScreen.width - GameScreen.image(424).getWidth() >> 1, boxY, 0);
            GameScreen.drawString(font, firstLine, GameScreen.width - firstWidth >> 1, boxY + (lineHeight << 1));
            GameScreen.drawString(font, secondLine, GameScreen.width - secondWidth >> 1, boxY + lineHeight * 3);
        }

        // The hint shows steadily in sub-state 0 and only on every fourth tick in sub-state 1,
        // which makes it blink.
        if(GameState.hintTime > 0 && GameState.hintsEnabled[0] && GameState.state == 3 && (GameState.subState == 0 || GameState.subState == 1 && GameState.stateTicks % 4 == 0)) {
            GameScreen.graphics.drawImage(GameScreen.image(425 + MapGrid.hintIcons[GameState.hintIndex]), GameScreen.width - GameScreen.image(425).getWidth(), GameScreen.height - GameScreen.image(425).getHeight() - 2 * GameScreen.image(117).getHeight(), 0);
        }

    }

    /**
     * Draws one image per side whose bit is set in mask, offset outward from bounds by the base
     * image's width plus spacing.
     */
    public static void drawRing(int[] bounds, int mask, int spacing, int baseImage, int[] marks) {
        int side = 0;
        while(side < 4) {
            int dy;
            int dx;
            if((mask & 1 << side) != 0) {
                // side & -2 clears bit 0, giving 0 for sides 0 and 1 and 2 for sides 2 and 3. So
                // sides 0 and 1 get dx -1 and +1, and sides 2 and 3 get dy -1 and +1 (side 3: 6 -
                // 5 = 1).
                int axis = side & -0x02;
                if(axis != 0) {
                    dx = 0;
                } else {
                    dx = (side << 1) - 1;
                }

                axis = side & -0x02;
                if(axis != 2) {
                    dy = 0;
                } else {
                    dy = (side << 1) - 5;
                }

                int image = side;
                if(marks != null && ArrayUtil.isMarked(marks, side)) {
                    image = side + 4;
                }

                // Both axes step by baseImage's width plus spacing. The anchor is 0, 4096 or 8192
                // depending on the side's direction. Marked sides use the image 4 slots further
                // on.
                ArrayUtil.drawAnchored(image + baseImage, bounds, dx * (GameScreen.image(baseImage).getWidth() + spacing), dy * (GameScreen.image(baseImage).getWidth() + spacing), 4096 + (dx << 12), 4096 + (dy << 12));
            }

            ++side;
        }

    }

    /**
     * Draws a progress fill clipped to the panel interior, then a 26-pixel-tall bar frame over it;
     * the height argument is not read.
     */
    public static void drawPanel(int x, int y, int width, int height, int progress) {
        int[] bounds = ArrayUtil.pushRect();
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = 26;
        int[] inner = ArrayUtil.pushRect();
        // Works on a copy so that bounds keeps the outer rectangle for drawBar.
        System.arraycopy(bounds, 0, inner, 0, 4);
        ArrayUtil.inset(inner, -5);
        GameScreen.graphics.setColor(0x03449B);
        ArrayUtil.fillRect(inner);
        // GameScreen.clip is kept in step with the Graphics clip, because other code such as
        // drawLanes saves and restores that array.
        GameScreen.clip[0] = inner[0];
        GameScreen.clip[1] = inner[1];
        GameScreen.clip[2] = inner[2];
        GameScreen.clip[3] = inner[3];
        GameScreen.graphics.setClip(inner[0], inner[1], inner[2], inner[3]);
        // progress is a share of 8192; the fill is shifted left so that only that share shows
        inner[0] -= inner[2] * (8192 - progress) >> 13;
        // Rounds the width up to a multiple of 16 with the right edge fixed: width 100 gives pad
        // 12 and width 112, and an exact multiple still gets 16.
        int pad = 16 - inner[2] % 16;
        inner[0] -= pad;
        inner[2] += pad;
        ArrayUtil.drawTiled(32, inner);
        // Resets the clip to the full screen rather than to any earlier clip.
        GameScreen.clip[0] = 0;
        GameScreen.clip[1] = 0;
        GameScreen.clip[2] = GameScreen.width;
        GameScreen.clip[3] = GameScreen.height;
        GameScreen.graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        // The two pops match the two pushes, and the outer rectangle is released only after
        // drawBar has used it.
        ArrayUtil.popRect();
        HudPanel.drawBar(bounds, 33);
        ArrayUtil.popRect();
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths: 83456 gives minutes 1, seconds 83
     * - 60 = 23, and (83456 - 83000) / 10 = 45. Each field is zero-padded into timeChars.
     */
    public static void updateTime(int time) {
        int seconds = time / 1000;
        int minutes = time / 60000;
        ArrayUtil.formatNumber(HudPanel.timeChars, HudPanel.timeTemplate, 'm', minutes, '0');
        seconds -= minutes * 60;
        ArrayUtil.formatNumber(HudPanel.timeChars, HudPanel.timeTemplate, 's', seconds, '0');
        time = (time - (minutes * 60 + seconds) * 1000) / 10;
        ArrayUtil.formatNumber(HudPanel.timeChars, HudPanel.timeTemplate, 'p', time, '0');
    }

    /**
     * Fills the sky above a 128-pixel gradient band centred vertically and the ground below it. A
     * 320-pixel screen puts the band at 96..224. Image 31 is then drawn against the screen, since
     * bounds is null.
     */
    public static void drawBackdrop() {
        int horizon = GameScreen.height - 128 >> 1;
        GameScreen.graphics.setColor(0x3ACBF1);
        GameScreen.graphics.fillRect(0, 0, GameScreen.width, horizon);
        ArrayUtil.drawGradient(0x3ACBF1, 0x03449B, 0, horizon, GameScreen.width, 128);
        GameScreen.graphics.setColor(0x03449B);
        GameScreen.graphics.fillRect(0, horizon + 128, GameScreen.width, GameScreen.height - (horizon + 128));
        ArrayUtil.drawAnchored(31, null, 0, 0, 0, 4096);
    }

    /**
     * Each lane has 4 slots of two bytes, so the entry is at lane * 8 + slot * 2 and lane must be
     * 0..2. The bytes are read unsigned and scaled: a stored 64 maps to 27 pixels across a centred
     * 108-wide area, and to 32 pixels down a 128-pixel band starting 64 above offsetY.
     */
    private static void slotPosition(int[] out, int[] bounds, int offsetY, int lane, int slot) {
        int index = (lane << 3) + (slot << 1);
        int column = HudPanel.slotLayout[index];
        int row = HudPanel.slotLayout[(index + 1)];
        out[0] = bounds[0] + (bounds[2] - 108 >> 1) + (column & 255) * 108 / 256;
        out[1] = bounds[1] + offsetY - 64 + ((row & 255) << 7) / 256;
    }

    /**
     * Spreads slots across a centred 43-pixel span: slots 0 to 3 sit at 0, 14, 28 and 43 pixels.
     */
    private static void centerSlotPosition(int[] out, int[] bounds, int offsetY, int slot) {
        out[0] = bounds[0] + (bounds[2] - 43 >> 1) + slot * 43 / 3;
        out[1] = bounds[1] + offsetY;
    }

    /**
     * Draws one vertical column per lane theme inside bounds, each with its tiled strip, sky and
     * ground colours and its slice of the centred picture, then the dividers. The caller's clip is
     * saved on the rect stack and restored at the end.
     */
    public static void drawLanes(int track, int[] bounds, int offsetY) {
        int[] saved = ArrayUtil.rectStack[ArrayUtil.rectStackTop++];
        saved[0] = GameScreen.clip[0];
        saved[1] = GameScreen.clip[1];
        saved[2] = GameScreen.clip[2];
        saved[3] = GameScreen.clip[3];
        GameScreen.clip[0] = bounds[0];
        GameScreen.clip[1] = bounds[1];
        GameScreen.clip[2] = bounds[2];
        GameScreen.clip[3] = bounds[3];
        GameScreen.graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        int count;
        if(track >= 3) {
            // collect the distinct themes of the track's segments, in order
            int found = 1;
            int theme = GameState.themeOf(GameState.trackSegments[track][0]);
            HudPanel.laneBuffer[0] = theme;
            int segment = 1;
            while(segment < 4) {
                int next;
                if((next = GameState.themeOf(GameState.trackSegments[track][segment])) != theme) {
                    HudPanel.laneBuffer[found] = next;
                    ++found;
                    theme = next;
                }

                ++segment;
            }

            count = found;
            int index = 0;
            while(index < count) {
                HudPanel.lanes[index] = HudPanel.laneBuffer[index];
                ++index;
            }
        } else {
            // Tracks below 3 use their own index as the single theme.
            count = 1;
            HudPanel.lanes[0] = track;
        }

        HudPanel.rect[0] = bounds[0];
        HudPanel.rect[2] = 0;
        // The lane band starts 64 pixels above offsetY and runs to the bottom of bounds.
        HudPanel.rect[1] = bounds[1] + offsetY - 64;
        HudPanel.rect[3] = bounds[3] + bounds[1] - HudPanel.rect[1];
        int lane = 0;
        while(lane < count) {
            int image = 1414 + (HudPanel.lanes[lane] << 1);
            // Each column starts where the previous one ended, and rect[2] is 0 before the first
            // lane.
            HudPanel.rect[0] += HudPanel.rect[2];
            if(lane == count - 1) {
                // The last column stretches to the screen's right edge, which absorbs the
                // remainder of bounds[2] / count: with 240 and two lanes, the first is 120 wide.
                HudPanel.rect[2] = GameScreen.width - HudPanel.rect[0];
            } else {
                HudPanel.rect[2] = bounds[2] / count;
            }

            ArrayUtil.drawTiled(image + 1, HudPanel.rect);
            // Theme t uses colour 2t for the sky above the band and 2t + 1 for the ground below
            // its 128 pixels. Both fills are limited by the bounds clip.
            GameScreen.graphics.setColor(HudPanel.laneColors[HudPanel.lanes[lane] << 1]);
            GameScreen.graphics.fillRect(HudPanel.rect[0], 0, HudPanel.rect[2], HudPanel.rect[1]);
            GameScreen.graphics.setColor(HudPanel.laneColors[(HudPanel.lanes[lane] << 1) + 1]);
            GameScreen.graphics.fillRect(HudPanel.rect[0], HudPanel.rect[1] + 128, HudPanel.rect[2], GameScreen.height - HudPanel.rect[1] - 128);
            int[] laneSaved = ArrayUtil.rectStack[ArrayUtil.rectStackTop++];
            laneSaved[0] = GameScreen.clip[0];
            laneSaved[1] = GameScreen.clip[1];
            laneSaved[2] = GameScreen.clip[2];
            laneSaved[3] = GameScreen.clip[3];
            // Each column's picture is drawn under its own clip, so neighbouring columns show
            // different pictures over one centred position.
            ArrayUtil.clipRect(HudPanel.rect);
            ArrayUtil.drawAnchored(image, bounds, 0, offsetY - (GameScreen.image(image).getHeight() >> 1), 4096, 0);
            int[] laneRestored = ArrayUtil.rectStack[--ArrayUtil.rectStackTop];
            GameScreen.clip[0] = laneRestored[0];
            GameScreen.clip[1] = laneRestored[1];
            GameScreen.clip[2] = laneRestored[2];
            GameScreen.clip[3] = laneRestored[3];
            GameScreen.graphics.setClip(laneRestored[0], laneRestored[1], laneRestored[2], laneRestored[3]);
            ++lane;
        }

        if(count > 1) {
            lane = 1;
            while(lane < count) {
                GameScreen.graphics.setColor(0x446CA2);
                // Dividers are 2 pixels wide and centred on the boundaries at multiples of
                // bounds[2] / count.
                GameScreen.graphics.fillRect(bounds[0] + lane * (bounds[2] / count) - 1, 0, 2, GameScreen.height);
                ++lane;
            }

        }

        int[] restored = ArrayUtil.rectStack[--ArrayUtil.rectStackTop];
        GameScreen.clip[0] = restored[0];
        GameScreen.clip[1] = restored[1];
        GameScreen.clip[2] = restored[2];
        GameScreen.clip[3] = restored[3];
        GameScreen.graphics.setClip(restored[0], restored[1], restored[2], restored[3]);
    }

    /**
     * Tracks from 3 up place the four slots on the centred row and highlight
     * GameState.selectedSlot. Lower tracks place them from slotLayout for lanes[0] and highlight
     * cursor % 4. A null states draws neither background nor slots, only the cursor.
     */
    public static void drawSlots(int track, int[] bounds, int offsetY, int clock, int[] states, int cursor) {
        int image = 0;
        boolean oneLane;
        oneLane = false;
        if(track >= 3) {
            oneLane = true;
        }

        if(states != null) {
            if(oneLane) {
                ArrayUtil.drawAnchored(1423, bounds, 0, offsetY - (GameScreen.image(1423).getHeight() >> 1), 4096, 0);
            } else {
                int backImage = track + 1420;
                ArrayUtil.drawAnchored(backImage, bounds, 0, offsetY - (GameScreen.image(backImage).getHeight() >> 1), 4096, 0);
            }
        }

        int slot = 0;
        while(slot < 4) {
            if(!oneLane) {
                HudPanel.slotPosition(HudPanel.rect, bounds, offsetY, HudPanel.lanes[0], slot);
            } else {
                HudPanel.centerSlotPosition(HudPanel.rect, bounds, offsetY, slot);
            }

            if(states != null) {
                image = 1442;
                // States 1, 2 and 3 pick their own images ahead of the highlight; only a slot in
                // another state can show the highlight image.
                if(states[slot] == 1) {
                    image = 1441;
                } else if(states[slot] == 2) {
                    image = 1440;
                } else if(states[slot] == 3) {
                    image = 1439;
                } else if(slot == GameState.selectedSlot && oneLane || slot == (cursor % 4) && !oneLane) {
                    image = 1443;
                }

                // the selected slot blinks unless the theme flag holds it steady
                if((GameState.state == 3 || GameState.state == 5) && !GameState.themeFlags[HudPanel.lanes[0]] || slot != GameState.selectedSlot && oneLane || slot != (cursor % 4) && !oneLane || clock % 1000 < 500) {
                    int halfWidth = GameScreen.image(image).getWidth() >> 1;
                    int height = GameScreen.image(image).getHeight();
                    GameScreen.graphics.drawImage(GameScreen.image(image), HudPanel.rect[0] - halfWidth, HudPanel.rect[1] - (height >> 1), 0);
                }
            }

            ++slot;
        }

        // A negative cursor hides the cursor.
        if(cursor >= 0) {
            if(!oneLane) {
                HudPanel.slotPosition(HudPanel.rect, bounds, offsetY, HudPanel.lanes[0], cursor % 4);
            } else {
                HudPanel.centerSlotPosition(HudPanel.rect, bounds, offsetY, GameState.selectedSlot);
            }

            ArrayUtil.drawCursor(HudPanel.rect[0], HudPanel.rect[1]);
        }

    }

    /**
     * Resets the stage counters so that updateStage spawns stage 1 again, and shows the badge.
     */
    public static void startTimer() {
        countdownTime = 0;
        countdownShown = 0;
        countdownFlown = 0;
        countdownActive = true;
        badgeVisible = true;
    }

    public static void updateStage() {
        int stage = 0;
        int flown = 0;
        int step = 0;
        while(true) {
            // Before 2000 nothing happens, and from 6000 on the loop ends with stage and flown
            // both 0.
            if(step >= 4 || HudPanel.countdownTime < 2000) {
                break;
            }

            // Stage s covers [1000 + 1000s, 2000 + 1000s), and its letters leave in the second
            // half: time 3700 gives stage 2, and since 3700 is not below 3500, flown 2.
            if(HudPanel.countdownTime < 2000 + (step + 1) * 1000) {
                stage = step + 1;
                if(HudPanel.countdownTime < 2000 + (step + 1) * 1000 - 500) {
                    flown = step;
                } else {
                    flown = step + 1;
                }
                break;
            }

            ++step;
        }

        // If time jumps past a stage, only the current stage's text is spawned. Stages map to
        // strings 82 to 85, and the last stage plays sound 4 instead of 5.
        if(stage > countdownShown && stage >= 1 && stage <= 4) {
            String text = StringTable.get(stage + 82 - 1);
            SystemUtil.playSound(stage == 4 ? 4 : 5, false);
            int font = HudPanel.resolveFont(5);
            int textWidth = GameScreen.stringWidth(font, text);
            int x = -(textWidth >> 1);
            int y = (GameScreen.height >> 1) - (GameScreen.fonts[font].getHeight() >> 1);
            int index = 0;
            while(index < text.length()) {
                // Each letter starts at an offset around 0 and targets the same offset shifted to
                // the screen centre, so the text ends up centred.
                HudPanel.countdownLetters[stage - 1][index] = Game.spawnLetter(text.charAt(index), x, y, x + (GameScreen.width >> 1), y, 1638);
                x += GameScreen.fonts[font].charWidth(text.charAt(index));
                ++index;
            }

            index = text.length();
            while(index < 15) {
                HudPanel.countdownLetters[stage - 1][index] = 0;
                ++index;
            }

            countdownShown = stage;
        }

        // flown never exceeds stage, so stage is at least 1 here and stage - 1 is a valid row.
        if(flown > countdownFlown) {
            int index = 0;
            while(index < 15) {
                int letter;
                Effect effect;
                if((letter = HudPanel.countdownLetters[stage - 1][index]) != 0 && (effect = Registry.effectTable[letter]) != null) {
                    // A target of five quarters of the width sends the letters off the right edge.
                    effect.target[0] = 5 * (GameScreen.width >> 2);
                }

                ++index;
            }

            countdownFlown = flown;
            if(flown == 4) {
                GameState.finishRace();
            }
        }

        if(HudPanel.countdownTime > 6000) {
            Game.clearLetters();
            HudPanel.countdownActive = false;
            HudPanel.badgeVisible = false;
        }

        // Shifts the magnitude so that negative values round toward zero. The sine of time << 13 /
        // 180 is scaled by 4 and shifted down 13 bits into a small bounce offset.
        int angle = HudPanel.countdownTime < 0 ? -(-HudPanel.countdownTime << 13) : HudPanel.countdownTime << 13;
        angle = ArrayUtil.sin(angle / 180);
        angle <<= 2;
        badgeBounce = angle < 0 ? -(-angle >> 13) : angle >> 13;
    }

    /**
     * Builds the place text and resets the result sequence: place 2 gives "2" followed by string
     * 59, and places beyond 3 use string 61.
     */
    public static void prepareRank() {
        resultTime = 0;
        resultShown = 0;
        resultFlown = 0;
        resultActive = true;
        HudPanel.placeText = Integer.toString(GameState.place[0]);
        if(GameState.place[0] == 1) {
            HudPanel.placeText = new StringBuffer().append(HudPanel.placeText).append(StringTable.get(58)).toString();
        } else if(GameState.place[0] == 2) {
            HudPanel.placeText = new StringBuffer().append(HudPanel.placeText).append(StringTable.get(59)).toString();
        } else if(GameState.place[0] == 3) {
            HudPanel.placeText = new StringBuffer().append(HudPanel.placeText).append(StringTable.get(60)).toString();
        } else {
            HudPanel.placeText = new StringBuffer().append(HudPanel.placeText).append(StringTable.get(61)).toString();
        }

    }

    public static void stopResult() {
        Game.clearLetters();
        resultActive = false;
    }

    /**
     * The first call spawns the title (string 57) and, one line below, the place text. After 5000
     * the letters are sent off screen, and after 6000 they are cleared and the result ends.
     */
    public static void updateResult() {
        int phase = 0;
        if(resultTime > 5000) {
            phase = 1;
        }

        if(1 > resultShown) {
            String title = StringTable.get(57);
            int font = HudPanel.resolveFont(5);
            int textWidth = GameScreen.stringWidth(font, title);
            int x = -(textWidth >> 1);
            int y = (GameScreen.height >> 1) - GameScreen.fonts[font].getHeight();
            int index = 0;
            while(index < title.length()) {
                HudPanel.resultLetters[0][index] = Game.spawnLetter(title.charAt(index), x, y, x + (GameScreen.width >> 1), y, 1638);
                x += GameScreen.fonts[font].charWidth(title.charAt(index));
                ++index;
            }

            int placeX = -(GameScreen.stringWidth(font, HudPanel.placeText) >> 1);
            y += GameScreen.fonts[font].getHeight();
            int length = HudPanel.placeText.length();
            index = 0;
            while(index < length) {
                char letter = HudPanel.placeText.charAt(index);
                // Place letters are stored after the title letters in the same row.
                HudPanel.resultLetters[0][(index + title.length())] = Game.spawnLetter(letter, placeX, y, placeX + (GameScreen.width >> 1), y, 1638);
                placeX += GameScreen.fonts[font].charWidth(letter);
                ++index;
            }

            index = length;
            while(index + title.length() < 15) {
                HudPanel.resultLetters[0][(index + title.length())] = 0;
                ++index;
            }

            // Marks the text as spawned so that later calls do not spawn it again.
            resultShown = 1;
        }

        if(phase > resultFlown) {
            int index = 0;
            while(index < 15) {
                int letter;
                if((letter = HudPanel.resultLetters[0][index]) > 0) {
                    Registry.effectTable[letter].target[0] = 5 * (GameScreen.width >> 2);
                }

                ++index;
            }

            resultFlown = phase;
        }

        if(resultTime > 6000) {
            Game.clearLetters();
            resultActive = false;
        }

    }

    public static void startFlash(int index) {
        HudPanel.flashing[index] = true;
        HudPanel.flashTime[index] = 0;
    }

    public static void stopFlash(int index) {
        HudPanel.flashing[index] = false;
        HudPanel.flashVisible[index] = true;
    }

    public static void updateFlash() {
        int index = 0;
        while(index < HudPanel.flashing.length) {
            if(HudPanel.flashing[index]) {
                // Hidden for the first 200 of every 400 units, then shown. After 151 calls
                // flashTime reaches 3020 and stopFlash leaves it visible.
                HudPanel.flashVisible[index] = HudPanel.flashTime[index] % 400 >= 200;
                HudPanel.flashTime[index] += 20;
                if(HudPanel.flashTime[index] > 3000) {
                    HudPanel.stopFlash(index);
                }
            }

            ++index;
        }

    }

    /**
     * Gives each of the six entries its own period of start + 450, where start = 1600 + 100 *
     * index. Entry 0 has period 2050: phase 1700 gives 1, 1800 gives 2 and 1960 gives 1.
     */
    public static void updateBlink() {
        int index = 0;
        while(index < 6) {
            int phase;
            int start = 1600 + index * 100;
            if((phase = Game.clock % (start + 300 + 150)) < start) {
                HudPanel.blinkFrames[index] = 0;
            } else if(phase >= start + 150 && phase < start + 150 + 150) {
                HudPanel.blinkFrames[index] = 2;
            } else {
                HudPanel.blinkFrames[index] = 1;
            }

            ++index;
        }

    }

    /**
     * Over an 800-unit cycle the frame is 0 for 0..199, 1 for 200..399 and 600..799, and 2 for
     * 400..599.
     */
    public static void updateIndicator() {
        int phase = Game.clock % 800;
        if(phase < 200) {
            HudPanel.boostFrame = 0;
        } else if(phase >= 400 && phase < 600) {
            HudPanel.boostFrame = 2;
        } else {
            HudPanel.boostFrame = 1;
        }

    }

    /**
     * Projects the effect's position into a screen offset, so a position[0] of 8192 gives 24
     * pixels. The badge is then centred and lifted, and badgeBounce moves it.
     */
    public static void drawBadge(int x, int y, Effect effect) {
        if(HudPanel.badgeVisible) {
            int[] position = effect.position;
            HudPanel.rect[0] = position[0] * 24 >> 13;
            HudPanel.rect[1] = position[1] * 12 - position[2] * 21 >> 13;
            x += HudPanel.rect[0];
            y += HudPanel.rect[1];
            x -= GameScreen.image(116).getWidth() >> 1;
            y -= GameScreen.image(116).getWidth() + 26 - HudPanel.badgeBounce;
            GameScreen.graphics.drawImage(GameScreen.image(116), x, y, 0);
        }

    }

    public static void drawRing(int[] bounds, int mask, int[] marks) {
        // Uses no spacing and image 117 as the base of the ring images.
        HudPanel.drawRing(bounds, mask, 0, 117, marks);
    }

    /**
     * Draws the lines in font 2 with the given colour, each aligned within bounds[2]. It stops at
     * the first null line or once y reaches the screen bottom.
     */
    public static void drawTextLines(int kind, Object[] lines, int[] bounds, int spacing, int color, int align) {
        String line;
        int lineHeight = ArrayUtil.lineHeight(lines);
        int y = bounds[1];
        int index = 0;
        while((line = ArrayUtil.lineAt(lines, index)) != null) {
            if(y >= GameScreen.height) {
                return;
            }

            int x = bounds[0] + ArrayUtil.alignX(line, 2, bounds[2], align);
            GameScreen.graphics.setColor(color);
            GameScreen.drawString(2, line, x, y);
            y += lineHeight;
            ++index;
        }

    }

    /**
     * Font 5 stays 5 only when the language is "en"; otherwise it, and font 6, become font 1.
     */
    public static int resolveFont(int font) {
        if(font == 5) {
            if(!SystemUtil.language().equals("en")) {
                font = 6;
            }
        }

        if(font == 6) {
            font = 1;
        }

        return font;
    }

    /**
     * Returns a shared buffer that the next call overwrites: count 1 fills the singular label and
     * any other count fills the two-character plural slot.
     */
    public static char[] labelChars(int count) {
        if(count == 1) {
            ArrayUtil.formatNumber(HudPanel.singleLabelChars, HudPanel.singleLabel, '_', count, ' ');
            return HudPanel.singleLabelChars;
        }

        ArrayUtil.formatNumber(HudPanel.pluralLabelChars, HudPanel.pluralLabel, '_', count, ' ');
        return HudPanel.pluralLabelChars;
    }

    public static void drawBarVariant(int[] bounds, boolean active) {
        // Picks the three-image bar set starting at 1430 when active, or at 1433 otherwise.
        HudPanel.drawBar(bounds, active ? 1430 : 1433);
    }
}
