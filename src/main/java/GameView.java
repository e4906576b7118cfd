import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and its thread: the frame loop, the state machine, text areas and sprite
 * drawing, the sprite and data tables, the world model and its rules. Everything is static, as
 * HG and WorldRenderer reach it as GameView.X.
 */
public class GameView extends Canvas implements Runnable {
    // One frame of the loop lasts at least this long.
    static final int FRAME_MILLIS = 50;
    // Text areas 0..19, each with ten layout values and three scroll values.
    static final int AREA_COUNT = 20;
    static final int AREA_X = 0;
    static final int AREA_Y = 1;
    static final int AREA_WIDTH = 2;
    static final int AREA_HEIGHT = 3;
    static final int AREA_FLAGS = 4;
    static final int AREA_VISIBLE = 5;
    static final int AREA_BOUNDS = 6;
    static final int SCROLL_STATE = 0;
    static final int SCROLL_DELAY = 1;
    static final int SCROLL_OFFSET = 2;
    // Text area flag: a line wider than its area scrolls sideways.
    static final int FLAG_MARQUEE = 128;
    // The raw key codes of the soft keys; the game draws their labels itself.
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;
    // A message's key command that stands for no key.
    static final int NO_KEY = 33;

    static HG midlet;
    static Thread thread;
    static Updater updater;
    static ShopScreen shopScreen;
    static Loader loader;

    static int screenWidth;
    static int screenHeight;
    static int[] colors;
    static Font[] fonts;
    static Image[] sprites = new Image[96];
    static int[] layoutValues = new int[AREA_COUNT * 10];
    static short[] scrollPositions = new short[AREA_COUNT * 3];
    static int[] point = new int[2];
    static Vector soundQueue = new Vector(1, 1);
    static String pendingMessage = "";
    static boolean pendingMessageShown;
    static boolean pendingMessageQueued;
    static boolean pendingNotice;
    static boolean pendingTip;

    static int state;
    static int returnState = 5;
    static long frameTime;
    static int frameCounter;
    static long playTime;
    static boolean paused;
    static boolean suspended;
    static long loadDoneTime = -1L;
    static Image splashImage;
    static int splashIndex;
    static long splashTime;
    static boolean inGame;
    static boolean hasGame;
    static boolean worldInitialized;
    static boolean titleBackdrop;
    static boolean loadSaved;
    static boolean saveRequested;
    static boolean alternateMusic;
    static int activeLevel = -1;

    // Keys pressed and not handled yet, and the game actions held down as bits.
    static Vector keyQueue = new Vector(4, 4);
    static int heldActions;

    static int cursorX;
    static int cursorY;
    static int cursorTileX;
    static int cursorTileY;
    static int cursorMode;
    static int blinkFrame;
    static int introOffsetX;
    static int introOffsetY;
    static boolean introShown;

    static int[][] buildings;
    static int[][] units;
    static int[][] projectiles;
    static int[][] effects;
    static int[][] animations;
    static byte[][] explored;
    static int selectedBuilding = -1;
    static boolean alertActive;
    static int alertAnimation;
    static int chargeLevel;
    static int[] relocation;
    static int buildSelection;
    static int buildVariant;
    static int lastLevel = -1;
    static int lastStage;
    static int[] pendingPlacements = {-1};

    static int funds;
    static int savedFunds;
    static int gold;
    static int score;
    static int killCount;
    static int bestRank;
    static int campaignScore;
    static int campaignRank;
    static int freeplayScore;
    static int freeplayRank;
    static long freeplayTime;

    static boolean survivalMode;
    static int wave;
    static int subWave;
    static int waveIndex;
    static int waveTableIndex;
    static int waveTimer;
    static int waveMessageTimer;
    static boolean waveMessageShown;
    static int maxWaveTime;
    static int phase;
    static int spawnCount;
    static int spawnSides;
    static int mainSide;
    static int secondSide;
    static int thirdSide;
    static int endDelay = -1;
    static int enemiesLeft;

    static long teamLevels;
    static long teamMaxLevels;
    static long completedFlags;
    static long unlockFlags;
    static boolean allUnlocked;
    static int upgradeIndex = -1;
    static int upgradeTimer = -1;
    static boolean upgradeFinished;

