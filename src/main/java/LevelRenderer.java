/**
 * Builds per-level lookup grids from MapGrid's packed cell layers and uses them to draw the map
 * and its items. loadLevel must run first: it fills groundSprites, itemVariants and edgeMarks, and
 * it sizes the per-column item queues. drawTile and drawMarker read those grids to draw one cell
 * at a time. addItems pushes each of a cell's items into the queue for its column and then calls
 * removeExpired, which draws and drops queued items whose stored y is below a threshold. All
 * methods share the single scratch array for neighbour coordinates and queue records.
 */
public final class LevelRenderer {
	/**
	 * Unit vectors for rotations 0 to 3, used by rotatePoint. Rotation 1 is (0, 1), so an offset
	 * (dx, dy) becomes (-dy, dx); for example, (1, 0) lands on the cell below.
	 */
	private final static int[][] DIRECTIONS = { 
        {1, 0}, {0, 1}, {-1, 0}, {0, -1} 
    };

    /**
     * Pixel offset of an item inside its cell, indexed by the ramp flag plus 2 for layer 1. For
     * example, a ramp cell's layer 1 item uses index 3, which is (8, 8).
     */
    private final static int[][] CELL_OFFSETS = {
        {8, 4}, {16, 4}, {16, 8}, {8, 8}
    };

    /**
     * Indexed [row][col]. 0 means no sprite; any other value is (terrain << 4) + variant + 1,
     * written by setGround.
     */
    private static byte[][] groundSprites;
    private static byte[][] edgeMarks;
    /**
     * Two entries per cell, at column (x << 1) + layer, each holding the random variant picked for
     * that layer's item.
     */
    private static byte[][] itemVariants;
    /**
     * Shared output of rotatePoint and the item queues; every checkSide or checkFlat call
     * overwrites it, so read it right after the call that filled it.
     */
    private static final int[] scratch = new int[4];
    /**
     * Number of item queues; a cell's column picks its queue modulo this count.
     */
    private static int cacheSlots;
    private static int[][] slotLists;
    /**
     * Number of successful enqueues minus dequeues, reset by clearItems and by queue reallocation.
     */
    static int itemCount;
    private static int level;
    private static int[] levelSprites;

