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
}
