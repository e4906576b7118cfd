import java.io.DataInputStream;
import java.io.DataOutputStream;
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

    static Thread thread;
    static Updater updater;
    static ShopScreen shopScreen;
    static Loader loader;

    static int screenWidth;
    static int screenHeight;
    static int[] colors;
    static Font[] fonts;
    static Image[] sprites = new Image[96];
    /**
     * Ten values an area: x, y, width, height, flags, visible, then bounds x, y, width and height.
     */
    static int[] layoutValues = new int[AREA_COUNT * 10];
    /**
     * Three values an area: state, delay and offset.
     */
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
    /**
     * Nothing here reads this value.
     */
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

    /**
     * Building types, the stages of one family in consecutive rows: 0 kind, 1 stage, 2 name, 3
     * category, 4 health, 5 armour, 6..8 damage parts, 9 sprite (hi16 icon in sprite 62), 10 other
     * sprite, 11 size in tiles (lo16 x, hi16 y), 12 reload (ms), 13 requirement set, 14 price, 15
     * range in tiles, 16 projectile kind (-1 none), 17 build time (ms), 18 income every ten
     * seconds, 19 kept by WorldRenderer, 20 upgrade groups it takes (bits).
     */
    static int[][] buildingTypes = {
        {1, 0, 24, 0, 3000, 6, 20, 0, 0, 1 | 12 << 16, 0, 2 | 2 << 16, 1000, 0, 250, 5, 9, 0, 0, 0, 0},
        {2, 0, 17, 0, 300, 1, 12, 0, 0, 18 | 13 << 16, 0, 1 | 1 << 16, 800, 0, 150, 4, 9, 4000, 0, 0, 1},
        {2, 1, 17, 0, 420, 2, 18, 0, 0, 18 | 13 << 16, 0, 1 | 1 << 16, 700, 0, 250, 5, 9, 5000, 0, 0, 1},
        {2, 2, 17, 0, 560, 3, 26, 0, 0, 18 | 13 << 16, 0, 1 | 1 << 16, 600, 2, 400, 5, 9, 6000, 0, 0, 1},
        {2, 0, 16, 0, 400, 2, 20, 8, 0, 10 | 14 << 16, 0, 1 | 1 << 16, 1100, 0, 220, 3, 9, 5000, 0, 0, 1},
        {2, 1, 16, 0, 550, 3, 28, 12, 0, 10 | 14 << 16, 0, 1 | 1 << 16, 1000, 2, 380, 4, 9, 6000, 0, 0, 1},
        {8, 0, 10, 0, 350, 1, 40, 0, 0, 19 | 15 << 16, 0, 2 | 2 << 16, 2500, 1, 400, 7, 5, 8000, 0, 0, 1},
        {8, 1, 10, 0, 450, 2, 60, 0, 0, 19 | 15 << 16, 0, 2 | 2 << 16, 2300, 2, 600, 8, 5, 9000, 0, 0, 1},
        {16, 0, 21, 0, 320, 1, 30, 0, 0, 2 | 16 << 16, 0, 1 | 1 << 16, 900, 1, 350, 6, 6, 6000, 0, 0, 1},
        {16, 1, 21, 0, 420, 2, 42, 0, 0, 2 | 16 << 16, 0, 1 | 1 << 16, 800, 2, 550, 6, 6, 7000, 0, 0, 1},
        {12, 0, 19, 0, 250, 0, 15, 0, 0, 9 | 17 << 16, 0, 1 | 1 << 16, 400, 1, 200, 2, 7, 4000, 0, 0, 0},
        {9, 0, 20, 0, 380, 2, 25, 0, 0, 15 | 18 << 16, 0, 1 | 1 << 16, 1500, 2, 500, 8, 0, 9000, 0, 0, 1},
        {9, 1, 20, 0, 480, 3, 38, 0, 0, 15 | 18 << 16, 0, 1 | 1 << 16, 1300, 2, 800, 9, 0, 10000, 0, 0, 1},
        {6, 0, 22, 6, 300, 1, 18, 0, 0, 21 | 19 << 16, 0, 1 | 1 << 16, 1000, 0, 300, 5, 9, 5000, 0, 0, 1},
        {13, 0, 14, 13, 500, 3, 0, 0, 0, 17 | 20 << 16, 0, 1 | 1 << 16, 0, 1, 350, 4, -1, 6000, 0, 0, 0},
        {15, 0, 5, 0, 400, 2, 35, 0, 0, 22 | 21 << 16, 0, 2 | 2 << 16, 2000, 2, 450, 4, 4, 8000, 0, 0, 0},
        {11, 0, 8, 0, 450, 2, 25, 0, 0, 11 | 22 << 16, 0, 2 | 2 << 16, 3000, 2, 400, 3, 4, 8000, 0, 0, 0},
        {5, 0, 9, 0, 300, 1, 120, 0, 0, 12 | 24 << 16, 0, 1 | 1 << 16, 6000, 2, 600, 7, 0, 8000, 0, 0, 0},
        {4, 0, 12, 0, 300, 1, 0, 0, 0, 16 | 25 << 16, 0, 2 | 2 << 16, 0, 0, 300, 0, -1, 6000, 40, 0, 0},
        {4, 1, 12, 0, 400, 2, 0, 0, 0, 16 | 25 << 16, 0, 2 | 2 << 16, 0, 0, 450, 0, -1, 7000, 70, 0, 0},
        {7, 0, 18, 4, 350, 1, 0, 0, 0, 20 | 26 << 16, 0, 2 | 2 << 16, 0, 1, 500, 0, -1, 8000, 5, 0, 0},
        {14, 0, 11, 4, 400, 2, 0, 0, 0, 13 | 27 << 16, 0, 2 | 2 << 16, 0, 0, 400, 0, -1, 8000, 0, 0, 0},
        {10, 0, 7, 4, 400, 2, 0, 0, 0, 14 | 28 << 16, 0, 2 | 2 << 16, 0, 0, 450, 0, -1, 8000, 0, 0, 0},
        {10, 1, 7, 4, 500, 3, 0, 0, 0, 14 | 28 << 16, 0, 2 | 2 << 16, 0, 0, 700, 0, -1, 9000, 0, 0, 0},
        {10, 2, 7, 4, 600, 4, 0, 0, 0, 14 | 28 << 16, 0, 2 | 2 << 16, 0, 0, 1000, 0, -1, 10000, 0, 0, 0},
        {3, 0, 13, 2, 400, 2, 0, 0, 0, 3 | 29 << 16, 0, 1 | 1 << 16, 0, 0, 30, 0, -1, 1500, 0, 0, 0},
        {3, 1, 6, 2, 900, 5, 0, 0, 0, 5 | 30 << 16, 0, 1 | 1 << 16, 0, 1, 80, 0, -1, 2500, 0, 0, 0},
        {17, 0, 23, 2, 700, 4, 0, 0, 0, 7 | 31 << 16, 0, 1 | 1 << 16, 0, 1, 100, 0, -1, 2500, 0, 0, 0},
        {18, 0, 180, 10, 400, 2, 30, 0, 0, 4 | 36 << 16, 0, 1 | 1 << 16, 700, 0, 0, 5, 9, 0, 0, 0, 0},
        {19, 0, 184, 11, 1500, 8, 0, 0, 0, 6 | 42 << 16, 0, 1 | 1 << 16, 0, 0, 0, 0, -1, 0, 0, 0, 0},
        {20, 0, 186, 11, 600, 2, 15, 0, 0, 8 | 43 << 16, 0, 1 | 1 << 16, 500, 0, 0, 6, 0, 0, 0, 0, 0}
    };
    // The families the build menu offers (count first), and the first row of each family.
    static int[] levelList = {17, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * First row of each family, by family number: family 2 starts at row 4.
     */
    static int[] levelIndex = {0, 1, 4, 6, 8, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 25, 27, 28, 29, 30};
    /** Requirement sets: pairs of a family and the stage of it that must have been built. */
    static int[][][] requirements = {{}, {{1, 1}}, {{15, 1}}};
    /**
     * Research in groups of three stages: 0 bit offset of the group in teamLevels, 1 stage, 2
     * name, 3 overlay sprite (hi16 icon), 4 health, 5 armour, 6 damage and 7 range bonus, 8
     * research time (ms), 9 price. Group 0 is fitted to buildings one by one.
     */
    static int[][] upgrades = {
        {0, 0, 31, 23 << 16, 100, 0, 0, 0, 20000, 300},
        {0, 1, 31, 23 << 16, 200, 0, 0, 0, 30000, 600},
        {0, 2, 31, 23 << 16, 350, 0, 0, 0, 40000, 900},
        {2, 0, 28, 37 << 16, 0, 0, 4, 0, 20000, 400},
        {2, 1, 28, 37 << 16, 0, 0, 8, 0, 30000, 700},
        {2, 2, 28, 37 << 16, 0, 0, 14, 1, 40000, 1000},
        {4, 0, 29, 38 << 16, 0, 1, 0, 0, 20000, 350},
        {4, 1, 29, 38 << 16, 0, 2, 0, 0, 30000, 650},
        {4, 2, 29, 38 << 16, 0, 4, 0, 0, 40000, 950},
        {6, 0, 30, 39 << 16, 80, 0, 0, 0, 20000, 300},
        {6, 1, 30, 39 << 16, 160, 0, 0, 0, 30000, 600},
        {6, 2, 30, 39 << 16, 300, 0, 0, 0, 40000, 900}
    };
    /**
     * Powers, bought with gold: 0 id, 1 name, 2 icon, 3 duration (ms), 4 lo16 kind of the
     * building it places, hi16 area radius, 5 1 when it places a building, hi16 area radius, 6
     * price, 7 strength, 8 state (0 off, 1 waiting for a target, above 1 time left).
     */
    static int[][] powers = {
        {0, 168, 0, 20000, 0, 0, 30, 0, 0},
        {1, 170, 1, 1000, 0, 0, 40, 0, 0},
        {2, 172, 2, 1000, 0, 0, 20, 500, 0},
        {3, 174, 3, 30000, 0, 0, 30, 0, 0},
        {4, 176, 4, 1000, 0, 0, 60, 50, 0},
        {5, 178, 5, 30000, 0, 0, 50, 0, 0},
        {6, 180, 6, 40000, 18, 1, 40, 0, 0},
        {7, 182, 7, 20000, 0, 0, 40, 0, 0},
        {8, 184, 8, 60000, 19, 1, 60, 0, 0},
        {9, 186, 9, 60000, 20, 1, 60, 0, 0},
        {10, 188, 10, 1000, 2 << 16, 0, 50, 80, 0},
        {11, 190, 11, 1000, 0, 3 << 16, 70, 120, 0}
    };
    /** Waves: the first wave of the row, the sides the enemies may come from, the groups. */
    static int[][] waveTable = {{0, 1, 1}, {3, 2, 1}, {5, 1, 2}, {8, 3, 1}, {10, 2, 2}, {13, 4, 1}, {15, 3, 3}, {18, 4, -2}, {21, 4, 4}};
    /** Pixel offsets: 16 + direction the beam of a unit, 20 + direction its bolt, 32 and 33 thrown things. */
    static int[][] offsets = new int[34][2];
    /** Directions 0 up, 1 right, 2 down, 3 left, as pixel steps. */
    static int[][] directionOffsets = {{0, -4}, {4, 0}, {0, 4}, {-4, 0}};
    /** Tiles: minimap colour, frame of sprite 0, flags (TILE_WATER, TILE_BLOCKED). */
    static int[][][] tileSets = {{{2, 0, 0}, {3, 1, 0}, {4, 2, 1}, {10, 3, 0}, {14, 4, 2}, {15, 5, 0}, {10, 6, 2}, {3, 7, 0}}};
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

    /**
     * Per sprite id: unused, frames per row, rows, frame width, frame height, x offset, y offset,
     * timing (lo16 ticks per frame, hi16 end frame of a one-shot). Each drawn sprite is one image
     * with its frames in a grid.
     */
    static int[][] spriteInfo = new int[96][];

    static {
        int[] building = {0, 4, 4, 32, 32, 0, 0, 0};
        // A unit is drawn with the point at its frame's middle, 14 pixels below the top; a frame
        // every second call.
        int[] unit = {0, 4, 4, 16, 16, -8, -14, 2};
        // Every id gets a row of eight, so lookups never meet null; ids not set stay 0 and draw
        // their image whole.
        for (int id = 0; id < spriteInfo.length; id++) {
            spriteInfo[id] = new int[8];
        }
        int[] buildingIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 32, 34, 35};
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
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        for (int area = 0; area < AREA_COUNT; area++) {
            // Every area starts visible.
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
            // Keys are handled on this thread between updates; keyPressed only queues them.
            while (keyQueue.size() > 0) {
                int keyCode = ((Integer) keyQueue.elementAt(0)).intValue();
                keyQueue.removeElementAt(0);
                handleKey(keyCode, gameAction(keyCode));
            }
            if (!paused) {
                if ((state == 5 || state == 6) && !suspended) {
                    // Play time counts only in states 5 and 6, and not while suspended.
                    playTime += frameTime;
                }
                WorldRenderer.update();
            }
            repaint();
            serviceRepaints();
            // A frame that ran long still sleeps 1 ms. A 30 ms frame sleeps 20.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics scr) {
        // Drawing starts with a full-screen clip; each draw call brings back the clip it found.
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
            // Held and queued keys from before the pause are dropped.
            releaseKeys();
            clearInput();
        }
        HG.resumeAll();
    }

    protected void hideNotify() {
        pause();
    }

    /** Back in view, the sound goes on unless a game waits behind its pause screen for a key. */
    protected void showNotify() {
        // A paused game stays behind its pause screen until a key.
        if (!paused) {
            resume();
        }
    }

    /**
     * The state is set before WorldRenderer.enterState runs, which may set another state at once
     * (states 10 and 11 do). Those two remember the play state to return to: 5 or 6, else 5.
     * Placement from the build menu starts with the family and stage chosen there.
     */
    public static void setState(int newState) {
        // On build screen 54, and when no building is being moved, placement takes the family and
        // the stage (the third of four values per menu item) chosen there.
        if (newState == 6 && HG.currentScreen == 54 && relocation == null) {
            buildSelection = HG.selectedIndex;
            buildVariant = HG.menuItems[HG.selectedIndex * 4 + 2];
        }
        if (newState == 10 || newState == 11) {
            // Only a play state is remembered, so leaving state 10 or 11 always returns to play.
            returnState = state == 5 || state == 6 ? state : 5;
        }
        state = newState;
        WorldRenderer.enterState();
    }

    protected void keyPressed(int keyCode) {
        // Game actions are small MIDP constants, so each fits as a bit; soft keys and keys without
        // an action set bit 0.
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
            // getGameAction throws for a code it does not know, and that counts as no action.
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
            // The key that ends a pause does nothing else.
            HG.gameView.resume();
        } else if (state == 8) {
            messageKey(keyCode, action);
        } else if (HG.inMenu && HG.currentScreen >= 0) {
            menuKey(keyCode, action);
        } else if (state == 5) {
            playKey(keyCode, action);
        } else if (state == 6) {
            placementKey(keyCode, action);
        } else if (state >= 12 && state <= 14 && (keyCode == LEFT_SOFT_KEY || action == FIRE)) {
            recordHighScore();
            WorldRenderer.messageStack.removeAllElements();
            if (state == 13) {
                setState(10);
            } else {
                HG.inMenu = true;
                HG.handleCommand(4);
            }
        }
    }

    /**
     * In play the arrows move the cursor (held down, updateWorld goes on moving it), fire opens
     * the menu of the building under the cursor or the build menu, and the right soft key the
     * pause menu.
     */
    static void playKey(int keyCode, int action) {
        if (cursorMode == 3 && keyCode == RIGHT_SOFT_KEY) {
            cursorMode = 0;
            // Cancelling leaves a running area power's time as it is and clears only the waiting
            // one.
            powers[10][8] = powers[10][8] == 1 ? 0 : powers[10][8];
            powers[11][8] = powers[11][8] == 1 ? 0 : powers[11][8];
        } else if (cursorMode == 3 && (action == FIRE || keyCode == LEFT_SOFT_KEY)) {
            strikeArea();
        } else if (keyCode == RIGHT_SOFT_KEY) {
            HG.inMenu = true;
            HG.pushScreen(46);
        } else if (introOffsetY > 0) {
            return;
        } else if (action == FIRE || keyCode == LEFT_SOFT_KEY) {
            HG.inMenu = true;
            // On a building the key opens its menu, 49; elsewhere the build menu, 54.
            HG.pushScreen(getObjectIndex(cursorX, cursorY) >= 0 ? 49 : 54);
        } else {
            moveCursor(action);
        }
    }

    static void moveCursor(int action) {
        if (action == LEFT || action == RIGHT) {
            // A quarter tile each step.
            cursorX += action == LEFT ? -CURSOR_STEP : CURSOR_STEP;
        } else if (action == UP || action == DOWN) {
            cursorY += action == UP ? -CURSOR_STEP : CURSOR_STEP;
        }
    }

    /**
     * Placing a building: fire or the left soft key puts it down where it is not blocked, the
     * right soft key gives up the move or the power's placement.
     */
    static void placementKey(int keyCode, int action) {
        if (keyCode == RIGHT_SOFT_KEY) {
            relocation = null;
            // A waiting placement of powers 6 to 9 is dropped unpaid.
            for (int k = 6; k <= 9; k++) {
                if (powers[k][8] == 1) {
                    powers[k][8] = 0;
                }
            }
            setState(5);
        } else if ((action == FIRE || keyCode == LEFT_SOFT_KEY) && !WorldRenderer.placementBlocked) {
            // State 7 takes the building from here.
            setState(7);
        } else {
            moveCursor(action);
        }
    }

    static void menuKey(int keyCode, int action) {
        int[] items = HG.screenItems[HG.currentScreen];
        // Left and right move only within an item of type 106.
        boolean grid = HG.selectedItem >= 0 && items[HG.selectedItem * 4 + 2] == 106;
        if (keyCode == LEFT_SOFT_KEY) {
            // A timerValue or sliderValue of 0 or more is the command of that soft key.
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
            // On screen 54 up raises the stage and down lowers it, in place of moving the
            // selection.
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
        // levelList[0] is the count, so the selected family is at index + 1. Selection 0 is family
        // 1, rows 1..3.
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
            // Scroll offsets are 0 or negative, moving the lines up. Index 29 is the offset of
            // area 9 (9 * 3 + 2), and index 93 its height (9 * 10 + 3).
            int offset = scrollPositions[29] + (action == UP ? lineHeight : -lineHeight);
            // Stops when the last line reaches the bottom; text that fits does not move. Height 60
            // with 8 lines of 12 gives -36.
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
            // State and menu come back before the command runs, so the command sees them as they
            // were before the message.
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
        // Sprite 92 belongs to a graphics set and is loaded with the world sprites.
        for (int id = 62; id < sprites.length; id++) {
            if (id != 92 && sprites[id] == null) {
                sprites[id] = loadSprite(id, 0);
            }
            // The bar runs from 50 to 74 here: id 95 gives 50 + 33 * 25 / 34 = 74.
            showProgress(50 + (id - 62) * 25 / (sprites.length - 62));
        }
    }

    /** The world sprites of a graphics set: the last quarter of the loading bar. */
    public static void loadGraphicsSet(int set) {
        for (int id = 0; id < 62; id++) {
            sprites[id] = loadSprite(id, set);
            // From 75 to 99.
            showProgress(75 + id * 25 / 62);
        }
        sprites[92] = loadSprite(92, set);
    }

    static Image loadSprite(int id, int set) {
        try {
            // Id 5 of set 2 is /sprite5_2.png, set 0 /sprite5.png. A missing image gives null,
            // which drawSprite skips.
            return Image.createImage(new StringBuffer().append("/sprite").append(id).append(set > 0 ? "_" + set : "").append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    static void showProgress(int percent) {
        // Only during loading, state 1.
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
            // Read in the order saveStatistics writes. A short record leaves the fields not read
            // as they were.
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
        // Sprites with 0 frames per row (38, 85, 88) are always drawn whole.
        if (frame >= 0 && info[1] > 0) {
            width = info[3];
            height = info[4];
            // Shifts the image so the frame falls in the clip. Frame 5 with 4 to a row, 16 wide,
            // is column 1, row 1, so the image moves 16 left and 16 up.
            imageX = x - frame % info[1] * width;
            imageY = y - frame / info[1] * height;
        }
        int clipX = scr.getClipX();
        int clipY = scr.getClipY();
        int clipWidth = scr.getClipWidth();
        int clipHeight = scr.getClipHeight();
        // hintOffsetX is cut from the top and hintOffsetY from the bottom.
        scr.clipRect(x, y + HG.hintOffsetX, width, height - HG.hintOffsetX - HG.hintOffsetY);
        scr.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        // The caller's clip comes back, since other drawing follows on the same Graphics.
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
        // A zero bounds width adds no second clip.
        if (layoutValues[base + AREA_BOUNDS + 2] > 0) {
            scr.clipRect(layoutValues[base + AREA_BOUNDS], layoutValues[base + AREA_BOUNDS + 1], layoutValues[base + AREA_BOUNDS + 2],
                    layoutValues[base + AREA_BOUNDS + 3]);
        }
        if ((flags & Graphics.VCENTER) != 0) {
            y += (height - font.getHeight()) / 2;
        }
        // A marquee wins over alignment only when the line is too wide. Text 100 wide in 80 slides
        // 20 pixels over 20 frames.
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
        // A negative delay counts up to 0 before sliding. At the end the offset returns to 0 and
        // waits 20 frames, at least a second at 50 ms a frame.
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
        // The clip uses the unscrolled top, so lines moved above the area are cut off.
        scr.clipRect(x, layoutValues[base + AREA_Y], width, layoutValues[base + AREA_HEIGHT]);
        scr.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int lineX = x;
            // Only horizontal centring applies here; other alignment flags are ignored.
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

    // The world: a 64 x 64 tile map of four layers, 8192 world units to a tile.
    static final int MAP_SIZE = 64;
    /**
     * 8192 = 2^13, so >> 13 turns world units into tiles: x 262144 is tile 32.
     */
    static final int TILE = 8192;
    static final int TILE_WATER = 1;
    static final int TILE_BLOCKED = 2;
    static final int BUILDING_SLOTS = 60;
    static final int UNIT_SLOTS = 30;
    static final int PROJECTILE_SLOTS = 24;
    static final int EFFECT_SLOTS = 15;
    // Animation rows: two a building, one a unit, then the alert.
    static final int UNIT_ANIMATIONS = BUILDING_SLOTS * 2;
    /**
     * Rows 0..119 belong to buildings, 120..149 to units, and 150 to the alert.
     */
    static final int ALERT_ANIMATION = UNIT_ANIMATIONS + UNIT_SLOTS;
    // Building columns kept by the rules: the reload timer and the time it was last hit.
    static final int RELOAD = 22;
    // Unit columns kept by the rules: the attack or death timer and the hit flash timer.
    static final int UNIT_TIMER = 28;
    static final int UNIT_FLASH = 29;
    static final int RUIN_MILLIS = 10000;
    static final int DEATH_MILLIS = 1500;
    static final int SPAWN_MILLIS = 400;
    static final int INCOME_MILLIS = 10000;
    static final int CURSOR_STEP = 2048;
    // The score a rank needs: rank n needs RANK_SCORES[n].
    static final int[] RANK_SCORES = {0, 200, 500, 1000, 2000, 3500, 5500, 8000, 11000, 15000, 20000, 26000, 33000};

    static byte[][] map;
    // Enemies waiting to enter the map: type and side.
    static int[] spawnQueue = new int[256];
    static int spawnQueueLength;
    static int spawnTimer;
    static int incomeTimer;
    static int killPoints;
    static int waveBonus;
    static int finishedSubWave = -1;
    static long templeHitTime;

    public static void resetGame() {
        gold = 100;
        teamLevels = 0L;
        teamMaxLevels = 0x55L;
        // 0x55 is 01 in each of the four 2-bit groups, so every group starts with level 1 as the
        // most it may reach.
        completedFlags = 0L;
        unlockFlags = 0L;
        upgradeIndex = -1;
        upgradeTimer = -1;
        upgradeFinished = false;
        for (int k = 0; k < powers.length; k++) {
            powers[k][8] = 0;
        }
        lastLevel = -1;
        relocation = null;
        cursorMode = 0;
        paused = false;
        suspended = false;
        pendingMessage = "";
        pendingNotice = false;
        pendingTip = false;
    }

    /** Allocates the world once. */
    public static void initWorld() {
        map = new byte[4][MAP_SIZE * MAP_SIZE];
        explored = new byte[MAP_SIZE][MAP_SIZE];
        buildings = new int[BUILDING_SLOTS][24];
        units = new int[UNIT_SLOTS][38];
        projectiles = new int[PROJECTILE_SLOTS][16];
        effects = new int[EFFECT_SLOTS][8];
        animations = new int[ALERT_ANIMATION + 1][4];
        alertAnimation = ALERT_ANIMATION;
    }

    /**
     * Empties the map of buildings, enemies, shots and effects and arms the first wave: wave -1
     * with its last sub-wave done, so that state 10 moves on to wave 0. The funds are kept.
     */
    public static void resetLevel() {
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            buildings[i][5] = -1;
        }
        resetField();
        resetEffects();
        wave = -1;
        waveIndex = -1;
        subWave = 5;
        phase = 0;
        enemiesLeft = 0;
        endDelay = -1;
        waveTimer = 0;
        waveMessageTimer = 0;
        waveMessageShown = false;
        introShown = false;
        alertActive = false;
        finishedSubWave = -1;
        // The title scrolls from mid-screen at 4 pixels a frame: on a 320-pixel screen, 40 frames.
        introOffsetY = screenHeight / 2;
        WorldRenderer.mapDrawn = false;
        WorldRenderer.showSpawnMarkers = false;
        WorldRenderer.handleEvent(15);
    }

    /** The tile layers: sand, lakes, rocks and palms, roads from the four sides to the temple. */
    public static void createMap() {
        for (int layer = 0; layer < 4; layer++) {
            for (int i = 0; i < MAP_SIZE * MAP_SIZE; i++) {
                map[layer][i] = -1;
            }
        }
        for (int i = 0; i < MAP_SIZE * MAP_SIZE; i++) {
            // Index tx * 64 + ty throughout: x picks the block of 64.
            map[0][i] = (byte) (HG.randomInt(5) == 0 ? 1 : 0);
        }
        for (int n = 0; n < 8; n++) {
            int x = HG.randomInt(MAP_SIZE);
            int y = HG.randomInt(MAP_SIZE);
            int radius = 1 + HG.randomInt(3);
            boolean lake = n % 2 == 0;
            for (int tx = x - radius; tx <= x + radius; tx++) {
                for (int ty = y - radius; ty <= y + radius; ty++) {
                    // Lakes and rocks keep out of a diamond eight tiles around the centre.
                    if (HG.inRange(tx, 0, MAP_SIZE) && HG.inRange(ty, 0, MAP_SIZE) && abs(tx - 32) + abs(ty - 32) > 8) {
                        if (lake) {
                            map[0][tx * MAP_SIZE + ty] = 2;
                            // Tile 6, blocked, marks the eastern shore of water in layer 2. Tile 2
                            // is water, 4 blocked.
                            if (HG.inRange(tx + 1, 0, MAP_SIZE) && map[0][(tx + 1) * MAP_SIZE + ty] != 2) {
                                map[2][(tx + 1) * MAP_SIZE + ty] = 6;
                            }
                        } else if (HG.randomInt(3) > 0) {
                            map[1][tx * MAP_SIZE + ty] = 4;
                        }
                    }
                }
            }
        }
        // Roads along row and column 32 clear water and shores, so every side reaches the centre.
        for (int t = 0; t < MAP_SIZE; t++) {
            map[1][t * MAP_SIZE + 32] = 5;
            map[1][32 * MAP_SIZE + t] = 5;
            map[0][t * MAP_SIZE + 32] = 0;
            map[0][32 * MAP_SIZE + t] = 0;
            map[2][t * MAP_SIZE + 32] = -1;
            map[2][32 * MAP_SIZE + t] = -1;
        }
        for (int tx = 0; tx < MAP_SIZE; tx++) {
            for (int ty = 0; ty < MAP_SIZE; ty++) {
                // Tiles 24..38 on both axes start explored.
                explored[tx][ty] = (byte) (abs(tx - 31) <= 7 && abs(ty - 31) <= 7 ? 1 : 0);
            }
        }
    }

    /** The temple in building slot 0, in the middle of the map. */
    public static void placeObjects() {
        // The temple is 2 x 2 at tile 31, so its centre is at 32 * 8192 = 262144.
        addBuilding(0, 31, 31, 0);
        // -1 in column 6 means finished; the temple needs no construction.
        buildings[0][6] = -1;
    }

    public static void resetStats() {
        score = 0;
        killCount = 0;
        killPoints = 0;
        waveBonus = 0;
        bestRank = 0;
    }

    /** The score is the points for the enemies killed and the bonus for the waves cleared. */
    public static void recalcStats() {
        score = killPoints + waveBonus;
    }

    public static int getRank() {
        int rank = 0;
        while (rank + 1 < RANK_SCORES.length && score >= RANK_SCORES[rank + 1]) {
            rank++;
        }
        return rank;
    }

    /** The cursor and the camera on the temple. */
    public static void centerView() {
        cursorX = buildings[0][17];
        cursorY = buildings[0][18];
        WorldRenderer.targetCx = cursorX;
        WorldRenderer.targetCy = cursorY;
    }

    /** Removes every enemy and shot, and the enemies still waiting. */
    public static void resetField() {
        for (int u = 0; u < UNIT_SLOTS; u++) {
            units[u][5] = 0;
            units[u][3] = -1;
            units[u][26] = -1;
            units[u][37] = UNIT_ANIMATIONS + u;
        }
        for (int k = 0; k < PROJECTILE_SLOTS; k++) {
            projectiles[k][7] = -1;
        }
        spawnQueueLength = 0;
    }

    public static void resetEffects() {
        for (int k = 0; k < EFFECT_SLOTS; k++) {
            effects[k][1] = -1;
        }
    }

    /**
     * Puts a building of a type on the map with its footprint's top-left tile, under
     * construction; returns its slot or -1 when all are taken.
     */
    static int addBuilding(int slot, int tileX, int tileY, int type) {
        if (slot < 0) {
            // The search starts at 1: slot 0 is the temple's.
            for (int i = 1; i < BUILDING_SLOTS && slot < 0; i++) {
                if (buildings[i][5] < 0) {
                    slot = i;
                }
            }
            if (slot < 0) {
                return -1;
            }
        }
        int[] b = buildings[slot];
        int[] info = buildingTypes[type];
        for (int c = 0; c < b.length; c++) {
            b[c] = 0;
        }
        b[3] = (info[11] & 0xffff) * TILE;
        b[4] = (info[11] >> 16) * TILE;
        placeAt(b, tileX, tileY);
        b[5] = type;
        b[6] = info[17];
        // The total build time is never 0.
        b[7] = info[17] > 0 ? info[17] : 1;
        b[9] = -1;
        b[10] = -1;
        b[21] = slot * 2 | (slot * 2 + 1) << 16;
        int max = maxHealth(b);
        // Health is packed as current in the low 16 bits, read as a signed short, and maximum in
        // the high 16 bits. Both must stay below 32768.
        b[12] = max | max << 16;
        animations[slot * 2][3] = 0;
        animations[slot * 2 + 1][3] = 0;
        return slot;
    }

    /** Sets a building's tile, corner and centre from the top-left tile of its footprint. */
    static void placeAt(int[] b, int tileX, int tileY) {
        b[0] = tileX | tileY << 16;
        b[1] = tileX * TILE;
        b[2] = tileY * TILE;
        b[17] = b[1] + b[3] / 2;
        b[18] = b[2] + b[4] / 2;
    }

    static int maxHealth(int[] building) {
        int[] info = buildingTypes[building[5]];
        int health = info[4] + researchBonus(3, 4);
        int fitted = building[8] & 3;
        if (fitted > 0) {
            health += upgrades[fitted - 1][4];
        }
        return health;
    }

    /** A building's maximum health after a bonus changed it; its health moves by as much. */
    static void raiseMaxHealth(int[] building) {
        int max = maxHealth(building);
        // Old health plus the change in maximum, masked to 16 bits, under the new maximum; + binds
        // tighter than & and |. At 150 of 300, a maximum of 400 gives 250 of 400.
        building[12] = (short) building[12] + max - (building[12] >> 16) & 0xffff | max << 16;
    }

    /** The bonus of a researched group (1..3) in an upgrades column. */
    static int researchBonus(int group, int column) {
        // A group's level sits in two bits at its column-0 offset: groups 1, 2 and 3 at bits 2, 4
        // and 6. Level n reads row group * 3 + n - 1. teamLevels 0b1000 puts group 1 at level 2,
        // row 4, so damage gains 8.
        int level = (int) (teamLevels >> upgrades[group * 3][0] & 3L);
        return level > 0 ? upgrades[group * 3 + level - 1][column] : 0;
    }

    public static int damageOf(int[] building, int kind) {
        int[] info = buildingTypes[building[5]];
        int damage = info[6] + info[7] + info[8];
        return damage > 0 ? damage + researchBonus(1, 6) : 0;
    }

    public static int armorOf(int[] building) {
        return buildingTypes[building[5]][5] + researchBonus(2, 5);
    }

    public static int rangeOf(int[] building) {
        int range = buildingTypes[building[5]][15] & 0xffff;
        return range > 0 ? range + researchBonus(1, 7) : 0;
    }

    public static byte tileAt(int tileX, int tileY, int layer) {
        return map[layer][tileX * MAP_SIZE + tileY];
    }

    /** The row of the tile seen from above: the highest layer that holds one. */
    public static int[] tileInfo(int tileX, int tileY) {
        for (int layer = 3; layer >= 0; layer--) {
            byte tile = map[layer][tileX * MAP_SIZE + tileY];
            if (tile >= 0) {
                return tileSets[0][tile];
            }
        }
        return null;
    }

    static int tileFlags(int tileX, int tileY) {
        int flags = 0;
        for (int layer = 0; layer < 4; layer++) {
            byte tile = map[layer][tileX * MAP_SIZE + tileY];
            if (tile >= 0) {
                flags |= tileSets[0][tile][2];
            }
        }
        return flags;
    }

    public static int baseRow(int tileY, int heightTiles) {
        return tileY + heightTiles - 1;
    }

    public static int[] buildingType(int type) {
        return type >= 0 && type < buildingTypes.length ? buildingTypes[type] : null;
    }

    public static int buildingAt(int tileX, int tileY) {
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            int[] b = buildings[i];
            // Ruins still count; size in world units >> 13 gives tiles.
            if (b[5] >= 0 && tileX >= (b[0] & 0xffff) && tileY >= b[0] >> 16 && tileX < (b[0] & 0xffff) + (b[3] >> 13)
                    && tileY < (b[0] >> 16) + (b[4] >> 13)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexAt(int tileX, int tileY) {
        return buildingAt(tileX, tileY);
    }

    /** The building at a world position, ruins left out. */
    public static int getObjectIndex(int x, int y) {
        int index = buildingAt(x >> 13, y >> 13);
        return index >= 0 && (buildings[index][13] & 0x80) == 0 ? index : -1;
    }

    public static int getObjectDefinition(int x, int y, boolean any) {
        return buildings[getObjectIndex(x, y)][5];
    }

    /** The ground effect under a ruin. */
    public static int effectFor(int building) {
        for (int k = 0; k < EFFECT_SLOTS; k++) {
            if (effects[k][1] == 92 && effects[k][4] == building) {
                return k;
            }
        }
        return -1;
    }

    /** A finished building with its reload half done shows its other sprite. */
    public static boolean useAltSprite(int building) {
        int[] b = buildings[building];
        return b[6] < 0 && b[RELOAD] > buildingTypes[b[5]][12] / 2;
    }

    /** A unit just hit flashes; the flash ends with its timer. */
    public static boolean isHitFlash(int unit) {
        if (units[unit][UNIT_FLASH] > 0) {
            return true;
        }
        // The flash bit clears when the timer ends, at the next check.
        units[unit][5] &= ~0x4000;
        return false;
    }

    /**
     * Moves an animation on by one frame every spriteInfo[sprite][7] (lo16) calls. A one-shot
     * (state 1) counts its steps in column 2 and ends after the sprite's end frame (hi16 of
     * column 7, else its last frame), holding that frame.
     */
    public static void advanceAnimation(int sprite, int animation) {
        if (sprite <= 0 || paused || animation < 0 || animation >= animations.length) {
            return;
        }
        int[] a = animations[animation];
        int[] info = spriteInfo[sprite];
        int delay = info[7] & 0xffff;
        // A delay of 0 advances on every call.
        if (++a[0] < delay) {
            return;
        }
        a[0] = 0;
        int frames = info[1] > 0 ? info[1] : 1;
        int frame = (a[1] & 0xffff) + 1;
        // In a one-shot, column 2 counts steps. Sprite 60, with timing 7 << 16 | 2, moves every
        // second call and ends once step 8 passes end frame 7.
        if ((short) a[3] == 1) {
            int step = (short) a[2] + 1;
            a[2] = a[2] & ~0xffff | step & 0xffff;
            int end = info[7] >> 16 > 0 ? info[7] >> 16 : frames - 1;
            if (step > end) {
                a[3] &= ~0xffff;
            }
            if (frame >= frames) {
                frame = frames - 1;
            }
        } else if (frame >= frames) {
            frame = 0;
        }
        a[1] = a[1] & ~0xffff | frame;
    }

    /** The frame of a thrown thing: frames since it was thrown, over its frame count. */
    public static int animationFrame(int start, int length, boolean loop) {
        int frame = frameCounter - start;
        if (length <= 0) {
            return 0;
        }
        return loop ? frame % length : Math.min(frame, length - 1);
    }

    /** The direction of the larger part of a vector: 0 up, 1 right, 2 down, 3 left. */
    public static int directionTo(int fromX, int fromY, int toX, int toY, boolean exact) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (abs(dx) > abs(dy)) {
            return dx > 0 ? 1 : 3;
        }
        // Ties and a zero vector count as vertical; no movement gives 2.
        return dy < 0 ? 0 : 2;
    }

    /** Moves the cursor with the arrows held down. */
    public static void updateWorld() {
        if (HG.inMenu) {
            return;
        }
        int[] arrows = {LEFT, RIGHT, UP, DOWN};
        for (int k = 0; k < arrows.length; k++) {
            // Held arrows move the cursor every frame, on top of the step for the press.
            if ((heldActions & 1 << arrows[k]) != 0) {
                moveCursor(arrows[k]);
            }
        }
    }

    /**
     * Construction, ruins, lifetimes, repair and shooting of every building; the temple's fall
     * ends the game.
     */
    public static void updateBuildings() {
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            int[] b = buildings[i];
            if (b[5] < 0) {
                continue;
            }
            int[] info = buildingTypes[b[5]];
            // A ruin counts down its ten seconds in column 23 and is then removed; it does nothing
            // else.
            if ((b[13] & 0x80) != 0) {
                b[23] -= frameTime;
                if (b[23] <= 0) {
                    removeBuilding(i);
                }
                continue;
            }
            // Power 3 doubles the speed of construction and repair, but not of reloading.
            int step = (int) (powers[3][8] > 1 ? frameTime * 2 : frameTime);
            if (b[6] >= 0) {
                b[6] -= step;
                if (b[6] < 0) {
                    b[6] = -1;
                    // A finished building records its stage as built, may open third stages,
                    // reveals four tiles around its centre and plays sound 22.
                    completedFlags |= 1L << getFlagIndex(familyOf(b[5]), info[1]);
                    openSecondStages();
                    reveal(b[17] >> 13, b[18] >> 13, 4);
                    soundQueue.addElement(new Integer(22));
                }
                continue;
            }
            // Power buildings (categories 10 and 11) stand only for the time in column 23, set by
            // placeSpecial.
            if (info[3] == 10 || info[3] == 11) {
                b[23] -= frameTime;
                if (b[23] <= 0) {
                    removeBuilding(i);
                    continue;
                }
            }
            repair(b, step);
            if (info[16] >= 0 && b[RELOAD] > 0) {
                b[RELOAD] -= frameTime;
            }
            if (info[16] >= 0 && b[RELOAD] <= 0) {
                int target = nearestEnemy(b[17], b[18], rangeOf(b) * TILE);
                if (target >= 0) {
                    fire(info[16], 2, i, 1, target, damageOf(b, 0));
                    b[RELOAD] = info[12];
                    // Shooting starts both animation rows' one-shots (mode 1 in column 3) from
                    // step 0.
                    animations[i * 2][3] = animations[i * 2][3] & ~0xffff | 1;
                    animations[i * 2][2] &= ~0xffff;
                    if (info[0] == 11) {
                        WorldRenderer.resetAnimationFrame(i);
                    }
                }
            }
            if (i == selectedBuilding && info[0] == 5) {
                // Charge runs from 0 to 409 as the reload passes. Reload 6000 with 3000 left gives
                // 204.
                chargeLevel = info[12] > 0 ? 409 * (info[12] - Math.max(0, b[RELOAD])) / info[12] : 0;
            }
        }
        // Only in play states 5 and 6, with the menu closed before commands 36 and 42 run.
        if (buildings[0][5] >= 0 && (short) buildings[0][12] <= 0 && (state == 5 || state == 6)) {
            HG.inMenu = false;
            HG.handleCommand(36);
            HG.handleCommand(42);
        }
    }

    /**
     * A marked building below full health is repaired over five seconds, paying for the health
     * it lacks: half its price for all of it. Without the money it waits.
     */
    static void repair(int[] b, int step) {
        if (b[10] >= 0) {
            b[10] -= step;
            if (b[10] < 0) {
                b[10] = -1;
                // When repair ends, health jumps to the maximum held in the high 16 bits.
                b[12] = b[12] & ~0xffff | b[12] >> 16;
            }
        } else if ((b[13] & 0x20) != 0 && (short) b[12] < b[12] >> 16) {
            int missing = (b[12] >> 16) - (short) b[12];
            // Cost is half the price for the share of health lacking, at least 1, paid up front.
            // Price 400, maximum 400 and 100 missing cost 400 * 100 / 400 / 2 = 50.
            if (changeFunds(-Math.max(1, buildingTypes[b[5]][14] * missing / (b[12] >> 16) / 2))) {
                b[10] = 5000;
                b[11] = 5000;
            }
        }
    }

    /** A first stage may be raised straight to its third once that one is open. */
    static void openSecondStages() {
        for (int t = 0; t + 2 < buildingTypes.length; t++) {
            // Once the third stage of a three-stage family opens, its bit in unlockFlags lets a
            // first stage be raised straight to it.
            if (buildingTypes[t][1] == 0 && getStageCount(t) > 2 && isStageUnlocked(t + 2)) {
                unlockFlags |= 1L << t + 2;
            }
        }
    }

    static int familyOf(int type) {
        int base = type - buildingTypes[type][1];
        for (int slot = 0; slot < levelIndex.length; slot++) {
            if (levelIndex[slot] == base) {
                return slot;
            }
        }
        return 0;
    }

    static void reveal(int tileX, int tileY, int radius) {
        for (int tx = tileX - radius; tx <= tileX + radius; tx++) {
            for (int ty = tileY - radius; ty <= tileY + radius; ty++) {
                if (HG.inRange(tx, 0, MAP_SIZE) && HG.inRange(ty, 0, MAP_SIZE)) {
                    explored[tx][ty] = 1;
                }
            }
        }
        WorldRenderer.mapDrawn = false;
    }

    /** The nearest living enemy within a distance of a point, or -1. */
    static int nearestEnemy(int x, int y, int distance) {
        int best = -1;
        // The square is a long: a range of 9 tiles is 73728 units, whose square of about 5.4e9
        // overflows an int. With <=, of two enemies at equal distance the later slot wins.
        long bestSquare = (long) distance * distance;
        for (int u = 0; u < UNIT_SLOTS; u++) {
            if ((units[u][5] & 1) != 0) {
                long dx = units[u][0] - x;
                long dy = units[u][1] - y;
                if (dx * dx + dy * dy <= bestSquare) {
                    bestSquare = dx * dx + dy * dy;
                    best = u;
                }
            }
        }
        return best;
    }

    /**
     * Sends a shot from a unit (source kind 1) or a building (2) at a unit (target kind 1) or a
     * building (2). Beams (kinds 0 and 1) strike at once and show for a moment; the others fly.
     */
    static void fire(int kind, int sourceKind, int source, int targetKind, int target, int damage) {
        // When all 24 slots are in use the shot is not made and no sound plays.
        for (int k = 0; k < PROJECTILE_SLOTS; k++) {
            int[] shot = projectiles[k];
            if (shot[7] < 0) {
                int[] from = WorldRenderer.positionOf(sourceKind, source);
                shot[0] = from[0];
                shot[1] = from[1];
                shot[4] = sourceKind == 2 ? 8192 : from[2];
                shot[2] = frameCounter;
                // Thrown kinds 5, 6 and 7 take their frame count from sprites 23, 26 and 25. A
                // sprite with 0 frames per row still counts 1.
                shot[3] = kind >= 5 && kind <= 7 ? Math.max(1, spriteInfo[kind == 5 ? 23 : kind == 6 ? 26 : 25][1]) : 1;
                shot[7] = targetKind;
                shot[8] = target;
                shot[9] = sourceKind;
                shot[10] = source;
                shot[11] = damage;
                shot[12] = kind <= 1 ? 150 : 0;
                shot[13] = kind;
                aim(shot);
                // The target is aimed before a beam strikes, since hit uses columns 5 and 6 as the
                // point of impact.
                if (kind <= 1) {
                    hit(shot);
                }
                soundQueue.addElement(new Integer(14));
                return;
            }
        }
    }

    static void aim(int[] shot) {
        int[] to = WorldRenderer.positionOf(shot[7], shot[8]);
        shot[5] = to[0];
        shot[6] = to[1];
        shot[15] = to[2];
    }

    /** The shot's damage to its target; a catapult stone also hurts the enemies near it. */
    static void hit(int[] shot) {
        if (shot[7] == 1 && (units[shot[8]][5] & 1) != 0) {
            damageUnit(shot[8], shot[11]);
        } else if (shot[7] == 2 && buildings[shot[8]][5] >= 0) {
            damageBuilding(shot[8], shot[11]);
        }
        // A stone (kind 5) leaves a scorch mark. Other living enemies within a tile on both axes
        // take half the damage.
        if (shot[13] == 5) {
            addEffect(92, 0, shot[5] - TILE / 2, shot[6] - TILE / 4, -1);
            for (int u = 0; u < UNIT_SLOTS; u++) {
                if (u != shot[8] && (units[u][5] & 1) != 0 && abs(units[u][0] - shot[5]) < TILE && abs(units[u][1] - shot[6]) < TILE) {
                    damageUnit(u, shot[11] / 2);
                }
            }
        }
    }

    static void damageUnit(int unit, int damage) {
        int[] info = unitTypes[units[unit][3]];
        // Armour lowers damage to no less than 1: 20 against armour 3 does 17.
        units[unit][30] -= Math.max(1, damage - info[1]);
        units[unit][5] |= 0x4000;
        units[unit][UNIT_FLASH] = 150;
        if (units[unit][30] <= 0) {
            killUnit(unit);
        }
    }

    /** A killed enemy pays its reward and score and starts dying. */
    static void killUnit(int unit) {
        int[] info = unitTypes[units[unit][3]];
        // Clears the alive and attacking bits (0x101) and sets dying (0x1000), so the unit is
        // neither targeted nor moved from now on.
        units[unit][5] = units[unit][5] & ~0x101 | 0x1000;
        units[unit][26] = -1;
        units[unit][UNIT_TIMER] = DEATH_MILLIS;
        killCount++;
        killPoints += info[8];
        funds += info[0];
        recalcStats();
        soundQueue.addElement(new Integer(9));
        // Enemies that die in an explosion are counted as removed only when it ends, in
        // updateUnits.
        if ((info[16] & 2) == 0) {
            WorldRenderer.countUnitRemoved(unit);
        }
    }

    static void damageBuilding(int index, int damage) {
        int[] b = buildings[index];
        if ((b[13] & 0x80) != 0) {
            return;
        }
        if (powers[5][8] > 1) {
            damage /= 2;
        }
        // Armour takes damage down to no less than 1. 20 against armour 6 does 14, and power 5
        // halves it first, to 10 - 6 = 4.
        int health = (short) b[12] - Math.max(1, damage - armorOf(b));
        b[12] = b[12] & ~0xffff | Math.max(0, health) & 0xffff;
        if (index == 0) {
            templeHitTime = System.currentTimeMillis();
        }
        // The temple's health stops at 0 and it never becomes a ruin; updateBuildings ends the
        // game when it reaches 0.
        if (health <= 0 && index != 0) {
            b[13] |= 0x80;
            b[23] = RUIN_MILLIS;
            b[6] = -1;
            b[10] = -1;
            soundQueue.addElement(new Integer(20));
            addEffect(92, 0, b[1], b[2], index);
        }
    }

    static void addEffect(int sprite, int frame, int x, int y, int building) {
        for (int k = 0; k < EFFECT_SLOTS; k++) {
            if (effects[k][1] == -1) {
                effects[k][0] = 0;
                effects[k][1] = sprite;
                effects[k][2] = frame;
                effects[k][4] = building;
                effects[k][6] = x;
                effects[k][7] = y;
                return;
            }
        }
    }

    /**
     * Enemies walk to the temple and attack the first building in their way; those that shoot
     * attack any building in range. Flying ones pass over walls. Dying ones are cleared when
     * their time is up.
     */
    public static void updateUnits() {
        for (int u = 0; u < UNIT_SLOTS; u++) {
            int[] unit = units[u];
            if (unit[UNIT_FLASH] > 0) {
                unit[UNIT_FLASH] -= frameTime;
            }
            if ((unit[5] & 0x1000) != 0) {
                unit[UNIT_TIMER] -= frameTime;
                if (unit[UNIT_TIMER] <= 0) {
                    int[] info = unitTypes[unit[3]];
                    // After the explosion the remains pay out: type in the high 16 bits, value in
                    // the low 16 bits of column 17.
                    if ((info[16] & 2) != 0) {
                        unitDied(info[17] >> 16, waveIndex, (short) info[17], u);
                        WorldRenderer.countUnitRemoved(u);
                    }
                    unit[5] = 0;
                }
                continue;
            }
            if ((unit[5] & 1) == 0) {
                continue;
            }
            int[] info = unitTypes[unit[3]];
            int target = unit[26];
            if (target >= 0 && (buildings[target][5] < 0 || (buildings[target][13] & 0x80) != 0)) {
                target = -1;
                unit[5] &= ~0x100;
            }
            if (target < 0) {
                target = buildingInReach(unit, info);
            }
            unit[26] = target;
            if (target >= 0) {
                unit[5] |= 0x100;
                unit[6] = buildings[target][17] - unit[0];
                unit[7] = buildings[target][18] - unit[1];
                // The timer starts at 0 after spawning, so an enemy's first blow lands in the
                // frame it reaches a building.
                unit[UNIT_TIMER] -= frameTime;
                if (unit[UNIT_TIMER] <= 0) {
                    unit[UNIT_TIMER] = info[4];
                    int damage = info[7] * 4;
                    if (info[9] > 0) {
                        fire(info[9], 1, u, 2, target, damage);
                    } else {
                        damageBuilding(target, damage);
                    }
                }
                continue;
            }
            // World units a second. A rating of 7 gives 9000, about 1.1 tiles a second, or 450
            // units in a 50 ms frame.
            int speed = 2000 + info[6] * 1000;
            if (powers[7][8] > 1 || slowedAt(unit[0], unit[1])) {
                speed /= 2;
            }
            int dx = buildings[0][17] - unit[0];
            int dy = buildings[0][18] - unit[1];
            // At least 1, so an enemy standing on the temple's centre still divides safely.
            int distance = Math.max(1, (int) Math.sqrt((double) dx * dx + (double) dy * dy));
            int step = (int) (speed * frameTime / 1000);
            unit[6] = (int) ((long) dx * step / distance);
            unit[7] = (int) ((long) dy * step / distance);
            unit[0] += unit[6];
            unit[1] += unit[7];
        }
    }

    /** The building a unit can attack from where it stands: touching it, or within its range. */
    static int buildingInReach(int[] unit, int[] info) {
        // Enemies without an attack range must come within 1500 units, under a fifth of a tile, of
        // the building's edge. The distance is measured per axis, so reach is a square.
        int reach = info[2] > 0 ? info[2] : 1500;
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            int[] b = buildings[i];
            if (b[5] < 0 || (b[13] & 0x80) != 0) {
                continue;
            }
            int kind = buildingTypes[b[5]][0];
            // Flying enemies skip kinds 3 and 17, and enemies that do not shoot skip category 6,
            // the water buildings.
            if (info[11] > 0 && (kind == 3 || kind == 17) || buildingTypes[b[5]][3] == 6 && info[2] == 0) {
                continue;
            }
            // The nearest point of the footprint to the enemy. Slot 0, the temple, is tried first.
            int nearX = Math.max(b[1], Math.min(unit[0], b[1] + b[3]));
            int nearY = Math.max(b[2], Math.min(unit[1], b[2] + b[4]));
            if (abs(nearX - unit[0]) <= reach && abs(nearY - unit[1]) <= reach) {
                return i;
            }
        }
        return -1;
    }

    static boolean slowedAt(int x, int y) {
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            int[] b = buildings[i];
            if (b[5] >= 0 && b[6] < 0 && (b[13] & 0x80) == 0 && (buildingTypes[b[5]][0] == 13 || buildingTypes[b[5]][0] == 20)) {
                int range = rangeOf(b) * TILE;
                if (abs(b[17] - x) <= range && abs(b[18] - y) <= range) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A dying enemy whose explosion has ended: its remains pay their value and it is gone. */
    public static void unitDied(int remainsType, int waveNumber, int remainsValue, int unit) {
        units[unit][5] = 0;
        units[unit][26] = -1;
        if (remainsType > 0) {
            funds += remainsValue;
        }
    }

    /** Shots fly to their targets, following them; beams fade. */
    public static void updateProjectiles() {
        for (int k = 0; k < PROJECTILE_SLOTS; k++) {
            int[] shot = projectiles[k];
            if (shot[7] < 0) {
                continue;
            }
            if (shot[13] <= 1) {
                shot[12] -= frameTime;
                if (shot[12] <= 0) {
                    shot[7] = -1;
                }
                continue;
            }
            // A shot follows a living target; after its target is gone it flies to the last point
            // aimed at.
            if (shot[7] == 1 && (units[shot[8]][5] & 1) != 0 || shot[7] == 2 && buildings[shot[8]][5] >= 0) {
                aim(shot);
            }
            int dx = shot[5] - shot[0];
            int dy = shot[6] - shot[1];
            int distance = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
            // 40000 units a second: 2000 in a 50 ms frame, about a quarter tile.
            int step = (int) (40000 * frameTime / 1000);
            // A shot already at its point (distance 0) hits here, so the division below never sees
            // 0.
            if (distance <= step) {
                hit(shot);
                shot[7] = -1;
            } else {
                shot[0] += (int) ((long) dx * step / distance);
                shot[1] += (int) ((long) dy * step / distance);
                // The height moves toward the target's height in step with the distance covered.
                shot[4] = shot[4] + (shot[15] - shot[4]) * step / distance;
            }
        }
    }

    /** Effects play their frames once; ground effects under ruins last as long as the ruin. */
    public static void updateEffects() {
        for (int k = 0; k < EFFECT_SLOTS; k++) {
            int[] effect = effects[k];
            if (effect[1] == 92) {
                effect[0] += frameTime;
                // A mark under a ruin goes when its building is removed or is no longer a ruin. A
                // free mark lasts two seconds.
                if (effect[4] >= 0 ? buildings[effect[4]][5] < 0 || (buildings[effect[4]][13] & 0x80) == 0 : effect[0] > 2000) {
                    effect[1] = -1;
                }
            } else if (effect[1] >= 0) {
                effect[0] += frameTime;
                if (effect[0] >= 100) {
                    effect[0] = 0;
                    effect[2]++;
                    int[] info = spriteInfo[effect[1]];
                    // Other effects step a frame every 100 ms and end after all frames of their
                    // sprite grid.
                    if (effect[2] >= info[1] * info[2]) {
                        effect[1] = -1;
                    }
                }
            }
        }
    }

    /** Lets the waiting enemies in, one every SPAWN_MILLIS, at their side of the map. */
    public static void updateSpawning() {
        spawnTimer -= frameTime;
        if (spawnQueueLength == 0 || spawnTimer > 0) {
            return;
        }
        for (int u = 0; u < UNIT_SLOTS; u++) {
            // A slot is free only when neither the alive bit (1) nor the dying bit (0x1000) is
            // set. With none free the timer stays at or below 0, so the next frame tries again.
            if ((units[u][5] & 0x1001) == 0) {
                int type = spawnQueue[0] >> 2;
                int side = spawnQueue[0] & 3;
                spawnQueueLength--;
                // The queue is packed as type << 2 | side and shifted down, so entry 0 is always
                // the next enemy.
                System.arraycopy(spawnQueue, 1, spawnQueue, 0, spawnQueueLength);
                // Enemies enter within tiles 16..47 of their side, at a tile's centre.
                // drawUnderlay shades the same band.
                int along = (16 + HG.randomInt(32)) * TILE + TILE / 2;
                int edge = side == 0 || side == 3 ? TILE / 2 : MAP_SIZE * TILE - TILE / 2;
                int[] unit = units[u];
                for (int c = 0; c < unit.length; c++) {
                    unit[c] = 0;
                }
                // Sides follow the directions: 0 top, 1 right, 2 bottom, 3 left edge.
                unit[0] = side == 0 || side == 2 ? along : edge;
                unit[1] = side == 0 || side == 2 ? edge : along;
                unit[3] = type;
                unit[5] = 1 | 2;
                unit[26] = -1;
                // Health is the rating times 40; a rating of 5 gives 200.
                unit[30] = unitTypes[type][5] * 40;
                unit[32] = unitTypes[type][11];
                unit[37] = UNIT_ANIMATIONS + u;
                animations[unit[37]][3] = 0;
                spawnTimer = SPAWN_MILLIS;
                return;
            }
        }
    }

    /** The alert shows while the temple was hit in the last three seconds. */
    public static void updateAlerts() {
        alertActive = System.currentTimeMillis() - templeHitTime < 3000;
    }

    /** The income of granaries (funds) and markets (gold), every ten seconds. */
    public static void updateResources() {
        incomeTimer += frameTime;
        // The rest of the time over ten seconds is dropped.
        if (incomeTimer < INCOME_MILLIS) {
            return;
        }
        incomeTimer = 0;
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            int[] b = buildings[i];
            if (b[5] >= 0 && b[6] < 0 && (b[13] & 0x80) == 0) {
                int[] info = buildingTypes[b[5]];
                // A stage-0 granary (kind 4) brings 40 funds.
                if (info[0] == 4) {
                    funds += info[18];
                } else if (info[0] == 7) {
                    gold += info[18];
                }
            }
        }
        updateFunds();
    }

    /** Keeps the money within what the resource boxes show. */
    public static void updateFunds() {
        funds = Math.max(0, Math.min(funds, 999999));
        gold = Math.max(0, Math.min(gold, 999999));
    }

    /** A new sub-wave: the enemies of the last one are all gone. */
    public static void startWave() {
        enemiesLeft = 0;
        spawnQueueLength = 0;
        spawnTimer = 0;
    }

    /**
     * The wave's row of the wave table, its strength and the sides its enemies come from: the
     * main side, a second and third one when the row's pattern allows them.
     */
    public static void prepareWave() {
        waveTableIndex = 0;
        // The last row whose first wave has been reached. Wave 9 takes row 3, {8, 3, 1}: the main
        // side, the opposite one and the next clockwise.
        while (waveTableIndex + 1 < waveTable.length && waveTable[waveTableIndex + 1][0] <= wave) {
            waveTableIndex++;
        }
        // Strength grows 15 a wave: wave 9 has 175.
        spawnCount = 40 + wave * 15;
        maxWaveTime = 8000;
        mainSide = HG.randomInt(4);
        // abs, since a row may hold a negative group count (row 7 holds -2).
        int pattern = abs(waveTable[waveTableIndex][1]);
        int groups = abs(waveTable[waveTableIndex][2]);
        secondSide = pattern >= 2 ? (mainSide + 2) % 4 : -1;
        thirdSide = pattern >= 3 ? (mainSide + 1) % 4 : -1;
        spawnSides = 1 << mainSide;
        if (secondSide >= 0) {
            spawnSides |= 1 << secondSide;
        }
        if (thirdSide >= 0) {
            spawnSides |= 1 << thirdSide;
        }
        if (groups >= 2) {
            // Two or more groups add both neighbours of the main side; pattern 4 or three groups
            // open all four sides (15).
            spawnSides |= 1 << (mainSide + 1) % 4 | 1 << (mainSide + 3) % 4;
        }
        if (pattern == 4 || groups >= 3) {
            spawnSides = 15;
        }
    }

    /** A cleared sub-wave pays its bonus once: funds and score growing with the wave. */
    public static void finishWave() {
        // The key wave * 10 + subWave pays each sub-wave once while subWave stays below 10. Wave 2
        // gives 70 funds, 5 gold and 60 score.
        if (finishedSubWave == wave * 10 + subWave) {
            return;
        }
        finishedSubWave = wave * 10 + subWave;
        funds += 50 + wave * 10;
        gold += 5;
        waveBonus += 20 * (wave + 1);
        recalcStats();
    }

    /**
     * Turns a strength into enemies coming from one side: the types the wave has reached, each
     * costing its reward, until the strength is spent. They count as left at once.
     */
    public static void spawnFrom(int side, int count) {
        // A type opens every second wave, up to the last. Wave 4 draws types 0..2.
        int strongest = Math.min(unitTypes.length - 1, wave / 2);
        while (count > 0 && spawnQueueLength < spawnQueue.length) {
            int type = HG.randomInt(strongest + 1);
            spawnQueue[spawnQueueLength++] = type << 2 | side;
            enemiesLeft++;
            // Each enemy spends its reward. The last may overshoot the strength, and the 256-entry
            // queue caps the count.
            count -= unitTypes[type][0];
        }
    }

    /** Shades the edges of the map where the enemies of the wave come in. */
    public static void drawUnderlay(Graphics scr) {
        if (!WorldRenderer.showSpawnMarkers) {
            return;
        }
        for (int side = 0; side < 4; side++) {
            if ((spawnSides >> side & 1) != 0) {
                for (int along = 16; along < 48; along++) {
                    int tileX = side == 0 || side == 2 ? along : side == 1 ? MAP_SIZE - 1 : 0;
                    int tileY = side == 1 || side == 3 ? along : side == 2 ? MAP_SIZE - 1 : 0;
                    int[] corner = WorldRenderer.toScreen(tileX * TILE, tileY * TILE);
                    drawSprite(scr, 77, 0, corner[0], corner[1]);
                }
            }
        }
    }

    /** The scorch marks where stones fell. */
    public static void drawGroundEffects(Graphics scr) {
        for (int k = 0; k < EFFECT_SLOTS; k++) {
            if (effects[k][1] == 92 && effects[k][4] < 0) {
                int[] corner = WorldRenderer.toScreen(effects[k][6], effects[k][7]);
                // Each graphics set has a row of frames: with 4 to a row, set n starts at frame
                // 4n.
                drawSprite(scr, 92, spriteInfo[92][1] * WorldRenderer.graphicsSet + effects[k][2], corner[0], corner[1]);
            }
        }
    }

    /** The shots, drawn over the buildings and the enemies. */
    public static void drawOverlay(Graphics scr) {
        for (int k = 0; k < PROJECTILE_SLOTS; k++) {
            if (projectiles[k][7] >= 0) {
                WorldRenderer.drawProjectile(scr, projectiles[k][0], projectiles[k][1], projectiles[k][4], k);
            }
        }
    }

    /** The range of the building under the cursor. */
    public static void drawMarkers(Graphics scr) {
        int index = getObjectIndex(cursorX, cursorY);
        if (index >= 0 && rangeOf(buildings[index]) > 0) {
            int[] centre = WorldRenderer.toScreen(buildings[index][17], buildings[index][18]);
            // Range is drawn at 16 pixels a tile.
            int radius = rangeOf(buildings[index]) * 16;
            scr.setClip(0, 0, screenWidth, screenHeight);
            scr.setColor(colors[0]);
            scr.drawArc(centre[0] - radius, centre[1] - radius, radius * 2, radius * 2, 0, 360);
        }
    }

    /**
     * The money and the minimap when the info panel is not drawn (a message or a menu is up),
     * and the wave's title scrolling up at its start.
     */
    public static void drawHud(Graphics scr) {
        if (state == 8 || HG.inMenu) {
            WorldRenderer.drawResources(scr);
            // Sprite 76 is 20 high, so the minimap sits at y 5.
            WorldRenderer.drawMinimap(scr, spriteInfo[76][4] - 16 + 1, -1);
        }
        if (introOffsetY > 0) {
            HG.drawHeader(scr, HG.getString(131) + " " + (wave + 1), 2, introOffsetY);
            if (state != 8 && !paused) {
                introOffsetY -= 4;
            }
        }
    }

    // Building, upgrading, powers and the saved game.

    /**
     * Whether a type could stand with its top-left tile here: its footprint and, but for its
     * corners, a ring around it buildable, the building being moved aside (canBuildAt).
     */
    static boolean placementFits(int type, int tileX, int tileY) {
        int[] info = buildingTypes[type];
        int sizeX = info[11] & 0xffff;
        int sizeY = info[11] >> 16;
        int category = info[3];
        boolean footprintOnly = category == 2 || category == 13 || category == 6;
        int ring = footprintOnly ? 0 : 1;
        // Categories other than 2, 6 and 13 also need a free ring one tile wide, corners left out.
        // A 2 x 2 building checks 16 - 4 = 12 tiles.
        for (int dx = -ring; dx < sizeX + ring; dx++) {
            for (int dy = -ring; dy < sizeY + ring; dy++) {
                boolean corner = (dx == -1 || dx == sizeX) && (dy == -1 || dy == sizeY);
                if (!corner && !canBuildAt(tileX + dx, tileY + dy, category)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a stage of a family where it fits, paying its price; the building starts under
     * construction. Returns its slot, or -1.
     */
    public static int build(int tileX, int tileY, int slot, int variant) {
        int type = levelIndex[slot] + variant;
        // The family's first row plus the stage gives the type; a failed payment sets
        // pendingNotice.
        if (!isStageUnlocked(type) || !placementFits(type, tileX, tileY)) {
            return -1;
        }
        if (!changeFunds(-getObjectValue(type, 14, -1))) {
            pendingNotice = true;
            return -1;
        }
        lastLevel = levelIndex[slot];
        lastStage = variant;
        return addBuilding(-1, tileX, tileY, type);
    }

    /**
     * Raises the building at a tile to a later open stage of its family, paying the difference
     * of the prices; it is built anew, keeping its share of health.
     */
    public static int upgradeAt(int tileX, int tileY, int stage) {
        int index = indexAt(tileX, tileY);
        if (index < 0) {
            return -1;
        }
        int[] b = buildings[index];
        int tier = buildingTypes[b[5]][1];
        int target = b[5] - tier + stage;
        if (stage <= tier || stage >= getStageCount(b[5]) || !isStageUnlocked(target)) {
            return -1;
        }
        // Only the difference of prices is paid. Family 1 from stage 0 to stage 2 costs 400 - 150
        // = 250.
        if (!changeFunds(-getObjectValue(target, 14, tier))) {
            pendingNotice = true;
            return -1;
        }
        int oldMax = b[12] >> 16;
        b[5] = target;
        int max = maxHealth(b);
        // Health keeps its share of the maximum. 150 of 300 becomes 280 of 560.
        b[12] = (short) b[12] * max / oldMax | max << 16;
        b[6] = buildingTypes[target][17];
        b[7] = Math.max(1, b[6]);
        return index;
    }

    /** Moves a building to a place where it fits; the move is free. */
    public static void moveBuilding(int fromX, int fromY, int index, int toX, int toY) {
        int[] b = buildings[index];
        // Without relocation set to this row, the building's own tiles make every overlapping
        // place fail.
        if (b[5] < 0 || !placementFits(b[5], toX, toY)) {
            return;
        }
        placeAt(b, toX, toY);
        reveal(toX, toY, 4);
    }

    /**
     * Moves a building placed by its footprint alone (categories 2, 6 and 13); the placement
     * rule follows the building's category, so this is the same move.
     */
    public static void moveSpecialBuilding(int fromX, int fromY, int index, int toX, int toY) {
        moveBuilding(fromX, fromY, index, toX, toY);
    }

    /** Places the building of a power where it fits; it stands at once, for the power's time. */
    public static int placeSpecial(int tileX, int tileY, int type) {
        if (!placementFits(type, tileX, tileY)) {
            return -1;
        }
        int index = addBuilding(-1, tileX, tileY, type);
        if (index >= 0) {
            buildings[index][6] = -1;
            for (int k = 0; k < powers.length; k++) {
                // Lifetime comes from the power whose column 4 kind matches. Kinds 18, 19 and 20
                // belong to powers 6, 8 and 9.
                if (powers[k][5] == 1 && (powers[k][4] & 0xffff) == buildingTypes[type][0]) {
                    buildings[index][23] = powers[k][3];
                }
            }
            reveal(tileX, tileY, 4);
        }
        return index;
    }

    /** Sells the building at a world position (HG has paid for it). */
    public static void removeObjectAt(int x, int y) {
        int index = getObjectIndex(x, y);
        // Slot 0, the temple, is never removed this way.
        if (index > 0) {
            removeBuilding(index);
        }
    }

    public static boolean canUpgrade(int kind, int stage) {
        for (int t = 0; t < buildingTypes.length; t++) {
            if (buildingTypes[t][0] == kind && buildingTypes[t][1] == stage && isStageUnlocked(t)) {
                return true;
            }
        }
        return false;
    }

    /** Fits the selected building with a stage of upgrade group 0, adding its health. */
    public static void setTeam(int row) {
        int[] b = buildings[selectedBuilding];
        // The low two bits of column 8 hold the fitted group-0 stage plus 1, 0 for none. Rows 0..2
        // become 1..3.
        b[8] = b[8] & ~3 | row + 1;
        raiseMaxHealth(b);
        // Overlay animation row slot * 2 + 1, started as a one-shot.
        int overlay = b[21] >> 16;
        animations[overlay][3] = animations[overlay][3] & ~0xffff | 1;
        animations[overlay][2] &= ~0xffff;
    }

    /** The powers on offer: two, and one more with each rank. */
    public static int getItemCount() {
        // At rank 3 five powers are on offer.
        return Math.min(powers.length, 2 + getRank());
    }

    /**
     * Takes a power: one that places a building waits for its place, one that hits an area for
     * its target (both are paid then); the others are paid and act now or for their time.
     */
    public static void selectShopItem(int item) {
        int[] power = powers[item];
        if (gold < power[6]) {
            pendingNotice = true;
            return;
        }
        if (power[5] == 1) {
            power[8] = 1;
            // Rows 18, 19 and 20 of levelIndex hold the first rows of the power buildings. Item 6
            // gives row 28, item 8 row 29, item 9 row 30, matching the kind in the power's column
            // 4.
            buildSelection = levelIndex[levelIndex.length - 3 + (item == 6 ? 0 : item - 7)];
            buildVariant = 0;
            setState(6);
            return;
        }
        if (item == 10 || item == 11) {
            power[8] = 1;
            cursorMode = 3;
            return;
        }
        gold -= power[6];
        // Powers that act at once also count down their column-3 time, so column 8 is above 1 for
        // that long.
        power[8] = power[3];
        WorldRenderer.mapDrawn = false;
        if (item == 1) {
            for (int i = 0; i < BUILDING_SLOTS; i++) {
                if (buildings[i][5] >= 0 && (buildings[i][13] & 0x80) == 0) {
                    buildings[i][12] = buildings[i][12] & ~0xffff | buildings[i][12] >> 16;
                }
            }
        } else if (item == 2) {
            funds += power[7];
        } else if (item == 4) {
            for (int u = 0; u < UNIT_SLOTS; u++) {
                if ((units[u][5] & 1) != 0) {
                    damageUnit(u, power[7]);
                }
            }
        }
    }

    /** The area power waiting for its target strikes the enemies around the cursor. */
    static void strikeArea() {
        int item = powers[10][8] == 1 ? 10 : 11;
        int[] power = powers[item];
        cursorMode = 0;
        if (gold < power[6]) {
            power[8] = 0;
            pendingNotice = true;
            return;
        }
        gold -= power[6];
        power[8] = power[3];
        // Item 10 takes its radius from column 4 (2 tiles), item 11 from column 5 (3 tiles).
        // Radius 2 strikes a 5 x 5 tile square around the cursor's tile.
        int radius = (item == 10 ? power[4] : power[5]) >> 16;
        int centreX = cursorX >> 13;
        int centreY = cursorY >> 13;
        for (int u = 0; u < UNIT_SLOTS; u++) {
            if ((units[u][5] & 1) != 0 && abs((units[u][0] >> 13) - centreX) <= radius && abs((units[u][1] >> 13) - centreY) <= radius) {
                damageUnit(u, power[7]);
            }
        }
    }

    /** The running powers and the research count down. */
    public static void updatePowers() {
        for (int k = 0; k < powers.length; k++) {
            if (powers[k][8] > 1) {
                powers[k][8] -= frameTime;
                // A running countdown never rests on 1, because 1 means a power waiting for its
                // target or place.
                if (powers[k][8] <= 1) {
                    powers[k][8] = 0;
                    WorldRenderer.mapDrawn = false;
                }
            }
        }
        if (upgradeTimer > 0) {
            upgradeTimer -= frameTime;
            if (upgradeTimer <= 0) {
                finishResearch();
            }
        }
    }

    /**
     * A finished research raises its group's level and lets the next stage be researched; an
     * open research screen is built anew.
     */
    static void finishResearch() {
        int[] row = upgrades[upgradeIndex];
        int level = row[1] + 1;
        teamLevels = teamLevels & ~(3L << row[0]) | (long) level << row[0];
        // The highest level a group may reach moves one past the level just reached, up to 3.
        // Finishing stage 1 of the group at bit 2 sets its level to 2 and its limit to 3.
        teamMaxLevels = teamMaxLevels & ~(3L << row[0]) | (long) Math.min(3, level + 1) << row[0];
        upgradeIndex = -1;
        upgradeTimer = -1;
        for (int i = 0; i < BUILDING_SLOTS; i++) {
            // Every building whose slot is in use, ruins included, follows the new health bonus.
            if (buildings[i][5] >= 0) {
                raiseMaxHealth(buildings[i]);
            }
        }
        // Only the research screen, 48, is rebuilt; the flag records whether it was open.
        upgradeFinished = HG.inMenu && HG.currentScreen == 48;
        if (upgradeFinished) {
            HG.refreshScreen();
        }
    }

    public static int typeIndex(int selection, int variant) {
        return selection + variant;
    }

    /** The row of a stage of a family, or null past its last stage. */
    public static int[] typeInfo(int base, int variant) {
        return variant < getStageCount(base) ? buildingTypes[base + variant] : null;
    }

    /** The stages of the family a type belongs to; 0 for no type. */
    public static int getStageCount(int type) {
        if (type < 0) {
            return 0;
        }
        int base = type - buildingTypes[type][1];
        int count = 1;
        // Stages of a family are consecutive rows with stages 1, 2, and so on. Type 2 has base 1
        // and rows 1..3, so the count is 3.
        while (base + count < buildingTypes.length && buildingTypes[base + count][1] == count) {
            count++;
        }
        return count;
    }

    public static int[] getLevelRange(int type) {
        int base = type - buildingTypes[type][1];
        return new int[] {base, base + getStageCount(type) - 1};
    }

    public static int getStageId(int base, int stage) {
        return base + stage;
    }

    /** A stage is open when the requirements of its row are met. */
    public static boolean isStageUnlocked(int id) {
        // A requirement pair names a stage counted from 1, so it reads the bit of stage - 1. Set 1
        // needs stage 0 of family 1 built. allUnlocked overrides every set.
        int[][] set = requirements[buildingTypes[id][13]];
        for (int j = 0; j < set.length; j++) {
            if ((completedFlags >> getFlagIndex(set[j][0], set[j][1] - 1) & 1L) == 0L && !allUnlocked) {
                return false;
            }
        }
        return true;
    }

    /** The open stages of a family, counted from the first. */
    public static int getOpenStageCount(int base) {
        int open = 0;
        // Counting stops at the first closed stage, even if a later one is open.
        while (open < getStageCount(base) && isStageUnlocked(base + open)) {
            open++;
        }
        return open;
    }

    /** How many building stages share a name. */
    public static int getVariantCount(int textId) {
        int count = 0;
        for (int t = 0; t < buildingTypes.length; t++) {
            if (buildingTypes[t][2] == textId) {
                count++;
            }
        }
        return count;
    }

    /** The bit of completedFlags that records a stage of a family as built. */
    public static int getFlagIndex(int family, int level) {
        // Three bits a family. The highest family, 20, uses bits up to 62, which fit in the long.
        return family * 3 + level;
    }

    /** A price from a column; from a stage (not -1) it is what the upgrade adds to it. */
    public static int getObjectValue(int type, int column, int level) {
        int value = buildingTypes[type][column];
        if (level >= 0) {
            value -= buildingTypes[type - buildingTypes[type][1] + level][column];
        }
        return Math.max(value, 0);
    }

    /** Pays (negative) or earns money; a payment that the funds cannot cover changes nothing. */
    public static boolean changeFunds(int delta) {
        if (funds + delta < 0) {
            return false;
        }
        funds += delta;
        return true;
    }

    /** A free tile of the map that has been explored and takes the category: water for boats, else dry open ground. */
    public static boolean canBuildAt(int tileX, int tileY, int category) {
        if (!HG.inRange(tileX, 0, MAP_SIZE) || !HG.inRange(tileY, 0, MAP_SIZE) || explored[tileX][tileY] <= 0) {
            return false;
        }
        int flags = tileFlags(tileX, tileY);
        // Only explored tiles take a building. Water takes category 6 and nothing else; blocked
        // tiles take nothing.
        return !isReserved(tileX, tileY) && (flags & TILE_BLOCKED) == 0 && ((flags & TILE_WATER) != 0) == (category == 6);
    }

    /** A tile outside the map or under a building or ruin other than the one being moved. */
    public static boolean isReserved(int tileX, int tileY) {
        int index = buildingAt(tileX, tileY);
        // Ruins reserve their tiles too. Only the row held in relocation is ignored, so a move
        // needs relocation set to the building's own row.
        return !HG.inRange(tileX, 0, MAP_SIZE) || !HG.inRange(tileY, 0, MAP_SIZE) || index >= 0 && buildings[index] != relocation;
    }

    /** Frees a building's slot and the tiles under it. */
    public static void removeBuilding(int index) {
        buildings[index][5] = -1;
        // Clears the flags, ruin and repair mark among them.
        buildings[index][13] = 0;
        if (selectedBuilding == index) {
            selectedBuilding = -1;
        }
    }

    /** Asks for the campaign to be saved; save() writes it once no menu is open. */
    public static void storeProgress() {
        saveRequested = true;
    }

    /**
     * Writes the whole game to record store 2: the wave, the money, the research, the score,
     * the time, the map and what has been explored, and every building.
     */
    public static void save() {
        HG.resetWriteBuffer();
        try {
            DataOutputStream out = HG.writer;
            // The record is 80 bytes of fields, 16384 of map, 4096 of exploration and 60 * 24 * 4
            // = 5760 of buildings: 26320 bytes. loadGame reads it in this order.
            out.writeInt(wave);
            out.writeInt(waveIndex);
            out.writeInt(funds);
            out.writeInt(gold);
            out.writeLong(teamLevels);
            out.writeLong(teamMaxLevels);
            out.writeLong(completedFlags);
            out.writeLong(unlockFlags);
            out.writeInt(upgradeIndex);
            out.writeInt(upgradeTimer);
            out.writeInt(killPoints);
            out.writeInt(waveBonus);
            out.writeInt(killCount);
            out.writeInt(bestRank);
            out.writeLong(playTime);
            for (int layer = 0; layer < map.length; layer++) {
                out.write(map[layer]);
            }
            for (int x = 0; x < MAP_SIZE; x++) {
                out.write(explored[x]);
            }
            for (int i = 0; i < BUILDING_SLOTS; i++) {
                for (int c = 0; c < buildings[i].length; c++) {
                    out.writeInt(buildings[i][c]);
                }
            }
        } catch (Exception e) {}
        HG.flushWriteBuffer(2);
    }

    /**
     * Reads the saved campaign back. The wave is set one back with its last sub-wave done, so
     * that state 10 starts the saved wave; the saved funds are what HG adds to its start funds.
     */
    public static void loadGame() {
        HG.openReadBuffer(2);
        if (HG.recordStatus != 0) {
            return;
        }
        try {
            DataInputStream in = HG.reader;
            // Fields are read in the order save writes them. An exception part way leaves the
            // fields already read in place.
            wave = in.readInt() - 1;
            waveIndex = in.readInt() - 1;
            subWave = 5;
            // savedFunds holds the saved amount less the current funds.
            savedFunds = in.readInt() - funds;
            gold = in.readInt();
            teamLevels = in.readLong();
            teamMaxLevels = in.readLong();
            completedFlags = in.readLong();
            unlockFlags = in.readLong();
            upgradeIndex = in.readInt();
            upgradeTimer = in.readInt();
            killPoints = in.readInt();
            waveBonus = in.readInt();
            killCount = in.readInt();
            bestRank = in.readInt();
            playTime = in.readLong();
            for (int layer = 0; layer < map.length; layer++) {
                in.readFully(map[layer]);
            }
            for (int x = 0; x < MAP_SIZE; x++) {
                in.readFully(explored[x]);
            }
            for (int i = 0; i < BUILDING_SLOTS; i++) {
                for (int c = 0; c < buildings[i].length; c++) {
                    buildings[i][c] = in.readInt();
                }
            }
        } catch (Exception e) {}
        WorldRenderer.mapDrawn = false;
    }

    public static boolean hasSaveSlot(int slot) {
        return HG.recordStoreExists(slot);
    }

    public static void deleteSave() {
        HG.deleteRecordStore(2);
    }

    /**
     * Leaving a results screen keeps a better score of the mode in the statistics, with its
     * rank and, in free play, its time.
     */
    static void recordHighScore() {
        // Only a strictly higher score replaces the stored one. survivalMode keeps the campaign
        // values, the other mode the free-play ones.
        if (survivalMode && score > campaignScore) {
            campaignScore = score;
            campaignRank = getRank();
        } else if (!survivalMode && score > freeplayScore) {
            freeplayScore = score;
            freeplayRank = getRank();
            freeplayTime = playTime;
        } else {
            return;
        }
        saveStatistics();
    }
}
