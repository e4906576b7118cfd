/*
 * Renders the playfield, the HUD panels and the message boxes, and runs the per-frame game logic
 * chosen by GameView.state. World positions are fixed-point with 8192 units per 16-pixel tile, so
 * x * 16 >> 13 turns a world value into pixels. drawWorld clamps the camera and stores cx, cy,
 * startTileX/Y and tileStartX/Y, and every later draw call in the same frame reads those fields.
 * paint draws each state through drawWorld, drawPlacement or drawCursor, drawInfoPanel and
 * drawMessage; update advances the simulation, starts messages and commits placements; enterState
 * sets up each new state, including wave spawning. pushMessage adds wrapped text to messageStack,
 * saves the current state and switches to state 8, where drawMessage shows the stack's first
 * entry, or its last entry while paused.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the fields act as state carried from frame to frame and shared with
 * GameView and HG.
 */
public class WorldRenderer {
    /**
     * Visible area in world units. initCamera sets it to screen pixels times 512 (8192 / 16), so a
     * 240-pixel-wide screen gives 122880, which is fifteen tiles.
     */
    static int viewWidth = 0;
    static int viewHeight = 0;
    /**
     * World point the camera tries to centre on. updateCamera moves it halfway toward the cursor
     * on each frame while following, and drawWorld derives cx and cy from it.
     */
    static int targetCx = 0;
    static int targetCy = 0;
    /**
     * Screen pixel position of the first visible tile column and row. The value is zero or
     * negative; drawWorld writes it, and every tile-aligned sprite is placed from it.
     */
    static int tileStartX = 0;
    static int tileStartY = 0;
    /**
     * Index of the first visible tile column and row, equal to cx >> 13 and cy >> 13 after
     * drawWorld runs.
     */
    static int startTileX = 0;
    static int startTileY = 0;
    /**
     * Top-left corner of the view in world units, after clamping and rounding down to an even
     * value. It is subtracted from every world position before the conversion to pixels.
     */
    static int cx = 0;
    static int cy = 0;
    /**
     * World size in units. initCamera sets 524288, which is 64 tiles of 8192 units and matches the
     * 64-tile bounds used by the tile loops.
     */
    static int worldMaxX = 0;
    static int worldMaxY = 0;
    /**
     * Index of the loaded graphics set. It stays -1 until handleEvent picks one, so the first
     * event 15 always differs from it and triggers a load.
     */
    static int graphicsSet = -1;
    /**
     * Written by drawPlacement every time it draws the preview. It is true when any checked
     * footprint or ring tile is reserved or not buildable.
     */
    static boolean placementBlocked = false;
    /**
     * Also written by drawPlacement. It is true when no occupied building centre lies within five
     * tiles of the cursor tile on both axes; the preview then marks every checked tile.
     */
    static boolean farFromBuildings = false;
    /**
     * Squared distance at which camera following starts. It is zero until updateCamera first runs,
     * which sets it to 20480 squared, 419430400.
     */
    static int followThreshold = 0;
    /**
     * Stays true after the cursor has moved far enough, so the camera keeps catching up until the
     * gap is small, and not only while the gap is beyond the threshold.
     */
    static boolean cameraFollowing = false;
    /**
     * Unit slot indices ordered by y position. sortUnits creates the array on first use and keeps
     * it across frames, so the order left from the previous frame is the starting point of each
     * sort.
     */
    static int[] drawOrder = null;
    /**
     * Per-unit flags. drawUnits resets them before each unit, unitSprite and drawUnits may change
     * them, and finishUnitFrame reads them to decide whether to advance the animation and whether
     * to zero its frame.
     */
    static boolean animateUnit = true;
    static boolean resetFrame = false;
    /**
     * Off-screen minimap, 16 by 16 pixels, one pixel per 4 by 4 block of the 64 by 64 tile map.
     * initPanels creates it, and drawMinimap paints it while mapDrawn is false.
     */
    static Image mapImg = null;
    static Graphics mapG = null;
    static boolean mapDrawn = false;
    /**
     * Turns on the blinking side markers on the minimap. update sets it when a wave message is
     * shown, and enterState clears it when the wave count advances.
     */
    static boolean showSpawnMarkers = false;
    static int mapStartX = 0;
    static int mapYPos = 0;
    /**
     * Stack of wrapped message line arrays. pushMessage and showStats append entries; closeStats
     * removes the last one.
     */
    static Vector messageStack = new Vector(1, 1);
    /**
     * Message box geometry, written each time drawMessage or pushMessage runs.
     */
    static int menuStartY = 0;
    static int menuHeight = 0;
    static int menuWidth = 0;
    /**
     * Menu visibility and game state that pushMessage saves before it forces state 8, so the code
     * that closes the message can return to them.
     */
    static boolean savedMenuOpen = false;
    static int savedState = 0;
    /**
     * Soft-key codes recorded for the current message. A value of 33 also sets the matching HG
     * pending key to -1.
     */
    static int messageLeftKey = -1;
    static int messageRightKey = -1;
    /**
     * Counts the scripted messages shown in survival mode before the first wave. update picks the
     * text from it and increments it after each message.
     */
    static int tutorialStep = 0;
    /**
     * Time in milliseconds after which drawMessage offers key 141. pushMessage sets it 250 ms
     * ahead of the moment the message opens.
     */
    static long messageReadyTime = 0L;
    /**
     * Category of the current message, taken from the upper 16 bits of its text id; for example
     * 131081 >> 16 = 2.
     */
    public static int messageCategory = 0;
    /**
     * Category and scroll position saved by showStats and restored by closeStats; the values -1
     * and 0 mean nothing is saved.
     */
    public static int savedCategory = -1;
    public static short savedScroll = 0;
    /**
     * Scratch result of positionOf, holding x, y and altitude. Each call overwrites it.
     */
    static int[] coords;

    static {
        coords = new int[3];
    }

    /**
     * Called by enterState on entering state 5. It gives eight text areas the same setScroll(-2,
     * 0) call before play goes on.
     */
    public static void resetInfoAreas() {
        GameView.setScroll(13, -2, 0);
        GameView.setScroll(10, -2, 0);
        GameView.setScroll(11, -2, 0);
        GameView.setScroll(12, -2, 0);
        GameView.setScroll(14, -2, 0);
        GameView.setScroll(15, -2, 0);
        GameView.setScroll(16, -2, 0);
        GameView.setScroll(7, -2, 0);
    }

    /**
     * Pushes a stats box onto messageStack without changing state. It saves messageCategory and
     * scroll slot 29 first so that closeStats can restore them; the two calls must pair, because
     * closeStats pops whatever entry is last.
     */
    public static void showStats() {
        savedCategory = messageCategory;
        savedScroll = GameView.scrollPositions[29];
        messageCategory = -1;
        // The wrap width matches pushMessage: the screen width less the width of the frame tile of
        // sprite 81, plus 2, less 10 pixels.
        int wrapWidth = GameView.screenWidth - GameView.spriteInfo[81][3] + 2 - 10;
        String text;
        if (GameView.survivalMode) {
            text = new StringBuffer().append("").append(HG.getString(131)).append(" ").append(GameView.wave + 1).append("\n")
                    .append(HG.getString(146)).append(" ").append(GameView.killCount).append("\n").append(HG.getString(144)).append(" ")
                    .append(GameView.score).append("\n").toString();
        } else {
            // Play time is in milliseconds, so 125000 gives 2 minutes and 5 seconds.
            int minutes = (int) (GameView.playTime / 1000L / 60L);
            int seconds = (int) (GameView.playTime / 1000L % 60L);
            String timeLine;
            // With at least one minute the line reads m:ss, with seconds below 10 padded by a
            // zero, so 125000 ms shows 2:05. Otherwise only the seconds are printed, followed by a
            // different unit string.
            if (minutes > 0) {
                String prefix = new StringBuffer().append("").append(HG.getString(159)).append(" ").append(minutes).append(":")
                        .toString();
                if (seconds < 10) {
                    prefix = new StringBuffer().append(prefix).append("0").toString();
                }
                timeLine = new StringBuffer().append(prefix).append(seconds).append(" ").append(HG.getString(131080)).append("\n").toString();
            } else {
                timeLine = new StringBuffer().append("").append(HG.getString(159)).append(" ").append(seconds).append(" ")
                        .append(HG.getString(131090)).append("\n").toString();
            }
            text = new StringBuffer().append(timeLine).append(HG.getString(146)).append(" ").append(GameView.score).append("\n").toString();
        }
        // Every variant ends with the current rank and a best-rank string, chosen by adding
        // GameView.bestRank to string id 194.
        String[] lines = HG.wrapText(new StringBuffer().append(text).append(HG.getString(167)).append(" ").append(GameView.getRank()).append("\n")
                .append(HG.getString(193)).append(" ").append(HG.getString(194 + GameView.bestRank)).toString(), GameView.fonts[2], wrapWidth, 0);
        messageStack.addElement(lines);
        // Same scroll reset and visibility call as pushMessage makes for text area 9, which
        // drawMessage lays out.
        GameView.setScroll(9, 0, -8);
        GameView.setAreaVisible(9, true);
    }

    /**
     * Undoes showStats. It restores the category and scroll slot 29, clears the saved values and
     * pops the last message entry; an empty or null stack is left as it is.
     */
    public static void closeStats() {
        messageCategory = savedCategory;
        GameView.scrollPositions[29] = savedScroll;
        savedCategory = -1;
        savedScroll = 0;
        if (messageStack != null && messageStack.size() > 0) {
            messageStack.removeElementAt(messageStack.size() - 1);
        }
    }

    /**
     * Sets the view size in world units and the world bounds that drawWorld clamps against.
     * introOffsetY starts at half the screen height, and update and paint wait for it to reach
     * zero before they show wave messages and the cursor.
     */
    public static void initCamera() {
        viewWidth = GameView.screenWidth * 8192 / 16;
        viewHeight = GameView.screenHeight * 8192 / 16;
        worldMaxX = 524288;
        worldMaxY = 524288;
        GameView.introOffsetY = GameView.screenHeight / 2;
    }

    /**
     * Draws fog over the visible tile window, last in drawWorld. Nothing is drawn while
     * powers[0][8] is above zero. An unexplored tile gets the full frame 0 of sprite 43, and an
     * explored tile next to unexplored ones gets an edge frame.
     */
    public static void drawFog(Graphics scr) {
        int x = tileStartX;
        int y = tileStartY;
        // Two extra columns and rows cover partly visible tiles at both edges; a 240 by 320 screen
        // walks 17 by 22 tiles.
        int cols = GameView.screenWidth / 16 + 2;
        int rows = GameView.screenHeight / 16 + 2;
        for (int ty = startTileY; ty < startTileY + rows; ty++) {
            if (HG.inRange(ty, 0, 64)) {
                for (int tx = startTileX; tx < startTileX + cols; tx++) {
                    if (HG.inRange(tx, 0, 64) && GameView.explored[tx][ty] >= 1 && GameView.powers[0][8] <= 0) {
                        // Each flag is true when that neighbour exists and is unexplored. The
                        // bounds checks stop tiles on the map edge from reading outside the
                        // explored array.
                        boolean left = tx > 0 && GameView.explored[tx - 1][ty] <= 0;
                        boolean right = tx + 1 < GameView.explored.length && GameView.explored[tx + 1][ty] <= 0;
                        boolean top = ty > 0 && GameView.explored[tx][ty - 1] <= 0;
                        boolean bottom = ty + 1 < GameView.explored[0].length && GameView.explored[tx][ty + 1] <= 0;
                        boolean topRight = tx + 1 < GameView.explored.length && ty > 0 && GameView.explored[tx + 1][ty - 1] <= 0;
                        boolean topLeft = tx > 0 && ty > 0 && GameView.explored[tx - 1][ty - 1] <= 0;
                        boolean bottomRight = tx + 1 < GameView.explored.length && ty + 1 < GameView.explored[0].length
                                && GameView.explored[tx + 1][ty + 1] <= 0;
                        boolean bottomLeft = tx > 0 && ty + 1 < GameView.explored[0].length && GameView.explored[tx - 1][ty + 1] <= 0;
                        // The first matching pattern wins. Single sides use frames 1, 2, 4 and 7,
                        // and the four two-side corners use 12, 3, 5 and 6. The diagonal frames 8
                        // to 11 are used only when no side neighbour is unexplored. Other mixes,
                        // such as left and right together or three sides, draw no edge.
                        if (left && top && !right && !bottom) {
                            GameView.drawSprite(scr, 43, 12, x, y);
                        } else if (top && !left && !right && !bottom) {
                            GameView.drawSprite(scr, 43, 1, x, y);
                        } else if (!left && top && right && !bottom) {
                            GameView.drawSprite(scr, 43, 3, x, y);
                        } else if (left && bottom && !top && !right) {
                            GameView.drawSprite(scr, 43, 5, x, y);
                        } else if (bottom && !top && !right && !left) {
                            GameView.drawSprite(scr, 43, 7, x, y);
                        } else if (bottom && right && !top && !left) {
                            GameView.drawSprite(scr, 43, 6, x, y);
                        } else if (left && !top && !bottom && !right) {
                            GameView.drawSprite(scr, 43, 2, x, y);
                        } else if (right && !top && !bottom && !left) {
                            GameView.drawSprite(scr, 43, 4, x, y);
                        } else if (bottomRight && !top && !bottom && !left && !right) {
                            GameView.drawSprite(scr, 43, 9, x, y);
                        } else if (bottomLeft && !top && !bottom && !left && !right) {
                            GameView.drawSprite(scr, 43, 8, x, y);
                        } else if (topRight && !top && !bottom && !left && !right) {
                            GameView.drawSprite(scr, 43, 11, x, y);
                        } else if (topLeft && !top && !bottom && !left && !right) {
                            GameView.drawSprite(scr, 43, 10, x, y);
                        }
                        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    } else if (HG.inRange(tx, 0, 64) && GameView.powers[0][8] <= 0) {
                        if (ty > 0 && GameView.explored[tx][ty - 1] <= 0) {}
                        GameView.drawSprite(scr, 43, 0, x, y);
                    }
                    // x advances for every column, including columns off the map, so screen
                    // positions stay aligned with tile indices.
                    x += 16;
                }
            }
            // y likewise advances for rows off the map, and x returns to the offset of the first
            // column.
            y += 16;
            x = tileStartX;
        }
    }

    /**
     * Draws tile layers firstLayer through lastLayer, inclusive, for each visible tile. drawWorld
     * draws layers 0 and 1 first, and drawObjects draws 2 and 3 over ground objects. Only explored
     * tiles are drawn unless powers[0][8] is at least one.
     */
    public static void drawTileLayers(Graphics scr, int firstLayer, int lastLayer) {
        int x = tileStartX;
        int y = tileStartY;
        int[][] tiles = GameView.tileSets[0];
        int cols = GameView.screenWidth / 16 + 2;
        int rows = GameView.screenHeight / 16 + 2;
        for (int ty = startTileY; ty < startTileY + rows; ty++) {
            if (HG.inRange(ty, 0, 64)) {
                for (int tx = startTileX; tx < startTileX + cols; tx++) {
                    if (HG.inRange(tx, 0, 64) && (GameView.explored[tx][ty] >= 1 || GameView.powers[0][8] >= 1)) {
                        for (int layer = firstLayer; layer < lastLayer + 1; layer++) {
                            // A negative tile value means the layer is empty at this position.
                            // Otherwise the value indexes tileSets[0], whose column 1 holds the
                            // frame of sprite 0.
                            byte tile = GameView.tileAt(tx, ty, layer);
                            if (tile >= 0) {
                                GameView.drawSprite(scr, 0, tiles[tile][1], x, y);
                            }
                        }
                    }
                    x += 16;
                }
            }
            y += 16;
            x = tileStartX;
        }
    }

    /**
     * Draws everything on the map in painter's order. Units are sorted by y first. Separate row
     * sweeps then draw building underlays, then unit shadows, then low buildings and ground units
     * row by row, then tile layers 2 and 3 over them, then tall buildings and the remaining units,
     * and finally effects. The sweeps start one row above the tile window and run four rows past
     * the screen height, so objects based just outside the window are still drawn.
     */
    public static void drawObjects(Graphics scr) {
        int rows = GameView.screenHeight / 16 + 4;
        sortUnits();
        for (int row = startTileY - 1; row < startTileY + rows; row++) {
            if (HG.inRange(row, 0, 64)) {
                drawBuildingUnderlays(scr, row);
            }
        }
        for (int row = startTileY - 1; row < startTileY + rows; row++) {
            if (HG.inRange(row, 0, 64)) {
                drawUnitShadows(scr, row);
            }
        }
        for (int row = startTileY - 1; row < startTileY + rows; row++) {
            // drawBuildings checks the row range itself, and drawUnits only draws units whose tile
            // row matches, so this sweep needs no inRange guard.
            drawBuildings(scr, row, false);
            drawUnits(scr, row, false);
        }
        drawTileLayers(scr, 2, 3);
        for (int row = startTileY - 1; row < startTileY + rows; row++) {
            drawBuildings(scr, row, true);
            drawUnits(scr, row, true);
        }
        drawEffects(scr);
    }