    /**
     * Fills all three grids for the level. Ground sprites come first, then item variants, then two
     * passes of edge matching that may overwrite ground sprites. Last, it makes sure there are
     * enough item queues.
     */
    public static void loadLevel(int levelIndex) {
        level = levelIndex;
        levelSprites = LevelTables.spriteTable[levelIndex];
        groundSprites = new byte[MapGrid.rows][MapGrid.cols];

        for (int y = 0; y < MapGrid.rows; y++) {
            for (int x = 0; x < MapGrid.cols; x++) {
                int ground = MapGrid.groundAt(x, y);
                // A negative ground value leaves the cell at 0, so drawTile draws it from its
                // layers.
                if (ground >= 0) {
                    setGround(x, y, ground);
                }
            }
        }

        itemVariants = new byte[MapGrid.rows][MapGrid.cols << 1];

        for (int y = 0; y < MapGrid.rows; y++) {
            for (int x = 0; x < MapGrid.cols; x++) {
                for (int s = 0; s < 2; s++) {
                    int item = itemAt(x, y, s);
                    if (item > 0) {
                        // itemTable holds five fields per item kind, and item codes start at 1.
                        // Field 1 is the bound for the random variant.
                        int code = LevelTables.itemTable[level][(item - 1) * 5 + 1];
                        itemVariants[y][(x << 1) + s] = (byte) SystemUtil.randomInt(code);
                    }
                }
            }
        }

        // 0 means unclaimed, and checkFlat only matches unclaimed cells. 1 claims a cell but draws
        // nothing. 2 and up is an image offset plus 2.
        edgeMarks = new byte[MapGrid.rows][MapGrid.cols];

        // Pass 0 also requires the outer neighbour checks, and pass 1 drops them. A cell claimed
        // in pass 0 fails its own checkFlat in pass 1, so later looser matches cannot overwrite
        // it.
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < MapGrid.rows; y++) {
                for (int x = 0; x < MapGrid.cols; x++) {
                    // Only cells whose layer 0 and layer 2 neighbours share this height value become
                    // edge candidates.
                    int height = heightAt(x, y, 0);
                    if (!checkFlat(x, y, 0, 0, 0, 0, 0, height)) continue;
                    if (!checkFlat(x, y, 0, 0, 0, 2, 0, height)) continue;
                    // checkSide returns true when solidity differs from (expect == 1), so expect 1
                    // tests for a non-solid side and expect 0 for a solid one. This branch handles
                    // cells whose sides 0 and 2 are both non-solid.
                    if (checkSide(x, y, 0, 0, 0, 0, 0, 1) && checkSide(x, y, 0, 0, 0, 2, 0, 1)) {
                        // Only the first rotation whose neighbours all pass is stored, as r + 2,
                        // which gives marks 2 to 5.
                        for (int r = 0; r < 4; r++) {
                            if (!checkSide(x, y, r, 0, -1, 2, 0, 0)) continue;
                            if (!checkSide(x, y, r, -1, 0, 1, 0, 0)) continue;
                            if (!checkFlat(x, y, r, -1, 0, 1, 0, height)) continue;
                            if (!checkFlat(x, y, r, 0, -1, 2, 0, height)) continue;
                            if (pass != 1) {
                                if (!checkSide(x, y, r, 1, -1, 2, 0, 0)) continue;
                                if (!checkSide(x, y, r, 1, 0, 0, 0, 1)) continue;
                                if (!checkSide(x, y, r, -1, 1, 1, 0, 0)) continue;
                                if (!checkSide(x, y, r, 0, 1, 3, 0, 1)) continue;
                            }
                            edgeMarks[y][x] = (byte) (r + 2);
                            break;
                        }
                    } else {
                        // Taken only when exactly one of sides 0 and 2 is solid.
                        if (checkSide(x, y, 0, 0, 0, 0, 0, 0) ^ checkSide(x, y, 0, 0, 0, 2, 0, 0)) {
                            int flip = isRamp(x, y);

                            for (int h = 0; h < 2; h++) {
                                for (int f = 0; f < 2; f++) {
                                    int side = (checkSide(x, y, 0, 0, 0, 0, 0, 0) ? 0 : 1) ^ h;
                                    // side selects a half and flip adds the ramp bit, so dir stays
                                    // within 0 to 3.
                                    int dir = (side << 1) + flip;
                                    if (!checkFlat(x, y, dir, 1, 0, 0, f, height)) continue;
                                    if (!checkFlat(x, y, dir, 1, 0, 2, f, height)) continue;
                                    if (!checkSide(x, y, dir, 1, 0, 0, f, h ^ 1)) continue;
                                    if (!checkSide(x, y, dir, 1, -1, 2, f, h)) continue;
                                    rotatePoint(scratch, x, y, dir, -1, -1, f);
                                    // The diagonal neighbour's ramp flag must equal the low bit of
                                    // dir; & binds tighter than ^ here.
                                    if ((isRamp(scratch[0], scratch[1]) ^ dir & 1) == 0
                                            && (h == 0 || checkSide(x, y, dir, 1, 0, 2, f, 0))) {
                                        if (pass == 1
                                                || checkSide(x, y, dir, -1, 1, 0, f, h) && checkSide(x, y, dir, -1, 1, 1, f, h ^ 1)
                                                && checkSide(x, y, dir, 2, -1, 2, f, h) && checkSide(x, y, dir, 2, 0, 0, f, h ^ 1)) {
                                            int terrain = terrainAt(x, y, side ^ 1 ^ h);
                                            setGround(x, y, terrain);
                                            if (h == 1) {
                                                rotatePoint(scratch, x, y, dir, 1, 0, f);
                                                setGround(scratch[0], scratch[1], terrain);
                                            }
                                            // When dir's low bit equals f, the cell and its
                                            // rotated (1, 0) neighbour get paired marks. For
                                            // example, dir 0, f 0 and h 0 give 18 for the cell and
                                            // 19 for the cell to its right.
                                            if ((dir & 1 ^ f) == 0) {
                                                edgeMarks[y][x] = (byte) (18 + (dir << 1) + (dir >> 1 ^ f) + (h << 3));
                                                rotatePoint(scratch, x, y, dir, 1, 0, f);
                                                edgeMarks[scratch[1]][scratch[0]] = (byte) (18 + (dir << 1) + (dir >> 1 ^ 1 ^ f) + (h << 3));
                                            } else {
                                                // Otherwise one cell gets dir + 10 + 4h and the
                                                // other gets 1, which claims it without drawing. For
                                                // example, dir 1, f 0 and h 0 give 11 to the cell
                                                // below and 1 to the cell itself.
                                                rotatePoint(scratch, x, y, dir, 1 ^ dir >> 1, 0, f);
                                                edgeMarks[scratch[1]][scratch[0]] = (byte) (dir + 10 + (h << 2));
                                                rotatePoint(scratch, x, y, dir, dir >> 1, 0, f);
                                                edgeMarks[scratch[1]][scratch[0]] = 1;
                                            }
                                            // This break leaves only the f loop, so the next h
                                            // value is still tried.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // One queue per 24 pixels of screen height plus two. For example, a height of 240 gives
        // 239 / 24 + 2 = 11.
        cacheSlots = (GameScreen.height - 1) / 24 + 2;
        // Existing queues are kept when they are numerous enough. itemCount is reset only when
        // they are reallocated.
        if (slotLists == null || slotLists.length < cacheSlots) {
            slotLists = new int[cacheSlots][];
            for (int i = 0; i < cacheSlots; i++) {
                slotLists[i] = ArrayUtil.newQueue(4);
            }
            itemCount = 0;
        }
    }

    // Ramp flag of a cell, 0 outside the grid
    private static int isRamp(int col, int row) {
        // Only bit 0 of the ramps entry is used.
        return col >= 0 && row >= 0 && col < MapGrid.cols && row < MapGrid.rows
                ? MapGrid.ramps[row * MapGrid.cols + col] & 1 : 0;
    }

    // 4-bit per-layer values packed into the grid arrays
    private static int itemAt(int col, int row, int layer) {
        // layerShifts selects which 4-bit field of the packed cell value belongs to the layer.
        return MapGrid.items[row * MapGrid.cols + col] >> MapGrid.layerShifts[layer] & 0xF;
    }

    private static int heightAt(int col, int row, int layer) {
        return MapGrid.heights[row * MapGrid.cols + col] >> MapGrid.layerShifts[layer] & 0xF;
    }

    private static int shapeAt(int col, int row, int layer) {
        return MapGrid.shapes[row * MapGrid.cols + col] >> MapGrid.layerShifts[layer] & 0xF;
    }

    private static int terrainAt(int col, int row, int layer) {
        return MapGrid.terrains[row * MapGrid.cols + col] >> MapGrid.layerShifts[layer] & 0xF;
    }

    private static boolean checkSide(int col, int row, int rot, int dx, int dy, int side, int flip,
            int expect) {
        rotatePoint(scratch, col, row, rot, dx, dy, flip);
        // The layer index is dir >> 1, XORed with dir's low bit on non-ramp cells. Non-ramp dirs
        // 0, 1, 2 and 3 map to layers 0, 1, 1 and 0; ramp dirs map to 0, 0, 1 and 1.
        int dir = side + rot & 3;
        int half = dir >> 1;
        return MapGrid.isSolid(MapGrid.terrainAt(scratch[0], scratch[1], half ^ (isRamp(scratch[0], scratch[1]) ^ 1) & dir)) ^ expect == 1;
    }

    private static boolean checkFlat(int col, int row, int rot, int dx, int dy, int side, int flip,
            int height) {
        rotatePoint(scratch, col, row, rot, dx, dy, flip);
        // Cells outside the grid, or already holding any edge mark, fail the test.
        if (scratch[0] >= 0 && scratch[1] >= 0 && scratch[0] < MapGrid.cols && scratch[1] < MapGrid.rows && edgeMarks[scratch[1]][scratch[0]] == 0) {
            int dir = (side + rot) & 3;
            int half = dir >> 1;
            int shift = half
                    ^ ((isRamp(scratch[0], scratch[1]) ^ 1) & dir);

            // A match needs shape 0 on the chosen layer and the same height value as the candidate
            // cell.
            return shapeAt(
                    scratch[0], scratch[1], shift
                    ) == 0
                    && heightAt(scratch[0], scratch[1], shift) == height;
        } else {
            return false;
        }
    }

    private static void setGround(int col, int row, int terrain) {
        // The +1 keeps 0 free to mean "no ground sprite" in drawTile. For terrain 2 and variant 3,
        // the stored value is 36, which decodes as (35 >> 4) = 2 and (35 & 15) = 3.
        int sprite = (terrain << 4) + 1;
        int weights;
        // A zero weight set leaves the variant at 0.
        if ((weights = LevelTables.getSprite(level, terrain, 3)) != 0) {
            int pick = SystemUtil.randomInt(ArrayUtil.weightSum(weights));

            int variant = -1;
            // Stops at the first variant where the running total of weights goes past pick.
            while (pick >= 0) {
                // For weights 2 and 1, a pick of 1 stops at variant 0 (1 - 2 < 0). A pick of 2
                // goes on to variant 1 (2 - 2 = 0, then 0 - 1 < 0).
                pick -= ArrayUtil.weightAt(weights, ++variant);
            }
            sprite += variant;
        }
        // Decoding in drawTile takes the low nibble as the variant, so only variants 0 to 15
        // round-trip.
        groundSprites[row][col] = (byte) sprite;
    }

    private static void rotatePoint(int[] out, int x, int y, int rot, int dx, int dy, int flip) {
        // Swapping the offsets mirrors them across the diagonal before rotation.
        if (flip == 1) {
            int tmp = dx;
            dx = dy;
            dy = tmp;
        }
        int[] d = DIRECTIONS[rot];
        out[0] = x + d[0] * dx - d[1] * dy;
        out[1] = y + d[0] * dy + d[1] * dx;
    }

    public static void drawTile(int xOff, int yOff, int col, int row) {
        int ground;
        // Zero means no ground sprite, so both layers are drawn from their packed values.
        if ((ground = groundSprites[row][col] & 0xFF) == 0) {
			// Cells are 24 pixels wide and 12 tall. y is the cell's bottom edge, and each height
			// step lifts the image 6 pixels.
			int x = col * 24;
			int y = row * 12 + 12;
			int flip = isRamp(col, row);

			// Runs exactly twice, for layer 0 and then layer 1. Adding 2 to flip moves layer 1 to
			// the next pair of images in each group of four.
			for (int layer = 0; ; ++layer) {
				int shape = shapeAt(col, row, layer);
				int terrain = terrainAt(col, row, layer);
				int height = heightAt(col, row, layer) * 6;

                // levelSprites holds four entries per terrain: the base image at 0, the
                // vertical-line image at 1, and the marker image at 2.
                int spriteBase = levelSprites[terrain << 2];
				int img = spriteBase + flip + (shape << 2);
				ArrayUtil.drawImage(img, x, y - GameScreen.image(img).getHeight() - height);
				int gap;
				// Layer 0 compares against layer 1's height; layer 1 compares against layer 0 of
				// the row below, minus one step. For example, heights 3 and 1 leave a gap of 18 -
				// 6 = 12 pixels, filled with a vertical line.
				if ((gap = height - (heightAt(col, row + layer, 1 - layer) - layer) * 6) > 0) {
					// Layer 0 uses line image 0 or 1 by ramp flag, and layer 1 always uses image
					// 2.
					ArrayUtil.drawVLine(levelSprites[(terrain << 2) + 1] + (flip < 2 ? flip : 2), x, y - height, gap);
				}

				if (layer == 1) {
					break;
				}
				flip += 2;
			}
		} else {
			int x = col * 24;
			int y = row * 12 + 12;
			int height = heightAt(col, row, 0) * 6;

            // This decodes the value packed by setGround: terrain in the high nibble, variant in the
            // low.
            int img = LevelTables.getSprite(level, ground - 1 >> 4, 2) + (ground - 1 & 0xF);
			ArrayUtil.drawImage(img, x, y - GameScreen.image(img).getHeight() - height);

			int gap;
			// Only the row below is compared here, and the line image is always entry 2 of the
			// layer-0 terrain.
			if ((gap = height - (heightAt(col, row + 1, 0) - 1) * 6) > 0) {
				ArrayUtil.drawVLine(levelSprites[(terrainAt(col, row, 0) << 2) + 1] + 2, x, y - height, gap);
			}
		}

		int x = col * 24;
		int y = row * 12 + 12;
		int mark;
		// Drawn last, so the edge image sits on top of the ground, lifted by layer 0's height.
		if ((mark = edgeMarks[row][col] & 0xFF) > 1) {
			int height = heightAt(col, row, 0) * 6;
            int img = LevelTables.getLevelValue(level, 2) + mark - 2;
			ArrayUtil.drawImage(img, x, y - GameScreen.image(img).getHeight() - height);
		}
	
    }

    public static void drawMarker(int xOff, int yOff, int col, int row) {
        int x = col * 24;
        int y = row * 12 + 12;
        // Drawn with no height offset, from entry 2 of the markerLevel group.
        int img = levelSprites[(MapGrid.markerLevel << 2) + 2];
        ArrayUtil.drawImage(img, x, y - GameScreen.image(img).getHeight());
    }

    /**
     * Cells outside the grid are ignored. Each of the two layers can add one queued record.
     */
    public static void addItems(int xOff, int yOff, int col, int row, boolean skip) {
        if (col >= 0 && row >= 0 && col < MapGrid.cols && row < MapGrid.rows) {
            int base = isRamp(col, row);

            int x = xOff + col * 24;
            int y = yOff + row * 12 + 12;
            // The double modulo keeps the slot non-negative even for a negative column.
            int slot = ((col % cacheSlots) + cacheSlots) % cacheSlots;

            for (int s = 0; s < 2; s++) {
                int item = itemAt(col, row, s);
                if (item > 0) {
                    // Item code 15 is never queued.
                    if (item == 15) {
                        continue;
                    }
                    // With skip set, item kinds whose field 3 is below 1 are left out.
                    if (skip && LevelTables.itemTable[level][(item - 1) * 5 + 3] < 1) {
                        continue;
                    }

                    int height = heightAt(col, row, s) * 6;
                    int icon = LevelTables.itemTable[level][(item - 1) * 5] + itemVariants[row][(col << 1) + s];
                    // Centres the icon horizontally on the cell offset; field 2 then lowers it by
                    // 6 pixels per unit.
                    int px = x + CELL_OFFSETS[base][0] - (GameScreen.image(icon).getWidth() >> 1);
                    int py = y + CELL_OFFSETS[base][1] - 12 - height;
                    py += LevelTables.itemTable[level][(item - 1) * 5 + 2] * 6;
                    // Record layout is y, x, item, icon. removeExpired orders by the first field
                    // and draws from the others.
                    scratch[0] = py;
                    scratch[1] = px;
                    scratch[2] = item;
                    scratch[3] = icon;
                    // itemCount rises only when enqueue reports success.
                    if (ArrayUtil.enqueue(slotLists[slot], scratch)) {
                        itemCount++;
                    }
                }
                base += 2;
            }

            // Flushes this column's queue right after adding, against the cell's bottom y.
            removeExpired(y, col);
        }
    }

    /**
     * Draws and removes queued items from the head of the column's queue while the head's y is
     * below threshold. It checks only the head, so a later smaller y waits behind a larger one.
     */
    public static void removeExpired(int threshold, int col) {
        int slot = ((col % cacheSlots) + cacheSlots) % cacheSlots;

        while (true) {
            // Reads the head record's first field, using header fields 0, 1 and 2. An empty queue
            // yields Integer.MAX_VALUE, which ends the loop.
            int next = slotLists[slot][0] != slotLists[slot][1] ? slotLists[slot][4 + slotLists[slot][0] * slotLists[slot][2]] : Integer.MAX_VALUE;
            if (next >= threshold) {
                return;
            }
            ArrayUtil.dequeue(slotLists[slot], scratch);
            itemCount--;
            // The stored y is the icon's bottom, so the image is raised by its own height.
            ArrayUtil.drawImage(scratch[3], scratch[1], scratch[0] - GameScreen.image(scratch[3]).getHeight());
        }
    }

    /**
     * Empties every queue without drawing anything.
     */
    public static void clearItems() {
        for (int i = 0; i < cacheSlots; i++) {
            ArrayUtil.clearQueue(slotLists[i]);
        }

        itemCount = 0;
    }

}
