import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all instances share one set of state. A second instance would read and
 * write the same fields as the first.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The array holds 24 names, so valid indices run from 0 to 23. The final keeps the reference
     * fixed, but any element can still be replaced.
     */
    public static final String[] pageNames = {"t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m5_1", "m5_2", "m5_3", "m5_4",
            "m5_5", "m6", "m7", "m8", "m9", "m10", "m11_0", "m11_1", "m12", "m13", "m14_1", "m14_2", "m14_3"};

    public static Graphics screenGraphics;

    public static int gameState;

    public static int stateArg;

    public static boolean needsRedraw;

    public static int frameCounter2;

    public static boolean adsPaused = false;

    public static Sprite[] sprites;

    public static Sprite[] backgroundSprites;

    public static Sprite2[] spriteSets;

    public static short[] shortBuffer = new short[10];

    public static int frameCounter3;

    public static boolean running = true;

    public static boolean busy = false;

    public static int currentLevel3 = -1;

    public static int frameCounter4;

    public static boolean musicOn = true;

    public static boolean isPaused = false;

    public static boolean paused = false;

    public static String statusText = null;

    /**
     * Each entry is a single bit: 524288 is bit 19, 2 is bit 1, 512 is bit 9, and 128 is bit 7.
     * Indices 2 and 4 hold the same bit, so a test through either index matches the same flag.
     */
    public static int[] flagMasks = {524288, 2, 512, 128, 512};

    public static boolean paused2 = false;

    public static int scrollX;

    public static int scrollY;

    public static int tickCount;

    public static boolean blinkOn3 = false;

    public static boolean paused3 = false;

    public static boolean loaded = false;

    public static int countdown = 200;

    /**
     * Only the outer array of 20 is allocated. Every row stays null until it is assigned, so
     * reading into a row before that throws NullPointerException.
     */
    public static int[][] levelData = new int[20][];

    public static int ballastIndex = 20;

    public static boolean running2 = true;

    public static int gcCountdown = 50;

    public static boolean hasSound2 = false;

    public static boolean debugMode = false;

    public static boolean dirty = false;

    public static Image bufferImage;

    public static Graphics backBuffer;

    public static Image bufferImage2;

    public static Graphics spriteGraphics;

    public static long[] timestamps;

    public static int clipCount;

    public static byte[] tileData;

    public static int actorCount2;

    public static short[] cellFlags;

    public static byte[] cellCounts;

    public static int mapWidth;

    /**
     * The capacity is fixed at 40 slots. All slots start as null until a Sprite is stored.
     */
    public static Sprite[] effects = new Sprite[40];

    public static int currentPage;

    /**
     * The capacity is fixed at 200, and every slot starts null. Code that walks this array has to
     * skip empty slots or stop at a tracked count.
     */
    public static Actor[] actors = new Actor[200];

    public static int actorCount3;

    public static short[] shortTable;

    public static boolean[] actorAlive;

    public static short[] actorY;

    public static int[] actorState;

    public static byte[] actorDirs;

    public static int[] actorHp;

    public static int[] actorTimers;

    public static int[] actorSpeeds;

    public static int[] actorFrames;

    public static int[] actorRanges;

    /**
     * In every row, the first value fixes the row length. Rows starting with 0, 1, 6 or 13 hold
     * three values. Rows starting with 2, 3, 4 or 5 hold six. Rows starting with 8, 11, 12, 14 or
     * 16 hold two. The outer array holds 24 groups, and each group holds a different number of
     * rows.
     */
    public static final int[][][] scriptTable = {{{1, 2, 0}, {0, 0, 0}, {2, 2, 1, 0, 0, 10}, {3, 1, 0, 0, -1, 2},
            {4, 0, 0, 120, 160, -1}, {6, 1, 3}}, {{0, 18, 18}, {0, 2, 3}, {2, 2, 1, 0, 0, 10}, {1, 2, 0}, {6, 1, 3}},
            {{8, 22}, {3, 1, 1, 9, -1, 2}},
            {{0, 0, 0}, {0, 1, 1}, {0, 3, 2}, {0, 11, 11}, {0, 12, 12}, {0, 13, 13}, {0, 14, 14}, {0, 15, 15},
            {0, 16, 16}, {0, 17, 17}, {0, 19, 19}, {2, 2, 1, 0, 1, 2}, {2, 2, 2, 1, 0, 12}, {2, 2, 2, 1, 1, 4},
            {2, 2, 3, 2, -1, 2}, {2, 2, 4, 3, -1, 2}, {3, 3, 0, 1, 0, 2}, {3, 3, 1, 2, -1, 4}, {3, 17, 0, 3, -1, 2},
            {3, 17, 1, 6, -1, 2}, {3, 17, 2, 11, -1, 2}, {3, 17, 3, 12, -1, 2}, {3, 17, 4, 13, -1, 2},
            {3, 17, 5, 14, -1, 2}, {3, 17, 6, 4, -1, 2}, {3, 17, 7, 15, -1, 2}, {3, 18, 2, 18, -1, 4},
            {3, 18, 3, 7, -1, 2}, {3, 18, 4, 8, -1, 2}, {3, 18, 5, 10, -1, 4}, {14, 16}, {16, 4}, {14, 17}, {14, 18},
            {14, 19}, {14, 20}, {6, 3, 0}}, {{8, 13}, {3, 3, 0, 1, 0, 2}, {3, 3, 1, 2, -1, 4}, {16, 0}, {16, 7}},
            {{16, 14}, {8, 13}, {3, 3, 0, 1, 0, 2}, {3, 3, 1, 2, -1, 4}, {16, 0}, {16, 7}},
            {{3, -1, -1, 1, -1, -1}, {3, -1, -1, 2, -1, -1}},
            {{8, 6}, {11, -1}, {12, -1}, {13, 16, -1}, {16, 13}, {0, 4, 4}, {0, 5, 5}, {0, 6, 6}, {0, 7, 7}, {0, 9, 8},
            {0, 8, 9}, {0, 10, 10}, {16, 6}, {16, 5}}, {{3, 13, -1, 5, -1, 9}, {16, 12}, {16, 1}, {16, 2}},
            {{3, 13, -1, 5, -1, 9}, {11, -1}, {12, -1}, {16, 12}, {16, 1}, {16, 2}},
            {{16, 9}, {3, 19, 1, 21, -1, 2}, {6, 9, 0}},
            {{8, 6}, {0, 4, 4}, {0, 5, 5}, {0, 6, 6}, {0, 7, 7}, {0, 9, 8}, {3, 19, 1, 21, -1, 2}, {6, 9, 0}},
            {{16, 8}, {3, 19, 2, 19, -1, 2}, {3, 19, 3, 20, -1, 2}, {4, 14, 19, 0, 0, -1}, {4, 15, 20, 0, 0, -1},
            {4, 2, 4, 0, 0, -1}, {16, 3}, {6, 9, 1}},
            {{3, -1, -1, 5, -1, -1}, {0, 4, -1}, {0, 5, -1}, {0, 7, -1}, {0, 9, -1}, {0, 8, -1}, {0, 10, -1}},
            {{3, 3, 0, 1, 1, 2}, {3, 18, 0, 16, -1, 2}, {3, 18, 1, 17, -1, 4}, {16, 10}},
            {{3, -1, -1, 1, -1, -1}, {3, -1, -1, 16, -1, -1}, {3, -1, -1, 17, -1, -1}},
            {{4, 4, 11, 0, 0, -1}, {4, 6, 11, 120, 160, -1}, {4, 7, 11, 120, 160, -1}, {4, 28, 11, 120, 160, -1},
            {4, 1, 3, 0, 0, -1}, {4, 23, 3, 0, 0, -1}, {4, 24, 3, 0, 0, -1}, {4, 25, 11, 0, 0, -1},
            {4, 26, 11, 0, 0, -1}, {4, 27, 11, 0, 0, -1}, {4, 5, 12, 0, 0, -1}, {4, 8, 13, 240, 320, -1},
            {4, 9, 13, 240, 320, -1}, {4, 10, 13, 240, 320, -1}, {4, 11, 13, 240, 320, -1}, {4, 12, 13, 240, 320, -1},
            {4, 13, 13, 240, 320, -1}, {4, 16, 3, 0, 0, -1}, {4, 21, 3, 0, 0, -1}, {4, 17, 15, 0, 0, -1},
            {4, 18, 15, 0, 0, -1}, {4, 19, 7, 120, 160, -1}, {4, 20, 7, 120, 160, -1}, {4, 22, 12, 0, 0, -1}},
            {{5, 21, 0, 0, 130, 0}}, {{5, 22, 4, 5, 130, 0}, {5, 22, 9, 10, 4, 0}, {5, 22, 10, 11, 4, 1}},
            {{5, 22, 11, 12, 4, 0}, {5, 22, 12, 13, 4, 0}, {5, 22, 17, 18, 4, 0}, {5, 22, 18, 19, 4, 0},
            {5, 22, 20, 21, 4, 0}, {5, 22, 21, 22, 130, 0}},
            {{5, 23, 0, 23, 4, 0}, {5, 23, 1, 24, 4, 0}, {5, 23, 2, 25, 4, 0}, {5, 23, 3, 26, 4, 0},
            {5, 23, 4, 27, 4, 0}, {5, 23, 5, 28, 4, 0}, {5, 23, 6, 29, 4, 0}, {5, 23, 7, 30, 4, 0},
            {5, 23, 8, 31, 4, 0}, {5, 23, 9, 32, 4, 0}, {5, 23, 11, 34, 130, 0}, {5, 23, 12, 35, 130, 0}},
            {{0, 0, 0}, {0, 1, 1}}, {{3, -1, -1, 0, -1, -1}, {4, 0, -1, -1, -1, -1}},
            {{0, 18, 18}, {0, 2, 3}, {0, 0, 0}, {0, 1, 1}, {0, 3, 2}, {0, 11, 11}, {0, 12, 12}, {0, 13, 13},
            {0, 14, 14}, {0, 15, 15}, {0, 16, 16}, {0, 17, 17}, {0, 19, 19}, {0, 4, 4}, {0, 5, 5}, {0, 6, 6}, {0, 7, 7},
            {0, 9, 8}, {0, 8, 9}, {0, 10, 10}, {6, 19, 0}}};

    public static int cursorX3;

    public static int cursor;

    public static int elapsed2;

    public static int cameraX2;

    public static int cameraY3;

    public static boolean fadeEnabled = true;

    public static int[][] currentScript;

    public static int colOffset;

    /**
     * The 23 rows differ in length. Several rows have equal contents: rows 5, 6, 7, 9, 10 and 12;
     * rows 8 and 13; and rows 18 and 22. Each literal is still its own array, so editing one row
     * leaves its twins unchanged. Every row except row 15 starts with 1.
     */
    public static int[][] moveTable = {{1, -1, 3, 13, 42, 8, 36, 41, 4, 5, 6, 7, 1, -1}, {1, -1, 10, 0, 9, 22, 44, -1, -1},
            {1, -1, 10, 37, 38, 39, 44, -1, -1}, {1, -1, 11, 26, 30, 5, 12, 7, 1, 0},
            {1, -1, 11, 26, 30, 32, 5, 25, 12, 7, 1, 0}, {1, 23, 21, 22, 1, 0}, {1, 23, 21, 22, 1, 0},
            {1, 23, 21, 22, 1, 0}, {1, 29, 21, 22, 1, 0}, {1, 23, 21, 22, 1, 0}, {1, 23, 21, 22, 1, 0},
            {1, 24, 21, 22, 1, -1}, {1, 23, 21, 22, 1, 0}, {1, 29, 21, 22, 1, 0}, {1, -1, 26, 30, 28, 1, 0},
            {9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {1, 33, 21, 22, 1, 0}, {1, 34, 35, -1, -1},
            {1, 43, 44, 45, 46, 1, 0}, {1, 47, 35, 1, -1}, {1, 54, 35, -1, -1}, {1, 40, 52, 53, 1, -1},
            {1, 43, 44, 45, 46, 1, 0}};

    /**
     * The two rows have equal contents but are separate arrays, so changing one slot leaves the
     * other as it was.
     */
    public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};

    public static int scrollX2;

    public static int alpha2;

    public static int camZ;

    public static int playerDir;

    public static int bonusCount;

    public static boolean levelLoaded;

    public static boolean dirty2 = false;

    public static int[] counters;

    public static int combo;

    public static int ammo;

    public static byte[][] tileRows;

    public static boolean inputHeld = false;

    public static int hits;

    /**
     * The final fixes only the reference, and the single byte can still be overwritten. It is one
     * shared static buffer, so two users active at once would overwrite each other's value.
     */
    public static final byte[] oneByte = new byte[1];

    public static boolean autoAdvance = true;

    public static boolean canMove = true;

    public static boolean[] unlocked;

    public static int[] channelSound;

    public static int[] channelLoops;

    public static ByteArrayInputStream[] soundStreams;

    public static Player[] players;

    public static Player[] channelPlayers;

    public static boolean[] visited;

    public static long lastTickTime;

    public static byte[] saveBuffer;

    public static byte[] itemTypes;

    /**
     * These are standard MIME content-type strings. When a Player is created for a type the device
     * does not support, javax.microedition.media.Manager throws MediaException.
     */
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"};

    public static int activeChannelCount;

    public static boolean levelMusicOn = true;

    public static boolean needsVolumeFix = true;

    /**
     * Entry 0 is null, so calling a method such as equals on it throws NullPointerException. A
     * comparison has to call equals on the other string, or skip index 0.
     */
    public static final String[] deviceModels = {null, "K770", "T650", "K850"};

    /**
     * As with levelData, only the 20 outer slots exist here, and each inner array is null until it
     * is set. The same holds for frameOffsets.
     */
    public static byte[][] soundData = new byte[20][];

    public static short[][] frameOffsets = new short[20][];

    public static int drawFlags;

    public static int cachedSetIndex;

    public static int itemCount;

    public static byte currentLayer;

    public static byte animStep2;

    public static byte activeLayer2;

    public static int lineHeight;

    /**
     * eventQueue, eventIds and buffer each have exactly 100 slots. Java arrays do not grow, so
     * index 100 or above throws ArrayIndexOutOfBoundsException.
     */
    public static int[] eventQueue = new int[100];

    public static int[] eventIds = new int[100];

    public static byte[] buffer = new byte[100];

    public static int bestTime;

    /**
     * This array and the other ten-slot arrays down through digits have fixed capacity. Index 10
     * or above throws ArrayIndexOutOfBoundsException.
     */
    public static int[] columnStarts = new int[10];

    public static int[] columnFirstItem = new int[10];

    public static int[] columnHeights = new int[10];

    public static int[] pageMaxWidths = new int[10];

    public static byte[] slotFlags = new byte[10];

    public static byte[] columnSources = new byte[10];

    public static byte[] buffer2 = new byte[10];

    public static byte currentColumn;

    public static int[] cellPositions = new int[10];

    public static int outlineWidth;

    public static byte[] digits = new byte[10];

    // ASCII codes of '0'-'9' and 'a'-'f'
    public static final byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    public static int blockCount;

    public static int cacheEnd;

    public static int comboCount;

    public static int bestCombo;

    public static int cursorX;

    public static int speedLevel;

    public static long[] timestamps2 = new long[20];

    /**
     * The cast keeps only the low 32 bits of the millisecond clock. The value can therefore be
     * negative, and it wraps every 2^32 ms, about 49.7 days. A difference against a later value
     * truncated the same way is still correct in int arithmetic while the gap stays under 2^31 ms,
     * about 24.8 days.
     */
    public static int startTime = (int) System.currentTimeMillis();

    public static int[] counters2 = new int[4];

    public static short[] compressed = null;

    public static Actor[] spriteList;

    public static int elapsed;

    public static int colCount;

    public static int viewTop;

    public static int drawDepth;

    public static int actorCount;

    public static Actor[] actorPool;

    public static int[] cellIds;

    public static int cameraMode;

    public static int cameraX;

    public static int cameraY;

    public static int bossHp;

    public static int alpha;

    public static Actor cameraTarget = null;

    public static int adTimer;

    public static int cameraOffY;

    public static int followTicks;

    public static int altFlag;

    public static int clipY;

    public static int airTime;

    public static int[] colors = new int[4];

    public static int lastCameraTile = -1;

    public static short[][] bankData;

    public static int bankIndex;

    public static Actor bankActor;

    public static byte[][] bankBlocks;

    public static int activeFlags;

    public static int[][] bankTable;

    public static int[] bankOffsets;

    public static int animSteps;

    public static int[] cursor2 = new int[2];

    public static byte[] flags = new byte[7];

    public static int activeCount;

    public static boolean netBusy;

    public static int cooldown;

    public static int itemOffset;

    public static int frameIndex = 0;

    public static int bonusCount2;

    public static int bonusIndex;

    public static Sprite[] overlays = null;

    public static int activePanelIndex;

    public static Sprite activeLayer = null;

    public static int dialogStage;

    public static boolean overlayVisible = false;

    public static Sprite contentLayer = null;

    public static int contentIndex;

    public static int animTimer;

    public static int contentOffsetY;

    public static int dialogH;

    public static Actor currentUnit = null;

    public static int cachedIndex = -1;

    public static boolean allowCancel = false;

    public static int difficulty = 2;

    public static boolean ended = false;

    public static boolean gameOver = false;

    public static int blinkTimer;

    public static int dataOffset;

    public static int animStep;

    public static int coinCount;

    public static int coinCount2;

    public static int blinkTimer2;

    public static int ammoCount;

    public static int blinkOn2;

    public static int enemyCount;

    public static int coinCount3;

    public static int[] frameTable;

    public static int frameCounter;

    public static int mapSize;

    public static int flashFrom;

    public static int flashTo;

    public static int flashColor;

    public static int flashTimer = -1;

    public static int flashCounter;

    public static int flashDuration;

    public static int flashPeriod;

    public static int[] cellStates = new int[8];

    public static boolean confirmPending = false;

    public static int bonusCounter;

    public static boolean blinkOn = true;

    public static boolean isScrolling = false;

    public static boolean flashOn = true;

    public static int jumpPower = -1;

    public static int bonusTimer = -1;

    public static int hintTimer = 0;

    public static int introTimer = -1;

    public static boolean introVisible = true;

    public static boolean bonusRound = false;

    /**
     * Both dimensions are given, so all eight rows of five exist up front and are zero-filled.
     * dialogTable and menuCells are built the same way.
     */
    public static byte[][] keyMap = new byte[8][5];

    public static int[][] dialogTable = new int[8][3];

    public static int cursorX2;

    public static int cursorY;

    public static int introState;

    public static boolean animating = false;

    public static int menuMin;

    public static int coinLimit;

    public static int bonusAmount;

    public static int coinRemainder;

    public static int bestScore;

    public static int[][] menuCells = new int[2][9];

    public static int[] bonusSlot = new int[4];

    public static int[] menuSizes = new int[7];

    public static int menuFlags = 0;

    public static int lastTrackId = -1;

    public static int bonusState = -1;

    public static int menuLimit;

    public static byte[] menuLabels2 = new byte[12];

    public static Actor[][] actors2;

    public static Actor[][] backSprites;

    public static Actor[][] clipSprites;

    public static Actor[][] bonusTiles;

    public static Actor[][] spriteGrid;

    public static Actor[][] dynamicLayers;

    public static Actor[][] allEntities;

    public static Actor player;

    public static Actor[][] animObjects;

    public static short[] frameSpeeds;

    public static Sprite2[] frameList;

    public static short[][] mapGrid;

    public static byte[][] bankData2;

    public static int[] frameIndices;

    public static byte[] bankIds;

    public static byte[][][] animData;

    public static int[][] animTable;

    public static int currentLevel;

    public static int animTarget = -1;

    public static int animStart;

    public static int animEnd;

    public static int animFrame;

    public static int animLast = -1;

    public static int[][] animFrames = null;

    public static int difficulty2;

    public static byte[] animFlags = new byte[4];

    public static int animSpeed;

    public static int[] animTimes = null;

    public static byte[][] animBlocks = null;

    public static short[] animShorts;

    public static short[] animTypes;

    public static byte[] animBytes;

    public static short[] animKeys;

    public static byte[] animMasks;

    public static byte[] animLens;

    public static int[] animOffsets;

    public static byte[] animHeads;

    public static int[] animDurations;

    public static byte[] animTails;

    public static long[] actionStack;

    public static int actionTop;

    public static int codePos;

    public static int loadStep;

    public static int loadPhase;

    public static Actor activeSprite;

    public static boolean hasTarget;

    public static int targetX;

    public static int targetY;

    public static boolean inScript;

    public static int cursorTarget = -1;

    public static int loadSlot = -1;

    public static int hintCount;

    public static int buttonState;

    public static int cameraMode2;

    public static int dataVersion;

    public static int bulletCount;

    public static int hitCount;

    public static int cameraPosX;

    public static int cameraPosY;

    public static int cameraOffsetX;

    public static int cameraOffsetY;

    public static int cameraExtraY;

    public static int[] rangeBuffer = new int[4];

    public static Actor currentWidget = null;

    public static int focusIndex = -1;

    public static boolean hasSavedMode = false;

    public static boolean rangeReset;

    public static int rangeSpan;

    public static boolean rangeFlag = false;

    public static int bossLevel;

    public static int lastPhase = -1;

    public static int pendingSecond = -1;

    public static int cursorRow = -1;

    public static int colSelect = -1;

    public static boolean flickerOn;

    public static int[] cameraState = new int[22];

    public static int selectedSlot;

    public static int checkpoint;

    public static int lap;

    public static int selectedItem = -1;

    public static int bestTime2;

    public static int flashTimer2;

    public static int scrollBarHeight;

    public static boolean[] enabledSlots;

    public static short[] actionQueue;

    public static byte[] actionFlags;

    public static int activeCount3;

    public static int queuedCount;

    public static byte[] saveData;

    public static byte[] saveData2;

    public static int saveVersion;

    public static boolean autoPlay;

    public static int autoPlayStep;

    /**
     * The capacity is fixed at 50, and activeList aliases this same array.
     */
    public static Actor[] drawList = new Actor[50];

    public static int drawCount;

    public static int drawOffset;

    public static int boardWidth;

    public static int boardHeight;

    public static int boardSize;

    public static int cameraY2;

    public static int dragTimer;

    public static Actor dragEntity = null;

    public static Actor extraUnit = null;

    public static int dragFromLayer;

    public static int cursorId = -1;

    public static int animSteps2 = -1;

    public static int cacheMisses;

    public static int cameraRow;

    public static final int[] presetOffsets;

    public static int[] cameraOffsets;

    public static int busyTick;

    public static int bestScore2;

    public static int cameraZoom;

    public static int animState;

    public static int cameraMinY;

    public static int cameraMaxY;

    public static int cameraSpan;

    public static boolean cameraLocked;

    public static int cameraFocus;

    public static int cameraLimit;

    public static int cameraOffsetY2;

    public static int cameraDelay;

    public static int cameraBoost;

    public static int baseTime;

    public static int attackTimer;

    public static int cameraBase;

    public static Actor[] linkWidgets;

    public static Actor[] actors3;

    public static int[] actorCounts;

    public static int[] colIndex;

    public static Actor[][] animations;

    public static Actor[] gridRow;

    public static Actor[][] gridCells;

    public static int currentLevel2;

    public static int doorState;

    public static int delayCounter;

    public static boolean gridDirty;

    public static Actor selectedActor;

    public static int gridW;

    public static int gridH;

    public static int activeCount2;

    public static Actor[] activeList;

    public static boolean showGrid;

    public static boolean gridLocked;

    public static int dialogStep;

    public static int[] routeX;

    public static int[] routeY;

    public static int[] routeCost;

    public static int[][] routeTable;

    public static short[][] routeData;

    public static int cellCount;

    public static byte[] routeBytes;

    public static Image overlayImage;

    public static Graphics overlayGraphics;

    public static int[] overlayPixels;

    public static int cnTimer;

    public static int coTimer;

    public static Actor focusActor;

    public static Actor hoverActor;

    public static int bossPhase;

    public static int bulletIndex;

    public static int bulletMax;

    public static int[] bulletSlots;

    public static int bulletSpeed;

    public static int bulletDelay;

    public static String messageText;

    public static int hazardLevel;

    public static int[] panelIds;

    public static byte[][] textBlocks;

    public static int lastPanel;

    public static byte[][] fontData;

    public static int highlightColor;

    public static Image[] iconImages;

    public static int cachedTime;

    public static int[] charWidths;

    public static int gridRows;

    public static int imageH;

    public static int charSpacing;

    public static int dirtyCount;

    public static boolean urlEnabled;

    public static final String[] urlKeys;

    public static String urlValue;

    public static boolean urlChecked;

    public static String urlBase;

    public static String[] menuTexts;

    public static short[] textOffsets;

    public static int arrowAnimTick;

    public static boolean exitRequested;

    public static boolean linkPending;

    public static int highlightFill;

    public static MIDlet midlet;

    public static String platformName;

    public static boolean hasLink;

    public static boolean firstRun;

    public static int pendingState;

    public static int recordIndex;

    public static int recordSize;

    public static int dhTimer;

    public static int drawIndex;

    public static int categoryCount;

    public static int[] activeSet;

    public static Image[] menuImages;

    public static Image[] thumbImages;

    public static Image[][] pageImages;

    public static String[][] pageTexts;

    public static int[][] pageLayouts;

    public static int[][] pageRects;

    public static int[] pageOrder;

    public static int activeItemCount;

    public static int levelX;

    public static int levelY;

    public static int cursorIndex;

    public static int lastSelected;

    public static String[] labelTexts;

    public static int labelCount;

    public static boolean labelsReady;

    public static byte fontStyle;

    public static boolean softKeysVisible;

    public static boolean softKeysEnabled;

    public static int fxX;

    public static int fxY;

    public static int fxW;

    public static int fxH;

    public static int fxAlpha;

    public static int chunkCount;

    public static Image splashImage;

    public static Image logoImage;

    public static String leftKeyLabel;

    public static String rightKeyLabel;

    public static String titleText;

    public static Thread gameThread;

    /**
     * This is the only volatile field, so only here is a write on one thread guaranteed visible to
     * a read on another. The other flags and counters get no such guarantee if they are read from
     * a different thread than the one that wrote them.
     */
    public static volatile boolean threadRunning;

    public static boolean visible;

    public static boolean hidden;

    public static long lastFrameTime;

    public static long frameTime;

    public static int[] heldKeys;

    public static int inputMask;

    public static int dataPos;

    public static int dataMark;

    public static int dataLimit;

    public static int dataCount;

    public static int dataStep;

    public static int[] keyBuffer;

    public static boolean keyRepeat;

    public static int keyRepeatCount;

    public static long pauseStartTime;

    public static long hideStartTime;

    public static long resumeTime;

    public static boolean interrupted;

    public static int savedState;

    public static int savedArg;

    public static boolean suspended;

    static {
        int[] unusedDefaults = {30, 15, 0};
        // presetOffsets and urlKeys are blank static finals, so Java requires each to be assigned
        // exactly once, here in the static block. Moving or repeating either assignment will not
        // compile. The final fixes only the reference; the array elements can still be changed.
        presetOffsets = new int[]{0, 0, 1, 1, 100};
        // cameraOffsets, heldKeys, keyBuffer and bulletSlots are allocated in the static block, so
        // they are non-null from class load. Their elements start at zero.
        cameraOffsets = new int[2];
        busyTick = -1;
        bestScore2 = -1;
        cameraZoom = -1;
        animState = -1;
        cameraMinY = 0;
        cameraLocked = false;
        cameraFocus = -1;
        cameraLimit = 1638400;
        // Assigning null to an object field with no initializer matches the default it already
        // has. These lines leave the fields null until other code assigns them.
        linkWidgets = null;
        actors3 = null;
        actorCounts = null;
        colIndex = null;
        animations = null;
        gridRow = null;
        gridCells = null;
        currentLevel2 = -1;
        doorState = -1;
        gridDirty = false;
        selectedActor = null;
        // activeList and drawList point to the same array, so a write through either name shows in
        // the other. Assigning a new array to one of them breaks that link. This works only
        // because Java runs static initializers in textual order: drawList's initializer runs
        // before this block, so it is already allocated here.
        activeList = drawList;
        routeX = null;
        routeY = null;
        routeCost = null;
        routeTable = null;
        routeData = null;
        routeBytes = null;
        cnTimer = -1;
        coTimer = -1;
        focusActor = null;
        hoverActor = null;
        bossPhase = -1;
        bulletSlots = new int[4];
        bulletSpeed = -1;
        bulletDelay = -1;
        // This is the one assignment allowed for the final urlKeys.
        urlKeys = new String[]{"URL-WN", "URL-BS", "URL"};
        firstRun = true;
        heldKeys = new int[3];
        keyBuffer = new int[5];
        keyRepeat = false;
        interrupted = false;
        suspended = false;
    }

	public static int menuIndex;

	private static void buildCollisionMap(final short tiles[][], final byte tileTypes[])
	{
		bankBlocks = new byte[tiles.length][tiles[0].length];
		for(int i = 0; i < tiles.length; i++)
			for(int j = 0; j < tiles[i].length; j++)
				bankBlocks[i][j] = (byte)tileTypeToFlags(tileTypes[tiles[i][j] & 0xffff]);

	}

	// Maps a tile type to its collision flags.
	private static int tileTypeToFlags(final int type)
	{
		switch(type)
		{
		case 0:
			return 1;

		case 4:
			return 4;

		case 12:
			return 2;
		}
		return 0;
	}

	public static boolean isBlocked(final int column, final int row)
	{
		if(column >= bankBlocks.length || column < 0)
			return false;
		if(row >= bankBlocks[column].length || row < 0)
			return false;
		// Blocking bits are 0x02 (tile type 12), 0x08 (actor footprint) and 0x10 (closed door).
		// Bits 0x01 and 0x04 never block. Cells outside the map count as free.
		return (bankBlocks[column][row] & 0x1a) != 0;
	}

	private static void markActorsSolid(final Actor actors[])
	{
		if(actors != null)
		{
			for(int i = 0; i < actors.length; i++)
				occupyTiles(actors[i], true);

		}
	}

	private static void updateDoors(final Actor actors[], final int action)
	{
		for(int i = 0; i < actors.length; i++)
			updateDoor(actors[i], action);

	}

	// Action 0 closes the door tile (flag 0x10), action 1 opens it.
	private static void updateDoor(final Actor actor, final int action)
	{
		// Type 1 doors react only in the current room; type 2 doors react in every room.
		if(actor != null && (actor.type == 1 && actor.params[16] == currentLevel || actor.type == 2))
		{
			if(actor.params[10] == 1)
			{
				final int column = pixelToTile(actor.position.getX());
				final int row = pixelToTile(actor.position.getY());
				if(column < 0 || column >= bankBlocks.length || row < 0 || row >= bankBlocks[column].length)
					return;
				switch(action)
				{
				case 0:
					bankBlocks[column][row] |= 0x10;
					return;

				case 1:
					// -17 is ~0x10, so only the closed-door bit is cleared.
					bankBlocks[column][row] &= -17;
					return;
				}
				return;
			}
			// Mode 2 doors ignore closing and become mode 1 on opening. The map is not touched
			// until a later call sees mode 1.
			if(actor.params[10] == 2)
				switch(action)
				{
				case 0:
					return;

				case 1:
					actor.params[10] = 1;
					break;
				}
		}
	}

	public static void occupyTiles(final Actor actor, final boolean snap)
	{
		if(actor == null)
			return;
		final int column = pixelToTile(actor.position.getX());
		final int row = pixelToTile(actor.position.getY());
		// Type 14 actors mark no tiles but are still snapped.
		if(actor.type != 14)
		{
			// params[2] and params[3] are the footprint in tiles from the top-left cell. Each cell
			// is bounds-checked separately, so actors partly off the map are clipped.
			for(int i = 0; i < actor.params[2]; i++)
			{
				for(int j = 0; j < actor.params[3]; j++)
					if(column + i >= 0 && row + j >= 0 && column + i < bankBlocks.length && row + j < bankBlocks[column + i].length)
						bankBlocks[column + i][row + j] |= 8;

			}

		}
		if(snap)
		{
			actor.position.setX(tileToPixel(column));
			actor.position.setY(tileToPixel(row));
		}
	}

	public static void releaseTiles(final Actor actor)
	{
		if(actor != null)
		{
			final int column = pixelToTile(actor.position.getX());
			final int row = pixelToTile(actor.position.getY());
			// -9 is ~8, so only the footprint bit is cleared and door and terrain bits survive.
			for(int i = 0; i < actor.params[2]; i++)
			{
				for(int j = 0; j < actor.params[3]; j++)
					if(column + i >= 0 && row + j >= 0 && column + i < bankBlocks.length && row + j < bankBlocks[column + i].length)
						bankBlocks[column + i][row + j] &= -9;

			}

		}
	}

	private static void initEffects()
	{
		activeFlags = 0;
		// Slot 0 holds the scale percent, slot 1 the alpha percent, and slot 2 the shine start and
		// width. setMatrixValue indexes these sizes without checks.
		bankTable = new int[3][];
		bankTable[0] = new int[1];
		bankTable[1] = new int[1];
		bankTable[2] = new int[2];
		bankOffsets = Sprite.sharedPixels;
	}

	public static void enableEffect(final int flag)
	{
		activeFlags |= flag;
	}

	public static void disableEffect(final int flag)
	{
		activeFlags &= ~flag;
	}

	private static void clearEffects()
	{
		activeFlags = 0;
	}

	public static void setMatrixValue(final int effect, final int index, final int value)
	{
		bankTable[effect][index] = value;
	}

	private static int scale(final int value, final int numerator, final int denominator)
	{
		// Multiplying before dividing keeps precision, but the result overflows once value *
		// numerator passes int range.
		return value * numerator / denominator;
	}

	public static int getFadeAmount()
	{
		if(bankTable[0][0] < 0)
			return 0;
		return bankTable[0][0];
	}

	public static int[] scalePixels(final int pixels[], final int width, final int height)
	{
		// Negative percentages clamp to 0, which skips both loops. Values over 100 are not
		// clamped. Output rows have stride scaledWidth.
		final int percent = getFadeAmount();
		final int scaledWidth = width * percent / 100;
		final int scaledHeight = height * percent / 100;
		for(int x = 0; x < scaledWidth; x++)
		{
			for(int y = 0; y < scaledHeight; y++)
				if(scale(y, height, scaledHeight) * width + scale(x, width, scaledWidth) < pixels.length)
					bankOffsets[y * scaledWidth + x] = pixels[scale(y, height, scaledHeight) * width + scale(x, width, scaledWidth)];
				else
					bankOffsets[y * scaledWidth + x] = 0;

		}

		// The returned array is the shared pixel buffer, so the next effect call overwrites it.
		return bankOffsets;
	}

	private static int getAlphaPercent()
	{
		if(bankTable[1][0] < 0)
			return 0;
		if(bankTable[1][0] > 100)
			return 100;
		return bankTable[1][0];
	}

	public static int[] applyAlpha(final int pixels[], final int width, final int height)
	{
		// 0..100 percent maps to 0..255, so 50 gives 127. Only the top byte is replaced and the
		// colour is kept.
		final int alpha = 255 * getAlphaPercent() / 100;
		for(int x = 0; x < width; x++)
		{
			for(int y = 0; y < height; y++)
			{
				final int index = y * width + x;
				bankOffsets[index] = pixels[index] & 0xffffff | (alpha & 0xff) << 24;
			}

		}

		return bankOffsets;
	}

	// Draws a white highlight band over the opaque, non-black pixels of the image.
	public static void drawShine(final Graphics g, final int x, final int y, final int pixels[], final int width, final int height)
	{
		// The band start is in 14-bit fixed point; the width is in whole pixels.
		final int bandStart = bankTable[2][0] >> 14;
		final int bandWidth = bankTable[2][1];
		int index = 0;
		for(int row = 0; row < height; row++)
		{
			for(int column = 0; column < width; column++)
			{
				int alpha = 0;
				if(column > bandStart && column < bandStart + bandWidth && (pixels[index] & 0xff000000) != 0 && (pixels[index] & 0xffffff) != 0)
					alpha = 255 - (absValue(column - (bandStart + (bandWidth >> 1))) << 8) / (bandWidth >> 1);
				// Every pixel is written, and pixels outside the band are fully transparent white,
				// so the buffer needs width*height entries.
				bankOffsets[index] = (alpha & 0xff) << 24 | 0xffffff;
				index++;
			}

		}

		try
		{
			// Any exception from drawRGB is dropped, so the frame still completes without the
			// shine.
			g.drawRGB(bankOffsets, 0, width, x, y, width, height, true);
		}
		catch(final Exception exception)
		{
		}
	}

	private static void clearResultStats()
	{
		for(int i = 0; i < 7; i++)
			flags[i] = 0;

	}

	private static void showResults()
	{
		final int textX = 222 - charWidth(backgroundSprites[1], 0) * 5;
		final int bounds[] = getFrameBounds(sprites[16], 0);
		final int titleHeight = bounds[3] - bounds[1];
		final int lineHeight = getHeight2(backgroundSprites[1]);
		final int lineSpacing = backgroundSprites[1].lineSpacing;
		// This is a quarter of the height left after three text lines, in 14-bit fixed point so
		// that rows one, two and three gaps down each round on their own. With lineHeight 20 the
		// gap is 68/4 = 17 pixels.
		final int rowGap = (128 - lineHeight * 3) << 14 >> 2;
		final Actor actors[] = new Actor[15];
		sprites[1].setPalette(1);
		actors[0] = Actor.create(null, 120, 160, 1, 0);
		actors[1] = Actor.create(null, 120, 32, 1, 12, 0, 0, 3);
		actors[2] = Actor.create(null, 0, 32 + lineHeight + 2, 16, 0);
		Actor.addFadeStep(actors[2], 0, 400, 0, 0);
		int row1Y = 64 + (rowGap >> 14);
		// The substituted values must be set before measuring, because getSetWidthAt measures the
		// text with them in place. If the text wraps past one line, the row moves up by a line.
		setCellPosition(0, flags[0] & 0xff);
		setCellPosition(1, flags[1] & 0xff);
		if(getSetWidthAt(backgroundSprites, null, 12, 1, 1, textX, 320, 0) > lineHeight)
			row1Y -= lineHeight + lineSpacing;
		actors[3] = Actor.createText(null, 1, 12, 1, 0, 0, row1Y, textX, 320, 20, flags[0] & 0xff, flags[1] & 0xff);
		Actor.addMoveStep(actors[3], 1, 0 - actors[3].params[13], 24, 9, 150, 150, 0);
		final int value1Y = 64 + (rowGap >> 14);
		final int score1 = (flags[0] & 0xff) * 100;
		actors[4] = Actor.create(null, 231, value1Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[4], 2, 80, 10, 0, score1);
		int row2Y = 64 + lineHeight + (rowGap << 1 >> 14);
		setCellPosition(0, flags[2] & 0xff);
		setCellPosition(1, flags[3] & 0xff);
		if(getSetWidthAt(backgroundSprites, null, 12, 2, 1, textX, 320, 0) > lineHeight)
			row2Y -= lineHeight + lineSpacing;
		actors[5] = Actor.createText(null, 1, 12, 2, 0, 0, row2Y, textX, 320, 20, flags[2] & 0xff, flags[3] & 0xff);
		Actor.addMoveStep(actors[5], 3, 0 - actors[5].params[13], 24, 9, 150, 150, 0);
		final int value2Y = 64 + lineHeight + (rowGap << 1 >> 14);
		final int score2 = (flags[2] & 0xff) * 100;
		actors[6] = Actor.create(null, 231, value2Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[6], 4, 80, 10, 0, score2);
		setCellPosition(0, flags[4] & 0xff);
		setCellPosition(1, flags[5] & 0xff);
		int row3Y = 64 + (lineHeight << 1) + (rowGap * 3 >> 14);
		if(getSetWidthAt(backgroundSprites, null, 12, 3, 1, textX, 320, 0) > lineHeight)
			row3Y -= lineHeight + lineSpacing;
		actors[7] = Actor.createText(null, 1, 12, 3, 0, 0, row3Y, textX, 320, 20, flags[4] & 0xff, flags[5] & 0xff);
		Actor.addMoveStep(actors[7], 5, 0 - actors[7].params[13], 24, 9, 150, 150, 0);
		final int value3Y = 64 + (lineHeight << 1) + (rowGap * 3 >> 14);
		final int score3 = (flags[4] & 0xff) * 100;
		actors[8] = Actor.create(null, 231, value3Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[8], 6, 80, 10, 0, score3);
		actors[9] = Actor.create(null, 0, 192, 16, 0);
		Actor.addFadeStep(actors[9], 7, 400, 0, 0);
		int totalY = 192 + titleHeight + (rowGap >> 14);
		if(getSetWidthAt(backgroundSprites, null, 12, 4, 1, textX, 320, 0) > lineHeight)
			totalY -= lineHeight + lineSpacing;
		actors[10] = Actor.createText(null, 1, 12, 4, 0, 0, totalY, textX, 320, 20);
		Actor.addMoveStep(actors[10], 8, 0 - actors[10].params[13], 24, 9, 150, 150, 0);
		final int totalValueY = 192 + titleHeight + (rowGap >> 14);
		final int total = score3 + score1 + score2;
		actors[11] = Actor.create(null, 231, totalValueY, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[11], 9, 80, 10, 0, total);
		actors[12] = Actor.create(null, 180, totalValueY + (lineHeight + (rowGap >> 14)) + (lineHeight >> 1), 17, getRankTier(total));
		Actor.addScaleStep(actors[12], 10, 600, 700, 430, 100);
		actors[13] = Actor.create(null, 0, 0, 0, 0);
		Actor.addFlashStep(actors[13], 11, 0xffffff, 4, 250, 21);
		actors[14] = Actor.create(null, 0, 320, 6, getRankOrder(total));
		Actor.addMoveStep(actors[14], 12, 0 - actors[14].params[13], 24, 9, 150, 150, 0);
		setActors(actors, actors.length, 13, 0, 0xffffff);
		// Stats are cleared for the next round. In result type 0, stat 4 is carried into slot 6.
		byte savedStat = 0;
		if(animSteps == 0)
			savedStat = flags[4];
		clearResultStats();
		if(animSteps == 0)
			flags[6] = savedStat;
		playSound(22);
	}

	private static void finishResults()
	{
		// Waits until any key is pressed.
		if(dataPos == 0)
			return;
		animStart++;
		setBufferClip();
		clearBuffer(0);
		releaseScript(15);
		releaseActors(false);
		switch(animSteps)
		{
		default:
			break;

		case 0:
			goToState(6);
			break;

		case 1:
			saveState(false, 1);
			unloadLevel();
			enterLevel(3);
			break;

		case 2:
			unloadLevel();
			menuIndex = 0;
			// Unlock states step from 0 to 1, then go to 2 and stay there. State 0 only advances
			// in game mode 1.
			if(animEnd == 1)
				if(animFlags[0] == 0)
					animFlags[0] = 1;
				else
					animFlags[0] = 2;
			if(animFlags[1] == 0)
				animFlags[1] = 1;
			else
				animFlags[1] = 2;
			writeSaveData();
			resetToTitle();
			break;
		}
		resetCounter();
	}

	// Blinks the prompt text every two frames.
	private static void drawIntro(final Graphics graphics)
	{
		// In the off half of the cycle the background is redrawn, which erases the prompt.
		if(needsRedraw || frameCounter2 % 4 >= 2)
		{
			drawBuffer(graphics);
			needsRedraw = false;
		}
		if(frameCounter2 % 4 < 2)
		{
			final int bounds[] = getFrameBounds(sprites[6], 0);
			final int logoWidth = bounds[2] - bounds[0];
			backgroundSprites[0].setPalette(0);
			// Centres the prompt in the space right of the logo. Shift binds looser than minus, so
			// with logoWidth 91 x is 100 + 140/2 = 170.
			drawPage(graphics, backgroundSprites, null, 0, 8, 0, 9 + logoWidth + (240 - (9 + logoWidth) >> 1), 300, 1);
		}
	}

	private static void addResultStat(final int index, final int amount)
	{
		// Indices of 7 and above are ignored. Counts are bytes read back with & 0xff, so they wrap
		// after 255.
		if(index < 7)
			flags[index] += amount;
	}

	private static void setThresholds(final int high, final int low)
	{
		cursor2[0] = high;
		cursor2[1] = low;
	}

	/**
	 * cursor2[0] is the high bar and [1] the low bar; tier 1 is best.
	 */
	private static int getRankTier(final int score)
	{
		if(score >= cursor2[0])
			return 1;
		if(score >= cursor2[1])
			return 2;
		return 3;
	}

	private static int getRankOrder(final int score)
	{
		if(score >= cursor2[0])
			return 1;
		if(score >= cursor2[1])
			return 0;
		return 2;
	}

	private static void openMenu(final int resource)
	{
		clearBuffer(0);
		loadResource(16, resource);
		switch(stateArg)
		{
		case 0:
			initList();
			return;

		case 1:
			initStatBar();
			break;
		}
	}

	private static void updateHelpMenu()
	{
		// Key 0x8000 acts like 0x4020 only during this update. The mask is restored so the alias
		// does not reach other handlers.
		final int savedKeys = dataPos;
		if((dataPos & 0x8000) != 0)
			dataPos |= 0x4020;
		switch(stateArg)
		{
		case 0:
			updateList();
			break;

		case 1:
			updateScroll(true);
			break;
		}
		// 0x10000 closes the menu; scrollX2 decides what is redrawn or resumed first.
		if((dataPos & 0x10000) != 0)
		{
			switch(scrollX2)
			{
			case 0:
				sprites[1].drawFrame(backBuffer, 0, 120, 160, 0);
				break;

			case 3:
				startGame();
				break;

			case 4:
				markRedraw();
				resumeGame();
				drawScene(backBuffer);
				break;
			}
			handleAction(0);
		}
		dataPos = savedKeys;
	}

	private static void drawMenu(final Graphics graphics)
	{
		if(needsRedraw)
		{
			drawBuffer(graphics);
			switch(stateArg)
			{
			case 0:
				drawList(graphics);
				paintIcon(graphics, 1, 4);
				break;

			case 1:
				drawCreditsText(graphics);
				break;
			}
			paintIcon(graphics, 0, 8);
			needsRedraw = false;
		}
	}

	private static void initList()
	{
		activeCount = 0;
		netBusy = false;
	}

	private static void updateList()
	{
		if((dataPos & 0x4020) != 0)
		{
			// netBusy comes from the last drawList call. Once the final page has been shown, the
			// next press returns to page 0.
			activeCount = !netBusy ? activeCount + 1 : 0;
			markRedraw();
		}
	}

	private static void drawList(final Graphics graphics)
	{
		final int bounds[] = getFrameBounds(sprites[4], 0);
		resetCachedSet();
		netBusy = drawSprite(graphics, backgroundSprites, null, 2, 0, 0, 10, 10, 220, 300 - (bounds[3] - bounds[1]), activeCount, 3);
	}

	private static void initStatBar()
	{
		// This is 320 in 14-bit fixed point, so the text starts just below the bottom edge.
		cooldown = 0x500000;
		itemOffset = getSetWidthAt(backgroundSprites, null, 18, 2, 0, 220, 0x14000, 0);
		// The end is the negated text height in fixed point, so wrapping happens once the last
		// line has left the top.
		itemOffset = -itemOffset << 14;
	}

	// Scrolls the text upward; returns true once it has wrapped around.
	private static boolean updateScroll(final boolean allowFast)
	{
		boolean wrapped = false;
		int speed = 491;
		if(allowFast && ((dataPos | inputMask) & 0x900) != 0)
			speed = 1638;
		// Speeds are pixels per unit of cur_time_ms in 14-bit fixed point, so 491 is about 0.03
		// and 1638 about 0.1. At 50 and normal speed the text rises 24550/16384, about 1.5 pixels.
		cooldown = (int)(cooldown - speed * frameTime);
		if(cooldown < itemOffset)
		{
			cooldown = 0x500000;
			wrapped = true;
		}
		markRedraw();
		return wrapped;
	}

	private static void drawCreditsText(final Graphics graphics)
	{
		backgroundSprites[0].setPalette(0);
		setCellPosition(0, heldKeys[0]);
		setCellPosition(1, heldKeys[1]);
		setCellPosition(2, heldKeys[2]);
		drawSprite(graphics, backgroundSprites, null, 18, 2, 0, 10, cooldown >> 14, 220, itemOffset >> 14, 0, 17);
	}

	private static void handleAction(final int actorId, final int index)
	{
		currentUnit = null;
		// -1 selects the cursor actor; a non-negative index picks the room slot directly.
		if(actorId == -1)
			currentUnit = activeSprite;
		else
		if(index > -1)
			currentUnit = spriteGrid[currentLevel][index];
		else
		if(player.params[6] != actorId)
		{
			// The search by params[4] assumes the room array has no null slots.
			for(int i = 0; i < spriteGrid[currentLevel].length; i++)
				if(spriteGrid[currentLevel][i].params[4] == actorId)
				{
					currentUnit = spriteGrid[currentLevel][i];
					break;
				}

		} else
		{
			currentUnit = player;
		}
		if(currentUnit != null)
		{
			// Animation 12 is used for type 1 or 3 actors with params[14] equal to 1, otherwise 7.
			final int animation = currentUnit.type != 1 && currentUnit.type != 3 || currentUnit.params[14] != 1 ? 7 : 12;
			spriteSets[24].setAnimation(animation);
		}
	}

	private static void initParticles()
	{
		if((dialogH & 0x20) != 0)
		{
			final int barHeight = 1 + absValue(getSpriteG(sprites[4], 2, 0));
			final int areaHeight = animStep + 12;
			final int top = 320 - areaHeight - barHeight;
			int left = 0;
			final int spread = areaHeight >> 1;
			for(int i = 0; i < 3; i++)
			{
				spriteSets[25 + i].setAnimation(7);
				// Animation 7 needs at least two frames, or the modulo divides by zero.
				spriteSets[25 + i].frame = nextRandom() % (spriteSets[25 + i].animationSet.getFrameCount(spriteSets[25 + i].animation) - 1);
				spriteSets[25 + i].setPosition(left + nextRandom() % 120, top + (areaHeight >> 1) * (i % 2) + nextRandom() % spread);
				// Java gives -1 for (0 - 1) % 2, so left advances only after particle 1. Particles
				// 0 and 1 stay in the left 120 pixels and particle 2 in the right; i % 2 puts
				// particle 1 in the lower half.
				if((i - 1) % 2 == 0)
					left += 120;
			}

		}
	}

	private static void updateParticles()
	{
		if((dialogH & 0x20) != 0)
		{
			final int barHeight = 1 + absValue(getSpriteG(sprites[4], 2, 0));
			final int areaHeight = animStep + 12;
			final int top = 320 - areaHeight - barHeight;
			int left = 0;
			final int spread = areaHeight >> 1;
			for(int i = 0; i < 3; i++)
			{
				if(spriteSets[25 + i].isFinished())
				{
					spriteSets[25 + i].setAnimation(7);
					spriteSets[25 + i].setPosition(left + nextRandom() % 120, top + (areaHeight >> 1) * (i % 2) + nextRandom() % spread);
				} else
				{
					spriteSets[25 + i].update();
				}
				if((i - 1) % 2 == 0)
					left += 120;
			}

		}
	}

	private static void drawParticles(final Graphics graphics)
	{
		if((dialogH & 0x20) != 0)
		{
			for(int i = 0; i < 3; i++)
				spriteSets[25 + i].draw(graphics);

		}
	}

	private static void openDialog(final Sprite fontSet[], final int fontIndex, final int textSet, final int textId, final Sprite icon, final Sprite frame, 
			final int style, final int position, final int option)
	{
		overlays = fontSet;
		activePanelIndex = fontIndex;
		bonusCount2 = textSet;
		bonusIndex = textId;
		activeLayer = icon;
		dialogStage = 0;
		contentLayer = frame;
		contentIndex = style;
		animTimer = position;
		contentOffsetY = option;
		difficulty = 2;
		ended = false;
		gameOver = true;
		blinkTimer = 0;
		frameIndex = 0;
		dialogH = 0;
		switch(animTable[contentIndex][2])
		{
		default:
			break;

		case 1:
			// The base speed of 2 becomes 1 here, or 4 for style value 2.
			difficulty >>= 1;
			break;

		case 2:
			difficulty <<= 1;
			break;

		case 3:
			dialogH |= 0x10;
			// A timer is allocated only for the first such dialog and reused afterwards; -1 means
			// none yet.
			if(cachedIndex == -1)
				cachedIndex = allocTimer();
			break;

		case 4:
			dialogH |= 0x20;
			initParticles();
			break;
		}
		animStep = getSetWidthAt(fontSet, icon, textSet, textId, fontIndex, 228, 320, 0);
		// Keeps the height within 41..52 pixels whatever the text length.
		if(animStep > 52)
			animStep = 52;
		else
		if(animStep < 41)
			animStep = 41;
		final int barHeight = 1 + absValue(getSpriteG(sprites[4], 2, 0));
		spriteSets[1].setAnimation(2);
		spriteSets[1].setPosition(240, 320 - barHeight);
		// This changes the shared font sprite, so later text drawn with this font also uses
		// spacing 4.
		fontSet[fontIndex].lineSpacing = 4;
	}

    // Finds the first command of the given type among all trigger records of the actor.
    private static int findActorCommand(Actor actor, int commandType) {
        int count = triggerCount(actor);
        int offset = animOffsets[actor.attrs[6]];
        int start = readInt(animLens, offset + 2);
        int total = 0;
        // The counts of all the actor's records are summed and searched from the first record's
        // start, which takes their commands as one run. Records with 3 and 4 commands give a
        // search over 7 commands.
        for (int n = 0; n < count; n++) {
            total += animLens[offset + 6] & 0xff;
            offset += 7;
        }
        return findCommand(start, total, commandType);
    }

    /**
     * Each command is a type byte, an argument count byte and that many 2-byte arguments. A
     * command with 5 arguments spans 2 + 5 * 2 = 12 bytes. Returns -1 when none of the count
     * commands matches.
     */
    private static int findCommand(int start, int count, int commandType) {
        int pos = start;
        int found = -1;
        for (int n = 0; n < count; n++) {
            if ((animHeads[pos + 0] & 0xff) == commandType) {
                found = pos;
                break;
            }
            pos += 2 + (animHeads[pos + 1] << 1);
        }
        return found;
    }

    // Trigger records are 7 bytes long; the count is derived from the next actor's offset.
    private static int triggerCount(Actor actor) {
        int trigger = actor.attrs[6];
        int start;
        int end = (start = animOffsets[trigger]) + 7;
        // The last trigger has no following offset and is taken as one record. Offsets 14 and 35
        // give (35 - 14) / 7 = 3 records.
        if (trigger < animOffsets.length - 1) {
            end = animOffsets[trigger + 1];
        }
        return (end - start) / 7;
    }

    private static int triggerRecordOffset(int index) {
        int trigger = activeSprite.attrs[6];
        int start = animOffsets[trigger];
        int count = triggerCount(activeSprite);
        // An index past the end is clamped to the owner's last record.
        if (index >= count) {
            index = count - 1;
        }
        return start + 7 * index;
    }

    /**
     * Byte 1 of a record holds its type, bytes 2 to 5 the script start, and byte 6 the command
     * count, as read in startTrigger.
     */
    private static boolean triggerMatches(int index, int type) {
        int offset = triggerRecordOffset(index);
        if (type == (animLens[offset + 1] & 0xff)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the owner's record at the given index as a script. The owner is prepared and marked
     * running before the first command executes.
     */
    private static boolean startTrigger(int index) {
        int offset = triggerRecordOffset(index);
        codePos = readInt(animLens, offset + 2);
        loadPhase = animLens[offset + 6] & 0xff;
        prepareActor(activeSprite);
        inScript = true;
        return executeScript();
    }

    /**
     * Starts the script from the offset and length tables. activeSprite and the script stack are
     * left as they are.
     */
    public static boolean runScript(int id) {
        loadStep = id;
        codePos = animDurations[id];
        loadPhase = animTails[id];
        return executeScript();
    }

    // Runs immediate commands (below 150) until a waiting command is reached or the script ends.
    private static boolean executeScript() {
        int command = animHeads[codePos + 0] & 0xff;
        int args = codePos + 2;
        boolean finished = false;
        boolean holdCommand = false;
        boolean skipping = stateArg == 2;
        // Commands from 150 upward wait on something. The loop stops there and leaves that command
        // current for updateScriptWait to poll. In mode 2 several commands run to completion at
        // once or are left out.
        while (loadPhase > 0 && command < 150) {
            switch (command) {
                case 110:
                    placeActor(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8));
                    break;
                case 111:
                    placeNextToOwner(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
                    break;
                case 112:
                    setActorTrigger(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 113:
                    setObjectValue(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4));
                    break;
                case 114:
                    setObjectState(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4));
                    break;
                case 115:
                    setActorAttr(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8));
                    break;
                case 116:
                    addActorAttr(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8));
                    break;
                case 117:
                    {
                        startEffect(readShort(animHeads, args + 0));
                        // While skipping, frames are stepped here until the effect ends, so it
                        // still completes before the next command.
                        if (skipping) {
                            boolean done = false;
                            while (!done) {
                                updateFrame();
                                done = isEffectDone(readShort(animHeads, args + 0));
                            }
                        }
                        if (isReplayEnabled()) {
                            markNodeActive(readShort(animHeads, args + 0));
                        }
                        break;
                    }
                case 118:
                    moveActorTo(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8), skipping);
                    break;
                case 119:
                    showChoice(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 120:
                    walkActorTo(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8),
                            readShort(animHeads, args + 10), readShort(animHeads, args + 12) == 1);
                    coTimer = -1;
                    break;
                case 121:
                    hideText();
                    resetDirty();
                    break;
                case 122:
                    setActorDirection(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4));
                    break;
                case 124:
                    holdCommand = testActorAttr(2, readShort(animHeads, args + 12), readShort(animHeads, args + 14), readShort(animHeads, args + 0), readShort(animHeads, args + 2),
                            readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8));
                    break;
                case 125:
                    holdCommand = testActorAttr(1, 0, 0, readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6),
                            readShort(animHeads, args + 8));
                    break;
                case 126:
                    // Input is cleared and the boss status set only when not skipping.
                    if (!skipping) {
                        Actor.clearInput();
                    }
                    startBattle(readShort(animHeads, args + 0), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    if (!skipping && isBossScript(loadStep)) {
                        setStatus(1, 1);
                    }
                    break;
                case 127:
                    removeActor(resolveActor(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4)));
                    break;
                case 128:
                    setVariable(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
                    break;
                case 129:
                    setSwitchObject(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 130:
                    setItemAttr(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 131:
                    animFrame = readShort(animHeads, args + 0);
                    break;
                case 132:
                    if (activeSprite != null) {
                        activeSprite.attrs[8] = 0;
                    }
                    break;
                case 133:
                    playSound(readShort(animHeads, args + 0));
                    break;
                case 134:
                    playSoundCommand(readShort(animHeads, args + 0), readShort(animHeads, args + 2), skipping);
                    break;
                case 135:
                    playMusic(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
                    break;
                case 136:
                    // coTimer points at the arguments after the six text parameters. Command 120
                    // sets it back to -1.
                    coTimer = args + 12;
                    walkActorTo(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8),
                            readShort(animHeads, args + 10), false);
                    break;
                case 137:
                    startMovement(0, readShort(animHeads, args + 0), player.attrs[7], 0, readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 138:
                    if (!skipping) {
                        addMoney(readShort(animHeads, args + 0));
                    }
                    break;
                case 139:
                    lastTrackId = readShort(animHeads, args + 0);
                    break;
                default:
                    break;
            }
            // When testActorAttr returns true, the command is neither counted nor stepped past, so the
            // same command is read again and run on the next pass of the loop.
            if (!holdCommand) {
                loadPhase--;
                // Commands 123 and 140 jump to another script
                int isJump = command != 123 && (command != 140 || isPaused && animFlags[2] == 0) ? 0 : 1;
                if (loadPhase <= 0 && isJump == 0) {
                    // At the end of a nested script, the finished one is marked done and the
                    // caller is popped, and the loop goes on with the caller's commands. With an
                    // empty stack the loop ends and the completion code below handles it.
                    if (actionTop >= 0) {
                        if (!skipping) {
                            onActionDone(loadStep);
                        }
                        popAction();
                    }
                } else {
                    // The position only moves on while commands remain, so a finished script
                    // leaves codePos on its last command. A jump pushes the already advanced
                    // position, so the caller resumes after the jump.
                    if (loadPhase > 0) {
                        codePos += 2 + (animHeads[codePos + 1] << 1);
                    }
                    if (isJump != 0) {
                        pushAction();
                        short target;
                        loadStep = target = readShort(animHeads, args + 0);
                        codePos = animDurations[target];
                        loadPhase = animTails[target];
                    }
                }
            }
            holdCommand = false;
            if (loadPhase > 0) {
                command = animHeads[codePos + 0] & 0xff;
                args = codePos + 2;
            }
        }
        // The waiting command is started and the script state becomes 1. False is returned because
        // the script has not ended.
        if (loadPhase > 0) {
            switch (command) {
                case 150:
                    {
                        // Argument 4 equal to 1 becomes facing 0; anything else becomes -1.
                        int facing = readShort(animHeads, args + 8) == 1 ? 0 : -1;
                        placeActor(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), facing);
                        break;
                    }
                case 151:
                    {
                        short spawnType = readShort(animHeads, args + 0);
                        int row;
                        // A negative row or column falls back to the owner's attrs[3] or attrs[4].
                        if ((row = readShort(animHeads, args + 2)) < 0) {
                            row = activeSprite.attrs[3];
                        }
                        int column = readShort(animHeads, args + 4);
                        handleAction(column, readShort(animHeads, args + 12));
                        if (column < 0) {
                            column = activeSprite.attrs[4];
                        }
                        short width = readShort(animHeads, args + 6);
                        short height = readShort(animHeads, args + 8);
                        allowCancel = readShort(animHeads, args + 10) == 1;
                        openDialog(backgroundSprites, 0, spawnType, row, null, sprites[6], column, width, height);
                        short switchId;
                        // Any switch id of 0 or more is set, and progress is saved straight away.
                        if ((switchId = readShort(animHeads, args + 16)) > -1) {
                            enabledSlots[switchId] = true;
                            saveProgress(1);
                        }
                        break;
                    }
                case 152:
                    {
                        int screenId = readShort(animHeads, args + 0);
                        // A nonzero Actor.scriptOverride replaces the screen id from the script.
                        // It is cleared when the script ends.
                        if (Actor.scriptOverride != 0) {
                            screenId = Actor.scriptOverride;
                        }
                        setWalkTarget(screenId, readShort(animHeads, args + 2), readShort(animHeads, args + 4), args);
                        break;
                    }
                case 153:
                    if (!skipping) {
                        handleEvent(animHeads, args + 0);
                    }
                    break;
                case 154:
                    {
                        startEffect(readShort(animHeads, args + 0));
                        if (isReplayEnabled()) {
                            markNodeActive(readShort(animHeads, args + 0));
                        }
                        break;
                    }
                case 155:
                    showChoice(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 156:
                    if (!skipping) {
                        startMinigame(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
                    }
                    break;
                case 157:
                    {
                        int slot;
                        Sprite[] sheets;
                        int sheetIndex;
                        // Argument 3 equal to 1 uses slot and sheet 0; any other value uses slot
                        // and sheet 3. The sheet's frame is reset before the selection is shown.
                        if (readShort(animHeads, args + 6) == 1) {
                            slot = 0;
                            sheets = backgroundSprites;
                            sheetIndex = 0;
                        } else {
                            slot = 3;
                            sheets = backgroundSprites;
                            sheetIndex = 3;
                        }
                        sheets[sheetIndex].setFrame(0);
                        openPopup(slot, readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4) == 1, readShort(animHeads, args + 6) == 1);
                        break;
                    }
                case 158:
                    setSlideDirection(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
                    break;
                case 160:
                    if (!skipping) {
                        openChoice(backgroundSprites, 0, readShort(animHeads, args + 2), readShort(animHeads, args + 4), null, sprites[6], readShort(animHeads, args + 0), readShort(animHeads, args + 18),
                                readShort(animHeads, args + 20), args);
                        bankActor = player;
                    }
                    break;
                case 161:
                    if (!skipping) {
                        startTalk(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 10), readShort(animHeads, args + 16));
                        if (showGrid) {
                            setStatus(1, 1);
                        }
                    }
                    break;
                case 162:
                    if (!skipping) {
                        short mode;
                        int showPopup;
                        // Mode 2 also sets status 2 and shows a popup. Mode 1 shows only the
                        // popup. Any other mode gives the item without one.
                        if ((mode = readShort(animHeads, args + 2)) == 2) {
                            setStatus(2, 1);
                            showPopup = 1;
                        } else {
                            showPopup = mode == 1 ? 1 : 0;
                        }
                        startRound(readShort(animHeads, args + 0), showPopup);
                    }
                    break;
                case 163:
                    if (!skipping) {
                        // A positive gridH is handed out, and zero still sets status 0. A
                        // negative value does neither. It is reset to 0 in every case while not
                        // skipping.
                        if (gridH > 0) {
                            startRound(gridH, 0);
                        }
                        if (gridH >= 0) {
                            setStatus(0, 1);
                        }
                        gridH = 0;
                    }
                    break;
                case 164:
                    if (!skipping) {
                        applyTimedEffect(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8));
                    }
                    break;
                case 165:
                    setScreenState(readShort(animHeads, args + 0));
                    break;
                case 166:
                    if (!skipping) {
                        showCaption(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    }
                    break;
                case 167:
                    animateActor(resolveActor(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4)), readShort(animHeads, args + 2), readShort(animHeads, args + 6),
                            skipping);
                    break;
                case 168:
                    if (!skipping) {
                        scrollCamera(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    }
                    break;
                case 169:
                    if (!skipping) {
                        resetDisplay(true, true, true);
                        setLayerVisible(14, true);
                        bankIndex = readShort(animHeads, args + 0);
                        setBattleArea(readShort(animHeads, args + 2), readShort(animHeads, args + 4));
                        setStatus(3, readShort(animHeads, args + 6));
                        setStatus(5, readShort(animHeads, args + 8));
                    }
                    break;
                case 170:
                    if (!skipping) {
                        // Clears any earlier signal, so the wait for command 170 ends only on a
                        // signal raised after it started.
                        paused = false;
                    }
                    break;
                default:
                    break;
            }
            setScriptState(1);
        } else {
            if (!skipping) {
                onActionDone(loadStep);
            }
            setScriptState(0);
            finished = true;
            inScript = false;
            Actor.scriptOverride = 0;
        }
        return finished;
    }

    // Checks whether the current waiting command has completed and, if so, continues the script.
    private static boolean updateScriptWait() {
        boolean ready = false;
        boolean finished = false;
        // While skipping, most waits count as done at once. Commands 154, 155, 158, 159 and 165
        // still check real state: 154 steps one frame per poll, and 155 makes its choice
        // automatically.
        boolean skipping = stateArg == 2;
        int command = animHeads[codePos + 0] & 0xff;
        int args = codePos + 2;
        switch (command) {
            case 150:
                ready = skipping || isActorAnimationDone(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4));
                break;
            case 151:
                ready = skipping || updateTalk();
                break;
            case 152:
                ready = skipping || walkStepDone(readShort(animHeads, args + 6), readShort(animHeads, args + 8), readShort(animHeads, args + 4));
                break;
            case 153:
                ready = skipping || updateTradeMenu();
                break;
            case 154:
                if (skipping) {
                    updateFrame();
                }
                ready = isEffectDone(readShort(animHeads, args + 0));
                break;
            case 155:
                if (skipping) {
                    skipChoice();
                }
                ready = actorCount == 1;
                break;
            case 156:
                ready = skipping || isMinigameDone();
                break;
            case 157:
                ready = skipping || updatePopup();
                break;
            case 158:
                ready = advanceSlide();
                break;
            case 159:
                ready = retractSlide();
                break;
            case 160:
                ready = skipping || updateChoice();
                break;
            case 161:
                ready = skipping || isQuestionDone();
                break;
            case 162:
            case 163:
            case 164:
                ready = skipping || updateRound();
                break;
            case 165:
                ready = tryExit(skipping);
                break;
            case 167:
                ready = skipping || Actor.isIdle();
                break;
            case 168:
                ready = skipping || menuMin == 0;
                break;
            case 170:
                // The signal is consumed when seen, so one signal releases one wait. Until it
                // arrives, waitForEvent is called on each poll.
                if (!skipping) {
                    if (paused) {
                        ready = true;
                        paused = false;
                        break;
                    }
                    waitForEvent();
                    break;
                }
                ready = true;
                break;
            default:
                ready = true;
                break;
        }
        if (ready) {
            short branch = -1;
            int argIndex;
            // Commands 160 and 161 may branch to another script. For 160, a menu value of 0 reads
            // argument 5 (byte 10) and anything else reads argument 7 (byte 14). For 161, yes
            // reads argument 7 and no reads argument 6. A negative id means no branch.
            switch (command) {
                case 160:
                    argIndex = extractByte(coinCount, 0) == 0 ? 5 : 7;
                    branch = readShort(animHeads, args + (argIndex << 1));
                    break;
                case 161:
                    argIndex = isAnswerYes() ? 7 : 6;
                    branch = readShort(animHeads, args + (argIndex << 1));
                    break;
                default:
                    break;
            }
            loadPhase--;
            // A script ends here only with no commands left and no branch. A branch still jumps
            // even when it came from the last command.
            if (loadPhase <= 0 && branch < 0) {
                if (!skipping) {
                    onActionDone(loadStep);
                }
                if (actionTop >= 0) {
                    // Returning to the caller runs its next commands at once through
                    // executeScript.
                    popAction();
                    finished = executeScript();
                } else {
                    Actor.scriptOverride = 0;
                    setScriptState(0);
                    finished = true;
                    inScript = false;
                }
            } else {
                if (loadPhase > 0) {
                    codePos += 2 + (animHeads[codePos + 1] << 1);
                }
                if (branch >= 0) {
                    pushAction();
                    loadStep = branch;
                    codePos = animDurations[branch];
                    loadPhase = animTails[branch];
                }
                // Continues in the same poll, so immediate commands after a finished wait run
                // without waiting for another frame.
                finished = executeScript();
            }
        }
        return finished;
    }

    /**
     * Draws the interface for the current waiting command. Commands with nothing to draw leave the
     * screen alone.
     */
    private static void drawScriptOverlay(Graphics graphics) {
        switch (animHeads[codePos + 0] & 0xff) {
            case 151:
            case 160:
                drawSpeakerMarker(graphics);
                drawTalk(graphics);
                return;
            case 153:
                mainMenu(graphics);
                break;
            case 157:
                drawPopup(graphics);
                return;
            case 161:
                drawQuestion(graphics);
                return;
            case 162:
            case 163:
            case 164:
                drawRound(graphics);
                return;
            default:
                break;
        }
    }

    // Kind 0 is the script owner, kind 1 the current actor, kinds 2 to 5 index the actor grids.
    private static Actor resolveActor(int kind, int room, int slot) {
        Actor actor = null;
        Actor found;
        if (kind == 1) {
            found = player;
        } else if (kind == 0) {
            found = activeSprite;
        } else {
            // A negative room means the current room. A kind outside 0 to 5 returns null.
            if (room < 0) {
                room = currentLevel;
            }
            Actor[][] grid;
            switch (kind) {
                case 2:
                    grid = backSprites;
                    break;
                case 3:
                    grid = actors2;
                    break;
                case 4:
                    grid = spriteGrid;
                    break;
                case 5:
                    grid = allEntities;
                    break;
                default:
                    return actor;
            }
            found = grid[room][slot];
        }
        actor = found;
        return actor;
    }

    private static void placeActor(int kind, int room, int slot, int x, int y) {
        Actor actor;
        if ((actor = resolveActor(kind, room, slot)) != null) {
            actor.body.moveToCell(x, y);
        }
    }

    /**
     * Puts player beside the script owner, 8 from the owner's position and then in steps of
     * 16. An owner at (32, 48) with side 0 and distance 2 gives (72, 40). For type 11 owners,
     * sides 1 and 3 also add attrs[3] or attrs[2] steps. Sides other than 0 to 3 keep only the
     * offset of 8.
     */
    private static void placeNextToOwner(int side, int distance) {
        if (activeSprite != null) {
            int x = activeSprite.body.getX() + 8;
            int y = activeSprite.body.getY() + 8;
            if (side == 0) {
                x += distance * 16;
                y -= 16;
            } else if (side == 1) {
                x += distance * 16;
                if (activeSprite.type == 11) {
                    y += activeSprite.attrs[3] * 16;
                }
            } else if (side == 2) {
                x -= 16;
                y += distance * 16;
            } else if (side == 3) {
                if (activeSprite.type == 11) {
                    x += activeSprite.attrs[2] * 16;
                }
                y += distance * 16;
            }
            player.body.setPosition(x, y);
        }
    }

    /**
     * Sets the trigger and sets attrs[8] to 1, which command 132 clears on the owner. Only types 1
     * and 11 are refreshed.
     */
    private static void setActorTrigger(int kind, int room, int slot, int trigger) {
        Actor actor;
        if ((actor = resolveActor(kind, room, slot)) != null) {
            actor.attrs[6] = trigger;
            actor.attrs[8] = 1;
            if (actor.type == 1 || actor.type == 11) {
                refreshActor(actor);
            }
        }
    }

    private static void queueKeyEvent(int value, boolean withPos) {
        // Events are dropped once keyBuffer is full, until keyRepeatCount is reset.
        if (keyRepeatCount < keyBuffer.length) {
            keyBuffer[keyRepeatCount] = withPos ? value | dataMark : value;
            keyRepeatCount++;
        }
    }

    public static int getEvent(int index) {
        return keyBuffer[index];
    }

    public static int getEventCount() {
        return keyRepeatCount;
    }

    public final void keyPressed(int keyCode) {
        // Input is ignored while suspendInput's frame count is still running.
        if (dataLimit > 0) {
            return;
        }
        dataCount |= keyToMask(keyCode);
        if (keyRepeat) {
            queueKeyEvent(dataCount, false);
        }
    }

    public final void keyReleased(int keyCode) {
        if (dataLimit > 0) {
            return;
        }
        dataStep |= keyToMask(keyCode);
        if (keyRepeat) {
            queueKeyEvent(dataCount, true);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (dataLimit > 0) {
            return;
        }
    }

    /**
     * Clears every latched and held mask, so no key stays down after the pause.
     */
    public static void suspendInput(int mark) {
        dataLimit = mark;
        inputMask = 0;
        dataPos = 0;
        dataCount = 0;
        dataMark = 0;
        dataStep = 0;
    }

    /**
     * Press and release bits move through a two-frame pipeline. Bits latched last frame are
     * applied to inputMask first, then this frame's latches are shifted in, so a key shows in
     * inputMask one frame after it is latched. A press and release in the same frame set and then
     * clear the bit.
     */
    private static void updateKeys() {
        // While dataLimit is positive, the latched bits are not shifted. dataLimit is also
        // decremented in run, so it can drop twice per frame.
        if (dataLimit > 0) {
            dataLimit--;
            return;
        }
        inputMask |= dataPos;
        inputMask &= ~dataMark;
        dataPos = dataCount;
        dataMark = dataStep;
        dataCount = 0;
        dataStep = 0;
    }

    // Maps a key code to its bit in the key mask.
    private static int keyToMask(int keyCode) {
        // Negative key codes are folded to positive before the lookup. Unmapped codes give 0 and
        // add no bit.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case 35:
                return 524288;
            case 42:
                return 262144;
            // The digits '0' to '9' map to bits 1 through 512 in order. '*' and '#' take the two
            // highest bits.
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public final void paint(Graphics graphics) {
        // Guards against a paint call re-entering while one is still running.
        if (threadRunning) {
            return;
        }
        threadRunning = true;
        if (hidden) {
            threadRunning = false;
            return;
        }
        // During state 7, keys stay frozen until countdown goes negative.
        if (gameState != 7 || countdown < 0) {
            updateKeys();
        }
        screenGraphics = graphics;
        Renderer.setGraphics(screenGraphics);
        tick();
        drawFrame();
        threadRunning = false;
    }

    public final void run() {
        if (!interrupted) {
            clearScreen(GloftGREY.graphics);
            interrupted = true;
        }
        long now;
        frameTime = (now = System.currentTimeMillis()) - lastFrameTime;
        long limit;
        // The frame delta is clamped to the range 40 to 166 ms. For example, a 300 ms stall counts
        // as 166.
        if (frameTime > 166L) {
            limit = 166L;
            frameTime = limit;
        } else if (frameTime < 40L) {
            limit = 40L;
            frameTime = limit;
        }
        lastFrameTime = now;
        FrameTimer.tick((int) frameTime);
        if (!hidden) {
            if (dataLimit > 0) {
                dataLimit--;
            }
            ((Canvas) this).repaint();
        }
        // Wait until at least 40 ms have passed since the frame started.
        long waited;
        // Busy-waits with yields. It stops early if the clock goes backwards, which makes waited
        // negative.
        do {
            waited = System.currentTimeMillis() - lastFrameTime;
            Thread.yield();
        } while (waited >= 0L && waited < 40L);
        if (platformName != null) {
            goToState(99);
        }
        if (statusText != null) {
            goToState(99);
        }
        // Re-queues this runnable, which keeps the frame loop going.
        GloftGREY.display.callSerially(this);
    }

    public static int getFrameDelta() {
        int ms;
        return ms = (int) frameTime;
    }

    // Switches to state 195 in landscape and back to the saved state in portrait.
    public final void sizeChanged(int width, int height) {
        int targetState;
        int targetArg;
        // The state is saved only when entering 195. A square size never triggers a switch.
        if (gameState != 195) {
            if (width <= height) {
                return;
            }
            savedState = gameState;
            savedArg = stateArg;
            targetState = 195;
            targetArg = 0;
        } else {
            if (width >= height) {
                return;
            }
            targetState = savedState;
            targetArg = savedArg;
        }
        setState(targetState, targetArg);
    }
}