    /**
     * For each occupied building slot whose base row equals row, draws what lies beneath it: an
     * attached effect, and, for types 6 and 13 without bit 7 of building[13], a ground sprite or
     * an elliptical shadow. It runs for every row before any building sprite is drawn, so these
     * never cover neighbouring buildings.
     */
    public static void drawBuildingUnderlays(Graphics scr, int row) {
        for (int index = 0; index < GameView.BUILDING_SLOTS; index++) {
            int[] building = GameView.buildings[index];
            // building[0] packs the tile x in its low 16 bits and the tile y in its high 16 bits.
            // baseRow receives that y and the height in tiles (building[4] >> 13), and its result
            // is compared with the row being drawn.
            if (building[5] >= 0 && GameView.baseRow((short) ((building[0] & ~0xffff) >> 16), building[4] >> 13) == row) {
                int posX = building[1];
                int posY = building[2];
                int width = building[3];
                int height = building[4];
                int[] screen = toScreen(posX, posY);
                int sx = screen[0];
                int sy = screen[1];
                int[] type = GameView.buildingType(building[5]);
                int effect = GameView.effectFor(index);
                if (effect >= 0) {
                    // Effect frames are grouped per graphics set: the set index times the frame
                    // count of sprite 92 selects the group, and the effect's own frame counter
                    // picks the frame within it.
                    int frame = GameView.spriteInfo[92][1] * graphicsSet + GameView.effects[effect][2];
                    GameView.drawSprite(scr, GameView.effects[effect][1], frame, sx, sy);
                }
                if (type[0] == 6 && (building[13] >> 7 & 1) != 1) {
                    short anim = (short) (building[21] & 0xffff);
                    // The low half of the animation's field 3 alternates the frame between 0 and
                    // 1.
                    GameView.drawSprite(scr, 24, (short) (GameView.animations[anim][3] & 0xffff) % 2, sx, sy);
                } else if (type[0] == 13 && (building[13] >> 7 & 1) != 1) {
                    scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    scr.setColor(GameView.colors[33]);
                    scr.fillArc(sx + 4, sy + 6, 8, 4, 0, 360);
                }
            }
        }
    }