    static int[][] buildingTypes;
    /**
     * Enemy types: 0 reward, 1 armour, 2 attack range, 3 sprite, 4 attack delay (ms), 5 health,
     * 6 speed and 7 attack ratings (1..10), 8 score, 9 projectile kind (0 = none), 11 flying
     * height, 16 flags (2 = dies in an explosion), 17 remains (hi16 type, lo16 value).
     */
    static int[][] unitTypes = {
        {5, 0, 0, 44, 800, 2, 7, 3, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {6, 0, 0, 45, 700, 3, 9, 4, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {8, 1, 0, 46, 900, 5, 3, 4, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {8, 0, 24576, 48, 1200, 4, 5, 6, 25, 3, 0, 0, 0, 0, 0, 0, 0, 0},
        {9, 1, 0, 54, 900, 4, 5, 7, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {12, 4, 0, 51, 1000, 8, 3, 5, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {15, 2, 0, 50, 700, 7, 8, 6, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {10, 0, 0, 55, 900, 3, 6, 4, 30, 0, 0, 16384, 0, 0, 0, 0, 0, 0},
        {25, 3, 0, 57, 1500, 10, 2, 8, 60, 0, 0, 0, 0, 0, 0, 0, 2, 0},
        {14, 0, 32768, 52, 1600, 4, 3, 9, 45, 10, 0, 0, 0, 0, 0, 0, 2, 0}
    };
    static int[][] upgrades;
    static int[][] powers;
    static int[][] waveTable;
    static int[][][] requirements;
    static int[] levelList;
    static int[] levelIndex;
    static int[][] offsets;
    static int[][] directionOffsets;
    static int[][][] tileSets;

    /**
     * Per sprite id: unused, frames per row, rows, frame width, frame height, x offset, y offset,
     * timing (lo16 ticks per frame, hi16 end frame of a one-shot). Each drawn sprite is one image
     * with its frames in a grid.
     */
    static int[][] spriteInfo = new int[96][];

    static {
        int[] building = {0, 4, 4, 32, 32, 0, 0, 0};
        int[] unit = {0, 4, 4, 16, 16, -8, -14, 2};
        for (int id = 0; id < spriteInfo.length; id++) {
            spriteInfo[id] = new int[8];
        }
        int[] buildingIds = {1, 2, 3, 5, 7, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 32, 34, 35};
        for (int i = 0; i < buildingIds.length; i++) {
            System.arraycopy(building, 0, spriteInfo[buildingIds[i]], 0, 8);
        }
        int[] unitIds = {44, 45, 46, 48, 50, 51, 52, 54, 55, 56, 57};
        for (int i = 0; i < unitIds.length; i++) {
            System.arraycopy(unit, 0, spriteInfo[unitIds[i]], 0, 8);
        }
        setSpriteInfo(0, 8, 2, 16, 16, 0, 0, 0);
        setSpriteInfo(12, 8, 4, 32, 32, 0, 0, 0);
        setSpriteInfo(23, 4, 1, 8, 8, -4, -4, 0);
        setSpriteInfo(24, 2, 1, 32, 16, 0, 0, 0);
        setSpriteInfo(25, 4, 1, 8, 8, -4, -4, 0);
        setSpriteInfo(26, 4, 1, 8, 8, -4, -4, 0);
        setSpriteInfo(33, 4, 4, 16, 16, 0, 0, 0);
        setSpriteInfo(38, 0, 8, 0, 0, 0, 0, 0);
        setSpriteInfo(41, 8, 1, 4, 4, -2, -2, 0);
        setSpriteInfo(43, 13, 1, 16, 16, 0, 0, 0);
        setSpriteInfo(47, 4, 1, 16, 16, -8, -14, 2);
        setSpriteInfo(49, 4, 1, 16, 16, -8, -14, 2);
        setSpriteInfo(53, 4, 1, 16, 16, -8, -14, 2);
        setSpriteInfo(58, 4, 1, 16, 16, -8, -14, 0);
        setSpriteInfo(59, 4, 1, 16, 16, -8, -14, 0);
        setSpriteInfo(60, 8, 1, 16, 16, -8, -14, 7 << 16 | 2);
        setSpriteInfo(61, 4, 1, 16, 16, -8, -14, 0);
        setSpriteInfo(62, 8, 6, 24, 24, 0, 0, 0);
        setSpriteInfo(63, 1, 1, 16, 16, -8, 0, 0);
        setSpriteInfo(64, 4, 1, 16, 16, -8, 0, 2);
        setSpriteInfo(65, 1, 1, 8, 8, -4, -4, 0);
        setSpriteInfo(66, 1, 1, 8, 8, -4, -4, 0);
        setSpriteInfo(67, 1, 1, 16, 16, -8, -8, 0);
        setSpriteInfo(68, 1, 1, 16, 16, -8, -8, 0);
        setSpriteInfo(69, 1, 1, 16, 16, -8, -8, 0);
        setSpriteInfo(70, 1, 1, 8, 8, -4, -4, 0);
        setSpriteInfo(71, 1, 1, 24, 24, 0, 0, 0);
        setSpriteInfo(72, 1, 1, 8, 8, 0, 0, 0);
        setSpriteInfo(73, 1, 1, 8, 8, 0, 0, 0);
        setSpriteInfo(74, 1, 1, 8, 8, 0, 0, 0);
        setSpriteInfo(75, 1, 1, 24, 24, 0, 0, 0);
        setSpriteInfo(76, 1, 1, 20, 20, 0, 0, 0);
        setSpriteInfo(77, 1, 1, 16, 16, 0, 0, 0);
        setSpriteInfo(78, 3, 1, 8, 18, 0, 0, 0);
        setSpriteInfo(79, 1, 1, 120, 32, 0, 0, 0);
        setSpriteInfo(80, 9, 1, 24, 16, 0, -16, 0);
        setSpriteInfo(81, 3, 3, 8, 8, 0, 0, 0);
        setSpriteInfo(82, 3, 1, 4, 8, 0, 0, 0);
        setSpriteInfo(83, 1, 1, 6, 12, 0, 0, 0);
        setSpriteInfo(84, 2, 1, 10, 10, 0, 0, 0);
        setSpriteInfo(85, 0, 0, 0, 12, 0, 0, 0);
        setSpriteInfo(86, 1, 1, 12, 12, 0, 0, 0);
        setSpriteInfo(87, 1, 1, 12, 12, 0, 0, 0);
        setSpriteInfo(88, 0, 0, 0, 40, 0, 0, 0);
        setSpriteInfo(92, 4, 1, 32, 16, 0, 0, 0);
        setSpriteInfo(95, 2, 1, 8, 24, 0, 0, 0);
    }

    static void setSpriteInfo(int id, int perRow, int rows, int width, int height, int offsetX, int offsetY, int timing) {
        int[] info = spriteInfo[id];
        info[1] = perRow;
        info[2] = rows;
        info[3] = width;
        info[4] = height;
        info[5] = offsetX;
        info[6] = offsetY;
        info[7] = timing;
    }

    public GameView(HG midlet) {
        GameView.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        for (int area = 0; area < AREA_COUNT; area++) {
            layoutValues[area * 10 + AREA_VISIBLE] = 1;
        }
    }

    protected void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            frameTime = now - last;
            last = now;
            frameCounter++;
            while (keyQueue.size() > 0) {
                int keyCode = ((Integer) keyQueue.elementAt(0)).intValue();
                keyQueue.removeElementAt(0);
                handleKey(keyCode, gameAction(keyCode));
            }
            if (!paused) {
                if ((state == 5 || state == 6) && !suspended) {
                    playTime += frameTime;
                }
                WorldRenderer.update();
            }
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics scr) {
        scr.setClip(0, 0, screenWidth, screenHeight);
        WorldRenderer.paint(scr);
        if (HG.inMenu) {
            HG.drawScreen(scr);
        }
        WorldRenderer.drawPauseScreen(scr);
    }

    /**
     * An interruption pauses the sound and, in a game, freezes it behind the pause screen with
     * the game's statistics on top.
     */
    public void pause() {
        if (paused) {
            return;
        }
        HG.pauseAll();
        if (inGame) {
            paused = true;
            WorldRenderer.showStats();
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            WorldRenderer.closeStats();
            releaseKeys();
            clearInput();
        }
        HG.resumeAll();
    }

    protected void hideNotify() {
        pause();
    }

    /**
     * The state is set before WorldRenderer.enterState runs, which may set another state at once
     * (states 10 and 11 do). Those two remember the play state to return to: 5 or 6, else 5.
     */
    public static void setState(int newState) {
        if (newState == 10 || newState == 11) {
            returnState = state == 5 || state == 6 ? state : 5;
        }
        state = newState;
        WorldRenderer.enterState();
    }

    protected void keyPressed(int keyCode) {
        heldActions |= 1 << gameAction(keyCode);
        keyQueue.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        heldActions &= ~(1 << gameAction(keyCode));
    }

    /** The game action of a key, 0 for the soft keys and keys without one. */
    int gameAction(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
            return 0;
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Forgets the keys held down. */
    public static void releaseKeys() {
        heldActions = 0;
    }

    /** Drops the keys pressed and not handled yet. */
    public static void clearInput() {
        keyQueue.removeAllElements();
    }

    /**
     * One key press, handled in the frame loop: any key ends a pause; otherwise the message box,
     * an open menu, the play states and the results screens each take the key in turn.
     */
    static void handleKey(int keyCode, int action) {
        if (paused) {
            HG.gameView.resume();
        } else if (state == 8) {
            messageKey(keyCode, action);
        } else if (HG.inMenu && HG.currentScreen >= 0) {
            menuKey(keyCode, action);
        }
    }

    static void menuKey(int keyCode, int action) {
        int[] items = HG.screenItems[HG.currentScreen];
        boolean grid = HG.selectedItem >= 0 && items[HG.selectedItem * 4 + 2] == 106;
        if (keyCode == LEFT_SOFT_KEY) {
            if (HG.timerValue >= 0) {
                HG.handleCommand(HG.timerValue);
            } else {
                HG.activateItem();
            }
        } else if (keyCode == RIGHT_SOFT_KEY) {
            if (HG.sliderValue >= 0) {
                HG.handleCommand(HG.sliderValue);
            } else {
                HG.popScreen();
            }
        } else if (action == FIRE) {
            HG.activateItem();
        } else if ((action == UP || action == DOWN) && HG.currentScreen == 54) {
            chooseStage(action == UP ? 1 : -1);
        } else if (action == UP) {
            HG.moveUpInMenu();
        } else if (action == DOWN) {
            HG.moveDownInMenu();
        } else if (action == LEFT && grid) {
            HG.moveDown();
        } else if (action == RIGHT && grid) {
            HG.moveForward();
        }
    }

    /** On the build screen up and down choose the stage among the open ones. */
    static void chooseStage(int step) {
        if (HG.menuItems == null || HG.menuItems.length == 0) {
            return;
        }
        int stage = HG.menuItems[HG.selectedIndex * 4 + 2] + step;
        int open = getOpenStageCount(levelIndex[levelList[HG.selectedIndex + 1]]);
        if (stage >= 0 && stage < open) {
            HG.menuItems[HG.selectedIndex * 4 + 2] = stage;
        }
    }

    /**
     * In a message, up and down scroll a long text; the left soft key or fire (once the message
     * is ready) and the right soft key (when it has a command) close it.
     */
    static void messageKey(int keyCode, int action) {
        String[] lines = (String[]) WorldRenderer.messageStack.elementAt(0);
        int lineHeight = fonts[2].getHeight();
        if (action == UP || action == DOWN) {
            int offset = scrollPositions[29] + (action == UP ? lineHeight : -lineHeight);
            int lowest = Math.min(0, layoutValues[93] - lines.length * lineHeight);
            scrollPositions[29] = (short) Math.max(lowest, Math.min(0, offset));
        } else if ((keyCode == LEFT_SOFT_KEY || action == FIRE) && System.currentTimeMillis() > WorldRenderer.messageReadyTime) {
            closeMessage(WorldRenderer.messageLeftKey);
        } else if (keyCode == RIGHT_SOFT_KEY && WorldRenderer.messageRightKey >= 0 && WorldRenderer.messageRightKey != NO_KEY) {
            closeMessage(WorldRenderer.messageRightKey);
        }
    }

    /**
     * Takes the message off the stack; after the last one the state and the menu come back as
     * they were, and only then runs the key's command, which may change them again.
     */
    static void closeMessage(int command) {
        WorldRenderer.messageStack.removeElementAt(0);
        scrollPositions[29] = 0;
        if (WorldRenderer.messageStack.size() == 0) {
            state = WorldRenderer.savedState;
            HG.inMenu = WorldRenderer.savedMenuOpen;
        }
        WorldRenderer.messageLeftKey = -1;
        WorldRenderer.messageRightKey = -1;
        if (command >= 0 && command != NO_KEY) {
            HG.handleCommand(command);
        }
    }

    /**
     * Sprites drawn over the world and the menus, loaded once during loading: the second quarter
     * of the loading bar.
     */
    public static void initGraphics() {
        for (int id = 62; id < sprites.length; id++) {
            if (id != 92 && sprites[id] == null) {
                sprites[id] = loadSprite(id, 0);
            }
            showProgress(50 + (id - 62) * 25 / (sprites.length - 62));
        }
    }

    /** The world sprites of a graphics set: the last quarter of the loading bar. */
    public static void loadGraphicsSet(int set) {
        for (int id = 0; id < 62; id++) {
            sprites[id] = loadSprite(id, set);
            showProgress(75 + id * 25 / 62);
        }
        sprites[92] = loadSprite(92, set);
    }

    static Image loadSprite(int id, int set) {
        try {
            return Image.createImage(new StringBuffer().append("/sprite").append(id).append(set > 0 ? "_" + set : "").append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    static void showProgress(int percent) {
        if (loader != null && state == 1) {
            Loader.progress = percent;
        }
    }

    /** The last step of loading: the statistics kept in record store 3. */
    public static void finishLoading() {
        HG.openReadBuffer(3);
        if (HG.recordStatus != 0) {
            return;
        }
        try {
            campaignScore = HG.reader.readInt();
            campaignRank = HG.reader.readInt();
            freeplayScore = HG.reader.readInt();
            freeplayRank = HG.reader.readInt();
            freeplayTime = HG.reader.readLong();
        } catch (Exception e) {}
    }

    public static void saveStatistics() {
        HG.resetWriteBuffer();
        try {
            HG.writer.writeInt(campaignScore);
            HG.writer.writeInt(campaignRank);
            HG.writer.writeInt(freeplayScore);
            HG.writer.writeInt(freeplayRank);
            HG.writer.writeLong(freeplayTime);
        } catch (Exception e) {}
        HG.flushWriteBuffer(3);
    }

    /**
     * Draws one frame of a sprite; frame -1 draws the whole image. The sprite's offsets are added
     * to the point, HG.hintOffsetX and HG.hintOffsetY cut that many pixels off the top and the
     * bottom, and the caller's clip is kept.
     */
    public static void drawSprite(Graphics scr, int sprite, int frame, int x, int y) {
        Image image = sprites[sprite];
        if (scr == null || image == null) {
            return;
        }
        int[] info = spriteInfo[sprite];
        x += info[5];
        y += info[6];
        int width = image.getWidth();
        int height = image.getHeight();
        int imageX = x;
        int imageY = y;
        if (frame >= 0 && info[1] > 0) {
            width = info[3];
            height = info[4];
            imageX = x - frame % info[1] * width;
            imageY = y - frame / info[1] * height;
        }
        int clipX = scr.getClipX();
        int clipY = scr.getClipY();
        int clipWidth = scr.getClipWidth();
        int clipHeight = scr.getClipHeight();
        scr.clipRect(x, y + HG.hintOffsetX, width, height - HG.hintOffsetX - HG.hintOffsetY);
        scr.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        scr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets a text area: its rectangle and flags. The flags take the Graphics anchors for the
     * alignment (HCENTER or RIGHT, else left; VCENTER, else top) and FLAG_MARQUEE.
     */
    public static void setTextArea(int area, int x, int y, int width, int height, int flags) {
        int base = area * 10;
        layoutValues[base + AREA_X] = x;
        layoutValues[base + AREA_Y] = y;
        layoutValues[base + AREA_WIDTH] = width;
        layoutValues[base + AREA_HEIGHT] = height;
        layoutValues[base + AREA_FLAGS] = flags;
    }

    /** The rectangle a text area is clipped to; a zero width leaves it unclipped. */
    public static void setWidgetBounds(int area, int x, int y, int width, int height) {
        int base = area * 10 + AREA_BOUNDS;
        layoutValues[base] = x;
        layoutValues[base + 1] = y;
        layoutValues[base + 2] = width;
        layoutValues[base + 3] = height;
    }

    public static void setAreaVisible(int area, boolean visible) {
        layoutValues[area * 10 + AREA_VISIBLE] = visible ? 1 : 0;
    }

    /**
     * Resets the scrolling of a text area: state -2 stops it, 0 starts it from the beginning; the
     * value is a pause before it moves, counted up to 0 one step a frame.
     */
    public static void setScroll(int area, int scrollState, int value) {
        scrollPositions[area * 3 + SCROLL_STATE] = (short) scrollState;
        scrollPositions[area * 3 + SCROLL_DELAY] = (short) value;
        scrollPositions[area * 3 + SCROLL_OFFSET] = 0;
    }

    /**
     * Draws one line in a text area. A marquee line wider than the area slides left a pixel a
     * frame, waits at the end and starts over.
     */
    public static void drawText(String text, int area, Font font, Graphics scr) {
        int base = area * 10;
        if (scr == null || text == null || layoutValues[base + AREA_VISIBLE] == 0) {
            return;
        }
        int x = layoutValues[base + AREA_X];
        int y = layoutValues[base + AREA_Y];
        int width = layoutValues[base + AREA_WIDTH];
        int height = layoutValues[base + AREA_HEIGHT];
        int flags = layoutValues[base + AREA_FLAGS];
        int textWidth = font.stringWidth(text);
        int clipX = scr.getClipX();
        int clipY = scr.getClipY();
        int clipWidth = scr.getClipWidth();
        int clipHeight = scr.getClipHeight();
        scr.clipRect(x, y, width, height);
        if (layoutValues[base + AREA_BOUNDS + 2] > 0) {
            scr.clipRect(layoutValues[base + AREA_BOUNDS], layoutValues[base + AREA_BOUNDS + 1], layoutValues[base + AREA_BOUNDS + 2],
                    layoutValues[base + AREA_BOUNDS + 3]);
        }
        if ((flags & Graphics.VCENTER) != 0) {
            y += (height - font.getHeight()) / 2;
        }
        if (textWidth > width && (flags & FLAG_MARQUEE) != 0) {
            x += marqueeOffset(area, textWidth - width);
        } else if ((flags & Graphics.HCENTER) != 0) {
            x += (width - textWidth) / 2;
        } else if ((flags & Graphics.RIGHT) != 0) {
            x += width - textWidth;
        }
        scr.setFont(font);
        scr.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        scr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static int marqueeOffset(int area, int overflow) {
        int base = area * 3;
        if (scrollPositions[base + SCROLL_STATE] < 0) {
            return 0;
        }
        if (scrollPositions[base + SCROLL_DELAY] < 0) {
            scrollPositions[base + SCROLL_DELAY]++;
        } else if (scrollPositions[base + SCROLL_OFFSET] > -overflow) {
            scrollPositions[base + SCROLL_OFFSET]--;
        } else {
            scrollPositions[base + SCROLL_OFFSET] = 0;
            scrollPositions[base + SCROLL_DELAY] = -20;
        }
        return scrollPositions[base + SCROLL_OFFSET];
    }

    /** Draws wrapped lines in a text area, moved up by the area's scroll offset. */
    public static void drawTextLines(String[] lines, int area, Font font, Graphics scr) {
        int base = area * 10;
        if (scr == null || layoutValues[base + AREA_VISIBLE] == 0) {
            return;
        }
        int x = layoutValues[base + AREA_X];
        int y = layoutValues[base + AREA_Y] + scrollPositions[area * 3 + SCROLL_OFFSET];
        int width = layoutValues[base + AREA_WIDTH];
        int flags = layoutValues[base + AREA_FLAGS];
        int clipX = scr.getClipX();
        int clipY = scr.getClipY();
        int clipWidth = scr.getClipWidth();
        int clipHeight = scr.getClipHeight();
        scr.clipRect(x, layoutValues[base + AREA_Y], width, layoutValues[base + AREA_HEIGHT]);
        scr.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int lineX = x;
            if ((flags & Graphics.HCENTER) != 0) {
                lineX += (width - font.stringWidth(lines[i])) / 2;
            }
            scr.drawString(lines[i], lineX, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        scr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // The world, its rules and the saved game: declared here, written with the game.

    public static void resetGame() {
    }

    public static void initWorld() {
    }

    public static void resetLevel() {
    }

    public static void createMap() {
    }

    public static void placeObjects() {
    }

    public static void resetStats() {
    }

    public static void recalcStats() {
    }

    public static void centerView() {
    }

    public static void resetField() {
    }

    public static void resetEffects() {
    }

    public static void updateWorld() {
    }

    public static void updateBuildings() {
    }

    public static void updateUnits() {
    }

    public static void updateProjectiles() {
    }

    public static void updateEffects() {
    }

    public static void updatePowers() {
    }

    public static void updateSpawning() {
    }

    public static void updateAlerts() {
    }

    public static void updateResources() {
    }

    public static void updateFunds() {
    }

    public static void startWave() {
    }

    public static void prepareWave() {
    }

    public static void finishWave() {
    }

    public static void spawnFrom(int side, int count) {
    }

    public static void drawUnderlay(Graphics scr) {
    }

    public static void drawGroundEffects(Graphics scr) {
    }

    public static void drawOverlay(Graphics scr) {
    }

    public static void drawMarkers(Graphics scr) {
    }

    public static void drawHud(Graphics scr) {
    }

    public static byte tileAt(int tileX, int tileY, int layer) {
        return -1;
    }

    public static int[] tileInfo(int tileX, int tileY) {
        return null;
    }

    public static int baseRow(int tileY, int heightTiles) {
        return tileY + heightTiles - 1;
    }

    public static int[] buildingType(int type) {
        return null;
    }

    public static int[] typeInfo(int base, int variant) {
        return null;
    }

    public static int typeIndex(int selection, int variant) {
        return -1;
    }

    public static int buildingAt(int tileX, int tileY) {
        return -1;
    }

    public static int indexAt(int tileX, int tileY) {
        return -1;
    }

    public static int getObjectIndex(int x, int y) {
        return -1;
    }

    public static int getObjectDefinition(int x, int y, boolean any) {
        return -1;
    }

    public static int effectFor(int building) {
        return -1;
    }

    public static boolean useAltSprite(int building) {
        return false;
    }

    public static boolean isHitFlash(int unit) {
        return false;
    }

    public static void advanceAnimation(int sprite, int animation) {
    }

    public static int animationFrame(int start, int length, boolean loop) {
        return 0;
    }

    public static int directionTo(int fromX, int fromY, int toX, int toY, boolean exact) {
        return 0;
    }

    public static int damageOf(int[] building, int kind) {
        return 0;
    }

    public static int armorOf(int[] building) {
        return 0;
    }

    public static int rangeOf(int[] building) {
        return 0;
    }

    public static void unitDied(int remainsType, int waveNumber, int remainsValue, int unit) {
    }

    public static int getRank() {
        return 0;
    }

    public static int getItemCount() {
        return 0;
    }

    public static int getStageCount(int type) {
        return 0;
    }

    public static int getStageId(int base, int stage) {
        return 0;
    }

    public static boolean isStageUnlocked(int id) {
        return false;
    }

    public static int getOpenStageCount(int base) {
        return 0;
    }

    public static int getVariantCount(int textId) {
        return 0;
    }

    public static int[] getLevelRange(int type) {
        return new int[] {type, type};
    }

    public static int getFlagIndex(int family, int level) {
        return 0;
    }

    public static int getObjectValue(int type, int column, int level) {
        return 0;
    }

    public static boolean changeFunds(int delta) {
        return false;
    }

    public static boolean canUpgrade(int kind, int stage) {
        return false;
    }

    public static boolean canBuildAt(int tileX, int tileY, int category) {
        return false;
    }

    public static boolean isReserved(int tileX, int tileY) {
        return true;
    }

    public static int build(int tileX, int tileY, int slot, int variant) {
        return -1;
    }

    public static int placeSpecial(int tileX, int tileY, int type) {
        return -1;
    }

    public static int upgradeAt(int tileX, int tileY, int stage) {
        return -1;
    }

    public static void moveBuilding(int fromX, int fromY, int index, int toX, int toY) {
    }

    public static void moveSpecialBuilding(int fromX, int fromY, int index, int toX, int toY) {
    }

    public static void removeBuilding(int index) {
    }

    public static void removeObjectAt(int x, int y) {
    }

    public static void setTeam(int row) {
    }

    public static void selectShopItem(int item) {
    }

    public static void save() {
    }

    public static void storeProgress() {
    }

    public static void loadGame() {
    }

    public static boolean hasSaveSlot(int slot) {
        return false;
    }

    public static void deleteSave() {
    }
}