    /**
     * Draws every occupied building whose base row equals row, in one of two passes: tall false
     * takes categories (type[3]) other than 2 and 13, and tall true takes only 2 and 13. It picks
     * the sprite, draws it centred horizontally and bottom-aligned on the footprint, then adds
     * overlays: blinking flags, the construction spark, a progress bar and an upgrade animation.
     * Some branches advance animations or change building[23] and flag bits of building[13], so
     * how often a building is drawn affects their timing.
     */
    public static void drawBuildings(Graphics scr, int row, boolean tall) {
        int currentRow = row;
        if (HG.inRange(currentRow, 0, 64)) {
            for (int index = 0; index < GameView.BUILDING_SLOTS; index++) {
                int[] building = GameView.buildings[index];
                if (building[5] >= 0) {
                    int[] type = GameView.buildingType(building[5]);
                    int category = type[3];
                    if ((tall ? category == 2 || category == 13 : category != 2 && category != 13)
                            && GameView.baseRow((short) ((building[0] & ~0xffff) >> 16), building[4] >> 13) == currentRow) {
                        int posX = building[1];
                        int posY = building[2];
                        int width = building[3];
                        int height = building[4];
                        int[] screen = toScreen(posX, posY);
                        int sx = screen[0];
                        int sy = screen[1];
                        // Footprint size in pixels. The width is in world units, so a two-tile
                        // building (16384 units) is 32 pixels wide.
                        int pixelWidth = width * 16 >> 13;
                        int pixelHeight = height * 16 >> 13;
                        int sprite = (short) (type[9] & 0xffff);
                        short health = (short) (building[12] & 0xffff);
                        short maxHealth = (short) ((building[12] & ~0xffff) >> 16);
                        int buildTime = building[6];
                        int repairTime = building[10];
                        // The limit is integer half of max health: with max 200, health 100 counts
                        // as damaged and 101 does not.
                        boolean damaged = health <= maxHealth * 50 / 100;
                        // A positive alternative sprite in the low half of type[10] replaces the
                        // normal one when GameView.useAltSprite agrees for this slot.
                        if ((short) (type[10] & 0xffff) > 0 && GameView.useAltSprite(index)) {
                            sprite = type[10];
                        }
                        int spriteHeight = GameView.spriteInfo[sprite][4];
                        int spriteWidth = GameView.spriteInfo[sprite][3];
                        // Centres the sprite horizontally and aligns its bottom with the
                        // footprint's bottom edge. The right shift also halves a negative
                        // difference when the sprite is wider than the footprint.
                        int drawX = sx + (pixelWidth - spriteWidth >> 1);
                        int drawY = sy + (pixelHeight - spriteHeight);
                        if (GameView.buildingAt((short) (building[0] & 0xffff), (short) ((building[0] & ~0xffff) >> 16)) >= 0 && type[1] > 0) {}
                        boolean underConstruction = false;
                        // A non-negative build timer means construction is in progress. The sprite
                        // becomes 33 for types whose footprint is one tile wide and 32 otherwise,
                        // and the position is recomputed for that size.
                        if (buildTime >= 0) {
                            if ((short) (type[11] & 0xffff) == 1) {
                                sprite = 33;
                            } else {
                                sprite = 32;
                            }
                            spriteHeight = GameView.spriteInfo[sprite][4];
                            spriteWidth = GameView.spriteInfo[sprite][3];
                            drawX = sx + (pixelWidth - spriteWidth >> 1);
                            drawY = sy + (pixelHeight - spriteHeight);
                            underConstruction = true;
                        }
                        // The building's main animation slot is the low half of building[21]. A
                        // slot outside the animations array leaves frame and direction at 0.
                        short anim = (short) (building[21] & 0xffff);
                        short frame = 0;
                        short direction = 0;
                        if (anim >= 0 && anim < GameView.animations.length) {
                            frame = (short) (GameView.animations[anim][1] & 0xffff);
                            direction = (short) ((GameView.animations[anim][1] & ~0xffff) >> 16);
                        }
                        // With bit 7 of building[13] set, types 3, 8, 16 and 17 draw nothing. The
                        // others draw ruin sprite 34 when either footprint side is 2 tiles, and 35
                        // otherwise.
                        if ((building[13] >> 7 & 1) == 1) {
                            if (type[0] != 3 && type[0] != 8 && type[0] != 16 && type[0] != 17) {
                                int ruinSprite;
                                if ((short) ((type[11] & ~0xffff) >> 16) != 2 && (short) (type[11] & 0xffff) != 2) {
                                    ruinSprite = 35;
                                } else {
                                    ruinSprite = 34;
                                }
                                // The offsets add the normal sprite's draw offsets (spriteInfo
                                // columns 5 and 6), centre the ruin sprite horizontally within the
                                // normal sprite's width and align their bottoms.
                                int offsetX = GameView.spriteInfo[sprite][5] + (GameView.spriteInfo[sprite][3] - GameView.spriteInfo[ruinSprite][3] >> 1);
                                int offsetY = GameView.spriteInfo[sprite][6] + GameView.spriteInfo[sprite][4] - GameView.spriteInfo[ruinSprite][4];
                                GameView.drawSprite(scr, ruinSprite, direction * GameView.spriteInfo[sprite][1] + frame, drawX + offsetX, drawY + offsetY);
                            }
                        } else if (type[0] == 6 && !underConstruction) {
                            // bobFrame takes the place of the direction when the frame row is
                            // chosen.
                            short bobFrame = (short) (GameView.animations[anim][3] & 0xffff);
                            if ((building[13] >> 8 & 1) == 1) {
                                GameView.advanceAnimation(sprite, anim);
                            } else {
                                building[23]--;
                                if (building[23] < 0 && !GameView.paused && GameView.state != 8) {
                                    building[23] = GameView.spriteInfo[(short) (type[9] & 0xffff)][7];
                                    if ((building[13] >> 9 & 1) == 1) {
                                        drawY--;
                                        building[13] &= ~0x200;
                                    } else {
                                        drawY++;
                                        building[13] |= 0x200;
                                    }
                                }
                            }
                            GameView.drawSprite(scr, sprite, bobFrame * GameView.spriteInfo[sprite][1] + frame, drawX, drawY);
                        } else {
                            // Types 8 and 16 show their animation frame only while the low half of
                            // the animation's field 3 is 1, and frame 0 otherwise. All other types
                            // use direction times frames per direction, plus the frame.
                            if (type[0] != 8 && type[0] != 16) {
                                GameView.drawSprite(scr, sprite, direction * GameView.spriteInfo[sprite][1] + frame, drawX, drawY);
                            } else {
                                anim = (short) (building[21] & 0xffff);
                                if ((short) (GameView.animations[anim][3] & 0xffff) == 1) {
                                    GameView.drawSprite(scr, sprite, (short) (GameView.animations[anim][1] & 0xffff), drawX, drawY);
                                } else {
                                    GameView.drawSprite(scr, sprite, 0, drawX, drawY);
                                }
                            }
                            // Together with the bit-8 branch above, this advances the main
                            // animation of every building that is drawn normally. Buildings with
                            // bit 7 set, and type 6 buildings that are bobbing, are not advanced.
                            GameView.advanceAnimation(sprite, anim);
                        }
                        // Damaged type 3 buildings blink sprite 65 over their centre. frameCounter
                        // % 10 above 5 shows it on 4 of every 10 frames. Nothing blinks in state
                        // 8, while paused, or when bit 5 or bit 7 of building[13] is set.
                        if (damaged && type[0] == 3 && GameView.frameCounter % 10 > 5 && GameView.state != 8 && !GameView.paused
                                && (building[13] >> 5 & 1) != 1 && (building[13] >> 7 & 1) != 1) {
                            int offsetY = GameView.spriteInfo[sprite][4] - GameView.spriteInfo[65][4] >> 1;
                            GameView.drawSprite(scr, 65, -1, drawX + (GameView.spriteInfo[sprite][3] - GameView.spriteInfo[65][3] >> 1), drawY + offsetY);
                        }
                        // Bit 5 shows sprite 66 for type 3 and sprite 70 for other types, with the
                        // same 4-in-10 blink, centred on the sprite. In the tall pass the sprite's
                        // y offset from column 6 is added.
                        if ((building[13] >> 5 & 1) == 1 && GameView.frameCounter % 10 > 5 && GameView.state != 8 && !GameView.paused
                                && (building[13] >> 7 & 1) != 1) {
                            int offsetY = GameView.spriteInfo[sprite][4] - GameView.spriteInfo[70][4] >> 1;
                            int offsetX = GameView.spriteInfo[sprite][3] - GameView.spriteInfo[70][3] >> 1;
                            if (tall) {
                                offsetY += GameView.spriteInfo[sprite][6];
                            }
                            if (type[0] == 3) {
                                GameView.drawSprite(scr, 66, -1, drawX + offsetX, drawY + offsetY);
                            } else {
                                GameView.drawSprite(scr, 70, -1, drawX + offsetX, drawY + offsetY);
                            }
                        }
                        // The high half of type[19] packs two bytes for the construction spark.
                        // Each time blinkFrame wraps to 0, the low byte moves up to the high byte
                        // and a new HG.randomInt(4) value becomes the low byte, so the spark uses
                        // the value picked one cycle earlier. The high byte selects a
                        // directionOffsets row, and that offset is scaled by the footprint width
                        // in tiles.
                        if (underConstruction) {
                            short packed = (short) ((type[19] & ~0xffff) >> 16);
                            int low = packed & 0xff;
                            int high = (packed & 0xff00) >> 8;
                            if (GameView.blinkFrame == 0) {
                                high = low;
                                int value = high << 8 | HG.randomInt(4);
                                type[19] &= 0xffff;
                                type[19] |= (short) value << 16 & ~0xffff;
                            }
                            short size = (short) (type[11] & 0xffff);
                            int centerX = drawX + (spriteWidth >> 1) + GameView.spriteInfo[sprite][5];
                            int centerY = drawY + (spriteHeight >> 1) + GameView.spriteInfo[sprite][6];
                            GameView.drawSprite(scr, 41, GameView.blinkFrame, centerX + GameView.directionOffsets[high][0] * size,
                                    centerY + GameView.directionOffsets[high][1] * size);
                        }
                        // A repair in progress takes precedence over construction for the bar, and
                        // building[11] and building[7] hold the totals the two timers count down
                        // from. With total 500 and 200 remaining, done is 300 and the bar is 60
                        // percent full. done is capped at total.
                        if ((buildTime >= 0 || repairTime >= 0) && (building[13] >> 7 & 1) != 1) {
                            scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                            int total;
                            int done;
                            if (repairTime >= 0) {
                                total = building[11];
                                done = total - repairTime;
                            } else {
                                total = building[7];
                                done = total - buildTime;
                            }
                            if (done > total) {
                                done = total;
                            }
                            drawBar(scr, drawX, drawY + spriteHeight, spriteWidth, 5, done, total, GameView.colors[27], GameView.colors[13]);
                        }
                        // The high half of building[21] is a second animation slot, used for the
                        // upgrade overlay. The overlay is shown only while the low half of that
                        // slot's field 3 is 1.
                        short upgradeAnim = (short) ((GameView.buildings[index][21] & ~0xffff) >> 16);
                        if (upgradeAnim >= 0 && (short) (GameView.animations[upgradeAnim][3] & 0xffff) == 1) {
                            // The low two bits of building[8] hold the upgrade level, and levels 1
                            // to 3 map to upgrades rows 0 to 2; level 0 draws no overlay.
                            int level = (GameView.buildings[index][8] >> 0 & 3) - 1;
                            if (level >= 0) {
                                // Centres the overlay on the footprint using a fixed 32 pixels as
                                // its size; for a footprint three tiles wide, (48 - 32) >> 1 = 8.
                                int offsetY = (short) ((type[11] & ~0xffff) >> 16) * 16 - 32 >> 1;
                                int offsetX = (short) (type[11] & 0xffff) * 16 - 32 >> 1;
                                if (tall) {
                                    offsetY += GameView.spriteInfo[sprite][6];
                                }
                                short upgradeSprite = (short) (GameView.upgrades[0 + level][3] & 0xffff);
                                if (upgradeSprite > 0) {
                                    GameView.drawSprite(scr, upgradeSprite, (short) (GameView.animations[upgradeAnim][1] & 0xffff), sx + offsetX, sy + offsetY);
                                }
                                // This runs even when upgradeSprite is zero or negative, so the
                                // upgrade animation still advances when no sprite is drawn.
                                GameView.advanceAnimation(upgradeSprite, upgradeAnim);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clamps the camera so the view stays inside the world, then draws in layers: ground tile
     * layers 0 and 1, the GameView underlay and ground effects, objects, the GameView overlay and
     * fog. The camera fields computed here are read by every later draw method in the frame, so
     * drawWorld must run before drawPlacement, drawCursor, drawChargeMeter and drawProjectile.
     * Outside state 8 and pause it also steps blinkFrame, which the construction spark in
     * drawBuildings uses.
     */
    public static void drawWorld(Graphics scr) {
        int halfWidth = viewWidth >> 1;
        int halfHeight = viewHeight >> 1;
        // Example on a 240-pixel screen, where viewWidth is 122880: targetCx 500000 gives cx
        // 438560 and a right edge of 561440, which is past 524288. cx is pulled back by 37152 to
        // 401408, exactly the world width less the view width.
        cx = targetCx - halfWidth;
        cy = targetCy - halfHeight;
        if (cx < 0) {
            cx = 0;
        }
        if (cy < 0) {
            cy = 0;
        }
        int right = cx + viewWidth;
        int bottom = cy + viewHeight;
        if (right >= worldMaxX) {
            cx -= right - worldMaxX;
        }
        if (bottom >= worldMaxY) {
            cy -= bottom - worldMaxY;
        }
        cx = cx >> 1 << 1;
        cy = cy >> 1 << 1;
        startTileX = cx >> 13;
        startTileY = cy >> 13;
        // This is the pixel offset of the first visible tile, and it is zero or negative. For cx =
        // 12000: startTileX = 1, and (8192 - 12000) * 16 >> 13 = -60928 >> 13 = -8. The arithmetic shift
        // rounds toward minus infinity, so a partial tile always starts at or left of the screen
        // edge.
        tileStartX = (startTileX * 8192 - cx) * 16 >> 13;
        tileStartY = (startTileY * 8192 - cy) * 16 >> 13;
        drawTileLayers(scr, 0, 1);
        GameView.drawUnderlay(scr);
        GameView.drawGroundEffects(scr);
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        drawObjects(scr);
        GameView.drawOverlay(scr);
        drawFog(scr);
        if (GameView.state != 8 && !GameView.paused) {
            // blinkFrame cycles through the frame count of sprite 38 and wraps to 0.
            int frames = GameView.spriteInfo[38][2];
            GameView.blinkFrame++;
            if (GameView.blinkFrame >= frames) {
                GameView.blinkFrame = 0;
            }
        }
    }

    /**
     * Draws a horizontal gauge filled in proportion to value / max; a zero max draws nothing,
     * which avoids dividing by zero. Bars taller than 2 pixels get a one-pixel frame in frameColor
     * and a fill inset by 2 pixels. Thinner bars fill the whole rectangle in backColor and then
     * overdraw the value part in frameColor. With width 24, height 5, value 30 and max 60, 10 of
     * the 20 inner pixels are filled.
     */
    public static void drawBar(Graphics scr, int x, int y, int width, int height, int value, int max, int frameColor, int backColor) {
        if (max == 0) {
            return;
        }
        scr.setColor(backColor);
        if (height > 2) {
            scr.fillRect(x + 1, y + 1, width - 2, height - 2);
            scr.setColor(frameColor);
            scr.drawRect(x, y, width - 1, height - 1);
        } else {
            scr.fillRect(x, y, width, height);
            scr.setColor(frameColor);
        }
        if (height > 2) {
            scr.fillRect(x + 2, y + 2, value * (width - 4) / max, height - 4);
        } else {
            scr.fillRect(x, y, value * width / max, height);
        }
    }

    /**
     * Converts a world point to screen pixels by converting the point and the camera origin
     * separately and subtracting. It returns GameView.point, which drawUnits also writes, so
     * callers copy both values out before the next call, as drawBuildings does.
     */
    public static int[] toScreen(int x, int y) {
        GameView.point[0] = (x * 16 >> 13) - (cx * 16 >> 13);
        GameView.point[1] = (y * 16 >> 13) - (cy * 16 >> 13);
        return GameView.point;
    }

    /**
     * Draws the cursor in the style set by GameView.cursorMode and updates cursorTileX and
     * cursorTileY from cursorX and cursorY. Modes 0, 1 and 2 draw at the exact cursor pixel, mode
     * 3 snaps to the cursor tile, and any other mode draws sprite 67 offset by half its own size.
     */
    public static void drawCursor(Graphics scr) {
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        GameView.cursorTileX = GameView.cursorX >> 13;
        GameView.cursorTileY = GameView.cursorY >> 13;
        int tileX = tileStartX + (GameView.cursorTileX - startTileX) * 16;
        int tileY = tileStartY + (GameView.cursorTileY - startTileY) * 16;
        if (mapImg != null && (tileX < mapImg.getWidth() && tileY < mapImg.getHeight())) {}
        int sx = (GameView.cursorX - cx) * 16 >> 13;
        int sy = (GameView.cursorY - cy) * 16 >> 13;
        if (GameView.cursorMode == 1) {
            GameView.drawSprite(scr, 70, 0, sx, sy);
            return;
        }
        if (GameView.cursorMode == 2) {
            GameView.drawSprite(scr, 69, 0, sx, sy);
            return;
        }
        // Mode 3 shows a square of (2r + 1) squared tiles around the cursor tile. r comes from the
        // high half of power 10 field 4 or of power 11 field 5, whichever power has field 8 equal
        // to 1, and power 11 wins when both do. A radius of 1 draws nine markers.
        if (GameView.cursorMode == 3) {
            short radius = 0;
            if (GameView.powers[10][8] == 1) {
                radius = (short) ((GameView.powers[10][4] & ~0xffff) >> 16);
            }
            if (GameView.powers[11][8] == 1) {
                radius = (short) ((GameView.powers[11][5] & ~0xffff) >> 16);
            }
            int areaX = tileStartX + (GameView.cursorTileX - startTileX) * 16;
            int areaY = tileStartY + (GameView.cursorTileY - startTileY) * 16;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    GameView.drawSprite(scr, 77, 0, areaX + dx * 16, areaY + dy * 16);
                }
            }
            GameView.drawSprite(scr, 69, 0, areaX, areaY);
        } else {
            if (GameView.cursorMode == 0) {
                for (int dx = 0; dx <= 0; dx++) {
                    for (int dy = 0; dy <= 0; dy++) {
                        GameView.drawSprite(scr, 77, 0, sx + dx * 16, sy + dy * 16);
                    }
                }
                GameView.drawSprite(scr, 69, 0, sx, sy);
                return;
            }
            GameView.drawSprite(scr, 67, 0, sx + (GameView.spriteInfo[67][3] >> 1), sy + (GameView.spriteInfo[67][4] >> 1));
        }
    }

    /**
     * Draws the preview for placing or moving a building at the cursor tile, and sets
     * placementBlocked and farFromBuildings for other code to read. Categories 2, 13 and 6 check
     * only the footprint and draw a single tile square. All other categories also check a one-tile
     * ring around the footprint with its four corners removed, and outline that cross shape.
     */
    public static void drawPlacement(Graphics scr) {
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int[] info;
        // While a special power (6, 8 or 9) or a relocation is active, the type comes from
        // typeIndex. Otherwise it comes from the build menu slot, shifted by one because
        // levelList[0] is not a menu entry.
        if (GameView.powers[6][8] != 1 && GameView.powers[9][8] != 1 && GameView.powers[8][8] != 1 && GameView.relocation == null) {
            int slot = GameView.levelList[GameView.buildSelection + 1];
            int variant = GameView.buildVariant;
            info = GameView.typeInfo(GameView.levelIndex[slot], variant);
        } else {
            info = GameView.buildingType(GameView.typeIndex(GameView.buildSelection, GameView.buildVariant));
        }
        if (info != null) {
            // info[11] packs the footprint width in tiles in its low half and the height in its
            // high half.
            short sizeX = (short) (info[11] & 0xffff);
            short sizeY = (short) ((info[11] & ~0xffff) >> 16);
            GameView.cursorTileX = GameView.cursorX >> 13;
            GameView.cursorTileY = GameView.cursorY >> 13;
            int category = info[3];
            placementBlocked = false;
            farFromBuildings = true;
            // Scans every occupied slot using the building centres in fields 17 and 18. Any centre
            // within five tiles of the cursor tile on both axes clears farFromBuildings.
            for (int index = 0; index < GameView.BUILDING_SLOTS; index++) {
                if (GameView.buildings[index][5] >= 0) {
                    int bx = GameView.buildings[index][17] >> 13;
                    int by = GameView.buildings[index][18] >> 13;
                    if (HG.inRange(GameView.cursorTileX, bx - 5, bx + 5) && HG.inRange(GameView.cursorTileY, by - 5, by + 5)) {
                        farFromBuildings = false;
                    }
                }
            }
            // Loop bounds for the footprint plus its ring run from -1 to size inclusive, so a 2 by
            // 2 building checks a 4 by 4 block before the corners are removed.
            int fromX = -1;
            int toX = sizeX + 1;
            int fromY = -1;
            int toY = sizeY + 1;
            if (category == 2 || category == 13 || category == 6) {
                fromX = 0;
                fromY = 0;
                toX = sizeX;
                toY = sizeY;
            }
            int centerX = GameView.cursorTileX * 8192 + 4096;
            int centerY = GameView.cursorTileY * 8192 + 4096;
            int baseX = tileStartX + (GameView.cursorTileX - startTileX) * 16;
            int baseY = tileStartY + (GameView.cursorTileY - startTileY) * 16;
            short sprite = (short) (info[9] & 0xffff);
            int spriteHeight = GameView.spriteInfo[sprite][4];
            int spriteWidth = GameView.spriteInfo[sprite][3];
            // During a relocation only sprite 68 is drawn, centred on the cursor tile. Otherwise
            // the building sprite is drawn centred on the footprint and bottom-aligned to it.
            if (GameView.relocation != null) {
                GameView.drawSprite(scr, 68, 0, baseX + (8 - (GameView.spriteInfo[68][3] >> 1)), baseY + (8 - (GameView.spriteInfo[68][4] >> 1)));
            } else {
                GameView.drawSprite(scr, sprite, 0, baseX - (spriteWidth - sizeX * 16 >> 1), baseY - (spriteHeight - sizeY * 16));
            }
            for (int dx = fromX; dx < toX; dx++) {
                for (int dy = fromY; dy < toY; dy++) {
                    int tx = GameView.cursorTileX + dx;
                    int ty = GameView.cursorTileY + dy;
                    // For the categories that check a ring, the long condition skips the four ring
                    // corners, where both dx and dy are at a loop bound.
                    if (category == 13 || category == 2 || category == 6 || (dx != fromX || dy != fromY) && (dx != toX - 1 || dy != fromY)
                            && (dx != fromX || dy != toY - 1) && (dx != toX - 1 || dy != toY - 1)) {
                        // Tiles that HG.inRange places inside the footprint start as not clear and
                        // must prove buildable. Ring tiles start as clear and lose that when
                        // reserved or not buildable. isReserved is consulted only for tiles inside
                        // the footprint.
                        boolean clear = HG.inRange(dx, 0, sizeX) && HG.inRange(dy, 0, sizeY) ? false : true;
                        boolean reserved = false;
                        if (tx >= GameView.cursorTileX && tx < GameView.cursorTileX + sizeX && ty >= GameView.cursorTileY
                                && ty < GameView.cursorTileY + sizeY) {
                            reserved = GameView.isReserved(tx, ty);
                        }
                        // The origin tile of the building being moved is left out of the check and
                        // gets no marker.
                        if (GameView.relocation == null || (short) (GameView.relocation[0] & 0xffff) != tx
                                || (short) ((GameView.relocation[0] & ~0xffff) >> 16) != ty) {
                            if (!clear) {
                                if (!reserved && GameView.canBuildAt(tx, ty, category)) {
                                    clear = true;
                                } else {
                                    scr.setColor(GameView.colors[12]);
                                    placementBlocked = true;
                                }
                            } else if (reserved || !GameView.canBuildAt(tx, ty, category)) {
                                clear = false;
                                scr.setColor(GameView.colors[12]);
                                placementBlocked = true;
                            }
                            // Sprite 77 marks each blocked tile, and marks every checked tile when
                            // no building is near.
                            if (!clear || farFromBuildings) {
                                GameView.drawSprite(scr, 77, 0, tileStartX + (tx - startTileX) * 16, tileStartY + (ty - startTileY) * 16);
                            }
                        }
                    }
                }
            }
            int left = tileStartX + (GameView.cursorTileX - startTileX) * 16;
            int top = tileStartY + (GameView.cursorTileY - startTileY) * 16;
            scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            scr.setColor(GameView.colors[1]);
            // corner brackets around the footprint
            if (category != 13 && category != 2 && category != 6) {
                // The twelve segments trace the footprint widened by one tile on each side with
                // the corner tiles cut out: the far edges one tile outside the footprint, joined
                // by short segments along the footprint's own corners.
                int x1 = left;
                int y1 = top - 16;
                scr.drawLine(x1, y1, x1 + 16 * sizeX, y1);
                int y2 = top;
                scr.drawLine(x1 - 16, y2, x1, y2);
                int x2 = left + 16 * sizeX;
                scr.drawLine(x2, y2, x2 + 16, y2);
                int x3 = left;
                int y3 = top + 16 * sizeY + 16;
                scr.drawLine(x3, y3, x3 + 16 * sizeX, y3);
                int y4 = top + 16 * sizeY;
                scr.drawLine(x3 - 16, y4, x3, y4);
                int x4 = left + 16 * sizeX;
                scr.drawLine(x4, y4, x4 + 16, y4);
                int y5 = top;
                int x5 = left - 16;
                scr.drawLine(x5, y5, x5, y5 + 16 * sizeY);
                int x6 = left;
                scr.drawLine(x6, y5 - 16, x6, y5);
                int y6 = top + 16 * sizeY;
                scr.drawLine(x6, y6, x6, y6 + 16);
                int y7 = top;
                int x7 = left + 16 * sizeX + 16;
                scr.drawLine(x7, y7, x7, y7 + 16 * sizeY);
                int x8 = left + 16 * sizeX;
                scr.drawLine(x8, y7 - 16, x8, y7);
                int y8 = top + 16 * sizeY;
                scr.drawLine(x8, y8, x8, y8 + 16);
            } else {
                // For the footprint-only categories the outline is a single 16-pixel square at the
                // cursor tile, whatever the footprint size.
                scr.drawRect(left, top, 16, 16);
            }
        }
    }

    /**
     * Keeps the cursor inside the world, then moves targetCx and targetCy halfway toward the
     * cursor on each frame while following. Following starts once 1.5 times the squared gap
     * exceeds followThreshold, a gap of about 16700 units or two tiles. It stops once that value
     * drops under 250000, a gap of about 408 units. Small cursor moves therefore do not pan the
     * camera.
     */
    public static void updateCamera() {
        if (followThreshold <= 0) {
            followThreshold = 20480;
            followThreshold *= followThreshold;
        }
        if (GameView.cursorX < 0) {
            GameView.cursorX = 0;
        }
        if (GameView.cursorY < 0) {
            GameView.cursorY = 0;
        }
        // 524287 is one unit short of the 64-tile world width, which keeps cursor tile indices
        // within 0 to 63.
        if (GameView.cursorX >= 524287) {
            GameView.cursorX = 524287;
        }
        if (GameView.cursorY >= 524287) {
            GameView.cursorY = 524287;
        }
        // Aims half a tile (4096 units) past the cursor position on each axis.
        int dx = GameView.cursorX + 4096 - targetCx;
        int dy = GameView.cursorY + 4096 - targetCy;
        // The arithmetic is done in long because dx squared passes the int range once a gap
        // exceeds about 46341 units.
        long distance = ((long) dx * dx + (long) dy * dy) * 3 >> 1;
        boolean far = false;
        if (distance > followThreshold) {
            cameraFollowing = true;
            far = true;
        }
        if (far || cameraFollowing) {
            // Halving the gap each frame: a 40000-unit gap closes to 20000, then 10000, and so on,
            // until following stops.
            targetCx += dx >> 1;
            targetCy += dy >> 1;
        }
        if (distance < 250000) {
            cameraFollowing = false;
        }
    }

    /**
     * Orders drawOrder by unit y, field 1 of units, using bubble-sort passes that repeat until a
     * pass makes no swap. Units with equal y keep their relative order. Positions change little
     * between frames, so the order left from the previous frame often needs few passes. The first
     * call fills drawOrder with 0, 1, 2 and so on before sorting.
     */
    public static void sortUnits() {
        if (drawOrder == null) {
            drawOrder = new int[GameView.UNIT_SLOTS];
            for (int k = 0; k < GameView.UNIT_SLOTS; k++) {
                drawOrder[k] = k;
            }
            sortUnits();
        }
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int k = 1; k < GameView.UNIT_SLOTS; k++) {
                int previousY = GameView.units[drawOrder[k - 1]][1];
                if (GameView.units[drawOrder[k]][1] < previousY) {
                    sorted = false;
                    int swap = drawOrder[k - 1];
                    drawOrder[k - 1] = drawOrder[k];
                    drawOrder[k] = swap;
                }
            }
        }
    }

    /**
     * Draws a dark ellipse under each unit on the given tile row whose type has field 11 above
     * zero, within one column of the visible range. A unit counts when bit 0 or bit 12 of
     * units[][5] is set, and only on an explored tile unless powers[0][8] is above zero.
     */
    public static void drawUnitShadows(Graphics scr, int row) {
        int cols = GameView.screenWidth / 16 + 1;
        for (int k = 0; k < GameView.UNIT_SLOTS; k++) {
            int unit = drawOrder[k];
            int unitType = GameView.units[unit][3];
            if (unitType >= 0 && GameView.unitTypes[unitType][11] > 0
                    && ((GameView.units[unit][5] >> 0 & 1) == 1 || (GameView.units[unit][5] >> 12 & 1) == 1)) {
                // (y * 16 >> 13) / 16 is the tile index: y 20000 gives 39 pixels and tile 2.
                int tileY = (GameView.units[unit][1] * 16 >> 13) / 16;
                int tileX = (GameView.units[unit][0] * 16 >> 13) / 16;
                if (tileX >= 0 && tileY >= 0 && tileX < 64 && tileY < 64 && (GameView.explored[tileX][tileY] > 0 || GameView.powers[0][8] > 0)
                        && tileY == row && tileX >= startTileX - 1 && tileX <= startTileX + cols) {
                    int posX = GameView.units[unit][0];
                    int posY = GameView.units[unit][1];
                    int sx = (posX - cx) * 16 >> 13;
                    int sy = (posY - cy) * 16 >> 13;
                    scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    scr.setColor(GameView.colors[33]);
                    scr.fillArc(sx, sy - 2, 8, 4, 0, 360);
                }
            }
        }
    }

    /**
     * Chooses a replacement sprite while a unit attacks, or returns 0 to keep its normal sprite.
     * Only units with bit 8 of units[][5] set, bit 9 clear and a building target in units[][26]
     * change: types 2, 3 and 9 get sprites 47, 49 and 53, and the direction in the high half of
     * their animation field 1 is reset to 0.
     */
    public static int attackSprite(Graphics scr, int unit, int x, int y) {
        int unitType = GameView.units[unit][3];
        if ((GameView.units[unit][5] >> 8 & 1) == 1) {
            if ((GameView.units[unit][5] >> 9 & 1) == 1) {
                switch (unitType) {
                    case 0:
                        return 0;
                    case 1:
                    case 3:
                        return 0;
                    default:
                        break;
                }
            } else if (GameView.units[unit][26] >= 0) {
                int target = GameView.units[unit][26];
                int targetX = GameView.buildings[target][17];
                int targetY = GameView.buildings[target][18];
                GameView.directionTo(GameView.units[unit][0], GameView.units[unit][1], targetX, targetY, false);
                switch (unitType) {
                    case 2:
                        GameView.animations[GameView.units[unit][37]][1] &= 0xffff;
                        GameView.animations[GameView.units[unit][37]][1] |= 0;
                        return 47;
                    case 3:
                        GameView.animations[GameView.units[unit][37]][1] &= 0xffff;
                        GameView.animations[GameView.units[unit][37]][1] |= 0;
                        return 49;
                    case 9:
                        GameView.animations[GameView.units[unit][37]][1] &= 0xffff;
                        GameView.animations[GameView.units[unit][37]][1] |= 0;
                        return 53;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the sprite for a unit, normally field 3 of its type. When bit 12 of units[][5] is
     * set, the unit's animation record is rewritten and bit 14 is cleared. Types with bit 1 of
     * type field 16 use sprite 60 once the low half of the animation's field 3 reads 1; before
     * that, they stop the animation for this draw. Other types map to sprites 58 to 61 by type
     * number.
     */
    public static int unitSprite(int unit) {
        int unitType = GameView.units[unit][3];
        int[] info = GameView.unitTypes[unitType];
        int sprite = info[3];
        if ((GameView.units[unit][5] >> 12 & 1) == 1) {
            if (2 == (info[16] & 2)) {
                int lastFrame = GameView.spriteInfo[sprite][1] - 1;
                short remainsType = (short) ((info[17] & ~0xffff) >> 16);
                short remainsValue = (short) (info[17] & 0xffff);
                if ((short) (GameView.animations[GameView.units[unit][37]][3] & 0xffff) == 1) {
                    sprite = 60;
                    if ((short) (GameView.animations[GameView.units[unit][37]][2] & 0xffff) == (short) ((GameView.spriteInfo[60][7] & ~0xffff) >> 16)) {
                        // When the animation's counter in field 2 equals the high half of sprite
                        // 60's field 7, the unit is passed to GameView.unitDied with the type and
                        // value packed in its type's field 17, and enemiesLeft drops by one.
                        GameView.unitDied(remainsType, GameView.waveIndex, remainsValue, unit);
                        GameView.enemiesLeft--;
                    }
                } else {
                    GameView.animations[GameView.units[unit][37]][1] &= ~0xffff;
                    GameView.animations[GameView.units[unit][37]][1] |= (short) lastFrame & 0xffff;
                    animateUnit = false;
                    resetFrame = true;
                }
            } else {
                switch (unitType) {
                    case 0:
                    case 2:
                    case 4:
                    case 7:
                    case 8:
                        sprite = 58;
                        break;
                    case 1:
                    case 3:
                        sprite = 59;
                        break;
                    case 5:
                    case 6:
                        sprite = 60;
                        break;
                    case 9:
                        sprite = 61;
                        break;
                    default:
                        break;
                }
            }
            if ((short) (GameView.animations[GameView.units[unit][37]][3] & 0xffff) != 1) {
                GameView.animations[GameView.units[unit][37]][1] &= ~0xffff;
                GameView.animations[GameView.units[unit][37]][1] |= 0;
                GameView.animations[GameView.units[unit][37]][2] &= ~0xffff;
                GameView.animations[GameView.units[unit][37]][2] |= 0;
            }
            // These writes leave direction 0 and the animation's field 3 with low half 1 and high
            // half 0. A unit whose type has bit 1 of field 16 therefore takes the frozen branch on
            // its first call with bit 12 set, and the sprite-60 branch on later calls.
            GameView.animations[GameView.units[unit][37]][1] &= 0xffff;
            GameView.animations[GameView.units[unit][37]][1] |= 0;
            GameView.animations[GameView.units[unit][37]][3] &= ~0xffff;
            GameView.animations[GameView.units[unit][37]][3] |= 1;
            GameView.animations[GameView.units[unit][37]][3] &= 0xffff;
            GameView.animations[GameView.units[unit][37]][3] |= 0;
            GameView.units[unit][5] &= ~0x4000;
        }
        return sprite;
    }

    /**
     * Ends a unit's draw. It advances the unit's animation unless animateUnit was cleared, the
     * state is 8 or 12, or the game is paused, then zeroes the frame if resetFrame was set. Bit 12
     * of the unit's flags is cleared once the low half of its animation's field 3 reads 0, which
     * the rewrite in unitSprite never leaves.
     */
    public static void finishUnitFrame(int unit, int sprite) {
        if (animateUnit && GameView.state != 8 && GameView.state != 12 && !GameView.paused) {
            GameView.advanceAnimation(sprite, GameView.units[unit][37]);
        }
        if (resetFrame) {
            GameView.animations[GameView.units[unit][37]][1] &= ~0xffff;
            GameView.animations[GameView.units[unit][37]][1] |= 0;
        }
        if ((short) (GameView.animations[GameView.units[unit][37]][3] & 0xffff) == 0 && (GameView.units[unit][5] >> 12 & 1) == 1) {
            GameView.units[unit][5] &= ~0x1000;
        }
    }

    /**
     * Draws the units on one tile row in drawOrder, in one of two passes. The pass with tall false
     * takes unit types whose field 11 is zero or below, and the pass with tall true takes types
     * whose field 11 is nonzero. Each drawn unit gets its direction from its movement vector, its
     * sprite from unitSprite and attackSprite, is raised by its altitude, and is finished by
     * finishUnitFrame.
     */
    public static void drawUnits(Graphics scr, int row, boolean tall) {
        int cols = GameView.screenWidth / 16 + 1;
        int rows = GameView.screenHeight / 16 + 4;
        for (int k = 0; k < GameView.UNIT_SLOTS; k++) {
            int unit = drawOrder[k];
            if ((GameView.units[unit][5] >> 0 & 1) == 1 || (GameView.units[unit][5] >> 12 & 1) == 1) {
                int unitType = GameView.units[unit][3];
                if ((GameView.unitTypes[unitType][11] <= 0 || tall) && (GameView.unitTypes[unitType][11] != 0 || !tall)) {
                    // Altitude from unit field 32, converted to pixels and subtracted from the
                    // drawn y.
                    int lift = GameView.units[unit][32] * 16 >> 13;
                    // Reset before each unit, because unitSprite and the attack handling change
                    // them for the current unit only.
                    animateUnit = true;
                    resetFrame = false;
                    int tileY = (GameView.units[unit][1] * 16 >> 13) / 16;
                    int tileX = (GameView.units[unit][0] * 16 >> 13) / 16;
                    if (tileX >= 0 && tileY >= 0 && tileX < 64 && tileY < 64 && (GameView.explored[tileX][tileY] > 0 || GameView.powers[0][8] > 0)) {
                        int posX = GameView.units[unit][0];
                        int posY = GameView.units[unit][1];
                        int sx = (posX - cx) * 16 >> 13;
                        int sy = (posY - cy) * 16 >> 13;
                        if (tileY == row && tileX >= startTileX - 1 && tileX <= startTileX + cols) {
                            GameView.point[0] = GameView.units[unit][6];
                            GameView.point[1] = GameView.units[unit][7];
                            GameView.animations[GameView.units[unit][37]][1] &= 0xffff;
                            // The direction from the unit's screen position toward that position
                            // plus its movement vector (fields 6 and 7) is stored in the high half
                            // of animation field 1.
                            GameView.animations[GameView.units[unit][37]][1] |= (short) GameView.directionTo(sx, sy, sx + GameView.point[0], sy + GameView.point[1], false) << 16
                                    & ~0xffff;
                            int sprite = unitSprite(unit);
                            int attack = 0;
                            if ((GameView.units[unit][5] >> 12 & 1) != 1) {
                                attack = attackSprite(scr, unit, sx, sy - lift);
                                // A result of -1 stops the animation for this frame, -2 pins the
                                // last frame, and a positive value replaces the sprite.
                                if (attack == -1) {
                                    animateUnit = false;
                                } else if (attack > 0) {
                                    sprite = attack;
                                }
                            }
                            short frame = (short) (GameView.animations[GameView.units[unit][37]][1] & 0xffff);
                            if (attack == -2) {
                                frame = (short) (GameView.spriteInfo[sprite][1] - 1);
                            }
                            short direction = (short) ((GameView.animations[GameView.units[unit][37]][1] & ~0xffff) >> 16);
                            // units[][27] keeps the last direction in its low half and the drawn
                            // facing in its high half. The facing changes only after the same new
                            // direction is seen on two frames in a row: if the direction goes from
                            // 3 to 5, the first frame still draws 3 and the next draws 5.
                            if ((short) (GameView.units[unit][27] & 0xffff) == direction) {
                                GameView.units[unit][27] &= 0xffff;
                                GameView.units[unit][27] |= (short) direction << 16 & ~0xffff;
                            }
                            GameView.units[unit][27] &= ~0xffff;
                            GameView.units[unit][27] |= (short) direction & 0xffff;
                            short facing = (short) ((GameView.units[unit][27] & ~0xffff) >> 16);
                            boolean flash = false;
                            // With bit 14 set and GameView.isHitFlash true, the same frame index
                            // is drawn from sprite 56 instead.
                            if ((GameView.units[unit][5] >> 14 & 1) == 1) {
                                flash = GameView.isHitFlash(unit);
                            }
                            if (!flash) {
                                GameView.drawSprite(scr, sprite, facing * GameView.spriteInfo[sprite][1] + frame, sx, sy - lift);
                            } else {
                                GameView.drawSprite(scr, 56, facing * GameView.spriteInfo[sprite][1] + frame, sx, sy - lift);
                            }
                            finishUnitFrame(unit, sprite);
                            scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        } else if (row == startTileY - 1 && (tileY < startTileY - 1 || tileY >= startTileY + rows || tileX < startTileX - 1 || tileX > startTileX + cols)) {
                            finishUnitFrame(unit, unitSprite(unit));
                        }
                    }
                }
            }
        }
    }

    public static void countUnitRemoved(int unit) {
        int posX = GameView.units[unit][0];
        int posY = GameView.units[unit][1];
        GameView.enemiesLeft--;
    }

    /**
     * Draws each active effect slot at its world position (fields 6 and 7) with its current frame
     * (field 2). Slots whose sprite is -1 are empty, and slots using sprite 92 are not drawn here.
     */
    public static void drawEffects(Graphics scr) {
        for (int k = 0; k < GameView.EFFECT_SLOTS; k++) {
            if (GameView.effects[k][1] != -1 && GameView.effects[k][1] != 92) {
                int posX = GameView.effects[k][6];
                int posY = GameView.effects[k][7];
                int sx = (posX - cx) * 16 >> 13;
                int sy = (posY - cy) * 16 >> 13;
                int frame = GameView.effects[k][2];
                GameView.drawSprite(scr, GameView.effects[k][1], frame, sx, sy);
            }
        }
    }

    /**
     * Sets text area 6 to the bottom quarter of the screen and creates the minimap image. The
     * image is 16 pixels square because each pixel stands for a 4 by 4 block of the 64-tile map.
     */
    public static void initPanels() {
        int panelHeight = GameView.screenHeight >> 2;
        GameView.setTextArea(6, 0, GameView.screenHeight - panelHeight, GameView.screenWidth, panelHeight, 156);
        GameView.setAreaVisible(6, true);
        mapImg = Image.createImage(16, 16);
        mapG = mapImg.getGraphics();
    }

    /**
     * Fills the screen with colour 29 and draws sprite 79 centred horizontally at the top. paint
     * uses it in state 12 when titleBackdrop is set.
     */
    public static void drawTitleBackdrop(Graphics scr) {
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        scr.setColor(GameView.colors[29]);
        scr.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        GameView.drawSprite(scr, 79, 0, GameView.screenWidth - GameView.spriteInfo[79][3] >> 1, 0);
    }

    /**
     * Draws the bottom info band, two text lines plus 8 pixels high, placed above the height of
     * sprite 80, with double borders and an icon. A non-negative icon index is drawn directly.
     * Otherwise a building type supplies its icon from the high half of field 9, plus a level
     * badge (sprite 72 plus type field 1) when GameView.getStageCount reports more than one stage.
     * Nothing is drawn when barHeight is 0 or less.
     */
    public static void drawInfoBar(Graphics scr, int typeIndex, int barHeight, int icon) {
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        if (barHeight > 0) {
            int panelHeight = 2 * GameView.fonts[2].getHeight() + 8;
            int top = GameView.screenHeight - panelHeight - GameView.spriteInfo[80][4];
            scr.setColor(GameView.colors[37]);
            scr.fillRect(0, top, GameView.screenWidth, panelHeight);
            scr.setColor(GameView.colors[38]);
            scr.drawLine(0, top, GameView.screenWidth, top);
            scr.drawLine(0, top + panelHeight, GameView.screenWidth, top + panelHeight);
            scr.setColor(GameView.colors[39]);
            scr.drawLine(0, top + 1, GameView.screenWidth, top + 1);
            scr.drawLine(0, top + panelHeight - 1, GameView.screenWidth, top + panelHeight - 1);
            scr.setColor(GameView.colors[0]);
            int iconFrame = -1;
            int levelIcon = -1;
            if (icon >= 0) {
                iconFrame = icon;
            } else if (typeIndex >= 0) {
                iconFrame = (short) ((GameView.buildingTypes[typeIndex][9] & ~0xffff) >> 16);
                levelIcon = GameView.buildingTypes[typeIndex][1];
            }
            int levels = GameView.getStageCount(typeIndex);
            if (typeIndex >= 0 || icon >= 0) {
                int iconY = top + (GameView.spriteInfo[88][4] >> 1) - (GameView.spriteInfo[62][4] >> 1);
                iconY += 0;
                GameView.drawSprite(scr, 62, iconFrame, 2, iconY);
                if (levelIcon >= 0 && levels > 1) {
                    GameView.drawSprite(scr, 72 + levelIcon, -1, 2, iconY);
                }
            }
        }
    }

    /**
     * Draws two stacked boxes with the funds and gold values and icons 86 and 87, then returns the
     * right edge of the boxes. Passing null only measures; drawInfoPanel uses that to place the
     * power icons beside the boxes. Both boxes share the width of the wider number.
     */
    public static int drawResources(Graphics scr) {
        Font font = GameView.fonts[2];
        int height = font.getHeight();
        String energyText = String.valueOf(GameView.funds);
        String goldText = String.valueOf(GameView.gold);
        int stringWidth = font.stringWidth(energyText);
        if (stringWidth < font.stringWidth(goldText)) {
            stringWidth = font.stringWidth(goldText);
        }
        stringWidth += 0;
        int left = 0 - GameView.spriteInfo[86][5];
        int padding = 4;
        padding -= 4;
        if (scr != null) {
            scr.setColor(GameView.colors[0]);
            scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
        // boxX always comes out as 0, since left subtracts the same icon offset that is added back
        // here. The returned right edge therefore equals the box width: number width plus 2 plus
        // the icon width.
        int boxX = left + GameView.spriteInfo[86][5];
        int boxWidth = stringWidth + 2 + GameView.spriteInfo[86][3];
        int boxHeight = height + 4;
        boxHeight += 2;
        int right = boxX + boxWidth;
        if (scr != null) {
            scr.setColor(GameView.colors[38]);
            scr.drawRect(boxX, 0, boxWidth, boxHeight);
            scr.drawRect(boxX, boxHeight, boxWidth, boxHeight);
            scr.setColor(GameView.colors[39]);
            scr.drawRect(boxX + 1, 1, boxWidth - 2, boxHeight - 2);
            scr.drawRect(boxX + 1, boxHeight + 1, boxWidth - 2, boxHeight - 2);
            scr.setColor(GameView.colors[37]);
            scr.fillRect(boxX + 2, 2, boxWidth - 3, boxHeight - 3);
            scr.fillRect(boxX + 2, boxHeight + 2, boxWidth - 3, boxHeight - 3);
            scr.setColor(GameView.colors[0]);
        }
        int iconX = -GameView.spriteInfo[86][5];
        int iconY = (boxHeight - GameView.spriteInfo[86][4]) / 2;
        if (scr != null) {
            GameView.drawSprite(scr, 86, -1, iconX, iconY);
            GameView.drawSprite(scr, 87, -1, iconX, boxHeight + iconY);
        }
        int textX = GameView.spriteInfo[86][3];
        if (scr != null) {
            GameView.setTextArea(17, textX, 0, stringWidth, boxHeight, 26);
            GameView.setTextArea(18, textX, boxHeight, stringWidth, boxHeight, 26);
            GameView.drawText(energyText, 17, font, scr);
            GameView.drawText(goldText, 18, font, scr);
        }
        return right;
    }

    /**
     * Draws sprite 95 above the building's top-left corner, then fills it from the bottom in
     * proportion to GameView.chargeLevel out of 409. The clip keeps only the filled bottom rows,
     * and the image is drawn one frame width to the left, so image columns width to 2 width show
     * through. With height 20 and chargeLevel 204: 204 * 100 / 409 = 49 percent, and 20 * 49 / 100
     * = 9 rows. The clip is left narrowed; the next call in drawInfoPanel, drawInfoBar, resets it.
     */
    public static void drawChargeMeter(Graphics scr, int index) {
        int width = GameView.spriteInfo[95][3];
        int height = GameView.spriteInfo[95][4];
        int sx = (GameView.buildings[index][1] - cx) * 16 >> 13;
        int sy = ((GameView.buildings[index][2] - cy) * 16 >> 13) - height;
        GameView.drawSprite(scr, 95, 0, sx, sy);
        int fill = height * (int) (GameView.chargeLevel * 100L / 409L) / 100;
        scr.setClip(sx, sy + height - fill, width, fill);
        scr.drawImage(GameView.sprites[95], sx - width, sy, 20);
    }

    /**
     * Draws 2-pixel bars under the info icon for the selected building. Categories 10 and 11 show
     * only the countdown in building[23], measured against the duration of the first power whose
     * field 5 is 1 and whose field 4 low half matches the building's type id. Other categories
     * show a progress bar from the packed building[20] when its high half is positive, and always
     * a health bar 3 pixels lower.
     */
    public static void drawSelectionBars(Graphics scr) {
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int panelHeight = 2 * GameView.fonts[2].getHeight() + 8;
        int barY = GameView.screenHeight - GameView.spriteInfo[80][4] - panelHeight + (panelHeight >> 1) + (GameView.spriteInfo[62][4] >> 1);
        barY += 2;
        int category = GameView.buildingTypes[GameView.buildings[GameView.selectedBuilding][5]][3];
        if (category == 10 || category == 11) {
            int duration = 0;
            for (int k = 0; k < GameView.powers.length; k++) {
                if (GameView.powers[k][5] == 1
                        && (short) (GameView.powers[k][4] & 0xffff) == GameView.buildingTypes[GameView.buildings[GameView.selectedBuilding][5]][0]) {
                    duration = GameView.powers[k][3];
                    break;
                }
            }
            int remaining = GameView.buildings[GameView.selectedBuilding][23];
            drawBar(scr, 2, barY, GameView.spriteInfo[62][3], 2, remaining, duration, GameView.colors[8], GameView.colors[9]);
            return;
        }
        if ((short) ((GameView.buildings[GameView.selectedBuilding][20] & ~0xffff) >> 16) > 0) {
            drawBar(scr, 2, barY, GameView.spriteInfo[62][3], 2, (short) (GameView.buildings[GameView.selectedBuilding][20] & 0xffff),
                    (short) ((GameView.buildings[GameView.selectedBuilding][20] & ~0xffff) >> 16), GameView.colors[8], GameView.colors[9]);
        }
        drawBar(scr, 2, barY + 3, GameView.spriteInfo[62][3], 2, (short) (GameView.buildings[GameView.selectedBuilding][12] & 0xffff),
                (short) ((GameView.buildings[GameView.selectedBuilding][12] & ~0xffff) >> 16), GameView.colors[12], GameView.colors[13]);
    }

    /**
     * Draws the bottom info panel for the given mode, then the resources, the minimap, the active
     * power icons and the alert icon, and returns the panel height. Mode 0 first selects the
     * building under the cursor and lays out text areas 15 and 16; with scr null the method stops
     * after that layout. Modes 1 to 7 fill the two text lines for the selected building, an
     * upgrade, a power, an item or a build choice.
     */
    public static int drawInfoPanel(Graphics scr, int mode) {
        if (mode == 0) {
            GameView.selectedBuilding = GameView.buildingAt(GameView.cursorTileX, GameView.cursorTileY);
            // A result of 100 or more is reduced by 100 to get the slot index.
            if (GameView.selectedBuilding >= 100) {
                GameView.selectedBuilding -= 100;
            }
        }
        // A building with bit 7 of field 13 set cannot stay selected.
        if (GameView.selectedBuilding >= 0 && (GameView.buildings[GameView.selectedBuilding][13] >> 7 & 1) == 1) {
            GameView.selectedBuilding = -1;
        }
        Font font = GameView.fonts[2];
        int height = font.getHeight();
        int panelHeight = 2 * height + 8;
        if (scr == null || mode == 0) {
            int textX = GameView.spriteInfo[62][3] + 4;
            int centerY = GameView.screenHeight - GameView.spriteInfo[80][4] - (panelHeight >> 1);
            GameView.setTextArea(15, textX, centerY - height, GameView.screenWidth - textX - 2, height << 1, 17);
            GameView.setTextArea(16, textX, centerY, GameView.screenWidth - textX - 2, height << 1, 17);
            if (scr == null) {
                return panelHeight;
            }
        }
        if (HG.inMenu || GameView.selectedBuilding >= 0) {
            switch (mode) {
                case 0:
                case 1:
                    if (GameView.selectedBuilding >= 0 && GameView.selectedBuilding < GameView.buildings.length) {
                        int typeIndex = GameView.buildings[GameView.selectedBuilding][5];
                        // Buildings with type id 5 also get the charge meter.
                        if (GameView.buildingTypes[typeIndex][0] == 5) {
                            drawChargeMeter(scr, GameView.selectedBuilding);
                        }
                        drawInfoBar(scr, typeIndex, panelHeight, -1);
                        drawSelectionBars(scr);
                        scr.setColor(GameView.colors[0]);
                        GameView.drawText(HG.getString(GameView.buildingTypes[typeIndex][2]), 15, font, scr);
                        String line;
                        // Categories 10 and 11 show the remaining time in whole seconds
                        // (building[23] / 1000) instead of health, armor, damage and range.
                        if (GameView.buildingTypes[typeIndex][3] != 11 && GameView.buildingTypes[typeIndex][3] != 10) {
                            int damage = GameView.damageOf(GameView.buildings[GameView.selectedBuilding], 0);
                            int armor = GameView.armorOf(GameView.buildings[GameView.selectedBuilding]);
                            int range = GameView.rangeOf(GameView.buildings[GameView.selectedBuilding]);
                            line = new StringBuffer().append(HG.getString(3)).append(": ")
                                    .append((short) (GameView.buildings[GameView.selectedBuilding][12] & 0xffff)).append(" ").append(HG.getString(2)).append(": ")
                                    .append(armor).append(" ").toString();
                            if (damage > 0) {
                                line = new StringBuffer().append(line).append(HG.getString(1)).append(": ").append(damage).append(" ")
                                        .toString();
                            }
                            if (range > 0) {
                                line = new StringBuffer().append(line).append(HG.getString(4)).append(": ").append(range).toString();
                            }
                        } else {
                            line = new StringBuffer().append("").append(String.valueOf(GameView.buildings[GameView.selectedBuilding][23] / 1000)).append(" ")
                                    .append(HG.getString(131090)).toString();
                        }
                        GameView.drawText(line, 16, font, scr);
                    }
                    break;
                case 2:
                    {
                        int typeIndex = GameView.buildings[GameView.selectedBuilding][5];
                        int level = GameView.buildingTypes[typeIndex][1];
                        // The next type index is the current index minus its level plus the level
                        // chosen in the menu: type 12 at level 1 with menu level 2 gives 13.
                        int nextType = typeIndex - level + HG.menuItems[HG.selectedIndex * 4 + 2];
                        drawInfoBar(scr, nextType, panelHeight, -1);
                        drawSelectionBars(scr);
                        scr.setColor(GameView.colors[0]);
                        int price = GameView.getObjectValue(nextType, 14, level);
                        GameView.drawText(new StringBuffer().append(HG.getString(26)).append(": ").append(price).toString(), 15, font, scr);
                        int healthGain = GameView.buildingTypes[nextType][4] - GameView.buildingTypes[typeIndex][4];
                        int damage = GameView.damageOf(GameView.buildings[GameView.selectedBuilding], 0);
                        int armor = GameView.armorOf(GameView.buildings[GameView.selectedBuilding]);
                        int range = GameView.rangeOf(GameView.buildings[GameView.selectedBuilding]);
                        // Damage, armor and range are computed by GameView from the building
                        // record, so the type is switched to nextType for the second reading and
                        // restored right after. Damage rising from 10 to 14 shows +4.
                        GameView.buildings[GameView.selectedBuilding][5] = nextType;
                        int damageGain = GameView.damageOf(GameView.buildings[GameView.selectedBuilding], 0) - damage;
                        int armorGain = GameView.armorOf(GameView.buildings[GameView.selectedBuilding]) - armor;
                        int rangeGain = GameView.rangeOf(GameView.buildings[GameView.selectedBuilding]) - range;
                        GameView.buildings[GameView.selectedBuilding][5] = typeIndex;
                        String line = "";
                        if (healthGain > 0) {
                            line = new StringBuffer().append(HG.getString(3)).append(": +").append(healthGain).append(" ").toString();
                        }
                        if (armorGain > 0) {
                            line = new StringBuffer().append(line).append(HG.getString(2)).append(": +").append(armorGain).append(" ")
                                    .toString();
                        }
                        if (damageGain > 0) {
                            line = new StringBuffer().append(line).append(HG.getString(1)).append(": +").append(damageGain).append(" ")
                                    .toString();
                        }
                        if (rangeGain > 0) {
                            line = new StringBuffer().append(line).append(HG.getString(4)).append(": +").append(rangeGain).append(" ")
                                    .toString();
                        }
                        GameView.drawText(line, 16, font, scr);
                        break;
                    }
                case 3:
                    {
                        int typeIndex = GameView.buildings[GameView.selectedBuilding][5];
                        int upgrade = -1;
                        int itemIndex = HG.selectedIndex * 4 + 2;
                        if (itemIndex >= 0 && itemIndex < HG.menuItems.length) {
                            // Upgrade rows come in groups of three per menu entry: entry 2 with
                            // menu value 1 is upgrade 7.
                            upgrade = HG.selectedIndex * 3 + HG.menuItems[itemIndex];
                        }
                        drawInfoBar(scr, typeIndex, panelHeight, -1);
                        drawSelectionBars(scr);
                        scr.setColor(GameView.colors[0]);
                        String line1 = "";
                        String line2 = "";
                        if (GameView.upgradeTimer > 0) {
                            // Progress is the percentage of upgrades[upgrade][8] that has passed.
                            // Reaching 100 sets upgradeFinished.
                            int percent = 100 - GameView.upgradeTimer * 100 / GameView.upgrades[upgrade][8];
                            // With upgrades[upgrade][8] at 400 and upgradeTimer at 100, percent is
                            // 100 - 10000 / 400 = 75.
                            if (percent == 100) {
                                GameView.upgradeFinished = true;
                            }
                            line1 = HG.getString(GameView.upgrades[upgrade][2]);
                            line2 = new StringBuffer().append(HG.getString(209)).append(": ").append(percent).append("%").toString();
                        } else if (upgrade >= 0 && upgrade < GameView.upgrades.length) {
                            line1 = new StringBuffer().append(HG.getString(26)).append(": ").append(GameView.upgrades[upgrade][9]).toString();
                            // Field 1 is the step within the group. From the second step on, each
                            // stat is shown as its gain over the previous row, treating rows as
                            // running totals.
                            int step = GameView.upgrades[upgrade][1];
                            int health = GameView.upgrades[upgrade][4];
                            if (step > 0) {
                                health -= GameView.upgrades[upgrade - 1][4];
                            }
                            if (health > 0) {
                                line2 = new StringBuffer().append(HG.getString(3)).append(": +").append(health).append(" ").toString();
                            }
                            int armor = GameView.upgrades[upgrade][5];
                            if (step > 0) {
                                armor -= GameView.upgrades[upgrade - 1][5];
                            }
                            if (armor > 0) {
                                line2 = new StringBuffer().append(line2).append(HG.getString(2)).append(": +").append(armor).append(" ")
                                        .toString();
                            }
                            int damage = GameView.upgrades[upgrade][6];
                            if (step > 0) {
                                damage -= GameView.upgrades[upgrade - 1][6];
                            }
                            if (damage > 0) {
                                line2 = new StringBuffer().append(line2).append(HG.getString(1)).append(": +").append(damage).append(" ")
                                        .toString();
                            }
                            int range = GameView.upgrades[upgrade][7];
                            if (step > 0) {
                                range -= GameView.upgrades[upgrade - 1][7];
                            }
                            if (range > 0) {
                                line2 = new StringBuffer().append(line2).append(HG.getString(4)).append(": +").append(range).append(" ")
                                        .toString();
                            }
                        }
                        GameView.drawText(line1, 15, font, scr);
                        GameView.drawText(line2, 16, font, scr);
                        break;
                    }
                case 4:
                    {
                        drawInfoBar(scr, GameView.buildings[GameView.selectedBuilding][5], panelHeight, -1);
                        drawSelectionBars(scr);
                        scr.setColor(GameView.colors[0]);
                        int power = -1;
                        // The loop leaves power equal to HG.selectedIndex when that is a valid
                        // powers index, and equal to the last index otherwise.
                        for (int k = 0; k < GameView.powers.length; k++) {
                            power++;
                            if (power == HG.selectedIndex) {
                                power = k;
                                break;
                            }
                        }
                        String line1 = new StringBuffer().append(HG.getString(27)).append(": ").append(GameView.powers[power][6]).toString();
                        String line2 = HG.getString(GameView.powers[power][1] + 1);
                        GameView.drawText(line1, 15, font, scr);
                        GameView.drawText(line2, 16, font, scr);
                        break;
                    }
                case 5:
                    {
                        int power = -1;
                        int count = GameView.getItemCount();
                        // power ends as HG.selectedIndex when that lies in 0 to count - 1, and as
                        // -1 otherwise, which leads to the empty-list text.
                        for (int k = 0; k < count; k++) {
                            if (k == HG.selectedIndex) {
                                power = k;
                                break;
                            }
                        }
                        String line2 = "";
                        String line1;
                        if (count > 0 && power >= 0) {
                            if (HG.selectedIndex < 0 || HG.selectedIndex > count) {
                                HG.selectedIndex = 0;
                            }
                            drawInfoBar(scr, -1, panelHeight, GameView.powers[HG.selectedIndex][2]);
                            String name = HG.getString(GameView.powers[HG.selectedIndex][1]);
                            line1 = new StringBuffer().append(name).append(" (").append(HG.getString(27)).append(": ")
                                    .append(GameView.powers[power][6]).append(")").toString();
                            line2 = HG.getString(GameView.powers[HG.selectedIndex][1] + 1);
                        } else {
                            drawInfoBar(scr, -1, panelHeight, -1);
                            // With nothing to show, text area 15 starts at x 2 and moves to the
                            // middle of the band, so the single line spans the bar.
                            GameView.setTextArea(15, 2, GameView.screenHeight - GameView.spriteInfo[80][4] - (GameView.spriteInfo[88][4] >> 1) - height,
                                    GameView.screenWidth - 2 - -2, height << 1, 17);
                            line1 = HG.getString(65550);
                        }
                        scr.setColor(GameView.colors[0]);
                        GameView.drawText(line1, 15, font, scr);
                        GameView.drawText(line2, 16, font, scr);
                        break;
                    }
                case 6:
                    {
                        drawInfoBar(scr, GameView.buildings[GameView.selectedBuilding][5], panelHeight, -1);
                        drawSelectionBars(scr);
                        scr.setColor(GameView.colors[0]);
                        // The low two bits of teamLevels hold a level counted from 1, so level 1
                        // reads upgrades row 0; the price shown is a fixed 1000.
                        int level = (int) (GameView.teamLevels >> 0 & 3L) - 1;
                        int health = GameView.upgrades[0 + level][4];
                        String line1 = new StringBuffer().append(HG.getString(26)).append(": ").append(1000).toString();
                        String line2 = new StringBuffer().append(HG.getString(3)).append(": +").append(health).toString();
                        GameView.drawText(line1, 15, font, scr);
                        GameView.drawText(line2, 16, font, scr);
                        break;
                    }
                case 7:
                    {
                        // Mode 7 also records the chosen level, stage and buildSelection, which
                        // drawPlacement and the state 7 step in update read when the building is
                        // placed.
                        int slot = GameView.levelList[HG.selectedIndex + 1];
                        int base = GameView.levelIndex[slot];
                        int level = HG.menuItems[HG.selectedIndex * 4 + 2];
                        GameView.lastLevel = base;
                        GameView.lastStage = (short) level;
                        int typeIndex = base + level;
                        GameView.buildSelection = HG.selectedIndex;
                        drawInfoBar(scr, typeIndex, panelHeight, -1);
                        scr.setColor(GameView.colors[0]);
                        String line2 = "";
                        int price = GameView.getObjectValue(typeIndex, 14, -1);
                        String line1 = new StringBuffer().append(HG.getString(26)).append(": ").append(price).toString();
                        int health = GameView.buildingTypes[typeIndex][4];
                        int armor = GameView.buildingTypes[typeIndex][5];
                        // The damage shown is the sum of type fields 6, 7 and 8, and the range is
                        // the low half of field 15.
                        int damage = GameView.buildingTypes[typeIndex][6] + GameView.buildingTypes[typeIndex][7] + GameView.buildingTypes[typeIndex][8];
                        short range = (short) (GameView.buildingTypes[typeIndex][15] & 0xffff);
                        if (health > 0) {
                            line2 = new StringBuffer().append(HG.getString(3)).append(": ").append(health).append(" ").toString();
                        }
                        if (armor > 0) {
                            line2 = new StringBuffer().append(line2).append(HG.getString(2)).append(": ").append(armor).append(" ")
                                    .toString();
                        }
                        if (damage > 0) {
                            line2 = new StringBuffer().append(line2).append(HG.getString(1)).append(": ").append(damage).append(" ")
                                    .toString();
                        }
                        if (range > 0) {
                            line2 = new StringBuffer().append(line2).append(HG.getString(4)).append(": ").append(range).toString();
                        }
                        GameView.drawText(line1, 15, font, scr);
                        GameView.drawText(line2, 16, font, scr);
                        break;
                    }
                default:
                    break;
            }
        }
        drawResources(scr);
        drawMinimap(scr, GameView.spriteInfo[76][4] - 16 + 1, -1);
        // A null Graphics only measures, giving the x at which the power icons may start.
        int resourcesRight = drawResources(null);
        int activeCount = 0;
        for (int k = 0; k < GameView.powers.length; k++) {
            // Powers with field 8 above 1 count as active here, while a value of exactly 1 is what
            // drawPlacement and update test when a power is armed for placement.
            if (GameView.powers[k][8] > 1) {
                activeCount++;
            }
        }
        if (activeCount > 0) {
            // Icons fill the gap between the resources boxes and the minimap, perRow to a row, and
            // move down a row when one is full; the last row's count shrinks to what remains. With
            // 70 pixels free and 18-pixel steps, three icons fit in a row.
            int available = GameView.screenWidth - (GameView.spriteInfo[76][3] + resourcesRight + 4);
            int stepX = GameView.spriteInfo[62][3] + 2;
            int stepY = GameView.spriteInfo[62][4] + 2;
            int perRow = available / stepX;
            int remaining = activeCount;
            int iconX = resourcesRight + 2;
            int iconY = 5;
            int column = 1;
            int next = 0;
            for (int n = 0; n < activeCount; n++) {
                // Finds the next active power at or after next; next is incremented after each
                // icon so the search resumes past it.
                for (int k = next; k < GameView.powers.length; k++) {
                    if (GameView.powers[k][8] > 1) {
                        next = k;
                        break;
                    }
                }
                GameView.drawSprite(scr, 62, (short) (GameView.powers[next][2] & 0xffff), iconX, iconY);
                // HG.hintOffsetX applies to the next drawSprite only, and it is reset to 0 right
                // after.
                HG.hintOffsetX = stepY * (GameView.powers[next][8] * 100 / GameView.powers[next][3]) / 100;
                // The overlay offset is stepY times the ratio of power field 8 to field 3: with
                // stepY 18, 50 of 100 gives 9.
                GameView.drawSprite(scr, 75, -1, iconX, iconY);
                HG.hintOffsetX = 0;
                next++;
                if (column == perRow) {
                    iconY += stepY;
                    iconX = resourcesRight + 2;
                    remaining -= perRow;
                    if (remaining < perRow) {
                        perRow = remaining;
                    }
                    column = 1;
                } else {
                    iconX += stepX;
                    column++;
                }
            }
        }
        // Sprite 63 is always drawn under the centre of the minimap, and sprite 64 animates on top
        // of it while alertActive is set.
        int alertX = GameView.screenWidth - (GameView.spriteInfo[76][3] >> 1);
        int alertY = GameView.spriteInfo[76][4];
        GameView.drawSprite(scr, 63, 0, alertX, alertY);
        if (GameView.alertActive) {
            short frame = (short) (GameView.animations[GameView.alertAnimation][1] & 0xffff);
            GameView.advanceAnimation(64, GameView.alertAnimation);
            GameView.drawSprite(scr, 64, frame, alertX, alertY);
        }
        return panelHeight;
    }

    /**
     * Draws the minimap at the top right: the cached terrain image, then building, unit and cursor
     * dots, and the optional spawn markers. top is the intended y. mapYPos moves up 4 while
     * drawing and is moved back at the end, so it keeps the value passed in.
     */
    public static void drawMinimap(Graphics scr, int top, int option) {
        mapStartX = GameView.screenWidth - GameView.spriteInfo[76][3];
        mapYPos = top;
        // Terrain is painted into mapImg only while mapDrawn is false. Each map pixel is written
        // by all 16 tiles of its 4 by 4 block, so the last tile written, at offset 3 on both axes
        // within the block, sets its colour. Unexplored tiles use colour 1 unless powers[0][8]
        // reveals the map.
        if (!mapDrawn) {
            for (int tx = 0; tx < 64; tx++) {
                for (int ty = 0; ty < 64; ty++) {
                    int[] tile = GameView.tileInfo(tx, ty);
                    if (tile != null) {
                        int colorIndex = tile[0];
                        int px = tx >> 2;
                        int py = ty >> 2;
                        if (GameView.explored[tx][ty] <= 0 && GameView.powers[0][8] <= 0) {
                            mapG.setColor(GameView.colors[1]);
                        } else {
                            mapG.setColor(GameView.colors[colorIndex]);
                        }
                        mapG.drawLine(px, py, px, py);
                    }
                }
            }
            mapDrawn = true;
        }
        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        GameView.drawSprite(scr, 76, -1, GameView.screenWidth - GameView.spriteInfo[76][3], 0);
        mapYPos -= 4;
        scr.drawImage(mapImg, mapStartX + 2, mapYPos + 1, 20);
        // Dots are clipped to a 32 by 32 area starting at the map's left edge and its shifted top.
        scr.setClip(mapStartX, mapYPos, 32, 32);
        scr.setColor(GameView.colors[6]);
        for (int k = 0; k < GameView.BUILDING_SLOTS; k++) {
            if (GameView.buildings[k][5] >= 0) {
                short bx = (short) (GameView.buildings[k][0] & 0xffff);
                short by = (short) ((GameView.buildings[k][0] & ~0xffff) >> 16);
                // Building dots use the packed tile position in building[0]; x is rounded with +3
                // before dividing by 4, and y with +1.
                scr.fillRect(mapStartX + (bx + 3 >> 2), mapYPos + (by + 1 >> 2), 1, 1);
            }
        }
        scr.setColor(GameView.colors[12]);
        for (int k = 0; k < GameView.UNIT_SLOTS; k++) {
            int flags = GameView.units[k][5];
            // A unit needs bit 0 plus bit 1 or bit 7 of its flags to show, and must stand on an
            // explored tile unless powers[0][8] reveals the map.
            if ((flags >> 0 & 1) == 1 && ((flags >> 1 & 1) == 1 || (flags >> 7 & 1) == 1)) {
                int ux = GameView.units[k][0] >> 13;
                int uy = GameView.units[k][1] >> 13;
                if (GameView.powers[0][8] > 0 || ux >= 0 && ux < GameView.explored.length && uy >= 0 && uy < GameView.explored[0].length
                        && GameView.explored[ux][uy] > 0) {
                    scr.fillRect(mapStartX + (ux + 3 >> 2), mapYPos + (uy >> 2), 1, 1);
                }
            }
        }
        scr.setColor(GameView.colors[0]);
        scr.fillRect(mapStartX + (GameView.cursorTileX + 3 >> 2), mapYPos + (GameView.cursorTileY >> 2), 1, 1);
        // Markers blink on two of every ten frames. Bits 0 to 3 of spawnSides light marks at the
        // top, right, bottom and left of the map.
        if (showSpawnMarkers && (GameView.frameCounter % 10 == 0 || GameView.frameCounter % 10 == 2)) {
            scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            scr.setColor(GameView.colors[12]);
            if ((GameView.spawnSides >> 0 & 1) == 1) {
                scr.fillRect(mapStartX + 8, mapYPos + 1, 2, 2);
            }
            if ((GameView.spawnSides >> 1 & 1) == 1) {
                scr.fillRect(mapStartX + 16, mapYPos + 8, 2, 2);
            }
            if ((GameView.spawnSides >> 2 & 1) == 1) {
                scr.fillRect(mapStartX + 8, mapYPos + 16 - 1, 2, 2);
            }
            if ((GameView.spawnSides >> 3 & 1) == 1) {
                scr.fillRect(mapStartX + 2, mapYPos + 8, 2, 2);
            }
        }
        mapYPos += 4;
    }

    /**
     * Draws the pause screen while GameView.paused is set. Outside menus and state 20, or when
     * field 2 of the current menu screen is 52, it draws the world with two header lines and the
     * message box. Otherwise it draws a plain screen with the two lines centred vertically.
     */
    public static void drawPauseScreen(Graphics scr) {
        if (GameView.paused) {
            scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            scr.setColor(GameView.colors[1]);
            scr.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            String title = HG.getString(165);
            String hint = new StringBuffer().append(HG.getString(166)).append(" ").append(HG.getString(116)).toString();
            Font font = GameView.fonts[1];
            scr.setColor(GameView.colors[0]);
            int[] menu = HG.currentScreen >= 0 ? HG.screenItems[HG.currentScreen] : null;
            if (!HG.inMenu && GameView.state != 20 || HG.currentScreen >= 0 && menu[2] == 52) {
                drawWorld(scr);
                // The inner drawHeader returns the y below the first header, where the second
                // header starts.
                HG.drawHeader(scr, hint, 1, HG.drawHeader(scr, title, 1, 0));
                drawMessage(scr);
            } else {
                int textHeight = font.getHeight() * 2;
                int textY = (GameView.screenHeight - textHeight) / 2;
                GameView.setTextArea(3, 0, textY, GameView.screenWidth, GameView.screenHeight, 20);
                GameView.drawText(title, 3, font, scr);
                GameView.setTextArea(4, 0, textY + textHeight, GameView.screenWidth, GameView.screenHeight, 20);
                GameView.drawText(hint, 4, font, scr);
            }
        }
    }

    /**
     * Shows text id textId as a message with soft keys leftKey and rightKey. The category is the
     * upper 16 bits of the id, so 131092 >> 16 = 2. A key value of 33 sets the matching HG pending
     * key to -1.
     */
    public static void showMessageId(int textId, int leftKey, int rightKey) {
        messageCategory = textId >> 16;
        messageLeftKey = leftKey;
        messageRightKey = rightKey;
        if (messageLeftKey == 33) {
            HG.pendingUp = -1;
        }
        if (messageRightKey == 33) {
            HG.pendingDown = -1;
        }
        pushMessage(HG.getString(textId));
    }

    /**
     * Works like showMessageId for a ready string; messageCategory keeps its previous value.
     */
    public static void showMessageText(String text, int leftKey, int rightKey) {
        messageLeftKey = leftKey;
        messageRightKey = rightKey;
        if (messageLeftKey == 33) {
            HG.pendingUp = -1;
        }
        if (messageRightKey == 33) {
            HG.pendingDown = -1;
        }
        pushMessage(text);
    }

    /**
     * Shows a text id with the category from its upper 16 bits, leaving the soft keys of the
     * previous message in place.
     */
    public static void showCategoryMessage(int textId) {
        messageCategory = textId >> 16;
        pushMessage(HG.getString(textId));
    }

    /**
     * Wraps text to the message box width, pushes it onto messageStack, hides the menu, clears
     * input and switches to state 8. update's state switch has no case for 8, so no game logic
     * runs while the message is up. savedState is written only when the state is not already 8, so
     * stacked messages keep the first state to return to.
     */
    public static void pushMessage(String text) {
        menuWidth = GameView.screenWidth;
        int wrapWidth = menuWidth - GameView.spriteInfo[81][3] + 2 - 10;
        String[] lines = HG.wrapText(text, GameView.fonts[2], wrapWidth, 0);
        messageStack.addElement(lines);
        GameView.setScroll(9, 0, -8);
        GameView.setAreaVisible(9, true);
        savedMenuOpen = HG.inMenu;
        HG.inMenu = false;
        GameView.releaseKeys();
        GameView.clearInput();
        if (GameView.state != 8) {
            savedState = GameView.state;
        }
        GameView.state = 8;
        // drawMessage offers key 141 only after this time, 250 ms from now.
        messageReadyTime = System.currentTimeMillis() + 250L;
    }

    /**
     * Tiles a box from the nine frames of sprite 81: corners 0, 2, 6 and 8, edges 1, 3, 5 and 7,
     * and frame 4 for the inside. A vertical track of sprite 82 frames runs down the left edge for
     * the scroll knob that drawMessage places.
     */
    public static void drawFrame(Graphics scr, int x, int y, int width, int height) {
        int tileWidth = GameView.spriteInfo[81][3];
        int tileHeight = GameView.spriteInfo[81][4];
        int left = x;
        int top = y;
        GameView.drawSprite(scr, 81, 0, left, top);
        // Top edge tiles stop before the right corner. Middle and bottom rows fill the full width,
        // and the right-hand pieces are drawn over them.
        for (int px = left + tileWidth; px + tileWidth < left + width; px += tileWidth) {
            GameView.drawSprite(scr, 81, 1, px, top);
        }
        GameView.drawSprite(scr, 81, 2, x + width - tileWidth, top);
        for (int py = y + tileHeight; py + tileHeight < y + height; py += tileHeight) {
            GameView.drawSprite(scr, 81, 3, left, py);
            for (int px = left + tileWidth; px < left + width; px += tileWidth) {
                GameView.drawSprite(scr, 81, 4, px, py);
            }
            GameView.drawSprite(scr, 81, 5, x + width - tileWidth, py);
        }
        GameView.drawSprite(scr, 81, 6, left, y + height - tileHeight);
        for (int px = left + tileWidth; px < left + width; px += tileWidth) {
            GameView.drawSprite(scr, 81, 7, px, y + height - tileHeight);
        }
        GameView.drawSprite(scr, 81, 8, x + width - tileWidth, y + height - tileHeight);
        int barX = x + tileWidth - 1;
        int barTop = y + tileHeight;
        int barBottom = barTop + height - 2 * tileHeight;
        int segment = GameView.spriteInfo[82][4];
        int trackX = barX - (GameView.spriteInfo[83][3] >> 1);
        GameView.drawSprite(scr, 82, 0, trackX, barTop);
        for (int py = barTop + segment; py + segment < barBottom; py += segment) {
            GameView.drawSprite(scr, 82, 1, trackX, py);
        }
        GameView.drawSprite(scr, 82, 2, trackX, barBottom - segment);
    }

    /**
     * Draws messageStack's first entry in a framed box on the lower half of the screen, or the
     * last entry while paused, with a scroll knob when the text is taller than the box. The box
     * shrinks to fit short text and sits above the soft-key bar. Outside pause it enables key 141
     * once messageReadyTime has passed.
     */
    public static void drawMessage(Graphics scr) {
        menuStartY = GameView.screenHeight >> 1;
        int index = 0;
        if (GameView.paused) {
            index = messageStack.size() - 1;
            menuStartY += GameView.spriteInfo[80][4];
        }
        String[] lines = (String[]) messageStack.elementAt(index);
        // HG.drawScrollBar(null) returns a height that is kept free at the bottom of the screen
        // without drawing anything.
        menuHeight = GameView.screenHeight - (GameView.screenHeight >> 1) - HG.drawScrollBar(null);
        menuWidth = GameView.screenWidth;
        int textWidth = menuWidth - GameView.spriteInfo[81][3] + 2 - 10;
        int textHeight = menuHeight - GameView.spriteInfo[81][4] - 2;
        int lineHeight = GameView.fonts[2].getHeight();
        // Content height is the line count times the line height, plus 8; four lines of 14 pixels
        // need 64.
        int contentHeight = lines.length * lineHeight + 8;
        if (contentHeight < menuHeight) {
            menuHeight = contentHeight;
            textHeight = menuHeight - 16;
            menuStartY = GameView.screenHeight - (GameView.paused ? 0 : HG.drawScrollBar(null)) - menuHeight;
        }
        int available = textHeight;
        // The text area is rounded up to whole lines, one more than fit. With textHeight 100 and
        // line height 14: 100 / 14 = 7, so fitted is 112 and shift is -12, and the box top moves
        // up 12 pixels and grows by 12.
        int fitted = (textHeight / lineHeight + 1) * lineHeight;
        int shift = available - fitted;
        menuStartY += shift;
        menuHeight -= shift;
        GameView.setTextArea(9, GameView.spriteInfo[81][3] + 2, menuStartY, textWidth, fitted, 113);
        short scroll = GameView.scrollPositions[29];
        // minScroll is layoutValues[93] less the full text height, and is negative when the text
        // overflows. Scroll positions run from 0 down to minScroll.
        int minScroll = GameView.layoutValues[93] - lines.length * lineHeight;
        boolean canScrollBack = scroll < 0;
        boolean canScrollOn = scroll > minScroll;
        scr.setClip(0, menuStartY - GameView.spriteInfo[81][4], menuWidth, menuHeight + GameView.spriteInfo[81][4]);
        drawFrame(scr, 0, menuStartY - GameView.spriteInfo[81][4], menuWidth, menuHeight + GameView.spriteInfo[81][4]);
        scr.setColor(GameView.colors[1]);
        int quarterWidth = menuWidth >> 2;
        if (minScroll < 0 && (canScrollBack || canScrollOn)) {
            int trackTop = menuStartY - 4;
            int trackBottom = menuStartY - 4 + menuHeight - GameView.spriteInfo[81][4];
            int position = 0;
            if (minScroll < 0) {
                // 16.16 fixed-point share of the scroll range, times the track length. Scroll -30
                // of minScroll -60 on an 80-pixel track gives (30 << 16) / 60 = 32768, times 80 is
                // 2621440, and >> 16 gives 40, halfway down.
                position = (-scroll << 16) / -minScroll * (trackBottom - trackTop);
            }
            int knobY = (position >> 16) + trackTop;
            if (knobY < trackTop) {
                knobY = trackTop;
            }
            if (knobY > trackBottom) {
                knobY = trackBottom;
            }
            GameView.drawSprite(scr, 83, 0, GameView.spriteInfo[81][3] - GameView.spriteInfo[83][3], knobY);
        }
        GameView.drawTextLines(lines, 9, GameView.fonts[2], scr);
        if (!GameView.paused) {
            if (System.currentTimeMillis() > messageReadyTime) {
                HG.pendingUp = 141;
                HG.pendingDown = -1;
            } else {
                HG.pendingUp = -1;
                HG.pendingDown = -1;
            }
            HG.drawScrollBar(scr);
        }
    }

    /**
     * Returns the world position of a unit (kind 1, with the altitude from field 32) or of a
     * building centre (kind 2, fields 17 and 18), and zeros for any other kind. The result is the
     * shared coords array, which each call overwrites.
     */
    public static int[] positionOf(int kind, int index) {
        coords[0] = 0;
        coords[1] = 0;
        coords[2] = 0;
        switch (kind) {
            case 1:
                {
                    coords[0] = GameView.units[index][0];
                    coords[1] = GameView.units[index][1];
                    int altitude = GameView.units[index][32];
                    coords[2] = altitude;
                    break;
                }
            case 2:
                coords[0] = GameView.buildings[index][17];
                coords[1] = GameView.buildings[index][18];
                coords[2] = 0;
                break;
            default:
                break;
        }
        return coords;
    }

    /**
     * For buildings of type id 11, zeroes the low half of the main animation's field 2.
     */
    public static void resetAnimationFrame(int index) {
        int typeIndex = GameView.buildings[index][5];
        if (typeIndex >= 0 && GameView.buildingTypes[typeIndex][0] == 11) {
            short anim = (short) (GameView.buildings[index][21] & 0xffff);
            GameView.animations[anim][2] &= ~0xffff;
            GameView.animations[anim][2] |= 0;
        }
    }

    /**
     * Draws one projectile at world x and y, raised by z, but only when its tile is explored. kind
     * (field 13) chooses the style: 0 and 1 are beams from the source to the target point, 3, 9
     * and 10 are flickering sparks, 5 to 7 are animated sprites, 4 and 11 to 13 draw nothing, and
     * other kinds draw a 2 by 2 dot. Case 0 falls through into 1, and 9 into 3 and then 10.
     */
    public static void drawProjectile(Graphics scr, int x, int y, int z, int index) {
        int[] projectile = GameView.projectiles[index];
        int kind = projectile[13];
        int tileX = x >> 13;
        int tileY = y >> 13;
        if (tileX >= 0 && tileY >= 0 && tileX < GameView.explored.length && tileY < GameView.explored[tileX].length && GameView.explored[tileX][tileY] > 0) {
            int sx = (x - cx) * 16 >> 13;
            int sy = ((y - cy) * 16 >> 13) - (z * 16 >> 13);
            switch (kind) {
                case 0:
                    // A beam whose source building slot is no longer occupied sets field 7 to -1
                    // and draws nothing.
                    if (GameView.buildings[projectile[10]][5] < 0) {
                        projectile[7] = -1;
                        break;
                    }
                case 1:
                    {
                        // Fields 9 and 10 hold the source kind and index; the beam starts at the
                        // source position, raised by its altitude.
                        int[] source = positionOf(projectile[9], projectile[10]);
                        int startX = source[0];
                        int startY = source[1] - source[2];
                        if (kind == 1) {
                            int anim = GameView.units[projectile[10]][37];
                            short direction = (short) ((GameView.animations[anim][1] & ~0xffff) >> 16);
                            // Unit beams start from a per-direction offset in offsets rows 16
                            // onward, given in pixels and converted to world units by multiplying
                            // by 512.
                            startX += GameView.offsets[16 + direction][0] * 8192 / 16;
                            startY += GameView.offsets[16 + direction][1] * 8192 / 16;
                        } else {
                            int typeIndex = GameView.buildings[projectile[10]][5];
                            if (typeIndex >= 0 && GameView.buildingTypes[typeIndex][0] == 9) {
                                // Buildings with type id 9 start the beam 4 pixels left and 5
                                // pixels up (2048 and 2560 units).
                                startX -= 2048;
                                startY -= 2560;
                            }
                        }
                        positionOf(projectile[7], projectile[8]);
                        // The end point is fields 5 and 6, raised by field 15.
                        int endX = projectile[5];
                        int endY = projectile[6] - projectile[15];
                        int fromX = (startX - cx) * 16 >> 13;
                        int fromY = (startY - cy) * 16 >> 13;
                        int deltaX = (endX - startX) * 16 >> 13;
                        int deltaY = (endY - startY) * 16 >> 13;
                        // While the game runs, the far end jitters by HG.randomRange(-2, 2) pixels
                        // on each frame.
                        if (GameView.state != 8 && !GameView.paused) {
                            deltaX += HG.randomRange(-2, 2);
                            deltaY += HG.randomRange(-2, 2);
                        }
                        if (kind == 0) {
                            scr.setColor(GameView.colors[0]);
                        } else {
                            scr.setColor(GameView.colors[12]);
                        }
                        int shiftY = 1;
                        int shiftX = 1;
                        // The beam is thickened across its main direction: a mostly horizontal
                        // beam is offset in y, and a mostly vertical one in x. Eight lines in the
                        // beam colour cover offsets of -1, 0 and +1, then a colour 0 line is drawn
                        // down the middle.
                        if (GameView.abs(deltaX) > GameView.abs(deltaY)) {
                            shiftX = 0;
                        } else {
                            shiftY = 0;
                        }
                        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        scr.drawLine(fromX, fromY, fromX + deltaX, fromY + deltaY);
                        scr.drawLine(fromX + shiftX, fromY + shiftY, fromX + deltaX + shiftX, fromY + deltaY + shiftY);
                        scr.drawLine(fromX, fromY, fromX + deltaX + shiftX, fromY + deltaY + shiftY);
                        scr.drawLine(fromX + shiftX, fromY + shiftY, fromX + deltaX, fromY + deltaY);
                        scr.drawLine(fromX - shiftX, fromY - shiftY, fromX + deltaX - shiftX, fromY + deltaY - shiftY);
                        scr.drawLine(fromX + shiftX, fromY + shiftY, fromX + deltaX + shiftX, fromY + deltaY + shiftY);
                        scr.drawLine(fromX - shiftX, fromY - shiftY, fromX + deltaX + shiftX, fromY + deltaY + shiftY);
                        scr.drawLine(fromX + shiftX, fromY + shiftY, fromX + deltaX - shiftX, fromY + deltaY - shiftY);
                        scr.setColor(GameView.colors[0]);
                        scr.drawLine(fromX, fromY, fromX + deltaX, fromY + deltaY);
                        break;
                    }
                case 9:
                    {
                        short anim = (short) (GameView.buildings[projectile[10]][21] & 0xffff);
                    }
                case 3:
                    // Kind 3 starts from the unit's per-direction pixel offset in offsets rows 20
                    // onward.
                    if (kind == 3) {
                        int anim = GameView.units[projectile[10]][37];
                        short direction = (short) ((GameView.animations[anim][1] & ~0xffff) >> 16);
                        sx += GameView.offsets[20 + direction][0];
                        sy += GameView.offsets[20 + direction][1];
                    }
                case 10:
                    {
                        int outerColor;
                        int middleColor;
                        int innerColor;
                        // Kinds 3 and 10 use colours 6, 7 and 5; kind 9 reaches this point and
                        // uses colours 12, 13 and 11.
                        if (kind != 3 && kind != 10) {
                            outerColor = GameView.colors[12];
                            middleColor = GameView.colors[13];
                            innerColor = GameView.colors[11];
                            int typeIndex = GameView.buildings[projectile[10]][5];
                        } else {
                            outerColor = GameView.colors[6];
                            middleColor = GameView.colors[7];
                            innerColor = GameView.colors[5];
                        }
                        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        scr.setColor(outerColor);
                        scr.fillRect(sx - 2, sy - 2, 4, 4);
                        scr.setColor(middleColor);
                        // While the game runs, the two inner squares jitter by up to one pixel. In
                        // state 8 or while paused they stay at the point.
                        if (GameView.state != 8 && !GameView.paused) {
                            scr.fillRect(sx + HG.randomRange(-1, 1), sy + HG.randomRange(-1, 1), 3, 3);
                            scr.setColor(innerColor);
                            scr.fillRect(sx + HG.randomRange(-1, 1), sy + HG.randomRange(-1, 1), 3, 3);
                            break;
                        }
                        scr.fillRect(sx, sy, 3, 3);
                        scr.setColor(innerColor);
                        scr.fillRect(sx, sy, 3, 3);
                        break;
                    }
                case 4:
                case 11:
                case 12:
                case 13:
                    break;
                case 5:
                    {
                        int px = sx;
                        int py = sy;
                        // Kinds 5, 6 and 7 draw sprites 23, 26 and 25 with a frame from
                        // GameView.animationFrame on fields 2 and 3; kinds 5 and 6 add a fixed
                        // pixel offset from offsets rows 32 and 33.
                        int frame = GameView.animationFrame(projectile[2], projectile[3], true);
                        for (int k = 0; k < 1; k++) {
                            GameView.drawSprite(scr, 23, frame, px + GameView.offsets[32 + k][0], py + GameView.offsets[32 + k][1]);
                        }
                        break;
                    }
                case 6:
                    {
                        int px = sx;
                        int py = sy;
                        int frame = GameView.animationFrame(projectile[2], projectile[3], true);
                        for (int k = 0; k < 1; k++) {
                            GameView.drawSprite(scr, 26, frame, px + GameView.offsets[33 + k][0], py + GameView.offsets[33 + k][1]);
                        }
                        break;
                    }
                case 7:
                    GameView.drawSprite(scr, 25, GameView.animationFrame(projectile[2], projectile[3], true), sx, sy);
                    break;
                default:
                    scr.fillRect(sx - 1, sy - 1, 2, 2);
                    break;
            }
            return;
        }
    }

    /**
     * Runs one logic step. It clears the sound queue, refreshes the menu or performs a requested
     * save, and advances the current state (loading, splash, play, placement or upgrade). It then
     * shows a pending tip and plays one randomly chosen sound from those queued during the step,
     * so simultaneous requests produce a single sound.
     */
    public static void update() {
        GameView.soundQueue.removeAllElements();
        if (HG.inMenu) {
            HG.refreshScreen();
        } else if (GameView.saveRequested) {
            GameView.save();
            GameView.saveRequested = false;
        }
        switch (GameView.state) {
            case 1:
                // Once loading reports 100, it waits one more second, then drops the loader,
                // enters state 4 with menu screen 47 and starts the Launcher.
                if (GameView.loader != null && Loader.progress >= 100) {
                    if (GameView.loadDoneTime < 0L) {
                        GameView.loadDoneTime = System.currentTimeMillis() + 1000L;
                    }
                    if (GameView.loadDoneTime < System.currentTimeMillis()) {
                        GameView.loader = null;
                        GameView.setState(4);
                        HG.inMenu = true;
                        HG.pushScreen(47);
                        Launcher.start(HG.midlet);
                    }
                }
                break;
            case 2:
                // Shows the splash images /s00.png, /s01.png and so on, three seconds each; a zero
                // splashTime loads the next image at once. When an image fails to load, the splash
                // ends and state 1 begins.
                if (System.currentTimeMillis() < GameView.splashTime + 3000L && GameView.splashTime != 0L) {
                    break;
                }
                GameView.splashTime = System.currentTimeMillis();
                try {
                    GameView.splashImage = null;
                    GameView.splashImage = Image.createImage(new StringBuffer().append("/s0").append(GameView.splashIndex).append(".").append("png")
                            .toString());
                    GameView.splashIndex++;
                    break;
                } catch (Exception e) {
                    GameView.splashImage = null;
                    GameView.setState(1);
                    break;
                }
            case 5:
            case 6:
                {
                    if (GameView.suspended) {
                        break;
                    }
                    // bestRank only ever rises to the current rank.
                    int rank = GameView.getRank();
                    if (rank > GameView.bestRank) {
                        GameView.bestRank = rank;
                    }
                    // The simulation steps run in this order on every frame.
                    GameView.updateWorld();
                    GameView.updateBuildings();
                    GameView.updateUnits();
                    GameView.updateProjectiles();
                    GameView.updateEffects();
                    GameView.updatePowers();
                    GameView.updateSpawning();
                    GameView.updateAlerts();
                    GameView.updateResources();
                    // At most one message starts per step, because the checks below run in
                    // priority order as an else-if chain. Each message switches to state 8, so the
                    // remaining checks wait until play resumes.
                    if (GameView.pendingMessage.length() > 1) {
                        pushMessage(GameView.pendingMessage);
                        GameView.pendingMessage = "";
                        GameView.pendingMessageShown = false;
                        GameView.pendingMessageQueued = false;
                    } else if (GameView.introOffsetY <= 0 && !GameView.waveMessageShown) {
                        if (GameView.survivalMode) {
                            if (GameView.wave > 0) {
                                showCategoryMessage(HG.randomRange(131081, 131086));
                                GameView.waveMessageShown = true;
                            } else {
                                // In survival mode before the first wave, a scripted sequence
                                // shows one message per step: steps 0 to 3 use ids 219 to 222,
                                // steps 4 and 5 use 65556 and 65557, step 6 uses 131091, and step
                                // 7 uses 131092. Step 14 (id 131099) adds the wave timer and ends
                                // the sequence, and the other steps use 131092 plus the step minus
                                // 7.
                                if (tutorialStep <= 3) {
                                    showMessageId(219 + tutorialStep, 27, 28);
                                } else if (tutorialStep > 3 && tutorialStep < 6) {
                                    showMessageId(65556 + tutorialStep - 4, 27, 28);
                                } else if (tutorialStep > 5 && tutorialStep < 7) {
                                    showMessageId(131091, 27, 28);
                                } else if (tutorialStep == 7) {
                                    showMessageId(131092, 27, 28);
                                } else if (131092 + tutorialStep - 7 == 131099) {
                                    messageCategory = 131092 + tutorialStep - 7 >> 16;
                                    String intro = HG.getString(131092 + tutorialStep - 7);
                                    // waveTimer is in milliseconds: 65000 prints as 1:05, while
                                    // 45000 prints 45 followed by a different unit string.
                                    int minutes = GameView.waveTimer / 1000 / 60;
                                    int seconds = GameView.waveTimer / 1000 % 60;
                                    String message;
                                    if (minutes > 0) {
                                        String prefix = new StringBuffer().append(intro).append("\n").append(HG.getString(131077))
                                                .append(" ").append(minutes).append(":").toString();
                                        if (seconds < 10) {
                                            prefix = new StringBuffer().append(prefix).append("0").toString();
                                        }
                                        message = new StringBuffer().append(prefix).append(seconds).append(" ").append(HG.getString(131080))
                                                .toString();
                                    } else {
                                        message = new StringBuffer().append(intro).append("\n").append(HG.getString(131077)).append(" ")
                                                .append(seconds).append(" ").append(HG.getString(131090)).toString();
                                    }
                                    pushMessage(message);
                                    GameView.waveMessageShown = true;
                                    showSpawnMarkers = true;
                                } else {
                                    showMessageId(131092 + tutorialStep - 7, 27, 28);
                                }
                                tutorialStep++;
                            }
                        } else {
                            if (GameView.wave != 0) {
                                // Finds the table row in force for the previous wave: the row
                                // before the first one whose field 0 exceeds wave - 1, or the last
                                // row. A message is shown only when the current row's field 1 is
                                // higher than that row's.
                                int previous = GameView.waveTable.length - 1;
                                for (int k = 0; k < GameView.waveTable.length; k++) {
                                    if (GameView.waveTable[k][0] > GameView.wave - 1) {
                                        previous = k - 1;
                                        break;
                                    }
                                }
                                if (GameView.waveTable[GameView.waveTableIndex][1] > GameView.waveTable[previous][1]) {
                                    switch (GameView.waveTable[GameView.waveTableIndex][1]) {
                                        case 2:
                                        case 3:
                                            showCategoryMessage(131074);
                                            break;
                                        case 4:
                                            showCategoryMessage(131072);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // The first wave outside survival mode sets spawnCount to 100.
                                GameView.spawnCount = 100;
                                showCategoryMessage(131076);
                            }
                            showSpawnMarkers = true;
                            GameView.waveMessageShown = true;
                        }
                    } else if (!GameView.introShown) {
                        showCategoryMessage(196614);
                        GameView.introShown = true;
                    } else if (GameView.phase == 10 && GameView.waveMessageTimer < 0 && GameView.wave > 0) {
                        GameView.waveMessageTimer = Integer.MAX_VALUE;
                        showSpawnMarkers = true;
                        if (GameView.survivalMode) {
                            String message;
                            // Sub-wave 4 of waves 4, 9, 14, 19 and 24 uses its own string and
                            // category 3; other waves use 131078 and category 2.
                            if (GameView.subWave == 4) {
                                if (GameView.wave == 4) {
                                    message = HG.getString(196609);
                                    messageCategory = 3;
                                } else if (GameView.wave == 9) {
                                    message = HG.getString(196610);
                                    messageCategory = 3;
                                } else if (GameView.wave == 14) {
                                    message = HG.getString(196611);
                                    messageCategory = 3;
                                } else if (GameView.wave == 19) {
                                    message = HG.getString(196612);
                                    messageCategory = 3;
                                } else if (GameView.wave == 24) {
                                    message = HG.getString(196613);
                                    messageCategory = 3;
                                } else {
                                    message = HG.getString(131078);
                                    messageCategory = 2;
                                }
                            } else {
                                String intro;
                                // Otherwise the opening text depends on the row's group count in
                                // field 2 and, for a single group, on field 1; the timer is then
                                // appended as m:ss or as plain seconds.
                                if (GameView.waveTable[GameView.waveTableIndex][2] == 1) {
                                    if (GameView.waveTable[GameView.waveTableIndex][1] == 1) {
                                        messageCategory = 2;
                                        intro = HG.getString(131076);
                                    } else if (GameView.waveTable[GameView.waveTableIndex][1] < 4) {
                                        messageCategory = 2;
                                        intro = HG.getString(131074);
                                    } else {
                                        messageCategory = 2;
                                        intro = HG.getString(131072);
                                    }
                                } else if (GameView.waveTable[GameView.waveTableIndex][2] < 4) {
                                    messageCategory = 2;
                                    intro = HG.getString(131075);
                                } else {
                                    messageCategory = 2;
                                    intro = HG.getString(131073);
                                }
                                int minutes = GameView.waveTimer / 1000 / 60;
                                int seconds = GameView.waveTimer / 1000 % 60;
                                if (minutes > 0) {
                                    String prefix = new StringBuffer().append(intro).append("\n").append(HG.getString(131077))
                                            .append(" ").append(minutes).append(":").toString();
                                    if (seconds < 10) {
                                        prefix = new StringBuffer().append(prefix).append("0").toString();
                                    }
                                    message = new StringBuffer().append(prefix).append(seconds).append(" ").append(HG.getString(131080))
                                            .toString();
                                } else {
                                    message = new StringBuffer().append(intro).append("\n").append(HG.getString(131077)).append(" ")
                                            .append(seconds).append(" ").append(HG.getString(131090)).toString();
                                }
                            }
                            pushMessage(message);
                        }
                    } else if (GameView.survivalMode && GameView.phase == 10 && GameView.waveMessageTimer < 0 && GameView.wave == 0 && GameView.subWave == 4) {
                        GameView.waveMessageTimer = Integer.MAX_VALUE;
                        String message = HG.getString(131078);
                        messageCategory = 2;
                        pushMessage(message);
                    } else if (GameView.pendingNotice) {
                        showCategoryMessage(65536);
                        GameView.pendingNotice = false;
                    }
                    // The phase 10 countdowns subtract the frame time. When waveTimer reaches 0
                    // the game enters state 11, whose setup in enterState spawns the next group.
                    if (GameView.phase == 10 && GameView.introOffsetY <= 0) {
                        GameView.waveTimer = (int) (GameView.waveTimer - GameView.frameTime);
                        GameView.waveMessageTimer = (int) (GameView.waveMessageTimer - GameView.frameTime);
                        if (GameView.waveTimer <= 0) {
                            GameView.setState(11);
                        }
                    }
                    // With no enemies left in phase 11, survival mode's sub-wave 5 runs endDelay
                    // as a small state machine: -1 becomes 2000, positive values count down to 0,
                    // and at 0 the end-of-wave message is shown. Every other case finishes the
                    // wave, resets endDelay to -1 and enters state 10.
                    if (GameView.enemiesLeft <= 0 && GameView.phase == 11) {
                        GameView.alertActive = false;
                        if (GameView.subWave == 5 && GameView.survivalMode) {
                            if (GameView.endDelay > 0) {
                                GameView.endDelay = (int) (GameView.endDelay - GameView.frameTime);
                                if (GameView.endDelay < 0) {
                                    GameView.endDelay = 0;
                                }
                                break;
                            }
                            if (GameView.endDelay < 0) {
                                GameView.endDelay = 2000;
                                break;
                            }
                            if (GameView.endDelay == 0) {
                                // When the next wave would be number 25, the final message is
                                // shown instead.
                                if (GameView.wave + 1 == 25) {
                                    showMessageId(131079, 39, 33);
                                    HG.playNext(0);
                                    break;
                                }
                                // The health of building slot 0 picks the message: 120 of 300 is
                                // 40 percent, which falls in the up-to-50 band and shows 131088.
                                // Above 75 percent a random one of 65541 to 65544 is used.
                                int healthPercent = (short) (GameView.buildings[0][12] & 0xffff) * 100 / (short) ((GameView.buildings[0][12] & ~0xffff) >> 16);
                                int messageId;
                                if (healthPercent <= 25) {
                                    messageId = 131087;
                                } else if (healthPercent <= 50) {
                                    messageId = 131088;
                                } else if (healthPercent <= 75) {
                                    messageId = 131089;
                                } else {
                                    messageId = HG.randomRange(65541, 65544);
                                }
                                GameView.finishWave();
                                showMessageId(messageId, 32, 33);
                                HG.playNext(6);
                            }
                            break;
                        }
                        GameView.finishWave();
                        GameView.endDelay = -1;
                        GameView.setState(10);
                    }
                    break;
                }
            case 7:
                {
                    int placed = -1;
                    // Armed special powers 6, 9 and 8 place through placeSpecial and charge their
                    // gold cost from field 6. Power 9 first removes an existing type-20 building
                    // and power 8 an existing type-19 one; the scan stops at the first building of
                    // either type, so only that one is recorded. All three powers are disarmed
                    // after a successful placement.
                    if (GameView.powers[6][8] == 1 || GameView.powers[9][8] == 1 || GameView.powers[8][8] == 1) {
                        int existingType20 = -1;
                        int existingType19 = -1;
                        for (int k = 0; k < GameView.BUILDING_SLOTS; k++) {
                            if (GameView.buildings[k][5] >= 0) {
                                if (GameView.buildingTypes[GameView.buildings[k][5]][0] == 20) {
                                    existingType20 = k;
                                    break;
                                }
                                if (GameView.buildingTypes[GameView.buildings[k][5]][0] == 19) {
                                    existingType19 = k;
                                    break;
                                }
                            }
                        }
                        int typeIndex = GameView.typeIndex(GameView.buildSelection, GameView.buildVariant);
                        if ((placed = GameView.placeSpecial(GameView.cursorTileX, GameView.cursorTileY, typeIndex)) >= 0) {
                            if (GameView.powers[6][8] == 1) {
                                GameView.gold -= GameView.powers[6][6];
                            }
                            if (GameView.powers[9][8] == 1) {
                                if (existingType20 >= 0) {
                                    GameView.removeBuilding(existingType20);
                                }
                                GameView.gold -= GameView.powers[9][6];
                            }
                            if (GameView.powers[8][8] == 1) {
                                if (existingType19 >= 0) {
                                    GameView.removeBuilding(existingType19);
                                }
                                GameView.gold -= GameView.powers[8][6];
                            }
                            GameView.powers[6][8] = 0;
                            GameView.powers[9][8] = 0;
                            GameView.powers[8][8] = 0;
                        }
                    } else if (GameView.relocation != null) {
                        // Moving a building: the slot found at the original tile is moved to the
                        // cursor tile. Type indices 6 and 13 use moveSpecialBuilding instead of
                        // moveBuilding.
                        int index = GameView.indexAt((short) (GameView.relocation[0] & 0xffff), (short) ((GameView.relocation[0] & ~0xffff) >> 16));
                        if (GameView.buildings[index][5] != 6 && GameView.buildings[index][5] != 13) {
                            GameView.moveBuilding((short) (GameView.relocation[0] & 0xffff), (short) ((GameView.relocation[0] & ~0xffff) >> 16), index,
                                    GameView.cursorTileX, GameView.cursorTileY);
                        } else {
                            GameView.moveSpecialBuilding((short) (GameView.relocation[0] & 0xffff), (short) ((GameView.relocation[0] & ~0xffff) >> 16), index,
                                    GameView.cursorTileX, GameView.cursorTileY);
                        }
                        GameView.relocation = null;
                    } else {
                        // A normal build uses the menu slot from levelList, offset by one as in
                        // drawPlacement.
                        int slot = GameView.levelList[GameView.buildSelection + 1];
                        placed = GameView.build(GameView.cursorTileX, GameView.cursorTileY, slot, GameView.buildVariant);
                    }
                    // After a placement, sound 10 plays unless the new building's type id is 3,
                    // 17, 19 or 20; either way play returns to state 5.
                    if (placed >= 0) {
                        int index = GameView.indexAt(GameView.cursorTileX, GameView.cursorTileY);
                        int category = GameView.buildingTypes[GameView.buildings[index][5]][0];
                        if (category != 3 && category != 19 && category != 17 && category != 20) {
                            HG.playNext(10);
                        }
                    }
                    GameView.setState(5);
                    break;
                }
            case 9:
                {
                    int level = HG.menuItems[HG.selectedIndex * 4 + 2];
                    // Applies the upgrade level chosen in the menu to the building at the cursor,
                    // with sound 10 unless its type id is 3, 19 or 20.
                    if (GameView.upgradeAt(GameView.cursorTileX, GameView.cursorTileY, level) != -1) {
                        int index = GameView.indexAt(GameView.cursorTileX, GameView.cursorTileY);
                        int category = GameView.buildingTypes[GameView.buildings[index][5]][0];
                        if (category != 3 && category != 19 && category != 20) {
                            HG.playNext(10);
                        }
                    }
                    GameView.setState(5);
                    break;
                }
            default:
                break;
        }
        // If another message was pushed during this step, the state is already 8, so savedState
        // still holds the earlier state.
        if (GameView.pendingTip) {
            showCategoryMessage(65537);
            GameView.pendingTip = false;
        }
        int size = GameView.soundQueue.size();
        if (size > 0) {
            HG.playNext(((Integer) GameView.soundQueue.elementAt(HG.randomRange(0, size - 1))).intValue());
        }
    }

    /**
     * Paints one frame for the current state. While a loader exists in state 4 or later, it only
     * draws a centred loading string and drops the loader once progress reaches 100. Otherwise it
     * clears the screen to black and draws the state's screen: the loading bar, a splash image,
     * the game view, the game view with a message, or a result screen.
     */
    public static void paint(Graphics scr) {
        if (GameView.loader != null && GameView.state >= 4) {
            if (Loader.progress >= 100) {
                GameView.loader = null;
            }
            int background = GameView.colors[1];
            int foreground = GameView.colors[0];
            String message = HG.getString(145);
            scr.setColor(background);
            scr.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            scr.setFont(GameView.fonts[1]);
            scr.setColor(foreground);
            // Anchor 17 is Graphics.TOP | HCENTER, so the text is centred on x.
            scr.drawString(message, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 17);
        } else {
            scr.setColor(0);
            scr.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            switch (GameView.state) {
                case 1:
                    {
                        if (GameView.loader == null) {
                            break;
                        }
                        int centerX = GameView.screenWidth >> 1;
                        int height = GameView.fonts[1].getHeight();
                        int progress = Loader.progress;
                        // The bar is half the screen wide: at progress 50 on a 240-pixel screen
                        // the fill is (120 - 3) * 50 / 100 = 58 pixels.
                        if (progress > 100) {
                            progress = 100;
                        }
                        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        // Reading the colour is guarded, and a fixed fallback colour is used if it
                        // throws.
                        try {
                            scr.setColor(GameView.colors[0]);
                        } catch (Exception e) {
                            scr.setColor(16777215);
                        }
                        scr.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                        if (GameView.splashImage != null) {
                            // Anchor 3 is HCENTER | VCENTER, which centres the image on the
                            // screen.
                            scr.drawImage(GameView.splashImage, GameView.screenWidth / 2, GameView.screenHeight / 2, 3);
                        }
                        int textY = GameView.screenHeight - height - 2 * (GameView.screenHeight >> 4);
                        scr.setColor(GameView.colors[1]);
                        try {
                            scr.drawString(HG.getString(145), centerX, textY - height, 17);
                        } catch (Exception e) {}
                        int barY = textY + (GameView.screenHeight >> 4 >> 1);
                        scr.drawRect(centerX - (GameView.screenWidth >> 1) / 2, barY, GameView.screenWidth >> 1, GameView.screenHeight >> 4);
                        scr.fillRect(centerX + 2 - (GameView.screenWidth >> 1) / 2, barY + 2, ((GameView.screenWidth >> 1) - 3) * progress / 100,
                                (GameView.screenHeight >> 4) - 3);
                        break;
                    }
                case 2:
                    scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    scr.setColor(16777215);
                    scr.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    if (GameView.splashImage != null) {
                        scr.drawImage(GameView.splashImage, GameView.screenWidth / 2, GameView.screenHeight / 2, 3);
                    }
                    break;
                case 5:
                case 6:
                    if (GameView.suspended) {
                        break;
                    }
                    // The camera is updated in paint, before drawWorld reads it, so it moves once
                    // per painted frame.
                    updateCamera();
                    drawWorld(scr);
                    GameView.drawMarkers(scr);
                    scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    GameView.drawHud(scr);
                    // State 6 shows the placement preview; otherwise the cursor appears once
                    // introOffsetY reaches 0. The info panel is skipped while a menu is open.
                    if (GameView.state == 6) {
                        drawPlacement(scr);
                    } else if (GameView.introOffsetY <= 0) {
                        drawCursor(scr);
                    }
                    if (!HG.inMenu) {
                        drawInfoPanel(scr, 0);
                    }
                    break;
                case 8:
                    if (GameView.suspended) {
                        break;
                    }
                    drawWorld(scr);
                    GameView.drawHud(scr);
                    drawMessage(scr);
                    break;
                case 12:
                case 13:
                case 14:
                    {
                        scr.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        // States 12 to 14 draw a result header from string 107, 38 or 47. A second
                        // header is added when the score beats the stored best for the mode:
                        // campaignScore in survival mode, freeplayScore otherwise. The message box
                        // and soft keys 1 and 9 follow.
                        if (GameView.state == 12 && GameView.titleBackdrop) {
                            drawTitleBackdrop(scr);
                        } else {
                            drawWorld(scr);
                        }
                        int top = 0;
                        boolean newHighScore = false;
                        if (GameView.state == 12) {
                            top = HG.drawHeader(scr, HG.getString(107), 2, 0);
                        } else if (GameView.state == 13) {
                            top = HG.drawHeader(scr, HG.getString(38), 2, 0);
                        } else if (GameView.state == 14) {
                            top = HG.drawHeader(scr, HG.getString(47), 2, 0);
                        }
                        if (GameView.survivalMode) {
                            if (GameView.score > GameView.campaignScore) {
                                newHighScore = true;
                            }
                        } else if (GameView.score > GameView.freeplayScore) {
                            newHighScore = true;
                        }
                        if (newHighScore) {
                            HG.drawHeader(scr, HG.getString(137), 1, top);
                        }
                        drawMessage(scr);
                        HG.leftIcon = 1;
                        HG.rightIcon = 9;
                        HG.drawScrollBar(scr);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the state just entered. State 1 loads the first splash and starts the Loader; 2
     * resets the splash sequence and input; 4 opens menu screen 0; 5 resets the info text areas;
     * 10 prepares the next sub-wave countdown; 11 starts a sub-wave and spawns its enemies.
     */
    public static void enterState() {
        switch (GameView.state) {
            case 1:
                try {
                    GameView.splashImage = Image.createImage("/s00.png");
                } catch (Exception e) {}
                GameView.loader = new Loader(HG.gameView, 1);
                GameView.loadDoneTime = -1L;
                break;
            case 2:
                GameView.splashImage = null;
                GameView.splashIndex = 0;
                HG.inMenu = false;
                GameView.releaseKeys();
                GameView.clearInput();
                break;
            case 4:
                GameView.splashImage = null;
                HG.pushScreen(0);
                break;
            case 5:
                resetInfoAreas();
                break;
            case 10:
                HG.stopAll();
                HG.playNext(HG.randomRange(2, 3));
                GameView.alertActive = false;
                // Sub-wave 5 ends a wave: the wave counters advance, the message flags and markers
                // reset, and survival mode also resets the field and effects and stores progress;
                // a new wave is then prepared from sub-wave 0. Sub-wave 4 instead shortens the
                // message delay to 100 ms.
                if (GameView.subWave == 5) {
                    if (GameView.survivalMode) {
                        GameView.resetField();
                        GameView.resetEffects();
                        GameView.introOffsetY = GameView.screenHeight / 2;
                        GameView.introOffsetX = GameView.screenWidth / 2;
                    }
                    GameView.wave++;
                    GameView.waveIndex++;
                    showSpawnMarkers = false;
                    GameView.waveMessageShown = false;
                    GameView.introShown = true;
                    GameView.waveMessageTimer = 4000;
                    if (GameView.survivalMode) {
                        // If a menu is open, command 11 is sent and the menu closed before
                        // progress is stored.
                        if (HG.inMenu) {
                            HG.handleCommand(11);
                            HG.inMenu = false;
                            GameView.releaseKeys();
                            GameView.clearInput();
                        }
                        GameView.storeProgress();
                    }
                    GameView.prepareWave();
                    GameView.subWave = 0;
                } else if (GameView.subWave == 4) {
                    GameView.waveMessageTimer = 100;
                }
                // The base countdown grows by 250 ms per wave and 50 ms per sub-wave, capped at
                // maxWaveTime: wave 3, sub-wave 2 gives 2000 + 750 + 100 = 2850 ms. The first
                // sub-wave in survival mode, or in wave 0, gets 10 seconds times (wave + 2) / 2 +
                // 1 instead, without the cap, so wave 3 waits 30000 ms and wave 0 waits 20000 ms.
                GameView.waveTimer = 2000 + GameView.wave * 250 + GameView.subWave * 50;
                if (GameView.waveTimer > GameView.maxWaveTime) {
                    GameView.waveTimer = GameView.maxWaveTime;
                }
                if ((GameView.survivalMode || GameView.wave == 0) && GameView.subWave == 0) {
                    GameView.waveTimer = 10000 * ((GameView.wave + 2) / 2 + 1);
                }
                GameView.phase = 10;
                // Returns to returnState when it is 5 or above and not 13, and to state 5
                // otherwise.
                if (GameView.returnState >= 5 && GameView.returnState != 13) {
                    GameView.setState(GameView.returnState);
                    break;
                }
                GameView.setState(5);
                break;
            case 11:
                GameView.startWave();
                GameView.subWave++;
                GameView.phase = 11;
                // A row with one group (field 2 equal to 1) spawns everything from one side. The
                // side is random when field 1 is 4; otherwise it is a random pick among mainSide,
                // secondSide and thirdSide, limited by field 1. A negative side falls back to
                // mainSide.
                if (GameView.waveTable[GameView.waveTableIndex][2] == 1) {
                    int side;
                    if (GameView.waveTable[GameView.waveTableIndex][1] == 4) {
                        side = HG.randomInt(4);
                    } else {
                        switch (HG.randomInt(Math.abs(GameView.waveTable[GameView.waveTableIndex][1]))) {
                            case 1:
                                side = GameView.secondSide;
                                break;
                            case 2:
                                side = GameView.thirdSide;
                                break;
                            default:
                                side = GameView.mainSide;
                                break;
                        }
                    }
                    if (side < 0) {
                        side = GameView.mainSide;
                    }
                    GameView.spawnFrom(side, GameView.spawnCount);
                } else {
                    // Several groups split spawnCount between mainSide and other sides, wrapping
                    // side numbers into 0 to 3. With two groups, 60 percent goes to the main side
                    // and the rest to one other side: a neighbour one step either way when field 2
                    // is positive, or side plus HG.randomInt(3) when it is negative. Ten units
                    // split as 6 and 4.
                    int groups = Math.abs(GameView.waveTable[GameView.waveTableIndex][2]);
                    int side = GameView.mainSide;
                    int count = GameView.spawnCount;
                    switch (groups) {
                        case 2:
                            {
                                int mainCount = count * 60 / 100;
                                GameView.spawnFrom(side, mainCount);
                                GameView.mainSide = side;
                                int restCount = GameView.spawnCount - mainCount;
                                int otherSide;
                                if (GameView.waveTable[GameView.waveTableIndex][2] < 0) {
                                    otherSide = side + HG.randomInt(3);
                                } else {
                                    int step = HG.randomInt(2);
                                    if (step == 0) {
                                        step = -1;
                                    }
                                    otherSide = side + step;
                                }
                                if (otherSide >= 4) {
                                    otherSide -= 4;
                                } else if (otherSide < 0) {
                                    otherSide += 4;
                                }
                                GameView.spawnFrom(otherSide, restCount);
                                break;
                            }
                        // With three groups, half goes to mainSide and each of two other sides
                        // gets half of the remainder, rounded down: 11 units give 5, 3 and 3, and
                        // 10 units give 5, 2 and 2. The random pick chooses sides -2 and -1, -1
                        // and +1, or +2 and +1 from the main side.
                        case 3:
                            {
                                int mainCount = count * 50 / 100;
                                GameView.spawnFrom(side, mainCount);
                                GameView.mainSide = side;
                                int restCount = (GameView.spawnCount - mainCount) / 2;
                                switch (HG.randomInt(3)) {
                                    case 0:
                                        side -= 2;
                                        if (side < 0) {
                                            side += 4;
                                        }
                                        GameView.spawnFrom(side, restCount);
                                        if (++side >= 4) {
                                            side -= 4;
                                        }
                                        GameView.spawnFrom(side, restCount);
                                        break;
                                    case 1:
                                        if (--side < 0) {
                                            side += 4;
                                        }
                                        GameView.spawnFrom(side, restCount);
                                        side += 2;
                                        if (side >= 4) {
                                            side -= 4;
                                        }
                                        GameView.spawnFrom(side, restCount);
                                        break;
                                    case 2:
                                        side += 2;
                                        if (side >= 4) {
                                            side -= 4;
                                        }
                                        GameView.spawnFrom(side, restCount);
                                        if (--side < 0) {
                                            side += 4;
                                        }
                                        GameView.spawnFrom(side, restCount);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 4:
                            {
                                // With four groups, 40 percent goes to mainSide and a third of the
                                // rest to each of the next three sides; 10 units give 4, then 2, 2
                                // and 2.
                                int mainCount = count * 40 / 100;
                                GameView.spawnFrom(side, mainCount);
                                GameView.mainSide = side;
                                int restCount = (GameView.spawnCount - mainCount) / 3;
                                for (int k = 0; k < 3; k++) {
                                    if (++side >= 4) {
                                        side -= 4;
                                    }
                                    GameView.spawnFrom(side, restCount);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (GameView.returnState >= 5) {
                    GameView.setState(GameView.returnState);
                    break;
                }
                GameView.setState(5);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a loader event. In state 1 it first finishes loading and sets up graphics. Event 1
     * loads graphics set 0, sets sprite 43 up as a grid of 16-pixel frames sized from its image,
     * sets up the camera and creates the Updater. Event 15 picks a graphics set at random and
     * reloads only when it differs from the current one.
     */
    public static void handleEvent(int event) {
        switch (GameView.state) {
            case 1:
                GameView.finishLoading();
                GameView.initGraphics();
                break;
            default:
                break;
        }
        switch (event) {
            case 1:
                GameView.loadGraphicsSet(0);
                // spriteInfo fields 1 and 2 take the image's width and height in 16-pixel steps: a
                // 64 by 48 image gives 4 and 3.
                GameView.spriteInfo[43][1] = GameView.sprites[43].getWidth() / 16;
                GameView.spriteInfo[43][2] = GameView.sprites[43].getHeight() / 16;
                GameView.spriteInfo[43][3] = 16;
                GameView.spriteInfo[43][4] = 16;
                initCamera();
                GameView.updater = new Updater(HG.midlet);
                break;
            case 15:
                {
                    int previous = graphicsSet;
                    graphicsSet = HG.randomInt(1);
                    if (previous != graphicsSet) {
                        GameView.loadGraphicsSet(graphicsSet);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
