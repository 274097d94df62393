import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one set of state. A second instance would read and
 * write the same fields as the first.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ======================== SOUND SYSTEM ====================================
    /**
     * The array holds 24 names, so valid indices run from 0 to 23. The final keeps the reference
     * fixed, but any element can still be replaced.
     */
    public static final String[] pageNames = {"t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m5_1", "m5_2", "m5_3", "m5_4",
            "m5_5", "m6", "m7", "m8", "m9", "m10", "m11_0", "m11_1", "m12", "m13", "m14_1", "m14_2", "m14_3"};

    public static Graphics screenGraphics;

    // current state
    public static int gameState;

    public static int stateArg;

    public static boolean needsRedraw;

    public static int stateFrames;

    public static boolean adsPaused = false;

    public static Sprite[] sprites;

    public static Sprite[] backgroundSprites;

    public static Sprite2[] spriteSets;

    // 10 entries
    public static short[] shortBuffer = new short[10];

    public static int stateStackTop;

    public static boolean startingUp = true;

    public static boolean busy = false;

    public static int storyTimer = -1;

    public static int switchSlot;

    //audio
    public static boolean igeLeaveOnClick = true;

    //canvas flags
    public static boolean igeLinkSet = false;

    public static boolean paused = false;

    public static String statusText = null;

    // 5 entries
    /**
     * Each entry is a single bit: 524288 is bit 19, 2 is bit 1, 512 is bit 9, and 128 is bit 7.
     * Indices 2 and 4 hold the same bit, so a test through either index matches the same flag.
     */
    public static int[] flagMasks = {524288, 2, 512, 128, 512};

    public static boolean cheatsEnabled = false;

    public static int cheatProgress;

    public static int scrollY;

    public static int tickCount;

    public static boolean autoRepeat = false;

    public static boolean introStarted = false;

    public static boolean loaded = false;

    public static int countdown = 200;

    /**
     * Only the outer array of 20 is allocated. Every row stays null until it is assigned, so
     * reading into a row before that throws NullPointerException.
     */
    public static int[][] levelData = new int[20][];

    public static int ballastIndex = 20;

    public static boolean reserveEnabled = true;

    public static int gcCountdown = 50;

    public static boolean reserveHeld = false;

    public static boolean debugMode = false;

    public static boolean reserveReleased = false;

    //rendering
    public static Image bufferImage;

    public static Graphics backBuffer;

    public static Image scratchImage;

    public static Graphics spriteGraphics;

    //packed clip rects
    public static long[] clipRects;

    public static int clipCount;

    public static byte[] tileData;

    public static int unitCount;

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

    public static int laneCount;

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

    public static int openPage;

    public static int lastEntryRead;

    public static int scriptStep;

    public static int progressStart;

    public static int progressLength;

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

    // 2 x 6 matrix
    /**
     * Each row holds [0] the menu font index into backgroundSprites, [1] its frame, [2] the letter font
     * index, [3] its frame, [4] the vertical centre of the panel, and [5] the row padding, also
     * used as font spacing. menuStyle picks the row.
     */
    /**
     * The two rows have equal contents but are separate arrays, so changing one slot leaves the
     * other as it was.
     */
    public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};

    public static int menuScene;

    public static int menuSelection;

    public static int menuStyle;

    public static int playerDir;

    public static int menuPanelHeight;

    public static boolean levelLoaded;

    public static boolean cursorIconShown = false;

    public static int[] entryOffsets;

    public static int pageEntryCount;

    public static int nextPageEntry;

    public static byte[][] tileRows;

    public static boolean inputHeld = false;

    public static int pageIndex;

    /**
     * The final fixes only the reference, and the single byte can still be overwritten. It is one
     * shared static buffer, so two users active at once would overwrite each other's value.
     */
    public static final byte[] oneByte = new byte[1];

    public static boolean autoAdvance = true;

    public static boolean canMove = true;

    public static boolean[] channelPending;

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
     * Indexed by a sound's type byte with bit 128 (the loop flag) cleared, so type 1 is wav and
     * type 4 is amr.
     */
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

    public static byte textPalette;

    public static byte textArgIndex;

    public static int lineHeight;

    /**
     * Per-line tables indexed by lineIndex: eventQueue holds where each line ends, eventIds its
     * width, and lineFonts its tallest font.
     */
    /**
     * Break positions of wrapped lines. A line runs from one past the previous break up to its own
     * break, so at most 100 lines can be wrapped per frame.
     */
    /**
     * eventQueue, eventIds and lineFonts each have exactly 100 slots. Java arrays do not grow, so
     * index 100 or above throws ArrayIndexOutOfBoundsException.
     */
    public static int[] eventQueue = new int[100];

    public static int[] eventIds = new int[100];

    public static byte[] lineFonts = new byte[100];

    public static int lineIndex;

    /**
     * Per-page tables indexed by currentColumn: start position, first line, height, widest line,
     * and the argument index, font and icon frame in effect at the page start.
     */
    /**
     * Per-page tables are sized 10, so one frame can wrap into at most 9 pages; index layer + 1
     * must also exist.
     */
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

    public static byte[] pagePalettes = new byte[10];

    public static byte currentColumn;

    public static int[] cellPositions = new int[10];

    public static int outlineWidth;

    public static byte[] digits = new byte[10];

    // '0'-'9' and 'a'-'f'
    // ASCII codes of '0'-'9' and 'a'-'f'
    public static final byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    public static int blockCount;

    public static int cacheEnd;

    public static int scrollViewWidth;

    public static int scrollViewHeight;

    public static int lastScrollX;

    public static int lastScrollY;

    public static long[] timerStarts = new long[20];

    /**
     * Seeds nextRandom from the clock truncated to int.
     */
    /**
     * The cast keeps only the low 32 bits of the millisecond clock. The value can therefore be
     * negative, and it wraps every 2^32 ms, about 49.7 days. A difference against a later value
     * truncated the same way is still correct in int arithmetic while the gap stays under 2^31 ms,
     * about 24.8 days.
     */
    public static int startTime = (int) System.currentTimeMillis();

    public static int[] sharedRect = new int[4];

    public static short[] compressed = null;

    public static Actor[] spriteList;

    public static int bakedCount;

    public static int colCount;

    public static int viewTop;

    public static int drawDepth;

    public static int actorCount;

    public static Actor[] actorPool;

    public static int[] cellIds;

    public static int cameraMode;

    /**
     * The camera uses fixed point with 14 fraction bits, so >> 14 gives pixels.
     */
    public static int cameraX;

    public static int cameraY;

    public static int lookOffsetX;

    public static int lookOffsetY;

    public static Actor cameraTarget = null;

    public static int adTimer;

    public static int cameraOffY;

    public static int followTicks;

    public static int altFlag;

    public static int clipY;

    public static int followStartY;

    public static int[] colors = new int[4];

    public static int lastCameraTile = -1;

    public static short[][] pickupTable;

    public static int bankIndex;

    public static Actor bankActor;

    public static byte[][] bankBlocks;

    public static int activeFlags;

    public static int[][] bankTable;

    public static int[] bankOffsets;

    public static int resultType;

    public static int[] rankThresholds = new int[2];

    public static byte[] flags = new byte[7];

    public static int listPage;

    public static boolean netBusy;

    public static int cooldown;

    public static int itemOffset;

    public static int frameIndex = 0;

    public static int dialogBank;

    public static int dialogTextId;

    public static Sprite[] overlays = null;

    public static int activePanelIndex;

    public static Sprite dialogIcon = null;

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

    public static int textSpeed = 2;

    public static boolean ended = false;

    public static boolean gameOver = false;

    public static int blinkTimer;

    public static int dataOffset;

    public static int dialogTextHeight;

    public static int choiceState;

    public static int popupHeight;

    public static int popupFullHeight;

    public static int gaugeFixed;

    public static int barGrowDelay;

    public static int selectedAction;

    public static int actionOptionCount;

    public static int[] frameTable;

    public static int gaugeSpeed;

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

    public static int letterboxHeight;

    public static boolean blinkOn = true;

    public static boolean isScrolling = false;

    public static boolean flashOn = true;

    public static int coinBlinkTimer = -1;

    public static int lowGaugeTimer = -1;

    public static int hintTimer = 0;

    public static int introTimer = -1;

    public static boolean introVisible = true;

    public static boolean leaveRequested = false;

    // 8 x 5 matrix
    /**
     * Both dimensions are given, so all eight rows of five exist up front and are zero-filled.
     * dialogTable and menuCells are built the same way.
     */
    public static byte[][] keyMap = new byte[8][5];

    // 8 x 3 matrix
    public static int[][] dialogTable = new int[8][3];

    public static int stepCount;

    public static int cursorY;

    public static int introState;

    public static boolean animating = false;

    /**
   * Top byte: intro phase; low byte: coin count.
   */
    public static int menuMin;

    public static int pendingCoins;

    public static int coinStep;

    public static int roundBonus;

    public static int coinFraction;

    // 2 x 9 matrix
    public static int[][] menuCells = new int[2][9];

    /**
   * [0] state 0-3, [1] width, [2] x in fixed point, [3] timer id or -1.
   */
    public static int[] bannerState = new int[4];

    /**
   * [0] state, [1] text index, [2] x in fixed point, [3] timer, [4] passes, [5] value offset, [6]
   * total width.
   */
    public static int[] menuSizes = new int[7];

    public static int menuFlags = 0;

    public static int lastTrackId = -1;

    public static int playerOverlayFrame = -1;

    public static int menuLimit;

    public static byte[] tradeEntries = new byte[12];

    public static Actor[][] roomActors;

    public static Actor[][] backSprites;

    public static Actor[][] clipSprites;

    public static Actor[][] screenModeActors;

    public static Actor[][] spriteGrid;

    public static Actor[][] dynamicLayers;

    // Entities stored per map
    public static Actor[][] allEntities;

    public static Actor player;

    public static Actor[][] animObjects;

    public static short[] frameSpeeds;

    public static Sprite2[] frameList;

    public static short[][] mapGrid;

    public static byte[][] roomHeaders;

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

    public static int difficultyLevel;

    public static byte[] animFlags = new byte[4];

    public static int animSpeed;

    public static int[] animTimes = null;

    public static byte[][] animBlocks = null;

    public static short[] animShorts;

    public static short[] animTypes;

    // pairs of [state,value]: state==1 marks an active node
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

    // 0 idle, 1 steered by keys, 2 snapping to the hovered actor, 3 frozen
    public static int hintCount;

    public static int buttonState;

    // packed bytes: 0 max speed, 1 acceleration, 2 deceleration, 3 snap speed
    public static int cursorSpeeds;

    public static int dataVersion;

    public static int cursorSpeedX;

    public static int cursorSpeedY;

    // cursor position and bounds are fixed point with 14 fraction bits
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

    public static int flickerColor;

    public static int lastPhase = -1;

    public static int pendingSecond = -1;

    public static int cursorRow = -1;

    public static int colSelect = -1;

    public static boolean flickerOn;

    public static int[] cameraState = new int[22];

    public static int selectedSlot;

    public static int menuPanelX;

    public static int menuPanelY;

    public static int selectedItem = -1;

    // Scroll position and its lower limit, both in 14-bit fixed point
    public static int listScroll;

    public static int listScrollMin;

    public static int scrollBarHeight;

    public static boolean[] enabledSlots;

    public static short[] actionQueue;

    public static byte[] actionFlags;

    public static int actionsDone;

    public static int queuedCount;

    public static byte[] saveData;

    public static byte[] progressData;

    public static int saveVersion;

    public static boolean autoPlay;

    public static int autoPlayStep;

    /**
     * selectFacingActor reads only the first autoPlayStep entries.
     */
    /**
     * The capacity is fixed at 50, and activeList aliases this same array.
     */
    public static Actor[] drawList = new Actor[50];

    public static int drawCount;

    public static int drawOffset;

    public static int dragWidth;

    public static int dragHeight;

    public static int dragStartDepth;

    public static int dragScript;

    public static int dragTimer;

    public static Actor dragEntity = null;

    public static Actor extraUnit = null;

    public static int dragFromLayer;

    public static int cursorId = -1;

    public static int extraUnitLevel = -1;

    public static int cacheMisses;

    public static int cameraRow;

    public static final int[] presetOffsets;

    public static int[] cameraOffsets;

    public static int busyTick;

    public static int selectionTimer;

    public static int cameraZoom;

    public static int animState;

    public static int cameraMinY;

    public static int cameraMaxY;

    public static int cameraSpan;

    public static boolean cameraLocked;

    public static int cameraFocus;

    public static int cameraLimit;

    public static int savedCameraLimit;

    public static int cameraDelay;

    public static int cameraBoost;

    public static int baseTime;

    public static int attackTimer;

    public static int cameraBase;

    public static Actor[] linkWidgets;

    public static Actor[] targetTemplates;

    public static int[] actorCounts;

    public static int[] colIndex;

    public static Actor[][] animations;

    public static Actor[] gridRow;

    public static Actor[][] gridCells;

    public static int currentMission;

    public static int doorState;

    public static int delayCounter;

    public static boolean gridDirty;

    public static Actor selectedActor;

    public static int gridW;

    public static int gridH;

    public static int activeListCount;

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

    public static int targetMap;

    public static int savedTargetMap;

    public static Actor focusActor;

    public static Actor hoverActor;

    public static int arrowDirection;

    public static int targetMarkMode;

    public static int savedMarkMode;

    public static int[] targetBox;

    public static int targetNodeOffset;

    public static int savedNodeOffset;

    public static String messageText;

    public static int resourceEntryCount;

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

    public static int pageLoadStep;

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
        // cameraOffsets, heldKeys, keyBuffer and targetBox are allocated in the static block, so
        // they are non-null from class load. Their elements start at zero.
        cameraOffsets = new int[2];
        busyTick = -1;
        selectionTimer = -1;
        cameraZoom = -1;
        animState = -1;
        cameraMinY = 0;
        cameraLocked = false;
        cameraFocus = -1;
        cameraLimit = 1638400;
        // Assigning null to an object field with no initializer matches the default it already
        // has. These lines leave the fields null until other code assigns them.
        linkWidgets = null;
        targetTemplates = null;
        actorCounts = null;
        colIndex = null;
        animations = null;
        gridRow = null;
        gridCells = null;
        currentMission = -1;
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
        targetMap = -1;
        savedTargetMap = -1;
        focusActor = null;
        hoverActor = null;
        arrowDirection = -1;
        targetBox = new int[4];
        targetNodeOffset = -1;
        savedNodeOffset = -1;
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
		if(actor != null && (actor.type == 1 && actor.attributes[16] == currentLevel || actor.type == 2))
		{
			if(actor.attributes[10] == 1)
			{
				final int column = pixelToTile(actor.sprite.getPixelX());
				final int row = pixelToTile(actor.sprite.getPixelY());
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
			if(actor.attributes[10] == 2)
				switch(action)
				{
				case 0:
					return;

				case 1:
					actor.attributes[10] = 1;
					break;
				}
		}
	}

	public static void occupyTiles(final Actor actor, final boolean snap)
	{
		if(actor == null)
			return;
		final int column = pixelToTile(actor.sprite.getPixelX());
		final int row = pixelToTile(actor.sprite.getPixelY());
		// Type 14 actors mark no tiles but are still snapped.
		if(actor.type != 14)
		{
			// attributes[2] and attributes[3] are the footprint in tiles from the top-left cell. Each cell
			// is bounds-checked separately, so actors partly off the map are clipped.
			for(int i = 0; i < actor.attributes[2]; i++)
			{
				for(int j = 0; j < actor.attributes[3]; j++)
					if(column + i >= 0 && row + j >= 0 && column + i < bankBlocks.length && row + j < bankBlocks[column + i].length)
						bankBlocks[column + i][row + j] |= 8;

			}

		}
		if(snap)
		{
			actor.sprite.setPixelX(tileToPixel(column));
			actor.sprite.setPixelY(tileToPixel(row));
		}
	}

	public static void releaseTiles(final Actor actor)
	{
		if(actor != null)
		{
			final int column = pixelToTile(actor.sprite.getPixelX());
			final int row = pixelToTile(actor.sprite.getPixelY());
			// -9 is ~8, so only the footprint bit is cleared and door and terrain bits survive.
			for(int i = 0; i < actor.attributes[2]; i++)
			{
				for(int j = 0; j < actor.attributes[3]; j++)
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
			// Any exception from the drawing is dropped, so the frame still completes without the
			// shine. An image keeps the alpha that MicroEmulator's drawRGB ignores.
			g.drawImage(Image.createRGBImage(bankOffsets, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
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
		final int lineHeight = getFontHeight(backgroundSprites[1]);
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
		// The substituted values must be set before measuring, because getSetHeightAt measures the
		// text with them in place. If the text wraps past one line, the row moves up by a line.
		setCellPosition(0, flags[0] & 0xff);
		setCellPosition(1, flags[1] & 0xff);
		if(getSetHeightAt(backgroundSprites, null, 12, 1, 1, textX, 320, 0) > lineHeight)
			row1Y -= lineHeight + lineSpacing;
		actors[3] = Actor.createText(null, 1, 12, 1, 0, 0, row1Y, textX, 320, 20, flags[0] & 0xff, flags[1] & 0xff);
		Actor.addMoveStep(actors[3], 1, 0 - actors[3].attributes[13], 24, 9, 150, 150, 0);
		final int value1Y = 64 + (rowGap >> 14);
		final int score1 = (flags[0] & 0xff) * 100;
		actors[4] = Actor.create(null, 231, value1Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[4], 2, 80, 10, 0, score1);
		int row2Y = 64 + lineHeight + (rowGap << 1 >> 14);
		setCellPosition(0, flags[2] & 0xff);
		setCellPosition(1, flags[3] & 0xff);
		if(getSetHeightAt(backgroundSprites, null, 12, 2, 1, textX, 320, 0) > lineHeight)
			row2Y -= lineHeight + lineSpacing;
		actors[5] = Actor.createText(null, 1, 12, 2, 0, 0, row2Y, textX, 320, 20, flags[2] & 0xff, flags[3] & 0xff);
		Actor.addMoveStep(actors[5], 3, 0 - actors[5].attributes[13], 24, 9, 150, 150, 0);
		final int value2Y = 64 + lineHeight + (rowGap << 1 >> 14);
		final int score2 = (flags[2] & 0xff) * 100;
		actors[6] = Actor.create(null, 231, value2Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[6], 4, 80, 10, 0, score2);
		setCellPosition(0, flags[4] & 0xff);
		setCellPosition(1, flags[5] & 0xff);
		int row3Y = 64 + (lineHeight << 1) + (rowGap * 3 >> 14);
		if(getSetHeightAt(backgroundSprites, null, 12, 3, 1, textX, 320, 0) > lineHeight)
			row3Y -= lineHeight + lineSpacing;
		actors[7] = Actor.createText(null, 1, 12, 3, 0, 0, row3Y, textX, 320, 20, flags[4] & 0xff, flags[5] & 0xff);
		Actor.addMoveStep(actors[7], 5, 0 - actors[7].attributes[13], 24, 9, 150, 150, 0);
		final int value3Y = 64 + (lineHeight << 1) + (rowGap * 3 >> 14);
		final int score3 = (flags[4] & 0xff) * 100;
		actors[8] = Actor.create(null, 231, value3Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[8], 6, 80, 10, 0, score3);
		actors[9] = Actor.create(null, 0, 192, 16, 0);
		Actor.addFadeStep(actors[9], 7, 400, 0, 0);
		int totalY = 192 + titleHeight + (rowGap >> 14);
		if(getSetHeightAt(backgroundSprites, null, 12, 4, 1, textX, 320, 0) > lineHeight)
			totalY -= lineHeight + lineSpacing;
		actors[10] = Actor.createText(null, 1, 12, 4, 0, 0, totalY, textX, 320, 20);
		Actor.addMoveStep(actors[10], 8, 0 - actors[10].attributes[13], 24, 9, 150, 150, 0);
		final int totalValueY = 192 + titleHeight + (rowGap >> 14);
		final int total = score3 + score1 + score2;
		actors[11] = Actor.create(null, 231, totalValueY, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[11], 9, 80, 10, 0, total);
		actors[12] = Actor.create(null, 180, totalValueY + (lineHeight + (rowGap >> 14)) + (lineHeight >> 1), 17, getRankTier(total));
		Actor.addScaleStep(actors[12], 10, 600, 700, 430, 100);
		actors[13] = Actor.create(null, 0, 0, 0, 0);
		Actor.addFlashStep(actors[13], 11, 0xffffff, 4, 250, 21);
		actors[14] = Actor.create(null, 0, 320, 6, getRankOrder(total));
		Actor.addMoveStep(actors[14], 12, 0 - actors[14].attributes[13], 24, 9, 150, 150, 0);
		setActors(actors, actors.length, 13, 0, 0xffffff);
		// Stats are cleared for the next round. In result type 0, stat 4 is carried into slot 6.
		byte savedStat = 0;
		if(resultType == 0)
			savedStat = flags[4];
		clearResultStats();
		if(resultType == 0)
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
		switch(resultType)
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
		if(needsRedraw || stateFrames % 4 >= 2)
		{
			drawBuffer(graphics);
			needsRedraw = false;
		}
		if(stateFrames % 4 < 2)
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
		rankThresholds[0] = high;
		rankThresholds[1] = low;
	}

	/**
	 * rankThresholds[0] is the high bar and [1] the low bar; tier 1 is best.
	 */
	private static int getRankTier(final int score)
	{
		if(score >= rankThresholds[0])
			return 1;
		if(score >= rankThresholds[1])
			return 2;
		return 3;
	}

	private static int getRankOrder(final int score)
	{
		if(score >= rankThresholds[0])
			return 1;
		if(score >= rankThresholds[1])
			return 0;
		return 2;
	}

	private static void openMenu(final int resource)
	{
		clearBuffer(0);
		setState(16, resource);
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
		// 0x10000 closes the menu; menuScene decides what is redrawn or resumed first.
		if((dataPos & 0x10000) != 0)
		{
			switch(menuScene)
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
		listPage = 0;
		netBusy = false;
	}

	private static void updateList()
	{
		if((dataPos & 0x4020) != 0)
		{
			// netBusy comes from the last drawList call. Once the final page has been shown, the
			// next press returns to page 0.
			listPage = !netBusy ? listPage + 1 : 0;
			markRedraw();
		}
	}

	private static void drawList(final Graphics graphics)
	{
		final int bounds[] = getFrameBounds(sprites[4], 0);
		resetCachedSet();
		netBusy = drawSprite(graphics, backgroundSprites, null, 2, 0, 0, 10, 10, 220, 300 - (bounds[3] - bounds[1]), listPage, 3);
	}

	private static void initStatBar()
	{
		// This is 320 in 14-bit fixed point, so the text starts just below the bottom edge.
		cooldown = 0x500000;
		itemOffset = getSetHeightAt(backgroundSprites, null, 18, 2, 0, 220, 0x14000, 0);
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
		// Speeds are pixels per unit of frameTime in 14-bit fixed point, so 491 is about 0.03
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
		if(player.attributes[6] != actorId)
		{
			// The search by attributes[4] assumes the room array has no null slots.
			for(int i = 0; i < spriteGrid[currentLevel].length; i++)
				if(spriteGrid[currentLevel][i].attributes[4] == actorId)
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
			// Animation 12 is used for type 1 or 3 actors with attributes[14] equal to 1, otherwise 7.
			final int animation = currentUnit.type != 1 && currentUnit.type != 3 || currentUnit.attributes[14] != 1 ? 7 : 12;
			spriteSets[24].setAnimation(animation);
		}
	}

	private static void initParticles()
	{
		if((dialogH & 0x20) != 0)
		{
			final int barHeight = 1 + absValue(getFModuleY(sprites[4], 2, 0));
			final int areaHeight = dialogTextHeight + 12;
			final int top = 320 - areaHeight - barHeight;
			int left = 0;
			final int spread = areaHeight >> 1;
			for(int i = 0; i < 3; i++)
			{
				spriteSets[25 + i].setAnimation(7);
				spriteSets[25 + i].currentFrame = nextRandom() % spriteSets[25 + i].sprite.getFrameCount(spriteSets[25 + i].currentAnimation);
				spriteSets[25 + i].setPixelPosition(left + nextRandom() % 120, top + (areaHeight >> 1) * (i % 2) + nextRandom() % spread);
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
			final int barHeight = 1 + absValue(getFModuleY(sprites[4], 2, 0));
			final int areaHeight = dialogTextHeight + 12;
			final int top = 320 - areaHeight - barHeight;
			int left = 0;
			final int spread = areaHeight >> 1;
			for(int i = 0; i < 3; i++)
			{
				if(spriteSets[25 + i].isAnimationFinished())
				{
					spriteSets[25 + i].setAnimation(7);
					spriteSets[25 + i].setPixelPosition(left + nextRandom() % 120, top + (areaHeight >> 1) * (i % 2) + nextRandom() % spread);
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
		dialogBank = textSet;
		dialogTextId = textId;
		dialogIcon = icon;
		dialogStage = 0;
		contentLayer = frame;
		contentIndex = style;
		animTimer = position;
		contentOffsetY = option;
		textSpeed = 2;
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
			textSpeed >>= 1;
			break;

		case 2:
			textSpeed <<= 1;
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
		dialogTextHeight = getSetHeightAt(fontSet, icon, textSet, textId, fontIndex, 228, 320, 0);
		// Keeps the height within 41..52 pixels whatever the text length.
		if(dialogTextHeight > 52)
			dialogTextHeight = 52;
		else
		if(dialogTextHeight < 41)
			dialogTextHeight = 41;
		final int barHeight = 1 + absValue(getFModuleY(sprites[4], 2, 0));
		spriteSets[1].setAnimation(2);
		spriteSets[1].setPixelPosition(240, 320 - barHeight);
		// This changes the shared font sprite, so later text drawn with this font also uses
		// spacing 4.
		fontSet[fontIndex].lineSpacing = 4;
	}

    // Finds the first command of the given type among all trigger records of the actor.
    private static int findActorCommand(Actor actor, int commandType) {
        int count = triggerCount(actor);
        int offset = animOffsets[actor.attributes[6]];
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
        int trigger = actor.attributes[6];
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
        int trigger = activeSprite.attributes[6];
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
        markActorSoundPending(activeSprite);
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
                        activateTrack(readShort(animHeads, args + 0));
                        // While skipping, frames are stepped here until the effect ends, so it
                        // still completes before the next command.
                        if (skipping) {
                            boolean done = false;
                            while (!done) {
                                refreshDirty();
                                done = isBlocked(readShort(animHeads, args + 0));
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
                    setFoundActorMode(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 120:
                    walkActorTo(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8),
                            readShort(animHeads, args + 10), readShort(animHeads, args + 12) == 1);
                    savedTargetMap = -1;
                    break;
                case 121:
                    popTarget();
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
                    // Input is cleared only when not skipping.
                    if (!skipping) {
                        Actor.clearInput();
                    }
                    startDrag(readShort(animHeads, args + 0), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    if (!skipping && containsAction(loadStep)) {
                        addResultStat(1, 1);
                    }
                    break;
                case 127:
                    removeActor(resolveActor(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4)));
                    break;
                case 128:
                    setPlayerAttr(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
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
                        activeSprite.attributes[8] = 0;
                    }
                    break;
                case 133:
                    deactivateTrack(readShort(animHeads, args + 0));
                    break;
                case 134:
                    playSoundCommand(readShort(animHeads, args + 0), readShort(animHeads, args + 2), skipping);
                    break;
                case 135:
                    playSoundChannel(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
                    break;
                case 136:
                    // savedTargetMap points at the arguments after the six text parameters. Command 120
                    // sets it back to -1.
                    savedTargetMap = args + 12;
                    walkActorTo(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6), readShort(animHeads, args + 8),
                            readShort(animHeads, args + 10), false);
                    break;
                case 137:
                    setupSlot(0, readShort(animHeads, args + 0), player.attributes[7], 0, readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 138:
                    if (!skipping) {
                        runLaneScript(readShort(animHeads, args + 0));
                    }
                    break;
                case 139:
                    playerOverlayFrame = readShort(animHeads, args + 0);
                    break;
                default:
                    break;
            }
            // When testActorAttr returns true, the command is neither counted nor stepped past, so the
            // same command is read again and run on the next pass of the loop.
            if (!holdCommand) {
                loadPhase--;
                // Commands 123 and 140 jump to another script
                int isJump = command != 123 && (command != 140 || igeLinkSet && animFlags[2] == 0) ? 0 : 1;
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
                        short textBank = readShort(animHeads, args + 0);
                        int row;
                        // A negative row or column falls back to the owner's attributes[3] or attributes[4].
                        if ((row = readShort(animHeads, args + 2)) < 0) {
                            row = activeSprite.attributes[3];
                        }
                        int column = readShort(animHeads, args + 4);
                        handleAction(column, readShort(animHeads, args + 12));
                        if (column < 0) {
                            column = activeSprite.attributes[4];
                        }
                        short width = readShort(animHeads, args + 6);
                        short height = readShort(animHeads, args + 8);
                        allowCancel = readShort(animHeads, args + 10) == 1;
                        openDialog(backgroundSprites, 0, textBank, row, null, sprites[6], column, width, height);
                        short switchId;
                        // Any switch id of 0 or more is set, and progress is saved straight away.
                        if ((switchId = readShort(animHeads, args + 16)) > -1) {
                            enabledSlots[switchId] = true;
                            saveState(false, 1);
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
                        activateTrack(readShort(animHeads, args + 0));
                        if (isReplayEnabled()) {
                            markNodeActive(readShort(animHeads, args + 0));
                        }
                        break;
                    }
                case 155:
                    setFoundActorMode(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    break;
                case 156:
                    if (!skipping) {
                        startGaugeChange(readShort(animHeads, args + 0), readShort(animHeads, args + 2));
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
                        sheets[sheetIndex].setPalette(0);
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
                            addResultStat(1, 1);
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
                            addResultStat(2, 1);
                            showPopup = 1;
                        } else {
                            showPopup = mode == 1 ? 1 : 0;
                        }
                        startReward(readShort(animHeads, args + 0), showPopup);
                    }
                    break;
                case 163:
                    if (!skipping) {
                        // A positive gridH is handed out, and zero still sets status 0. A
                        // negative value does neither. It is reset to 0 in every case while not
                        // skipping.
                        if (gridH > 0) {
                            startReward(gridH, 0);
                        }
                        if (gridH >= 0) {
                            addResultStat(0, 1);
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
                        showResults(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    }
                    break;
                case 167:
                    stopDrag(resolveActor(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4)), readShort(animHeads, args + 2), readShort(animHeads, args + 6),
                            skipping);
                    break;
                case 168:
                    if (!skipping) {
                        showResults(readShort(animHeads, args + 0), readShort(animHeads, args + 2), readShort(animHeads, args + 4), readShort(animHeads, args + 6));
                    }
                    break;
                case 169:
                    if (!skipping) {
                        clearResultStats();
                        setLayerState(14, true);
                        bankIndex = readShort(animHeads, args + 0);
                        setThresholds(readShort(animHeads, args + 2), readShort(animHeads, args + 4));
                        addResultStat(3, readShort(animHeads, args + 6));
                        addResultStat(5, readShort(animHeads, args + 8));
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
        // still check real state: 154 steps one frame per poll, and 155 ends its camera pan at
        // once.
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
                    refreshDirty();
                }
                ready = isBlocked(readShort(animHeads, args + 0));
                break;
            case 155:
                if (skipping) {
                    skipChoice();
                }
                ready = cameraMode == 1;
                break;
            case 156:
                ready = skipping || updateGaugeChange();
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
                ready = skipping || updateTransition();
                break;
            case 162:
            case 163:
            case 164:
                ready = skipping || updateReward();
                break;
            case 165:
                ready = tryExit(skipping);
                break;
            case 167:
                ready = skipping || Actor.isIdle();
                break;
            case 168:
                ready = skipping || menuFlags == 0;
                break;
            case 170:
                // The signal is consumed when seen, so one signal releases one wait. Until it
                // arrives, restartGame opens the prompt of scene 21, whose answers raise it.
                if (!skipping) {
                    if (paused) {
                        ready = true;
                        paused = false;
                        break;
                    }
                    restartGame();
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
            // argument 5 (byte 10) and anything else reads argument 7 (byte 14). For 161, a won
            // mission reads argument 7 and a lost one argument 6. A negative id means no branch.
            switch (command) {
                case 160:
                    argIndex = extractByte(choiceState, 0) == 0 ? 5 : 7;
                    branch = readShort(animHeads, args + (argIndex << 1));
                    break;
                case 161:
                    argIndex = !isCameraStopped() ? 7 : 6;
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
                drawOverlay(graphics);
                return;
            case 162:
            case 163:
            case 164:
                drawReward(graphics);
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
                    grid = roomActors;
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
            actor.sprite.moveToCell(x, y);
        }
    }

    /**
     * Puts player beside the script owner, 8 from the owner's position and then in steps of
     * 16. An owner at (32, 48) with side 0 and distance 2 gives (72, 40). For type 11 owners,
     * sides 1 and 3 also add attributes[3] or attributes[2] steps. Sides other than 0 to 3 keep only the
     * offset of 8.
     */
    private static void placeNextToOwner(int side, int distance) {
        if (activeSprite != null) {
            int x = activeSprite.sprite.getPixelX() + 8;
            int y = activeSprite.sprite.getPixelY() + 8;
            if (side == 0) {
                x += distance * 16;
                y -= 16;
            } else if (side == 1) {
                x += distance * 16;
                if (activeSprite.type == 11) {
                    y += activeSprite.attributes[3] * 16;
                }
            } else if (side == 2) {
                x -= 16;
                y += distance * 16;
            } else if (side == 3) {
                if (activeSprite.type == 11) {
                    x += activeSprite.attributes[2] * 16;
                }
                y += distance * 16;
            }
            player.sprite.setPixelPosition(x, y);
        }
    }

    /**
     * Sets the trigger and sets attributes[8] to 1, which command 132 clears on the owner. Only types 1
     * and 11 are refreshed.
     */
    private static void setActorTrigger(int kind, int room, int slot, int trigger) {
        Actor actor;
        if ((actor = resolveActor(kind, room, slot)) != null) {
            actor.attributes[6] = trigger;
            actor.attributes[8] = 1;
            if (actor.type == 1 || actor.type == 11) {
                updateObjectState(actor);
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
            queueKeyEvent(dataStep, true);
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
        Sprite.bindGraphics(screenGraphics);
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
        Sprite2.tick((int) frameTime);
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

    private static void tick() {
        if (adsPaused) {
            // While suspended, the game resumes on its own only when it is not releasing the
            // memory reserve and countdown has already dropped below zero. Outside start-up,
            // a suspension longer than 2000 ms in state 2 or 109 goes the other way. So does
            // releasing the reserve in any state other than 2. In those cases the game pushes the
            // key-wait screen, state 109.
            if ((gameState != 2 && gameState != 109 || startingUp || resumeTime <= 2000L) && (!reserveHeld || gameState == 2)) {
                if ((!reserveHeld || gameState == 2) && (!reserveEnabled || !reserveHeld || ballastIndex <= 0 || gameState != 2) && countdown < 0) {
                    resumeGame();
                }
            } else if (gameState == 109) {
                // Any key pops back to the state pushed when 109 was entered. The key is cleared
                // first so the same press is not handled again by the restored state.
                if (dataPos != 0) {
                    dataPos = 0;
                    popState();
                    resumeGame();
                    clearScreen(screenGraphics);
                }
            } else {
                setState(109, 0);
            }
        }

        // Release the memory reserve and collect garbage over several frames
        if (reserveHeld && gameState != 2) {
            reserveReleased = true;
            if (gcCountdown != 0) {
                if (gcCountdown == 50) {
                    pauseAllTimers();
                    ballastIndex = 0;

                    for (int i = 0; i < 20; i++) {
                        levelData[i] = null;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                gcCountdown--;
                System.gc();

                try {
                    Thread.sleep(50L);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            // Reset to 50 so the next release repeats the full sequence. Timers stay paused if the
            // key-wait screen is up, because leaving 109 resumes them.
            gcCountdown = 50;
            reserveHeld = false;
            if (gameState != 109) {
                resumeAllTimers();
            }

            // Music 0 was stopped together with the other timers and channels, so it is restarted
            // only in states 3 and 4, and only if it had already been started once.
            if ((gameState == 4 || gameState == 3) && autoAdvance && debugMode) {
                playSound(0);
                return;
            }
            return;
        }

        // Allocate the memory reserve one block per frame while free memory allows
        if (reserveEnabled && reserveHeld && ballastIndex > 0 && gameState == 2) {
            ballastIndex--;
            if (levelData[ballastIndex] == null) {
                // With 30720 bytes or less free, the decrement is undone and the same index is
                // retried next tick after a collection. The tick returns either way, so state 2
                // does not run until all 20 blocks exist.
                if (Runtime.getRuntime().freeMemory() <= 30720L) {
                    ballastIndex++;
                    System.gc();

                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    levelData[ballastIndex] = new int[5120];
                }
            }

            try {
                // Sleeps only while filling the last four slots, when ballastIndex is 3 down to 0.
                if (ballastIndex / 4 == 0) {
                    Thread.sleep(50L);
                }
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        switch (gameState) {
            case 0:
                enterMenu();
                break;
            case 1:
                loadStep();
                break;
            case 2:
                reserveHeld = true;
                reserveReleased = false;
                runScriptStep();
                break;
            case 3:
                handleSelect();
                break;
            case 4:
                loaded = true;
                updateMenu();
                break;
            case 5:
                stopAllChannels();
                resetLevel();
                break;
            case 6:
                rebuildLayout();
                break;
            case 7:
                // Gameplay runs for 201 frames (200 down to 0) with timers paused from the first
                // frame and resumed when the count reaches 0. The count ends at -1, which is the
                // value tick's resume test and drawFrame's case 7 rely on.
                if (countdown >= 0) {
                    updateGameplay();
                    if (countdown == 200) {
                        pauseAllTimers();
                    }

                    countdown--;
                    if (countdown == 0) {
                        resumeAllTimers();
                    }
                    break;
                }

                // While slot flag 2 is set and triggerSwitch(2, 1) holds, the frame writes save
                // data instead of running gameplay.
                if (animFlags[2] == 1 && triggerSwitch(2, 1)) {
                    writeSaveData();
                    break;
                }

                updateGameplay();
                break;
            case 9:
                handleDialog();
                break;
            case 10:
                switch (menuScene) {
                    case 1:
                        handleKeys();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                updateGameMenu();
                break;
            case 12:
                updateActors();
                break;
            case 13:
                finishResults();
                break;
            case 14:
                updateLevelUpScreen();
                break;
            case 15:
                introStarted = true;
                handleRequest();
                break;
            case 16:
                updateHelpMenu();
                break;
            case 17:
                handleWait();
                break;
            case 18:
                handleInput();
                break;
            case 20:
                // Stays on this screen until a key in mask 16416 or 32768 is pressed.
                if ((dataPos & 16416) == 0 && (dataPos & 32768) == 0) {
                    break;
                }
                showNoSave();
                break;
            case 99:
                GloftGREY.instance.destroyApp(true);
                break;
            default:
                break;
        }

        // Sound channels advance only after a reserve release has finished. They do not advance
        // during the gameplay start countdown.
        if ((!reserveHeld || gameState == 2 || gameState != 7) && reserveReleased && (gameState != 7 || countdown < 0)) {
            updateSoundChannels();
        }

        stateFrames += Sprite2.frameStep;
    }

    private static void drawFrame() {
        // Matches tick: nothing is drawn while the memory reserve is being released.
        if (reserveHeld && gameState != 2) {
            return;
        }

        switch (gameState) {
            case 0:
                drawBlankScreen(screenGraphics);
                return;
            case 1:
                renderScene(screenGraphics);
                return;
            case 2:
                paintLoadingBar(screenGraphics);
                return;
            case 3:
                // The first draw of state 3 ends the start-up period. From then on, long
                // suspensions in states 2 and 109 go through the key-wait screen.
                startingUp = false;
                drawPanel(screenGraphics, 1);
                return;
            case 4:
                paintMenuScreen(screenGraphics, true);
                return;
            case 5:
            case 6:
                drawBuffer(screenGraphics);
                return;
            case 7:
                // During the start countdown the play field is rendered into spriteGraphics on
                // every fifth frame only, and the screen shows paintLoadingBar. Once the count is 0 or
                // below, play renders directly.
                if (countdown > 0) {
                    if (countdown % 5 == 0) {
                        renderPlay(spriteGraphics);
                    }

                    loaded = true;
                    paintLoadingBar(screenGraphics);
                    loaded = true;
                    return;
                }

                renderPlay(screenGraphics);
                return;
            case 9:
                renderMode(screenGraphics);
                return;
            case 10:
                switch (menuScene) {
                    case 1:
                        paintMenu(screenGraphics);
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                renderFrame(screenGraphics);
                return;
            case 12:
                paintActorSequence(screenGraphics);
                return;
            case 13:
                drawIntro(screenGraphics);
                return;
            case 14:
                drawWorld(screenGraphics);
                return;
            case 15:
                renderRequest(screenGraphics);
                return;
            case 16:
                drawMenu(screenGraphics);
                return;
            case 17:
                renderOverlay(screenGraphics);
                return;
            case 18:
                paintScreen(screenGraphics);
                return;
            case 19:
                drawDebugBrowser(screenGraphics);
                return;
            case 20:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
                drawSprite(screenGraphics, backgroundSprites, null, 1, 57, 0, 5, 0, 230, 320, 0, 1);
                paintIcon(screenGraphics, 1, 4);
                return;
            case 109:
                drawIntro();
                return;
            case 195:
                // Landscape orientation warning
                screenGraphics.setClip(0, 0, 320, 240);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                screenGraphics.setColor(16777215);
                drawSprite(screenGraphics, backgroundSprites, null, 0, 30, 0, 120, 120, 120, 120, 0, 17);
                break;
            default:
                break;
        }
    }

    private static void drawIntro() {
        try {
            // Falls back to a system-font prompt when the font sprites are not loaded yet.
            if (backgroundSprites != null) {
                clearScreen(screenGraphics);
                setDrawFlags(4);
                backgroundSprites[0].setPalette(0);
                drawPage(screenGraphics, backgroundSprites, null, 0, 8, 0, 120, 160, 1);
                return;
            }

            screenGraphics.drawString("PRESS ANY KEY TO CONTINUE", 120, 160, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stack is a 10-entry ring. The top index advances before the write, so
     * shortBuffer[stateStackTop] is always the most recent entry. The state goes in the low byte
     * and the argument in the high byte, for example state 7 with argument 1 is stored as 0x0107.
     * Both must fit in 0..255. An eleventh push silently overwrites the oldest entry.
     */
    private static void pushState() {
        stateStackTop = stateStackTop >= 9 ? 0 : stateStackTop + 1;
        shortBuffer[stateStackTop] = (short) (gameState | stateArg << 8);
    }

    /**
     * Reads the entry written by pushState and steps back one slot, wrapping from 0 to 9. The byte
     * cast followed by & 0xff keeps only bits 0-7 for the state and bits 8-15 for the argument, so
     * state 195 survives the round trip. Popping more entries than were pushed returns whatever
     * older entries are still in the ring.
     */
    private static void popState() {
        gameState = (byte) shortBuffer[stateStackTop] & 0xff;
        stateArg = (byte) (shortBuffer[stateStackTop] >>> 8) & 0xff;
        stateStackTop = stateStackTop > 0 ? stateStackTop - 1 : 9;
    }

    /**
     * Every state change, including an argument-only change through changeArg, pushes the previous
     * state. It also requests a full redraw and restarts stateFrames at 0, so blink phases and
     * per-state frame counts start fresh.
     */
    private static void setState(int state, int arg) {
        pushState();
        gameState = state;
        stateArg = arg;
        markRedraw();
        stateFrames = 0;
    }

    private static void goToState(int state) {
        setState(state, 0);
    }

    private static void changeArg(int arg) {
        setState(gameState, arg);
    }

    private static void markRedraw() {
        needsRedraw = true;
    }

    /**
     * Clears the full portrait screen of 240 × 320.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
    }

    private static void suspendGame() {
        adsPaused = true;
        pauseAllTimers();
        stopVibration();
        pauseAllChannels();
    }

    /**
     * Timers are resumed only through the final statement. States 0, 1, 2, 4, 7, 11 and 16 return
     * before it. State 9 also returns before it when it switches to scene 4.
     */
    private static void resumeGame() {
        adsPaused = false;
        suspendInput(0);
        markRedraw();
        switch (gameState) {
            case 0:
            case 1:
            case 16:
                return;
            case 2:
                return;
            case 4:
                if (stateArg == 0) {
                    playLevelMusic();
                }

                setScene(menuScene, menuStyle, false);
                return;
            case 7:
                renderWorld();
                setScene(3, 1, true);
                return;
            case 9:
                // In state 9, argument 3, or argument 2 outside scenes 201 and 203, goes to scene
                // 4. It also redraws the back buffer without restarting music.
                if (stateArg == 2 && cameraMinY != 203 && cameraMinY != 201 || stateArg == 3) {
                    setScene(4, 1, true);
                    drawScene(backBuffer);
                    return;
                }

                playLevelMusic();
                break;
            case 11:
                playLevelMusic();
                return;
            default:
                playLevelMusic();
                // gameState is never 11 in this branch, so timers are always resumed here.
                if (gameState != 11) {
                    break;
                }
                return;
        }

        resumeAllTimers();
    }

    private static void enterMenu() {
        initSoundMenu();
        setState(1, 1);
    }

    private static void drawBlankScreen(Graphics graphics) {
        clearScreen(graphics);
    }

    private static void initGame() {
        // The sprite, font and animation tables have fixed sizes. Indices used elsewhere, such as
        // sprites[9] and animations[0], must stay below 40, 4 and 54.
        sprites = new Sprite[40];
        backgroundSprites = new Sprite[4];
        spriteSets = new Sprite2[54];
        setViewSize(GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
        clearBuffer(0);
        initClipRects();
        loadSaveData();
        initFrameBuffer();
        initActorPool();
        initEffects();
        initSoundSlots(36);
        readAppProperties();
        // The timer table starts all zero, which reads as every handle taken; nothing else frees
        // it before the first level is unloaded.
        initTimers(0);
    }

    private static void loadStep() {
        switch (stateArg) {
            case 1:
                initGame();
                playScene(0, false);
                changeArg(2);
                return;
            case 2: {
                boolean done = false;

                // Script steps are run in a blocking loop until runScriptStep reports completion,
                // all within one tick.
                while (!done) {
                    done = runScriptStep();
                }

                spriteSets[0].setAnimation(0, 0);
                return;
            }
            case 3:
                // The orientation check runs at most once. The interrupted state and argument are
                // saved before switching to the landscape warning in state 195.
                if (!suspended) {
                    int width = Display.getDisplay(GloftGREY.instance).getCurrent().getWidth();
                    int height;
                    if ((height = Display.getDisplay(GloftGREY.instance).getCurrent().getHeight()) < width) {
                        savedState = gameState;
                        savedArg = stateArg;
                        setState(195, 0);
                        suspended = true;
                        return;
                    }
                }

                if (spriteSets[0].isAnimationFinished()) {
                    clearBuffer(0);
                    spriteSets[0].draw(backBuffer);
                    changeArg(4);
                    return;
                }

                spriteSets[0].update();
                return;
            case 4: {
                playScene(1, false);
                boolean done = false;

                while (!done) {
                    done = runScriptStep();
                }

                clearBuffer(0);
                drawSprite(backBuffer, backgroundSprites, null, 18, 0, 0, 15, 0, 210, 320, 0, 3);
                changeArg(5);
                return;
            }
            case 5: {
                playScene(2, false);
                boolean done = false;

                while (!done) {
                    done = runScriptStep();
                }

                playScene(3, true);
                break;
            }
            default:
                break;
        }
    }

    private static void renderScene(Graphics graphics) {
        if (needsRedraw) {
            if (stateArg == 3) {
                drawBuffer(graphics);
                resetClipRects();
            } else if (stateArg == 5) {
                drawBuffer(graphics);
            } else {
                clearScreen(graphics);
            }

            needsRedraw = false;
        }

        if (stateArg == 3) {
            applyClipRects(graphics);
            spriteSets[0].draw(graphics);
            addSpriteClip(spriteSets[0]);
        }
    }

    private static void drawSplash() {
        sprites[1].drawFrame(backBuffer, 0, 120, 160, 0);
        if (!debugMode) {
            debugMode = true;
            playSound(0);
        }
    }

    private static void handleSelect() {
        switch (stateArg) {
            case 0:
                clearBuffer(0);
                setScene(11, 0, true);
                return;
            case 1:
                if (dataPos != 0) {
                    advanceLevel();
                }
                break;
            default:
                break;
        }
    }

    private static void drawPanel(Graphics graphics, int textIndex) {
        // Base text line at y 260. In state 9 it moves to 280 for argument 2 and to 300 for
        // argument 1.
        int textY = 260;
        if (gameState == 9) {
            if (stateArg == 2) {
                textY += 20;
            } else if (stateArg == 1) {
                textY += 40;
            }
        }

        if (gameState != 3 || stateArg == 1) {
            // Blinking text: the background is restored on the "off" half of the cycle
            if (needsRedraw || stateFrames % 4 >= 2) {
                drawBuffer(graphics);
                if (gameState == 9 && stateArg == 2) {
                    graphics.setColor(0);
                    // The black box spans one line height plus lineSpacing above and below the
                    // text.
                    int boxHeight = getFontHeight(backgroundSprites[textIndex]) + (backgroundSprites[textIndex].lineSpacing << 1);
                    graphics.fillRect(0, textY - backgroundSprites[textIndex].lineSpacing, 240, boxHeight);
                }

                needsRedraw = false;
            }

            if (stateFrames % 4 < 2) {
                backgroundSprites[0].setPalette(0);
                drawPage(graphics, backgroundSprites, null, 0, 8, textIndex, 120, textY, 1);
            }
        }
    }

    private static void advanceLevel() {
        if (isSaveVersionOne()) {
            loadSaveData();
        }

        setScene(0, 0, true);
    }

    private static void enterLevel(int phase) {
        stopAllChannels();
        goToState(5);
        animEnd = phase;
        // Any phase other than 2 turns on autoPlay.
        if (phase != 2) {
            autoPlay = true;
        }
    }

    private static void resetLevel() {
        loadLevel(currentLevel);
        updateCamera();
        resetSlide();
    }

    private static void renderHud() {
        resetDirty();
        resumeChannels();
        // Camera coordinates carry 14 fractional bits, so cameraX 16384 is tile coordinate 1.
        drawScrolledTiles(mapGrid, sprites[5], cameraX >> 14, cameraY >> 14);
        resumeAllTimers();
    }

    private static void handleInput() {
        int keyCode = 0;
        // The masks are tested in order, so when several keys are held, the first match decides
        // the code. Masks 16416 and 32768 both map to 25.
        if ((dataPos & 1028) != 0) {
            keyCode = 21;
        } else if ((dataPos & 2304) != 0) {
            keyCode = 32;
        } else if ((dataPos & 4112) != 0) {
            keyCode = 23;
        } else if ((dataPos & 8256) != 0) {
            keyCode = 24;
        } else if ((dataPos & 65536) != 0) {
            keyCode = 26;
        } else if ((dataPos & 16416) != 0) {
            keyCode = 25;
        } else if ((dataPos & 524288) != 0) {
            keyCode = 11;
        } else if ((dataPos & 32768) != 0) {
            keyCode = 25;
        }

        boolean handled;
        if (handled = updatePromoScreen(keyCode)) {
            playScene(4, true);
        }
    }

    private static void updateGameplay() {
        refreshDirty();
        updateLevelUnits();
        switch (stateArg) {
            case 0:
                updateDoors(drawList, 0);
                Actor.updateActor(player);
                updateDoors(drawList, 1);
                break;
            case 1:
                if (updateScriptWait()) {
                    restoreSelectedDirection();
                    stopObjectUse();
                }
                break;
            case 2:
                updateActionMenu();
                break;
            case 3:
                updateAction();
                break;
            default:
                break;
        }

        updatePlayer();
        updateCamera();
        collectVisible();
        if (stateArg == 0) {
            selectFacingActor();
        }

        updateMarkers();
        updateSelectionCursor();
        updateScreen();
        updateSlots();
        updateBonus();
        updateTicker();
        updateDoorSeq();
        updateDialog();
        // The state is re-checked after hints and triggers, so input is processed only if the game
        // is still in state 7.
        if (gameState == 7) {
            updateHints();
            updateTriggers();
            if (gameState == 7) {
                handleKeyPress(dataPos);
                if ((dataPos & 32768) != 0) {
                    renderWorld();
                    pauseAllTimers();
                    setScene(3, 1, true);
                } else if ((dataPos & 65536) != 0 && (stateArg == 0 && isMenuActive() || stateArg == 1 && hintTimer == 3)) {
                    switch (stateArg) {
                        case 0:
                            setState(11, 0);
                            flickerOn = false;
                            break;
                        case 1:
                            leaveRequested = true;
                            stopAllChannels();
                            setState(11, 1);
                            flickerOn = true;
                            break;
                        default:
                            break;
                    }

                    moveStep(0);
                    openMenu();
                    pauseAllTimers();
                    initMenuTimers();
                }
            }
        }

        // The tile cache is refreshed only if this frame did not leave state 7.
        if (gameState == 7) {
            drawScrolledTiles(mapGrid, sprites[5], cameraX >> 14, cameraY >> 14);
        }
    }

    private static void renderPlay(Graphics graphics) {
        int bottom = 0;
        int opcode;
        // While a script opcode of 151 or 160 is current in argument 1, the bottom of the view is
        // reserved for the panel. That height is dialogTextHeight + 12 + 1 + the scaled frame height + 20.
        // The reserve is never smaller than letterboxHeight.
        if (stateArg == 1 && ((opcode = animHeads[codePos + 0] & 0xff) == 151 || opcode == 160)) {
            bottom = dialogTextHeight + 12 + (1 + absValue(getFModuleY(sprites[4], 2, 0))) + 20;
        }

        if (letterboxHeight > bottom) {
            bottom = letterboxHeight;
        }

        // A negative letterboxHeight is clamped so the clip starts at y = 0. For example, with letterboxHeight -30
        // the clip covers y 0 to 320 - bottom.
        int topInset = 0;
        if (letterboxHeight < 0) {
            topInset = 0 - letterboxHeight;
        }

        graphics.setClip(0, letterboxHeight + topInset, 240, 320 - letterboxHeight - bottom - topInset);
        drawTiledBackground(graphics, cameraX >> 14, cameraY >> 14, 0, 0);
        paintAll(graphics);
        paintIcon(graphics, 2, 4);
        if (stateArg == 0 && isMenuActive() || stateArg == 1 && hintTimer == 3) {
            paintIcon(graphics, 2, 8);
        }
    }

    private static void unloadGame() {
        clearHeader();
        doorState = -1;
        unloadLevel(false);
        clearShortTables();
        freeTileTable();
        initTimers(0);
        unloadSections();
        playScene(4, true);
    }

    private static void loadMission(int mode) {
        stopAllChannels();
        cameraDelay = 15;
        delayCounter = mode;
        loadResource("/m9");
        // Each table is loaded only while its field is null, so later missions reuse what is
        // already in memory.
        cameraBase = findChapter(currentLevel);
        if (animTable == null) {
            loadTileTable();
        }

        if (animBlocks == null) {
            freeNodesAndSections();
        }

        if (delayCounter == 1) {
            if (routeBytes == null) {
                loadHeader();
            }

            currentMission = getHeaderValue(cellCount, 0);
            // Converted to the same 14-bit fixed point as the camera. A header value of 3 becomes
            // 49152.
            savedCameraLimit = getHeaderValue(cellCount, 1) << 14;
            doorState = 6;
            cameraLimit = savedCameraLimit;
        }

        if (routeData == null) {
            byte[] entry;
            // Entry 7 holds 10-byte records. Every record is flagged 1 so that all of them are
            // parsed.
            byte[] flags = new byte[(entry = readResourceEntry(7)).length / 10];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = 1;
            }

            parseShortTables(entry, flags);
        }

        playScene(11, true);
        clearBuffer(0);
        drawPage(backBuffer, backgroundSprites, null, 0, 0, 1, 0, 320, 32);
        fadeEnabled = false;
    }

    private static void cleanupLevel() {
        if (cameraMinY != 200) {
            playSoundChannel(33, -1);
        }

        resetCursor();
        resumeGameTimers();
        markRedraw();
    }

    private static void handleDialog() {
        switch (stateArg) {
            case 0:
                reloadLevel();
                return;
            case 1:
                if (dataPos != 0) {
                    clearBuffer(0);
                    changeArg(2);
                    return;
                }
                break;
            case 2:
                // Sets busy only for target mode 2.
                if (gameState == 9 && stateArg == 2 && currentMission == 2) {
                    busy = true;
                }

                updateLanePlay();
                return;
            case 3:
                updateStageTransition();
                break;
            default:
                break;
        }
    }

    private static void renderMode(Graphics graphics) {
        switch (stateArg) {
            case 0:
                return;
            case 1:
                drawPanel(graphics, 1);
                return;
            case 2:
                drawScene(graphics);
                return;
            case 3:
                drawClipped(graphics);
                break;
            default:
                break;
        }
    }

    private static void handleRequest() {
        Actor storyActor = getSlotActor(28);
        // The skip key is checked before the argument switch, so it applies in every argument,
        // including the first tick.
        if ((dataPos & 16416) != 0) {
            storyActor.skip();
            changeArg(2);
            contentOffsetY = 2;
        }

        switch (stateArg) {
            case 0: {
                stopAllChannels();
                clearBuffer(0);
                reserveSlot(28);
                Actor actor;
                Actor.setupFrame(actor = getSlotActor(28), 0, 0, 2, 0);
                Actor.setPosition(actor, 0, 100, 14);
                ended = false;
                storyTimer = allocTimer();
                contentOffsetY = 0;
                changeArg(1);
                return;
            }
            case 1:
                storyActor.update();
                // The story animation plays alone for 2500 ms of timer time before the text starts
                // scrolling.
                if (checkTimerElapsed(storyTimer, 2500)) {
                    contentOffsetY = 1;
                    changeArg(2);
                    freeTimer(storyTimer);
                    storyTimer = -1;
                    return;
                }
                break;
            case 2:
                // The level starts only when the animation has finished and the scrolling text has
                // reached its end.
                if (storyActor.update() && ended) {
                    renderRequest(backBuffer);
                    releaseSlot(28);
                    currentLevel = 0;
                    colOffset = 0;
                    enterLevel(0);
                }
                break;
            default:
                break;
        }
    }

    private static void renderRequest(Graphics graphics) {
        if (needsRedraw) {
            drawBuffer(graphics);
        }

        Actor actor;
        if ((actor = getSlotActor(28)) != null) {
            actor.paint(graphics);
        }

        if (stateArg == 2) {
            int bottomHeight = 0;
            if (sprites[9] != null) {
                int[] bounds;
                // Frame bounds are used as [left, top, right, bottom], so index 3 minus index 1 is
                // the frame height.
                bottomHeight = (bounds = getFrameBounds(sprites[9], 0))[3] - bounds[1];
            }

            int[] bounds;
            int top = (bounds = getFrameBounds(sprites[2], 0))[3] - bounds[1] + 0;
            setDrawFlags(4);
            backgroundSprites[1].setPalette(0);
            int result = drawSprite(graphics, backgroundSprites, null, 18, 1, 1, 15, top, 210, 320 - (top + bottomHeight), 0, 3, 2, contentOffsetY);
            setDrawFlags(0);
            contentOffsetY = 0;
            // Bit 2 of the scroll result means the last page is shown. contentOffsetY is reset so
            // that each command is applied only once.
            ended = (result & 2) != 0;
        }
    }

    private static void resetToTitle() {
        setState(17, 0);
        initStatBar();
        clearBuffer(0);
    }

    private static void handleWait() {
        switch (stateArg) {
            case 0:
                if (updateScroll(false)) {
                    changeArg(1);
                    switchSlot = 0;
                    return;
                }
                break;
            case 1:
                // Skips slots for which triggerSwitchDefault returns false. The scan stops early if the
                // check changes gameState away from 17.
                while (switchSlot < animFlags.length && gameState == 17 && !triggerSwitchDefault(switchSlot)) {
                    switchSlot++;
                }

                // After every slot has been scanned, a recorded save failure leads to state 20.
                // Otherwise scene 4 starts.
                if (switchSlot >= animFlags.length) {
                    if (firstRun) {
                        goToState(20);
                        return;
                    }

                    playScene(4, true);
                    markRedraw();
                }
                break;
            default:
                break;
        }
    }

    private static void renderOverlay(Graphics graphics) {
        if (needsRedraw) {
            drawBuffer(graphics);
            switch (stateArg) {
                case 0:
                    drawCreditsText(graphics);
                    break;
                default:
                    break;
            }

            needsRedraw = false;
        }
    }

    private static void restartGame() {
        renderWorld();
        pauseAllChannels();
        pauseAllTimers();
        setScene(21, 1, true);
        // The request flag is cleared only after timers and channels are paused and scene 21 is
        // set.
        paused = false;
    }

    private static void startUp() {
        // animFlags[2] goes from 0 to 1 on the first run and is 2 after that.
        int launchState = (animFlags[2] == (byte)0) ? 1 : 2;
        animFlags[2] = (byte) launchState;
        player.attributes[13] = 1;

        writeSaveData();
        saveState(false, 0);

        try {
            String igeUrl = GloftGREY.midlet.getAppProperty("URL-IGE");
            if (igeUrl != null)
                statusText = igeUrl;
        } catch (Exception e) {

        }


        // igeLeaveOnClick is false only when IGE-Stay-On-Click was "1". In that case the game starts here.
        if (!igeLeaveOnClick) {
            startGame();
            setState(7, 1);
        }
    }

       private static void startGame(){
    paused = true;

    resumeChannels();

    renderHud();
    popState();

       }

       private static void readAppProperties() {
    igeLinkSet = false;
    try {
        String igeUrl = GloftGREY.midlet.getAppProperty("URL-IGE");
        String stayOnClick = GloftGREY.midlet.getAppProperty("IGE-Stay-On-Click");

        if (igeUrl != null) {
            // URL-IGE counts as set unless it is empty, "0" or "NO" in any case. On any exception
            // igeLinkSet stays false.
            if (igeUrl.length() == 0 || igeUrl.compareTo("0") == 0  || igeUrl.toUpperCase().compareTo("NO") == 0) {
                //do nothing
            } else {
                igeLinkSet = true;
            }
        }

        if (stayOnClick != null) {
            // Only an exact "1" for IGE-Stay-On-Click clears igeLeaveOnClick.
            if (stayOnClick.length() == 0 || stayOnClick.compareTo("1") != 0) {
                //do nothing
            } else {
                igeLeaveOnClick = false;
            }
        }
    } catch (Exception e) {return;}
       }

       private static void trackKeyCombo(int keyCode) {
    if (!cheatsEnabled )  {
        // cheatProgress counts how many entries of flagMasks have matched so far. Any key that
        // misses resets it to 0, even if that key matches the first entry.
        if ((keyCode & flagMasks[cheatProgress]) != 0) {
            cheatProgress++;
            if (cheatProgress >= flagMasks.length) {
                // When the whole sequence has matched, cheatsEnabled stays true, so trackKeyCombo stops
                // reacting and handleKeyPress starts.
                cheatsEnabled = true;
                animFlags[0] = 2;
                animFlags[1] = 2;
                animFlags[3] = 2;

                writeSaveData();

                initLayout();

                markRedraw();

                playSound(21);
            }
        } else {
            cheatProgress = 0;
        }
    }
       }

       private static void handleKeyPress(int keyCode) {
           int sectionIndex;
           int sectionBase;

    if (cheatsEnabled) {
        if ((keyCode & 128) != 0) {
            player.attributes[9] = 500;
        } else if ((keyCode & 512) != 0) {
            sectionIndex = findSectionIndex(player);
            sectionBase = getSectionStart(sectionIndex);

            player.attributes[4] = sectionBase;
        }
    }
}

       private static void drawDebugBrowser(Graphics g) {
    if ((dataPos & 0x4020) != 0) {
        autoRepeat = !autoRepeat;
    }

    if ((dataPos & 0x404) != 0) {
        tickCount = 0;
        scrollY++;
        if (scrollY >= frameOffsets.length)
            scrollY = 0;
        needsRedraw = true;
    } else if ((dataPos & 0x900) != 0) {
        tickCount = 0;
        scrollY--;
        if (scrollY < 0)
            scrollY = frameOffsets.length - 1;
        needsRedraw = true;
    } else if (((dataPos|(autoRepeat?inputMask:0)) & 0x2040) != 0) {
        tickCount++;
        // Every row of frameOffsets must be allocated before the browser steps through text,
        // because the rows start out null.
        if (tickCount >= frameOffsets[scrollY].length) {
            tickCount = 0;
            scrollY++;
            if (scrollY >= frameOffsets.length)
                scrollY = 0;
        }
        needsRedraw = true;
    } else if (((dataPos|(autoRepeat?inputMask:0)) & 0x1010) != 0) {
        tickCount--;
        if (tickCount < 0) {
            scrollY--;

            if (scrollY < 0)
                scrollY = frameOffsets.length - 1;
            tickCount = frameOffsets[scrollY].length - 1;
        }
        needsRedraw = true;
    }
    if (needsRedraw) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);

        g.setColor(0xffffff);
        g.drawString("pack = " + scrollY + ", text = " + tickCount + "(ods index = " + (tickCount + 2) + ")", 0, 0, 0);
        drawSprite(g, backgroundSprites, null, scrollY, tickCount, 0, 0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT, 0, 3);

        needsRedraw = false;
    }
       }

       // buffer mgmt
       private static void createBuffers(int w, int h) {
    bufferImage = Image.createImage(w, h);
    backBuffer = bufferImage.getGraphics();

    scratchImage = Image.createImage(1, 1);
    spriteGraphics = scratchImage.getGraphics();
       }

       private static void clearBuffer(int color) {
    backBuffer.setColor(color);
    backBuffer.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
       }

       private static void drawBuffer(Graphics g) {
    g.drawImage(bufferImage, 0, 0, 0);
       }

       private static void drawBufferAt(Graphics g, int x, int y) {
    g.drawImage(bufferImage, x, y, 0);
       }

       private static void releaseBuffers() {
    bufferImage = null;
    backBuffer = null;
       }

       private static void setBufferClip()  {
    backBuffer.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
       }

       private static void initClipRects() {
    clipRects = new long[20];
    clipCount = 0;
       }

       private static void resetClipRects() {
    clipCount = 0;
       }

       private static void addClipRect(int x, int y, int w, int h) {
           boolean inCanvas = false;

    inCanvas = rectsOverlap(x, y, w, h,
        0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);

    // Only 20 rectangles fit in clipRects. Later ones are dropped without notice until
    // resetClipRects or applyClipRects sets clipCount back to 0.
    if (clipCount < 20 && inCanvas) {
        //adjust coords to be inside canvas bounds
        if (x < 0) {
            w = w - (0 - x);
            x = 0;
        }

        if (x + w > GAME_FRAME_WIDTH)
            w = w - (x + w - GAME_FRAME_WIDTH);

        if (y < 0) {
            h = h - (0 - y);
            y = 0;
        }

        if (y + h > GAME_FRAME_HEIGHT)
            h = h - (y + h - GAME_FRAME_HEIGHT);

        //only store positive dimensions
        if (w > 0 && h > 0) {
            // Each rectangle is packed into one long as four 16-bit fields: x in bits 0-15, y in
            // 16-31, w in 32-47, h in 48-63. For example x=10, y=20, w=30, h=40 gives
            // 0x0028001E0014000A.
            clipRects[clipCount] = x & 0xFFFF;
            clipRects[clipCount] |= ((long)(y & 0xFFFF)) << 16;
            clipRects[clipCount] |= (((long)w) & 0xFFFF) << 32;
            clipRects[clipCount] |= (((long)h) & 0xFFFF) << 48;
            clipCount++;
        }
    }
       }

       private static void addSpriteClip(Sprite2 sprite) {
           int bounds[] = sprite.getBounds();

    addClipRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
       }

       private static void applyClipRects(Graphics g) {
           int i;

    if (clipCount > 0) {
        for (i = 0; i < clipCount; i++) {
            // The (short) casts keep only the low 16 bits of x and y. This works because
            // addClipRect never stores negative values.
            g.setClip((short)clipRects[i], (short)(clipRects[i] >>> 16), (short)(clipRects[i] >>> 32  & 0xFFFF), (short)(clipRects[i] >>> 48 & 0xFFFF));
            // The whole back buffer is drawn once for each rectangle, and the clip limits what
            // reaches the screen.
            drawBuffer(g);
        }
        clipCount = 0;
        // The full-canvas clip is restored so later drawing is not confined to the last rectangle.
        g.setClip(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
    }
       }

       private static void clearSceneCache() {
           int i;

    // mapWidth is the number of filled effects slots, at most 40.
    for (i = 0; i < mapWidth; i++) {
        effects[i] = null;
    }

    mapWidth = 0;
       }

       private static Sprite getCachedScene(int index) {
    return effects[index];
       }

       private static void releaseLayers(Actor layers[]) {
           int i;

    if (layers != null) {
        for (i = 0; i < layers.length; i++) {
            addLayer(layers[i]);
        }
    }
       }

       private static void releaseAllLayers() { //add layers to the layer list
           int i, j;

    // The order sets the slot indices that findLayerIndex returns: grid layers first, then dynamic
    // layers, then flagged actors, then the player. Null entries are skipped.
    for (i = 0; i < spriteGrid.length; i++) {
        releaseLayers(spriteGrid[i]);
    }

    for (i = 0; i < dynamicLayers.length; i++) {
        releaseLayers(dynamicLayers[i]);
    }

    for (i = 0; i < roomActors.length; i++) {
        for (j = 0; j < roomActors[i].length; j++) {
            if (roomActors[i][j].attributes[6] == 1)
                addLayer(roomActors[i][j]);
        }
    }

    addLayer(player);
       }

       private static void addLayer(Actor layer) {
    // The list holds at most 200 layers. Any extra layer is dropped with a warning.
    if (layer != null && currentPage < actors.length)
        actors[currentPage++] = layer;
    else if (currentPage >= actors.length) {
        System.out.println("WARNING: m_objLayerList too small, increase GameCinematicsDefs.k_MAX_OBJ_LAYER_LIST_ITEMS constant");
    }
       }

       private static int findLayerIndex(int layerId) {
           int i;

    for (i = 0; i < currentPage; i++) {
        if (actors[i] != null && actors[i].id == layerId)
            return i;
    }

    new StringBuffer().append("WARNING: ObjLayerId ").append(layerId).append(" isn't in m_objLayerList").toString();

    return -1;
       }

       private static void clearLayerList() {
           int i;

    for (i = 0; i < currentPage; i++) {
        actors[i] = null;
    }

    currentPage = 0;
       }



       private static void resetAll() {
    // Layer slots are cleared first because lanes refer to layers by slot index.
    clearLayerList();
    clearSceneCache();

    tileData = null;
    shortTable = null;
    actorAlive = null;
    actorY = null;
    actorState = null;
    actorDirs = null;
    actorHp = null;
    actorTimers = null;
    actorSpeeds = null;
    actorFrames = null;
    actorRanges = null;
    cellFlags = null;
    cellCounts = null;
       }

       private static void loadScript(byte data[]) {
    int i, j, k;
    // Offsets are held in shorts, so every lane must start within the first 32767 bytes of the
    // script.
    short pos;

    if (data != null) {
        tileData = data;
    } else {
        return;
    }

    pos = 0;

    // Script layout: a unit count byte, then for each unit a 2-byte id and a lane count byte. Each
    // lane has a type byte, a flag byte, a 2-byte tag if the type is 2 or 3, a 2-byte line count,
    // and then its lines.
    unitCount = tileData[pos++];

    cellFlags = new short[unitCount];
    cellCounts = new byte[unitCount];
    laneCount = 0;

    for (i = 0; i < unitCount; i++) {
        cellFlags[i] = readShort(tileData, pos);
        pos += 2;

        cellCounts[i] = tileData[pos++];

        // size is the total lane count over all units. All the per-lane arrays below are indexed
        // by lane.
        laneCount += cellCounts[i];
    }

    shortTable = new short[laneCount];
    actorAlive = new boolean[laneCount];
    actorY = new short[laneCount];
    actorState = new int[laneCount];
    actorDirs = new byte[laneCount];
    actorHp = new int[laneCount];
    actorTimers = new int[laneCount];
    actorSpeeds = new int[laneCount];
    actorFrames = new int[laneCount];
    actorRanges = new int[laneCount];

    int type;

    for (i = 0; i < laneCount; i++) {
        shortTable[i] = pos;
        actorDirs[i] = tileData[pos++];
        actorHp[i] = tileData[pos++];

        if (actorDirs[i] == 2 || actorDirs[i] == 3) {
            pos += 2;
        }

        short lineCount = readShort(tileData, pos);
        pos += 2;

        for (j = 0; j < lineCount; j++) {
            // Each line has a 2-byte time, a value count byte, and then commands. Each command is
            // a type byte followed by a payload whose size depends on the type.
            pos += 2; //timing value

            short valCount = tileData[pos++];

            for (k = 0; k < valCount; k++) {
                type = tileData[pos++];

                // These payload sizes must match the ones updateLayer consumes, or lanes fall out
                // of step. A type missing here is treated as having no payload.
                switch (type) {
                    case 41:
                        pos += 4;
                        break;
                    case 24:
                        pos += 4;
                        break;
                    case 31:
                    case 34:
                    case 21:
                    case 11:
                    case 12:
                        pos += 4;
                        break;
                    case 23:
                        pos += 4;
                        break;
                    case 43:
                        pos += 4;
                        break;
                    case 44:
                        pos += 4;
                        break;
                    case 22:
                    case 42:
                        pos += 1;
                        break;
                    case 13:
                        pos += 5;
                        break;
                    case 35:
                        pos += 6;
                        break;
                    case 36:
                        pos += 8;
                        break;
                    case 37:
                    {
                        // The reference is rewritten in place inside data, so animFrames must be
                        // set first. Loading the same array twice would remap the value again.
                        short ref = readShort(tileData, pos);
                        ref = (short) findMappedIndex(animFrames, ref);
                        writeShort(tileData, pos, ref);
                        pos += 2;
                        break;
                    }
                    case 38:
                        pos += 4;
                        break;
                    case 39:
                        pos += 6;
                        break;
                    case 32:
                        pos += 2;
                        break;
                }
            }
        }

        // actorY holds the lane's length in bytes. shortTable + actorY marks where the lane ends.
        actorY[i] = (short)(pos - shortTable[i]);
    }
       }

       private static void setLayerState(int laneId, boolean broadcast) {
           int tag;

    if ((laneId < laneCount) && (laneId > -1)) {
        resetLayer(laneId);

        actorAlive[laneId] = true;
        // Whatever the lane type, commandStart ends up at the first line. The optional tag and the
        // line count are skipped.
        int commandStart = shortTable[laneId] + 2; //skip type and flag bytes
        switch (actorDirs[laneId]) {
            case 2:
                tag = readShort(tileData, commandStart);
                commandStart += 2;

                // A type 2 lane drives an existing layer findMappedIndex by id. If the id is not findMappedIndex, the
                // lane's slot stays -1 and updateLayer ignores it.
                actorTimers[laneId] = findLayerIndex(tag);
                if (actorTimers[laneId] > -1)
                    setActorFrame(actors[actorTimers[laneId]], laneId);
                break;
            case 3:
                tag = readShort(tileData, commandStart);
                commandStart += 2;

                // A type 3 lane makes a new layer from a cached scene and records the slot it is
                // about to fill.
                actorTimers[laneId] = currentPage;
                addLayer(new Actor(new Sprite2(getCachedScene(tag), 0, 0, null), -1, -1, null));
                break;
        }

        commandStart += 2; //line count

        actorSpeeds[laneId] = commandStart;

        // Bit value 2 of the lane flags makes the lane start again once its last line has run.
        actorHp[laneId] = (broadcast)? actorHp[laneId] | 2 : actorHp[laneId] & ~2;
    }
       }

       private static void resetLayer(int laneId) {
    if ((laneId < laneCount) & (laneId > -1)) {
        actorAlive[laneId] = false;

        actorFrames[laneId] = 0;
        actorRanges[laneId] = 0;

        // An actorSpeeds of -1 means the lane is not running.
        actorSpeeds[laneId] = -1;
        actorState[laneId] = 0;
    }
       }


       private static void resetAllLayers() {
    for (int i = 0; i < laneCount; i++) {
        resetLayer(i);
    }
       }

       private static void updateLayer(int laneId, int logicFlag) {
           int dt, laneTime, commandCount, clock, commandStart, lineTime;

    clock = (int)frameTime;

    if (laneId < laneCount && laneId > -1 && actorSpeeds[laneId] > -1 && actorTimers[laneId] > -1) {
        laneTime = actorState[laneId] + clock;
        dt = actorState[laneId];

        boolean done = false;
        do {
            commandStart = actorSpeeds[laneId];
            // Stored times are scaled by 90. A stored 10 becomes 900, compared against the lane
            // time plus the current frame count.
            lineTime = readShort(tileData, commandStart) * 90;
            commandStart += 2;

            // A line runs once the lane time reaches its scaled time. Several overdue lines can
            // run in a single call.
            if (laneTime >= lineTime) {
                dt = actorState[laneId];
                actorState[laneId] = lineTime;

                commandCount = tileData[commandStart++] & 0xFF;

                for (int k = 0; k < commandCount; k++) {
                    switch (tileData[commandStart++] & 0xFF) {
                        case 41:
                        {
                            short posX = readShort(tileData, commandStart);
                            commandStart += 2;

                            short posY = readShort(tileData, commandStart);
                            commandStart += 2;

                            // Coordinates from commands 41 and 21 are shifted into 14-bit fixed
                            // point. For example, 3 becomes 49152.
                            Sprite2 laneSprite = actors[actorTimers[laneId]].sprite;
                            setObjectPosition(laneSprite, posX, posY);
                        }
                        break;
                        case 24:
                        	commandStart += 4;
                        	break;
                        case 34:
						case 31:
						case 11:
						case 12:
                            commandStart += 2;
                            commandStart += 2;
                            break;
                        case 23:
                            // Command 23 skips its payload and then sets the replay bit, the same
                            // as command 50.
                            commandStart += 4;
                            // fall through
                        case 50:
                            actorHp[laneId] = actorHp[laneId] | 2;
                            break;
                        case 21:
                        {
                            int posX = readShort(tileData, commandStart) << 14;
                            commandStart += 2;

                            int posY = readShort(tileData, commandStart) << 14;
                            commandStart += 2;
                            int w = actors[actorTimers[laneId]].sprite.getWidth();
                            int h = actors[actorTimers[laneId]].sprite.getHeight();

                            moveActor(actors[actorTimers[laneId]], posX, posY);
                            // When tryMove reports done, the loop stops after this line's
                            // commands.
                            done = tryMove(actors[actorTimers[laneId]], laneId, w, h, dt, logicFlag);
                        }
                        break;
						case 35:
						{
							commandStart += 2;
                            commandStart += 2;
                            int val1 = 0;
                            commandStart += 2;
						}
                        	break;

						case 36:
						{
                        	commandStart += 2;
                            commandStart += 2;
                            int val1 = 0;
                            commandStart += 2;
                            commandStart += 2;
						}
                        	break;

                        case 22:
                        {
                            int frame = tileData[commandStart++] & 0xFF;
                            actors[actorTimers[laneId]].sprite.setFrame(frame);
                        }
                        break;
                        case 13:
                            commandStart += 1;
                            commandStart += 2;
                            commandStart += 2;
                            break;
                        case 42:
                        {
                        	int frame = tileData[commandStart++] & 0xFF;
                            actors[actorTimers[laneId]].sprite.setFrame(frame);
                        }
                        break;
						case 32:
							commandStart += 2;
							break;

						case 37:
						{
							short scriptIndex = readShort(tileData, commandStart);
                            commandStart += 2;
                            runLaneScript(scriptIndex);
                        }

						break;

						case 44:
							commandStart += 4;
                        	break;

						case 43:
							commandStart += 4;

							break;


						case 38:
							commandStart += 2;
                            commandStart += 2;
							break;

						case 39:
							commandStart += 2;
                            commandStart += 2;
                            commandStart += 2;
							break;
                    }
                }

                // A continue inside a do-while goes to the loop condition, not back to the top. So
                // every continue here still depends on done, actorSpeeds and laneTime.
                if (done)
                    continue;

                if (commandStart < shortTable[laneId] + actorY[laneId]) {
                    actorSpeeds[laneId] = commandStart;

                    int intpTimeA = actorState[laneId];
                    int intpTimeB = readShort(tileData, commandStart) * 90;
                    // This skips the next line's 2-byte time and its value count byte. Only that
                    // line's first command is examined.
                    commandStart += 3;

                    int actionType = tileData[commandStart++] & 0xFF;

                    //only a following move command is interpolated
                    switch (actorDirs[laneId]) {
                        case 2:
                            if (actionType != 21)
                                continue;
                            break;
                        case 3:
                            if (actionType != 41)
                                continue;
                            break;
                        default:
                            continue;
                    }

                    int moveX = readShort(tileData, commandStart) << 14;
                    commandStart += 2;

                    int moveY = readShort(tileData, commandStart) << 14;

                    Sprite2 laneSprite = actors[actorTimers[laneId]].sprite;

                    //interpolate A(x) and B(x) to get trajectory speed
                    actorFrames[laneId] = (moveX - laneSprite.fixedX) / (intpTimeB - intpTimeA + 1);
                    actorRanges[laneId] = (moveY - laneSprite.fixedY) / (intpTimeB - intpTimeA + 1);
                    continue;
                }

                // laneTime is cleared when the lane has run out of lines, so the loop condition ends
                // this call.
                laneTime = 0;

                if ((actorHp[laneId] & 2) != 0) {
                    // setLayerState clears the lane time, so a looping lane starts again from its
                    // first line on the next call.
                    setLayerState(laneId, true); //this replays
                    continue;
                }

                actorSpeeds[laneId] = -1; //execution over
            } else {
                // Only lanes with flag bit value 1 move between lines. Without it, a lane only
                // changes when a line becomes due, so the call ends here.
                if ((actorHp[laneId] & 1) == 0)
                    break;

                // Type 0 lanes only advance their time. Types 2 and 3 move their layer by velocity
                // times the elapsed time.
                switch (actorDirs[laneId]) {
                    case 0:
                        actorState[laneId] = laneTime;
                        break;
                    case 2:
                    case 3:
                    {
                        Sprite2 laneSprite = actors[actorTimers[laneId]].sprite;
                        int w = laneSprite.getWidth();
                        int h = laneSprite.getHeight();

                        int ticks = laneTime - actorState[laneId];
                        int x = laneSprite.fixedX + actorFrames[laneId] * ticks;
                        int y = laneSprite.fixedY + actorRanges[laneId] * ticks;

                        moveActor(actors[actorTimers[laneId]], x, y);
                        actorState[laneId] = laneTime;

                        done = tryMove(actors[actorTimers[laneId]], laneId, w, h, dt, logicFlag);
                        break;
                    }
                }
            }
        } while (!done && actorSpeeds[laneId] >= 0 && laneTime > actorState[laneId]);
    }
       }

       private static int findTrackIndex(int trackId) {
           int i;

   for (i = 0; i < unitCount; i++) {
       if (cellFlags[i] == trackId)
           return i;
   }

       return -1;
       }

       private static int getTrackOffset(int trackIndex) {
           int i, t;

    t = trackIndex;

    if (t < unitCount && t > -1) {
        trackIndex = 0;
        // The offset is the sum of the lane counts of the earlier units. For example, counts
        // {3,2,4} give unit 2 an offset of 5.
        for (i = 0; i < t; i++) {
            trackIndex += cellCounts[i];
        }
    } else
        return -1;

    return trackIndex;
       }

       private static boolean activateTrack(int trackIndex) {
           int offset, k;

    if (trackIndex != -1) {
        offset = getTrackOffset(trackIndex);
        if (offset != -1) {
            for (k = 0; k < cellCounts[trackIndex]; k++) {
                // The lane's current replay bit is passed back in, so restarting does not change
                // looping. Each lane then advances one step straight away.
                setLayerState(offset + k, (actorHp[offset + k] & 2) != 0);
                updateLayer(offset + k, trackIndex);
            }
            return true;
        }
    }

    return false;
       }

       private static void deactivateTrack(int trackIndex) {
           int offset, k;

    if (trackIndex != -1) {
        offset = getTrackOffset(trackIndex);
        if (offset != -1) {
            for (k = 0; k < cellCounts[trackIndex]; k++) {
                resetLayer(offset + k);
            }
        }
    }
       }

       private static void markLayerDone(int laneId) {
           Actor actor = null;

    if (laneId > -1) {
        // Bit value 4 marks the lane as done.
        actorHp[laneId] |= 4;

        if (actorTimers[laneId] != -1) {
            actor = actors[actorTimers[laneId]];
            if (actor.type == 1 || actor.type == 3) {
                // For object types 1 and 3, the sprite flag is stored in the upper 16 bits of the
                // lane flags.
                actorHp[laneId] = insertMasked(actorHp[laneId], 0xFFFF0000, actor.sprite.currentFrame);

                actor.sprite.setFrame(1);
            }
        }
    }
       }

	




/**
 * Index -1, or a group with no track offset, is ignored. Otherwise every slot of the group is
 * marked.
 */
private static void markRowDirty(int index)
{
  if(index == -1) return;
  int start = getTrackOffset(index);
  if(start == -1) return;
  int n = 0;
  do
  {
    if(n >= cellCounts[index])
      break;
    int slot = start + n;
    markLayerDone(slot);
    n++;
  } while(true);
}  // end of markRowDirty()

private static void clearRowDirty(int index)
{
  if(index <= -1) return;
  if((actorHp[index] & 4) != 0)
  {
    // -5 clears only the 4 bit.
    actorHp[index] &= -5;
    if(actorTimers[index] != -1)
    {
      Actor actor = actors[actorTimers[index]];
      if(actor.type == 1 || actor.type == 3)
        actor.sprite.setFrame(extractMasked(actorHp[index], -65536));
    }
  }
}  // end of clearRowDirty()

private static void clearRangeDirty(int index)
{
  if(index == -1) return;
  int start = getTrackOffset(index);
  if(start == -1) return;
  int n = 0;
  do
  {
    if(n >= cellCounts[index])
      break;
    int slot = start + n;
    clearRowDirty(slot);
    n++;
  } while(true);
}  // end of clearRangeDirty()

private static void markAllRowsDirty()
{
  int i = 0;
  do
  {
    if(i >= cellFlags.length)
      break;
    markRowDirty(i);
    i++;
  } while(true);
}  // end of markAllRowsDirty()

private static void clearAllDirty()
{
  int i = 0;
  do
  {
    if(i >= cellFlags.length)
      break;
    clearRangeDirty(i);
    i++;
  } while(true);
}  // end of clearAllDirty()

/**
 * Returns false as soon as one slot in the group is alive, has a speed, and has neither the 2 nor
 * the 4 bit set. An index of -1, or one with no track offset, counts as blocked.
 */
private static boolean isBlocked(int index)
{
  int i = index;
  if(index != -1) 
  {
    int start;
    if((start = getTrackOffset(i)) != -1) 
	{
      for(int n = 0; n < cellCounts[i]; n++)
	  {
        int slot = start + n;
        if(actorAlive[slot] && actorSpeeds[slot] != -1 && (actorHp[slot] & 2) == 0 && (actorHp[slot] & 4) == 0)
          return false;
      }
    }
  }
  return true;
}

private static void refreshDirty()
{
  // Slots must be laid out group after group in cellCounts order. cellCounts needs at least one
  // entry even when laneCount is 0.
  int group = 0;
  int groupEnd = cellCounts[0];
  int slot = 0;
  do
  {
    if(slot >= laneCount)
      break;
    // Advance to the group that owns this slot
    if(slot >= groupEnd) 
	{
      group += 1;
      groupEnd += cellCounts[group];
    }
    if(actorAlive[slot] && ((actorHp[slot] & 4) == 0 || (actorHp[slot] & 8) != 0))
      updateLayer(slot, group);
    slot++;
  } while(true);
}  // end of refreshDirty()

private static void moveActor(Actor actor, int newX, int newY)
{
  if(actor == null) return;
  // Types other than 1 and 3 leave their widget cells before moving and are placed again after, so
  // the cells follow the new position.
  if(actor.type != 1 && actor.type != 3)
  {
    releaseTiles(actor);
    actor.sprite.fixedX = newX;
    actor.sprite.fixedY = newY;
    occupyTiles(actor, false);
  } else
  {
    actor.sprite.fixedX = newX;
    actor.sprite.fixedY = newY;
  }
}  // end of moveActor()

private static void setActorFrame(Actor actor, int newX)
{
  if(actor.type == 1 || actor.type == 3)
    actor.attributes[15] = newX;
}  // end of setActorFrame()

private static boolean tryMove(
  Actor unit,
  int unitNum,
  int destX,
  int destY,
  int stateValue,
  int rowIndex)
{
  int newUnitLoc;
  // Returns true only while dragging. A push of the player, or no contact at all, returns false.
  if(gameState == 2 || !Actor.overlaps(player, unit))
  {
    // 0xc covers the 4 and 8 bits. Only 8 is cleared here, and clearRangeDirty clears 4 on every
    // slot of the row.
    if((actorHp[unitNum] & 0xc) != 0)
    {
      actorHp[unitNum] &= -9;
      clearRangeDirty(rowIndex);
    }
    return false;
  } else if(isDragging())
  {
    unit.sprite.setPixelPosition(destX, destY);
    actorState[unitNum] = stateValue;
    // The 8 bit is set and the row marked only once, on the first dragged frame.
    if((actorHp[unitNum] & 0xc) == 0)
    {
      actorHp[unitNum] |= 8;
      markRowDirty(rowIndex);
    }
    return true;
  } 
  else 
  {
    int unitX = unit.sprite.getPixelX();
    int unitY = unit.sprite.getPixelY();
    int playerX = player.sprite.getPixelX();
    int playerY = player.sprite.getPixelY();
    newUnitLoc = 0;
    switch(unit.type)
    {
        case 10:
        {
        releaseTiles(unit);
        // Type 10 is measured from its centre: half its size in tiles, converted to pixels.
        unitX += tileToPixel(unit.attributes[2]) >> 1;
        unitY += tileToPixel(unit.attributes[3]) >> 1;
        break;
        }

case 1: case 3:
    unit.attributes[10] = 2;
    // ...fall through
default:
    break;
    }
Actor.contactState = 0;
boolean speedX = true, speedY = true;
// A difference on the X axis pushes the player on the Y axis and the reverse. On equal coordinates
// the push is positive.
if(destX != unitX)
{
    // Push the player vertically away from the unit unless that tile is blocked
    int playerSpeedY = 3;
    if (playerY < unitY)
    {
        playerSpeedY = -3;
    }
    if(isBlocked(pixelToTile(playerX), pixelToTile(playerY + playerSpeedY)))
          speedY = false;
    if(speedY)
        player.sprite.fixedY += playerSpeedY << 14;
}
if(destY != unitY)
{
    // Push the player horizontally away from the unit unless that tile is blocked
    int playerSpeedX = 3;
    if (playerX < unitX)
    {
        playerSpeedX = -3;
    }
    if(isBlocked(pixelToTile(playerX + playerSpeedX), pixelToTile(playerY)))
        speedX = false;
    if(speedX)
        player.sprite.fixedX += playerSpeedX << 14;
}
}
  return false;
}  // end of tryMove()

private static void runLaneScript(
  int scriptIndex)
{
  // In state 2 the script is started only when findCommand returns a negative value. loadStep,
  // codePos and loadPhase are restored in both branches.
  int inScriptState = gameState == 2 ? 1 : 0;
  
  if(inScriptState == 0 && stateArg != 1)
  {
    // runScript may change stateArg, so it is saved and put back.
    int prevArg = stateArg;
    runScript(scriptIndex);
    changeArg(prevArg);
  } else 
	{
    int savedLoadStep = loadStep;
    int savedCodePos = codePos;
    int savedLoadPhase = loadPhase;
    int scriptRecord;
    if(inScriptState != 0)
    {
      if((scriptRecord = findCommand(
                            animDurations[scriptIndex],
                            animTails[scriptIndex],
                            117
                            )) < 0)
      {
        runScript(scriptIndex);
      }
    } 
	else
    {
      runScript(scriptIndex);
    }
    loadStep = savedLoadStep;
    codePos = savedCodePos;
    loadPhase = savedLoadPhase;
    if(inScriptState == 0)
      setState(7, 1);
  }
}  // end of runLaneScript()

private static void redrawMap()
{
  // The player is parked at the pixel position of the map's far corner, 16 pixels per cell, while
  // actors are refreshed. The raw body values are saved instead of pixel values, so the restore is
  // exact.
  int savedX = player.sprite.fixedX; // Save the player position
  int savedY = player.sprite.fixedY;
  player.sprite.setPixelX(mapGrid.length * 16);
  player.sprite.setPixelY(mapGrid[0].length * 16);
  int i = 0;
  // The loop moves to the next group only once isBlocked(i) holds. Until then refreshDirty is
  // repeated for the same group.
  while(i < unitCount)
  {
    refreshDirty();
    if(isBlocked(i))
      i++;
  }
  player.sprite.fixedX = savedX; // Restore the player position
  player.sprite.fixedY = savedY;
}  // end of redrawMap()

private static void playScene(int index, boolean enterScriptState)
{
  startScript(scriptTable[index], enterScriptState, 0, 100);
}  // end of playScene()

private static void playScript(int[][] scriptData, boolean enterScriptState)
{
  startScript(scriptData, enterScriptState, 0, 100);
}  // end of playScript()

private static void startScriptById(
  int scriptIndex, 
  boolean enterScriptState, int startPercent, int endPercent)
{
  startScript(scriptTable[scriptIndex], enterScriptState, startPercent, endPercent);
}  // end of startScriptById()

/**
 * Sets up the progress bar that paintLoadingBar draws. progressLength is the bar's full length, and
 * progressStart + scriptStep is its current fill. startPercent and endPercent are the start and end
 * percentages this script covers.
 */
private static void startScript(int[][] scriptData, boolean enterScriptState, int startPercent, int endPercent)
{
  fadeEnabled = true;
  currentScript = scriptData;
  scriptStep = 0;
  openPage = -1;
  lastEntryRead = -1;
  int span = currentScript.length > 1 ? currentScript.length - 1 : 1;
  int offset;
  // The script fills the bar from startPercent to endPercent percent of its length. Example: 11 steps gives
  // span 10; with startPercent 20 and endPercent 70, progressLength = 10*100/50 = 20 and the offset is
  // 20*20/100 = 4. The bar then runs from 4/20 (20%) to 14/20 (70%). A span of 100 or more uses
  // the whole bar.
  if(endPercent - startPercent < 100)
  {
    progressLength = span * 100 / (endPercent - startPercent);
    offset = startPercent * progressLength / 100;
  } else
  {
    progressLength = span;
    offset = 0;
  }
  progressStart = offset;
  if(enterScriptState) goToState(2);
}

private static boolean runScriptStep()
{
  // Below 100 KB free memory, the step first asks for a collection and yields for 50 ms.
  if (Runtime.getRuntime().freeMemory() < 100*1024)
  {
    System.gc();
	try {
		Thread.sleep(50L);
	} 
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
  }
  boolean finished = false;
  int scriptLength = currentScript != null ? currentScript.length : 0;
  int prevState = gameState;
  if(scriptStep < scriptLength)
  {
    int loopCount = 1 ;
    int savedScript[][] = currentScript;
    int savedElapsed = scriptStep;
    boolean loopJump;
    // Opcode 14 runs a whole other script in one step
    if((loopJump = currentScript[scriptStep][0] == 14))
    {
      int scriptJump = currentScript[scriptStep][1];
      scriptStep = 0;
      currentScript = scriptTable[scriptJump];
      loopCount = currentScript.length;
    }
    for(int step = 0; step < loopCount; step++)
    {
      int opcode;
      switch((opcode = currentScript[scriptStep][0]))
      {
        default:
            break;
            
        case 0:
            int imageSlot = currentScript[scriptStep][1];
            int textSlot = currentScript[scriptStep][2];
            int pageIdx = 0;
            // lastEntryRead is the last entry read from the open page. Entries can only be read forward:
            // the same page is reopened if the wanted entry is not past lastEntryRead.
            if(openPage == pageIdx && textSlot > lastEntryRead);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[pageIdx];
              loadResource(fileName);
              openPage = pageIdx;
            }
            loadFrameData(imageSlot, readResourceEntry(textSlot));
            lastEntryRead = textSlot;
            break;
            
        case 1:
            pageIdx = currentScript[scriptStep][1];
            textSlot = currentScript[scriptStep][2];
            if(openPage == pageIdx && textSlot > lastEntryRead);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[pageIdx];
              loadResource(fileName);
              openPage = pageIdx;
            }
            Sprite.charIndex = readResourceEntry(textSlot);
            lastEntryRead = textSlot;
            break;
             
        case 2:
            pageIdx = currentScript[scriptStep][1];
            textSlot = currentScript[scriptStep][2];
            imageSlot = currentScript[scriptStep][3];
            int xPos = currentScript[scriptStep][4];
            int yPos = currentScript[scriptStep][5];
            loadLayerAt(pageIdx, imageSlot, textSlot, xPos, yPos, backgroundSprites);
            backgroundSprites[imageSlot].lineSpacing = 4;
            break;
             
        case 3:
            loadLayerAt(currentScript[scriptStep][1],
                                                        currentScript[scriptStep][3],
                                                        currentScript[scriptStep][2],
                                                        currentScript[scriptStep][4],
                                                        currentScript[scriptStep][5],
                                                        sprites);
            break;
             
        case 4:
            imageSlot = currentScript[scriptStep][1];
            int textElement = currentScript[scriptStep][2];
            xPos = currentScript[scriptStep][3];
            yPos = currentScript[scriptStep][4];
            int parentSlot = currentScript[scriptStep][5];
            if(parentSlot == -1)
            {
                spriteSets[imageSlot] = new Sprite2(sprites[textElement], xPos, yPos, null);
            } 
            else
            {
                spriteSets[imageSlot] = new Sprite2(sprites[textElement], xPos, yPos, spriteSets[parentSlot]);
            }
            break;
             
        case 5:
            {
            pageIdx = currentScript[scriptStep][1];
            textSlot = currentScript[scriptStep][2];
            xPos = currentScript[scriptStep][3];
            yPos = currentScript[scriptStep][4];
            int imageFrame = currentScript[scriptStep][5];
            if(openPage == pageIdx && textSlot > lastEntryRead);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[pageIdx];
              loadResource(fileName);
              openPage = pageIdx;
            }
            loadSound(readResourceEntry(textSlot), xPos, yPos, imageFrame);
            lastEntryRead = textSlot;
            break;
            }
             
        case 6:
            pageIdx = currentScript[scriptStep][1];
            xPos = currentScript[scriptStep][2];
            if(xPos != -1) setState(pageIdx, xPos);
             
            else
            {
              goToState(pageIdx);
            }
            
            // With currentScript null, the next call finds length 0 and reports the script
            // finished.
            openPage = -1;
            currentScript = null;
            resetResource();
            break;
            
        case 7:
            setScene(currentScript[scriptStep][1], currentScript[scriptStep][2], true);
            
            openPage = -1;
            currentScript = null;
            resetResource();
            break;
            
        case 8:
            int index = currentScript[scriptStep][1];
            releaseScript(index);
            break;
            
        case 9:
            pageIdx = currentScript[scriptStep][1];
            textSlot = currentScript[scriptStep][2];
            imageSlot = currentScript[scriptStep][3];
            int imageId = currentScript[scriptStep][4];
            int displayFrame = currentScript[scriptStep][5];
            int mirrorCode = currentScript[scriptStep][6];
            boolean charExists = false;
            if(sprites[imageSlot] != null && !(charExists = hasCachedSprite(sprites[imageSlot], imageId)))
            {
              if(openPage == pageIdx && textSlot > lastEntryRead);
              else  // The page isn't loaded yet, load it...
              {
                String fileName = "/" + pageNames[pageIdx];
                loadResource(fileName);
                openPage = pageIdx;
              }
              sprites[imageSlot].setFrameData(imageId, readResourceEntry(textSlot));
            }
            if(sprites[imageSlot] != null)
            {
                sprites[imageSlot].buildFrame(displayFrame, 0, 0, -1, imageId, 2);
               if((mirrorCode & 0x1) != 0)
               {
                 sprites[imageSlot].finishLoading();
                 // xPos is reused here as a bank index. The search has no upper bound, so bankIds
                 // must contain imageSlot.
                 xPos = 0;
                 // Find the bank that belongs to this sprite slot
                 while(true)
                 {
                    if(bankIds[xPos] == imageSlot);   
                    else 
                    {
                        xPos ++;
                        continue;
                    }
                    break;
                 }
                 pruneSpriteImages(animData[xPos], sprites[imageSlot], displayFrame);
               }
            }
            lastEntryRead = textSlot;
            break;
             
        case 11:
            {
            textSlot = currentScript[scriptStep][1];
             
            String fileName = "/" + pageNames[12];
            loadResource(fileName);
            openPage = 12;
            // Each map slot owns two consecutive entries. Example: slot 3 reads entries 6 and 7.
            byte[] bankRecord = readResourceEntry((textSlot << 1) + 0);
            byte[] levelRecord = readResourceEntry((textSlot << 1) + 1);
            mapGrid = readTileGrid(bankRecord, levelRecord);
            break;
            }
        case 12:
           textSlot = currentScript[scriptStep][1];
            if(openPage == 13);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[13];
              loadResource(fileName);
              openPage = 13;
            }    
            // Only the second entry of the pair is read here.
            int mapRecordIndex = (textSlot << 1) + 1;
            byte[] levelBankRecord = null;
            levelBankRecord = readResourceEntry(mapRecordIndex);
            buildCollisionMap(mapGrid, levelBankRecord);
            break;
            
        case 13:
            // openPage records the script's own key instead of 16. The file is reopened whenever
            // that key changes.
            if(openPage != currentScript[scriptStep][1])
            {
              String fileName = "/" + pageNames[16];
              loadResource(fileName);
              openPage = currentScript[scriptStep][1];
            }
            byte[] levelScript;
            
            if((levelScript = readResourceEntry(currentScript[scriptStep][2])) != null)
            {
                clearLayerList();
                releaseAllLayers();
                loadScript(levelScript);
            }
            
            break;
            
        case 15:
            pageIdx = currentScript[scriptStep][1];
            textSlot = currentScript[scriptStep][2];
            imageSlot = currentScript[scriptStep][3];
            int imageState = currentScript[scriptStep][4];
           if(sprites[imageSlot] == null)
                loadLayerAt(pageIdx, imageSlot, textSlot, imageState, 9, sprites);
             
            Sprite imageSprite = sprites[imageSlot];
            boolean usedModules[] = new boolean[sprites[imageSlot].moduleCount];

            int level = 10 + textSlot;
            
            markAffectedSlots(usedModules, roomActors[currentLevel], currentLevel, level);
            markAffectedSlots(usedModules, backSprites[currentLevel], currentLevel, level);
            markAffectedSlots(usedModules, allEntities[currentLevel], currentLevel, level);
              
            imageSprite.setPalette(imageState);
            
            // Build the modules in use and drop the unused ones
            for (int m = 0; m < usedModules.length; m++)
            {
                if(usedModules[m] && (imageSprite.rgbCache == null ||
                       imageSprite.rgbCache[imageState][m] == null))
                {
                  if(imageSprite.data == null)
                    loadLayerAt(pageIdx, imageSlot, textSlot, imageState, 9, sprites);
              
                  if(imageSprite.rgbCache == null)
                  {
                    imageSprite.rgbCache = new int[imageSprite.paletteCount][][];
                    // Frame flag 2 is the bit hasLayerData checks before trusting moduleData.
                    imageSprite.cacheFlags[imageState] = 2;
                  }
                  if(imageSprite.rgbCache[imageState] == null)
                    imageSprite.rgbCache[imageState] = new int[imageSprite.moduleCount][];
              
                  imageSprite.buildModule(m, imageState, 2);
                } else if(!usedModules[m] && imageSprite.rgbCache != null && imageSprite.rgbCache[imageState][m] != null)
                  {
                    imageSprite.rgbCache[imageState][m] = null;
                  }
            }
            imageSprite.finishLoading();
            break;
             
        case 16:
            switch(currentScript[scriptStep][1])
            {
              case 11:
                resolveSlots();
                break;
                 
              case 12:
                int spriteFrame = roomHeaders[currentLevel][animFrame + 2] & 0xff;
                clearUnusedTiles(mapGrid, sprites[5], spriteFrame);
                prepareTileCache(mapGrid, sprites[5], spriteFrame, 2);
                sprites[5].finishLoading();
                break;
                 
              case 13:
                remapGroups();
                break;
                 
              case 14:
                flushPendingInput();
                unloadLevel();
                break;
                
              case 9:
                releaseLevelResources(true, true, true);
                break;
                 
              case 10:
                initLayout();
                player.attributes[5] = 0;
                break;

              case 8:
                drawIntroScreen(backBuffer);
                break;

              case 7:
                advanceLevel();
                break;

              case 6:
                processTurnEnd();
                break;

              case 5:
                rebuildLayout();
                // This cancels the increment after the switch, so the same step runs again on
                // every call.
                scriptStep--;
                break;

              case 4:
                loadSineTable();
                // After this, the next page read reopens its file.
                openPage = -1;
                break;

              case 0:
                drawSplash();
                break;

              case 1:
                refreshAllSprites();
                break;

              case 2:
                runLoadSequence();
                break;

              case 3:
                resetLevel(true);
                break;
            }
            break;
    }
  scriptStep++;
  }
  // Any state change made by an opcode drops the open page and pauses the thread.
  if(prevState != gameState)
  {
    openPage = -1;
    resetResource();
    pauseThread();
  }
  // After an opcode 14 jump, the outer script resumes at the step after the jump. An opcode 14
  // inside the jumped-to script hits the default case and is ignored.
  if(loopJump)
  {
    scriptStep = savedElapsed + 1;
    currentScript = savedScript;
  }
  } else
  {
    finished = true;
    openPage = -1;
    resetResource();
    pauseThread();
  }
  return finished;
}  // end of runScriptStep()

private static void paintLoadingBar(Graphics g)
{
  if(!loaded || countdown < 0)
  {
    if(needsRedraw)
    {
      drawBuffer(g);
      needsRedraw = false;
    }
  }
  if(fadeEnabled)
  {
    if(sprites[9] == null) 
    {
      drawFilledBox(g, 0xffffff, 0xff0000, progressLength, progressStart + scriptStep, 0, 280, 240, 5, 0, 0, 0);
      return;
    }
    int bounds[] = getFrameBounds(sprites[9], 0);
    int barHeight;
    barHeight = bounds[3] - bounds[1];
    int barFill;
    // While the countdown runs, the script fills the first third of the bar and the countdown
    // fills the rest. Example: progressLength 30, countdown 100 gives 10 + 100*30*2/600 = 20. At
    // countdown 0 it gives 30, a full bar.
    if(loaded && countdown >= 0)
    {
      if(countdown >= 200) 
        barFill = (progressStart + scriptStep) / 3;
       else
      {
        int scriptPart = progressLength / 3;
        int countdownPart = (200 - countdown) * progressLength * 2 / 600;
        barFill = scriptPart + countdownPart;
      }
    } else
    {
      barFill = progressStart + scriptStep;
    }
    drawLayered(g, sprites[9], 1, 0, 1, progressLength, barFill, 0, 320 - barHeight, 240, barHeight, 0, 0, 0);
  }
}  // end of paintLoadingBar()

private static void releaseScript(int worldIndex)
{
  int count = scriptTable[worldIndex].length;
  for(int n = 0; n < count; n++)
  {
    int index;
    // Only opcodes 0, 2, 3 and 4 own something to free here. Their slot argument sits at the same
    // position the loading opcode used. Scripts reached through opcode 14 are not released.
    switch((index = scriptTable[worldIndex][n][0]))
    {
      default:
          break;
          
      case 0:
          int imageIndex;
          releaseFrame((imageIndex = scriptTable[worldIndex][n][1]));
          break;

      case 4:
          if(spriteSets[(imageIndex = scriptTable[worldIndex][n][1])] == null) break;
          spriteSets[imageIndex].sprite.release();
          spriteSets[imageIndex].sprite = null;
          spriteSets[(index = imageIndex)] = null;
          break;

      case 3:
          if(sprites[(imageIndex = scriptTable[worldIndex][n][3])] == null) break;
          sprites[imageIndex].release();
          sprites[(index = imageIndex)] = null;
          break;

      case 2:
          if(backgroundSprites[(imageIndex = scriptTable[worldIndex][n][3])] == null) break;
          backgroundSprites[imageIndex].release();
          backgroundSprites[(index = imageIndex)] = null;
          break;
    }
  }
}  // end of releaseScript()

private static boolean hasLayerData(Sprite sprite, int index)
{
  // Frame flag 2 means the frame lives in moduleData, and flag 4 means it lives in cachedFrames.
  // An index past frameCount never has data.
  return index < sprite.paletteCount && ((sprite.cacheFlags[index] & 2) != 0 && sprite.rgbCache != null &&
    sprite.rgbCache[index] != null || (sprite.cacheFlags[index] & 4) != 0 && sprite.maskCache != null && sprite.maskCache[index] != null);
}  // end of hasLayerData()

private static Sprite loadLayer(
  Sprite sprite, 
  int cacheEnd,  // The page index
  int itemIndex,  // The resource entry index
  int ptrIndex,  // The frame index, or -1 for all frames
  int delay, boolean unlockCache)
{
  if(sprite == null)
    sprite = new Sprite();
  if(sprite.data == null)
  {
    if(unlockCache)
    {
      String fileName = "/" + pageNames[cacheEnd];
      loadResource(fileName);
    }
    if(sprite.data == null)
    {
      sprite.load(readResourceEntry(itemIndex), 0);
    }
    if(unlockCache)
      resetResource();
  }
  if(ptrIndex == -1)
  {
    for(int frame = 0; frame < sprite.paletteCount; frame++)
    {
      if(!hasLayerData(sprite, frame))
      {
        sprite.buildFrame(frame, 0, -1, -1, -1, delay);
      }
    }
  } 
  else 
  {
    if(!hasLayerData(sprite, ptrIndex))
    {
      sprite.buildFrame(ptrIndex, 0, -1, -1, -1, delay);
    }
  }
  // The 8 bit of delay defers finishLoading to the caller.
  if((delay & 8) == 0)
    sprite.finishLoading();
  return sprite;
   
}  // end of loadLayer();

private static void loadLayerAt(
  int cacheEnd, // The page index
  int imgIndex, 
  int itemIndex, // The resource entry index
  int ptrIndex,
  int delay, 
  Sprite[] layerBuffer)
{
  // The page is reopened only when the slot has no data yet and the wanted entry cannot be read
  // forward from the open page. The page stays open afterwards, because loadLayer gets false.
  if((openPage != cacheEnd || itemIndex <= lastEntryRead)
     && (layerBuffer[imgIndex] == null || layerBuffer[imgIndex].data == null))
    {
    String fileName = "/" + pageNames[cacheEnd];
    loadResource(fileName);
    openPage = cacheEnd;
    }
  layerBuffer[imgIndex] = loadLayer(layerBuffer[imgIndex], cacheEnd, itemIndex, ptrIndex, delay, false);
  lastEntryRead = itemIndex;
}  // end of loadLayerAt()

private static void paintLoadingHint(Graphics g)
{
  int index = 0;
  if(colOffset < 5)
{
  index = colOffset++;
}
 else
{
  // After the first five calls, which use indices 0 to 4 in order, the index is 5 plus
  // nextRandom() modulo (length - 5). frameOffsets[19] needs more than 5 entries or the modulo
  // divides by zero.
  index = 5 + nextRandom() % (frameOffsets[19].length - 5);
}
  int barHeight = 0;
  if(sprites[9] != null)
  {
    int frameBounds[];
    barHeight = (frameBounds = getFrameBounds(sprites[9], 0))[3] - frameBounds[1];
  }
   backgroundSprites[0].setPalette(0);
  drawSprite(g, backgroundSprites, null, 19, index, 0, 15, 0, 210, 320 - barHeight, 0, 3);
  markRedraw();
}

private static void setScene(int sceneIndex, int cacheId, boolean stateFlag)
{
  int scriptIndex;
  menuScene = sceneIndex;
  menuStyle = cacheId;
  levelLoaded = true;
  cursorIconShown = false;
  switch(menuScene)
  {
      case 0:
          initLayout();
          break;

      case 3:
          initDifficultyMenu();
          break;

      case 4:
          initOptionsMenu();
          break;

      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 16:
          scriptIndex = 1;
          setPhase(scriptIndex);
          break;

      case 14:
          initSoundMenu();
          break;
          
      // Falls through to default, so scenes 15 and 21 also take phase 0.
      case 15:
      case 21:
          cursorIconShown = true;

      default:
          scriptIndex = 0;
          setPhase(scriptIndex);
          break;
  }
  menuPanelHeight = 0;
  // Only the false branch measures menuPanelHeight. The true branch leaves it 0 and switches to state
  // 4.
  if(stateFlag)
  {
    playerDir = 0;
    markRedraw();
    setState(4, sceneIndex);
  } else
  {
    menuPanelHeight = measureMenuHeight();
    playerDir = 1;
  }
}  // end of setScene()

private static void setPhase(int phase)
{
  menuSelection = 2 + phase;
}  // end of setPhase()

private static int measureMenuHeight()
{
  setCellPosition(0, 0);
  // defaultSlots has two rows, so menuStyle must be 0 or 1. Columns 0 and 2 pick the two sprite sets,
  // and column 5 is the spacing.
  Sprite menuSprite = backgroundSprites[defaultSlots[menuStyle][0]];
  Sprite letterSprite = backgroundSprites[defaultSlots[menuStyle][2]];
  int menuItems[] = moveTable[menuScene];
  int charset;
  if(charWidth(menuSprite, 0) >= charWidth(letterSprite, 0))
    charset = defaultSlots[menuStyle][0];
   else
     charset = defaultSlots[menuStyle][2];
  int menuH = baseHeight(menuSprite);
  int letterH = baseHeight(letterSprite);
  int maxCharH = menuH >= letterH ? menuH : letterH;
  int totalHeight = 0;
  int textW = menuTextWidth();
  int totalStrLen = 0;
  int menuPadding = defaultSlots[menuStyle][5];
  // Use the slot spacing while measuring, then restore it
  int menuSpriteSpacing = menuSprite.lineSpacing;
  int letterSpriteSpacing = letterSprite.lineSpacing;
  menuSprite.lineSpacing = menuPadding;
  letterSprite.lineSpacing = menuPadding;
  byte panelRect[] = sprites[8].getFrameRect(0, 0);
  int panelW = panelRect[2] & 0xff;
  // Entry 0 is the set index, and the last two entries are never measured.
  for(int item = 1; item < menuItems.length - 2; item++)
  {
    int rowWidth;
    if(item == 1)
    {
      if(menuItems[item] != -1)
        rowWidth = panelW;
      else
         continue;
    } else
    {
      rowWidth = textW;
    }
    // Entries below -1 add nothing. -1 adds the taller base height, and any other value adds its
    // measured width, each plus the spacing.
    if(menuItems[item] > -2)
    {
      totalHeight += menuItems[item] == -1 ? 
               maxCharH + menuPadding :
               getSetHeightAt(backgroundSprites, null, menuItems[0], menuItems[item], charset, rowWidth - 20, 320, 0) + menuPadding;
    }
  }
  menuSprite.lineSpacing = menuSpriteSpacing;
  letterSprite.lineSpacing = letterSpriteSpacing;
  return totalHeight;
}  // end of measureMenuHeight()

    // width left for menu text, minus the cursor icon when it is shown
    private static int menuTextWidth() {
        // Byte 2 of frame 0 is read unsigned, so widths above 127 stay positive.
        int width = sprites[8].getFrameRect(0, 0)[2] & 0xff;
        if (cursorIconShown) {
            int[] cursor = getFrameBounds(sprites[8], 4);
            // A 200-wide panel with a 16-wide cursor leaves 200 - (16 + 20) = 164.
            width -= cursor[2] - cursor[0] + 20;
        }
        return width;
    }

    private static void updateMenu() {
        int menuHeight = measureMenuHeight();
        // Menus 3 and 4 call pauseMusic while channel 2 is playing.
        if ((menuScene == 3 || menuScene == 4) && isChannelPlaying(2)) {
            pauseMusic();
        }
        switch (playerDir) {
            case 0:
                // the panel opens until it reaches full height
                menuPanelHeight += 20 * Sprite2.frameStep;
                if (menuPanelHeight >= menuHeight) {
                    menuPanelHeight = menuHeight;
                    playerDir = 1;
                    return;
                }
                break;
            case 1:
                handleMenuInput();
                return;
            // Playing state 2 is set by select on a non-toggle row; each update dispatches the
            // highlighted entry's code while playerDir stays 2.
            case 2:
                handleKey(moveTable[menuScene][menuSelection]);
                break;
            default:
                break;
        }
    }

    private static void handleMenuInput() {
        // Row layout of moveTable: [0] is handed to the text calls, [1] is the title or -1,
        // [2..length-3] are entries, [length-2] is the left soft key action, [length-1] the right
        // one.
        int[] menuItems = moveTable[menuScene];
        if ((dataPos & 0x404) != 0) {
            // move up, wrapping around and skipping hidden entries
            do {
                if (--menuSelection < 2) {
                    menuSelection = menuItems.length - 3;
                }
            } while (menuItems[menuSelection] <= -1);
            markRedraw();
        } else if ((dataPos & 0x900) != 0) {
            // move down, wrapping around and skipping hidden entries
            do {
                if (++menuSelection > menuItems.length - 3) {
                    menuSelection = 2;
                }
            } while (menuItems[menuSelection] <= -1);
            markRedraw();
        } else if ((dataPos & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] > -1) {
                handleAction(menuItems[menuItems.length - 2]);
            }
        } else if ((dataPos & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] > -1) {
                handleAction(menuItems[menuItems.length - 1]);
            }
        } else if ((dataPos & 0x4020) != 0) {
            if (isFirstToggleCell()) {
                toggleSound();
            } else if (!isSecondToggleCell()) {
                playerDir = 2;
            } else {
                toggleVibrate();
            }
        } else if ((dataPos & 0x1010) != 0) {
            if (isFirstToggleCell()) {
                toggleSound();
            } else if (isSecondToggleCell()) {
                toggleVibrate();
            }
        } else if ((dataPos & 0x2040) != 0) {
            if (isFirstToggleCell()) {
                toggleSound();
            } else if (isSecondToggleCell()) {
                toggleVibrate();
            }
        }
        // Key tracking runs on the main menu only, and only when some key bit is set.
        if (menuScene == 0 && dataPos != 0) {
            trackKeyCombo(dataPos);
        }
    }

    private static void paintMenuScreen(Graphics g, boolean fullRedraw) {
        switch (playerDir) {
            case 0:
                {
                    if (needsRedraw && fullRedraw) {
                        drawBuffer(g);
                    }
                    // Top is the centre minus half the height, so the panel grows about
                    // defaultSlots[menuStyle][4]; centre 160 with height 100 gives top 110.
                    int top = defaultSlots[menuStyle][4] - (menuPanelHeight >> 1);
                    int panelW = sprites[8].getFrameRect(0, 0)[2] & 0xff;
                    // "240 - panelW >> 1" parses as (240 - panelW) >> 1, since shift binds looser
                    // than minus, which centres the panel on the 240-pixel width; panelW 200 gives
                    // x 20.
                    drawFramedPanel(g, sprites[8], 0, 1, 2, 3, 16777215, 240 - panelW >> 1, top, panelW, menuPanelHeight);
                    return;
                }
            case 1:
            case 2:
                paintMenu(g, fullRedraw);
                switch (menuScene) {
                    case 18:
                    case 22:
                        paintDetail(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void paintSelectionBar(Graphics g, int y, int panelW, int rowH, boolean clip, boolean restoreClip) {
        int panelWidth = sprites[8].getFrameRect(0, 0)[2] & 0xff;
        g.setColor(21344);
        int[] edge = getFrameBounds(sprites[8], 5);
        int edgeH = edge[3] - edge[1];
        // The bar is rowH plus 5, starting 2 above the row; rowH 12 gives 17.
        int barH = rowH + 4 + 1;
        int[] cursor = getFrameBoundsAt(sprites[8], 4, (240 - panelW >> 1) + 10, y, 0);
        int cursorW = cursor[2] - cursor[0];
        // The bar starts at the cursor's horizontal centre, so the cursor icon overlaps its left
        // end.
        g.fillRect(cursor[0] + (cursorW >> 1), y - 2, panelWidth - cursorW - 10, barH);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clipping to the bar cuts the last end tile when barH is not a multiple of edgeH; with
        // clip false the caller's clip applies, as in the marker wipe.
        if (clip) {
            g.setClip(cursor[0] + (cursorW >> 1), y - 2, panelWidth - cursorW - 10, barH);
        }
        // both bar ends are tiled down the whole bar height
        for (int offset = 0; offset < barH; offset += edgeH) {
            sprites[8].drawFrame(g, 5, cursor[0] + (cursorW >> 1) + (panelWidth - cursorW - 10), y - 2 + offset, 0);
            sprites[8].drawFrame(g, 5, cursor[0] + (cursorW >> 1), y - 2 + offset, 1);
        }
        if (restoreClip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void paintMenu(Graphics g, boolean fullRedraw) {
        Sprite menuSprite = backgroundSprites[defaultSlots[menuStyle][0]];
        Sprite letterSprite = backgroundSprites[defaultSlots[menuStyle][2]];
        int[] menuItems = moveTable[menuScene];
        int menuH = baseHeight(menuSprite);
        int letterH = baseHeight(letterSprite);
        int menuW = charWidth(menuSprite, 0);
        int letterW = charWidth(letterSprite, 0);
        // Rows are measured with the wider of the two fonts (by the width of char 0), and maxCharH
        // takes the taller height so either font fits a row.
        int charset = (menuW >= letterW) ? defaultSlots[menuStyle][0]
                                         : defaultSlots[menuStyle][2];
        int maxCharH = (menuH >= letterH) ? menuH : letterH;
        int menuPadding = defaultSlots[menuStyle][5];
        int menuSpriteSpacing = menuSprite.lineSpacing;
        int letterSpriteSpacing = letterSprite.lineSpacing;
        // Both fonts use the menu padding as spacing during this paint; the values saved above are
        // put back at the end of the method.
        menuSprite.lineSpacing = menuPadding;
        letterSprite.lineSpacing = menuPadding;
        int menuTotalH = measureMenuHeight();
        int title = menuItems[1];
        int textW = menuTextWidth();
        int titleH = 0;
        int panelW = sprites[8].getFrameRect(0, 0)[2] & 0xff;
        if (title > -1) {
            int savedSpacing = backgroundSprites[defaultSlots[menuStyle][2]].lineSpacing;
            backgroundSprites[defaultSlots[menuStyle][2]].lineSpacing = menuPadding;
            titleH = getSetHeightAt(backgroundSprites, null, menuItems[0], title, defaultSlots[menuStyle][2], panelW - 20, 320, 0);
            backgroundSprites[defaultSlots[menuStyle][2]].lineSpacing = savedSpacing;
        }
        int menuY;
        int firstRowY = menuY = defaultSlots[menuStyle][4] - (menuTotalH >> 1);
        // Static parts are drawn only when needsRedraw is set or a selection is being dispatched;
        // needsRedraw is cleared after the pass, so other frames repaint only the blinking marker.
        if (needsRedraw || playerDir == 2) {
            if (fullRedraw) {
                drawBuffer(g);
            }
            drawFramedPanel(g, sprites[8], 0, 1, 2, 3, 16777215, 240 - panelW >> 1, menuY, panelW, menuTotalH);
            setDrawFlags(6);
            if (title > -1) {
                letterSprite.setPalette(defaultSlots[menuStyle][3]);
                drawSprite(g, backgroundSprites, null, menuItems[0], title, defaultSlots[menuStyle][2], (240 - panelW >> 1) + 10, menuY, panelW - 20, menuTotalH, 0, 17);
                menuY += titleH + menuPadding;
            }
            firstRowY = menuY;
            for (int item = 2; item < menuItems.length - 2; item++) {
                // Bit 8 is cleared for every row and set only for a selected row drawn with the
                // letter font.
                drawFlags &= ~8;
                int rowH = maxCharH;
                int rowW = textW;
                if (menuItems[item] > -1) {
                    if (cursorIconShown) {
                        int[] cursor = getFrameBounds(sprites[8], 4);
                        outlineWidth = cursor[2] - cursor[0];
                    } else {
                        outlineWidth = 0;
                    }
                    // Rows are measured only when the fonts differ in width; otherwise every row
                    // uses textW and maxCharH.
                    if (menuW != letterW) {
                        rowW = getSetWidthAt(backgroundSprites, null, menuItems[0], menuItems[item], charset, textW - 20, menuTotalH, 0);
                        // Centres the measured row: textW 164 and rowW 100 add (164 - 100 - 20) >>
                        // 1 = 22.
                        outlineWidth += textW - rowW - 20 >> 1;
                        rowH = getSetHeightAt(backgroundSprites, null, menuItems[0], menuItems[item], charset, textW - 20, menuTotalH, 0);
                    }
                }
                int font;
                if (item == menuSelection) {
                    if (levelLoaded) {
                        font = defaultSlots[menuStyle][0];
                        menuSprite.setPalette(defaultSlots[menuStyle][1]);
                    } else {
                        drawFlags |= 8;
                        font = defaultSlots[menuStyle][2];
                        letterSprite.setPalette(defaultSlots[menuStyle][3]);
                    }
                    paintSelectionBar(g, menuY, panelW, rowH, true, true);
                    sprites[8].drawFrame(g, 4, (240 - panelW >> 1) + 10, menuY, 0);
                } else if (menuItems[item] == 41) {
                    font = 3;
                    backgroundSprites[3].setPalette(1);
                } else {
                    font = defaultSlots[menuStyle][2];
                    letterSprite.setPalette(defaultSlots[menuStyle][3]);
                }
                if (menuItems[item] == 13) {
                    // Text argument 0 shows animStart one-based, so index 0 reads as 1.
                    setCellPosition(0, animStart + 1);
                }
                if (menuItems[item] > -1) {
                    resetCachedSet();
                    drawSprite(g, backgroundSprites, null, menuItems[0], menuItems[item], font, 240 - rowW >> 1, menuY, rowW, menuTotalH, 0, 17);
                }
                // entries of -2 take no row; -1 leaves an empty row
                if (menuItems[item] > -2) {
                    menuY += rowH + menuPadding;
                }
            }
            // Leaves the letter font on its default frame for text drawn later.
            letterSprite.setPalette(defaultSlots[menuStyle][3]);
            // The right icon (mask 8) shows the last slot and the left icon (mask 4) the one
            // before it, the same slots handleMenuInput fires on 0x10000 and 0x8000.
            if (menuItems[menuItems.length - 1] > -1) {
                paintIcon(g, menuItems[menuItems.length - 1], 8);
            }
            if (menuItems[menuItems.length - 2] > -1) {
                paintIcon(g, menuItems[menuItems.length - 2], 4);
            }
            setDrawFlags(0);
            outlineWidth = 0;
            needsRedraw = false;
        }
        // blinking marker beside the ending entry of the main menu
        if (firstRun && hasLink && menuScene == 0) {
            int rowH = maxCharH;
            // 120 is the screen centre, so this x is the right end of entry 7's centred text.
            int markerX = 120 + (measureText(backgroundSprites[defaultSlots[menuStyle][2]], menuItems[0], menuItems[7]) >> 1);
            int markerY = firstRowY;
            if (menuScene == 0) {
                // Sums the heights of rows 2 to 6, skipping only -2 as the draw loop does, so
                // markerY lands on row 7.
                for (int item = 2; item < 7; item++) {
                    if (menuItems[item] != -2) {
                        rowH = maxCharH;
                        if (menuW != letterW) {
                            rowH = getSetHeightAt(backgroundSprites, null, menuItems[0], menuItems[item], charset, textW - 20, menuTotalH, 0);
                        }
                        markerY += rowH + menuPadding;
                    }
                }
            }
            // The marker shows for two frames out of every four and is wiped on the other two.
            if (stateFrames % 4 < 2) {
                sprites[1].drawFrame(g, 1, markerX, markerY, 0);
            } else {
                int[] markerRect = getFrameBounds(sprites[1], 1);
                int markerH = markerRect[3] - markerRect[1];
                int markerW = markerRect[2] - markerRect[0];
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // The wipe redraws the panel, and the selection bar when row 7 is selected, only
                // inside the marker's rectangle; the caller's clip is restored afterwards.
                g.setClip(markerX, markerY, markerW, markerH);
                drawFramedPanel(g, sprites[8], 0, 1, 2, 3, 16777215, 240 - panelW >> 1, firstRowY, panelW, menuTotalH);
                if (menuSelection == 7) {
                    paintSelectionBar(g, markerY, panelW, rowH, false, true);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        menuSprite.lineSpacing = menuSpriteSpacing;
        letterSprite.lineSpacing = letterSpriteSpacing;
    }

    private static void paintIcon(Graphics g, int index, int iconFlags) {
        // Bit 4 puts the icon in the bottom-left corner at (0, 320); otherwise it goes to (240,
        // 320) with transform 1.
        if ((iconFlags & 4) != 0) {
            sprites[4].drawFrame(g, index, 0, 320, 0);
        } else {
            sprites[4].drawFrame(g, index, 240, 320, 1);
        }
    }

    private static void handleKey(int code) {
        // The outer switch picks the current menu, the inner one the entry code; in the dialog
        // menus 21 carries out the action and 22 goes back.
        switch (menuScene) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 14:
                switch (code) {
                    case 0:
                        // Re-dispatches with the code of the highlighted entry.
                        handleKey(moveTable[menuScene][menuSelection]);
                        return;
                    case 1:
                        markRedraw();
                        return;
                    case 3:
                        setScene(18, 0, true);
                        return;
                    case 4:
                        setScene(14, 0, true);
                        return;
                    case 5:
                        openMenu(0);
                        return;
                    case 6:
                        openMenu(1);
                        return;
                    case 7:
                        switch (menuScene) {
                            case 0:
                                setScene(5, 0, true);
                                break;
                            case 3:
                                setScene(6, 1, true);
                                break;
                            case 4:
                                setScene(7, 1, true);
                                break;
                            default:
                                break;
                        }
                        markRedraw();
                        return;
                    case 8:
                        setScene(1, 0, true);
                        goToState(10);
                        autoPlay = false;
                        return;
                    case 11:
                        resumeChannels();
                        if (menuScene == 3) {
                            renderHud();
                        } else {
                            cleanupLevel();
                        }
                        suspendInput(1);
                        popState();
                        return;
                    case 12:
                        // Menu 3 opens scene 9, menu 4 scene 10.
                        setScene(menuScene == 3 ? 9 : 10, 1, true);
                        markRedraw();
                        return;
                    case 13:
                        enterLevel(1);
                        return;
                    case 25:
                        setScene(12, 1, true);
                        markRedraw();
                        return;
                    case 28:
                        setScene(13, 0, true);
                        return;
                    case 32:
                        setScene(16, 1, true);
                        markRedraw();
                        return;
                    case 36:
                        setScene(2, 0, true);
                        resetLimits();
                        goToState(10);
                        return;
                    case 41:
                        if (hasLink) {
                            showNoSave();
                        }
                        break;
                    case 42:
                        setScene(22, 0, true);
                        return;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
                switch (code) {
                    case 21:
                        if (menuScene != 5) {
                            flushPendingInput();
                        }
                        goToState(99);
                        return;
                    case 22:
                        if (menuScene == 6) {
                            setScene(3, 1, false);
                            popState();
                            markRedraw();
                            return;
                        }
                        if (menuScene == 7) {
                            setScene(4, 1, false);
                            popState();
                            markRedraw();
                            return;
                        }
                        returnToMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (code) {
                    case 21:
                        saveVersion = 0;
                        progressData = null;
                        writeSaveData();
                        goToState(15);
                        return;
                    case 22:
                        returnToMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (code) {
                    case 21:
                        initTimers(0);
                        playScene(5, true);
                        return;
                    case 22:
                        setScene(3, 1, false);
                        popState();
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (code) {
                    case 21:
                        clearResultStats();
                        initTimers(0);
                        playScene(5, true);
                        return;
                    case 22:
                        setScene(4, 1, false);
                        popState();
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                switch (code) {
                    case 21:
                        autoAdvance = true;
                        break;
                    case 22:
                        autoAdvance = false;
                        break;
                    default:
                        break;
                }
                // Runs for every code, including ones other than 21 and 22.
                writeSaveData();
                setState(3, 1);
                return;
            case 12:
                switch (code) {
                    case 21:
                        gridLocked = true;
                        cameraLimit = 0;
                        cleanupLevel();
                        cameraMinY = 200;
                        playSound(34);
                        showDialog(50, 1, 1);
                        popState();
                        return;
                    case 22:
                        setScene(4, 1, false);
                        popState();
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (code) {
                    case 21:
                        saveVersion = 0;
                        progressData = null;
                        clearSwitches();
                        cheatsEnabled = false;
                        writeSaveData();
                        break;
                    default:
                        break;
                }
                // Every code ends here; only 21 clears the save first.
                handleAction(0);
                return;
            case 15:
                playerDir = 0;
                menuLimit = 2;
                return;
            case 16:
                switch (code) {
                    case 21:
                        resetLevel(false);
                        setState(9, 2);
                        return;
                    case 22:
                        if (isCameraStopped()) {
                            setScene(17, 1, true);
                        } else {
                            handleAction(0);
                        }
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                switch (code) {
                    case 35:
                        popState();
                        handleAction(0);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                {
                    int choice = 0;
                    switch (code) {
                        case 44:
                            break;
                        case 45:
                            choice++;
                            break;
                        case 46:
                            if (animFlags[0] != 0) {
                                choice++;
                                choice++;
                                break;
                            }
                            setScene(19, 0, true);
                            return;
                        default:
                            return;
                    }
                    // 44, 45 and 46 give difficulty 0, 1 and 2; 46 needs animFlags[0] nonzero,
                    // otherwise scene 19 is shown instead.
                    difficultyLevel = choice;
                    // With a save present, scene 8 comes first; its code 21 clears the save and
                    // reaches the same state 15.
                    if (isSaveVersionOne()) {
                        setScene(8, 0, true);
                        markRedraw();
                        return;
                    }
                    goToState(15);
                    return;
                }
            case 19:
                switch (code) {
                    case 35:
                        handleAction(0);
                        playerDir = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                switch (code) {
                    case 35:
                        popState();
                        if (gameState == 7) {
                            renderHud();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (code) {
                    // 52 runs startUp before startGame; 53 runs startGame alone.
                    case 52:
                        startUp();
                        // falls through
                    case 53:
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                {
                    int choice = 0;
                    // Counts down through the fall-through: 46 gives 2, 45 gives 1, 44 gives 0.
                    // This path skips the save check of menu 18 and resets cellCount.
                    switch (code) {
                        case 46:
                            choice++;
                            // falls through
                        case 45:
                            choice++;
                            // falls through
                        case 44:
                            difficultyLevel = choice;
                            cellCount = 0;
                            loadMission(1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static void showNoSave() {
        releaseScript(6);
        if (firstRun) {
            firstRun = false;
            writeSaveData();
        }
        setState(18, 0);
        beginPage("", 0);
    }

    private static void handleAction(int code) {
        switch (code) {
            case 0:
                // Pops first, so the switch acts on the state that comes back into view.
                popState();
                switch (gameState) {
                    case 4:
                        // stateArg 0 means the main menu; any other value is reopened as a scene
                        // with the current menuStyle.
                        if (stateArg == 0) {
                            returnToMenu();
                        } else {
                            setScene(stateArg, menuStyle, false);
                        }
                        markRedraw();
                        return;
                    case 7:
                        resumeChannels();
                        renderHud();
                        return;
                    case 9:
                        cleanupLevel();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Code 1 does what select does in handleMenuInput.
                if (isFirstToggleCell()) {
                    toggleSound();
                    return;
                }
                if (isSecondToggleCell()) {
                    toggleVibrate();
                    return;
                }
                playerDir = 2;
                break;
            default:
                break;
        }
    }

    private static void initDifficultyMenu() {
        pauseAllChannels();
        setPhase(0);
        moveTable[3][3] = 26 + (autoAdvance ? 0 : 1);
        moveTable[3][4] = 30 + (canMove     ? 0 : 1);
    }

    private static void initOptionsMenu() {
        // Row 5 of menu 4 is hidden while delayCounter is 1; 32 opens scene 16 through handleKey.
        moveTable[4][5] = (delayCounter == 1) ? -2 : 32;
        pauseAllChannels();
        setPhase(0);
        moveTable[4][3] = 26 + (autoAdvance ? 0 : 1);
        moveTable[4][4] = 30 + (canMove     ? 0 : 1);
    }

    /**
     * These positions must stay in step with initDifficultyMenu, initOptionsMenu and
     * initSoundMenu, which write the 26/27 and 30/31 codes into exactly these cells.
     */
    private static boolean isFirstToggleCell() {
        if ((menuScene == 14 && menuSelection == 2) ||
            (menuScene ==  3 && menuSelection == 3) ||
            (menuScene ==  4 && menuSelection == 3)) return true;
        return false;
    }

    private static void initSoundMenu() {
        setPhase(0);
        moveTable[14][2] = 26 + (autoAdvance ? 0 : 1);
        moveTable[14][3] = 30 + (canMove     ? 0 : 1);
    }

    private static void toggleSound() {
        autoAdvance = !autoAdvance;
        // Rewrites the cell's entry so the row redraws with the other label: 26 while on, 27 while
        // off.
        moveTable[menuScene][menuSelection] = 26 + (autoAdvance ? 0 : 1);
        if (autoAdvance) {
            playSound(21);
        } else {
            for (int i = 0; i < channelSound.length; i++) {
                int channel = channelSound[i];

                // -1 marks an empty slot, the same value written below when a slot is freed.
                if (channel < 0) continue;

                // itemTypes maps the sound held in a slot to the channel that isChannelPlaying
                // checks.
                int chID = itemTypes[channel];

                if (!isChannelPlaying(chID)) continue;
                // A slot holding sound 21, the one played when sound is switched on, is left
                // running.
                if (channel == 21) continue;

                stopChannel(i);

                channelPending[i] = false;
                channelSound[i] = -1;
                channelLoops[i] = 0;

            }
        }
        markRedraw();
    }

    private static boolean isSecondToggleCell() {
        if ((menuScene == 14 && menuSelection == 3) ||
            (menuScene ==  3 && menuSelection == 4) ||
            (menuScene ==  4 && menuSelection == 4)) return true;
        return false;
    }

    private static void toggleVibrate() {
        canMove = !canMove;
        moveTable[menuScene][menuSelection] = 30 + (canMove ? 0 : 1);
        if (canMove) {
            vibrateBriefly();
        } else {
            stopVibration();
        }
        markRedraw();
    }

    private static void paintDetail(Graphics g) {
        menuPanelHeight = 64;
        // Row 2 maps to text 48, so menuSelection 4 shows text 50.
        int i    = menuSelection - 2;
        int menuHeight = measureMenuHeight();
        int menuTop = defaultSlots[menuStyle][4] - (menuHeight >> 1);
        int textHeight;

        getSetWidthAt(backgroundSprites, null, 1, 48 + i, 0, 220, 320 - menuHeight, 0);
        textHeight = getSetHeightAt(backgroundSprites, null, 1, 48 + i, 0, 220, 320 - menuHeight, 0);

        g.setColor(0);
        // A black box reaching 10 px above and below the text, placed at menuTop plus half the space
        // that remains below the menu.
        g.fillRect(0, (320 - menuHeight - textHeight >> 1) + menuTop - 10, 240, textHeight + 20);
        drawSprite(g, backgroundSprites, null, 1, 48 + i, 0, 10, menuTop, 220, 320 - menuHeight, 0, 3);
    }

    private static void initLayout() {
        // Row 7 is only ever hidden here; while hasLink it keeps whatever value it already
        // had.
        if (!hasLink) {
            moveTable[0][7] = -2;
        }
        moveTable[0][4] = animFlags[1] != 0 ? 42 : -2;
        // 13 is the continue entry, whose label carries animStart + 1.
        moveTable[0][3] = isSaveVersionOne() ? 13 : -2;
        moveTable[0][5] = animFlags[3] == 2 ? 8 : -2;
        // Row 6 is always hidden.
        moveTable[0][6] = -2;
        setPhase(0);
        cheatProgress = 0;
    }

// ===================================================================











    /**
     * Reads every page resource whole into tileRows. This relies on available() reporting the full
     * length. A missing or failing resource leaves its row null and the loop goes on.
     */
    private static void loadResourceData()
    {
        tileRows = new byte[pageNames.length][];
        for(int index = 0; index < pageNames.length; index++)
        {
            InputStream resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(pageNames[index]).toString());
            try
            {
                int available = resourceAsStream.available();
                tileRows[index] = new byte[available];
                new DataInputStream(resourceAsStream).readFully(tileRows[index]);
                resourceAsStream.close();
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
    }
    /**
     * The first character of the name is dropped, so callers pass names like "/m0". Returns -1
     * when nothing matches.
     */
    private static int findResourceIndex(String name)
    {
        String trimmed = name.substring(1, name.length());
        for(int i = 0; i < pageNames.length; i++)
            if (trimmed.equals(pageNames[i]))
                return i;
        return -1;
    }

    /**
     * Page layout: byte 0 is the entry count n, then n little-endian 4-byte offsets, then the
     * data. All pages are read on the first call only. An unknown name leaves pageIndex at -1 and
     * entryOffsets null, and the caught exception makes later reads return null.
     */
    private static void loadResource(String pageName)
    {
        resetResource();
        if(!inputHeld)
        {
            loadResourceData();
            inputHeld = true;
        }
        pageIndex = findResourceIndex(pageName);
        int offset = 0;
        try {
            // entry[0] is a signed byte, so counts above 127 come out negative and the array
            // allocation throws into the empty catch.
            byte[] entry = tileRows[pageIndex];
            offset++; pageEntryCount = entry[0];
            entryOffsets = new int[pageEntryCount];
            // little-endian offset table follows the entry count
            for(int i = 0; i < pageEntryCount; i++) {
                entryOffsets[i] = tileRows[pageIndex][offset++] & 255;
                entryOffsets[i] |= (tileRows[pageIndex][offset++] & 255) << 8;
                entryOffsets[i] |= (tileRows[pageIndex][offset++] & 255) << 16;
                entryOffsets[i] |= (tileRows[pageIndex][offset++] & 255) << 24;
            }
            nextPageEntry = 0;
        } catch(Exception ex) {}
        System.gc();
    }

    /**
     * Offsets are cumulative, so entry i is entryOffsets[i+1] - entryOffsets[i] bytes and the last offset
     * only marks the end. That is why index must be below pageEntryCount - 1.
     */
    private static byte[] readResourceEntry(int index)
    {
        byte[] result = null;
        int length, start;
        if(index < 0 || index >= pageEntryCount - 1)
            return null;
        else if((length = entryOffsets[index + 1] - entryOffsets[index]) == 0) return null;
        try {
            // Entries can only be read in increasing order. An index below the last one read
            // returns null until loadResource resets nextPageEntry.
            if(index < nextPageEntry)
                return null;
            result = new byte[length];
            // Data starts after the count byte and the offset table. Example: 3 offsets 0, 10, 25
            // put data at byte 13, with entry 1 being 15 bytes from byte 23.
            start = entryOffsets.length * 4 + 1;
            start += entryOffsets[index];
            System.arraycopy(tileRows[pageIndex], start, result, 0, length);
            nextPageEntry = index + 1;
        } catch(Exception ex) {}
        System.gc();
        return result;
    }

    private static void resetResource()
    {
        if(pageIndex != -1) pageIndex = -1;
        entryOffsets = null; pageEntryCount = 0;
    }

    // ========================= LOGIC ================================
    private static void ensureRecords(int count)
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("a", true);
            if(store.getNumRecords() == 0) {
                for(int i = 0; i < count; i++)
                    store.addRecord(oneByte, 0, 1);
            }
        } catch(Exception ex) {
        } finally { if(store != null) try { store.closeRecordStore(); } catch(Exception ex) {} }
    }
    /**
     * Returns null on any failure. The store is opened and closed on every call.
     */
    private static byte[] readRecord(int recordId)
    {
        RecordStore store = null;
        byte[] result = null;
        try {
            store = RecordStore.openRecordStore("a", true);
            result = store.getRecord(recordId);
        } catch(Exception ex) {
        } finally { if(store != null) try { store.closeRecordStore(); } catch(Exception ex) {} }
        return result;
    }
    /**
     * Write failures are silently dropped.
     */
    private static void writeRecord(int recordId, byte[] data)
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("a", true);
            store.setRecord(recordId, data, 0, data.length);
        } catch(Exception ex) {
        } finally { if(store != null) try { store.closeRecordStore(); } catch(Exception ex) {} }
    }

    /**
     * Sets up count sound slots and two playback channels. channelSound -1 means the channel has
     * no sound.
     */
    private static void initSoundSlots(int count)
    {
        saveBuffer = new byte[count];
        itemTypes = new byte[count];
        players = new Player[count];
        channelPlayers = new Player[2];
        channelPending = new boolean[2];
        channelSound = new int[2];
        channelLoops = new int[2];
        visited = new boolean[2];
        for(int i = 0; i < channelPlayers.length; i++) {
            channelPending[i] = false;
            channelSound[i] = -1;
            channelLoops[i] = 0;
        }
        soundStreams = new ByteArrayInputStream[count];
        detectPhoneModel();
    }

    /**
     * priority is compared in playSoundChannel: a lower number wins, and an equal number replaces
     * the current sound.
     */
    private static void loadSound(byte[] data, int slot, int type, int priority)
    {
        try {
            soundStreams[slot] = new ByteArrayInputStream(data);
            saveBuffer[slot] = (byte)priority;
            itemTypes[slot] = (byte)type;
        } catch(Exception ex) { new StringBuffer().append("EXCEPTION LoadSound(").append(slot).append(")").toString(); }
    }

    // wav and amr sounds use channel 0, all other types channel 1
    public static int channelForFlags(int flags) { return (flags & ~128 & 255) == 1 || (flags & ~128 & 255) == 4 ? 0 : 1; }
    /**
     * A pending request (channelPending) counts as playing even before its Player has started.
     */
    private static boolean isChannelPlaying(int flags)
    {
        int channel = channelForFlags(flags);
        if(channelPending[channel]) return true;

        Player channelPlayer;
        if((channelPlayer = channelPlayers[channel]) != null) {
            try {
                if(channelPlayer.getState() == Player.STARTED) return true;
                else return false;
            } catch(Exception ex) { return false; }
        }
        return false;
    }

    public static void playSound(int soundId)
    {
        // these sound ids are never played
        if(soundId == 1 || soundId == 2 || soundId == 3 || soundId == 4
        || soundId == 6 || soundId == 7 || soundId == 8 || soundId == 9
        || soundId == 14 || soundId == 15 || soundId == 16 || soundId == 17
        || soundId == 20 || soundId == 33) return;
        else playSoundChannel(soundId, 1);
    }

    /**
     * Only queues the request; updateSoundChannels starts it later. loops goes to setLoopCount,
     * where -1 loops forever. The request is dropped when the same sound is already on the
     * channel, or when the new sound's priority number is higher than the current one's.
     */
    public static void playSoundChannel(int soundId, int loops)
    {
        if(soundId == 1 || soundId == 2 || soundId == 3 || soundId == 4
        || soundId == 6 || soundId == 7 || soundId == 8 || soundId == 9
        || soundId == 14 || soundId == 15 || soundId == 16 || soundId == 17
        || soundId == 20 || soundId == 33) return;

        if(!autoAdvance || soundId < 0 || (soundStreams == null && players == null))
          return;

        int channel = channelForFlags(itemTypes[soundId]);
        if(isChannelPlaying(itemTypes[soundId]))  {
            if(soundId == channelSound[channel]) return;
            if(channelSound[channel] >= 0) {
                if(saveBuffer[soundId] > saveBuffer[channelSound[channel]]) return;
                else if(channelSound[channel] == 10 || channelSound[channel] == 11 || channelSound[channel] == 9) {
                    return;
                }
            }
        }
        channelLoops[channel] = loops;
        channelSound[channel] = soundId;
        channelPending[channel] = true;
    }

    public static void vibrateBriefly() {
        // Throttled to one 300 ms vibration per second.
        long elapsed = System.currentTimeMillis() - lastTickTime;
        if(canMove && elapsed > 1000) {
            Display.getDisplay(GloftGREY.instance).vibrate(300);
            lastTickTime = System.currentTimeMillis();
        }
    }

    private static void stopVibration() {
        if(canMove) Display.getDisplay(GloftGREY.instance).vibrate(0);
    }

    /**
     * Starts at most one pending channel per call, because of the return after start(). The
     * pending flag is cleared before creating the Player, so a failed start drops the request.
     */
    private static void updateSoundChannels()
    {
        activeChannelCount = 0;
        if(channelPlayers == null) return;
        for(int channel = 0; channel < channelPlayers.length; channel++) {
            activeChannelCount++;
            if(channelPending[channel]) {
                if(!autoAdvance || channelSound[channel] < 0) return;
                stopChannel(channel);
                channelPending[channel] = false;

                try {
                    byte soundType = itemTypes[channelSound[channel]];
                    Player player = null;
                    // A preloaded Player is reused. Otherwise the stream is rewound first, since
                    // an earlier Player may have consumed it.
                    if(players[channelSound[channel]] != null) player = players[channelSound[channel]];
                    else {
                        soundStreams[channelSound[channel]].reset();
                        player = Manager.createPlayer(soundStreams[channelSound[channel]], mimeTypes[soundType & ~128 & 255]);
                        player.realize();
                        player.prefetch();
                    }
                    channelPlayers[channel] = player;
                    ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(100);
                    player.setLoopCount(channelLoops[channel]);
                    // Some players reject setMediaTime; playback still starts from wherever they
                    // are.
                    try { player.setMediaTime(0L); }
                    catch(Exception ex) {}
                    player.start();
                    return;
                } catch(Exception ex) { new StringBuffer().append("SND_Update channel: ").append(channel).toString(); }
            }
        }
    }

    /**
     * Each step has its own try, so a failing stop or deallocate does not skip the rest, and the
     * slot still ends up null.
     */
    public static void stopChannel(int channel)
    {
        if(channelPlayers[channel] != null) {
            try {
                try { channelPlayers[channel].setMediaTime(0L); } catch(Exception ex) { ex.printStackTrace(); }
                try { channelPlayers[channel].stop(); } catch(Exception ex) { ex.printStackTrace(); }
                try { channelPlayers[channel].deallocate(); } catch(Exception ex) { ex.printStackTrace(); }
                try { channelPlayers[channel].close(); } catch(Exception ex) { ex.printStackTrace(); }
                try { channelPlayers[channel] = null; } catch(Exception ex) { ex.printStackTrace(); }
            } catch(Exception ex) { return; }
        }
    }

    private static void stopAllChannels()
    {
        for(int i = 0; i < channelPlayers.length; i++) { stopChannel(i); }
        for(int i = 0; i < channelPlayers.length; i++) {
           channelPending[i] = false;
           channelSound[i] = -1;
           channelLoops[i] = 0;
        }
    }

    /**
     * Type 2 maps to channel 1. visited marks the channel as paused so pauseAllChannels skips it
     * until resumeChannels clears the flag.
     */
    private static void pauseMusic()
    {
        int channel = channelForFlags(2);
        try {
            channelPlayers[channel].stop();
            visited[channel] = true;
        } catch(Exception ex) {}
    }

    private static void pauseAllChannels()
    {
        for(int i = 0; i < channelPlayers.length; i++) {
            // visited is set before any release so each channel is handled once per pause.
            if(channelPlayers[i] == null || visited[i]) continue;
            visited[i] = true;
            try {
                // looping sounds that are playing are only stopped, the rest are released
                if((itemTypes[channelSound[i]] & 128 & 255) == 0 || !isChannelPlaying(itemTypes[channelSound[i]])) {
                    try { channelPlayers[i].setMediaTime(0L); } catch(Exception ex) { ex.printStackTrace(); }
                    try { channelPlayers[i].stop(); } catch(Exception ex) { ex.printStackTrace(); }
                    try { channelPlayers[i].deallocate(); } catch(Exception ex) { ex.printStackTrace(); }
                    try { channelPlayers[i].close(); } catch(Exception ex) { ex.printStackTrace(); }
                    try { channelPlayers[i] = null; } catch(Exception ex) { ex.printStackTrace(); }
                }
                else channelPlayers[i].stop();
            } catch(Exception ex) {}
        }
    }

    /**
     * Only channels whose sound has the loop bit are restarted. If start fails, the sound is
     * queued again; clearing channelSound first keeps the same-sound check from blocking it.
     */
    private static void resumeChannels()
    {
        for(int i = 0; i < channelPlayers.length; i++) {
            visited[i] = false;
            if(!autoAdvance) return;
            if(channelPlayers[i] != null && (itemTypes[channelSound[i]] & 128 & 255) != 0) {
                try {
                    channelPlayers[i].start();
                } catch(Exception ex) {
                  int soundId = channelSound[i];
                  channelSound[i] = -1;
                  playSoundChannel(soundId, channelLoops[i]);
                }
            }
        }
    }

    /**
     * Special mode loops sound 8 forever. Otherwise the level row gives the sound at index 7, and
     * index 8 == 1 selects 3 loops instead of 1. A negative sound id, or anything already on the
     * music channel, means nothing is queued.
     */
    private static void playLevelMusic()
    {
        byte soundId; int loops;
        if(Actor.specialMode) {
            if(isChannelPlaying(2) || channelSound[channelForFlags(2)] == 8) return;
            soundId = 8; loops = -1;
        } else {
            if(!levelMusicOn) return;
            soundId = roomHeaders[currentLevel][7];
            int looping = roomHeaders[currentLevel][8] == 1 ? 1 : 0;
            if(soundId < 0 || isChannelPlaying(2) || soundId == channelSound[channelForFlags(2)]) return;
            loops = looping != 0 ? 3 : 1;
        }
        playSoundChannel(soundId, loops);
    }

    /**
     * Also blocks later level music. The channel is stopped only while it holds this level's own
     * track.
     */
    private static void stopLevelMusic()
    {
        levelMusicOn = false;
        if(isChannelPlaying(2)) {
           byte soundId = roomHeaders[currentLevel][7];
           int channel = channelForFlags(2);
           if(soundId == channelSound[channel]) {
               stopChannel(channel);
               channelPending[channel] = false;
           }
        }
    }

    private static void playAmbientSound()
    {
        if((isChannelPlaying(2) || 33 == channelSound[channelForFlags(2)])) return;
        playSoundChannel(33, -1);
    }

    /**
     * needsVolumeFix stays true except on platforms starting with SonyEricsson plus one of the
     * listed models. A null platform throws into the catch and also leaves it true.
     */
    private static void detectPhoneModel()
    {
        String platform = null;
        try { platform = System.getProperty("microedition.platform"); } catch(Exception ex) { platform = null; }

        // Detect platform
        try {
            if(!platform.startsWith("SonyEricsson")) return;

            for(int i = 0; i < deviceModels.length; i++) {
                if(deviceModels[i] == null || !platform.startsWith("SonyEricsson" + deviceModels[i])) continue;
                needsVolumeFix = false; return;
            }
        } catch(Exception ex) {
            needsVolumeFix = true;
        }
    }
    /**
     * Layout: a count, then count 4-byte values whose low 16 bits are cumulative frame end
     * offsets, then the data. The last end is the data length, so count must be at least 1.
     * Example: ends 5, 12 give frame 0 as bytes 0..4 and frame 1 as bytes 5..11.
     */
    private static void loadFrameData(int setIndex, byte[] data) {
        int offset = 0;
        int count = readInt(data, 0);
        offset += 4;
        frameOffsets[setIndex] = new short[count];
        for(int i = 0; i < count; i++) {
            frameOffsets[setIndex][i] = (short)(readInt(data, offset) & 65535);
            offset += 4;
        }
        soundData[setIndex] = new byte[frameOffsets[setIndex][count - 1] & 65535];
        for(int i = 0; i < soundData[setIndex].length; i++) {
           soundData[setIndex][i] = data[offset++];
        }
    }

    private static void releaseFrame(int setIndex) {
        frameOffsets[setIndex] = null;
        soundData[setIndex] = null;
        System.gc();
    }

    /**
     * Returns -1 for any invalid set or frame. Frame 0 starts at 0, and later frames start at the
     * previous frame's end.
     */
    private static int getFrameStart(int setIndex, int frame) {
        if(setIndex < 0 || setIndex >= 20 || soundData[setIndex] == null || frameOffsets[setIndex] == null || frame < 0 || frame >= frameOffsets[setIndex].length) return -1;
        if(frame == 0) return 0;
        return frameOffsets[setIndex][frame - 1] & 65535;
    }

    /**
     * baseValue is the frame start, so a -1 start from getFrameStart yields -1 here too.
     */
    private static int getFrameLength(int setIndex, int frame, int baseValue) {
        if(setIndex < 0 || setIndex >= 20 || soundData[setIndex] == null || frameOffsets[setIndex] == null || frame < 0 || frame >= frameOffsets[setIndex].length || baseValue < 0) return -1;
        return (frameOffsets[setIndex][frame] & 65535) - baseValue;
    }

    public static void setDrawFlags(int flags)
    {
        drawFlags = flags;
    }

    public static void setCellPosition(int index, int value)
    {
        // Indexes of 10 or more are ignored.
        if(index < 10) cellPositions[index] = value;
    }
    // ===========================================================================

    // ================== DRAWING SYSTEM =========================================
    private static void resetCachedSet() {
        cachedSetIndex = -1;
    }

    public static boolean drawSprite(Graphics graphics, Sprite[] spriteSet, Sprite anchor, int setIndex, int frame, int spriteIndex, int x, int y, int width, int alignWidth, int layer, int flags)
    {
        // Wrap state is cached per (setIndex, frame), with itemCount holding the frame. Changing
        // either restarts wrapping from page 0.
        if(setIndex != cachedSetIndex || frame != itemCount) {
            currentColumn = 0; lineIndex = 0;
            cachedSetIndex = setIndex;
            itemCount = frame;
            currentLayer = (byte)spriteIndex;
            lineHeight = spriteSet[spriteIndex].lineSpacing;
            textPalette = 0; textArgIndex = 0;
        }

        int frameStart = getFrameStart(setIndex, frame);
        int frameLength = getFrameLength(setIndex, frame, frameStart);
        return drawFrameEntries(graphics, spriteSet, anchor, soundData[setIndex], frameStart, frameLength, x, y, width, alignWidth, layer, flags);
    }

    public static int getSetWidthAt(Sprite[] spriteSet, Sprite anchor, int setIndex, int frame, int spriteIndex, int width, int alignWidth, int layer)
    {
        if(setIndex != cachedSetIndex || frame != itemCount) {
            currentColumn = 0; lineIndex = 0;
            cachedSetIndex = setIndex;
            itemCount = frame;
            currentLayer = (byte)spriteIndex;
            lineHeight = spriteSet[spriteIndex].lineSpacing;
            textPalette = 0; textArgIndex = 0;
        }
        // Pages below currentColumn are already wrapped. Otherwise wrapping resumes after the
        // break recorded at eventQueue[columnFirstItem[currentColumn]].
        if(layer >= currentColumn) {
            int frameStart = getFrameStart(setIndex, frame);
            int frameLength = getFrameLength(setIndex, frame, frameStart);
            int start = currentColumn == 0 ? frameStart : eventQueue[columnFirstItem[currentColumn]] + 1;
            int length = currentColumn == 0 ? frameLength : frameStart + frameLength - start;
            wrapText(spriteSet, anchor, soundData[setIndex], start, length, width, alignWidth, layer);
        }

        return pageMaxWidths[layer];
    }

    public static int getSetHeightAt(Sprite[] spriteSet, Sprite anchor, int setIndex, int frame, int spriteIndex, int width, int alignWidth, int layer)
    {
        if(setIndex != cachedSetIndex || frame != itemCount) {
            currentColumn = 0; lineIndex = 0;
            cachedSetIndex = setIndex;
            itemCount = frame;
            currentLayer = (byte)spriteIndex;
            lineHeight = spriteSet[spriteIndex].lineSpacing;
            textPalette = 0; textArgIndex = 0;
        }
        if(layer >= currentColumn) {
            int frameStart = getFrameStart(setIndex, frame);
            int frameLength = getFrameLength(setIndex, frame, frameStart);
            int start = currentColumn == 0 ? frameStart : eventQueue[columnFirstItem[currentColumn]] + 1;
            int length = currentColumn == 0 ? frameLength : frameStart + frameLength - start;
            wrapText(spriteSet, anchor, soundData[setIndex], start, length, width, alignWidth, layer);
        }

        return columnHeights[layer];
    }

    private static int countVisibleEntries(Sprite[] spriteSet, Sprite anchor, int setIndex, int frame, int spriteIndex, int width, int alignWidth)
    {
       if(setIndex != cachedSetIndex || frame != itemCount) {
           currentColumn = 0; lineIndex = 0;
           cachedSetIndex = setIndex;
           itemCount = frame;
           currentLayer = (byte)spriteIndex;
           lineHeight = spriteSet[spriteIndex].lineSpacing;
           textPalette = 0; textArgIndex = 0;
       }

       int frameStart = getFrameStart(setIndex, frame);
       int frameLength = getFrameLength(setIndex, frame, frameStart);
       int layer = 0;
       int lastEntry = frameStart-1;

       // Wraps page after page until a page's last break reaches the final byte of the frame. The
       // loop runs at least once, even for an empty frame.
       do {
           int start = lastEntry + 1;
           int length = currentColumn == 0 ? frameLength : frameStart + frameLength - start;
           lastEntry = wrapText(spriteSet, anchor, soundData[setIndex], start, length, width, alignWidth, layer);
           layer++;
       } while(lastEntry < frameStart + frameLength - 1);
       return currentColumn;
    }

    private static boolean drawFrameEntries(Graphics graphics, Sprite[] spriteSet, Sprite anchor, byte[] data, int start, int length, int x, int y, int width, int alignWidth, int layer, int flags)
    {
        int baseX = x;
        Sprite.bindGraphics(graphics);

        if(layer >= currentColumn) {
            int firstFrame = currentColumn == 0 ? start : eventQueue[columnFirstItem[currentColumn]] + 1;
            wrapText(spriteSet, anchor, data, firstFrame, currentColumn == 0 ? length : start + length - firstFrame, width, alignWidth, layer);
        }

        if((flags & 16) == 0) {
            // Flag 16 keeps y at the top and 32 aligns to the bottom; otherwise the page is
            // centered. Subtraction binds before >>, so alignWidth 100 with page height 40 adds
            // 30.
            if((flags & 32) != 0) { y += alignWidth - columnHeights[layer]; }
            else { y += alignWidth - columnHeights[layer] >> 1; }
        }

        // The page sets its own layer and palette source; both are restored afterwards so the
        // cached wrap state stays valid for the next call.
        byte savedActiveLayer2 = textArgIndex;
        textArgIndex = slotFlags[layer];
        byte savedCurrentLayer = currentLayer;
        currentLayer = columnSources[layer];

        if((drawFlags & 4) == 0) spriteSet[currentLayer].setPalette(pagePalettes[layer]);

        int entryEnd = columnFirstItem[layer + 1];
        for(int entry = columnFirstItem[layer]; entry < entryEnd; entry++) {
            // eventIds holds each line's width, so flag 8 right-aligns and flag 1 centers within
            // width. Otherwise x stays at the last value set, which is baseX unless alignment
            // changed it.
            if((flags & 8) != 0) { x = baseX + width - eventIds[entry]; } // RIGHT
            else if((flags & 1) != 0) { x = baseX + (width - eventIds[entry] >> 1); } // HCENTER

            int entryStart = entry == 0 ? start : eventQueue[entry - 1] + 1;
            int entryHeight = baseHeight(spriteSet[lineFonts[entry]]);

            // drawFlags bit 1 underlines every line; bit 2 underlines only the page's last line.
            if((drawFlags & 3) != 0 && (entry == entryEnd - 1 || (drawFlags & 1) != 0)) {
                graphics.setColor(6934259);
                graphics.drawLine(baseX - outlineWidth, y + entryHeight + (lineHeight >> 1), baseX + width + outlineWidth, y + entryHeight + (lineHeight >> 1));
            }
            if((drawFlags & 8) == 0) {
                // Offsetting by the height difference lines up the baselines of lines drawn with
                // sprites of different heights.
                drawWrapped(spriteSet, anchor, data, entryStart, eventQueue[entry] - entryStart, x, y + (entryHeight - baseHeight(spriteSet[currentLayer])));
            }
            if(entry < entryEnd - 1) y += lineHeight + entryHeight;
        }
        textArgIndex = savedActiveLayer2;
        currentLayer = savedCurrentLayer;
        // True when this page ends exactly at the frame's end, meaning it is the last page.
        if(columnStarts[layer + 1] == start + length) return true; else return false;
    }
    // =================================================================================

    /*
     * Breaks the text into lines no wider than maxWidth and pages no taller than maxHeight.
     * Inline codes: %<digits>n number argument, %i icon frame, %f font, %p font frame,
     * %j page break, \n line break. Stops once a page after lastPage is started and returns
     * the position reached.
     */
    private static int wrapText(Sprite[] sprites, Sprite sprite, byte[] text, int start, int length, int maxWidth, int maxHeight, int lastPage) {
        int end = start + length;
        int breakPos = 0;
        int widthAtBreak = 0;
        byte fontAtBreak = 0;
        byte argAtBreak = 0;
        byte pageFont = currentLayer;
        byte pageFrame = textPalette;
        byte pageArg = textArgIndex;
        int lineDone = 0;
        int firstLine = 0;
        int fontHeight = GameCanvas.baseHeight(sprites[currentLayer]);
        // Page 0 is set up only on a fresh measurement, meaning lineIndex was reset to 0. Otherwise
        // the existing tables are extended.
        if (lineIndex == 0) {
            eventIds[0] = 0;
            columnStarts[0] = 0;
            columnFirstItem[0] = 0;
            columnSources[0] = pageFont;
            slotFlags[0] = 0;
            lineFonts[0] = pageFont;
            pagePalettes[0] = pageFrame;
            firstLine = 1;
        }
        // The step adds charLength, so the second byte of a two-byte character is never read as a
        // character of its own.
        for (int pos = start; pos < end; pos += GameCanvas.charLength(text, pos) + 1) {
            int ch = GameCanvas.readChar(text, pos);
            if (ch > 32) {
                measure: {
                    if (ch == 37) {
                        ch = text[++pos] & 0xFF;
                        int padding = -1;
                        while (ch >= 48 && ch <= 57) {
                            if (padding < 0) {
                                padding = 0;
                            }
                            padding = padding * 10 + (ch - 48);
                            ch = text[++pos] & 0xFF;
                        }
                        // A padded number is measured as padding copies of the zero glyph,
                        // whatever its value, so the drawing pass takes exactly this width.
                        for (int i = 0; i < padding; ++i) {
                            int glyphIndex = Sprite.charIndex[48] & 0xFF;
                            int glyph = sprites[currentLayer].fmoduleIds[glyphIndex] & 0xFF;
                            eventIds[lineIndex] += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].fmoduleX[glyphIndex] + sprites[currentLayer].fmoduleX[0];
                        }
                        if (ch == 110) {
                            if (padding == -1) {
                                int count = GameCanvas.formatNumber(cellPositions[textArgIndex], 10, -1);
                                for (int i = 0; i < count; ++i) {
                                    int glyphIndex = Sprite.charIndex[digits[i]] & 0xFF;
                                    int glyph = sprites[currentLayer].fmoduleIds[glyphIndex] & 0xFF;
                                    eventIds[lineIndex] += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].fmoduleX[glyphIndex] + sprites[currentLayer].fmoduleX[0];
                                }
                            }
                            // Each %n consumes the next entry of cellPositions. An %i without
                            // inline digits does the same, so both passes must consume arguments
                            // in the same order.
                            ++textArgIndex;
                            break measure;
                        }
                        if (ch == 105) {
                            int frame;
                            if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                                int value = text[++pos];
                                while (true) {
                                    frame = value - 48;
                                    if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                    value = frame * 10 + text[++pos];
                                }
                            } else {
                                frame = cellPositions[textArgIndex];
                                ++textArgIndex;
                            }
                            if (sprite != null && frame < sprite.frameFModuleCounts.length) {
                                int[] bounds = GameCanvas.getFrameBounds(sprite, frame);
                                eventIds[lineIndex] += bounds[2] - bounds[0] + sprites[currentLayer].fmoduleX[0];
                            }
                            break measure;
                        }
                        if (ch == 102) {
                            int value = text[++pos];
                            int font;
                            while (true) {
                                font = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = font * 10 + text[++pos];
                            }
                            if (font < sprites.length) {
                                if ((fontHeight = GameCanvas.baseHeight(sprites[font])) > GameCanvas.baseHeight(sprites[lineFonts[lineIndex]])) {
                                    lineFonts[lineIndex] = (byte)font;
                                }
                                currentLayer = (byte)font;
                                textPalette = 0;
                            }
                            break measure;
                        }
                        if (ch == 112) {
                            int value = text[++pos];
                            int frame;
                            while (true) {
                                frame = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = frame * 10 + text[++pos];
                            }
                            if (frame < sprites[currentLayer].paletteCount) {
                                textPalette = (byte)frame;
                            }
                            break measure;
                        }
                        if (ch == 106) {
                            // The byte after the %j code is consumed with it, so the next page
                            // starts two bytes past the code. The drawing pass skips the same
                            // byte.
                            eventQueue[lineIndex] = ++pos;
                            eventIds[lineIndex] = widthAtBreak;
                            lineFonts[lineIndex] = fontAtBreak;
                            textArgIndex = argAtBreak;
                            eventIds[lineIndex] -= sprites[currentLayer].fmoduleX[0];
                            if (firstLine != 0) {
                                columnHeights[currentColumn] = sprites[lineFonts[lineIndex]].heights[0] & 0xFF;
                            } else {
                                columnHeights[currentColumn] += lineHeight + (sprites[lineFonts[lineIndex]].heights[0] & 0xFF);
                            }
                            GameCanvas.growPageBuffer();
                            columnStarts[currentColumn] = eventQueue[lineIndex] + 1;
                            columnFirstItem[currentColumn] = lineIndex + 1;
                            slotFlags[currentColumn] = textArgIndex;
                            columnSources[currentColumn] = currentLayer;
                            pagePalettes[currentColumn] = textPalette;
                            firstLine = 1;
                            // A new line slot is opened only when more text follows. This keeps
                            // lineIndex on the last real line. The open line's end is set to the
                            // break, so a later call resumes after it (at
                            // eventQueue[columnFirstItem[currentColumn]] + 1).
                            if (pos < end - 1) {
                                GameCanvas.growLineBuffer();
                                eventQueue[lineIndex] = pos;
                                eventIds[lineIndex] = 0;
                                lineFonts[lineIndex] = currentLayer;
                                breakPos = 0;
                            }
                            // Measuring stops as soon as a page beyond lastPage is opened. The
                            // returned position is where the caller can resume.
                            if (lastPage < currentColumn) {
                                return pos;
                            }
                            pageFont = currentLayer;
                            pageFrame = textPalette;
                            pageArg = textArgIndex;
                            break measure;
                        }
                        // Unknown codes are ignored. Only "%%" falls through, and it is measured
                        // as a literal '%'.
                        if (ch != 37) break measure;
                    } else if (ch == 92 && (text[pos + 1] & 0xFF) == 110) {
                        eventQueue[lineIndex] = ++pos;
                        lineDone = 1;
                        break measure;
                    }
                    int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                    int glyph = sprites[currentLayer].fmoduleIds[glyphIndex] & 0xFF;
                    eventIds[lineIndex] += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].fmoduleX[glyphIndex] + sprites[currentLayer].fmoduleX[0];
                }
                // too wide: go back to the last space and end the line there
                if (eventIds[lineIndex] > maxWidth && breakPos > 0) {
                    // Rewinds to the last space. The loop step then resumes just past it.
                    // Restoring textArgIndex makes the words moved to the next line consume their
                    // %n or %i arguments again.
                    eventQueue[lineIndex] = breakPos;
                    eventIds[lineIndex] = widthAtBreak;
                    lineFonts[lineIndex] = fontAtBreak;
                    textArgIndex = argAtBreak;
                    pos = breakPos;
                    lineDone = 1;
                }
            } else if (ch == 32) {
                // Saves the state before this space's width is added. A line broken here then
                // neither includes the space's width nor counts arguments consumed after it.
                breakPos = pos;
                widthAtBreak = eventIds[lineIndex];
                fontAtBreak = lineFonts[lineIndex];
                argAtBreak = textArgIndex;
                eventIds[lineIndex] += GameCanvas.charWidth(sprites[currentLayer], 0) + sprites[currentLayer].fmoduleX[0];
            } else if (ch == 10) {
                eventQueue[lineIndex] = pos;
                lineDone = 1;
            }
            int extra = GameCanvas.charLength(text, pos);
            // True when this character is the last one in the text. A two-byte final character
            // counts through extra. The final line is closed even if it has no line break.
            if (pos + extra == end - 1) {
                eventQueue[lineIndex] = end;
                lineDone = 1;
            }
            if (lineDone != 0) {
                // Each glyph adds spacing[0] after itself, so the last one's spacing is taken off
                // the line width.
                eventIds[lineIndex] -= sprites[currentLayer].fmoduleX[0];
                if (firstLine != 0) {
                    columnHeights[currentColumn] = fontHeight;
                    pageMaxWidths[currentColumn] = eventIds[lineIndex];
                    firstLine = 0;
                } else {
                    int step = lineHeight + fontHeight;
                    columnHeights[currentColumn] += step;
                    if (columnHeights[currentColumn] > maxHeight) {
                        // line does not fit: it starts a new page
                        columnHeights[currentColumn] -= step;
                        GameCanvas.growPageBuffer();
                        // The new page starts one byte after the end of the previous line and
                        // begins with the current line, which has not yet been added to any page.
                        columnStarts[currentColumn] = eventQueue[lineIndex - 1] + 1;
                        columnFirstItem[currentColumn] = lineIndex;
                        columnHeights[currentColumn] = fontHeight;
                        pageMaxWidths[currentColumn] = eventIds[lineIndex];
                        slotFlags[currentColumn] = pageArg;
                        columnSources[currentColumn] = pageFont;
                        pagePalettes[currentColumn] = pageFrame;
                    } else if (eventIds[lineIndex] > pageMaxWidths[currentColumn]) {
                        pageMaxWidths[currentColumn] = eventIds[lineIndex];
                    }
                }
                // Like the page-break case, this opens a line slot only when text remains, so
                // eventIds[lineIndex] afterwards is the last line's width.
                if (pos + extra < end - 1) {
                    GameCanvas.growLineBuffer();
                    eventIds[lineIndex] = 0;
                    lineFonts[lineIndex] = currentLayer;
                    breakPos = 0;
                }
                if (lastPage < currentColumn) {
                    return pos;
                }
                // Saves font, icon frame and argument index as they stand at the start of the next
                // line. If that line later spills onto a new page, the page can be drawn starting
                // from this state.
                pageFont = currentLayer;
                pageFrame = textPalette;
                pageArg = textArgIndex;
                lineDone = 0;
            }
        }
        // Closes the last page with a sentinel entry, so page p always runs from columnStarts[p]
        // to columnStarts[p + 1], and from line columnFirstItem[p] to columnFirstItem[p + 1] - 1.
        // After this, currentColumn holds the page count.
        GameCanvas.growPageBuffer();
        columnStarts[currentColumn] = end;
        columnFirstItem[currentColumn] = lineIndex + 1;
        return start + length;
    }

    private static void drawWrapped(Sprite[] sprites, Sprite sprite, byte[] text, int start, int length, int x, int y) {
        int penX = x;
        int penY = y - sprites[currentLayer].fmoduleY[0];
        int fontHeight = GameCanvas.baseHeight(sprites[currentLayer]);
        int end = start + length;
        for (int pos = start; pos < end; pos += GameCanvas.charLength(text, pos) + 1) {
            int ch = GameCanvas.readChar(text, pos);
            int advance;
            if (ch > 32) {
                if (ch == 37) {
                    ch = text[++pos] & 0xFF;
                    int padding = -1;
                    while (ch >= 48 && ch <= 57) {
                        if (padding < 0) {
                            padding = 0;
                        }
                        padding = padding * 10 + (ch - 48);
                        ch = text[++pos] & 0xFF;
                    }
                    if (ch == 110) {
                        int count = GameCanvas.formatNumber(cellPositions[textArgIndex], 10, padding);
                        int i = 0;
                        while (i < count) {
                            // leading zeros of a padded number are skipped but keep their width
                            if (digits[i] != 48) {
                                padding = 0;
                            }
                            int glyphIndex = Sprite.charIndex[digits[i]] & 0xFF;
                            int glyph = sprites[currentLayer].fmoduleIds[glyphIndex] & 0xFF;
                            // Padded digits are drawn right-aligned, and leading zeros only take
                            // up space. For example, %3n with 5 gives "005": the two zeros are
                            // skipped and the 5 is drawn in the third cell. A value of 0 gives
                            // "000", and only its last zero is drawn, because padding has counted
                            // down to 1 by then. Without padding, padding is -1, so every digit is
                            // drawn.
                            if (padding <= 1) {
                                sprites[currentLayer].drawGlyph(0, glyphIndex, penX, penY, 0);
                            }
                            penX += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].fmoduleX[glyphIndex] + sprites[currentLayer].fmoduleX[0];
                            ++i;
                            --padding;
                        }
                        ++textArgIndex;
                        continue;
                    }
                    if (ch == 105) {
                        int frame;
                        if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                            int value = text[++pos];
                            while (true) {
                                frame = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = frame * 10 + text[++pos];
                            }
                        } else {
                            frame = cellPositions[textArgIndex];
                            ++textArgIndex;
                        }
                        // An icon frame that is missing, or has no icon sprite, draws nothing and
                        // takes no space, matching the measuring pass.
                        if (sprite == null || frame >= sprite.frameFModuleCounts.length) continue;
                        sprite.drawFrame(frame, penX, penY, 0);
                        int[] bounds = GameCanvas.getFrameBounds(sprite, frame);
                        advance = bounds[2] - bounds[0];
                    } else {
                        if (ch == 102) {
                            int value = text[++pos];
                            int font;
                            while (true) {
                                font = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = font * 10 + text[++pos];
                            }
                            if (font < sprites.length) {
                                // Keeps the bottom of the glyphs level when the font changes. For
                                // example, going from height 12 to height 8 moves penY down by 4.
                                penY += fontHeight - GameCanvas.baseHeight(sprites[font]);
                                currentLayer = (byte)font;
                                sprites[font].setPalette(0);
                            }
                            fontHeight = GameCanvas.baseHeight(sprites[currentLayer]);
                            continue;
                        }
                        if (ch == 112) {
                            int value = text[++pos];
                            int frame;
                            while (true) {
                                frame = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = frame * 10 + text[++pos];
                            }
                            if (frame < sprites[currentLayer].paletteCount) {
                                sprites[currentLayer].setPalette(frame);
                            }
                            continue;
                        }
                        if (ch == 106) {
                            // Skips the byte after %j, matching the measuring pass.
                            ++pos;
                            continue;
                        }
                        // Unknown codes draw nothing. "%%" draws a literal '%'.
                        if (ch != 37) continue;
                        int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                        int glyph = sprites[currentLayer].fmoduleIds[glyphIndex] & 0xFF;
                        sprites[currentLayer].drawGlyph(0, glyphIndex, penX, penY, 0);
                        advance = GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].fmoduleX[glyphIndex];
                    }
                } else {
                    if (ch == 92 && (text[pos + 1] & 0xFF) == 110) {
                        penX = x;
                        ++pos;
                        continue;
                    }
                    int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                    int glyph = sprites[currentLayer].fmoduleIds[glyphIndex] & 0xFF;
                    sprites[currentLayer].drawGlyph(0, glyphIndex, penX, penY, 0);
                    advance = GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].fmoduleX[glyphIndex];
                }
            } else {
                // Other control bytes below 32 take no space. A newline byte advances like a space
                // here.
                if (ch != 32 && ch != 10) continue;
                advance = GameCanvas.charWidth(sprites[currentLayer], 0);
            }
            penX += advance + sprites[currentLayer].fmoduleX[0];
        }
    }

    private static void growLineBuffer() {
        ++lineIndex;
        int length = eventQueue.length;
        if (lineIndex >= length) {
            System.out.println("STR TOOLS WARNING: carry buffer is too small, change to " + (length + 100));
            // The three per-line tables grow together by 100 entries, since every line index must
            // be valid in all of them.
            int[][] grown = new int[2][length + 100];
            byte[] grownFonts = new byte[length + 100];
            int i = 0;
            while (i < length) {
                grown[0][i] = GameCanvas.eventQueue[i];
                grown[1][i] = GameCanvas.eventIds[i];
                grownFonts[i] = GameCanvas.lineFonts[i];
                ++i;
            }
            // The old arrays are released before gc so that only the grown copies stay referenced.
            eventQueue = null;
            eventIds = null;
            lineFonts = null;
            System.gc();
            eventQueue = grown[0];
            eventIds = grown[1];
            lineFonts = grownFonts;
        }
    }

    private static void growPageBuffer() {
        ++currentColumn;
        int length = columnStarts.length;
        if (currentColumn >= length) {
            System.out.println("STR TOOLS WARNING: page buffer is too small, change to: " + (length + 10));
            // All seven per-page tables grow together by 10 entries, keeping one page index valid
            // in each.
            int[][] grown = new int[4][length + 10];
            byte[][] grownBytes = new byte[3][length + 10];
            int i = 0;
            while (i < length) {
                grown[0][i] = columnStarts[i];
                grown[1][i] = columnFirstItem[i];
                grown[2][i] = columnHeights[i];
                grown[3][i] = pageMaxWidths[i];
                grownBytes[0][i] = slotFlags[i];
                grownBytes[1][i] = columnSources[i];
                grownBytes[2][i] = pagePalettes[i];
                ++i;
            }
            columnStarts = null;
            columnFirstItem = null;
            columnHeights = null;
            pageMaxWidths = null;
            slotFlags = null;
            columnSources = null;
            pagePalettes = null;
            System.gc();
            columnStarts = grown[0];
            columnFirstItem = grown[1];
            columnHeights = grown[2];
            pageMaxWidths = grown[3];
            slotFlags = grownBytes[0];
            columnSources = grownBytes[1];
            pagePalettes = grownBytes[2];
        }
    }

    public static void drawPage(Graphics graphics, Sprite[] sprites, Sprite sprite, int bank, int entry, int fontIndex, int x, int y, int anchor) {
        int start = GameCanvas.getFrameStart(bank, entry);
        int length = GameCanvas.getFrameLength(bank, entry, start);
        // Layout state must be reset before renderPage, because both passes read and advance
        // currentLayer, textArgIndex and the line index.
        lineIndex = 0;
        textArgIndex = 0;
        currentLayer = (byte)fontIndex;
        currentColumn = 0;
        cachedSetIndex = bank;
        itemCount = entry;
        lineHeight = sprites[fontIndex].lineSpacing;
        textPalette = 0;
        GameCanvas.resetCachedSet();
        GameCanvas.renderPage(graphics, sprites, sprite, soundData[bank], start, length, x, y, anchor);
    }

    private static void renderPage(Graphics graphics, Sprite[] sprites, Sprite sprite, byte[] text, int start, int length, int x, int y, int anchor) {
        Sprite.bindGraphics(graphics);
        // horizontal or vertical anchor bits need the text measured first
        if ((anchor & 43) != 0) {
            GameCanvas.wrapText(sprites, sprite, text, start, length, 61440, 320, 0);
            // Measuring consumed the arguments and may have changed the font, so the index and the
            // font are reset to let drawing read them again from the first.
            textArgIndex = 0;
            currentLayer = columnSources[0];
            // Anchor bits as in Graphics: 8 is RIGHT and 1 is HCENTER. The shift uses the width of
            // the last measured line.
            if ((anchor & 8) != 0) {
                x -= eventIds[lineIndex];
            } else if ((anchor & 1) != 0) {
                x -= eventIds[lineIndex] >> 1;
            }
            // 32 is BOTTOM and 2 is VCENTER, measured with the current font's height.
            if ((anchor & 32) != 0) {
                y -= GameCanvas.baseHeight(sprites[currentLayer]);
            } else if ((anchor & 2) != 0) {
                y -= GameCanvas.baseHeight(sprites[currentLayer]) >> 1;
            }
        }
        if ((drawFlags & 3) != 0) {
            int fontHeight = GameCanvas.baseHeight(sprites[lineFonts[lineIndex]]);
            int width = eventIds[lineIndex];
            graphics.setColor(6934259);
            graphics.drawLine(x - outlineWidth, y + fontHeight + (lineHeight >> 1) - sprites[currentLayer].fmoduleY[0], x + width + outlineWidth, y + fontHeight + (lineHeight >> 1) - sprites[currentLayer].fmoduleY[0]);
        }
        // With bit 8 of drawFlags set, the text is only measured, and the optional line is drawn
        // without the glyphs.
        if ((drawFlags & 8) == 0) {
            GameCanvas.drawWrapped(sprites, sprite, text, start, length, x, y);
        }
    }

    private static int charWidth(Sprite sprite, int glyph) {
        int width = sprite.charWidths[glyph] & 0xFF;
        if ((activeFlags & 1) != 0) {
            // Scales by a percentage. For example, a width of 7 at 150 becomes 7*150/100 = 10,
            // because the result is truncated.
            width = width * bankTable[0][0] / 100;
        }
        return width;
    }

    private static int baseHeight(Sprite sprite) {
        int height = sprite.heights[0] & 0xFF;
        if ((activeFlags & 1) != 0) {
            height = height * bankTable[0][0] / 100;
        }
        return height;
    }

    private static int measureText(Sprite sprite, int bank, int entry) {
        int start = GameCanvas.getFrameStart(bank, entry);
        int length = GameCanvas.getFrameLength(bank, entry, start);
        lineIndex = 0;
        textArgIndex = 0;
        GameCanvas.resetCachedSet();
        return GameCanvas.measureBytes(sprite, soundData[bank], start, length);
    }

    public static int getFontHeight(Sprite sprite) {
        return GameCanvas.baseHeight(sprite);
    }

    private static int measureBytes(Sprite sprite, byte[] text, int start, int length) {
        Sprite.lineY = GameCanvas.baseHeight(sprite);
        int width = 0;
        int end = start + length;
        for (int i = start; i < end; ++i) {
            int ch = GameCanvas.readChar(text, i);
            if (ch > 32) {
                int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                width += GameCanvas.charWidth(sprite, sprite.fmoduleIds[glyphIndex] & 0xFF) - sprite.fmoduleX[glyphIndex] + sprite.fmoduleX[0];
                i += GameCanvas.charLength(text, i);
                continue;
            }
            if (ch == 32) {
                width += GameCanvas.charWidth(sprite, 0) + sprite.fmoduleX[0];
                continue;
            }
            if (ch != 10) continue;
            // Records each line's width and opens the next line slot. Inline codes are not
            // interpreted here. Empty text returns -spacing[0].
            eventIds[lineIndex] = width - sprite.fmoduleX[0];
            GameCanvas.growLineBuffer();
            width = 0;
            Sprite.lineY += sprite.lineSpacing + GameCanvas.baseHeight(sprite);
        }
        eventIds[lineIndex] = width - sprite.fmoduleX[0];
        return eventIds[lineIndex];
    }

    // Writes value into digits, zero-padded to width characters (its own length when width < 0).
    private static int formatNumber(int value, int radix, int width) {
        // Counts digits when no width is given. For example, 305 gives 3, and 0 is forced to 1. A
        // negative value gives width 0 and writes nothing.
        if (width < 0) {
            int rest = value;
            width = 0;
            while (rest >= 1) {
                rest /= radix;
                ++width;
            }
            if (value == 0) {
                width = 1;
            }
        }
        // Fills from the right, so a value wider than width keeps only its low digits: 12345 at
        // width 3 gives "345". A radix above 16 would index past hexDigits.
        int i = width;
        while (i != 0) {
            digits[i - 1] = hexDigits[value % radix];
            --i;
            value /= radix;
        }
        return width;
    }

    // Decodes a one- or two-byte UTF-8 character.
    private static int readChar(byte[] text, int pos) {
        // A lead byte 110xxxxx joins its 5 bits with the 6 low bits of the next byte. For example,
        // 0xC3 0xA9 gives 0xE9. Longer sequences are not combined.
        return (text[pos] & 0xE0) == 192 ? (text[pos] & 0x1F) << 6 | text[pos + 1] & 0x3F : text[pos] & 0xFF;
    }

    // Number of extra bytes taken by the character at pos.
    private static int charLength(byte[] text, int pos) {
        return (text[pos] & 0xE0) == 192 ? 1 : 0;
    }

    private static int drawSprite(Graphics graphics, Sprite[] sprites, Sprite sprite, int bank, int entry, int fontIndex, int x, int y, int areaWidth, int areaHeight, int anchor, int firstPage, int lastPage, int flags) {
        // The page tables are kept while the same bank and entry are drawn again. Bit 1 of flags
        // forces a fresh layout.
        if (bank != GameCanvas.cachedSetIndex || entry != itemCount || (flags & 1) != 0) {
            currentColumn = 0;
            lineIndex = 0;
            cachedSetIndex = bank;
            itemCount = entry;
            currentLayer = (byte)fontIndex;
            lineHeight = sprites[fontIndex].lineSpacing;
            textPalette = 0;
            textArgIndex = 0;
        }
        int start = GameCanvas.getFrameStart(bank, entry);
        int length = GameCanvas.getFrameLength(bank, entry, start);
        return GameCanvas.drawColumn(graphics, sprites, sprite, soundData[bank], start, length, x, y, areaWidth, areaHeight, anchor, firstPage, lastPage, flags);
    }

    // Draws one column of wrapped text. Bit 1 of the result is set once the reveal reached the column's end,
    // bit 0 when the following column starts at the end of the text.
    private static int drawColumn(Graphics g, Sprite[] sprites, Sprite font, byte[] text, int textStart, int textLength, int x, int y, int width, int height, int columnIndex, int align, int speed, int state) {
        int result;
        result = 0;
        int itemStart = currentColumn == 0 ? textStart : eventQueue[columnFirstItem[currentColumn]] + 1;
        int startX = x;
        int startY = y;

        Sprite.bindGraphics(g);
        if (columnIndex >= currentColumn) {
            wrapText(sprites, font, text, itemStart, currentColumn == 0 ? textLength : textStart + textLength - itemStart, width, height, columnIndex);
        }
        int itemEnd = columnFirstItem[columnIndex + 1];

        // With state bit 8, blockCount counts whole lines; otherwise it is an offset into text.
        if ((state & 1) != 0) {
            // State bit 1 restarts the reveal at the start of this column, and bit 2 below shows
            // the whole column at once.
            blockCount = (state & 8) != 0 ? columnFirstItem[columnIndex] : itemStart + speed;
        }
        if ((state & 2) != 0) {
            blockCount = (state & 8) != 0 ? itemEnd : eventQueue[itemEnd - 1];
        }

        // Operator precedence makes this (height - column height) / 2, which centres the column
        // vertically.
        int curY = y + (height - columnHeights[columnIndex] >> 1);
        if ((state & 4) != 0) {
            // With state bit 4 the column grows upward from its middle: each revealed line raises
            // the top by its height, but the top never goes above the centred position.
            int curYMax = startY + ((height - columnHeights[columnIndex] >> 1) + (columnHeights[columnIndex] >> 1));
            for (int j = columnFirstItem[columnIndex]; j < columnFirstItem[columnIndex + 1]; ++j) {
                int itemBegin = j == 0 ? textStart : eventQueue[j - 1] + 1;
                if ((state & 8) != 0 ? blockCount < j : blockCount < itemBegin) {
                    break;
                }
                curYMax -= lineHeight + baseHeight(sprites[lineFonts[j]]);
            }
            if (curYMax > curY) {
                curY = curYMax;
            }
        }

        // Both layer fields are global and are read while drawing, so they are switched to this
        // column's values and restored before returning.
        byte serviceActiveLayer = textArgIndex;
        byte serviceCurrentLayer = currentLayer;
        textArgIndex = slotFlags[columnIndex];
        currentLayer = columnSources[columnIndex];
        if ((drawFlags & 4) == 0) {
            sprites[currentLayer].setPalette(pagePalettes[columnIndex]);
        }
        for (int i = columnFirstItem[columnIndex]; i < itemEnd; ++i) {
            if ((align & 8) != 0) {
                // Align bit 8 right-aligns each line by its pixel width in eventIds, and bit 1
                // centres it.
                x = startX + width - eventIds[i];
            } else if ((align & 1) != 0) {
                x = startX + (width - eventIds[i] >> 1);
            }
            int lineStart = i == 0 ? textStart : eventQueue[i - 1] + 1;
            int lineLength;
            if ((state & 8) != 0) {
                if (blockCount < i) {
                    break;
                }
                lineLength = eventQueue[i] - lineStart;
            } else {
                if (blockCount < lineStart) {
                    break;
                }
                lineLength = blockCount - lineStart;
                if (lineLength > eventQueue[i] - lineStart) {
                    lineLength = eventQueue[i] - lineStart;
                }
            }
            // drawFlags bit 1 draws a rule under every line, and bit 2 draws one only under the
            // column's last line.
            if ((drawFlags & 3) != 0 && (i == itemEnd - 1 || (drawFlags & 1) != 0)) {
                int lineBase = baseHeight(sprites[lineFonts[i]]);
                g.setColor(6934259);
                g.drawLine(startX - outlineWidth, curY + lineBase + (lineHeight >> 1), startX + width + outlineWidth, curY + lineBase + (lineHeight >> 1));
            }
            if ((drawFlags & 8) == 0) {
                // A line whose font differs from the column's font is shifted by the difference in
                // base height.
                int baseShift = baseHeight(sprites[lineFonts[i]]) - baseHeight(sprites[currentLayer]);
                drawWrapped(sprites, font, text, lineStart, lineLength, x, curY + baseShift);
            }
            if (i >= itemEnd - 1) continue;
            curY += lineHeight + baseHeight(sprites[lineFonts[i]]);
        }
        if ((state & 8) != 0) {
            // If the frame counter went backwards, the reference is reset instead of advancing.
            // Otherwise one more line appears every speed frames.
            if (cacheEnd > stateFrames) {
                cacheEnd = stateFrames;
            } else if (stateFrames - cacheEnd >= speed) {
                ++blockCount;
                cacheEnd = stateFrames;
            }
            if (blockCount >= itemEnd) {
                blockCount = itemEnd;
                result = 2;
            }
        } else {
            // In offset mode the reveal advances speed positions per call and stops at the end of
            // the column's last line.
            blockCount += speed;
            if (blockCount >= eventQueue[itemEnd - 1]) {
                blockCount = eventQueue[itemEnd - 1];
                result = 2;
            }
        }

        textArgIndex = serviceActiveLayer;
        currentLayer = serviceCurrentLayer;
        if (columnStarts[columnIndex + 1] == textStart + textLength) {
            result |= 1;
        }

        return result;
    }

    public static int pixelToTile(int i) {
        // Division truncates toward zero, so pixels -1 to -15 also give tile 0.
        return i / 16;
    }

    public static int tileToPixel(int i) {
        return i * 16;
    }

    private static short[][] readTileGrid(byte[] gridData, byte[] sizeData) {
        // Sizes are signed bytes, so each dimension must stay within 127 tiles.
        byte width = sizeData[0];
        byte height = sizeData[1];
        short[][] grid = new short[width][height];
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                // Grid bytes are row-major with two little-endian bytes per cell. Since + binds
                // before <<, the offset is (y * width + x) * 2, while the returned array is
                // indexed [x][y].
                grid[x][y] = GameCanvas.readShort(gridData, y * width + x << 1);
            }
        }
        return grid;
    }

    private static void drawTileRegion(Graphics g, short[][] grid, Sprite tiles, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        int firstCol = srcX / 16;
        int firstRow = srcY / 16;
        int lastCol = (srcX + width) / 16;
        int lastRow = (srcY + height) / 16;
        // Only the upper end is clamped to the map, so the starting tiles must already lie inside
        // it.
        if (lastCol >= grid.length) {
            lastCol = grid.length - 1;
        }
        if (lastRow >= grid[0].length) {
            lastRow = grid[0].length - 1;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // setClip replaces the caller's clip instead of intersecting it, and that clip is restored
        // afterwards.
        g.setClip(dstX, dstY, width, height);
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                // Masking reads the short as unsigned, which allows tile indices up to 65535.
                int index = 0xFFFF & grid[col][row];
                tiles.drawFrame(g, index, dstX - srcX + col * 16, dstY - srcY + row * 16, 0);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void clearUnusedTiles(short[][] grid, Sprite tiles, int layerIndex) {
        for (int j = 0; j < tiles.moduleCount; ++j) {
            if ((tiles.cacheFlags[layerIndex] & 2) == 0 || tiles.rgbCache[layerIndex][j] == null) {
                if ((tiles.cacheFlags[layerIndex] & 4) == 0 || tiles.maskCache[layerIndex][j] == null) continue;
            }
            boolean found = true;
            for (int x = 0; x < grid.length; ++x) {
                block2: for (int y = 0; y < grid[0].length; ++y) {
                    int index = 0xFFFF & grid[x][y];
                    for (int i = tiles.frameFModuleOffsets[index]; i < (tiles.frameFModuleOffsets[index] & 0xFFFF) + (tiles.frameFModuleCounts[index] & 0xFF); ++i) {
                        // The module id joins the 8-bit id with the top two flag bits as bits 8
                        // and 9, giving up to 1024 modules.
                        if ((tiles.fmoduleIds[i] & 0xFF | (tiles.fmoduleFlags[i] & 0xFF & 0xC0) << 2) != j) continue;
                        found = false;
                        break block2;
                    }
                }
                if (!found) break;
            }
            // A cached module that no map cell uses is freed from whichever cache this layer was
            // set up with.
            if (!found) continue;
            ((tiles.cacheFlags[layerIndex] & 2) != 0 ? tiles.rgbCache : tiles.maskCache)[layerIndex][j] = null;
        }
    }

    private static void prepareTileCache(short[][] grid, Sprite tiles, int layerIndex, int cacheMode) {
        // Each distinct frame is expanded only once, however many cells use it.
        boolean[] check = new boolean[tiles.frameFModuleOffsets.length];
        for (int i = 0; i < check.length; ++i) {
            check[i] = false;
        }
        if ((cacheMode & 2) != 0) {
            if (tiles.rgbCache == null) {
                tiles.rgbCache = new int[tiles.paletteCount][][];
                // The layer's cache mode is recorded only when the cache array is first created.
                tiles.cacheFlags[layerIndex] = cacheMode;
            }
            if (tiles.rgbCache[layerIndex] == null) {
                tiles.rgbCache[layerIndex] = new int[tiles.moduleCount][];
            }
        } else if ((cacheMode & 4) != 0) {
            if (tiles.maskCache == null) {
                tiles.maskCache = new int[tiles.paletteCount][][];
                tiles.cacheFlags[layerIndex] = cacheMode;
            }
            if (tiles.maskCache[layerIndex] == null) {
                tiles.maskCache[layerIndex] = new int[tiles.moduleCount][];
            }
        }
        for (int x = 0; x < grid.length; ++x) {
            for (int y = 0; y < grid[0].length; ++y) {
                int index = 0xFFFF & grid[x][y];
                if (check[index]) continue;
                for (int i = tiles.frameFModuleOffsets[index]; i < (tiles.frameFModuleOffsets[index] & 0xFFFF) + (tiles.frameFModuleCounts[index] & 0xFF); ++i) {
                    int j = tiles.fmoduleIds[i] & 0xFF | (tiles.fmoduleFlags[i] & 0xFF & 0xC0) << 2;
                    if ((cacheMode & 2) != 0 && tiles.rgbCache[layerIndex][j] == null || (cacheMode & 4) != 0 && tiles.maskCache[layerIndex][j] == null) {
                        tiles.buildModule(j, layerIndex, cacheMode);
                    }
                }
                check[index] = true;
            }
        }
    }

    private static void setViewSize(int width, int height) {
        if (bufferImage != null) {
            // Old buffers are released and collected before new ones are made, so both never have
            // to fit in memory at once.
            flushCache();
        }
        scrollViewWidth = width;
        scrollViewHeight = height;
        lastScrollX = -1;
        lastScrollY = -1;
        // The view is rounded up to whole tiles, plus one spare tile each way, so an unaligned
        // view still fits. For example, 240x320 gives 256x336, and a width of 250 gives 272.
        int tilesWide = width % 16 == 0 ? width / 16 : width / 16 + 1;
        int tilesHigh = height % 16 == 0 ? height / 16 : height / 16 + 1;
        GameCanvas.createBuffers((tilesWide + 1) * 16, (tilesHigh + 1) * 16);
    }

    private static void flushCache() {
        releaseBuffers();
        System.gc();
    }

    private static void resetDirty() {
        // -1 forces the next scroll to redraw the whole view.
        lastScrollX = -1;
        lastScrollY = -1;
    }

    // Redraws into the wrap-around buffer only the strips that scrolled into view since the last call.
    private static void drawScrolledTiles(short[][] grid, Sprite tiles, int x, int y) {
        int x1;
        int y2;
        int x2;
        int y1;
        // Only a move smaller than the view on both axes is drawn as strips. The first draw or a
        // larger jump redraws everything.
        if (lastScrollX >= 0 && GameCanvas.absValue(x - lastScrollX) < scrollViewWidth && GameCanvas.absValue(y - lastScrollY) < scrollViewHeight) {
            int minX = x > lastScrollX ? lastScrollX : x;
            int minY = y > lastScrollY ? lastScrollY : y;
            int maxX = x + lastScrollX - minX;
            int maxY = y + lastScrollY - minY;
            x1 = x > lastScrollX ? minX + scrollViewWidth : minX;
            y1 = y > lastScrollY ? maxY : minY;
            x2 = x1 + (maxX - minX);
            y2 = y1 + scrollViewHeight;
            GameCanvas.drawTileRect(grid, tiles, x1, y1, x2, y2);
            x1 = maxX;
            y1 = minX + scrollViewWidth;
            x2 = y > lastScrollY ? minY + scrollViewHeight : minY;
            y2 = y > lastScrollY ? maxY + scrollViewHeight : maxY;
            GameCanvas.drawTileRect(grid, tiles, x1, x2, y1, y2);
        } else {
            GameCanvas.drawTileRect(grid, tiles, x, y, x + scrollViewWidth, y + scrollViewHeight);
        }
        lastScrollX = x;
        lastScrollY = y;
    }

    private static void drawTileRect(short[][] grid, Sprite tiles, int left, int top, int right, int bottom) {
        // A rectangle with zero width or height draws nothing.
        if (left != right && top != bottom) {
            int firstCol = left / 16;
            int firstRow = top / 16;
            // Right and bottom edges are exclusive: 256 ends at tile 15, and 257 ends at tile 16.
            int lastCol = right % 16 == 0 ? right / 16 - 1 : right / 16;
            int lastRow = bottom % 16 == 0 ? bottom / 16 - 1 : bottom / 16;
            int bufferWidth = GameCanvas.bufferImage.getWidth();
            int bufferHeight = GameCanvas.bufferImage.getHeight();
            if (lastCol >= grid.length) {
                lastCol = grid.length - 1;
            }
            if (lastRow >= grid[0].length) {
                lastRow = grid[0].length - 1;
            }
            for (int row = firstRow; row <= lastRow; ++row) {
                for (int col = firstCol; col <= lastCol; ++col) {
                    int mapY = row * 16;
                    int mapX = col * 16;
                    int distX;
                    if (mapX > lastScrollX) {
                        distX = mapX - lastScrollX;
                    } else {
                        distX = lastScrollX + scrollViewWidth - mapX - 16;
                    }
                    int distY;
                    if (mapY > lastScrollY) {
                        distY = mapY - lastScrollY;
                    } else {
                        distY = lastScrollY + scrollViewHeight - mapY - 16;
                    }
                    // only tiles outside the area already held in the buffer are drawn
                    if ((lastScrollX < 0 || distY >= scrollViewHeight || distX >= scrollViewWidth) && col >= 0 && row >= 0) {
                        // Positions are taken modulo the buffer size, so the buffer wraps around
                        // the map.
                        tiles.drawFrame(GameCanvas.backBuffer, grid[col][row] & 0xFFFF, mapX % bufferWidth, mapY % bufferHeight, 0);
                    }
                }
            }
            return;
        }
    }

    private static void drawTiledBackground(Graphics g, int srcX, int srcY, int dstX, int dstY) {
        int bufferWidth = bufferImage.getWidth();
        int bufferHeight = bufferImage.getHeight();
        // A view starting at this offset may run past the buffer's edge, so it is drawn in up to
        // four pieces. For example, with a 256-wide buffer, a 240 view and srcX 300, the offset
        // is 44, giving a 212 pixel piece and a 28 pixel piece.
        int bufX = srcX % bufferWidth;
        int bufY = srcY % bufferHeight;
        int firstWidth = bufferWidth - bufX;
        firstWidth = firstWidth > scrollViewWidth ? scrollViewWidth : firstWidth;
        int restWidth = scrollViewWidth - firstWidth;
        int firstHeight = bufferHeight - bufY;
        firstHeight = firstHeight > scrollViewHeight ? scrollViewHeight : firstHeight;
        int restHeight = scrollViewHeight - firstHeight;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(dstX, dstY, firstWidth, firstHeight);
        // Each piece is intersected with the caller's clip, so nothing is drawn outside it.
        g.clipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(bufferImage, dstX - bufX, dstY - bufY, 20);
        if (restWidth > 0) {
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            g.clipRect(dstX + firstWidth, dstY, restWidth, firstHeight);
            g.drawImage(bufferImage, dstX + firstWidth, dstY - bufY, 20);
        }
        if (restHeight > 0) {
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            g.clipRect(dstX, dstY + firstHeight, firstWidth, restHeight);
            g.drawImage(bufferImage, dstX - bufX, dstY + firstHeight, 20);
            if (restWidth > 0) {
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                g.clipRect(dstX + firstWidth, dstY + firstHeight, restWidth, restHeight);
                g.drawImage(bufferImage, dstX + firstWidth, dstY + firstHeight, 20);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void initTimers(int extraTimers) {
        // The table holds 20 slots plus the requested extra ones, and all are free after the
        // reset.
        timerStarts = new long[20 + extraTimers];
        GameCanvas.resetTimers();
    }

    private static void resetTimers() {
        for (int i = 0; i < timerStarts.length; ++i) {
            timerStarts[i] = -1L;
        }
    }

    public static int allocTimer() {
        for (int i = 0; i < timerStarts.length; ++i) {
            if (timerStarts[i] != -1L) continue;
            timerStarts[i] = lastFrameTime;
            return i;
        }
        System.out.println("WARNING: DefsGame.k_TIMERS_NUM_HANDLES too small");
        // -1 is returned when every slot is taken, and all timer functions treat it as an invalid
        // handle.
        return -1;
    }

    public static void freeTimer(int timerHandle) {
        if (GameCanvas.isTimerValid(timerHandle)) {
            timerStarts[timerHandle] = -1L;
        }
    }

    private static boolean isTimerValid(int timerHandle) {
        if (timerHandle < 0 || timerHandle >= timerStarts.length || timerStarts[timerHandle] == -1L) {
            return false;
        }
        return true;
    }

    public static boolean checkTimerElapsed(int timerHandle, int durationMillis) {
        if (!GameCanvas.isTimerValid(timerHandle)) {
            // A freed or out-of-range handle counts as already elapsed, so a caller holding -1
            // from a failed allocation is never kept waiting.
            return true;
        }
        if (!GameCanvas.isTimerPaused(timerHandle) && lastFrameTime >= timerStarts[timerHandle] + (long)durationMillis) {
            // Firing restarts the period from now, not from the previous deadline.
            timerStarts[timerHandle] = lastFrameTime;
            return true;
        }
        return false;
    }

    public static int getTimerElapsed(int timerHandle) {
        int result = 0;
        if (GameCanvas.isTimerValid(timerHandle)) {
            // A paused timer reports the elapsed time frozen at the moment it was paused.
            result = GameCanvas.isTimerPaused(timerHandle) ? -((int)timerStarts[timerHandle]) : (int)(lastFrameTime - timerStarts[timerHandle]);
        }
        return result;
    }

    public static void resetTimer(int timerHandle) {
        if (GameCanvas.isTimerValid(timerHandle)) {
            timerStarts[timerHandle] = lastFrameTime;
        }
    }

    // A paused timer keeps its elapsed time stored as a negative value.
    public static void pauseTimer(int timerHandle) {
        if (!GameCanvas.isTimerValid(timerHandle) || GameCanvas.isTimerPaused(timerHandle)) {
            return;
        }
        int time = GameCanvas.getTimerElapsed(timerHandle);
        if (time < 2) {
            time = 2;
        }
        // The clamp to at least 2 keeps the stored value below -1, so a timer paused right after
        // it started still reads as paused and not as a free slot. For example, 500 ms elapsed is
        // stored as -500.
        timerStarts[timerHandle] = -time;
    }

    private static void resumeTimer(int timerHandle) {
        if (!GameCanvas.isTimerPaused(timerHandle)) {
            return;
        }
        // Adding the current time to the stored negative elapsed time gives a start time that
        // keeps the same elapsed amount. For example, -500 resumed at 10000 becomes 9500, which
        // again reads as 500 ms.
        timerStarts[timerHandle] += lastFrameTime;
    }

    private static boolean isTimerPaused(int timerHandle) {
        // Only values below -1 mean paused; -1 alone marks a free slot.
        if (GameCanvas.isTimerValid(timerHandle) && timerStarts[timerHandle] < -1L) {
            return true;
        }
        return false;
    }

    private static void pauseAllTimers() {
        for (int i = 0; i < timerStarts.length; ++i) {
            GameCanvas.pauseTimer(i);
        }
    }

    private static void resumeAllTimers() {
        for (int i = 0; i < timerStarts.length; ++i) {
            GameCanvas.resumeTimer(i);
        }
    }

    private static void pauseThread() {
        // Collects garbage, then waits 100 ms; an interrupt just ends the wait early.
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (Exception err) {
        }
    }

    private static int writeShort(byte[] buf, int offs, short val) {
        // Writes little-endian and returns the offset just past the written bytes.
        buf[offs++] = (byte)(val & 255);
        buf[offs++] = (byte)(val >>> 8 & 255);
        return offs;
    }

    private static int writeInt(byte[] buf, int offs, int val) {
        buf[offs++] = (byte)(val & 255);
        buf[offs++] = (byte)(val >>> 8 & 255);
        buf[offs++] = (byte)(val >>> 16 & 255);
        buf[offs++] = (byte)(val >>> 24 & 255);
        return offs;
    }

    private static short readShort(byte[] buf, int offs) {
        return (short)(buf[offs++] & 255 | (buf[offs] & 255) << 8);
    }

    private static int readInt(byte[] buf, int offs) {
        return (buf[offs++] & 255 | (buf[offs++] & 255) << 8 | (buf[offs++] & 255) << 16 | (buf[offs] & 255) << 24);
    }

    private static int getFModuleX(Sprite font, int charIndex, int variation) {
        return font.fmoduleX[font.frameFModuleOffsets[charIndex] + variation];
    }

    private static int getFModuleY(Sprite font, int charIndex, int variation) {
        return font.fmoduleY[font.frameFModuleOffsets[charIndex] + variation];
    }

    private static boolean hasCachedSprite(Sprite sprite, int characterIndex) {
        return sprite != null && sprite.paletteRemaps != null && characterIndex < sprite.paletteRemaps.length && sprite.paletteRemaps[characterIndex] != null;
    }

    private static void pruneSpriteImages(byte[][] paletteMarks, Sprite sprite, int layerIndex) {
        for (int i = 0; i < sprite.moduleCount; ++i) {
            if ((sprite.cacheFlags[layerIndex] & 2) == 0 || sprite.rgbCache[layerIndex][i] == null) {
                if ((sprite.cacheFlags[layerIndex] & 4) == 0 || sprite.maskCache[layerIndex][i] == null) continue;
            }
            boolean found = true;
            for (int j = 0; j < paletteMarks.length; ++j) {
                // Palettes marked negative for this layer are not counted as users of a module.
                if (paletteMarks[j][layerIndex] < 0) continue;
                for (int k = 0; k < sprite.fmoduleIds.length; ++k) {
                    int moduleId = sprite.fmoduleIds[k] & 0xFF | (sprite.fmoduleFlags[k] & 0xFF & 0xC0) << 2;
                    if (sprite.paletteRemaps[j] != null) {
                        moduleId = sprite.paletteRemaps[j][moduleId];
                    }
                    if (i != moduleId) continue;
                    found = false;
                    break;
                }
                if (!found) break;
            }
            if (!found) continue;
            ((sprite.cacheFlags[layerIndex] & 2) != 0 ? sprite.rgbCache : sprite.maskCache)[layerIndex][i] = null;
            for (int j = 0; j < paletteMarks.length; ++j) {
                // Once a module is freed, entries marked -2 for this layer are reset to -1.
                if (paletteMarks[j][layerIndex] != -2) continue;
                paletteMarks[j][layerIndex] = -1;
            }
        }
    }

    public static int nextRandom() {
        // This is a 32-bit linear congruential step where int overflow wraps. Only the upper 16
        // bits are returned, so results lie in 0..65535.
        startTime = startTime * 1664525 + 1013904223;
        return startTime >>> 16;
    }

    public static int absValue(int i) {
        // Integer.MIN_VALUE comes back unchanged because its negation overflows.
        return i > 0 ? i : -i;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping.
        if (y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2) {
            return true;
        }
        return false;
    }

    private static boolean pointInRect(int left, int top, int right, int bottom, int px, int py) {
        if (py < top || bottom < py || px < left || right < px) {
            return false;
        }
        return true;
    }

    private static boolean rectContains(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // True when the two rectangles intersect or touch at an edge; one does not have to lie
        // inside the other.
        if (bottom2 < top1 || bottom1 < top2 || right2 < left1 || right1 < left2) {
            return false;
        }
        return true;
    }

    private static boolean isObjectOnScreen(Sprite2 s) {
        if (s != null) {
            int[] box = s.getBounds();
            // Positions carry 14 fractional bits. The camera is shifted to pixels and tested
            // against a 240 x 320 screen.
            return GameCanvas.rectsOverlap(box[0], box[1], box[2] - box[0], box[3] - box[1], cameraX >> 14, cameraY >> 14, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
        }
        return false;
    }

    private static void setObjectPosition(Sprite2 s, int x, int y) {
        if (s != null) {
            // Converts pixels to fixed point with 14 fractional bits.
            s.fixedX = x << 14;
            s.fixedY = y << 14;
        }
    }

    public static int distanceSquared(int x0, int y0, int x1, int y1) {
        int xd = x0 - x1;
        int yd = y0 - y1;
        // Overflows int once a coordinate difference exceeds 46340.
        return xd * xd + yd * yd;
    }

    public static void resetObjectAnimation(Sprite2 s) {
        if (s != null && s.sprite != null) {
            // Leaves the object on the last frame of its animation with no time spent on it.
            s.currentFrame = s.sprite.animFrameCounts[s.currentAnimation] - 1;
            s.frameTime = 0;
        }
    }

    public static void setObjectFrame(Sprite2 s, int frame) {
        // Clearing the animation makes buildObjectFrame use this fixed frame.
        s.animState = -1;
        s.currentAnimation = -1;
        s.currentFrame = frame;
    }

    public static int[] buildObjectFrame(Sprite2 s) {
        if (s.sprite == null) {
            return null;
        }
        int x = s.fixedX;
        int y = s.fixedY;
        x = Sprite2.fixedToPixelX(x) + 0;
        y = Sprite2.fixedToPixelY(y) + 0;
        // When neither an animation nor a frame is set, sharedRect comes back holding whatever the
        // previous call left in it.
        if (s.animState >= 0 && s.currentAnimation >= 0) {
            s.sprite.getAnimFrameRect(sharedRect, s.currentAnimation, 0, x, y, s.transform);
        } else if (s.currentFrame >= 0) {
            s.sprite.getFrameEntryRect(sharedRect, s.currentFrame, x, y, s.transform);
        }
        return sharedRect;
    }

    public static int[] getFrameBounds(Sprite s, int frameEntryIndex) {
        // Returns the shared sharedRect array, which the next call overwrites. It is cleared first
        // so a null sprite gives an all-zero rectangle.
        for (int i = 0; i < 4; ++i) {
            GameCanvas.sharedRect[i] = 0;
        }
        if (s != null) {
            s.getFrameEntryRect(sharedRect, frameEntryIndex, 0, 0, 0);
        }
        return sharedRect;
    }

    private static int[] getFrameBoundsAt(Sprite s, int frameEntryIndex, int screenX, int screenY, int transformation) {
        for (int i = 0; i < 4; ++i) {
            sharedRect[i] = 0;
        }
        if (s != null) {
            s.getFrameEntryRect(sharedRect, frameEntryIndex, screenX, screenY, transformation);
        }
        return sharedRect;
    }

    private static void clearSpriteCache(Sprite s, int paletteIndex) {
        // Palette indices past the remap table are ignored.
        if (s.paletteRemaps != null && paletteIndex < s.paletteRemaps.length) {
            s.paletteRemaps[paletteIndex] = null;
        }
    }

   private static void setActors(Actor[] actors, int count, int cols, int top, int option) {
      spriteList = actors;
      colCount = cols;
      viewTop = top;
      // bakedCount is the index of the first actor not yet baked into the back buffer.
      bakedCount = 0;
      actorCount = count;
      if(option > -1) {
         clearBuffer(option);
      }

      // actors with a negative depth are drawn once, straight into the back buffer
      while(bakedCount < actorCount) {
         if(spriteList[bakedCount].attributes[15] >= 0) {
            break;
         }

         spriteList[bakedCount++].paint(backBuffer);
      }

      // drawDepth restarts at 0 after the state change. updateActors and paintActorSequence read it from
      // there.
      goToState(12);
      drawDepth = 0;
   }

   private static void releaseActors(boolean release) {
      if(spriteList != null) {
         for(int i = 0; i < actorCount; ++i) {
            if(spriteList[i] != null) {
               // With release false, only the references are dropped. Each actor's sprite
               // back-link is cut first.
               if(release) {
                  spriteList[i].release();
               } else {
                  if(spriteList[i].sprite != null) {
                     spriteList[i].sprite.sprite = null;
                     spriteList[i].sprite = null;
                  }

                  spriteList[i].attributes = null;
               }

               spriteList[i] = null;
            }
         }

         spriteList = null;
      }

   }

   private static void updateActors() {
      // A nonzero dataPos skips the depth-by-depth wait. Every pending actor is drawn at once
      // and the sequence ends.
      if(dataPos != 0) {
         int index = bakedCount;

         while(true) {
            if(index >= actorCount) {
               setState(colCount, viewTop);
               return;
            }

            if(spriteList[index].attributes[16] == 1) {
               spriteList[index].skip();
               spriteList[index].paint(backBuffer);
               spriteList[index].attributes[16] = 0;
            }

            ++index;
         }
      } else {
         int index = bakedCount;

         int allReady;
         boolean ready;
         // advance to the next depth only once every actor of the current depth is ready
         for(allReady = 1; index < actorCount && spriteList[index].attributes[15] == drawDepth; ++index) {
            ready = spriteList[index].isAnimationDone();
            // This stays 1 only while every actor of this depth has reported ready. Actors that
            // are ready are still drawn even if the group is not complete yet.
            allReady = allReady == 0 || !ready?0:1;
            if(ready && spriteList[index].attributes[16] == 1) {
               spriteList[index].paint(backBuffer);
               spriteList[index].attributes[16] = 0;
            }
         }

         // If no actor has this depth, the loop does not run and allReady stays 1. A gap in depths
         // therefore costs one call per missing depth.
         if(allReady != 0) {
            bakedCount = index;
            if(index >= actorCount) {
               setState(colCount, viewTop);
               return;
            }

            ++drawDepth;
         }

      }
   }

   private static void paintActorSequence(Graphics g) {
      drawBufferAt(g, lookOffsetX, lookOffsetY);
      int index = bakedCount;

      // This draws only the group currently waiting, over the buffered image shifted by the scroll
      // offsets.
      while(index < actorCount && spriteList[index].attributes[15] == drawDepth) {
         spriteList[index++].paint(g);
      }

   }

   private static void initActorPool() {
      actorPool = new Actor[17];
      cellIds = new int[29];

      int i;
      for(i = 0; i < 29; ++i) {
         cellIds[i] = -1;
      }

      for(i = 0; i < 17; ++i) {
         int[] attrs = new int[31];
         actorPool[i] = new Actor(-1, 0, 0, null, attrs);
      }

   }

   private static void reserveSlot(int cell) {
      int slot;
      if(cellIds[cell] < 0) {
         // find the first free pool entry
         for(slot = 0; slot < 17 && actorPool[slot].id >= 0; ++slot) {
            ;
         }

         if(slot >= 17) {
            return;
         }

         cellIds[cell] = slot;
      }

   }

   private static void releaseSlot(int cell) {
      // Calling this on an unmapped cell does nothing, so releasing twice is harmless.
      if(cellIds[cell] >= 0) {
         actorPool[cellIds[cell]].id = -1;
         cellIds[cell] = -1;
      }

   }

   private static Actor getSlotActor(int cell) {
      Actor actor = null;
      if(cellIds[cell] >= 0) {
         actor = actorPool[cellIds[cell]];
      }

      return actor;
   }

   private static void resetPool() {
      int i;
      for(i = 0; i < cellIds.length; ++i) {
         cellIds[i] = -1;
      }

      for(i = 0; i < actorPool.length; ++i) {
         actorPool[i].id = -1;
      }

   }

   private static void resetCamera() {
      cameraMode = 0;
      cameraX = 0;
      cameraY = 0;
      lookOffsetX = 0;
      lookOffsetY = 0;
      cameraTarget = null;
      adTimer = 0;
      cameraOffY = 0;
      followTicks = 0;
      altFlag = 0;
      clipY = 0;
      followStartY = 0;
      lastCameraTile = -1;
   }

   public static void setCameraMode(int mode) {
      cameraMode = mode;
   }

   private static void followActor(Actor target) {
      if(target != null) {
         cameraTarget = target;
         centerOnTarget();
         setCameraMode(1);
      }

   }

   private static void followActorDelayed(Actor target, int duration) {
      if(target != null) {
         cameraTarget = target;
         altFlag = duration;
         followTicks = 0;
         // clipY and followStartY hold the camera position at the start of the transition. The eased
         // step in mode 0 is measured from them.
         clipY = cameraX;
         followStartY = cameraY;
         centerOnTarget();
         setCameraMode(0);
      }

   }

   private static void centerOnTarget() {
      if(cameraTarget != null) {
         int[] bounds = cameraTarget.sprite.getBounds();
         // Shifts bind looser than subtraction, so the whole difference is shifted back to fixed
         // point. For example, x>>14 = 100 with bounds 90..110 gives 100 - 90 - 10 = 0.
         adTimer = (cameraTarget.sprite.fixedX >> 14) - bounds[0] - (bounds[2] - bounds[0] >> 1) << 14;
         // This is the same vertical offset, taken from the bounds' top edge and half their
         // height.
         cameraOffY = (cameraTarget.sprite.fixedY >> 14) - bounds[1] - (bounds[3] - bounds[1] >> 1) << 14;
      }

   }

   // positions are fixed-point values with 14 fraction bits
   private static void updateCamera() {
      if(cameraTarget != null) {
         refocusTarget();
         // In 14-bit fixed point, 983040 is 60 pixels and 1310720 is 80 pixels.
         int maxScrollX = 983040;
         int maxScrollY = 1310720;
         // While dragging with exactly key state 2304 held, vertical look-ahead is disabled.
         if(isDragging() && Actor.keyState == 2304) {
            maxScrollY = 0;
         }

         int stepX = 0;
         int stepY = 0;
         int oldX = cameraX + (lookOffsetX + adTimer);
         int oldY = cameraY + (lookOffsetY + cameraOffY);
         // 1966080 and 2621440 are 120 and 160 pixels, half of a 240x320 view, so the target
         // starts out centred.
         cameraX = cameraTarget.sprite.fixedX - 1966080;
         cameraY = cameraTarget.sprite.fixedY - 2621440;
         cameraX -= adTimer;
         cameraY -= cameraOffY;
         // The centring offset is removed before clamping and added back afterwards, so the area
         // limits apply to the raw camera position.
         clampCamera();
         cameraX += adTimer;
         cameraY += cameraOffY;
         // delta is the tick count since the last frame. It scales every step below.
         int delta = (int)frameTime;
         if((gameState != 7 || stateArg != 1) && busy) {
            busy = false;
         }

         int remaining;
         switch(cameraMode) {
         case 0:
            lookOffsetX += cameraX - oldX;
            lookOffsetY += cameraY - oldY;
            // When busy, or when the transition window is over or not running, the step equals the
            // whole offset. The offset then drops to zero this frame.
            if(busy || followTicks < 0 || followTicks >= altFlag) {
               stepX = absValue(lookOffsetX);
               stepY = absValue(lookOffsetY);
            } else {
               // In this branch followTicks < altFlag, so remaining is at least 1 and the division
               // is defined.
               if(altFlag - followTicks > 0) {
                  remaining = altFlag - followTicks;
               } else {
                  remaining = 1;
               }

               // The start-to-target distance is covered in proportion to the ticks left. For
               // example, 30 pixels with delta 10 and 100 ticks remaining gives a 3-pixel step.
               stepX = absValue(clipY - cameraX + adTimer) * delta / remaining;
               stepY = absValue(followStartY - cameraY + cameraOffY) * delta / remaining;
            }

            followTicks += delta;
            // Mode 0 hands over to free look once the offsets reach zero or the window of altFlag
            // ticks runs out.
            if(lookOffsetX == 0 && lookOffsetY == 0 || followTicks >= altFlag) {
               setCameraMode(1);
            }
            break;
         case 1:
            switch(Actor.inputMode) {
            case 2:
               if((Actor.keyState & 1028) != 0) {
                  // This moves 6 pixels per 70 ticks. For example, delta 70 adds 6<<14 = 98304.
                  lookOffsetY += (6 * delta << 14) / 70;
                  // The limit is tested on the magnitude but set with the sign of the direction
                  // just pressed.
                  if(absValue(lookOffsetY) > maxScrollY) {
                     lookOffsetY = maxScrollY;
                  }
                  break;
               }

               if((Actor.keyState & 2304) != 0) {
                  lookOffsetY -= (6 * delta << 14) / 70;
                  if(absValue(lookOffsetY) > maxScrollY) {
                     lookOffsetY = -maxScrollY;
                  }
                  break;
               }

               if((Actor.keyState & 8256) != 0) {
                  lookOffsetX -= (5 * delta << 14) / 70;
                  if(absValue(lookOffsetX) > maxScrollX) {
                     lookOffsetX = -maxScrollX;
                  }
                  break;
               }

               if((Actor.keyState & 4112) != 0) {
                  lookOffsetX += (5 * delta << 14) / 70;
                  if(absValue(lookOffsetX) > maxScrollX) {
                     lookOffsetX = maxScrollX;
                  }
               }
               break;
            default:
               // Outside input mode 2, the offsets ease back at the same rates the keys would move
               // them.
               stepY = (6 * delta << 14) / 70;
               stepX = (5 * delta << 14) / 70;
            }
            break;
         default:
            break;
         }

         // let the scroll offsets ease back towards zero
         int value;
         // Each offset moves toward zero by its step and stops at zero instead of crossing it.
         if(lookOffsetY > 0) {
            if(lookOffsetY - stepY > 0) {
               value = lookOffsetY - stepY;
            } else {
               value = 0;
            }

            lookOffsetY = value;
         }

         if(lookOffsetY < 0) {
            if(lookOffsetY + stepY < 0) {
               value = lookOffsetY + stepY;
            } else {
               value = 0;
            }

            lookOffsetY = value;
         }

         if(lookOffsetX > 0) {
            if(lookOffsetX - stepX > 0) {
               value = lookOffsetX - stepX;
            } else {
               value = 0;
            }

            lookOffsetX = value;
         }

         if(lookOffsetX < 0) {
            if(lookOffsetX + stepX < 0) {
               value = lookOffsetX + stepX;
            } else {
               value = 0;
            }

            lookOffsetX = value;
         }

         cameraX -= lookOffsetX + adTimer;
         cameraY -= lookOffsetY + cameraOffY;
         // Only free-look mode is clamped a second time here. Mode 0 was clamped before its
         // offsets were applied.
         if(cameraMode == 1) {
            clampCamera();
         }

         if(cameraX < 0) {
            cameraX = 0;
         }

         // The left clamp runs first. On a grid narrower than 240 pixels, this right clamp wins
         // and cameraX ends below zero.
         if(cameraX + 3932160 > getGridRows() << 14) {
            cameraX = getGridRows() - 240 << 14;
         }

         if(cameraY < 0) {
            cameraY = 0;
         }

         // The same ordering applies vertically with 320 pixels: the bottom clamp wins on a
         // shorter grid.
         if(cameraY + 5242880 > getGridCols() << 14) {
            cameraY = getGridCols() - 320 << 14;
         }

      }
   }

   private static void setViewBounds(int left, int top, int right, int bottom) {
      colors[0] = left;
      colors[1] = top;
      colors[2] = right;
      colors[3] = bottom;
   }

   private static void refocusTarget() {
      // When animTarget changes, a 1000-tick transition starts from the current camera position.
      if(lastCameraTile != animTarget) {
         followActorDelayed(cameraTarget, 1000);
         lastCameraTile = animTarget;
      }

   }

   private static void clampCamera() {
      // animTarget -1 means no bounding area. In state 2 the camera is not confined.
      if(animTarget != -1 && gameState != 2) {
         int areaX = animObjects[currentLevel][animTarget].sprite.fixedX + (animObjects[currentLevel][animTarget].attributes[2] << 14);
         // colors holds the left, top, right and bottom margins stored by setViewBounds. The top
         // margin extends the area upward.
         int areaY = animObjects[currentLevel][animTarget].sprite.fixedY + (animObjects[currentLevel][animTarget].attributes[3] << 14) - (colors[1] << 14);
         int areaWidth = animObjects[currentLevel][animTarget].attributes[4] << 14;
         int areaHeight = (animObjects[currentLevel][animTarget].attributes[5] << 14) + (colors[1] << 14);
         int viewWidth = 240 - colors[2] << 14;
         int viewHeight;
         // If the view is at least as tall as the area, the area is centred. Otherwise the camera
         // is pushed inside it.
         if((viewHeight = 320 - colors[3] << 14) >= areaHeight) {
            cameraY = areaY + (areaHeight - viewHeight >> 1);
         } else if(cameraY < areaY) {
            cameraY = areaY;
         } else if(cameraY + viewHeight > areaY + areaHeight) {
            cameraY = areaY + areaHeight - viewHeight;
         }

         if(viewWidth >= areaWidth) {
            cameraX = areaX + (areaWidth - viewWidth >> 1);
         } else if(cameraX < areaX) {
            cameraX = areaX;
         } else if(cameraX + viewWidth > areaX + areaWidth) {
            cameraX = areaX + areaWidth - viewWidth;
         }

      }
   }

   private static void parseTriggers(byte[] data) {
      int length = 0;
      int rows = 0;
      int pos = 0;

      // each record is a length byte followed by that many shorts
      while(pos < data.length) {
         length = data[pos++] & 255;
         pos += length << 1;
         ++rows;
      }

      // Every row gets the width of the last record plus 2, so all records must share one length.
      // That length must be at least 5 so that columns 5 and 6 exist. Empty data gives zero rows.
      pickupTable = new short[rows][length + 2];
      int row = 0;
      int offset = 0;

      while(offset < data.length) {
         int count = data[offset++] & 255;

         for(int i = 0; i < count; ++i) {
            pickupTable[row][i] = readShort(data, offset);
            offset += 2;
         }

         // Column 5 counts actions started and column 6 counts actors created for this row. Both
         // start at 0.
         pickupTable[row][5] = 0;
         pickupTable[row][6] = 0;
         ++row;
      }
   }

   private static void clearTriggers() {
      pickupTable = (short[][])null;
   }

   private static void remapTriggers(int[][] table) {
      for(int i = 0; i < pickupTable.length; ++i) {
         int code;
         if((code = pickupTable[i][1] & '\uffff') >= 0) {
            pickupTable[i][1] = (short)findMappedIndex(table, 0 - code);
         }

         if((code = pickupTable[i][4] & '\uffff') >= 0) {
            pickupTable[i][4] = (short)findMappedIndex(table, 0 - code);
         }
      }

   }

   // replaces the link id in attributes[5] with the index of the matching actor, or -1
   private static void remapActorTypes(Actor[][] groups) {
      for(int group = 0; group < groups.length; ++group) {
         for(int i = 0; i < groups[group].length; ++i) {
            int link;
            if((link = groups[group][i].attributes[5]) >= 0) {
               int index = -1;

               for(int j = 0; j < roomActors[group].length; ++j) {
                  if(roomActors[group][j].id == link) {
                     index = j;
                     break;
                  }
               }

               groups[group][i].attributes[5] = index;
            }
         }
      }

   }

   private static Actor createActor(int kind, int x, int y, int[] params) {
      Sprite2 sprite = new Sprite2(sprites[10], x, y, null);
      sprite.setFrame(params[2]);
      int[] attrs = new int[params.length + 6];
      System.arraycopy(params, 0, attrs, 0, params.length);
      attrs[6] = 1;
      int[] bounds = sprite.getBounds();
      attrs[7] = bounds[0];
      attrs[8] = bounds[1];
      attrs[9] = bounds[2] - bounds[0];
      attrs[10] = bounds[3] - bounds[1];
      int bank;
      if((bank = attrs[0]) != -1) {
         // Creating an actor for a bank raises its expected count. beginAction raises the
         // triggered count.
         ++pickupTable[bank][6];
      }

      Actor actor = new Actor(sprite, kind, 14, attrs);
      int range = 20 + actor.attributes[9];
      // For a non-negative nextRandom(), the start offset lies in -20..attrs[9]-1 pixels. For
      // example, width 30 gives range 50, so the offset is -20..29.
      actor.attributes[11] = nextRandom() % range - 20 << 14;
      return actor;
   }

   public static void moveActor(Actor actor) {
      if(isDragging()) {
         return;
      }

      if(actor.attributes[6] == 1) {
         actor.sprite.update();
         int frameDelta = getFrameDelta();
         // 327680 is 20 pixels in fixed point, per 1000 units of getFrameDelta. The offset wraps
         // to -20 pixels after passing the actor's width.
         actor.attributes[11] += 327680 * frameDelta / 1000;
         if(actor.attributes[11] > actor.attributes[9] << 14) {
            actor.attributes[11] = -327680;
         }
      }

      if(gameState == 7 && stateArg == 0) {
         if(actor.attributes[6] == 1) {
            actor.sprite.update();
            if(actor.attributes[1] == 1 && stateArg == 0) {
               // the lower two thirds of the player's bounds are tested against the actor
               int[] bounds = player.sprite.getBounds();
               // For a player 30 pixels tall, hitHeight is 20 and hitTop is 10, so the top third
               // is ignored.
               int hitHeight = (bounds[3] - bounds[1] << 1) / 3;
               int hitTop = bounds[3] - bounds[1] - hitHeight;
               if(rectsOverlap(bounds[0], bounds[1] + hitTop, bounds[2] - bounds[0], hitHeight, actor.attributes[7], actor.attributes[8], actor.attributes[9], actor.attributes[10])) {
                  beginAction(actor);
               }
            }
         }
      }
   }

   public static void beginAction(Actor actor) {
      int bank;
      if((bank = actor.attributes[0]) != -1) {
         ++pickupTable[bank][5];
      }

      player.sprite.setAnimation(43, 0);
      actor.sprite.setFrame(actor.attributes[2] + 1);
      // 16384 is one pixel, so the actor is placed one pixel right of the player.
      actor.sprite.fixedX = player.sprite.fixedX + 16384;
      actor.sprite.fixedY = player.sprite.fixedY;
      // Clearing the link detaches the actor from whatever attributes[5] pointed at.
      actor.attributes[5] = -1;
      bankActor = actor;
      if(actor.attributes[0] != -1) {
         setupSlot(1, 0, pickupTable[bank][5], 1, pickupTable[bank][6], pickupTable[bank][2], pickupTable[bank][3]);
      }

      playSound(19);
      bankIndex = 0;
      changeArg(3);
   }

   private static void updateAction() {
      boolean done = false;
      // bankIndex 0 waits for the player animation, 1 runs the round, and 2 runs the scroll. The
      // round or the scroll is skipped when its attribute is not positive.
      switch(bankIndex) {
      case 0:
         if(player.sprite.isAnimationFinished()) {
            bankActor.attributes[6] = 0;
            Actor.setKeyState(8256);
            Actor.setAction(0, player);
            if(bankActor.attributes[3] > 0) {
               startReward(bankActor.attributes[3], 0);
               bankIndex = 1;
            } else if(bankActor.attributes[4] > 0) {
               startGaugeChange(2, bankActor.attributes[4]);
               bankIndex = 2;
            } else {
               done = true;
            }
         }
         break;
      case 1:
         if(updateReward()) {
            if(bankActor.attributes[4] > 0) {
               startGaugeChange(2, bankActor.attributes[4]);
               bankIndex = 2;
            } else {
               done = true;
            }
         }
         break;
      case 2:
         if(updateGaugeChange()) {
            done = true;
         }
         break;
      default:
         ;
      }

      int bank;
      if(done) {
         if(bankActor.attributes[0] != -1) {
            setupSlot(1, 2, 0, 0, 0, 0, 0);
         }

         changeArg(0);
         bankIndex = 0;
         if((bank = bankActor.attributes[0]) >= 0) {
            // The first trigger runs code 4 once and then sets it to -1. Code 1 runs once the
            // trigger count reaches the created count.
            if(pickupTable[bank][5] == 1 && pickupTable[bank][4] >= 0) {
               runScript(pickupTable[bank][4]);
               pickupTable[bank][4] = -1;
            } else if(pickupTable[bank][5] >= pickupTable[bank][6] && pickupTable[bank][1] >= 0) {
               runScript(pickupTable[bank][1]);
            }
         }

         bankActor = null;
      }

   }

   private static void paintAction(Graphics g) {
      switch(bankIndex) {
      case 1:
         drawReward(g);
         break;
      default:
         break;
      }
   }

   private static int getTileAttr(Sprite sprite, int cell, int part) {
      int value = 0;
      if(sprite != null) {
         // part indexes within the cell's run and is then mapped through the active remap table
         // when there is one.
         part = sprite.fmoduleIds[sprite.frameFModuleOffsets[cell] + part];
         if(sprite.setIndex >= 0 && sprite.paletteRemaps[sprite.setIndex] != null) {
            part = sprite.paletteRemaps[sprite.setIndex][part];
         }

         value = sprite.charWidths[part] & '\uffff';
      }

      return value;
   }

   private static int getTileAux(Sprite sprite, int cell, int part) {
      int value = 0;
      if(sprite != null) {
         part = sprite.fmoduleIds[sprite.frameFModuleOffsets[cell] + part];
         if(sprite.setIndex >= 0 && sprite.paletteRemaps[sprite.setIndex] != null) {
            part = sprite.paletteRemaps[sprite.setIndex][part];
         }

         value = sprite.heights[part] & '\uffff';
      }

      return value;
   }

   private static int getLayerValue(Sprite sprite, int layer) {
      int value = 0;
      if(sprite != null && sprite.layers != null && layer < sprite.layerValues.length) {
         value = sprite.layerValues[layer];
      }

      return value;
   }

   // ids have ten bits: the low eight come from the id byte, the top two from bits 6-7 of the flag byte
   private static int getCellIndex(Sprite2 sprite) {
      int result = 0;
      if(sprite != null) {
         int pos = sprite.sprite.animStart[sprite.currentAnimation] + sprite.currentFrame;
         int low = sprite.sprite.frameIndex[pos] & 255;
         int flags = sprite.sprite.frameFlags[pos];
         result = low | (flags & 192) << 2;
      }

      return result;
   }

   private static int getCellIndexAt(Sprite2 sprite, int row) {
      int result = 0;
      if(sprite != null) {
         row = sprite.sprite.animStart[row];
         int low = sprite.sprite.frameIndex[row] & 255;
         int flags = sprite.sprite.frameFlags[row];
         result = low | (flags & 192) << 2;
      }

      return result;
   }

   private static void markTiles(boolean[] marks, Sprite sprite, int cell) {
      // If marks is shorter than cellCount, nothing is marked.
      if(sprite != null && marks.length >= sprite.moduleCount) {
         int index = sprite.frameFModuleOffsets[cell] & '\uffff';
         int end = index + (sprite.frameFModuleCounts[cell] & 255);

         while(index < end) {
            int tile = sprite.fmoduleIds[index] & 255 | (sprite.fmoduleFlags[index] & 192) << 2;
            marks[tile] = true;
            ++index;
         }
      }

   }

   private static void markTilesRecursive(boolean[] marks, Sprite sprite, int row) {
      if(sprite != null && marks.length >= sprite.moduleCount) {
         int index = sprite.animStart[row] & '\uffff';
         int end = index + (sprite.animFrameCounts[row] & 255);

         while(index < end) {
            markTiles(marks, sprite, sprite.frameIndex[index] & 255 | (sprite.frameFlags[index] & 192) << 2);
            ++index;
         }
      }

   }

   public static int packValue(int base, int value, int byteIndex) {
      // The byte is added, not replaced, so the target byte must already be zero. A value above
      // 255 spills into higher bytes.
      return base + (value << (byteIndex << 3));
   }

   public static int extractByte(int value, int byteIndex) {
      int shift;
      // For byteIndex 3 the shift is arithmetic. A top byte of 0x80 comes back as -128.
      return (value & 255 << (shift = byteIndex << 3)) >> shift;
   }

   public static int setByte(int value, int newByte, int byteIndex) {
      int clamped = newByte;
      // The new byte is clamped to 0..255 before it is inserted.
      if(newByte > 255) {
         clamped = 255;
      }

      newByte = clamped;
      if(clamped < 0) {
         newByte = 0;
      }

      int shift;
      return value & ~(255 << (shift = byteIndex << 3)) | newByte << shift;
   }

   private static int extractMasked(int value, int mask) {
      int shift = 0;

      // shift lands on the mask's lowest set bit. For example, mask 0x0F00 gives 8. A zero mask
      // yields 0.
      while(shift < 32 && (mask & 1 << shift) == 0) {
         ++shift;
      }

      return (value & mask) >> shift;
   }

   private static int insertMasked(int value, int mask, int bits) {
      int shift = 0;

      while(shift < 32 && (mask & 1 << shift) == 0) {
         ++shift;
      }

      // Bits that fall outside the mask after shifting are dropped.
      return value & ~mask | bits << shift & mask;
   }

   private static boolean isBitSet(int value, int bit) {
      boolean set = true;
      if((value & 1 << bit) == 0) {
         set = false;
      }

      return set;
   }

   private static int setBit(int value, int bit, boolean on) {
      int flag = 0;
      if(on) {
         flag = 1;
      }

      return value & ~(1 << bit) | flag << bit;
   }

   private static int toggleBit(int value, int bit) {
      return value ^ 1 << bit;
   }

   public static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int width) {
      int spanX = absValue(x2 - x1);
      int spanY = absValue(y2 - y1);
      // Odd widths draw exactly width lines. An even width draws width+1 lines; for example, width
      // 4 draws steps -2..2.
      int step = -(width >> 1);
      int end = (width >> 1) + 1;

      // parallel lines are offset across the line's main direction
      while(step < end) {
         int fromX;
         int fromY;
         int toX;
         int toY;
         // When both spans are equal, the lines are offset horizontally.
         if(spanX > spanY) {
            fromX = x1;
            fromY = y1 + step;
            toX = x2;
            toY = y2 + step;
         } else {
            fromX = x1 + step;
            fromY = y1;
            toX = x2 + step;
            toY = y2;
         }

         g.drawLine(fromX, fromY, toX, toY);
         ++step;
      }

   }

   private static void loadSineTable() {
      loadResource("/m13");
      byte[] data = readResourceEntry(0);
      // The table has 181 entries, one per degree from 0 to 180 inclusive.
      compressed = new short[181];

      for(int i = 0; i < 181; ++i) {
         compressed[i] = readShort(data, i << 1);
      }

   }

   // the table covers 0..180 degrees and is mirrored for the rest of the circle
   private static int sinScaled(int angle) {
      int normalized;
      // Java's % keeps the sign of the dividend, so negative angles need 360 added. For example,
      // -90 becomes 270.
      if((normalized = angle % 360) < 0) {
         normalized += 360;
      }

      return normalized <= 180?compressed[normalized]:compressed[360 - normalized];
   }

   private static int cosScaled(int angle) {
      // This uses the identity cos(a) = sin(90 - a).
      return sinScaled(90 - angle);
   }

   public static int addSinOffset(int base, int length, int angle) {
      // The product is divided by 256 with an arithmetic shift, which rounds toward negative
      // infinity.
      return base + (length * sinScaled(angle) >> 8);
   }

   public static int addCosOffset(int base, int length, int angle) {
      return base + (length * cosScaled(angle) >> 8);
   }

    private static boolean updateTalk() {
        boolean finished = false;
        updateSpeakerMarker();
        updateParticles();
        switch (frameIndex) {
            case 0:
                if ((dialogH & 0x10) != 0) {
                    if (checkTimerElapsed(cachedIndex, 300)) {
                        freeTimer(cachedIndex);
                        cachedIndex = -1;
                        frameIndex = 1;
                    }
                    break;
                }
                frameIndex = 1;
                break;
            case 1:
                // The first confirm press only shows the arrow and restarts the timer. A later
                // press turns the page only after the arrow has been updated at least five times,
                // so a single press cannot skip a page.
                if ((dataPos & 0x4020) != 0) {
                    if (!ended) {
                        ended = true;
                        resetTimer(cachedIndex);
                    } else if (blinkTimer >= 5) {
                        blinkTimer = 0;
                        if (!overlayVisible) {
                            dialogStage++;
                            ended = false;
                        } else {
                            frameIndex = 2;
                            dialogStage = 0;
                            ended = false;
                            // drawTalk consumes this flag as mode bit 1 and clears it, so the text
                            // restarts only once.
                            gameOver = true;
                        }
                    }
                }
                if (ended) {
                    spriteSets[1].update();
                    blinkTimer++;
                }
                break;
            case 2:
                finished = true;
                currentUnit = null;
                break;
            default:
                break;
        }
        if (finished) {
            // A finished talk always switches to state 27 with menu mode 0 and locks input for one
            // step.
            releaseSlot(27);
            barGrowDelay = 0;
            suspendInput(1);
        }
        return finished;
    }

    private static void updateSpeakerMarker() {
        if (currentUnit != null) {
            int markerAnimation = 7;
            // Actors of kind 1 or 3 with attributes[14] equal to 1 use marker animation 12. The same
            // test in drawSpeakerMarker shifts that marker for mirrored frames.
            if ((currentUnit.type == 1 || currentUnit.type == 3) && currentUnit.attributes[14] == 1) {
                markerAnimation = 12;
            }
            // When the marker changes animation it returns without updating, so the new animation
            // is shown from its first frame.
            if (spriteSets[24].currentAnimation != markerAnimation) {
                spriteSets[24].setAnimation(markerAnimation);
                return;
            }
            spriteSets[24].update();
        }
    }

    private static void drawSpeakerMarker(Graphics graphics) {
        // The marker is hidden while any overlay is open.
        if (currentUnit != null && letterboxHeight <= 0) {
            spriteSets[24].fixedX = currentUnit.sprite.fixedX - cameraX;
            spriteSets[24].fixedY = currentUnit.sprite.fixedY - cameraY + 0;
            if ((currentUnit.type == 1 || currentUnit.type == 3) && currentUnit.attributes[14] == 1) {
                Sprite sprite = currentUnit.sprite.sprite;
                int frame = sprite.animStart[currentUnit.sprite.currentAnimation] + currentUnit.sprite.currentFrame;
                byte flags = sprite.frameFlags[frame];
                int[] bounds = getFrameBounds(sprite, sprite.frameIndex[frame]);
                // mirrored frame: shift the marker by the frame width
                if ((flags & 1) != 0) {
                    // The minus binds before the shift, so this adds the frame width in 14-bit
                    // fixed point, e.g. a frame 20 wide moves the marker by 20 << 14 = 327680.
                    spriteSets[24].fixedX += bounds[2] - bounds[0] << 14;
                }
            }
            spriteSets[24].draw(graphics);
        }
    }

    private static void drawTalk(Graphics graphics) {
        // Layout example: with dialogTextHeight 40 and bottomHeight 10 the box is 52 tall at y 258, the
        // text starts at 264 and the title strip at 238.
        int bottomHeight = 1 + absValue(getFModuleY(sprites[4], 2, 0));
        int boxTotalHeight = dialogTextHeight + 12;
        int boxY = 320 - boxTotalHeight - bottomHeight;
        int textY = boxY + 6;
        int titleY = boxY - 20;
        int shakeX = 0;
        int shakeY = 0;
        switch (frameIndex) {
            case 0:
                if ((dialogH & 0x10) != 0 && cachedIndex != -1) {
                    // nextRandom() % 2 is -1, 0 or 1, so each shake offset stays within -1..1
                    // pixels.
                    shakeX = -1 + (nextRandom() % 2 + 1);
                    shakeY = -1 + (nextRandom() % 2 + 1);
                }
                break;
            default:
                break;
        }
        graphics.setColor(0);
        graphics.fillRect(0 + shakeX, boxY + shakeY, 240, boxTotalHeight);
        graphics.setColor(11731131);
        graphics.fillRect(0 + shakeX, titleY + shakeY, 240, 20);
        graphics.setColor(0);
        // The bottom bar is drawn without the shake offset so it stays still while the box shakes.
        graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        drawParticles(graphics);
        int arrowWidth = 0;
        int arrowHeight = 0;
        if (contentLayer != null) {
            int portraitBase = animTable[contentIndex][0];
            contentLayer.drawFrame(graphics, portraitBase + animTimer, 0 + shakeX, boxY + shakeY, 0);
            int nameBank = 7;
            int nameId = 16;
            if (contentOffsetY != -1) {
                nameId = animTable[contentIndex][1] + contentOffsetY;
            }
            // In the choice states the title strip shows the question text rather than the speaker
            // name.
            if (frameIndex >= 3) {
                nameBank = dialogBank;
                nameId = dialogTextId;
            }
            overlays[activePanelIndex].setPalette(0);
            int portraitWidth = 0;
            if (contentLayer.getModuleCount(portraitBase) > 0) {
                int[] bounds = getFrameBounds(contentLayer, portraitBase);
                portraitWidth = bounds[2] - bounds[0];
            }
            overlays[1].setPalette(0);
            setDrawFlags(4);
            drawSprite(graphics, overlays, dialogIcon, nameBank, nameId, 1, 6 + portraitWidth + shakeX, titleY + shakeY, 234, 20, 0, 4);
            setDrawFlags(0);
            int[] arrowBounds = spriteSets[1].getBounds();
            arrowWidth = arrowBounds[2] - arrowBounds[0];
        }
        overlays[activePanelIndex].lineSpacing = 4;
        if (frameIndex == 1) {
            // Bit 2 of the mode is set while the arrow is shown and bit 1 asks for a restart. In
            // the result, bit 1 means the text is complete and bit 2 means the arrow should show.
            int mode = 12;
            if (ended) {
                mode = 14;
            }
            if (gameOver) {
                mode |= 1;
                gameOver = false;
            }
            int result = allowCancel
                    ? drawSprite(graphics, overlays, dialogIcon, dialogBank, dialogTextId, activePanelIndex, 6, textY, 228 - arrowWidth, dialogTextHeight, dialogStage, 4, textSpeed, mode)
                    : 2 | (drawSprite(graphics, overlays, dialogIcon, dialogBank, dialogTextId, activePanelIndex, 6, textY, 228 - arrowWidth, dialogTextHeight, dialogStage, 4) ? 1 : 0);
            overlayVisible = (result & 1) != 0;
            ended = (result & 2) != 0;
            if (ended) {
                spriteSets[1].draw(graphics);
                return;
            }
        } else if (frameIndex >= 3) {
            layoutChoices();
            int[] cursorBounds = spriteSets[5].getBounds();
            int cursorWidth = cursorBounds[2] - cursorBounds[0];
            // The options are indented by two cursor widths and lose that much text width,
            // matching the sizes openChoice used for dialogTextHeight.
            int choiceX = 6 + (cursorWidth << 1);
            short firstText = readShort(animHeads, dataOffset + 6);
            short secondText = readShort(animHeads, dataOffset + 8);
            int firstHeight = getSetHeightAt(overlays, dialogIcon, dialogBank, firstText, activePanelIndex, 228 - (cursorWidth << 1), 320, 0);
            int secondHeight = getSetHeightAt(overlays, dialogIcon, dialogBank, secondText, activePanelIndex, 228 - (cursorWidth << 1), 320, 0);
            int spacing = overlays[activePanelIndex].lineSpacing << 1;
            int blink = extractByte(choiceState, 3);
            int selected = extractByte(choiceState, 0);
            int marginLeft = 0;
            int marginTop = 0;
            int selectedY = textY - 2;
            int marginRight = 0;
            int marginBottom = 0;
            int otherY = selectedY;
            spriteSets[5].setPixelX(choiceX - 2);
            int selectedWidth;
            int selectedHeight;
            int otherWidth;
            int otherHeight;
            Sprite2 cursor;
            int cursorY;
            int cursorHeight;
            if (selected == 0) {
                selectedWidth = 4 + getSetWidthAt(overlays, dialogIcon, dialogBank, firstText, activePanelIndex, 228 - (cursorWidth << 1), 320, 0);
                selectedHeight = 4 + firstHeight;
                otherY += firstHeight + spacing;
                otherWidth = 4 + getSetWidthAt(overlays, dialogIcon, dialogBank, secondText, activePanelIndex, 228 - (cursorWidth << 1), 320, 0);
                otherHeight = 4 + secondHeight;
                cursor = spriteSets[5];
                cursorY = textY;
                cursorHeight = firstHeight;
            } else {
                otherWidth = 4 + getSetWidthAt(overlays, dialogIcon, dialogBank, firstText, activePanelIndex, 228 - (cursorWidth << 1), 320, 0);
                otherHeight = 4 + firstHeight;
                selectedY += firstHeight + spacing;
                selectedWidth = 4 + getSetWidthAt(overlays, dialogIcon, dialogBank, secondText, activePanelIndex, 228 - (cursorWidth << 1), 320, 0);
                selectedHeight = 4 + secondHeight;
                cursor = spriteSets[5];
                cursorY = textY + firstHeight + spacing;
                cursorHeight = secondHeight;
            }
            cursor.setPixelY(cursorY + (cursorHeight >> 1));
            // From state 6 the selected option gets a solid highlight; in state 7 it is drawn only
            // while the blink phase is 1, which makes it flash.
            if (frameIndex >= 6 && (frameIndex != 7 || blink == 1)) {
                graphics.setColor(1179903);
                graphics.fillRect(choiceX - 2, selectedY, selectedWidth, selectedHeight);
            }
            if (frameIndex >= 4) {
                drawSprite(graphics, overlays, dialogIcon, dialogBank, firstText, activePanelIndex, choiceX, textY, 228 - (cursorWidth << 1), firstHeight, 0, 4);
            }
            if (frameIndex >= 5) {
                drawSprite(graphics, overlays, dialogIcon, dialogBank, secondText, activePanelIndex, choiceX, textY + firstHeight + spacing, 228 - (cursorWidth << 1), secondHeight, 0, 4);
            }
            // While the options are revealed (states 4 and 5) the selected slot is dimmed. The
            // other slot stays dimmed from state 5 on, so after the reveal only the unselected
            // option looks dark.
            if (frameIndex >= 4 && frameIndex <= 5) {
                fillFrameBuffer(1711276032);
                drawTiledBuffer(graphics, choiceX - 2, selectedY, selectedWidth, selectedHeight);
                // The fill color is set back afterwards because later translucent fills expect the
                // default.
                fillFrameBuffer(-872415232);
            }
            if (frameIndex >= 5) {
                fillFrameBuffer(1711276032);
                drawTiledBuffer(graphics, choiceX - 2, otherY, otherWidth, otherHeight);
                fillFrameBuffer(-872415232);
            }
            if (frameIndex >= 6) {
                spriteSets[5].draw(graphics);
            }
            Actor actor = getSlotActor(0);
            actor.paint(graphics);
        }
    }

    private static void openChoice(Sprite[] fontSet, int font, int bank, int text, Sprite textSprite, Sprite portrait,
            int character, int frame, int nameOffset, int dataOffset) {
        overlays = fontSet;
        activePanelIndex = font;
        dialogBank = bank;
        dialogTextId = text;
        dialogIcon = textSprite;
        contentLayer = portrait;
        contentIndex = character;
        animTimer = frame;
        contentOffsetY = nameOffset;
        GameCanvas.dataOffset = dataOffset;
        choiceState = 0;
        frameIndex = 3;
        spriteSets[1].setAnimation(2);
        spriteSets[1].setPixelPosition(240, 320);
        spriteSets[5].setAnimation(21);
        int[] cursorBounds = spriteSets[5].getBounds();
        int cursorWidth = cursorBounds[2] - cursorBounds[0];
        short firstText = readShort(animHeads, GameCanvas.dataOffset + 6);
        short secondText = readShort(animHeads, GameCanvas.dataOffset + 8);
        // The box must hold both options plus two line spacings; drawTalk repeats these
        // measurements to lay them out.
        dialogTextHeight = getSetHeightAt(fontSet, textSprite, bank, firstText, font, 228 - (cursorWidth << 1), 320, 0);
        dialogTextHeight += getSetHeightAt(fontSet, textSprite, bank, secondText, font, 228 - (cursorWidth << 1), 320, 0);
        dialogTextHeight += fontSet[font].lineSpacing << 1;
        int portraitBase = animTable[contentIndex][0];
        int bottomHeight = 1 + absValue(getFModuleY(sprites[4], 2, 0));
        int boxY = 320 - (dialogTextHeight + 12) - bottomHeight;
        int[] portraitBounds = getFrameBounds(contentLayer, portraitBase + animTimer);
        // The cutscene actor is placed just right of the portrait with its top one portrait height
        // above the box, then tweened in. updateChoice waits for that tween before showing any
        // option.
        int actorX = 0 + (portraitBounds[2] - portraitBounds[0]);
        int actorY = boxY - (portraitBounds[3] - portraitBounds[1]);
        reserveSlot(0);
        Actor actor = getSlotActor(0);
        Actor.setupFrame(actor, actorX, actorY, 18, 0);
        Actor.addScaleStep(actor, 0, 600, 700, 650, 100);
        // The word at offset 22 of the choice record selects whether sound 5 plays on opening. The
        // words at offsets 6 and 8 hold the two option texts.
        if (readShort(animHeads, GameCanvas.dataOffset + 22) == 1) {
            playSound(5);
        }
    }

    // choiceState slots: 0 = selected answer, 1 = blink timer, 2 = step timer, 3 = blink phase
    private static boolean updateChoice() {
        boolean finished = false;
        updateSpeakerMarker();
        switch (frameIndex) {
            case 3:
                {
                    Actor actor = getSlotActor(0);
                    if (actor.isAnimationDone()) {
                        frameIndex = 4;
                        // The packed step timer paces the reveal: 500 for the first option, 500
                        // for the second, then input is accepted.
                        choiceState = setByte(choiceState, allocTimer(), 2);
                    }
                    break;
                }
            case 4:
                {
                    int timer = extractByte(choiceState, 2);
                    if (checkTimerElapsed(timer, 500)) {
                        frameIndex = 5;
                        resetTimer(timer);
                    }
                    break;
                }
            case 5:
                {
                    int timer = extractByte(choiceState, 2);
                    if (checkTimerElapsed(timer, 500)) {
                        frameIndex = 6;
                        freeTimer(timer);
                    }
                    break;
                }
            case 6:
                {
                    // The toggle keys are checked before the confirm keys. With only two options,
                    // either toggle key flips the selection between 0 and 1.
                    if ((dataPos & 0x900) == 0 && (dataPos & 0x404) == 0) {
                        if ((dataPos & 0x4020) != 0) {
                            choiceState = setByte(choiceState, allocTimer(), 1);
                            choiceState = setByte(choiceState, allocTimer(), 2);
                            frameIndex = 7;
                        }
                        break;
                    }
                    int selected = extractByte(choiceState, 0);
                    choiceState = setByte(choiceState, selected == 0 ? 1 : 0, 0);
                    break;
                }
            case 7:
                {
                    int blinkTimer = extractByte(choiceState, 1);
                    int stepTimer = extractByte(choiceState, 2);
                    // After confirmation the choice blinks until the step timer reaches 1000. Then
                    // both timers are stopped so their slots can be reused, and the game returns
                    // to state 0.
                    if (checkTimerElapsed(stepTimer, 1000)) {
                        currentUnit = null;
                        finished = true;
                        freeTimer(blinkTimer);
                        freeTimer(stepTimer);
                        releaseSlot(0);
                        break;
                    }
                    if (checkTimerElapsed(blinkTimer, 50)) {
                        int blink = extractByte(choiceState, 3);
                        choiceState = setByte(choiceState, blink == 0 ? 1 : 0, 3);
                    }
                    break;
                }
            default:
                break;
        }
        // The cursor animates in every state, including before it is drawn from state 6.
        spriteSets[5].update();
        return finished;
    }

    private static void openPopup(int font, int bank, int text, boolean scrolling, boolean centered) {
        int marginX = 0;
        int marginY = 0;
        byte[] module = sprites[8].getFrameRect(0, 0);
        // The width byte is masked so that widths above 127 are not read as negative.
        int popupWidth = module[2] & 0xff;
        int[] topBounds = getFrameBounds(sprites[8], 0);
        int topHeight = topBounds[3] - topBounds[1];
        int[] bottomBounds = getFrameBounds(sprites[8], 1);
        int maxHeight = 160 - (topHeight + (bottomBounds[3] - bottomBounds[1]));
        int pageCount = countVisibleEntries(backgroundSprites, sprites[3], bank, text, font, popupWidth - 20, maxHeight);
        popupFullHeight = 0;
        for (int page = 0; page < pageCount; page++) {
            int pageHeight;
            // popupFullHeight stores a page height plus 20 of padding, and it is capped at 160
            // below.
            if ((pageHeight = getSetHeightAt(backgroundSprites, sprites[3], bank, text, font, popupWidth - 20, maxHeight, page)) > popupFullHeight) {
                popupFullHeight = pageHeight + 20;
            }
        }
        popupHeight = -20;
        if (popupFullHeight > 160) {
            popupFullHeight = 160;
        }
        dialogBank = bank;
        dialogTextId = text;
        activePanelIndex = font;
        dialogStage = 0;
        overlayVisible = false;
        popupHeight -= textSpeed;
        allowCancel = scrolling;
        textSpeed = 2;
        ended = false;
        // A centered popup skips the grow phase and opens at full height in state 1.
        if (centered) {
            frameIndex = 1;
            popupHeight = popupFullHeight;
        } else {
            frameIndex = 0;
        }
        // dialogH bits: 2 for animated text, 4 for a centered popup that closes without
        // shrinking, and 8 to restart the text animation on the next draw.
        dialogH = 0;
        if (scrolling) {
            dialogH |= 2;
            dialogH |= 8;
        } else {
            ended = true;
        }
        if (centered) {
            dialogH |= 4;
        }
        spriteSets[1].setAnimation(2);
    }

    private static boolean updatePopup() {
        boolean finished = false;
        switch (frameIndex) {
            case 0:
                // The panel grows by 20 per frameDelta and is clamped to its full height when it
                // arrives.
                popupHeight += 20 * Sprite2.frameStep;
                if (popupHeight >= popupFullHeight) {
                    popupHeight = popupFullHeight;
                    frameIndex = 1;
                }
                break;
            case 1:
                spriteSets[1].update();
                if ((dataPos & 0x4020) != 0) {
                    if (overlayVisible) {
                        // A press finishes the popup only when the text is complete and, for
                        // animated text, the arrow is already shown. A centered popup ends at once
                        // and locks input, while others go on to shrink in state 2.
                        if ((dialogH & 2) == 0 || ended) {
                            if ((dialogH & 4) != 0) {
                                finished = true;
                                suspendInput(1);
                            } else {
                                frameIndex = 2;
                            }
                        }
                    } else {
                        dialogStage++;
                        // Turning the page sets bit 8 so the next draw starts the new page's
                        // animation from the beginning.
                        dialogH |= 8;
                    }
                    if ((dialogH & 2) != 0) {
                        ended = true;
                    }
                }
                break;
            case 2:
                popupHeight -= 20 * Sprite2.frameStep;
                if (popupHeight <= 0) {
                    popupHeight = 0;
                    finished = true;
                }
                break;
            default:
                break;
        }
        return finished;
    }

    private static void drawPopup(Graphics graphics) {
        int marginX = 0;
        // The shift binds after the minus, so a centered popup sits at (320 - popupHeight) / 2,
        // e.g. 110 for a height of 100. Otherwise its bottom edge is at 198 while overlays are
        // shown and at 256 when they are not.
        int popupY = (dialogH & 4) != 0 ? 320 - popupHeight >> 1 : (letterboxHeight > 0 ? 198 : 256) - popupHeight;
        int marginY = 0;
        byte[] module = sprites[8].getFrameRect(0, 0);
        int popupWidth = module[2] & 0xff;
        switch (frameIndex) {
            case 0:
            case 2:
                // Same precedence: the panel is centered on the 240-wide screen at (240 -
                // popupWidth) / 2.
                drawFramedPanel(graphics, sprites[8], 0, 1, 2, 3, 16777215, 240 - popupWidth >> 1, popupY, popupWidth, popupHeight);
                return;
            case 1:
                if ((dialogH & 4) == 0) {
                    setDrawFlags(1);
                }
                // Popup text uses a line spacing of 7, and the spacing is set back to 4 because
                // other text drawing with this font expects 4.
                backgroundSprites[activePanelIndex].lineSpacing = 7;
                drawPopupText(graphics, activePanelIndex, dialogBank, dialogTextId, 240 - popupWidth >> 1, popupY, popupWidth, popupHeight, dialogH);
                backgroundSprites[activePanelIndex].lineSpacing = 4;
                setDrawFlags(0);
                if (ended) {
                    // The arrow is placed at the popup's right edge, below its bottom by one font
                    // height plus two line spacings.
                    spriteSets[1].setPixelPosition((240 - popupWidth >> 1) + popupWidth, popupY + popupHeight + getFontHeight(backgroundSprites[activePanelIndex]) + (backgroundSprites[activePanelIndex].lineSpacing << 1));
                    spriteSets[1].draw(graphics);
                }
                break;
            default:
                break;
        }
    }

    private static void drawPopupText(Graphics graphics, int font, int bank, int text, int x, int y, int width, int height, int flags) {
        if ((flags & 4) == 0) {
            drawFramedPanel(graphics, sprites[8], 0, 1, 2, 3, 16777215, x, y, width, height);
        }
        if ((flags & 2) != 0) {
            int mode = 0;
            if (ended) {
                mode = 2;
            }
            if ((flags & 8) != 0) {
                mode |= 1;
                // The restart bit is cleared once it is used, so only the first draw after a page
                // turn restarts the text.
                dialogH &= ~8;
            }
            int result = drawSprite(graphics, backgroundSprites, sprites[3], bank, text, font, x + 10, y, width - 20, height, dialogStage, 1, textSpeed, mode);
            ended = (result & 2) != 0;
            overlayVisible = (result & 1) != 0;
            return;
        }
        overlayVisible = drawSprite(graphics, backgroundSprites, sprites[3], bank, text, font, x + 10, y, width - 20, height, dialogStage, 1);
    }

    // style bit 1: draw a border, bit 2: square corners
    private static void fillBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor, int style) {
        // Rounded corners use arcs of 30 by 20. Bit 2 makes them square and bit 1 adds the border.
        graphics.setColor(fillColor);
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                graphics.fillRect(x, y, width, height);
                graphics.setColor(borderColor);
                graphics.drawRect(x, y, width, height);
                return;
            }
            graphics.fillRoundRect(x, y, width, height, 30, 20);
            graphics.setColor(borderColor);
            graphics.drawRoundRect(x, y, width, height, 30, 20);
            return;
        }
        if ((style & 2) != 0) {
            graphics.fillRect(x, y, width, height);
            return;
        }
        graphics.fillRoundRect(x, y, width, height, 30, 20);
    }

    private static void drawFramedPanel(Graphics graphics, Sprite sprite, int topFrame, int bottomFrame, int leftFrame, int rightFrame, int color, int x, int y, int width,
            int height) {
        // A null sprite draws nothing, not even the fill.
        if (sprite != null) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            sprite.drawFrame(graphics, topFrame, x, y, 0);
            int[] bounds = getFrameBounds(sprite, leftFrame);
            int step = bounds[3] - bounds[1];
            // The side frames are tiled down in steps of the left frame's height, so that height
            // must be positive or this loop never ends. The last tile may reach past the panel.
            for (int offset = 0; offset < height; offset += step) {
                sprite.drawFrame(graphics, leftFrame, x, y + offset, 0);
                sprite.drawFrame(graphics, rightFrame, x + width, y + offset, 0);
            }
            sprite.drawFrame(graphics, bottomFrame, x, y + height, 0);
        }
    }

    public static void startGaugeChange(int kind, int delta) {
        if (hasGaugeActor()) {
            // The target is clamped to 0..500 before the speed is set, while the speed itself
            // comes from the unclamped delta.
            mapSize = player.attributes[9] + delta;
            if (mapSize > 500) {
                mapSize = 500;
            } else if (mapSize < 0) {
                mapSize = 0;
            }
            // The speed is in 14-bit fixed point, so the whole change takes about 2000 frameTime
            // units whatever its size; a delta of 100 gives 1638400 / 2000 = 819 per unit.
            gaugeSpeed = (absValue(delta) << 14) / 2000;
            gaugeFixed = player.attributes[9] << 14;
            int sound;
            if (delta < 0) {
                gaugeSpeed = -gaugeSpeed;
                sound = 16;
            } else {
                sound = 15;
            }
            playSound(sound);
            animating = true;
        }
    }

    public static boolean updateGaugeChange() {
        boolean finished = false;
        if (hasGaugeActor()) {
            // frameTime is a long, so the product is cast back to int; gaugeFixed keeps the
            // fraction that attributes[9] drops.
            gaugeFixed = (int) (gaugeFixed + gaugeSpeed * frameTime);
            player.attributes[9] = gaugeFixed >> 14;
            // Truncation and large frame steps can overshoot, so the value is clamped to the
            // target in either direction and that clamp ends the change.
            if (gaugeSpeed > 0) {
                if (player.attributes[9] >= mapSize) {
                    player.attributes[9] = mapSize;
                    finished = true;
                }
            } else if (player.attributes[9] <= mapSize) {
                player.attributes[9] = mapSize;
                finished = true;
            }
        } else {
            finished = true;
        }
        if (finished) {
            animating = false;
        }
        return finished;
    }

    public static void openActionMenu() {
        selectedAction = 0;
        startObjectUse();
        actionOptionCount = triggerCount(activeSprite);
        // A single available action with option (0, 1) set runs without opening the menu.
        if (actionOptionCount == 1 && triggerMatches(0, 1)) {
            runAutoAction();
            return;
        }
        barGrowDelay = 2;
        frameIndex = 2;
        changeArg(2);
        spriteSets[8].setAnimation(10);
        spriteSets[8].setPixelPosition(0, 320);
        spriteSets[9].setAnimation(11);
        // Menu positions are offsets from y 320, so the menu is anchored to the bottom of the
        // screen.
        spriteSets[9].setPixelPosition(getFModuleX(sprites[13], 10, selectedAction), 320 + getFModuleY(sprites[13], 10, selectedAction));
        // Option icons use animations 10 onward, at slot positions of frame 10 in sprites[13];
        // animations[13] is set afterwards for slot 3.
        for (int option = 0; option < actionOptionCount; option++) {
            int offset = triggerRecordOffset(option);
            int icon = animLens[offset + 0] & 0xff;
            spriteSets[10 + option].setAnimation(icon);
            spriteSets[10 + option].setPixelPosition(getFModuleX(sprites[13], 10, option), 320 + getFModuleY(sprites[13], 10, option));
        }
        spriteSets[13].setAnimation(4);
        spriteSets[13].setPixelPosition(getFModuleX(sprites[13], 10, 3), 320 + getFModuleY(sprites[13], 10, 3));
    }

    private static void runAutoAction() {
        int power = findSectionIndex(player) + Actor.getSectionOffset(player);
        // Auto battle acts when the hero has status 166 or has a target and scaled power at least
        // targetY. Status 166 uses the action in attributes[8], otherwise the one in attributes[12].
        if (hasTarget && (Actor.hasStatus(player, 166) || targetY <= getSectionByte(power, 4) && targetX != -1)) {
            if (Actor.hasStatus(player, 166)) {
                runScript(player.attributes[8]);
                return;
            }
            runScript(player.attributes[12]);
            return;
        }
        // For a character of kind 1 or 3 whose entry has a value in column 3, event 0 runs only
        // the first time, because column 4 is set to 1 first.
        if ((activeSprite.type == 1 || activeSprite.type == 3) && animTable[activeSprite.attributes[4]][4] == 0 && animTable[activeSprite.attributes[4]][3] != -1) {
            animTable[activeSprite.attributes[4]][4] = 1;
            startTrigger(0);
        }
        if (isActionAvailable(selectedAction)) {
            confirmAction();
            return;
        }
        showTargetMenu();
    }

	private static void updateActionMenu()
	{
		switch (frameIndex)
		{
		case 2:
			// A selection change sets barGrowDelay to 2, and it counts 2, 1, 0 and then -1 before the
			// state settles back to 0. paintGame reads barGrowDelay on those frames to size the bar.
			if (--barGrowDelay < 0)
			{
				barGrowDelay = 0;
				frameIndex = 0;
			}
			// falls through to the selection handling
		case 0:
			if ((dataPos & 0x4020) != 0)
			{
				// 0x4020 confirms. The cursor plays animation 12, and case 1 waits for it to
				// finish before acting.
				spriteSets[9].setAnimation(12);
				frameIndex = 1;
				barGrowDelay = 0;
			}
			else
			{
				int previousOption = selectedAction;
				// 0x900 jumps straight to option 3. Case 1 treats that option as leaving through
				// stopObjectUse instead of processTurn.
				if ((dataPos & 0x900) != 0)
				{
					selectedAction = 3;
				}
				else if ((dataPos & 0x3454) != 0)
				{
					int option = 0;
					if ((dataPos & 0x1010) != 0)
					{
						option = 1;
					}
					else if ((dataPos & 0x2040) != 0)
					{
						option = 2;
					}
					// Options at or beyond actionOptionCount are ignored, so the cursor stays on the
					// previous choice.
					if (option < actionOptionCount)
					{
						selectedAction = option;
					}
				}
				spriteSets[9].setPixelPosition(getFModuleX(sprites[13], 10, selectedAction), 320 + getFModuleY(sprites[13], 10, selectedAction));
				if (previousOption != selectedAction)
				{
					barGrowDelay = 2;
					frameIndex = 2;
				}
			}
			break;
		case 1:
			if (spriteSets[9].isAnimationFinished())
			{
				changeArg(0);
				if (selectedAction != 3)
				{
					confirmAction();
				}
				else
				{
					stopObjectUse();
				}
				suspendInput(0);
			}
			break;
		default:
			break;
		}

		spriteSets[8].update();
		spriteSets[9].update();
		for (int i = 0; i < actionOptionCount; i++)
		{
			spriteSets[10+i].update();
		}
		spriteSets[13].update();
	}

	private static void paintGame(Graphics g)
	{
		spriteSets[8].draw(g);
		spriteSets[9].draw(g);

		int labelText = 0;
		if (selectedAction != 3)
		{
			int recordOffset = triggerRecordOffset(selectedAction);
			// The label text id is read as an unsigned byte. Option 3 has no entry and uses text
			// 0.
			labelText = animLens[recordOffset + 1] & 0xff;
		}
		spriteSets[13].draw(g);
		// Options from index 2 upward are drawn under the bar. The first two are drawn after it,
		// on top.
		int frontCount = actionOptionCount;
		if (actionOptionCount > 2)
		{
			for (int i = 2; i < actionOptionCount; i++)
			{
				spriteSets[10+i].draw(g);
			}

			frontCount = 2;
		}

		switch (frameIndex)
		{
		case 0:
		case 1:
		case 2:
		{
			/*
			 * Draw the selection bar behind the cursor and its label
			 */
			int[] bounds = buildObjectFrame(spriteSets[9]);
			int cursorWidth = bounds[2] - bounds[0];

			int[] cursorBounds = spriteSets[9].getBounds();
			int[] barPos = getFrameBounds(sprites[13], 13);
			int bodyWidth = barPos[2] - barPos[0];
			// Shift binds looser than plus, so this is (label width + half cursor width) >>
			// barGrowDelay. With 60 + 10 = 70 the bar body is 70 at delay 0 and 35 at delay 1, and it
			// is not drawn at all at delay 2. This makes the bar grow out over the frames after
			// the selection moves.
			int barLength = measureText(backgroundSprites[3], 8, labelText) + (cursorWidth >> 1) >> barGrowDelay;
			barPos[0] = cursorBounds[2];
			barPos[1] = cursorBounds[1];

			// Frame parity switches between the alternate body frames (13 and 14) and end frames
			// (11 and 12).
			int oddFrame = spriteSets[9].currentFrame % 2;
			if (barGrowDelay != 2)
			{
				for (; barLength > 0; barLength -= bodyWidth)
				{
					sprites[13].drawFrame(g, 13 + oddFrame, barPos[0], barPos[1], 0);
					barPos[0] += bodyWidth;
				}
			}
			sprites[13].drawFrame(g, 11 + oddFrame, barPos[0], barPos[1], 0);
			if (frameIndex != 2)
			{
				setDrawFlags(4);
				backgroundSprites[3].setPalette(0);
				drawPage(g, backgroundSprites, null, 8, labelText, 3, spriteSets[9].getPixelX() + cursorWidth, spriteSets[9].getPixelY(), 2);
				setDrawFlags(0);
			}
			break;
		}
		default:
			break;
		}
		for (int i = 0; i < frontCount; i++)
		{
			spriteSets[10+i].draw(g);
		}
	}

	private static void initFrameBuffer()
	{
		// 2400 ints make one strip 240 pixels wide and 10 rows high, the strip drawTiledBuffer
		// repeats. 0xcc is the alpha byte, so the black is drawn semi-transparent because drawRGB
		// processes alpha.
		frameTable = new int[2400];
		fillFrameBuffer(0xcc000000);
	}

	public static void fillFrameBuffer(int color)
	{
		for (int i = 0; i < frameTable.length; i++)
		{
			frameTable[i] = color;
		}
	}

	/**
	 * Tiles the RGB buffer over the given rectangle.
	 */
	public static void drawTiledBuffer(Graphics g, int xx, int yy, int width, int height)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		//prepare the clipping rectangle
		g.clipRect(xx, yy, width, height);

		//Draw the tile
		int x;
		int y = yy;
		while (y < yy + height)
		{
			x = xx;
			while (x < xx + width)
			{
				// An image keeps the clip and the alpha that MicroEmulator's drawRGB ignores.
				g.drawImage(Image.createRGBImage(frameTable, 240, 5*2, true), x, y, Graphics.TOP | Graphics.LEFT);
				x += 240;
			}
			y += 5*2;
		}

		//restore the clipping rectangle
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void startFlash(int from, int to, int speed, int time, int color)
	{
		flashFrom = from;
		flashTo = to;
		flashColor = color;
		flashCounter = 0;
		flashDuration = time;
		flashPeriod = speed;
		if (flashTimer == -1)
		{
			flashTimer = allocTimer();
		}
		resetTimer(flashTimer);
	}

	private static void stopFlash()
	{
		flashTo = flashFrom = 0;
		freeTimer(flashTimer);
		flashTimer = -1;
	}

	private static boolean isFlashActive()
	{
		return flashFrom != flashTo;
	}

	private static int[] computeLayout(int max, int current, int xx, int yy, int w, int h, int cornerX, int cornerY, int flags)
	{
		// The flash covers the span between flashTo and flashFrom, scaled like the bar. It is only
		// computed while a flash is running and flag 8 is set.
		boolean showFlash = (flags & 8) != 0 && flashFrom != flashTo;

		// A zero max is drawn as a full bar rather than dividing by zero. For example, w = 100,
		// cornerX = 2, max = 500 and current = 250 give an inner width of 96 and a fill of 48.
		if (max == 0)
		{
			max = 1;
			current = 1;
		}
		if (current > max)
		{
			current = max;
		}

		int height = h-(cornerY<<1);
		int width = ((w-(cornerX<<1))*current)/max;

		int barX = xx + cornerX;
		int barY = yy + cornerY;

		int flashX = 0;
		int flashY = 0;
		int flashW = 0;
		int flashH = 0;
		if (showFlash)
		{
			flashX = barX + ((w-(cornerX<<1))*flashTo)/max;
			flashY = barY;
			flashW = ((w-(cornerX<<1))*(flashFrom -flashTo))/max;
			flashH = height;
		}
		// Flag 1 anchors the fill to the right edge. Flags 2 and 4 make the bar vertical, and 4
		// anchors it to the bottom. Flash offsets are mirrored to match.
		if ((flags & 1) != 0)
		{
			if (showFlash)
			{
				flashX = barX + (w-(cornerX<<1)-(((w-(cornerX<<1))*flashTo)/max)) - flashW;
			}
			barX += w-(cornerX<<1) - width;
		}
		else if ((flags & 6) != 0)
		{
			width = w-(cornerX<<1);
			height = ((h-(cornerY<<1))*current)/max;

			if (showFlash)
			{
				flashX = barX;
				flashY = barY + ((h-(cornerY<<1))*flashTo)/max;
				flashW = width;
				flashH = ((h-(cornerY<<1))*(flashFrom -flashTo))/max;
			}
			if ((flags & 0x4) != 0)
			{
				if (showFlash)
				{
					flashY = barY + (h-(cornerY<<1)-(((h-(cornerY<<1))*flashTo)/max)) - flashH;
				}
				barY += h-(cornerY<<1) - height;
			}
		}

		// The result is written into the shared cellStates, so the next call overwrites it.
		// Draw with it before calling computeLayout again.
		cellStates[0x0] = barX;
		cellStates[0x1] = barY;
		cellStates[0x2] = width;
		cellStates[0x3] = height;

		cellStates[0x4] = flashX;
		cellStates[0x5] = flashY;
		cellStates[0x6] = flashW;
		cellStates[0x7] = flashH;

		return cellStates;
	}

	/**
	 * Draws a status bar: the background frame, the fill tiled from fillFrame and the flash overlay.
	 */
	public static void drawLayered(
			Graphics g, Sprite barSprite, int fillFrame, int frame, int flashFrame, int max, int current,
			int xx, int yy, int w, int h, int cornerX, int cornerY, int flags)
	{
		computeLayout(max, current, xx, yy, w, h, cornerX, cornerY, flags);

		if (barSprite != null)
		{
			if ((flags&0x10) == 0)
			{
				barSprite.drawFrame(g, frame, xx, yy, 0);
			}

			// drawSprite custom clip
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			// prepare the clipping rectangle
			g.clipRect(cellStates[0x0],cellStates[0x1],cellStates[0x2],cellStates[0x3]);
			int[] coords = getFrameBounds(barSprite, fillFrame);
			int dx = 0;
			if ((flags & 0x6) != 0)
			{
				int vspace = coords[3]-coords[1];
				while (dx < cellStates[0x3])
				{
					barSprite.drawFrame(g, fillFrame, xx+cornerX, yy+cornerY+dx, 0);
					dx += vspace;
				}
			}
			else
			{
				int hspace = coords[2]-coords[0];
				while (dx < cellStates[0x2])
				{
					barSprite.drawFrame(g, fillFrame, xx+cornerX+dx, yy+cornerY, 0);
					dx += hspace;
				}

			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		drawTiledFlash(g, barSprite, flashFrame, xx, yy, flags);

	}

	private static void drawFilledBox(
			Graphics g, int background, int foreground, int max, int current,
			int xx, int yy, int w, int h, int cornerX, int cornerY, int flags)
	{
		computeLayout(max, current, xx, yy, w, h, cornerX, cornerY, flags);

		if ((flags&0x10) == 0)
		{
			g.setColor(background);
			g.fillRect(xx, yy, w, h);
		}

		g.setColor(foreground);
		g.fillRect(cellStates[0x0],cellStates[0x1],cellStates[0x2],cellStates[0x3]);

		drawFlash(g, flags);
	}

	private static void drawFlash(Graphics g, int flags)
	{
		// The flash counter only moves on when the flash is painted. It is visible on even counts
		// and ends once flashCounter passes flashDuration.
		if ((flags & 8) != 0 && flashFrom != flashTo)
		{
			if (checkTimerElapsed(flashTimer, flashPeriod))
			{
				flashCounter++;
			}
			if (flashCounter%2 == 0)
			{
				g.setColor(flashColor);
				g.fillRect(cellStates[0x4], cellStates[0x5], cellStates[0x6], cellStates[0x7]);
			}

			if (flashCounter > flashDuration)
			{
				stopFlash();
			}
		}
	}

	private static void drawTiledFlash(Graphics g, Sprite barSprite, int flashFrame, int xx, int yy, int flags)
	{
		if ((flags & 8) != 0 && flashFrom != flashTo)
		{
			if (checkTimerElapsed(flashTimer, flashPeriod))
			{
				flashCounter++;
			}
			if (flashCounter%2 == 0)
			{
				g.setClip(cellStates[0x4],cellStates[0x5],cellStates[0x6],cellStates[0x7]);

				int[] coords = getFrameBounds(barSprite, flashFrame);
				int dx = 0;
				if ((flags & 0x6) != 0)
				{
					int vspace = coords[3]-coords[1];
					while (dx < cellStates[0x3])
					{
						barSprite.drawFrame(g, flashFrame, xx, yy+dx, 0);
						dx += vspace;
					}
				}
				else
				{
					int hspace = coords[2]-coords[0];
					while (dx < cellStates[0x2])
					{
						barSprite.drawFrame(g, flashFrame, xx+dx, yy, 0);
						dx += hspace;
					}

				}

				// The clip is reset to the whole 240x320 screen here, not to the clip the caller
				// had.
				g.setClip(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
			}
			if (flashCounter > flashDuration)
			{
				stopFlash();
			}
		}
	}

	private static void resetSlide()
	{
		letterboxHeight = 0;
		confirmPending = false;
	}

	private static void setSlideDirection(int portraitID, int action)
	{
		confirmPending = portraitID == 1;
		if (action == 1)
		{
			// Action 1 jumps straight to the full height instead of sliding.
			letterboxHeight = (confirmPending) ? 160 : 58;
		}
	}

	private static boolean advanceSlide()
	{
		int height = 58;
		if (confirmPending)
		{
			height = 160;
		}
		// Bars move 7 pixels per step. A height of 160 on each side closes the 320-pixel screen
		// completely, while 58 leaves a letterbox.
		letterboxHeight += 7;
		if (letterboxHeight >= height)
		{
			letterboxHeight = height;
			return true;
		}
		return false;
	}

	private static boolean retractSlide()
	{
		// While introStarted holds and countdown is above zero, the bars stay where they are. True is
		// returned only if they are already fully open.
		if (introStarted && countdown > 0)
		{
			if (letterboxHeight <= 0)
			{
				letterboxHeight = 0;
				return true;
			}
			return false;
		}
		letterboxHeight -= 7;
		if (letterboxHeight <= 0)
		{
			letterboxHeight = 0;
			confirmPending = false;
			return true;
		}
		return false;
	}

	private static void drawSlideBars(Graphics g)
	{
		if (letterboxHeight > 0)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, GAME_FRAME_WIDTH, letterboxHeight+0);
			g.fillRect(0, GAME_FRAME_HEIGHT-letterboxHeight, GAME_FRAME_WIDTH, letterboxHeight+0);
		}
	}

	private static boolean tryExit(boolean forceExit)
	{
		// State 3 is left only during a bonus round or when forced. Any other state counts as
		// already exited.
		if (hintTimer == 3 && (leaveRequested || forceExit))
		{
			leaveRequested = false;
			setScreenState(2);
			Actor.setActorState(player, 2304);
			return true;
		}

		if (hintTimer != 3)
		{
			return true;
		}

		return false;
	}

	private static boolean isMenuActive()
	{
		return hintTimer == 3 || hintTimer == 2;
	}

	private static void setScreenState(int id)
	{
		hintTimer = id;

		// Animations 18 to 20 match states 1 to 3, and state 0 selects 17.
		spriteSets[22].setAnimation(18 + (hintTimer - 1));

		int topX;
		int topY;
		int bottomX;
		int bottomY;
		// The top margin grows from 45 to 80 while dragging. State 0 keeps no bottom margin.
		if (hintTimer == 0)
		{
			topX = 0;
			topY = 45;
			bottomX = 0;
			bottomY = 0;
		}
		else
		{
			if (isDragging())
			{
				topX = 0;
				topY = 80;
			}
			else
			{
				topX = 0;
				topY = 45;
			}
			bottomX = 0;
			bottomY = 45;
		}

		setViewBounds(topX, topY, bottomX, bottomY);

		if (id == 3)
		{
			playSoundChannel(14, -1);
			player.sprite.setAnimation(98);
		}
	}

	private static void enterScreen()
	{
		spriteSets[22].setPixelPosition(120, 320);

		spriteSets[23].setAnimation(6);
		spriteSets[23].fixedX = player.sprite.fixedX - cameraX;
		spriteSets[23].fixedY = player.sprite.fixedY - cameraY + 0;
		if (introTimer == -1)
		{
			introTimer = allocTimer();
		}
		introVisible = true;
		// The current state is reapplied to refresh the HUD animation and view bounds after the
		// reposition.
		setScreenState(hintTimer);
	}

	private static void updateScreen()
	{
		spriteSets[22].update();

		if (stateArg == 0)
		{
			spriteSets[23].update();

			if (Actor.activeState != 0)
			{
				introVisible = false;
			}
			else if (checkTimerElapsed(introTimer, 5000))
			{
				introVisible = true;
			}
		}
		else
		{
			introVisible = true;
		}
		// The timer restarts on every visible or active frame, so the marker comes back only after
		// 5000 timer units of idle time.
		if (introVisible || Actor.activeState != 0)
		{
			resetTimer(introTimer);
		}

		// transfer pending coins a step at a time, in 1/16384 units
		if (pendingCoins > 0)
		{
			// Pending coins move over at most minutes units per update and build up in 1/16384
			// units. For example, with 12000 already kept and 6000 moved, the total is 18000: one
			// whole coin goes to attributes[4] and 1616 is kept.
			int dtCoins = (((pendingCoins > coinStep ? coinStep : pendingCoins)));
			pendingCoins -= dtCoins;
			coinFraction += dtCoins;
			if ((coinFraction>>14) >= 1)
			{
				player.attributes[4] += coinFraction>>14;
				coinFraction -= (coinFraction>>14)<<14;
			}
			if (coinBlinkTimer == -1)
			{
				coinBlinkTimer = allocTimer();
			}
			if (checkTimerElapsed(coinBlinkTimer, 10))
			{
				blinkOn = !blinkOn;
			}

		}
		else
		{
			blinkOn = true;
			if (coinBlinkTimer != -1)
			{
				freeTimer(coinBlinkTimer);
				coinBlinkTimer = -1;
			}
		}
		// While attributes[13] is 1, attributes[9] cannot fall below 50.
		if (player.attributes[13]==1 && player.attributes[9]<50)
		{
			player.attributes[9]=50;
		}

		if (isScrolling)
		{
			if (lowGaugeTimer == -1)
			{
				lowGaugeTimer = allocTimer();
			}
			if (checkTimerElapsed(lowGaugeTimer, 200))
			{
				flashOn = !flashOn;
				return;
			}

		}
		else
		{
			flashOn = true;
			if (lowGaugeTimer != -1)
			{
				freeTimer(lowGaugeTimer);
				lowGaugeTimer = -1;
			}
		}
	}

	private static void paintPlayerHud(Graphics g)
	{
		if (stateArg == 0 && introVisible)
		{
			spriteSets[23].fixedX = player.sprite.fixedX - cameraX;
			spriteSets[23].fixedY = player.sprite.fixedY - cameraY + 0;
			spriteSets[23].draw(g);
		}

		setDrawFlags(4);
		backgroundSprites[3].setPalette(0);
		backgroundSprites[2].setPalette(0);
		backgroundSprites[1].setPalette(0);

		if (hintTimer != 0)
		{
			spriteSets[22].draw(g);
			if (hintTimer == 3)
			{
				int cellIndex = getCellIndex(spriteSets[22]);
				if (getLayerValue(spriteSets[22].sprite, cellIndex) > 0)
				{
					byte hintRect[] = spriteSets[22].sprite.getFrameRect(cellIndex, 0);
					int xx = spriteSets[22].getPixelX() + hintRect[0];
					int yy = spriteSets[22].getPixelY() + hintRect[1];
					drawPage(g, backgroundSprites, null, 0, 27, 1, xx, yy, 24);
				}
			}
			// Frame rects give signed offsets from the bottom centre (120, 320). Sizes are masked
			// to read them as unsigned bytes.
			byte barRect[] = sprites[12].getFrameRect(8, 0);
			int sectionIndex = findSectionIndex(player);
			int sectionSize = getSectionStart(sectionIndex);
			int sectionProgress = player.attributes[4];
			// The bar shows progress within the current section only. If getSectionStart gives 300
			// for sectionIndex and 100 for sectionIndex-1, and attributes[4] is 150, the bar shows 50 out of 200.
			if (sectionIndex > 0)
			{
				int prevStart = getSectionStart(sectionIndex-1);
				sectionSize -= prevStart;
				sectionProgress -= prevStart;
			}

			if (blinkOn)
			{
				drawLayered(g, sprites[12], 15, 0, 15, sectionSize, sectionProgress, 120 + barRect[0], 320 + barRect[1], barRect[2] & 0xff, barRect[3] & 0xff, 0, 0, 0x10);
			}
			byte labelRect[] = sprites[12].getFrameRect(8, 1);
			drawSprite(g, backgroundSprites, null, 0, 18, 1, 120 + labelRect[0], 320 + labelRect[1], labelRect[2] & 0xff, labelRect[3] & 0xff, 0, 0x6);
			int labelWidth = getSetWidthAt(backgroundSprites, null, 0, 18, 1, 240, 320, 0) + 5;
			setCellPosition(0, sectionIndex+1);
			drawPage(g, backgroundSprites, null, 0, 9, 2,
					120 + labelRect[0] + labelWidth,
					320 + labelRect[1] + ((labelRect[3]&0xff) >> 1), 6);
			byte valueRect[] = sprites[12].getFrameRect(8, 2);

			backgroundSprites[0].setPalette(0);
			setCellPosition(0, player.attributes[4]);
			setCellPosition(1, getSectionStart(sectionIndex));
			drawSprite(g, backgroundSprites, null, 0, 24, 0, 120 + valueRect[0], 320 + valueRect[1], 240, valueRect[3] & 0xff, 0, 0x6);
		}
		sprites[12].drawFrame(g, 42, 0, 0, 0);
		byte meterRect[] = sprites[12].getFrameRect(42, 1);

		// Thresholds are on a 500 scale. Below 166 the bar uses frame 18 and raises isScrolling.
		// Below 334 it uses frame 16, and otherwise frame 17.
		int meterFrame = 17;
		if (player.attributes[9] < 166)
		{
			isScrolling = true;
			meterFrame = 18;
		}
		else if (player.attributes[9] < 334)
		{
			meterFrame = 16;
		}

		if (flashOn)
		{
			drawLayered(g, sprites[12], meterFrame, 0, meterFrame, 500, player.attributes[9], meterRect[0] & 0xff, meterRect[1] & 0xff, meterRect[2] & 0xff, meterRect[3] & 0xff, 0, 0, 0x10);
		}

		byte meterLabelRect[] = sprites[12].getFrameRect(42, 0);
		drawSprite(g, backgroundSprites, null, 0, 25, 1, meterLabelRect[0] & 0xff, meterLabelRect[1] & 0xff, meterLabelRect[2] & 0xff, meterLabelRect[3] & 0xff, 0, 0x3);

		setDrawFlags(0);
	}

	private static void drawSelectedName(Graphics g)
	{
		if (!Actor.statusHidden && activeSprite != null && (activeSprite.type == 1 || activeSprite.type == 3))
		{
			int animIndex = activeSprite.attributes[4];
			int nameText = animTable[animIndex][1];
			int viewY = 48;
			if (isDragging())
			{
				viewY = 96;
			}

			// The translucent strip pads the name by 2 pixels above and below. It sits lower while
			// dragging.
			drawTiledBuffer(g, 0, viewY-2, 240, backgroundSprites[1].getLineHeight()+4);
			drawPage(g, backgroundSprites, null, 7, nameText, 1, 120, viewY, 17);
		}
	}

	private static void paintPanel(Graphics g, int cornerX, int cornerY)
	{
		int nameText = animTable[activeSprite.attributes[4]][1];

		int sectionLevel = getSectionByte(findSectionIndex(player) + Actor.getSectionOffset(player), 4);
		int targetLevel = targetY;
		int statusPalette;
		int textID;

		// The level gap picks the status text: more than 40 gives 35, 20 to 40 gives 36, and
		// anything lower gives 37 with palette 1.
		if (targetLevel - sectionLevel > 40)
		{
			statusPalette = 0;
			textID = 35;
		}
		else if (targetLevel - sectionLevel >= 20)
		{
			statusPalette = 0;
			textID = 36;
		}
		else
		{
			statusPalette = 1;
			textID = 37;
		}

		setCellPosition(0, routeData[targetX][0]);

		int valueWidth = measureText(backgroundSprites[0], 0, 20)+measureText(backgroundSprites[0], 0, 9)+(charWidth(backgroundSprites[0], 0)<<1);
		int nameWidth = measureText(backgroundSprites[0], 7, nameText);
		int statusWidth = measureText(backgroundSprites[0], 9, textID);
		int labelWidth = statusWidth > nameWidth ? statusWidth : nameWidth;
		int maxWidth = valueWidth > labelWidth ? valueWidth : labelWidth;
		// The panel is at least 70 wide plus 7 of padding on each side. It sits above the anchor,
		// with its bottom half a panel height above cornerY.
		if (maxWidth < 70)
		{
			maxWidth = 70;
		}
		int panelWidth = maxWidth + 14;
		int panelHeight = getFontHeight(backgroundSprites[1]) + 3 + (getFontHeight(backgroundSprites[0]) + 3) * 3 + 14;
		int centerY = cornerY - panelHeight;

		fillBox(g, cornerX - (panelWidth >> 1), centerY - (panelHeight >> 1), panelWidth, panelHeight, 0x66C, 13556446, 1);

		int yy = centerY - (panelHeight >> 1) + 7;
		int xx = cornerX - (panelWidth >> 1) + 7;

		backgroundSprites[0].setPalette(1);
		drawPage(g, backgroundSprites, null, 7, nameText, 0, xx, yy, 0);
		yy += (getFontHeight(backgroundSprites[0])+3);
		drawPage(g, backgroundSprites, null, 0, 19, 0, xx, yy, 0);
		if (targetLevel > sectionLevel)
		{
			backgroundSprites[0].setPalette(1);
		}
		else
		{
			backgroundSprites[0].setPalette(0);
		}
		setCellPosition(0, targetLevel);
		drawPage(g, backgroundSprites, null, 0, 9, 0, xx + maxWidth, yy, 8);
		backgroundSprites[0].setPalette(1);

		yy += (getFontHeight(backgroundSprites[0])+3);
		backgroundSprites[1].setPalette(statusPalette);
		drawPage(g, backgroundSprites, null, 9, textID, 1, xx, yy, 0);

		yy += (getFontHeight(backgroundSprites[1])+3);
		drawPage(g, backgroundSprites, null, 0, 20, 0, xx, yy, 0);
		// Cell 0 was reused for the item level, so it is set again before the last value is drawn.
		setCellPosition(0, routeData[targetX][0]);
		drawPage(g, backgroundSprites, null, 0, 9, 0, xx + maxWidth, yy, 8);
	}

	private static void paintTargetInfo(Graphics g)
	{
		if (targetX != -1)
		{
			paintPanel(g, spriteSets[1].getPixelX(), spriteSets[1].getPixelY());
		}
		else
		{
			drawSelectedName(g);
		}

		spriteSets[1].draw(g);
	}

	private static void resetCounters()
	{
		stepCount = 0;
		for (int i = 0; i < keyMap.length; i++)
		{
			// A -1 in slot 0 marks an entry as unused.
			keyMap[i][0] = -1;
		}
	}

  /**
   * Per entry: [0] kind, [1] sprite set, [2] frame, [3]-[4] value as a short.
   */
  /**
   * Per entry: [0] progress, [1] hold start, [2] hold end, all in 14-bit fixed point.
   */

  private static void enqueueEntry(int kind, int row, int col, int value, int x, int y, int z) {
    // keyMap holds at most 8 rows. When full, rows 1-7 (and their dialogTable rows) are copied up
    // over row 0 and the new entry is written at index 7.
    if (stepCount >= 8) {
      for (int i = 0; i < 7; i++) {
        for (int j = 0; j < 5; j++)
          keyMap[i][j] = keyMap[i + 1][j];
        for (int j = 0; j < 3; j++)
          dialogTable[i][j] = dialogTable[i + 1][j];
      }
      stepCount = 7;
    }
    keyMap[stepCount][0] = (byte) kind;
    keyMap[stepCount][1] = (byte) row;
    keyMap[stepCount][2] = (byte) col;
    // Progress starts at x pixels in 14-bit fixed point. y and z arrive already shifted, for
    // example 2457600 = 150 << 14.
    dialogTable[stepCount][0] = x << 14;
    dialogTable[stepCount][1] = y;
    dialogTable[stepCount][2] = z;
    // The cast keeps only the low 16 bits of value; bytes 3-4 of the row hold it.
    writeShort(keyMap[stepCount], 3, (short) value);
    stepCount++;
  }

  private static void enqueueDefault(int kind, int row, int col, int value) {    // enqueue helper
    // Defaults are a 100 px start, a hold from 150 << 14 and fade-out from 225 << 14.
    enqueueEntry(kind, row, col, value, 100, 2457600, 3686400);
  }

  private static int stepHeight(int index) {
    int height = 5;
    // Indices 8 and above count only the 5 px gap.
    if (index < 8) height += getFontHeight(backgroundSprites[keyMap[index][1]]);
    return height;
  }

  private static int stepPosition(int index) {
    int position = 0;
    // Ramp, hold, ramp: with [0] as progress p, [1] as a and [2] as b, this yields p until p
    // passes a, then a until p reaches b, then a+b-p, which falls to zero at p = a+b. The result
    // is in pixels. With enqueueDefault it rises 100 to 150, holds until 225, and reaches 0 at
    // 375. An index outside 0..stepCount-1 gives 0.
    if (index >= 0 && index < stepCount) position += (dialogTable[index][0] > dialogTable[index][1] ? (dialogTable[index][0] >= dialogTable[index][2] ? dialogTable[index][1] + dialogTable[index][2] - dialogTable[index][0] : dialogTable[index][1]) : dialogTable[index][0]) >> 14;
    return position;
  }

  private static void drawStep(Graphics graphics, int textBank, int index, int x, int y) {  // drawStep (render panel step)
    if (index < 8) {
      backgroundSprites[keyMap[index][1]].setPalette(keyMap[index][2]);
      setCellPosition(0, readShort(keyMap[index], 3));
      enableEffect(1);
      setMatrixValue(0, 0, stepPosition(index));
      if (stepPosition(index) > 0) drawPage(graphics, backgroundSprites, null, textBank, keyMap[index][0] & 255, keyMap[index][1], x, y, 0);
      clearEffects();
    }
  }

  private static void advanceSteps(int upTo) {                      // advance panel steps up to index
    for (int i = upTo; i >= 0; i--)
      if (i < 8) dialogTable[i][0] += (getFrameDelta() * 150 << 14) / 1000;

  }

  private static void drawStack(Graphics graphics, int textBank, int count, int x, int y) { // drawStack (panel stack render)
    int maxWidth = 0;
    for (int i = 0; i < stepCount; i++) {
      int width = measureText(backgroundSprites[keyMap[i][1]], textBank, keyMap[i][0]);
      if (maxWidth < width) maxWidth = width;
    }

    // Every step is shifted left by half the widest text, so the stack is centred on x.
    int half = maxWidth >> 1;
    for (int step = count; step >= 0; step--) {
      drawStep(graphics, textBank, step, x - half, y);
      enableEffect(1);
      setMatrixValue(0, 0, stepPosition(step > 0 ? step - 1 : step));
      // Each earlier step is drawn higher by the height of the step below it.
      y -= stepHeight(step > 0 ? step - 1 : step);
      clearEffects();
    }

  }

  private static void startReward(int bonus, int coins) {
    if (bonus <= 0 && coins <= 0) {
      animating = false;
    } else {
      introState = 0;
      cursorY = 0;
      animating = true;
      menuMin = 0;
      resetCounters();
      if (coins > 0) menuMin = insertMasked(menuMin, 255, coins);
      if (bonus > 0) {
        int scale = 0;
        if (bonus >= 0 && bonus <= 100) {
          // Each band is the hold start in 14-bit fixed point, 100, 150, 200 or 250 px. The
          // fade-out starts 75 px later (1228800 = 75 << 14).
          scale = 1638400;
        } else if (bonus > 100 && bonus <= 300) {
          scale = 2457600;
        } else if (bonus > 300 && bonus <= 600) {
          scale = 3276800;
        } else if (bonus > 600) {
          scale = 4096000;
        }

        enqueueEntry(0, 1, 1, bonus, 100, scale, 1228800 + scale);
        // Clamp so attributes[4] plus the bonus never exceeds the start of the last section. The entry
        // queued above keeps the bonus as passed in.
        if (player.attributes[4] + bonus > getSectionStart(sectionCount() - 1)) bonus = getSectionStart(sectionCount() - 1) - player.attributes[4];
        pendingCoins = bonus << 14;
        // 4% of the clamped bonus, in 14-bit fixed point.
        coinStep = (bonus << 14) * 4 / 100;
        coinFraction = 0;
        player.attributes[5] += bonus;
      }

      roundBonus = bonus;
      frameIndex = 0;
      playStepSound();
    }
  }

  private static boolean updateIntro(int slot) {
    buildObjectFrame(player.sprite);
    Actor panel = getSlotActor(slot);
    Actor actor = getSlotActor(7);
    int width = panel.sprite.getWidth();
    int state;
    // The top byte of menuMin holds the intro phase; the low byte holds the coin count stored
    // by startReward.
    if ((state = extractMasked(menuMin, -16777216)) == 0) {
      Actor.addMoveStep(panel, 0, 0, width, width, 300, 100, 0);
      Actor.addScaleStep(actor, 0, 600, 700, 350, 100);
      state = 1;
      menuMin = insertMasked(menuMin, -16777216, 1);
    }

    actor.update();
    if (panel.update()) {
      // Phases advance only when the panel's current move finishes. Phase 1 holds both actors for
      // 1000, phase 2 slides them out, phase 3 resets to 0. The method returns true only then.
      switch (state) {
        case 1:
          Actor.setState(panel, 1);
          Actor.setState(actor, 8);
          Actor.setDelay(panel, 0, 1000);
          Actor.setDelay(actor, 0, 1000);
          ++state;
          break;
        case 2:
          Actor.setState(panel, 4);
          Actor.setState(actor, 4);
          Actor.addMoveStep(panel, 0, width, 360, 360, 300, 100, 0);
          Actor.addMoveStep(actor, 0, panel.sprite.getWidth(), 360, 360, 300, 100, 0);
          ++state;
          break;
        case 3:
          state = 0;
      }

      menuMin = insertMasked(menuMin, -16777216, state);
      if (state == 0) return true;
      return false;
    } else {
      return false;
    }
  }

  private static void showMessage(int x, int y) {    // show text panel
    reserveSlot(7);
    Actor actor;
    Actor.setupMessage(actor = getSlotActor(7), x, y, 1, 11, 5, 1, 3);
  }

  private static void drawMessage(Graphics graphics) {
    Actor actor;
    (actor = getSlotActor(7)).paint(graphics);
  }

  private static void showBanner(int x, int y, int w, int slot) {
    reserveSlot(slot);
    Actor panel;
    Actor.setupStyledMessage(panel = getSlotActor(slot), x, y, 0, 11, w, 1, 3, 1, 2450545, 1, 1);
    // Runs phase 0 immediately so both moves start in the frame the banner is set up.
    updateIntro(slot);
    playSound(18);
  }

  private static boolean updateReward() {        // update round/panel logic
    if (animating) {
      int bounds[] = buildObjectFrame(player.sprite);
      int height = bounds[3] - bounds[1];
      int y = (player.sprite.fixedY - cameraY - cursorY >> 14) - height + 0;
      int x = player.sprite.fixedX - cameraX >> 14;
      int messageY = y - (getFontHeight(backgroundSprites[0]) + backgroundSprites[0].lineSpacing);
      int coins = extractMasked(menuMin, 255);
      // 0 decides whether a coin banner is needed, 1 waits for it to end and frees slots 6 and 7,
      // 2 scrolls the queued entries.
      switch (frameIndex) {
        case 0:
          if (coins > 0) {
            showMessage(x, messageY);
            showBanner(x, y, 6, 6);
            frameIndex = 1;
          } else {
            frameIndex = 2;
          }
          break;
        case 1:
          if (updateIntro(6)) {
            releaseSlot(6);
            releaseSlot(7);
            frameIndex = 2;
          }
          break;
        case 2:
          if (stepCount > 0) {
            advanceSteps(introState);
            // 327/16384 px per delta unit, about 20 px per 1000 units. Each time this passes the
            // current step height, the cursor moves to the next entry and plays its sound.
            cursorY += 327 * getFrameDelta();
            enableEffect(1);
            setMatrixValue(0, 0, stepPosition(introState));
            int stepSize = stepHeight(introState) << 14;
            clearEffects();
            if (cursorY >= stepSize) {
              // Keep the overshoot so no distance is lost at a step boundary.
              cursorY -= stepSize;
              ++introState;
              playStepSound();
            }

            // The round keeps animating until the newest entry's value has ramped back to zero,
            // that is until its progress reaches [1] + [2].
            animating = dialogTable[stepCount - 1][1] + dialogTable[stepCount - 1][2] - dialogTable[stepCount - 1][0] > 0;
          } else {
            animating = false;
          }

          if (!animating) {
            showLevelComplete(roundBonus);
            roundBonus = 0;
            introState = 0;
            cursorY = 0;
          }
      }

    }

    if (!animating) return true;
    return false;
  }

  private static void drawReward(Graphics graphics) {
    if (animating) {
      int bounds[];
      int height;
      int y;
      int x;
      switch (frameIndex) {
        case 0:
          return;
        case 1:
          Actor banner = getSlotActor(6);
          drawMessage(graphics);
          banner.paint(graphics);
          return;
        case 2:
          bounds = buildObjectFrame(player.sprite);
          height = bounds[3] - bounds[1];
          y = (player.sprite.fixedY - cameraY - cursorY >> 14) - height + 0;
          x = player.sprite.fixedX - cameraX >> 14;
          drawStack(graphics, 11, introState, x, y);
          break;
      }

    }
  }

  private static void playStepSound() {
    // introState may run past the last row, and then no sound plays. Kinds other than 0-5 also play
    // nothing.
    if (introState < keyMap.length) {
      int sound;
      if (keyMap[introState][0] == 1) sound = 35;
      else if (keyMap[introState][0] == 5) sound = 18;
      else if (keyMap[introState][0] == 0) sound = 18;
      else if (keyMap[introState][0] == 3 || keyMap[introState][0] == 2 || keyMap[introState][0] == 4) sound = 21;
      else return;
      playSound(sound);
    }
  }

  private static void clearSlots() {            // clear popup slots
    for (int i = 0; i < 2; ++i) menuCells[i][0] = 0;
  }

  /**
   * menuCells row: [0] state (0 hidden, 1 sliding in, 2 shown, 3 sliding out), [1] and [3] cell
   * values, [2] == 0 makes [1] follow player.attributes[7], [4]-[5] text, [6] width, [7] x in 14-bit
   * fixed point, [8] y. Mode 0 shows, mode 1 hides at once, any other mode slides out.
   */
  private static void setupSlot(int slot, int mode, int firstValue, int fixedFirst, int secondValue, int textGroup, int textIndex) {
    if (mode == 0) {
      menuCells[slot][0] = 1;
      menuCells[slot][1] = firstValue;
      menuCells[slot][2] = fixedFirst;
      menuCells[slot][3] = secondValue;
      menuCells[slot][4] = textGroup;
      menuCells[slot][5] = textIndex;
      int edgeWidth = 0;
      int bounds[] = getFrameBounds(sprites[12], 35);
      edgeWidth = bounds[2] - bounds[0];
      int edgeHeight = bounds[3] - bounds[1];
      menuCells[slot][6] = edgeWidth << 1;
      // Width is measured with 99 in both cells; drawSlots later sets the real values without
      // measuring again.
      setCellPosition(0, 99);
      setCellPosition(1, 99);
      menuCells[slot][6] += measureText(backgroundSprites[0], textGroup, textIndex);
      int slotY = 0;

      // stack below the lowest slot already shown
      for (int i = 0; i < 2; ++i) if (i != slot && menuCells[i][0] != 0 && menuCells[i][8] > slotY) slotY = menuCells[i][8];

      // Gap of edgeHeight + 5 below the lowest shown slot; with none shown the slot sits at y =
      // 64.
      if (slotY > 0) slotY += edgeHeight + 5;
      else slotY = 64;

      menuCells[slot][8] = slotY;
      // 3932160 is 240 << 14, just off the right edge, where the slide in starts.
      menuCells[slot][7] = 3932160;
    } else if (mode == 1) {
      menuCells[slot][0] = 0;
    } else {
      menuCells[slot][0] = 3;
    }

  }

  private static void updateSlots() {
    for (int i = 0; i < 2; ++i) {
      if (menuCells[i][0] != 0) {
        int delta = getFrameDelta();
        switch (menuCells[i][0]) {
          case 1:
            // 600*4096 equals 150 << 14, so panels slide 150 px per 1000 delta units.
            menuCells[i][7] -= 600 * 4096 * delta / 1000;
            // Subtraction binds before the shift: (240 - width) << 14 stops the panel with its
            // right edge at x = 240.
            int shownX = 240 - menuCells[i][6] << 14;
            if (menuCells[i][7] <= shownX) {
              menuCells[i][7] = shownX;
              menuCells[i][0] = 2;
            }
            break;
          case 3:
            menuCells[i][7] += 600 * 4096 * delta / 1000;
            int hiddenX = 3932160;
            if (menuCells[i][7] >= hiddenX) {
              menuCells[i][7] = hiddenX;
              menuCells[i][0] = 0;
            }
        }

      }
    }

  }

  private static void drawSlots(Graphics graphics) {
    for (int i = 0; i < 2; ++i) {
      if (menuCells[i][0] != 0) {
        int iconWidth = 0;
        int iconHeight = 0;
        int bounds[] = getFrameBounds(sprites[12], 35);
        iconWidth = bounds[2] - bounds[0];
        iconHeight = bounds[3] - bounds[1];
        int barStart = menuCells[i][6] - (iconWidth << 1);
        bounds = getFrameBounds(sprites[12], 36);
        int tileWidth = bounds[2] - bounds[0];
        int x = menuCells[i][7] >> 14;
        sprites[12].drawFrame(graphics, 35, x, menuCells[i][8], 0);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x + iconWidth, menuCells[i][8], barStart, iconHeight);
        // One tile beyond barStart/tileWidth covers the remainder; the clip trims the overflow.
        for (int j = 0; j < barStart / tileWidth + 1; ++j) sprites[12].drawFrame(graphics, 36, x + iconWidth + j * tileWidth, menuCells[i][8], 0);

        // Restore the caller's clip before drawing the right edge and text.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        sprites[12].drawFrame(graphics, 37, x + menuCells[i][6] - iconWidth, menuCells[i][8], 0);
        backgroundSprites[0].setPalette(1);
        if (menuCells[i][2] == 0) menuCells[i][1] = player.attributes[7];

        setCellPosition(0, menuCells[i][1]);
        setCellPosition(1, menuCells[i][3]);
        int centerX = x + (menuCells[i][6] >> 1);

        int centerY = menuCells[i][8] + (iconHeight >> 1);
        drawPage(graphics, backgroundSprites, null, menuCells[i][4], menuCells[i][5], 0, centerX, centerY, 3);
      }
    }

  }

  private static void resetBonus() {            // init bonus panel
    bannerState[0] = 0;
    bannerState[3] = -1;
  }

  private static void beginBonus() {
    bannerState[0] = 1;
    int edgeWidth = 0;
    int bounds[] = getFrameBounds(sprites[12], 38);
    edgeWidth = bounds[2] - bounds[0];
    bannerState[1] = edgeWidth << 1;
    setCellPosition(0, 99);
    setCellPosition(1, 99);
    bannerState[1] += measureText(backgroundSprites[0], 0, 26);
    // Subtraction binds before the shift: start at -width << 14, fully off the left edge.
    bannerState[2] = 0 - bannerState[1] << 14;
  }

  private static void updateBonus() {
    if (bannerState[0] != 0) {
      int delta = getFrameDelta();
      switch (bannerState[0]) {
        case 1:
          bannerState[2] += 600 * 4096 * delta / 1000;
          if (bannerState[2] >= 0) {
            bannerState[2] = 0;
            bannerState[0] = 2;
            // Free any earlier timer before allocating, so one shown banner holds one timer; -1
            // marks none.
            if (bannerState[3] >= 0) freeTimer(bannerState[3]);

            bannerState[3] = allocTimer();
          }
          break;
        case 2:
          // Stay fully shown for 1000 on the timer, then slide back out.
          if (checkTimerElapsed(bannerState[3], 1000)) {
            if (bannerState[3] >= 0) {
              freeTimer(bannerState[3]);
              bannerState[3] = -1;
            }

            bannerState[0] = 3;
          }
          break;
        case 3:
          bannerState[2] -= 600 * 4096 * delta / 1000;
          int hiddenX = 0 - bannerState[1] << 14;
          if (bannerState[2] <= hiddenX) {
            bannerState[2] = hiddenX;
            bannerState[0] = 0;
          }
      }

    }
  }

  private static void drawBonus(Graphics graphics) {
    if (bannerState[0] != 0) {
      int bounds[] = getFrameBounds(sprites[12], 38);
      int endWidth = bounds[2] - bounds[0];
      int barHeight = bounds[3] - bounds[1];
      int width = bannerState[1] - (endWidth << 1);
      bounds = getFrameBounds(sprites[12], 39);
      int tileWidth = bounds[2] - bounds[0];
      int x = bannerState[2] >> 14;
      sprites[12].drawFrame(graphics, 38, x, 53, 0);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x + endWidth, 53, width, barHeight);
      for (int j = 0; j < width / tileWidth + 1; ++j) sprites[12].drawFrame(graphics, 39, x + endWidth + j * tileWidth, 53, 0);

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      sprites[12].drawFrame(graphics, 40, x + bannerState[1] - endWidth, 53, 0);
      backgroundSprites[0].setPalette(1);
      int centerX = x + (bannerState[1] >> 1);
      drawPage(graphics, backgroundSprites, null, 0, 26, 0, centerX, 53 + (barHeight >> 1), 3);
    }
  }

  private static void initTicker() {             // init ticker panel
    menuSizes[0] = 0;
    menuSizes[1] = -1;
    menuSizes[3] = allocTimer();
    menuSizes[2] = 3932160;
  }

  private static void startTicker(int index) {
    menuSizes[1] = index;
    menuSizes[0] = 1;
    menuSizes[2] = 3932160;
    menuSizes[4] = 0;
    // The value text starts one character width after the label; [6] is the whole scrolled width.
    menuSizes[5] = measureText(backgroundSprites[0], 10, 0) + charWidth(backgroundSprites[0], 0);
    menuSizes[6] = menuSizes[5] + measureText(backgroundSprites[0], 10, index);
    resetTimer(menuSizes[3]);
  }

  private static void stopTicker() {              // stop ticker
    menuSizes[0] = 0;
  }

  private static void rewindTicker() {
    if (menuSizes[0] != 0) {
      menuSizes[0] = 1;
      menuSizes[4] = 0;
      resetTimer(menuSizes[3]);
      menuSizes[2] = 3932160;
    }
  }

  private static void updateTicker() {
    if (menuSizes[0] != 0) {
      // State 1 waits 180000 on the timer before scrolling, except in game state 11 where it
      // scrolls at once.
      if (menuSizes[0] == 1 && gameState != 11) {
        if (checkTimerElapsed(menuSizes[3], 180000)) menuSizes[0] = 2;
        return;
      } else {
        int delta = getFrameDelta();
        // 200*4096 equals 50 << 14, a third of the panel slide speed.
        menuSizes[2] -= 200 * 4096 * delta / 1000;
        // Wrap to the right edge once label and value have fully left on the left. Outside state
        // 11, two passes send it back to waiting through rewindTicker.
        if (menuSizes[2] >> 14 < 0 - menuSizes[6]) {
          menuSizes[2] = 3932160;
          if (gameState != 11) {
            ++menuSizes[4];
            if (menuSizes[4] >= 2) rewindTicker();
          }
        }

      }
    }
  }

  private static void drawTicker(Graphics graphics) {
    // Drawn while scrolling, or in any active state during game state 11.
    if (menuSizes[0] == 2 || menuSizes[0] != 0 && gameState == 11) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int bounds[] = getFrameBounds(sprites[12], 41);
      int lineHeight = bounds[3] - bounds[1];
      int x = menuSizes[2] >> 14;
      int i;
      int barStart;
      int barLen;
      int h;
      int rowY;
      switch (gameState) {
        case 11:
          // In state 11 the clip comes from three layout bytes of sprites[7], offset from 120 and
          // 160; the width byte is read unsigned.
          byte layout[] = sprites[7].getFrameRect(3, 6);
          i = 120 + layout[0];
          barStart = 160 + layout[1];
          barLen = layout[2] & 255;
          h = bounds[3] - bounds[1];
          rowY = barStart;
          break;
        default:
          i = bounds[0];
          barStart = bounds[1];
          barLen = bounds[2] - bounds[0];
          h = bounds[3] - bounds[1];
          rowY = 0;
      }

      int j = rowY;
      graphics.clipRect(i, barStart, barLen, h);
      sprites[12].drawFrame(graphics, 41, 0, j, 0);
      backgroundSprites[0].setPalette(1);
      drawPage(graphics, backgroundSprites, null, 10, 0, 0, x, j + (lineHeight >> 1), 6);
      int valueX = x + menuSizes[5];
      drawPage(graphics, backgroundSprites, null, 10, menuSizes[1], 0, valueX, j + (lineHeight >> 1), 6);
      if (gameState == 11) drawMenuTitle(graphics);

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  private static void showResults(int titleGroup, int titleIndex, int valueGroup, int valueIndex) {
    int base = 0;
    int gap = 0;
    base = baseHeight(backgroundSprites[1]);
    int textWidth = measureText(backgroundSprites[1], titleGroup, titleIndex);
    gap = backgroundSprites[1].lineSpacing;
    int bounds[] = getFrameBounds(sprites[3], 24);
    int iconWidth = bounds[2] - bounds[0];
    int iconHeight = bounds[3] - bounds[1];
    reserveSlot(26);
    Actor actor;
    Actor.setupFrame(actor = getSlotActor(26), 0, 80 + gap + base, 3, 24);
    // The box is textWidth + 20 wide, centred on a 240-wide area.
    Actor.setupBox(actor, 2, 240 - textWidth - 20 >> 1, 80 + gap + base, textWidth + 20, iconHeight);
    Actor.addMoveStep(actor, 0, actor.attributes[19] - iconWidth, 0, 0, 100, 0, 0);
    reserveSlot(24);
    Actor titleActor;
    Actor.setupMessage(titleActor = getSlotActor(24), 120, 80, 1, titleGroup, titleIndex, 1, 1);
    Actor.setupTween(titleActor, 0, 80 + base + gap, 80, 80, -10, 0, 1, 0, 80, 240, base);
    int rowY = 80 + base + iconHeight + (gap << 2);
    base = baseHeight(backgroundSprites[1]);
    gap = backgroundSprites[1].lineSpacing;
    reserveSlot(25);
    Actor valueActor;
    Actor.setupMessage(valueActor = getSlotActor(25), 120, rowY, 1, valueGroup, valueIndex, 0, 1);
    Actor.setupTween(valueActor, 0, rowY + base + gap, rowY, rowY, -10, 0, 1, 0, rowY, 240, base);
    // Allocated once and kept across calls.
    if (lastTrackId == -1) lastTrackId = allocTimer();

    menuFlags = 1;
  }

    private static void doorState(Actor actor) {
        Actor.setState(actor, actor.attributes[17]);
        Actor.addMoveStep(actor, 0, actor.sprite.getPixelX(), 360, 360, 400, 200, 0);
    }

    /**
     * Door sequence over slots 26, 24 and 25. Step 0 is idle. Each step waits for its condition
     * and returns without advancing until it holds. Nothing advances unless all three actors
     * exist.
     */
    private static void updateDoorSeq() {
        Actor door = getSlotActor(26);
        Actor lightOn = getSlotActor(24);
        Actor lightOff = getSlotActor(25);
        if (lightOn != null && lightOff != null && door != null) {
            int nextStep;
            switch (menuFlags) {
                case 1:
                    if (checkTimerElapsed(lastTrackId, 0)) {
                        nextStep = 2;
                        break;
                    }
                    return;
                case 2:
                    {
                        lightOn.isAnimationDone();
                    }
                    // fall through
                case 7:
                    if (!door.isAnimationDone()) {
                        return;
                    }
                    nextStep = menuFlags + 1;
                    break;
                case 3:
                case 6:
                    if (lightOn.isAnimationDone()) {
                        nextStep = menuFlags + 1;
                        break;
                    }
                    return;
                case 4:
                case 8:
                    // The effect keeps updating every frame while step 4 or 8 waits.
                    resetTimer(lastTrackId);
                    if (lightOff.isAnimationDone()) {
                        nextStep = menuFlags + 1;
                        break;
                    }
                    return;
                case 5:
                    // After 2000 ms of the effect, all three actors move off. The effect is
                    // stopped and its id reset to -1.
                    if (checkTimerElapsed(lastTrackId, 2000)) {
                        doorState(door);
                        Actor.setupBox(door, 1, door.attributes[19], 0, door.attributes[21], door.attributes[22]);
                        doorState(lightOn);
                        doorState(lightOff);
                        freeTimer(lastTrackId);
                        lastTrackId = -1;
                        nextStep = menuFlags + 1;
                        break;
                    }
                    return;
                case 9:
                    // Step 9 frees all three slots and returns the sequence to idle.
                    releaseSlot(26);
                    releaseSlot(24);
                    releaseSlot(25);
                    nextStep = 0;
                    break;
                default:
                    return;
            }
            menuFlags = nextStep;
        }
    }

    private static void renderDoorSeq(Graphics graphics) {
        Actor door = getSlotActor(26);
        Actor lightOn = getSlotActor(24);
        Actor lightOff = getSlotActor(25);
        if (lightOn != null && lightOff != null && door != null) {
            // The door paints first, so both lights paint over it.
            door.paint(graphics);
            lightOn.paint(graphics);
            lightOff.paint(graphics);
        }
    }

    /**
     * Worked layout: with a margin of 4 the box is 128 wide and slides in from x 240 to x 112. Its
     * top sits 40 pixels plus its own height above the limit set by the bottom bar and the icon.
     * Setting task to 1 starts updateDialog.
     */
    private static void showTextBox(int textId) {
        mapSize = 1;
        int iconHeight = 1 + absValue(getFModuleY(sprites[4], 2, 0));
        int boxBottom = GAME_FRAME_HEIGHT - (dialogTextHeight + 12) - iconHeight;
        int margin = charWidth(backgroundSprites[0], 0);
        int boxWidth = 120 + (margin << 1);
        int boxHeight = (lineGap(backgroundSprites[0]) << 1) + getSetHeightAt(backgroundSprites, null, 16, textId, 0, boxWidth, 320, 0);
        int boxY = boxBottom - 40 - boxHeight;
        reserveSlot(27);
        Actor box;
        Actor.initBox(box = getSlotActor(27), 0, 16, textId, 0, 240, boxY, boxWidth, boxHeight, 6, 1, 6711039, margin, 0);
        Actor.addMoveStep(box, 0, 240, 120 - (margin << 1), 120 - (margin << 1), -200, 0, 0);
        playSound(19);
    }

    /**
     * Dialog steps: 1 holds the box for 3000 ms, 2 slides it back to x 240, and 3 frees slot 27
     * and returns to 0. Each step runs only once the box has finished its current motion.
     */
    private static void updateDialog() {
        Actor box;
        if ((box = getSlotActor(27)) != null && box.isAnimationDone()) {
            Actor.setState(box, box.attributes[17]);
            int nextState;
            switch (mapSize) {
                case 1:
                    Actor.setDelay(box, 0, 3000);
                    nextState = 2;
                    break;
                case 2:
                    Actor.addMoveStep(box, 0, box.sprite.getPixelX(), 240, 240, 200, 0, 0);
                    nextState = 3;
                    break;
                case 3:
                    releaseSlot(27);
                    nextState = 0;
                    break;
                default:
                    return;
            }
            mapSize = nextState;
        }
    }

    private static void renderDoorDialog(Graphics graphics) {
        Actor box;
        if ((box = getSlotActor(27)) != null) {
            box.paint(graphics);
        }
    }

    private static void drawPlayerMarker(Graphics graphics) {
        if (playerOverlayFrame > -1) {
            // positions are fixed point with 14 fraction bits
            sprites[3].drawFrame(graphics, playerOverlayFrame, player.sprite.fixedX - cameraX >> 14, (player.sprite.fixedY - cameraY >> 14) + 0, 0);
        }
    }

    private static void handleEvent(byte[] data, int offset) {
        menuLimit = 0;
        // Twelve shorts are read, but only the low byte of each is kept, so 24 bytes are consumed
        // and values outside -128..127 wrap. Entries 0 to 9 are five pairs of cell index and
        // price. Entries 10 and 11 feed the dialog shown when a mission does not start.
        for (int i = 0; i < tradeEntries.length; i++) {
            tradeEntries[i] = (byte) readShort(data, offset);
            offset += 2;
        }
        fillTradeMenu(true);
    }

    private static void fillTradeMenu(boolean resetDetail) {
        for (int i = 0; i < 5; i++) {
            byte cellIndex;
            // A negative cell index sets that menu entry to -1.
            if ((cellIndex = tradeEntries[i * 2 + 0]) >= 0) {
                moveTable[15][2 + i] = routeData[cellIndex][1];
            } else {
                moveTable[15][2 + i] = -1;
            }
        }
        setScene(15, 1, false);
        if (resetDetail) {
            playerDir = 0;
        }
    }

    private static boolean updateTradeMenu() {
        boolean closed = false;
        redrawTradeMenu();
        switch (menuLimit) {
            case 0:
                if (menuScene != 15) {
                    fillTradeMenu(false);
                }
                updateMenu();
                // Key mask 0x10000 closes the menu and suspends input.
                if ((dataPos & 0x10000) != 0) {
                    closed = true;
                    suspendInput(0);
                }
                break;
            case 1:
                if (updateTalk()) {
                    menuLimit = 0;
                }
                break;
            case 2:
                {
                    // Menu entries start at index 2: menuSelection 2 reads pair 0, and menuSelection 6
                    // reads the pair at 8.
                    int entry = (menuSelection - 2) * 2;
                    int section = findSectionIndex(player) + Actor.getSectionOffset(player);
                    // A mission starts only when the price is strictly greater than byte 4 of the
                    // player's section. Otherwise the dialog from bytes 10 and 11 opens, and state
                    // 1 waits for it to close.
                    if (tradeEntries[entry + 1] > getSectionByte(section, 4)) {
                        startTalk(tradeEntries[entry + 0], tradeEntries[entry + 1], -1, 0, 0);
                        dragWidth = 15;
                        menuLimit = 3;
                        break;
                    }
                    fillTradeMenu(false);
                    openDialog(backgroundSprites, 0, tradeEntries[10], tradeEntries[11], null, sprites[6], 0, 0, 0);
                    menuLimit = 1;
                    break;
                }
            case 3:
                closed = updateTransition();
                break;
            default:
                break;
        }
        return closed;
    }

    private static void mainMenu(Graphics graphics) {
        switch (menuLimit) {
            case 0:
                paintMenuScreen(graphics, false);
                paintTradeInfo(graphics);
                paintIcon(graphics, 0, 8);
                return;
            case 1:
                drawTalk(graphics);
                return;
            case 3:
                drawOverlay(graphics);
                break;
            default:
                break;
        }
    }

    private static void paintTradeInfo(Graphics graphics) {
        if (playerDir != 0) {
            int start = 0;
            byte[] frame;
            int labelWidth = ((frame = sprites[8].getFrameRect(0, 0))[2] & 0xff) - 20;
            int panelHeight = measureMenuHeight();
            // The subtraction binds before the shift: a frame width byte of 100 gives labelWidth
            // 80 and left (240 - 80) / 2 = 80.
            int left = GAME_FRAME_WIDTH - labelWidth >> 1;
            // Column 4 of defaultSlots is the panel's centre y. The first row starts 10 pixels
            // above the panel's bottom edge.
            int top = defaultSlots[menuStyle][4] - (panelHeight >> 1) + panelHeight - 10;
            int entry = (menuSelection - 2) * 2;
            byte price = tradeEntries[entry + 1];
            backgroundSprites[3].setPalette(0);
            drawPage(graphics, backgroundSprites, null, 0, 19, 3, left, top, 0);
            setCellPosition(0, price);
            drawPage(graphics, backgroundSprites, null, 0, 9, 3, left + labelWidth, top, 8);
            backgroundSprites[0].setPalette(1);
            // The second row sits one line height plus 3 pixels below the first.
            int secondTop = top + (getFontHeight(backgroundSprites[0]) + 3);
            drawPage(graphics, backgroundSprites, null, 0, 20, 3, left, secondTop, 0);
            setCellPosition(0, routeData[tradeEntries[entry + 0]][0]);
            drawPage(graphics, backgroundSprites, null, 0, 9, 3, left + labelWidth, secondTop, 8);
        }
    }

    private static void loadTileTable() {
        byte[] data = readResourceEntry(3);
        // Each row is two header bytes followed by the column shorts. The column count is taken
        // from the first row and assumed for all rows. With 4 columns a row is 10 bytes, and the
        // data length must be an exact multiple of that, or the last row runs past the table.
        int offset = 0;
        byte columns = data[1];
        animTable = new int[data.length / (2 + (columns << 1))][columns];
        int row = 0;
        while (offset < data.length) {
            offset += 2;
            for (int column = 0; column < columns; column++) {
                animTable[row][column] = readShort(data, offset);
                offset += 2;
            }
            row++;
        }
    }

    private static void freeTileTable() {
        if (animTable != null) {
            for (int i = 0; i < animTable.length; i++) {
                animTable[i] = null;
            }
            animTable = (int[][]) null;
        }
    }

    /**
     * Resource 0 holds one byte per chapter giving its number of levels. With {3, 4, 5}, level 5
     * falls in chapter 1, which covers levels 3 to 6. Levels past the total map to the last
     * chapter, and a negative level gives -1.
     */
    private static int findChapter(int level) {
        byte[] data = readResourceEntry(0);
        int index = 0;
        int total = 0;
        while (true) {
            int current = total;
            if (index >= data.length || current > level) {
                return index - 1;
            }
            total = current + (data[index++] & 0xff);
        }
    }

    private static void clearLinks(int[] params) {
        params[15] = -1;
        params[17] = -1;
        params[18] = -1;
    }

    private static void loadLevel(int level) {
        loadResource("/m9");
        int chapterIndex;
        animStart = chapterIndex = findChapter(level);
        byte[] baseObjects = readResourceEntry(1);
        byte[] sharedObjects = readResourceEntry(2);
        loadTileTable();
        parseTriggers(readResourceEntry(4));
        // The player's sections (levels by points), which the HUD, the status page, the trade
        // and the missions read; only loadMission read them, for the mission mode.
        if (animBlocks == null) {
            freeNodesAndSections();
        }
        initActorPool();
        Object o1 = null;
        Object o2 = null;
        byte[] animationData;
        // There is one flag byte per 10-byte animation record.
        byte[] animationFlags = new byte[(animationData = readResourceEntry(7)).length / 10];
        // Chapter level data starts at resource 8. A negative level makes findChapter return -1
        // and selects resource 7 instead.
        byte[] levelData = readResourceEntry(8 + chapterIndex);
        pauseThread();
        byte[][] roomData = new byte[10][];
        byte[] current = levelData;
        int lastResource = -1;
        int returnOffset = 0;
        int offset = 0;
        int room = -1;
        int[] hudCounts = new int[10];
        int[] sceneCounts = new int[10];
        int[] maskCounts = new int[10];
        int[] frontCounts = new int[10];
        int[] midCounts = new int[10];
        int[] backCounts = new int[10];
        int[] effectCounts = new int[10];
        int[] pathCounts = new int[10];
        int[] objectCounters = new int[9];
        int groupTotal = 0;
        int pathNodeCount = 0;
        if (baseObjects != null) {
            skipScriptBlock(baseObjects, 0, objectCounters, false, false);
        }
        if (sharedObjects != null) {
            skipScriptBlock(sharedObjects, 0, objectCounters, false, false);
        }
        offset++;
        // Header layout: byte 0 is the header length, byte 1 gives both targetY and currentLevel,
        // byte 2 gives cameraExtraY and byte 3 gives animFrame. In animEnd 2, currentLevel and cameraExtraY
        // keep their previous values.
        int headerLength = levelData[0] & 0xff;
        targetY = levelData[1] & 0xff;
        if (animEnd != 2) {
            offset++;
            currentLevel = levelData[1] & 0xff;
            offset++;
            cameraExtraY = levelData[2] & 0xff;
        } else {
            offset += 2;
        }
        offset++;
        animFrame = levelData[3] & 0xff;
        int inRoomFile = 0;
        boolean inGroup = false;
        // first pass: count the objects of each kind per room
        while (offset < current.length) {
            int type;
            if ((type = current[offset++] & 0xff) == 99) {
                offset++;
                int resourceId = current[offset] & 0xff;
                room++;
                offset++;
                offset += 2;
                if (room <= lastResource || lastResource < 0) {
                    loadResource("/m8");
                }
                roomData[room] = readResourceEntry(resourceId);
                lastResource = resourceId;
                returnOffset = offset;
                int roomHeaderLength;
                offset = (roomHeaderLength = (current = roomData[room])[0] & 0xff) + 1;
                inRoomFile = 1;
                inGroup = false;
            } else {
                offset += 6;
                int paramCount = current[offset++] & 0xff;
                offset += paramCount << 1;
                switch (type) {
                    case 1:
                    case 3:
                        midCounts[room]++;
                        break;
                    case 2:
                        backCounts[room]++;
                        break;
                    case 10:
                        hudCounts[room]++;
                        break;
                    case 11:
                        sceneCounts[room]++;
                        break;
                    case 12:
                        pathCounts[room]++;
                        break;
                    case 13:
                        pathNodeCount++;
                        break;
                    case 14:
                        {
                            short typeIndex;
                            // A type 14 object goes to the front layer only when its first
                            // parameter is a non-negative type index whose entry starts with 1.
                            // The second pass must sort it the same way, or one array overflows
                            // while the other is left short.
                            if ((typeIndex = readShort(current, offset - (paramCount << 1) + 0)) >= 0 && pickupTable[typeIndex][0] == 1) {
                                frontCounts[room]++;
                                break;
                            }
                            maskCounts[room]++;
                            break;
                        }
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                        effectCounts[room]++;
                        break;
                    case 23:
                        // A type 23 object takes a slot in both the hud and effect layers, and the
                        // second pass fills both.
                        hudCounts[room]++;
                        effectCounts[room]++;
                        break;
                    case 100:
                        groupTotal++;
                        objectCounters[2]++;
                        inGroup = true;
                        // A group record has only three bytes after its type. The generic skip of
                        // 7 + 2p bytes is undone by 4 + 2p, and the second pass advances by 3 for
                        // the same record.
                        offset -= (paramCount << 1) + 4;
                        break;
                    case 101:
                    case 102:
                        // Rewind to this record's type byte: 1 + 6 + 1 + 2p bytes have been read
                        // since it.
                        offset = skipScriptBlock(current, offset - (paramCount << 1) - 8, objectCounters, true, inGroup);
                        inGroup = false;
                        break;
                    default:
                        if (type != 0) {
                            new StringBuffer().append("WARNING Aurora game loading object template ").append(type)
                                    .append(" in loc ").append(room).append(" out of place").toString();
                        }
                        break;
                }
            }
            if (offset >= current.length && inRoomFile != 0) {
                offset = returnOffset;
                current = levelData;
                inRoomFile = 0;
            }
        }
        room++;
        pauseThread();
        roomActors = new Actor[room][];
        backSprites = new Actor[room][];
        clipSprites = new Actor[room][];
        screenModeActors = new Actor[room][];
        spriteGrid = new Actor[room][];
        dynamicLayers = new Actor[room][];
        allEntities = new Actor[room][];
        animObjects = new Actor[room][];
        roomHeaders = new byte[room][9];
        frameIndices = new int[room];
        frameSpeeds = new short[pathNodeCount * 3];
        for (int r = 0; r < room; r++) {
            roomActors[r] = new Actor[hudCounts[r]];
            backSprites[r] = new Actor[sceneCounts[r]];
            clipSprites[r] = new Actor[maskCounts[r]];
            screenModeActors[r] = new Actor[frontCounts[r]];
            spriteGrid[r] = new Actor[midCounts[r]];
            dynamicLayers[r] = new Actor[backCounts[r]];
            allEntities[r] = new Actor[effectCounts[r]];
            animObjects[r] = new Actor[pathCounts[r]];
            // Counters go back to zero so the second pass can reuse them as the next free index in
            // each room's array.
            hudCounts[r] = 0;
            sceneCounts[r] = 0;
            maskCounts[r] = 0;
            frontCounts[r] = 0;
            midCounts[r] = 0;
            backCounts[r] = 0;
            effectCounts[r] = 0;
            pathCounts[r] = 0;
        }
        int targetTotal = 0;
        int pathIndex = 0;
        allocNodes(groupTotal, objectCounters[7]);
        int groupIndex = 0;
        boolean groupPending = false;
        int[][] groups = new int[objectCounters[2]][2];
        allocScriptBuffers(objectCounters);
        bankIds = new byte[20];
        for (int i = 0; i < 20; i++) {
            bankIds[i] = -1;
        }
        animData = new byte[10][40][3];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 40; j++) {
                for (int k = 0; k < 3; k++) {
                    animData[i][j][k] = -1;
                }
            }
        }
        int position = headerLength + 1;
        int roomIndex = -1;
        compileScript(baseObjects, 0, objectCounters, false, (int[][]) null, animationFlags, false);
        compileScript(sharedObjects, 0, objectCounters, false, groups, animationFlags, false);
        int firstRoom = 1;
        // second pass: create the objects
        while (position < current.length) {
            handled: {
                int type;
                if ((type = current[position++] & 0xff) == 99) {
                    position++;
                    roomIndex++;
                    position++;
                    frameIndices[roomIndex] = readShort(current, position);
                    position += 2;
                    // The first marker stays in the level data. Each later marker steps back one
                    // room to read the previous room's file, then returns here and moves on.
                    if (firstRoom != 0) {
                        firstRoom = 0;
                    } else {
                        roomIndex--;
                        returnOffset = position;
                        current = roomData[roomIndex];
                        position = 0;
                        inRoomFile = 1;
                        position++;
                        int roomHeaderLength = current[0] & 0xff;
                        // roomHeaders rows hold 9 bytes, so a room header must not be longer than
                        // that.
                        for (int k = 0; k < roomHeaderLength; k++) {
                            roomHeaders[roomIndex][k] = current[position++];
                        }
                    }
                } else if (type >= 101) {
                    position = compileScript(current, position - 1, objectCounters, true, groups, animationFlags, groupPending);
                    groupPending = false;
                } else if (type == 100) {
                    short groupId = readShort(current, position);
                    // objectCounters[2] was sized by the first pass and serves here as the next
                    // free group row.
                    groups[objectCounters[2]][0] = groupId;
                    groups[objectCounters[2]++][1] = groupIndex;
                    setNodeHead(groupIndex, objectCounters[7]);
                    objectCounters[8] = groupIndex;
                    groupIndex++;
                    groupPending = true;
                    position += 3;
                } else {
                    short id = readShort(current, position);
                    position += 2;
                    int x = readShort(current, position);
                    position += 2;
                    int y = readShort(current, position);
                    position += 2;
                    int paramCount;
                    int[] params = new int[paramCount = current[position++] & 0xff];
                    for (int k = 0; k < params.length; k++) {
                        params[k] = readShort(current, position);
                        position += 2;
                    }
                    switch (type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (type == 0) {
                                player = new Actor(id, type, x, y, params);
                                break handled;
                            }
                            if (type != 1 && type != 3) {
                                if (type == 2) {
                                    dynamicLayers[roomIndex][backCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                                }
                                break handled;
                            }
                            if (type == 1) {
                                // The six extra slots hold links: 15, 17 and 18 start at -1, and
                                // 16 is the room. Because index 18 is written, a type 1 record
                                // needs at least 13 parameters.
                                int[] extended = new int[params.length + 6];
                                System.arraycopy(params, 0, extended, 0, params.length);
                                clearLinks(extended);
                                params = extended;
                                if (extended[11] == 1) {
                                    targetTotal++;
                                }
                                params[16] = roomIndex;
                            }
                            spriteGrid[roomIndex][midCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                            break handled;
                        case 10:
                            roomActors[roomIndex][hudCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                            break handled;
                        case 11:
                            {
                                // The extra slots allow index 11 to start at -1, so a type 11
                                // record needs at least 8 parameters.
                                int[] extended = new int[params.length + 4];
                                System.arraycopy(params, 0, extended, 0, params.length);
                                int[] extendedParams = extended;
                                if (extended[9] == 1) {
                                    targetTotal++;
                                }
                                extendedParams[11] = -1;
                                backSprites[roomIndex][sceneCounts[roomIndex]++] = new Actor(id, type, x, y, extendedParams);
                                break handled;
                            }
                        case 12:
                            {
                                int[] extended = new int[params.length + 2];
                                System.arraycopy(params, 0, extended, 0, params.length);
                                int[] extendedParams = extended;
                                // Index 11 keeps where this path's nodes start in frameSpeeds.
                                // Index 10 counts them as they arrive.
                                extended[11] = pathIndex;
                                animObjects[roomIndex][pathCounts[roomIndex]++] = new Actor(id, type, x, y, extendedParams);
                                break handled;
                            }
                        case 13:
                            // A node attaches to the last path read in the same room, so a path
                            // must come before its nodes. Only three shorts per node were
                            // reserved, so each node must carry exactly one parameter.
                            animObjects[roomIndex][pathCounts[roomIndex] - 1].attributes[10]++;
                            frameSpeeds[pathIndex++] = (short) x;
                            frameSpeeds[pathIndex++] = (short) y;
                            for (int k = 0; k < params.length; k++) {
                                frameSpeeds[pathIndex++] = (short) params[k];
                            }
                            break handled;
                        case 14:
                            {
                                int typeIndex;
                                if ((typeIndex = params[0]) >= 0 && pickupTable[typeIndex][0] == 1) {
                                    screenModeActors[roomIndex][frontCounts[roomIndex]++] = createActor(id, x, y, params);
                                    break handled;
                                }
                                clipSprites[roomIndex][maskCounts[roomIndex]++] = createActor(id, x, y, params);
                                break handled;
                            }
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                            break;
                        case 23:
                            roomActors[roomIndex][hudCounts[roomIndex]] = Actor.createTrigger(x, y, params);
                            // The trigger's hud slot is stored before the counter advances, so the
                            // effect copy can find it.
                            params[4] = hudCounts[roomIndex]++;
                            params[5] = 1;
                            // snap the area to whole 16 pixel tiles
                            x = tileToPixel(pixelToTile(x));
                            y = tileToPixel(pixelToTile(y));
                            // Any remainder adds one more tile, so the snapped area still covers
                            // the full original size.
                            params[2] = tileToPixel(pixelToTile(params[2]) + (params[2] % 16 > 0 ? 1 : 0));
                            params[3] = tileToPixel(pixelToTile(params[3]) + (params[3] % 16 > 0 ? 1 : 0));
                            break;
                        default:
                            break handled;
                    }
                    allEntities[roomIndex][effectCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                    if (type == 20) {
                        Actor.registerZone(params);
                    }
                }
            }
            // The end of a room file returns to the level data and advances to the next room. The
            // end of the level data reads the last room's file, after which the loop stops at the
            // restored end position.
            if (position >= current.length) {
                if (inRoomFile != 0) {
                    position = returnOffset;
                    current = levelData;
                    inRoomFile = 0;
                    roomIndex++;
                    continue;
                }
                returnOffset = position;
                current = roomData[roomIndex];
                position = 0;
                inRoomFile = 1;
                position++;
                int roomHeaderLength = current[0] & 0xff;
                for (int k = 0; k < roomHeaderLength; k++) {
                    roomHeaders[roomIndex][k] = current[position++];
                }
            }
        }
        parseShortTables(animationData, animationFlags);
        // type 3 objects share the parameters of the object they point at
        for (int r = 0; r < spriteGrid.length; r++) {
            for (int k = 0; k < spriteGrid[r].length; k++) {
                if (spriteGrid[r][k].type == 3) {
                    int targetRoom = spriteGrid[r][k].attributes[3];
                    int targetSlot = spriteGrid[r][k].attributes[4];
                    // The params array is shared, not copied, so a write through either object is
                    // seen by both. The object then counts as type 1 for all later code.
                    spriteGrid[r][k].attributes = spriteGrid[targetRoom][targetSlot].attributes;
                    spriteGrid[r][k].type = 1;
                }
            }
        }
        animFrames = groups;
        // A continued game, or the next level, takes the progress its save keeps (record 2).
        if (animEnd == 1 || animEnd == 3) {
            loadSave(0);
        }
        if (animFlags[2] != 0) {
            player.attributes[13] = 1;
        }
        progressData = null;
        if (animEnd == 1 || animEnd == 3) {
            setCameraMode(0);
            clearBuffer(0);
            renderPlay(backBuffer);
            // As renderWorld: play's draw leaves its view clip on the back buffer, under which the
            // room's load would redraw only part of the wrap-around tile buffer.
            setBufferClip();
        }
        int[][] scene;
        (scene = scriptTable[7])[1][1] = roomHeaders[currentLevel][1] & 0xff;
        scene[2][1] = roomHeaders[currentLevel][0] & 0xff;
        scene[3][2] = 0 + chapterIndex;
        startScriptById(7, true, 0, 50);
        spriteSets[1].setFrame(0);
        refreshAllSprites();
        levelMusicOn = true;
        resetBonus();
        initTicker();
        setTargetCount(targetTotal);
        Actor.frozen = false;
    }

    /**
     * animFrames is cleared at the end, so this needs a fresh loadLevel before it runs again.
     * roomHeaders.length serves as the room count.
     */
    private static void remapGroups() {
        for (int r = 0; r < roomHeaders.length; r++) {
            remapSpriteLinks(backSprites[r], animFrames);
            remapSpriteLinks(spriteGrid[r], animFrames);
            remapSpriteLinks(dynamicLayers[r], animFrames);
            remapSpriteLinks(allEntities[r], animFrames);
            frameIndices[r] = findMappedIndex(animFrames, frameIndices[r]);
        }
        remapCommandLinks(animFrames);
        remapTriggers(animFrames);
        remapActorTypes(clipSprites);
        remapActorTypes(screenModeActors);
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = null;
        }
        animFrames = (int[][]) null;
    }

    private static void runLoadSequence() {
        resumeAllTimers();
        popState();
        // Captured right after popState. State 6 is the state changeLevel enters. In that case the
        // layer lists, channels, script flag and object grids below are left untouched.
        int savedState = gameState;
        createMarkers();
        clearBuffer(0);
        renderHud();
        initClipRects();
        markActorsSolid(roomActors[currentLevel]);
        markActorsSolid(backSprites[currentLevel]);
        markActorsSolid(clipSprites[currentLevel]);
        markActorsSolid(screenModeActors[currentLevel]);
        resetCamera();
        updateMarkers();
        lastCameraTile = animTarget;
        // The camera follows the dragged actor while dragging, otherwise the player. This must be
        // set before updateCamera.
        followActor(isDragging() ? dragEntity : player);
        updateCamera();

        // Timer ids are allocated once and kept across loads. unloadLevel puts -1 back so that the
        // next load allocates them again.
        if (Actor.timerA == -1) {
            Actor.timerA = allocTimer();
            Actor.timerB = allocTimer();
        }

        for (int i = 0; i < allEntities[currentLevel].length; i++) {
            switch (allEntities[currentLevel][i].type) {
            case 23:
                Actor.applyEntryData(allEntities[currentLevel][i].attributes);
                break;
            default:
                break;
            }
        }

        enterScreen();
        playerOverlayFrame = -1;
        sprites[5].setPalette(roomHeaders[currentLevel][2 + animFrame] & 0xFF);

        if (savedState != 6) {
            clearLayerList();
            releaseAllLayers();
            stopAllChannels();
            inScript = false;
            updateObjectGrid(spriteGrid);
            updateObjectGrid(backSprites);
        }

        // This runs before the loadPhase check below, and it keeps loadPhase. A script that was
        // already running therefore resumes with setState(7, 1) and skips the door script.
        restoreSavedStep();

        if (loadPhase > 0) {
            setState(7, 1);
        } else {
            goToState(7);
            if (animLast > -1) {
                runScript(animLast);
                animLast = -1;
            }
        }

        Actor.flags = 0;
        resetPool();
        suspendInput(1);
        updateGameplay();
        // The flag is cleared before the final HUD render, so that render is not followed by a
        // duplicate redraw request.
        needsRedraw = false;
        renderHud();
    }

    // Runs the level's script; a script already in progress keeps its position.
    private static void restoreSavedStep() {
        if (frameIndices[currentLevel] > -1) {
            // runScript is given the saved phase, code and step, and they are written back after
            // it. This is how an unfinished script keeps its place.
            if (loadPhase != 0) {
                int savedPhase = loadPhase;
                int savedCode = codePos;
                int savedStep = loadStep;

                runScript(frameIndices[currentLevel]);
                loadPhase = savedPhase;
                codePos = savedCode;
                loadStep = savedStep;
            } else {
                runScript(frameIndices[currentLevel]);
            }
        }
    }

    private static void remapSpriteLinks(Actor[] actorList, int[][] links) {
        for (int i = 0; i < actorList.length; i++) {
            Actor entity = actorList[i];
            int targetIdx = 6;
            int ownerKeyIdx = 7;
            int indexField = 6;
            int legacyField = 8;

            switch (entity.type) {
                case 20:
                    targetIdx = 5;
                    ownerKeyIdx = 6;
                    indexField = 5;
                    legacyField = 0;
                    break;
                case 21:
                    targetIdx = 3;
                    ownerKeyIdx = 4;
                    indexField = 3;
                    legacyField = 0;
                    break;
                case 22:
                    targetIdx = -1;
                    ownerKeyIdx = 5;
                    indexField = 5;
                    legacyField = 0;
                    break;
                case 24:
                    targetIdx = 1;
                    ownerKeyIdx = 2;
                    indexField = 1;
                    legacyField = 0;
                    break;
                default:
                    break;
            }

            // Type 22 has no target check and is always remapped. For other types, a target index
            // past the end of data skips the actor. Only ownerKeyIdx is read without a length
            // check.
            if (targetIdx < 0
                    || (targetIdx < entity.attributes.length
                    && entity.attributes[targetIdx] < 0)) {
                int scriptId = findMappedIndex(links,
                        entity.attributes[ownerKeyIdx]);
                if (scriptId >= 0) {
                    entity.attributes[indexField] = scriptId;
                } else if (entity.type == 22) {
                    entity.attributes[indexField] = scriptId;
                } else {
                    entity.attributes[legacyField] = 0;
                }
            }
        }
    }

    // Each command is an opcode byte, an argument count in shorts, then the arguments.
    private static void remapCommandLinks(int[][] links) {
        byte[] script = animHeads;

        int pos = 0;
        while (pos < script.length) {
            int type = script[pos++] & 0xff;
            int argBytes = script[pos++] & 0xff;
            int startPos = pos;
            int key;

            switch (type) {
                case 123:
                    if (readShort(script, startPos) < 0) {
                        writeShort(script, startPos,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 2)));
                    }
                    break;
                case 126:
                    if (readShort(script, startPos) < 0) {
                        writeShort(script, startPos,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 2)));
                    }
                    break;

                case 160:
                    if (readShort(script, startPos + 10) < 0) {
                        if ((key = readShort(script, startPos + 12)) >= 0) {
                            writeShort(script, startPos + 10,
                                    (short) findMappedIndex(links, key));
                        }
                    }
                    if (readShort(script, startPos + 14) < 0) {
                        if ((key = readShort(script, startPos + 16)) >= 0) {
                            writeShort(script, startPos + 14,
                                    (short) findMappedIndex(links, key));
                        }
                    }
                    break;

                // Unlike the other cases, both slots here are always rewritten, and the key is
                // read from the slot itself.
                case 161:
                    writeShort(script, startPos + 12,
                            (short) findMappedIndex(links,
                                    readShort(script, startPos + 12)));
                    writeShort(script, startPos + 14,
                            (short) findMappedIndex(links,
                                    readShort(script, startPos + 14)));
                    break;
                // Opcodes 117, 133 and 154 map through findTrackIndex, not the links table.
                case 117:
                    writeShort(script, startPos,
                            (short) findTrackIndex(readShort(script,
                                            startPos)));
                    break;
                case 113:
                    if (readShort(script, startPos + 4) < 0) {
                        writeShort(script, startPos + 4,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 6)));
                    }
                    break;
                case 112:
                    if (readShort(script, startPos + 6) < 0) {
                        writeShort(script, startPos + 6,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 8)));
                    }
                    break;
                case 133:
                    writeShort(script, startPos,
                            (short) findTrackIndex(readShort(script,
                            startPos)));
                    break;
                case 138:
                    writeShort(script, startPos,
                            (short) findMappedIndex(links,
                                    readShort(script, startPos)));
                    break;
                case 154:
                    writeShort(script, startPos,
                            (short) findTrackIndex(readShort(script,
                            startPos)));
                    break;
                case 140:
                    if (readShort(script, startPos) < 0) {
                        writeShort(script, startPos,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 2)));
                    }
                    break;
                case 124:
                case 125:
                    if (readShort(script, startPos + 8) < 0) {
                        writeShort(script, startPos + 8,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 10)));
                    }
                    break;
                default:
                    break;
            }

            // The count byte is in shorts, so the next command starts argBytes * 2 bytes after the
            // arguments begin. For example, 3 arguments span 6 bytes. Using the raw count would
            // land mid-command and misread every command after it.
            pos = startPos + (argBytes << 1);
        }
    }

    /**
     * Returns the second column of the first row whose first column equals key. Later duplicates
     * are ignored. Returns -1 when nothing matches or links is empty.
     */
    private static int findMappedIndex(int[][] links, int key) {
        int result = -1;
        int j = 0;

        while (result < 0 && j < links.length) {
            if (links[j][0] == key) {
                result = links[j][1];
            }
            j++;
        }

        return result;
    }

    private static void refreshAllSprites() {
        updateSprite(player);
        int i;

        for (i = 0; i < roomActors[currentLevel].length; i++) {
            updateSprite(roomActors[currentLevel][i]);
        }

        for (i = 0; i < backSprites[currentLevel].length; i++) {
            updateSprite(backSprites[currentLevel][i]);
        }

        for (i = 0; i < spriteGrid[currentLevel].length; i++) {
            updateSprite(spriteGrid[currentLevel][i]);
        }

        for (i = 0; i < dynamicLayers[currentLevel].length; i++) {
            updateSprite(dynamicLayers[currentLevel][i]);
        }

        if (extraUnit != null) {
            updateSprite(extraUnit);
        }

        if (dragEntity != null) {
            updateSprite(dragEntity);
        }
    }

    private static void updateSprite(Actor actor) {
        // Bank slot index is (attributes[0] - 4) * 10 + attributes[1]. For example, attributes[0] = 5 and attributes[1] =
        // 3 give slot 13. A negative bankIds entry leaves the actor's sprite as it is.
        int idx = (actor.attributes[0] - 4) * 10 + actor.attributes[1];

        if (bankIds[idx] >= 0) {
            actor.attachSprite(sprites[bankIds[idx]]);

            // Only types 1 and 3 with attributes[5] up to 3 get a random start frame, any frame of
            // their animation.
            if (((actor.type == 1) || (actor.type == 3))
                    && (actor.attributes[5] <= 3)) {
                actor.sprite.currentFrame = nextRandom()
                        % actor.sprite.sprite
                        .getFrameCount(actor.sprite.currentAnimation);
            }
        }
    }

    private static void unloadLevel() {
        int i;
        int j;
        unloadSections();
        releaseActors(false);
        clearShortTables();
        releaseMarkers();
        freeTileTable();

        if (tileData != null) {
            resetAllLayers();
            resetAll();
        }

        // When no level data exists, j stays 0 and all per-level loops are skipped. The other
        // per-level arrays are indexed up to the length of roomActors.
        j = 0;

        if (roomActors != null) {
            j = roomActors.length;
        }

        for (i = 0; i < j; i++) {
            int k;

            for (k = 0; k < roomActors[i].length; k++) {
                roomActors[i][k].release();
            }

            for (k = 0; k < backSprites[i].length; k++) {
                backSprites[i][k].release();
            }

            // Clip and bonus actors are cleared field by field here instead of through release().
            for (k = 0; k < clipSprites[i].length; k++) {
                if (clipSprites[i][k].sprite != null) {
                    clipSprites[i][k].sprite.sprite = null;
                    clipSprites[i][k].sprite = null;
                }

                clipSprites[i][k].attributes = null;
            }

            for (k = 0; k < screenModeActors[i].length; k++) {
                if (screenModeActors[i][k].sprite != null) {
                    screenModeActors[i][k].sprite.sprite = null;
                    screenModeActors[i][k].sprite = null;
                }

                screenModeActors[i][k].attributes = null;
            }

            for (k = 0; k < spriteGrid[i].length; k++) {
                spriteGrid[i][k].release();
            }

            for (k = 0; k < dynamicLayers[i].length; k++) {
                dynamicLayers[i][k].release();
            }

            for (k = 0; k < allEntities[i].length; k++) {
                allEntities[i][k].release();
            }

            for (k = 0; k < animObjects[i].length; k++) {
                animObjects[i][k].release();
            }
        }

        if (player != null) {
            player.release();
        }

        roomActors = (Actor[][]) null;
        backSprites = (Actor[][]) null;
        clipSprites = (Actor[][]) null;
        screenModeActors = (Actor[][]) null;
        spriteGrid = (Actor[][]) null;
        dynamicLayers = (Actor[][]) null;
        allEntities = (Actor[][]) null;
        animObjects = (Actor[][]) null;
        player = null;
        animData = (byte[][][]) null;
        bankIds = null;
        mapGrid = (short[][]) null;
        roomHeaders = (byte[][]) null;
        frameIndices = null;
        bankBlocks = (byte[][]) null;
        freeScriptBuffers();
        resetDrawList(true);
        cameraTarget = null;
        actionQueue = null;
        actionFlags = null;
        extraUnit = null;
        dragEntity = null;
        extraUnitLevel = -1;
        cursorId = -1;
        focusActor = null;

        // Sprite slots below 19 survive an unload. Only slots from 19 upward are released.
        for (j = 19; j < sprites.length; j++) {
            if (sprites[j] != null) {
                sprites[j].release();
                sprites[j] = null;
            }
        }

        loadPhase = 0;
        selectedItem = -1;
        freeNodes();
        clearTriggers();
        initTimers(0);
        // -1 tells runLoadSequence to allocate these timers again.
        Actor.timerA = -1;
        Actor.timerB = -1;
        introTimer = -1;
        lowGaugeTimer = -1;
        coinBlinkTimer = -1;
        isScrolling = false;
        hintTimer = 0;

        for (j = 0; j < visited.length; j++) {
            visited[j] = false;
        }

        clearBuffer(0);
        resetTargets();
        pauseThread();
    }

    public static void changeLevel(int level, int doorIndex) {
        // The outgoing level's bank and tileset must be read, and its resources released, before
        // currentLevel changes. releaseLevelResources works on currentLevel.
        pauseAllTimers();
        int currentBank = roomHeaders[currentLevel][0] & 0xff;
        int nextBank = roomHeaders[level][0] & 0xff;
        int nextTileset = roomHeaders[level][2 + animFrame] & 0xff;
        // The tileset sprite in slot 5 is kept only when the bank is the same and it already holds
        // the new tileset.
        boolean tilesetChanged = currentBank != nextBank || !hasLayerData(sprites[5], nextTileset);
        releaseLevelResources(tilesetChanged, false, false);
        stopAllChannels();
        currentLevel = level;
        enterThroughDoor(allEntities[level][doorIndex]);
        goToState(6);
    }

    // Places the player just outside the door on the side given by attributes[4].
    private static void enterThroughDoor(Actor door) {
        int width = door.attributes[2];
        int height = door.attributes[3];
        int x = door.sprite.getPixelX() + (width >> 1);
        int y = door.sprite.getPixelY() + (height >> 1);
        int keys = 0;
        int previousKeys = Actor.keyState;

        switch (door.attributes[4]) {
            case 0:
                y -= (height + 16 >> 1) + 1;
                keys = Actor.toKeyState(1028);
                break;
            case 1:
                y += (height + 16 >> 1) + 1;
                keys = Actor.toKeyState(2304);
                break;
            case 2:
                x -= (width + 16 >> 1) + 1;
                keys = Actor.toKeyState(4112);
                break;
            case 3:
                x += (width + 16 >> 1) + 1;
                keys = Actor.toKeyState(8256);
                break;
            default:
                break;
        }

        player.sprite.setPixelPosition(x, y);

        // The facing callback runs only while dragging, and only when the changed key bits touch
        // both masks.
        if (isDragging() && ((keys ^ previousKeys) & 0xd04) != 0
                && ((keys ^ previousKeys) & 0x3050) != 0) {
            handleDirectionKey(keys);
        }

        Actor.setKeyState(keys);
        Actor.assignSlot(0, player);
        // Held until runLoadSequence, which starts this script only on a fresh entry, that is when
        // loadPhase is 0, and then clears it to -1.
        animLast = door.attributes[5];
    }

    private static void releaseLevelResources(boolean releaseTileset, boolean releaseBanks, boolean releasePlayer) {
        releaseMarkers();
        resetAllLayers();

        for (int i = 0; i < roomActors[currentLevel].length; i++) {
            roomActors[currentLevel][i].sprite.sprite = null;
        }

        for (int i = 0; i < backSprites[currentLevel].length; i++) {
            backSprites[currentLevel][i].sprite.sprite = null;
        }

        for (int i = 0; i < spriteGrid[currentLevel].length; i++) {
            spriteGrid[currentLevel][i].sprite.sprite = null;
        }

        for (int i = 0; i < dynamicLayers[currentLevel].length; i++) {
            dynamicLayers[currentLevel][i].sprite.sprite = null;
        }

        if (releaseTileset) {
            sprites[5].release();
            sprites[5] = null;
        }

        if (releaseBanks) {
            // The bankIds entry is reset only when its sprite existed and was released.
            for (int i = 0; i < bankIds.length; i++) {
                if (bankIds[i] >= 0 && sprites[bankIds[i]] != null) {
                    sprites[bankIds[i]].release();
                    sprites[bankIds[i]] = null;
                    bankIds[i] = -1;
                }
            }

            // Each of the 10 layers has 40 rows with 3 bank slots. The last non-negative slot in a
            // row decides which bank gets the row unloaded. All three slots are reset to -1.
            for (int layer = 0; layer < 10; layer++) {
                for (int row = 0; row < 40; row++) {
                    byte bank = -1;

                    for (int k = 0; k < 3; k++) {
                        if (animData[layer][row][k] >= 0) {
                            bank = animData[layer][row][k];
                        }
                        animData[layer][row][k] = -1;
                    }

                    if (bank >= 0 && sprites[bank] != null) {
                        clearSpriteCache(sprites[bank], row);
                    }
                }
            }
        }

        if (releasePlayer) {
            player.sprite.sprite.release();
            player.sprite.sprite = null;
        }

        clearBuffer(0);
    }

   // Works out which sprite banks and images the level needs, frees the rest and builds the load script.
   private static void rebuildLayout() {
      resetAllLayers();
      boolean withExtras = gameState == 6;
      byte[] wantedBanks = new byte[20];
      byte[] reloadBanks = new byte[20];
      byte[][][] wantedImages = new byte[10][40][3];
      boolean[][][] pendingImages = new boolean[10][40][3];

      int i;
      for(i = 0; i < wantedBanks.length; ++i) {
         wantedBanks[i] = -1;
         reloadBanks[i] = -1;
      }

      int frame;
      int layer;
      for(i = 0; i < 10; ++i) {
         for(frame = 0; frame < 40; ++frame) {
            for(layer = 0; layer < 3; ++layer) {
               wantedImages[i][frame][layer] = -1;
               pendingImages[i][frame][layer] = false;
            }
         }
      }

      // First pass into scratch arrays, each call restarting at 19. The slot numbers written here
      // are never used; only whether an entry is still -1 matters, which tells which banks and
      // images the level wants.
      assignSlotsForUnits(wantedBanks, 19, wantedImages, roomActors[currentLevel]);
      assignSlotsForUnits(wantedBanks, 19, wantedImages, backSprites[currentLevel]);
      assignSlotsForUnits(wantedBanks, 19, wantedImages, spriteGrid[currentLevel]);
      assignSlotsForUnits(wantedBanks, 19, wantedImages, dynamicLayers[currentLevel]);
      assignSlot(wantedBanks, 19, wantedImages, player);
      if(withExtras) {
         if(extraUnit != null) {
            assignSlot(wantedBanks, 19, wantedImages, extraUnit);
         }

         if(dragEntity != null) {
            assignSlot(wantedBanks, 19, wantedImages, dragEntity);
         }
      }

      int bankLoads = 0;

      // A loaded bank the level no longer wants is freed and its slot cleared. Bank 13 counts as a
      // load only while it is not loaded, matching the command loop below. bankLoads only sizes
      // the command array.
      for(i = 0; i < wantedBanks.length; ++i) {
         if(bankIds[i] >= 0 && wantedBanks[i] < 0) {
            sprites[bankIds[i]].release();
            sprites[bankIds[i]] = null;
            bankIds[i] = -1;
         } else if(i != 13 && wantedBanks[i] >= 0 || i == 13 && bankIds[i] < 0 && wantedBanks[i] >= 0) {
            ++bankLoads;
         }
      }

      int imageLoads = 0;
      int bankReloads = 0;

      for(int bank = 0; bank < 10; ++bank) {
         for(frame = 0; frame < 40; ++frame) {
            boolean allFreed = true;
            boolean anyFreed = false;
            byte freedId = 0;

            for(layer = 0; layer < 3; ++layer) {
               // An image is freed when it has a slot but is no longer wanted. It is marked -2 so
               // resolveSlots can prune it later, and since -2 is negative it is never queued
               // below.
               boolean freed = animData[bank][frame][layer] >= 0 && wantedImages[bank][frame][layer] < 0;
               if(freed) {
                  freedId = animData[bank][frame][layer];
               }

               allFreed = allFreed && (freed || animData[bank][frame][layer] < 0 && wantedImages[bank][frame][layer] < 0);
               anyFreed = anyFreed || freed;
               if(freed) {
                  animData[bank][frame][layer] = -2;
               }
            }

            // When every layer of the frame is freed or unused, the frame's cached sprite data is
            // dropped instead; freedId is the slot of the last freed layer. Otherwise a wanted
            // image with no slot, or one whose sprite lacks this frame in cache, is queued, and
            // its bank is queued for one reload.
            if(!anyFreed || !allFreed) {
               for(layer = 0; layer < 3; ++layer) {
                  if(animData[bank][frame][layer] < 0 && wantedImages[bank][frame][layer] >= 0 || animData[bank][frame][layer] >= 0 && !hasCachedSprite(sprites[animData[bank][frame][layer]], frame)) {
                     pendingImages[bank][frame][layer] = true;
                     ++imageLoads;
                     if(bankIds[bank] >= 0 && reloadBanks[bank] < 0) {
                        reloadBanks[bank] = bankIds[bank];
                        ++bankReloads;
                     }
                  }
               }
            } else if(sprites[freedId] != null) {
               clearSpriteCache(sprites[freedId], frame);
            }
         }
      }

      int nextSlot;
      // Slots below 19 are never handed out here; allocation starts at the first empty slot from
      // 19 on.
      for(nextSlot = 19; nextSlot < sprites.length && sprites[nextSlot] != null; ++nextSlot) {
         ;
      }

      // The second pass writes real slots into bankIds and animData. assignSlot only fills entries
      // that are still negative, so loaded banks and images keep their slots.
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, roomActors[currentLevel]);
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, backSprites[currentLevel]);
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, spriteGrid[currentLevel]);
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, dynamicLayers[currentLevel]);
      nextSlot = assignSlot(bankIds, nextSlot, animData, player);
      int[][] script;
      if(withExtras) {
         if(extraUnit != null) {
            nextSlot = assignSlot(bankIds, nextSlot, animData, extraUnit);
         }

         if(dragEntity != null) {
            assignSlot(bankIds, nextSlot, animData, dragEntity);
         }

         script = scriptTable[9];
      } else {
         script = scriptTable[8];
      }

      // The extra entry holds the command 16 that separates banks 0..9 and their images from banks
      // 10..19.
      int[][] commands = new int[bankLoads + bankReloads + imageLoads + script.length + 1][];
      int count = 0;

      for(i = 0; i < 10; ++i) {
         // Banks 0..9 are loaded when new, or when one of their images was queued for reload.
         if(bankIds[i] >= 0 && (sprites[bankIds[i]] == null || reloadBanks[i] >= 0)) {
            commands[count] = new int[6];
            commands[count][0] = 3;
            commands[count][1] = 4 + i / 10;
            commands[count][2] = i % 10;
            commands[count][3] = bankIds[i];
            commands[count][4] = -1;
            commands[count][5] = 9;
            ++count;
         }
      }

      int lastInBank = -1;

      for(i = 0; i < 10; ++i) {
         for(frame = 0; frame < 40; ++frame) {
            for(layer = 0; layer < 3; ++layer) {
               if(animData[i][frame][layer] >= 0 && pendingImages[i][frame][layer]) {
                  commands[count] = new int[7];
                  commands[count][0] = 9;
                  commands[count][1] = 6 + i;
                  commands[count][2] = frame;
                  commands[count][3] = animData[i][frame][layer];
                  commands[count][4] = frame;
                  commands[count][5] = layer;
                  commands[count][6] = 0;
                  lastInBank = count;
                  ++count;
               }
            }
         }

         // flag the last image command of each bank
         if(lastInBank >= 0) {
            commands[lastInBank][6] |= 1;
            lastInBank = -1;
         }
      }

      commands[count] = new int[2];
      commands[count][0] = 16;
      commands[count][1] = 11;
      ++count;

      for(i = 10; i < 20; ++i) {
         // Bank 13 is loaded only when it has no sprite yet, so it stays in place while it is
         // wanted. Every other bank from 10 on gets a command 15 on each rebuild.
         if(i == 13) {
            if(bankIds[i] >= 0 && sprites[bankIds[i]] == null) {
               commands[count] = new int[6];
               commands[count][0] = 3;
               commands[count][1] = 4 + i / 10;
               commands[count][2] = i % 10;
               commands[count][3] = bankIds[i];
               commands[count][4] = 0;
               commands[count][5] = 2;
               ++count;
            }
         } else if(bankIds[i] >= 0) {
            commands[count] = new int[5];
            commands[count][0] = 15;
            commands[count][1] = 4 + i / 10;
            commands[count][2] = i % 10;
            commands[count][3] = bankIds[i];
            commands[count][4] = 0;
            ++count;
         }
      }

      for(i = 0; i < script.length; ++i) {
         commands[count + i] = script[i];
      }

      // The script rows are the same arrays held in scriptTable, so these writes change the shared
      // table and are redone on every call. The & 255 reads the level byte as unsigned before
      // doubling: a stored -56 gives 200, then 400.
      commands[count][2] = (roomHeaders[currentLevel][0] & 255) << 1;
      commands[count][4] = roomHeaders[currentLevel][2 + animFrame] & 255;
      // Script 9 must have at least three rows for these writes.
      if(withExtras) {
         commands[count + 1][1] = roomHeaders[currentLevel][1] & 255;
         commands[count + 2][1] = roomHeaders[currentLevel][0] & 255;
      }

      if(withExtras) {
         paintLoadingHint(backBuffer);
         playScript(commands, true);
      } else {
         startScript(commands, true, 50, 100);
      }

      pauseThread();
   }

   private static int assignSlotsForUnits(byte[] banks, int nextSlot, byte[][][] images, Actor[] units) {
      for(int i = 0; i < units.length; ++i) {
         nextSlot = assignSlot(banks, nextSlot, images, units[i]);
      }

      return nextSlot;
   }

   // Gives the unit's bank a sprite slot if it has none yet and records the image it uses.
   private static int assignSlot(byte[] banks, int nextSlot, byte[][][] images, Actor unit) {
      // The bank index is built from attributes[0] and attributes[1] and is expected to land in 0..19.
      // attributes[0] 4 with attributes[1] 7 gives bank 7; attributes[0] 5 with attributes[1] 3 gives bank 13. The
      // load commands reverse this with 4 + i / 10 and i % 10.
      int bank = (unit.attributes[0] - 4) * 10 + unit.attributes[1];
      if(banks[bank] < 0) {
         banks[bank] = (byte)nextSlot++;

         // Skips occupied sprite slots, stopping at 40.
         while(nextSlot < 40 && sprites[nextSlot] != null) {
            ++nextSlot;
         }
      }

      // Only types 0, 1 and 2 record an image. The image row is attributes[1] whatever attributes[0] is,
      // and the layer from getSlotIndex must be 0..2.
      if(unit.type == 0 || unit.type == 1 || unit.type == 2) {
         int row = unit.attributes[1];
         int frame = unit.attributes[2];
         int layer = getSlotIndex(unit);
         if(images[row][frame][layer] < 0) {
            images[row][frame][layer] = banks[bank];
         }
      }

      return nextSlot;
   }

   /**
    * For each bank and layer, only the first -2 is acted on. With a loaded bank the whole layer is
    * pruned; without one, that single entry goes back to -1.
    */
   private static void resolveSlots() {
      for(int bank = 0; bank < 10; ++bank) {
         for(int layer = 0; layer < 3; ++layer) {
            for(int frame = 0; frame < animData[bank].length; ++frame) {
               if(animData[bank][frame][layer] == -2) {
                  if(bankIds[bank] >= 0) {
                     pruneSpriteImages(animData[bank], sprites[bankIds[bank]], layer);
                  } else {
                     animData[bank][frame][layer] = -1;
                  }
                  break;
               }
            }
         }
      }

   }

   /**
    * Returns the image layer a unit uses: attributes[13] for type 1, attributes[11] for type 0, attributes[6]
    * for type 3, and 0 for any other type.
    */
   public static int getSlotIndex(Actor unit) {
      byte index = -1;
      if(unit.type == 1) {
         index = 13;
      } else if(unit.type == 3) {
         index = 6;
      } else if(unit.type == 0) {
         index = 11;
      }

      return index >= 0?unit.attributes[index]:0;
   }

   private static void markAffectedSlots(boolean[] marks, Actor[] units, int level, int slot) {
      for(int i = 0; i < units.length; ++i) {
         Actor unit = units[i];
         Sprite sprite;
         if(unit.type != 10 && unit.type != 11) {
            if(unit.type != 23) {
               continue;
            }

            int target = unit.attributes[4];
            // A type 23 unit points at another unit in roomActors[level] through attributes[4], and the
            // slot is matched through that unit's attributes[1]. bankIds[slot] must hold a loaded
            // sprite.
            if(slot != 10 + roomActors[level][target].attributes[1]) {
               continue;
            }

            sprite = sprites[bankIds[slot]];
            markTilesRecursive(marks, sprite, unit.attributes[6]);
            markTilesRecursive(marks, sprite, unit.attributes[7]);
         } else {
            if(slot != 10 + unit.attributes[1]) {
               continue;
            }

            sprite = sprites[bankIds[slot]];
            // A non-negative attributes[4] marks a single tile set; otherwise attributes[5] is followed
            // recursively.
            if(unit.attributes[4] >= 0) {
               markTiles(marks, sprite, unit.attributes[4]);
            } else {
               markTilesRecursive(marks, sprite, unit.attributes[5]);
            }
         }
      }

   }

   private static void updateLevelUnits() {
      player.update();

      for(int i = 0; i < roomActors[currentLevel].length; ++i) {
         roomActors[currentLevel][i].update();
      }

      for(int i = 0; i < backSprites[currentLevel].length; ++i) {
         backSprites[currentLevel][i].update();
      }

      // Bonus tiles update only while hintTimer is nonzero. Clip sprites with attributes[0] of -1
      // update regardless.
      boolean bonusActive = hintTimer != 0;
      if(bonusActive) {
         for(int i = 0; i < screenModeActors[currentLevel].length; ++i) {
            screenModeActors[currentLevel][i].update();
         }
      }

      for(int i = 0; i < clipSprites[currentLevel].length; ++i) {
         if(bonusActive || clipSprites[currentLevel][i].attributes[0] == -1) {
            clipSprites[currentLevel][i].update();
         }
      }

      for(int i = 0; i < spriteGrid[currentLevel].length; ++i) {
         // Grid sprites update only when their attributes[16] names the current level.
         if(spriteGrid[currentLevel][i].attributes[16] == currentLevel) {
            spriteGrid[currentLevel][i].update();
         }
      }

      for(int i = 0; i < dynamicLayers[currentLevel].length; ++i) {
         dynamicLayers[currentLevel][i].update();
      }

      // The extra and dragged units update here only while they belong to a level other than the
      // current one; level 0 fails the > 0 test.
      if(extraUnit != null && extraUnitLevel > 0 && extraUnitLevel != currentLevel) {
         extraUnit.update();
      }

      if(dragEntity != null && cursorId > 0 && cursorId != currentLevel) {
         dragEntity.update();
      }

   }

   private static void createMarkers() {
      frameList = new Sprite2[5];

      // All five markers share sprites[3]. updateMarkers uses attributes[10] of them, so that count
      // must not exceed 5.
      for(int i = 0; i < frameList.length; ++i) {
         frameList[i] = new Sprite2(sprites[3], 0, 0, null);
      }

   }

   private static void releaseMarkers() {
      if(frameList != null) {
         for(int i = 0; i < frameList.length; ++i) {
            frameList[i].sprite = null;
         }

         frameList = null;
      }

   }

   private static void updateMarkers() {
      animTarget = -1;

      for(int i = 0; i < animObjects[currentLevel].length; ++i) {
         int left = animObjects[currentLevel][i].sprite.getPixelX();
         int right = left + animObjects[currentLevel][i].attributes[0];
         int top = animObjects[currentLevel][i].sprite.getPixelY();
         int bottom = top + animObjects[currentLevel][i].attributes[1];
         // The first object containing the player's position becomes the target.
         if(pointInRect(left, top, right, bottom, player.sprite.getPixelX(), player.sprite.getPixelY())) {
            animTarget = i;
            break;
         }
      }

      if(animTarget != -1) {
         int entry = animObjects[currentLevel][animTarget].attributes[11];

         // frameSpeeds holds one triplet per marker, starting at attributes[11]: x, y and animation.
         // The animation is set only when it changes, so a running one keeps advancing.
         for(int i = 0; i < animObjects[currentLevel][animTarget].attributes[10]; ++i) {
            if(frameList[i].currentAnimation != frameSpeeds[entry + 2]) {
               frameList[i].setAnimation(frameSpeeds[entry + 2]);
            } else {
               frameList[i].update();
            }

            entry += 3;
         }
      }

   }

   private static void drawAreaShades(Graphics graphics) {
      // Camera coordinates carry 14 fraction bits: 1638400 >> 14 is 100.
      int viewX = cameraX >> 14;
      int viewY = cameraY >> 14;
      fillFrameBuffer(0x7F00307F);

      for(int i = 0; i < animObjects[currentLevel].length; ++i) {
         // The targeted object is not drawn as a platform; its markers are drawn after the second
         // fill instead.
         if(i != animTarget) {
            int x = animObjects[currentLevel][i].sprite.getPixelX() + animObjects[currentLevel][i].attributes[6];
            int width = animObjects[currentLevel][i].attributes[8];
            int y = animObjects[currentLevel][i].sprite.getPixelY() + animObjects[currentLevel][i].attributes[7];
            int height = animObjects[currentLevel][i].attributes[9];
            if(rectsOverlap(x, y, width, height, viewX, viewY, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT)) {
               drawTiledBuffer(graphics, x - viewX, y - viewY + 0, width, height);
            }
         }
      }

      fillFrameBuffer(-872415232);
      if(animTarget != -1) {
         int entry = animObjects[currentLevel][animTarget].attributes[11];

         for(int i = 0; i < animObjects[currentLevel][animTarget].attributes[10]; ++i) {
            int x = frameSpeeds[entry + 0] - viewX;
            int y = frameSpeeds[entry + 1] - viewY + 0;
            frameList[i].setPixelPosition(x, y);
            frameList[i].draw(graphics);
            entry += 3;
         }
      }

   }

   // Stops as soon as an update switches the level.
   private static void updateTriggers() {
      int level = currentLevel;

      for(int i = 0; i < allEntities.length; ++i) {
         for(int j = 0; j < allEntities[i].length; ++j) {
            // Types 21 and 24 update on every level; all others update only on the level that was
            // current at the start.
            if(allEntities[i][j].type == 21 || allEntities[i][j].type == 24 || i == level) {
               allEntities[i][j].update();
               if(currentLevel != level) {
                  return;
               }
            }
         }

         if(currentLevel != level) {
            return;
         }
      }

   }

   private static int getGridRows() {
      return mapGrid != null?tileToPixel(mapGrid.length):0;
   }

   private static int getGridCols() {
      // mapGrid must have at least one row.
      return mapGrid != null?tileToPixel(mapGrid[0].length):0;
   }

   // animSpeed holds a bit per level already visited, so cycles between levels end.
   private static Actor findLinkedTrigger(int level, int targetLevel) {
      Actor found = null;
      // animSpeed must be cleared before the top call. Int bit shifts wrap at 32, so levels must
      // stay below 32.
      if(level >= 0 && level < allEntities.length && (animSpeed & 1 << level) == 0) {
         animSpeed |= 1 << level;

         for(int i = 0; i < allEntities[level].length; ++i) {
            if(allEntities[level][i].type == 22 && allEntities[level][i].attributes[0] == 1) {
               int next;
               // Returns this level's type 22 trigger with attributes[0] 1 whose target is targetLevel
               // or leads there. That trigger is the first hop of the path.
               if((next = allEntities[level][i].attributes[6]) == targetLevel || findLinkedTrigger(next, targetLevel) != null) {
                  return allEntities[level][i];
               }
            }
         }
      }

      return found;
   }

   private static void clearSwitches() {
      for(int i = 0; i < animFlags.length; ++i) {
         animFlags[i] = 0;
      }

   }

   private static boolean triggerSwitch(int index, int mode) {
      boolean triggered = false;
      // Only a value of 1 fires. It becomes 2, so the switch fires once until clearSwitches runs.
      // The message frame is 54 plus the switch index, 0..3.
      if(animFlags[index] == 1) {
         animFlags[index] = 2;
         switch(mode) {
         case 0:
            moveTable[20][1] = 54 + index;
            setScene(20, 0, true);
            break;
         case 1:
            showOverlayMessage(1, 54 + index, 29, 2);
         }

         triggered = true;
      }

      return triggered;
   }

   private static boolean triggerSwitchDefault(int index) {
      return triggerSwitch(index, 0);
   }

   private static void showLevelComplete(int gained) {
      if(gained > 0) {
         if(pendingCoins > 0) {
            // + binds tighter than >>, so the remainder and pendingCoins are summed before the 14
            // fraction bits are dropped: pendingCoins 49152 with remainder 0 adds 3.
            player.attributes[4] += coinFraction + pendingCoins >> 14;
            pendingCoins = 0;
         }

         // The section is looked up from the score before the gain. The sequence fires only when
         // this gain crosses that section's threshold and a next section exists.
         player.attributes[4] -= gained;
         int section;
         int threshold = getSectionStart(section = findSectionIndex(player));
         player.attributes[4] += gained;
         if(player.attributes[4] >= threshold && section + 1 <= sectionCount()) {
            playSound(35);
            resetCounters();
            player.sprite.setAnimation(86, 0);
            int delta0 = absValue(getSectionByte(section + 1, 0) - getSectionByte(section, 0));
            int delta3 = absValue(getSectionByte(section + 1, 3) - getSectionByte(section, 3));
            int delta4 = absValue(getSectionByte(section + 1, 4) - getSectionByte(section, 4));
            enqueueDefault(1, 1, 1, 0);
            if(delta0 > 0) {
               enqueueDefault(2, 1, 0, delta0);
            }

            if(delta3 > 0) {
               enqueueDefault(3, 1, 0, delta3);
            }

            if(delta4 > 0) {
               enqueueDefault(4, 1, 0, delta4);
            }

            animating = true;
            byte[] rect = sprites[11].getFrameRect(33, 2);
            int lineHeight = getFontHeight(backgroundSprites[0]);
            int gap = backgroundSprites[0].lineSpacing;
            // Centers two text lines plus one gap inside the frame rect: rect[1] -40, rect[3] 80,
            // line height 12 and gap 4 give 160 - 40 + 26 = 146.
            int y = 160 + rect[1] + (rect[3] - (lineHeight << 1) - gap >> 1);
            reserveSlot(2);
            Actor label;
            Actor firstLabel;
            Actor.setupMessage(firstLabel = getSlotActor(2), 0, y, 0, 11, 8, 1, 1);
            Actor.addMoveStep(firstLabel, 0, -120, 120, 120, 150, 150, 0);
            y += lineHeight + gap;
            measureText(backgroundSprites[0], 11, 9);
            reserveSlot(3);
            Actor.setupMessage(label = getSlotActor(3), 0, y, 0, 11, 9, 1, 1);
            Actor.addMoveStep(label, 0, -120, 120, 120, 150, 150, 0);
            y += lineHeight + (gap << 2);
            // Recomputed after the gain so the label shows the new section.
            section = findSectionIndex(player);
            measureText(backgroundSprites[1], 14, 1 + section);
            reserveSlot(4);
            Actor.setupMessage(label = getSlotActor(4), 120, y, 1, 14, 1 + section, 1, 1);
            Actor.addScaleStep(label, 0, 600, 700, 300, 100);
            showMenu(0);
         }
      }

   }

   private static void showOverlayMessage(int bank, int frame, int animation, int style) {
      player.sprite.setAnimation(animation, 0);
      // Style 1 gives variant 0; any other style gives variant 1.
      int variant = style == 1?0:1;
      byte[] rect = sprites[11].getFrameRect(33, 2);
      int y = 160 + rect[1];
      getSetHeightAt(backgroundSprites, null, bank, frame, 0, 240, rect[3] & 255, 0);
      reserveSlot(5);
      Actor message;
      Actor.initMessage(message = getSlotActor(5), 0, bank, frame, variant, 0, y, 240, rect[3] & 255, 1);
      Actor.addMoveStep(message, 0, -120, 0, 0, 150, 150, 0);
      animating = false;
      showMenu(style);
   }

   private static void showMenu(int style) {
      byte[] rect = sprites[11].getFrameRect(33, 0);
      reserveSlot(1);
      Actor banner;
      Actor.setupMessage(banner = getSlotActor(1), 120, 160 + rect[1], 1, 11, 7, 1, 33);
      Actor.addScaleStep(banner, -1, 600, 700, 300, 100);
      int widgetAnimation = 6;
      byte backgroundFrame = 34;
      byte buttonFrame = 33;
      if(style == 1) {
         widgetAnimation = 9;
         backgroundFrame = 77;
         buttonFrame = 76;
      } else if(style == 2) {
         widgetAnimation = 8;
         backgroundFrame = 79;
         buttonFrame = 78;
      }

      // The background frame is drawn once into the back buffer. drawDepth restarts at 0 so
      // updateLevelUpScreen begins with the banner.
      sprites[11].drawFrame(backBuffer, backgroundFrame, 120, 160, 0);
      spriteSets[6].setAnimation(widgetAnimation);
      spriteSets[7].setAnimation(5);
      setObjectFrame(spriteSets[28], buttonFrame);
      goToState(14);
      drawDepth = 0;
   }

   // drawDepth walks through the steps of the level-complete screen.
   private static void updateLevelUpScreen() {
      spriteSets[6].update();
      spriteSets[7].update();
      switch(drawDepth) {
      case 0:
         Actor banner = getSlotActor(1);
         if(banner.isAnimationDone()) {
            drawDepth = 1;
         }
         break;
      case 1:
         // In this step the player animation advances twice per tick, and only the second result
         // decides completion.
         boolean roundDone = updateReward();
         player.sprite.update();
         player.update();
         boolean animationDone = player.sprite.update();
         if(roundDone && animationDone) {
            drawDepth = 2;
         }
         break;
      case 2:
         Actor main = getSlotActor(5);
         boolean secondDone = true;
         boolean thirdDone = true;
         // No actor in slot 5 means the level-complete path, which used slots 2, 3 and 4 instead.
         if(main == null) {
            main = getSlotActor(2);
            Actor second = getSlotActor(3);
            Actor third = getSlotActor(4);
            secondDone = second.isAnimationDone();
            thirdDone = third.isAnimationDone();
         }

         boolean mainDone = main.isAnimationDone();
         if(mainDone && secondDone && thirdDone) {
            drawDepth = 3;
         }
         break;
      case 3:
         // Any input ends the screen. All five slots are released whichever path filled them.
         if(dataPos != 0) {
            Actor.setActorState(player, Actor.stateIdle);
            releaseSlot(1);
            releaseSlot(5);
            releaseSlot(3);
            releaseSlot(4);
            releaseSlot(2);
            renderHud();
            short nextState;
            byte nextSubState;
            if(bankIndex == 1) {
               nextState = 7;
               nextSubState = 3;
            } else {
               nextState = 7;
               nextSubState = 1;
            }

            setState(nextState, nextSubState);
         }
      }

   }

    private static void drawWorld(Graphics graphics) {
        drawBuffer(graphics);
        boolean shadowed = spriteSets[6].currentAnimation == 9;
        spriteSets[6].draw(graphics);
        spriteSets[28].draw(graphics);

        byte[] spec = sprites[11].getFrameRect(33, 1);
        // The camera is moved temporarily so the player lands at screen pixel (120 + spec[0], 160
        // + spec[1]). The shift applies to the sum because + binds tighter than <<. The camera is
        // restored before the other actors are drawn.
        int origCamX = cameraX;
        int origCamY = cameraY;
        cameraX = player.sprite.fixedX - (120 + spec[0] << 14);
        cameraY = player.sprite.fixedY - (160 + spec[1] << 14);
        player.paint(graphics, false);
        drawReward(graphics);
        cameraX = origCamX;
        cameraY = origCamY;
        Actor banner = getSlotActor(1);
        banner.paint(graphics);
        if (drawDepth >= 2) {
            Actor mainMessage = getSlotActor(5);
            // With slot 5 empty, slot 2 is drawn in its place along with slots 3 and 4, and the
            // cell after the player's section is set.
            if (mainMessage == null) {
                mainMessage = getSlotActor(2);
                Actor secondLabel = getSlotActor(3);
                Actor thirdLabel = getSlotActor(4);
                secondLabel.paint(graphics);
                thirdLabel.paint(graphics);
                int section = findSectionIndex(player);
                setCellPosition(0, section + 1);
            }
            // Draw flag 4 applies only to this actor and is reset afterwards.
            setDrawFlags(4);
            mainMessage.paint(graphics);
            setDrawFlags(0);
        }
        spriteSets[7].draw(graphics);
        // Shown on two frames out of every four.
        if (drawDepth >= 3 && (stateFrames % 4) < 2) {
            if (shadowed) {
                backgroundSprites[0].setPalette(0);
            } else {
                backgroundSprites[0].setPalette(1);
            }
            drawPage(graphics, backgroundSprites, null, 0, 8, 0, 120, 300, 1);
        }
    }


    /**
     * Loads resource 5 as records, each made of one skipped byte, a slot count, a 4-byte start
     * value and count-1 data bytes. Example: a count of 3 gives a 7-byte record whose int goes to
     * animTimes and whose 2 bytes go to animBlocks.
     */
    private static void freeNodesAndSections() {
        byte[] res = readResourceEntry(5);
        int pos = 0;
        int recordCount = 0;
        int recSize = 0;
        // first pass: count records; every record has the same size
        while (pos < res.length) {
            pos++;
            recSize = res[pos++];
            pos += 4;
            pos += (recSize - 1) * 1;
            recordCount++;
        }
        animTimes = new int[recordCount];
        // Rows are sized from the last record's count. An empty resource leaves recSize at 0, and
        // the -1 row length throws NegativeArraySizeException.
        animBlocks = new byte[recordCount][recSize - 1];
        pos = 0;
        int record = 0;
        while (pos < res.length) {
            pos++;
            int slots = res[pos++];
            for (int j = 0; j < slots; j++) {
                if (j == 0) {
                    animTimes[record] = readInt(res, pos);
                    pos += 4;
                } else {
                    animBlocks[record][j - 1] = res[pos];
                    pos++;
                }
            }
            record++;
        }
    }

    private static void unloadSections() {
        animTimes = null;
        if (animBlocks != null) {
            for (int i = 0; i < animBlocks.length; i++) {
                animBlocks[i] = null;
            }
        }
        animBlocks = null;
    }


    public static int sectionCount() {
        int n = 0;
        if (animTimes != null) {
            n = animTimes.length;
        }
        return n;
    }


    /**
     * Counts the sections whose start is at or below attribute 4, so with ascending starts the
     * result is the first later section, clamped to the last. Example: starts {0,100,200} with 150
     * give 2, and 250 also gives 2. A null actor or table gives 0, and an empty table gives -1.
     */
    public static int findSectionIndex(Actor actor) {
        int result = 0;
        if (actor != null && animTimes != null) {
            int reached = 0;
            while (reached < animTimes.length && animTimes[reached] <= actor.attributes[4]) {
                reached++;
            }
            result = reached;
            if (result >= sectionCount()) {
                result = sectionCount() - 1;
            }
        }
        return result;
    }


    /**
     * Out-of-range indexes read as 0, but animBlocks must be loaded.
     */
    private static int getSectionByte(int sectionIdx, int subIdx) {
        byte value = 0;
        if (sectionIdx >= 0 && sectionIdx < animBlocks.length && subIdx >= 0 && subIdx < animBlocks[sectionIdx].length) {
            value = animBlocks[sectionIdx][subIdx];
        }
        return value;
    }


    private static int getSectionStart(int idx) {
        int sectionStart = 0;
        if (idx >= 0 && idx < animTimes.length) {
            sectionStart = animTimes[idx];
        }
        return sectionStart;
    }


    /**
     * Keys start at -1 and sizes at 0, so an unfilled node's range matches no kind.
     */
    private static void allocNodes(int nodeCount, int memberCount) {
        animShorts = new short[nodeCount];
        animTypes = new short[memberCount];
        animBytes = new byte[nodeCount * 2];
        animKeys = new short[nodeCount];
        animMasks = new byte[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            animKeys[i] = -1;
        }
    }


    private static void freeNodes() {
        animShorts = null;
        animTypes = null;
        animBytes = null;
        animKeys = null;
        animMasks = null;
    }


    /**
     * Node idx's members start at index firstMember of animTypes. The starts must ascend, because
     * processNodesByType ends each node's members where the next node's start begins. The node is
     * reset to inactive with value -1.
     */
    private static void setNodeHead(int idx, int firstMember) {
        int activeFlag = 0;
        animShorts[idx] = (short) firstMember;
        int flagPos = idx * 2;
        animBytes[flagPos + 0] = (byte) activeFlag;
        animBytes[flagPos + 1] = (byte) -1;
    }


    private static void setNodeNext(int idx, int code) {
        animTypes[idx] = (short) code;
    }


    private static void setNodeOffset(int idx, int key) {
        animKeys[idx] = (short) key;
    }


    private static void setNodeSize(int idx, int size) {
        animMasks[idx] = (byte) size;
    }


    private static void markNodeActive(int idx) {
        int flagPos = idx * 2;
        animBytes[flagPos + 0] = (byte) 1;
        animBytes[flagPos + 1] = (byte) actionsDone;
        addResultStat(4, 1);
    }


    /**
     * Runs the members of active nodes whose stored value matches value. The value is a signed byte, so
     * a value above 127 never matches. The last node runs to the end of animTypes, and negative
     * members are skipped. Each code is run through updateScriptWait until that returns true.
     */
    private static void processNodesByType(int value) {
        int total = animShorts.length;
        for (int i = 0; i < total; i++) {
            int flagPos = i * 2;
            if (animBytes[flagPos + 0] != 1 || animBytes[flagPos + 1] != value) {
                continue;
            }
            int memberCount = ((i < total - 1) ? animShorts[i + 1] : animTypes.length) - animShorts[i];
            int start = animShorts[i];
            for (int j = 0; j < memberCount; j++) {
                short code;
                if ((code = animTypes[start++]) >= 0) {
                    boolean pop = runScript(code);
                    while (!pop) {
                        pop = updateScriptWait();
                    }
                }
            }
        }
    }


    /**
     * Lowers the values of active nodes that exceed maxValue down to maxValue, reading the value as unsigned.
     * A stored 200 reads as -56 in processNodesByType but as 200 here.
     */
    private static void clampNodeFlags(int maxValue) {
        for (int i = 0; i < animBytes.length; i += 2) {
            if (animBytes[i + 0] != 1 || (animBytes[i + 1] & 255) <= maxValue) {
            } else {
                animBytes[i + 1] = (byte) maxValue;
            }
        }
    }


    private static void updateObjectGrid(Actor[][] grid) {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                updateObjectState(grid[i][j]);
            }
        }
    }


    /**
     * Picks an indicator frame of sprites[3] for the object. It is 32 for types 5 and 6, 33 when
     * the object has a 153 action, 31 when its attribute 6 falls in an inactive node's range, and
     * -1 otherwise. Kind 11 keeps the frame and position in attributes 12 to 14, and other kinds
     * in 18 to 20.
     */
    private static void updateObjectState(Actor actor) {
        int kind = actor.attributes[6];
        int frameSlot = 18;
        int xSlot = 19;
        int ySlot = 20;
        if (actor.type == 11) {
            frameSlot = 12;
            xSlot = 13;
            ySlot = 14;
        }
        actor.attributes[frameSlot] = -1;
        if (actor.attributes[8] == 0) {
            return;
        }
        boolean special = false;
        if (special = isSpecialType(kind)) {
            actor.attributes[frameSlot] = 32;
        } else {
            int commandPos = -1;
            if (actor.attributes[6] >= 0) {
                commandPos = findActorCommand(actor, 153);
            }
            if (commandPos < 0) {
                int flagPos = 0;
                for (int node = 0; node < animKeys.length; node++) {
                    if (animBytes[flagPos + 0] == 0) {
                        if (kind >= animKeys[node] && kind < animKeys[node] + (animMasks[node] & 255)) {
                            actor.attributes[frameSlot] = 31;
                            break;
                        }
                    }
                    flagPos += 2;
                }
            } else {
                actor.attributes[frameSlot] = 33;
            }
        }
        if (actor.attributes[frameSlot] >= 0) {
            if (actor.sprite.sprite != null) {
                int[] bounds = actor.sprite.getBounds();
                // The position is the top centre of the bounds, relative to the sprite offset.
                actor.attributes[xSlot] = ((bounds[0] + bounds[2]) >> 1) - actor.sprite.getPixelX();
                actor.attributes[ySlot] = bounds[1] - actor.sprite.getPixelY();
            } else {
                // 1000 marks a position not yet computed. drawObjectIndicator fills it in from the
                // bounds when drawing.
                actor.attributes[xSlot] = 1000;
                actor.attributes[ySlot] = 1000;
            }
        }
    }


    private static boolean isSpecialType(int kind) {
        boolean special = false;
        if (kind == 5 || kind == 6) {
            special = true;
        }
        return special;
    }


    private static void drawObjectIndicator(Graphics g, Actor actor) {
        int frameSlot = 18;
        int xSlot = 19;
        int ySlot = 20;
        if (actor.type == 11) {
            frameSlot = 12;
            xSlot = 13;
            ySlot = 14;
        }
        if (actor.attributes[frameSlot] >= 0) {
            if (actor.attributes[xSlot] == 1000 || actor.attributes[ySlot] == 1000) {
                int[] bounds = actor.sprite.getBounds();
                actor.attributes[xSlot] = ((bounds[0] + bounds[2]) >> 1) - actor.sprite.getPixelX();
                actor.attributes[ySlot] = bounds[1] - actor.sprite.getPixelY();
            }
            // Converts the camera from 14-bit fixed point to pixels before subtracting it.
            int px = actor.sprite.getPixelX() + actor.attributes[xSlot] - (cameraX >> 14);
            int py = actor.sprite.getPixelY() + actor.attributes[ySlot] - (cameraY >> 14) + 0;
            sprites[3].drawFrame(g, actor.attributes[frameSlot], px, py, 0);
        }
    }


    /**
     * Counting pass that walks one block without writing. It adds to c: c[0] counts 101 entries,
     * c[1] 102 records, c[2] offsets rows (102 only when fromLevel), c[3] 103 blocks, c[5] animHeads
     * bytes, c[6] the queue size and c[7] nodes when inGroup. Returns the position of the first byte
     * below 101.
     */
    private static int skipScriptBlock(byte[] script, int startPos, int[] c, boolean fromLevel, boolean inGroup) {
        boolean run = true;
        int pos = startPos;
        while (run && pos < script.length) {
            int opcode;
            if ((opcode = script[pos++] & 255) < 101) {
                run = false;
                pos--;
                continue;
            }
            if (opcode == 102 || opcode == 101) {
                // Only 101 and 102 carry a two-byte value before the count byte q. A 102 has no
                // payload to skip.
                pos += 2;
            }
            int q = script[pos++] & 255;
            switch (opcode) {
                case 101:

                    c[0]++;
                    c[2]++;
                    if (script[pos + 0] == 1) {
                        // The queue size is the highest slot seen plus one; for example, slot 4
                        // needs 5 entries.
                        if (script[pos + 1] + 1 > c[6]) {
                            c[6] = script[pos + 1] + 1;
                        }
                    }

                    if (inGroup) {
                        c[7]++;
                    }

                    pos += q;
                    break;
                case 102:
                    c[1]++;
                    if (fromLevel) {
                        c[2]++;
                    }

                    break;
                case 103:

                    c[3]++;
                    pos += q;
                    break;
                default:
                    // Each action needs two header bytes plus q two-byte pairs; for example, q = 3
                    // reserves 8 bytes.
                    c[5] += (q << 1) + 2;
                    pos += (q << 1);
                    break;
            }
        }
        return pos;
    }


    /**
     * Sizes the script buffers from the counts, then zeroes c[0] to c[8] so compileScript can
     * reuse them as write cursors. c needs at least nine elements. animLens reserves seven bytes
     * for each 103 block.
     */
    private static void allocScriptBuffers(int[] c) {
        animLens = new byte[c[3] * 7];
        animOffsets = new int[c[1]];
        animHeads = new byte[c[5]];
        animDurations = new int[c[0]];
        animTails = new byte[c[0]];
        actionStack = new long[10];
        actionTop = -1;
        initActionQueue(c[6]);
        for (int i = 0; i < 9; i++) {
            c[i] = 0;
        }
    }


    private static void freeScriptBuffers() {
        animLens = null;
        animOffsets = null;
        animHeads = null;
        animDurations = null;
        animTails = null;
        actionStack = null;
        activeSprite = null;
    }


    /**
     * Second pass over the block that skipScriptBlock counted, writing into buffers sized from
     * those counts. c holds the write cursors: c[0] for 101 entries, c[1] for 102 records, c[2]
     * for offsets rows, c[3] for animLens, c[5] for animHeads, and c[7] and c[8] for node indexes.
     * Any change to how an opcode is laid out must be made in both passes.
     */
    private static int compileScript(byte[] script, int startPos, int[] c, boolean fromLevel, int[][] offsets, byte[] setersUsed, boolean inGroup) {
        int pos = startPos;
        if (script != null) {
            boolean queued = false;
            boolean firstJump = true;
            boolean run = true;
            int recordCount = 0;
            while (run && pos < script.length) {
                int opcode;
                // A byte below 101 ends the block and is left unread for the caller.
                if ((opcode = script[pos++] & 255) < 101) {
                    run = false;
                    pos--;
                    continue;
                }

                short key = 0;
                if (opcode == 102 || opcode == 101) {
                    key = readShort(script, pos);
                    pos += 2;
                }
                int q = script[pos++] & 255;
                switch (opcode) {
                    case 101:

                        // Without fromLevel, 101 values go into offsets negated, and 102 records get no
                        // offsets row.
                        int storedKey = key;
                        if (!fromLevel) {
                            storedKey = 0 - storedKey;
                        }

                        offsets[c[2]][0] = storedKey;
                        offsets[c[2]++][1] = c[0];
                        // A payload that starts with 1 registers this entry in actionQueue at the
                        // slot given by its second byte, with its third byte as the flag.
                        if (script[pos + 0] == 1) {

                            actionQueue[script[pos + 1]] = (short) c[0];
                            actionFlags[script[pos + 1]] = script[pos + 2];
                        }

                        // When nodes are being built, each 101 entry becomes the next member of
                        // node c[7].
                        if (inGroup) {
                            setNodeNext(c[7], c[0]);
                            c[7]++;
                        }

                        // An entry records where its actions start in animHeads. animTails counts
                        // the actions as they follow.
                        animDurations[c[0]] = c[5];
                        animTails[c[0]++] = (byte) 0;
                        queued = true;
                        pos += q;
                        break;
                    case 102:

                        if (fromLevel) {
                            offsets[c[2]][0] = key;
                            offsets[c[2]++][1] = c[1];
                        }

                        if (inGroup) {
                            // The node's key is the index of its first 102 record and its size is
                            // the number of 102 records. updateObjectState tests an object's
                            // attribute 6 against that span.
                            if (firstJump) {
                                setNodeOffset(c[8], c[1]);
                                firstJump = false;
                            }

                            recordCount++;
                        }

                        animOffsets[c[1]++] = c[3];
                        queued = false;
                        break;
                    case 103:

                        // A 103 block holds its q raw bytes, then the animHeads position of the
                        // actions that follow, then a count byte that starts at zero.
                        for (int j = 0; j < q; j++) {
                            animLens[c[3]++] = script[pos++];
                        }

                        c[3] = writeInt(animLens, c[3], c[5]);
                        animLens[c[3]++] = (byte) 0;
                        break;
                    default:
                        // Opcodes 104 to 109 end the block here, after their opcode and count byte
                        // have been consumed.
                        if (opcode >= 110) {
                            // count the action on the owning queue entry or literal block
                            if (queued) {
                                animTails[c[0] - 1]++;
                            } else {
                                // Actions that follow a 102 are counted on the most recent 103
                                // block, so one must already have been written.
                                animLens[c[3] - 1]++;
                            }

                            // Each action is stored as its opcode, its pair count q, and then 2q
                            // payload bytes. selectFacingActor reads a 161 payload two bytes past
                            // the offset that findActorCommand returns.
                            animHeads[c[5]++] = (byte) opcode;
                            animHeads[c[5]++] = (byte) q;


                            switch (opcode) {
                                case 153:
                                    // Opcode 153 lists five shorts spaced four bytes apart, and
                                    // negative ones are skipped. setersUsed is a byte array, so a
                                    // count past 127 wraps.
                                    for (int i = 0; i < 5; i++) {
                                        short index = 0;
                                        index = readShort(script, pos + (i * 2 << 1));
                                        if (index >= 0) {
                                            setersUsed[index]++;
                                        }

                                    }

                                    break;
                                case 161:
                                    setersUsed[readShort(script, pos)]++;
                                    break;
                            }

                            for (int i = 0; i < (q << 1); i++) {
                                animHeads[c[5]++] = script[pos++];
                            }

                            break;
                        }
                        run = false;
                        break;
                }
            }
            // recordCount is stored as a byte, so more than 255 records wrap.
            if (inGroup) {
                setNodeSize(c[8], recordCount);
            }
        }
        return pos;
    }


    private static void pushAction() {
        if (actionTop < 9) {
            actionTop++;
            // packed as code in the high word, then the two 16-bit parameters
            actionStack[actionTop] = (long) codePos << 32 | (long) (loadPhase & 0xffff) << 16 | loadStep & 0xffff;
            return;
        }
        System.out.println("WARNING: Action stack size GameObjInteractionsDefs.k_ACTIONSSTACK_LEN is too small");
    }


    /**
     * Restores the last pushed state, with the parameters coming back as unsigned 16-bit values.
     * Popping an empty stack leaves codePos and both parameters unchanged.
     */
    private static void popAction() {
        if (actionTop >= 0) {
            codePos = (int) (actionStack[actionTop] >> 32 & ~0L);
            loadPhase = (int) (actionStack[actionTop] >> 16 & 0xffffL);
            loadStep = (int) (actionStack[actionTop] & 0xffffL);
            actionTop--;
        }
    }


    /**
     * Kinds 11, 1 and 2 need attribute 8 equal to 1 and must not be the dragged or extra unit.
     * Kind 14 needs attribute 1 equal to 0 and a nonzero hintTimer.
     */
    private static boolean isSelectable(Actor actor) {
        boolean selectable = false;
        if ((actor.type == 11 || actor.type == 1 || actor.type == 2) && actor.attributes[8] == 1) {
            if (actor == dragEntity || actor == extraUnit) {
            } else {
                selectable = true;
            }
        }
        if (actor.type == 14) {
            if (actor.attributes[1] == 0 && hintTimer != 0) {
                selectable = true;
            }
        }
        return selectable;
    }


    /**
     * Selects the selectable actor in front of the player whose sort key is closest to the
     * player's; ties keep the earlier one. Positions are in 16-pixel tiles.
     */
    private static void selectFacingActor() {
        Actor previous = activeSprite;
        activeSprite = null;
        // Returning here leaves hasTarget and the target coordinates as they were.
        if (isDragging()) {
            return;
        }
        Actor[] selectable = drawList;
        int playerTileX = player.sprite.getPixelX() / 16;
        int playerTileY = player.sprite.getPixelY() / 16;
        int bestIdx = -1;
        int bestDistance = 82160;
        for (int i = 0; i < autoPlayStep; i++) {
            int left = selectable[i].sprite.getPixelX() / 16;
            int top = selectable[i].sprite.getPixelY() / 16;
            int right;
            int bottom;
            // Kinds below 10 use their offset tile when taller than wide, and their bounds
            // otherwise. Kind 14 uses attributes 7 to 10 with the far edges rounded up. Other
            // kinds span attributes 2 and 3 tiles, where 0 counts as 1; for example, a width of 3
            // from tile 5 spans tiles 5 to 7.
            if (selectable[i].type < 10) {
                int[] bounds = selectable[i].sprite.getBounds();
                int w = bounds[2] - bounds[0];
                int h = bounds[3] - bounds[1];
                if (h > w) {
                    right = left;
                    bottom = top;
                } else {
                    left = bounds[0] / 16;
                    top = bounds[1] / 16;
                    right = bounds[2] / 16;
                    bottom = bounds[3] / 16;
                }
            } else if (selectable[i].type == 14) {
                left = selectable[i].attributes[7] / 16;
                top = selectable[i].attributes[8] / 16;
                int farX = selectable[i].attributes[7] + selectable[i].attributes[9];
                int farY = selectable[i].attributes[8] + selectable[i].attributes[10];
                right = farX / 16;
                bottom = farY / 16;
                if (farX % 16 != 0) {
                    right++;
                }
                if (farY % 16 != 0) {
                    bottom++;
                }
            } else {
                right = left + selectable[i].attributes[2] - 1;
                bottom = top + selectable[i].attributes[3] - 1;
                if (selectable[i].attributes[2] == 0) {
                    right++;
                }
                if (selectable[i].attributes[3] == 0) {
                    bottom++;
                }
            }
            boolean inFront = false;
            if (isSelectable(selectable[i])) {
                // test the tiles in front of the player for the direction held
                if ((Actor.keyState & 0x404) != 0 && top <= playerTileY) {
                    inFront = rectContains(playerTileX - 1, playerTileY - 2, playerTileX + 1, playerTileY + 0, left, top, right, bottom);
                } else if ((Actor.keyState & 0x2040) != 0 && right >= playerTileX) {
                    inFront = rectContains(playerTileX + 0, playerTileY - 1, playerTileX + 2, playerTileY + 1, left, top, right, bottom);
                } else if ((Actor.keyState & 0x900) != 0 && bottom >= playerTileY) {
                    inFront = rectContains(playerTileX - 1, playerTileY + 0, playerTileX + 1, playerTileY + 2, left, top, right, bottom);
                } else if ((Actor.keyState & 0x1010) != 0 && left <= playerTileX) {
                    inFront = rectContains(playerTileX - 2, playerTileY - 1, playerTileX + 0, playerTileY + 1, left, top, right, bottom);
                }
                if (inFront) {
                    int candidateKey = selectable[i].sortKey;
                    // A kind 14 actor with attribute 5 set compares its packed position (y << 8) +
                    // x instead of its sort key (its anchor's key plus 1).
                    if (selectable[i].type == 14) {
                        if (selectable[i].attributes[5] >= 0) {
                            candidateKey = (selectable[i].sprite.getPixelY() << 8) + selectable[i].sprite.getPixelX();
                        }
                    }

                    int distance;
                    if ((distance = absValue(player.sortKey - candidateKey)) < bestDistance) {
                        bestDistance = distance;
                        bestIdx = i;
                    }
                }
            }
        }
        if (bestIdx >= 0) {
            activeSprite = selectable[bestIdx];
            int[] objBounds = buildObjectFrame(activeSprite.sprite);
            int cenX = ((objBounds[0] + objBounds[2]) >> 1);
            int topY = objBounds[1];
            byte arrow = 0;
            switch (activeSprite.type) {
                case 1:
                case 3:
                    arrow = 0;
                    break;
                default:
                    arrow = 1;
                    break;
            }
            byte dir = arrow;
            int px = cenX;
            int py = topY;
            spriteSets[1].setPixelPosition(px - (cameraX >> 14) + 0, py - (cameraY >> 14) + 0);
            // The direction is set only when it changes; otherwise the widget's target is cleared.
            if (spriteSets[1].currentAnimation != dir) {
                spriteSets[1].setAnimation(dir);
            } else {
                spriteSets[1].update();
            }
        }
        // Target data is refreshed only when the selection changes. A 161 action supplies targetX
        // and targetY, with a Y of -1 falling back to attribute 9. A 153 action only sets
        // hasTarget.
        if (previous != activeSprite) {
            targetX = -1;
            hasTarget = false;
            if (activeSprite != null) {
                int offset;
                if ((offset = findActorCommand(activeSprite, 161)) != -1) {
                    hasTarget = true;
                    int argPos = offset + 2;
                    targetX = readShort(animHeads, argPos + 0);
                    targetY = readShort(animHeads, argPos + 2);
                    if (targetY == -1) {
                        targetY = activeSprite.attributes[9];
                    }
                } else if ((offset = findActorCommand(activeSprite, 153)) != -1) {
                    hasTarget = true;
                }
            }
        }
    }


    private static void startObjectUse() {
        if (activeSprite != null && (activeSprite.type == 1 || activeSprite.type == 3)) {
            markLayerDone(activeSprite.attributes[15]);
        }
    }


    private static void stopObjectUse() {
        if (activeSprite != null && (activeSprite.type == 1 || activeSprite.type == 3)) {
            clearRowDirty(activeSprite.attributes[15]);
        }
    }


    /**
     * Turns the selected object to face the player, keeping its old direction in cursorTarget and
     * the new one in loadSlot. On the same row it turns to 2 or 3 depending on the side; otherwise
     * to 0 when its row is greater than the player's, or 1.
     */
    private static void turnSelectedToPlayer() {
        cursorTarget = -1;
        if (activeSprite != null && (activeSprite.type == 1 || activeSprite.type == 3) && activeSprite.attributes[1] != 3) {
            cursorTarget = activeSprite.sprite.currentAnimation;
            int x1 = pixelToTile(activeSprite.sprite.getPixelX());
            int y1 = pixelToTile(activeSprite.sprite.getPixelY());
            int x2 = pixelToTile(player.sprite.getPixelX());
            int y2 = pixelToTile(player.sprite.getPixelY());
            byte dir = y1 == y2 ? (x1 > x2 ? (byte) 2 : (byte) 3) : (y1 > y2 ? (byte) 0 : (byte) 1);
            activeSprite.sprite.setAnimation(dir);
            loadSlot = dir;
        }
    }


    /**
     * Restores the old direction only while the object still has the direction
     * turnSelectedToPlayer set, so a later turn is kept.
     */
    private static void restoreSelectedDirection() {
        if (activeSprite != null && (activeSprite.type == 1 || activeSprite.type == 3)) {
            if (cursorTarget > -1 && activeSprite.sprite.currentAnimation == loadSlot) {
                activeSprite.sprite.setAnimation(cursorTarget);
            }
        }
        cursorTarget = -1;
        loadSlot = -1;
    }

    private static void setObjectValue(int map, int index, int value) {
        // A negative map means the current map.
        if (map < 0) {
            map = currentLevel;
        }
        int[] attrs;
        int slot;
        switch (allEntities[map][index].type) {
            case 20:
                attrs = allEntities[map][index].attributes;
                slot = 5;
                break;
            case 21:
                attrs = allEntities[map][index].attributes;
                slot = 3;
                break;
            case 22:
                attrs = allEntities[map][index].attributes;
                slot = 5;
                break;
            case 24:
                attrs = allEntities[map][index].attributes;
                slot = 1;
                break;
            default:
                return;
        }
        attrs[slot] = value;
    }

    private static void setObjectState(int map, int index, int value) {
        if (map < 0) {
            map = currentLevel;
        }
        // Slot 0 is written for every type, even those with no follow-up below.
        allEntities[map][index].attributes[0] = value;
        switch (allEntities[map][index].type) {
            case 21:
                Actor.resetSwitch(allEntities[map][index].attributes);
                return;
            case 23:
                {
                    // Value 1 sets the other switch to 0; any other value sets it to 1.
                    int other = value == 1 ? 0 : 1;
                    Actor.setSwitch(allEntities[map][index].attributes, other, map);
                    break;
                }
            default:
                break;
        }
    }

    private static void setActorAttr(int map, int index, int attr, int value, int source) {
        Actor actor;
        // Source 0 addresses actors by map and index; any other source uses extraUnit and does
        // nothing when it is null.
        if (source == 0) {
            if (map < 0) {
                map = currentLevel;
            }
            actor = roomActors[map][index];
        } else {
            actor = extraUnit;
        }
        if (actor != null) {
            actor.attributes[attr] = value;
            if ((actor.type == 1 || actor.type == 11) && attr == 8) {
                updateObjectState(actor);
            }
            if (attr == 8 && actor.attributes[11] != 0) {
                if (value == 1) {
                    actor.attributes[11] = 1;
                    // Slot 17 holds a sound handle, -1 meaning none. A sound is started only when
                    // none is held and stopped only when one is.
                    if (actor.attributes[17] >= 0) {
                        return;
                    }
                    actor.attributes[17] = allocTimer();
                } else {
                    actor.attributes[11] = 1;
                    if (actor.attributes[17] < 0) {
                        return;
                    }
                    freeTimer(actor.attributes[17]);
                    actor.attributes[17] = -1;
                }
            }
        }
    }

    private static void addActorAttr(int map, int index, int attr, int amount, int source) {
        Actor actor;
        if (source == 0) {
            if (map < 0) {
                map = currentLevel;
            }
            actor = roomActors[map][index];
        } else {
            if (extraUnit == null) {
                return;
            }
            actor = extraUnit;
        }
        actor.attributes[attr] += amount;
    }

    /**
     * Changing slot 1 also runs updateSprite.
     */
    private static void setPlayerAttr(int attr, int value) {
        player.attributes[attr] = value;
        if (attr == 1) {
            updateSprite(player);
        }
    }

    private static void setFoundActorMode(int kind, int map, int index, int actorMode) {
        Actor actor;
        if ((actor = resolveActor(kind, map, index)) != null) {
            followActorDelayed(actor, actorMode);
        }
    }

    private static void moveActorTo(int kind, int map, int index, int cellX, int cellY, boolean keepGrid) {
        Actor actor;
        if ((actor = resolveActor(kind, map, index)) != null) {
            // movable obstacles in the current map leave the grid while they are placed
            if ((actor.type == 11 || actor.type == 10) && !keepGrid && currentLevel == map) {
                releaseTiles(actor);
            }
            // Cell to pixel centre: cell 3 gives 56.
            actor.sprite.setPixelPosition(cellX * 16 + 8, cellY * 16 + 8);
            // Re-adding after the move keeps grid occupancy matched to the new position.
            if ((actor.type == 11 || actor.type == 10) && !keepGrid && currentLevel == map) {
                occupyTiles(actor, true);
            }
        }
    }

    private static void walkActorTo(int kind, int map, int index, int cellX, int cellY, int extra, boolean flag) {
        Actor actor;
        // Type 21 actors never walk. A map of -1 is resolved only after the lookup.
        if ((actor = resolveActor(kind, map, index)) != null && actor.type != 21) {
            if (map == -1) {
                map = currentLevel;
            }
            pushTarget(actor, map, cellX, cellY, flag);
        }
    }

    public static boolean testActorAttr(int kind, int map, int index, int attr, int comparison, int operand, int expected, int jumpLine) {
        boolean jumped = false;
        boolean matched = false;
        Actor actor;
        int value = (actor = resolveActor(kind, map, index)).attributes[attr];
        // For kind 1, attr 4 is read through findSectionIndex plus 1 instead of the stored slot.
        if (kind == 1 && attr == 4) {
            value = findSectionIndex(actor) + 1;
        }
        // An unknown comparison leaves matched false, so with expected 1 it jumps.
        switch (comparison) {
            case 0:
                matched = value == operand;
                break;
            case 1:
                matched = value != operand;
                break;
            case 2:
                matched = value < operand;
                break;
            case 3:
                matched = value > operand;
                break;
            default:
                break;
        }
        // expected 0 jumps on a match, 1 on a mismatch. A negative jumpLine never jumps. All three
        // script cursor fields move together.
        if (jumpLine >= 0 && (expected == 0 && matched || expected == 1 && !matched)) {
            loadStep = jumpLine;
            codePos = animDurations[jumpLine];
            loadPhase = animTails[jumpLine];
            jumped = true;
        }
        return jumped;
    }

    private static void setSwitchObject(int map, int index, int action, int value) {
        Actor actor = resolveActor(5, map, index);
        switch (action) {
            case 0:
                Actor.toggleSwitch(actor.attributes, 6, false, true, map);
                break;
            case 1:
                Actor.toggleSwitch(actor.attributes, 7, false, false, map);
                break;
            default:
                break;
        }
        actor.attributes[0] = 0;
        Actor.setSwitch(actor.attributes, value, map);
    }

    private static void setItemAttr(int map, int index, int attr, int value) {
        Actor actor;
        if ((actor = resolveActor(3, map, index)) != null) {
            actor.attributes[attr] = value;
            if ((actor.type == 1 || actor.type == 11) && attr == 8) {
                updateObjectState(actor);
            }
            if (actor.type == 11 && attr == 8 && actor.attributes[11] != 0) {
                if (value == 1) {
                    actor.attributes[9] = 1;
                    if (actor.attributes[11] >= 0) {
                        return;
                    }
                    actor.attributes[11] = allocTimer();
                } else {
                    actor.attributes[9] = 1;
                    if (actor.attributes[11] < 0) {
                        return;
                    }
                    freeTimer(actor.attributes[11]);
                    actor.attributes[11] = -1;
                }
            }
        }
    }

    private static void addPlayerAttr(int attr, int amount) {
        player.attributes[attr] += amount;
    }

    private static void playSoundCommand(int sound, int onOff, boolean silent) {
        if (sound >= 0) {
            if (!silent) {
                playSound(sound);
                return;
            }
        } else {
            // Any value other than 1 turns sound off, but only 0 also stops sounds already
            // playing.
            levelMusicOn = onOff == 1;
            if (onOff == 0) {
                stopAllChannels();
            }
        }
    }

    private static boolean isActorAnimationDone(int kind, int map, int index) {
        Actor actor;
        // A missing actor counts as finished, so a wait on it proceeds.
        return (actor = resolveActor(kind, map, index)) == null || actor.sprite.isAnimationFinished();
    }

    /**
     * Writes the facing at offset + 6 and the target coordinate at offset + 8 in animHeads.
     * Directions 1 to 4 move +X, -X, -Y and +Y; 0 reverses the current facing; others keep it.
     */
    private static void setWalkTarget(int direction, int distance, int extra, int offset) {
        int facing = Actor.keyState;
        switch (direction) {
            case 0:
                // reverse the current facing
                facing = (facing & 0xd04) != 0 ? (facing ^ 0xd04) & 0xd04 : (facing ^ 0x3050) & 0x3050;
                break;
            case 1:
                facing = 8256;
                break;
            case 2:
                facing = 4112;
                break;
            case 3:
                facing = 1028;
                break;
            case 4:
                facing = 2304;
                break;
            default:
                break;
        }
        writeShort(animHeads, offset + 6, (short) facing);
        int target = 0;
        // Distance is in 16 pixel cells: facing -Y from y 200 with distance 3 gives 152.
        if ((facing & 0x404) != 0) {
            target = player.sprite.getPixelY() - distance * 16;
        } else if ((facing & 0x900) != 0) {
            target = player.sprite.getPixelY() + distance * 16;
        } else if ((facing & 0x2040) != 0) {
            target = player.sprite.getPixelX() + distance * 16;
        } else if ((facing & 0x1010) != 0) {
            target = player.sprite.getPixelX() - distance * 16;
        }
        writeShort(animHeads, offset + 8, (short) target);
    }

    /**
     * The target counts as reached only once strictly passed.
     */
    private static boolean walkStepDone(int direction, int target, int walkMode) {
        boolean reached = false;
        if ((direction & 0x404) != 0) {
            reached = player.sprite.getPixelY() < target;
        } else if ((direction & 0x900) != 0) {
            reached = player.sprite.getPixelY() > target;
        } else if ((direction & 0x2040) != 0) {
            reached = player.sprite.getPixelX() > target;
        } else if ((direction & 0x1010) != 0) {
            reached = player.sprite.getPixelX() < target;
        }
        // The faked keys are restored after the move so the real input of this frame is untouched.
        int savedPressed = dataPos;
        int savedHeld = inputMask;
        // simulate the key input for one movement step
        if (!reached) {
            // Keys 0x4020 are used only when walkMode is 1 and the player already faces the walk
            // direction.
            inputMask = walkMode == 1 && direction == Actor.keyState ? 16416 : direction;
        } else {
            inputMask = 0;
        }
        dataPos = 0;
        boolean moved = Actor.tryMove(player) && !Actor.blocked;
        inputMask = savedHeld;
        dataPos = savedPressed;
        // Returns false only when the target is not yet passed and the move failed, or when
        // moveResult is 3.
        if (!reached && !moved || Actor.moveResult == 3) {
            return false;
        }
        return true;
    }

    private static void startTalk(int speaker, int distance, int textId, int follow, int wait) {
        delayCounter = 0;
        cameraMinY = 1;
        currentMission = speaker;
        // Default range is 100 pixels in 14 bit fixed point.
        cameraLimit = 1638400;
        attackTimer = textId;
        gridDirty = follow == 1;
        Actor target = activeSprite;
        // An explicit distance wins; otherwise the target's slot 9 is used, and with neither the
        // default stays.
        if (distance > -1) {
            cameraLimit = distance << 14;
        } else if (target != null) {
            cameraLimit = target.attributes[9] << 14;
        }
        // Text id -1 falls back to the target's entry in animTable.
        if (textId == -1 && target != null) {
            attackTimer = animTable[target.attributes[4]][1];
        }
        savedCameraLimit = cameraLimit;
        showGrid = wait == 1;
    }

    private static void applyTimedEffect(int map, int index, int amount, int startSeconds, int endSeconds) {
        Actor object = null;
        int effect = 0;
        if (index < allEntities[map].length && allEntities[map][index].type == 21) {
            object = allEntities[map][index];
        }
        if (object != null) {
            int start = startSeconds * 1000;
            int end = endSeconds * 1000;
            int timerSlot = object.attributes[7];
            int elapsed = object.attributes[8] - getTimerElapsed(timerSlot);
            if (timerSlot >= 0) {
                // scale the effect linearly between start and end
                if (elapsed >= end) {
                    effect = amount;
                } else if (elapsed > start) {
                    // Amount 100, start 2 s, end 6 s and elapsed 4000 ms give 50. Up to start
                    // nothing is added.
                    effect = (elapsed - start) * amount / (end - start);
                }
            }
        }
        if (effect > 0) {
            startReward(effect, 0);
        }
    }

    /**
     * Sound state cycles 1 idle, 2 pending, 3 playing. 2 becomes 3 only while gameState is 7 and
     * stateArg is 0. 3 returns to 1 after the duration slot's seconds of play.
     */
    public static void updateActorSound(int type, int[] attrs) {
        if (attrs[8] == 1) {
            int stateSlot;
            int durationSlot;
            int soundSlot;
            if (type == 1) {
                stateSlot = 11;
                durationSlot = 12;
                soundSlot = 17;
            } else {
                if (type != 11) {
                    return;
                }
                stateSlot = 9;
                durationSlot = 10;
                soundSlot = 11;
            }
            if (attrs[stateSlot] == 3) {
                if (!checkTimerElapsed(attrs[soundSlot], attrs[durationSlot] * 1000)) {
                    return;
                }
                attrs[stateSlot] = 1;
                freeTimer(attrs[soundSlot]);
                attrs[soundSlot] = -1;
                // Only special items of type 1 get slot 18 set when playback ends.
                if (type != 1 || !containsAction(attrs[6])) {
                    return;
                }
                attrs[18] = 32;
            } else {
                if (attrs[stateSlot] != 2 || gameState != 7 || stateArg != 0) {
                    return;
                }
                attrs[stateSlot] = 3;
                if (attrs[soundSlot] >= 0) {
                    resumeTimer(attrs[soundSlot]);
                    return;
                }
                attrs[soundSlot] = allocTimer();
            }
        }
    }

    /**
     * Only idle actors become pending; other states are left alone.
     */
    private static void markActorSoundPending(Actor actor) {
        if (actor != null) {
            int stateSlot;
            if (actor.type == 1) {
                stateSlot = 11;
            } else {
                if (actor.type != 11) {
                    return;
                }
                stateSlot = 9;
            }
            if (actor.attributes[stateSlot] == 1) {
                actor.attributes[stateSlot] = 2;
                if (actor.type == 1 && containsAction(actor.attributes[6])) {
                    actor.attributes[18] = -1;
                }
            }
        }
    }

    /**
     * Interaction is blocked only while a locked target is playing, that is in sound state 3.
     */
    private static boolean canInteract() {
        if (activeSprite != null && hasTarget && (activeSprite.type == 1 && activeSprite.attributes[11] == 3 || activeSprite.type == 11 && activeSprite.attributes[9] == 3)) {
            return false;
        }
        return true;
    }

    private static void setCursorLock(int[] rect) {
        boolean locked;
        if (rect != null) {
            // Speeds are saved only on the first lock, so a repeated lock cannot overwrite the
            // originals with the locked values.
            if (!hasSavedMode) {
                dataVersion = cursorSpeeds;
            }
            cursorSpeeds = setByte(cursorSpeeds, rect[3], 1);
            cursorSpeeds = setByte(cursorSpeeds, rect[4], 2);
            cursorSpeeds = setByte(cursorSpeeds, rect[2], 0);
            // Snap speed 0 makes approach return 0, so a locked cursor does not snap.
            cursorSpeeds = setByte(cursorSpeeds, 0, 3);
            locked = true;
        } else {
            if (hasSavedMode) {
                cursorSpeeds = dataVersion;
            }
            locked = false;
        }
        hasSavedMode = locked;
    }

    private static void setupCursor(int left, int top, int right, int bottom, int acceleration, int deceleration, int maxSpeed, int snapSpeed, int animation) {
        rangeBuffer[0] = left << 14;
        rangeBuffer[1] = top << 14;
        rangeBuffer[2] = right << 14;
        rangeBuffer[3] = bottom << 14;
        // Starts the cursor at the centre of the bounds; left 0 and right 240 give x = 120 << 14.
        cameraPosX = rangeBuffer[0] + (rangeBuffer[2] - rangeBuffer[0] >> 1);
        cameraPosY = rangeBuffer[1] + (rangeBuffer[3] - rangeBuffer[1] >> 1);
        cursorSpeeds = setByte(cursorSpeeds, acceleration, 1);
        cursorSpeeds = setByte(cursorSpeeds, deceleration, 2);
        cursorSpeeds = setByte(cursorSpeeds, maxSpeed, 0);
        cursorSpeeds = setByte(cursorSpeeds, snapSpeed, 3);
        buttonState = animation;
    }

    private static int expandDirections(int keys) {
        int directions;
        // Bits 0x1 and 0x20 and everything from 0x4000 up are dropped. The keys 0x80, 0x200, 0x2
        // and 0x8 each add the two axis masks of a diagonal; 0x80 adds 0x1010 | 0x900.
        if (((directions = keys & 0x3fde) & 0x80) != 0) {
            directions |= 0x1910;
        }
        if ((directions & 0x200) != 0) {
            directions |= 0x2940;
        }
        if ((directions & 2) != 0) {
            directions |= 0x1414;
        }
        if ((directions & 8) != 0) {
            directions |= 0x2444;
        }
        return directions;
    }

    private static int[] getCursorRect() {
        int frame = getCellIndexAt(spriteSets[14], 1 + buttonState);
        // Frame bounds are shifted by the cursor's whole pixel position.
        int[] rect = getFrameBounds(sprites[19], frame);
        rect[0] += cameraPosX >> 14;
        rect[2] += cameraPosX >> 14;
        rect[1] += cameraPosY >> 14;
        rect[3] += cameraPosY >> 14;
        return rect;
    }

    /**
     * Rect is left, top, right, bottom. With centered, the actor position is taken as the box
     * centre.
     */
    private static boolean actorInRect(Actor actor, int[] rect, int width, int height, boolean centered) {
        if (actor != null) {
            int x = actor.sprite.getPixelX();
            int y = actor.sprite.getPixelY();
            if (centered) {
                x -= width >> 1;
                y -= height >> 1;
            }
            return rectsOverlap(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1], x, y, width, height);
        }
        return false;
    }

    private static void updateHoveredActor(Actor[] list, int count) {
        int[] rect = getCursorRect();
        Actor previous = currentWidget;
        currentWidget = null;
        // Walking down from the last entry lets each later match overwrite, so the lowest
        // overlapping index wins.
        for (int i = count - 1; i >= 0; i--) {
            if (list[i] != null) {
                int type = resolveTarget(list[i]).type;
                // Property 35 gives a square hit box centred on the actor.
                int size = getTargetValue(list[i], 35);
                if (type != 0 && actorInRect(list[i], rect, size, size, true)) {
                    currentWidget = list[i];
                }
            }
        }
        // cameraSpan is taken only on the frame hovering starts.
        if (previous == null && currentWidget != null && gridDirty) {
            cameraSpan = getTargetValue(currentWidget, 34);
        }
        // Sound 23 plays once per actor the cursor settles on. focusIndex blocks repeats until
        // it is reset below.
        if (previous == currentWidget && currentWidget != null && isCursorOnHovered() && focusIndex != currentWidget.id) {
            focusIndex = currentWidget.id;
            playSound(23);
            return;
        }
        if (currentWidget == null || !isCursorOnHovered()) {
            focusIndex = -1;
        }
    }

    private static boolean isCursorOnHovered() {
        // While locked, any hovered actor counts as under the cursor, whatever the positions.
        if (currentWidget != null && (currentWidget.sprite.getPixelX() == cameraPosX >> 14 && currentWidget.sprite.getPixelY() == cameraPosY >> 14 || hasSavedMode)) {
            return true;
        }
        return false;
    }

    private static int decelerate(int speed) {
        int deceleration = extractByte(cursorSpeeds, 2);
        // Moves speed toward zero and stops at zero, never across it. 5 with deceleration 3 gives
        // 2, then 0.
        if (speed > 0 ? (speed -= deceleration) < 0 : speed < 0 && (speed += deceleration) > 0) {
            speed = 0;
        }
        return speed;
    }

    private static int accelerate(int speed, int directions, int positiveMask, int negativeMask) {
        int acceleration = extractByte(cursorSpeeds, 1);
        int maxSpeed = extractByte(cursorSpeeds, 0);
        int next;
        // When both opposite masks are held, the positive one wins.
        if ((directions & (positiveMask | negativeMask)) != 0) {
            if ((directions & positiveMask) != 0) {
                if ((next = speed + acceleration) <= maxSpeed) {
                    return next;
                }
                return maxSpeed;
            }
            if ((next = speed - acceleration) >= -maxSpeed) {
                return next;
            }
            return -maxSpeed;
        }
        return decelerate(speed);
    }

    /**
     * Returns a per-frame step, not a position, and clips it to land exactly on target. From 100
     * to 103 with snap speed 5 it gives 3.
     */
    private static int approach(int current, int target) {
        int step = extractByte(cursorSpeeds, 3);
        if (current > target) {
            step = -step;
            if (current + step >= target) {
                return step;
            }
            return target - current;
        } else if (current < target) {
            if (current + step <= target) {
                return step;
            }
            return target - current;
        }
        return 0;
    }

    private static void updateCursorAnimation(int base, int variant) {
        int animation;
        if (base >= 0) {
            // base 2 with variant 1 gives animation 17.
            animation = 10 + base + variant * 5;
        } else if (hasSavedMode) {
            animation = 0;
        } else {
            animation = 1 + variant;
        }
        // Set only on change, so the running animation is not restarted every frame.
        if (animation != spriteSets[14].currentAnimation) {
            spriteSets[14].setAnimation(animation);
        }
    }

    public static void freezeCursor() {
        hintCount = 3;
    }

    public static void unfreezeCursor() {
        // Only a frozen cursor is reset, so steering or snapping is not interrupted.
        if (isCursorFrozen()) {
            hintCount = 0;
        }
    }

    private static boolean isCursorFrozen() {
        if (hintCount == 3) {
            return true;
        }
        return false;
    }

    private static void updateCursor() {
        int directions = expandDirections(inputMask);
        // States follow the hintCount field: idle decelerates, steering accelerates, snapping
        // approaches the hovered actor, and frozen skips moving.
        switch (hintCount) {
            case 0:
                if (directions != 0) {
                    hintCount = 1;
                    break;
                }
                cursorSpeedX = decelerate(cursorSpeedX);
                cursorSpeedY = decelerate(cursorSpeedY);
                if (currentWidget != null) {
                    hintCount = 2;
                }
                break;
            case 1:
                if (directions != 0) {
                    cursorSpeedX = accelerate(cursorSpeedX, directions, 8256, 4112);
                    cursorSpeedY = accelerate(cursorSpeedY, directions, 2304, 1028);
                    break;
                }
                hintCount = 0;
                break;
            case 2:
                if (directions != 0) {
                    hintCount = 1;
                    break;
                }
                // Actors resolving to type 5 are not snapped to; the cursor returns to idle.
                if (currentWidget != null && resolveTarget(currentWidget).type != 5) {
                    cursorSpeedX = approach(cameraPosX >> 14, currentWidget.sprite.getPixelX());
                    cursorSpeedY = approach(cameraPosY >> 14, currentWidget.sprite.getPixelY());
                    break;
                }
                hintCount = 0;
                break;
            default:
                break;
        }
        if (hintCount != 3) {
            moveCursor();
        }
    }

    private static void moveCursor() {
        // frameTime must be positive or this divides by zero. Above 1000 the rate becomes 0 and
        // the cursor stops moving.
        int framesPerSecond = 1000 / (int) frameTime;
        // With frameTime 50 and speed 10 this adds (10 * 20 << 14) / 1000 * 50 = 163800, just
        // under 10 pixels (163840), because the division truncates first. So speed is roughly
        // pixels per frame.
        cameraPosX += (cursorSpeedX * framesPerSecond << 14) / 1000 * (int) frameTime;
        if (cameraPosX >= rangeBuffer[2]) {
            cameraPosX = rangeBuffer[2];
        }
        if (cameraPosX < rangeBuffer[0]) {
            cameraPosX = rangeBuffer[0];
        }
        // While scrolled, vertical speed moves the view rather than the cursor, until the scroll
        // clamps back to 0.
        if (cameraExtraY > 0) {
            cameraExtraY += (cursorSpeedY * framesPerSecond << 14) / 1000 * (int) frameTime;
            if (cameraExtraY < 0) {
                cameraExtraY = 0;
            } else if (cameraExtraY >= 5079040 - rangeBuffer[3]) {
                cameraExtraY = 5079040 - rangeBuffer[3];
            }
        } else {
            cameraPosY += (cursorSpeedY * framesPerSecond << 14) / 1000 * (int) frameTime;
        }
        // pushing past the bottom edge scrolls the view instead
        if (cameraPosY >= rangeBuffer[3]) {
            cameraExtraY += cameraPosY - rangeBuffer[3];
            cameraPosY = rangeBuffer[3];
        }
        if (cameraPosY < rangeBuffer[1]) {
            cameraPosY = rangeBuffer[1];
        }
    }

    private static void paintCursor(Graphics graphics) {
        spriteSets[14].setPixelPosition(cameraPosX + cameraOffsetX >> 14, cameraPosY + cameraOffsetY + cameraExtraY >> 14);
        if (currentWidget != null || !isHidden(currentWidget)) {
            spriteSets[14].draw(graphics);
        }
    }

    private static void stopLoopSounds() {
        freeTimer(lastPhase);
        lastPhase = -1;
        freeTimer(pendingSecond);
        pendingSecond = -1;
    }

	private static void initMenuTimers()
	{
		// -1 marks a timer not yet created, so each timer is allocated once.
		if(lastPhase == -1)
			lastPhase = allocTimer();
		if(pendingSecond == -1)
			pendingSecond = allocTimer();
	}

	private static void openMenu()
	{
		spriteSets[19].setAnimation(0, 0);
		spriteSets[20].setAnimation(5 + stateArg, 0);
		// gameState and stateArg are saved before popState and renderWorld and put back
		// afterwards, so the menu reopens on the same page.
		int prevState = gameState;
		int prevArg = stateArg;
		popState();
		renderWorld();
		setState(prevState, prevArg);
		paintIcon(backBuffer, 0, 8);
		byte panelRect[] = sprites[7].getFrameRect(3, 0);
		byte offsetX = panelRect[0];
		byte offsetY = panelRect[1];
		// 120,160 is the centre of the 240x320 screen; the frame data adds the menu panel's offset
		// from it.
		final int panelX = 120 + offsetX;
		final int panelY = 160 + offsetY;
		menuPanelX = panelX;
		menuPanelY = panelY;
		resetScrollState();
		drawMenu();
	}
	
	// Menüyü çizer
	private static void drawMenu()
	{
		sprites[7].drawFrame(backBuffer, 0, menuPanelX, menuPanelY, 0);
		resetClipRects();
		switch(stateArg)
		{
			case 0:
			drawMapPage();
			break;
			
			case 1:
			renderInfoBox();
			break;
			
			case 2:
			renderStatsList();
			break;
			
			case 3:
			renderItemList();
			break;
			
			case 4:
			renderUnlockedList();
			break;
			
			case 5:
			drawZoomedMap();
			break;
			
			default:
			break;
		}
		drawMenuTitle(backBuffer);
		markRedraw();
	}

	// Menüyü çizer
	private static void drawMenuTitle(Graphics g)
	{
		sprites[7].drawFrame(g, 3, 120, 160, 0);
		byte titleRect[] = sprites[7].getFrameRect(3, 1);
		byte offsetX = titleRect[0];
		byte offsetY = titleRect[1];
		final int titleX = 120 + offsetX;
		final int titleY = 160 + offsetY;
		int titleIcon = stateArg;
		// The zoomed map shares the map page's title icon.
		if(titleIcon == 5)
			titleIcon = 0;
		setDrawFlags(4);
		backgroundSprites[0].setPalette(1);
		drawSprite(g, backgroundSprites, null, 1, 14 + titleIcon, 0, titleX, titleY, titleRect[2], titleRect[3], 0, 13 - 10);
		setDrawFlags(0);
		return;
	}

	private static void updateGameMenu()
	{
		stopAllChannels();
		switch(stateArg)
		{
			case 0:
			updateMapPage();
			break;
			
			case 1:
			updateInfoScrollPos();
			break;
			
			case 2:
			updateStatsScrollPos();
			break;
			
			case 3:
			updateJournalScrollPos();
			break;
			
			case 4:
			updateUnlockedScrollPos();
			break;
			
			case 5:
			updateZoomedMap();
			break;
			
			case 6:
			updateZoomTransition();
			break;
			
			default:
			break;
		}
		
		// && binds tighter than ||, so the first key group exits only from page 1 with
		// flickerOn, while key 0x10000 exits from any page.
		boolean closeMenu = flickerOn && (dataPos & 0x4020) != 0 && stateArg == 1 || (dataPos & 0x10000) != 0;
		if(closeMenu)
		{
			suspendInput(1);
			stopLoopSounds();
			renderHud();
			popState();
			rewindTicker();
		} else
		if((dataPos & 0x1010) != 0)
		{
			// Page 6 is the zoom animation; paging is blocked until it finishes.
			if(stateArg != 6)
			{
				// Left wraps 0 to 4; the zoomed map, page 5, steps back to 4.
				stateArg = stateArg <= 0 ? 4 : stateArg - 1;
				resetScrollState();
				drawMenu();
				spriteSets[19].setAnimation(3, 0);
				spriteSets[20].setFrame(5 + stateArg);
			}
		} else
		if((dataPos & 0x2040) != 0)
		{
			if(stateArg != 6)
			{
				// Right wraps 4 to 0; the zoomed map, page 5, moves on to 1 as page 0 would.
				stateArg = stateArg >= 4 ? stateArg == 5 ? 1 : 0 : stateArg + 1;
				resetScrollState();
				drawMenu();
				spriteSets[19].setAnimation(4, 0);
				spriteSets[20].setFrame(5 + stateArg);
			}
		} else
		if((dataPos & 0x404) != 0)
		{
			spriteSets[19].setAnimation(2, 0);
		} else
		if((dataPos & 0x900) != 0)
			spriteSets[19].setAnimation(1, 0);
		spriteSets[19].update();
		spriteSets[20].update();
		updateScreenEffect();
		updateTicker();
	}
	
	// Menü ekran efekti
	private static void updateScreenEffect()
	{
		int bounds[] = getFrameBounds(sprites[7], 0);
		int panelW = bounds[2];
		int panelH = bounds[3];
		if(rangeReset)
		{
			addClipRect(menuPanelX, menuPanelY, panelW, panelH);
			rangeReset = false;
		}
		if(rangeFlag)
		{
			// rangeSpan is 14-bit fixed point, advancing 819/16384 (about 0.05) px per unit of
			// frameTime.
			rangeSpan = (int)(rangeSpan + 819L * frameTime);
			int lineEnd = menuPanelY + panelH - 1;
			// The line runs 50 px past the menu frame's bottom edge so its trailing bands clear
			// the frame before it stops.
			lineEnd += 50;
			if(rangeSpan >> 14 >= lineEnd)
			{
				rangeFlag = false;
				resetTimer(pendingSecond);
			}
		} else
		if(checkTimerElapsed(pendingSecond, 3000))
		{
			rangeFlag = true;
			rangeSpan = menuPanelY << 14;
		}
		if(checkTimerElapsed(lastPhase, 200))
		{
			flickerColor = 0;
			int shade = nextRandom() % 25;
			flickerColor = insertMasked(flickerColor, 0xff000000, shade);
		}
	}

	private static void renderFrame(Graphics g)
	{
		if(needsRedraw)
		{
			drawBuffer(g);
			resetClipRects();
			needsRedraw = false;
		} else
		{
			applyClipRects(g);
		}
		spriteSets[19].draw(g);
		spriteSets[20].draw(g);
	
		switch(stateArg)
		{
			case 0:
			paintMapMarkers(g);
			drawTicker(g);
			break;
			
			case 1:
			drawStatsListRender(g);
			break;
			
			case 2:
			drawStatsListOuter(g);
			break;
			
			case 3:
			drawItemListOuter(g);
			break;
			
			case 4:
			drawUnlockedListOuter(g);
			break;
			
			case 5:
			paintZoomedMarkers(g);
			break;
			
			case 6:
			paintZoomTransition(g);
			break;
			
			default:
			break;
		}
		paintScreenEffect(g);
	}

	// Menü ekran efekti
	private static void paintScreenEffect(Graphics g)
	{
		int bounds[] = getFrameBounds(sprites[7], 0);
		int panelW = bounds[2];
		int panelH = bounds[3];
		// Noise appears only when nextRandom() % 100 exceeds 90.
		if(nextRandom() % 100 > 90)
		{
			rangeReset = true;
			int dotCount = nextRandom() % 50;
			for(int dot = 0; dot < dotCount; dot++)
			{
				g.setColor(nextRandom() % 20, nextRandom() % 255, nextRandom() % 255);
				g.fillRect(menuPanelX + nextRandom() % (panelW - 2), menuPanelY + nextRandom() % (panelH - 2), nextRandom() % 2, nextRandom() % 2);
			}

		}
		if(rangeFlag)
		{
			rangeReset = true;
			g.setClip(menuPanelX, menuPanelY, panelW, panelH);
			int bandColor = 1670503;
			int scanY = rangeSpan >> 14;
			int strength = 100;
			// Draws 10 bands of 5 px above the scan line, with strength falling from 100 to 10 in
			// steps of 10; bands are trimmed where they cross the menu frame's top or bottom.
			while(strength > 0) 
			{
				if(scanY - 5 > menuPanelY - 5 && scanY < menuPanelY + panelH + 5)
				{
					int bandOffset = 5;
					int bandH = 5;
					if(scanY - 5 < menuPanelY)
					{
						bandOffset = scanY - menuPanelY;
						bandH = bandOffset;
					} else
					if(scanY > menuPanelY + panelH)
					{
						bandH = menuPanelY + panelH - (scanY - 5);
					}
					bandColor = insertMasked(bandColor, 0xff000000, strength);
					fillFrameBuffer(bandColor);
					drawTiledBuffer(g, menuPanelX, scanY - bandOffset, panelW, bandH);
				}
				strength -= 10;
				scanY -= 5;
				// Each band refills the shared buffer with 0xcc000000, so the buffer always ends
				// in that state after use here.
				fillFrameBuffer(0xcc000000);
			}
			// The full 240x320 clip must be restored or later draws in this frame stay confined to
			// the menu frame.
			g.setClip(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
		}
		// Marks the frame dirty so the next updateScreenEffect queues a clip rect to redraw over this
		// frame's noise and scan bands.
		rangeReset = true;
		fillFrameBuffer(flickerColor);
		drawTiledBuffer(g, menuPanelX, menuPanelY, panelW, panelH);
		fillFrameBuffer(0xcc000000);
	}

	/**
	 * Floors cycle within 1..2: stepping past 2 wraps to 1 and below 1 wraps to 2. A step of 0
	 * resets to the current area's floor.
	 */
	private static void moveStep(int delta)
	{
		byte newFloor;
		if(delta != 0)
		{
			selectedSlot += delta;
			if(selectedSlot >= 3)
				newFloor = 1;
			else
			if(selectedSlot >= 1)
				return;
			else
				newFloor = 2;
		} else
		{
			newFloor = roomHeaders[currentLevel][5];
		}
		selectedSlot = newFloor;
	}
	
	private static void drawMapPage()
	{
		byte panelRect[] = sprites[7].getFrameRect(3, 0);
		byte offsetX = panelRect[0];
		byte offsetY = panelRect[1];
		int mapX = 120 + offsetX;
		int mapY = 160 + offsetY;
		drawMap(backBuffer, mapX, mapY);
		placeActorMarkers(spriteSets[17], mapX, mapY, false);
		byte areaFloor = roomHeaders[currentLevel][5];
		byte areaRoom = roomHeaders[currentLevel][6];
		if(areaFloor == selectedSlot && areaRoom >= 0)
			placeObjectMarkers(spriteSets[17], mapX, mapY, false);
		spriteSets[17].setFrame(0);
		positionMarker(spriteSets[17], player, currentLevel, mapX, mapY);
		spriteSets[18].setFrame(1);
		if(focusActor != null)
			positionMarker(spriteSets[18], focusActor, targetMap, mapX, mapY);
	}

	private static void updateMapPage()
	{
		if((dataPos & 0x404) != 0)
		{
			byte delta = 1;
			moveStep(delta);
			drawMenu();
			markRedraw();
		} else
		if((dataPos & 0x900) != 0)
		{
			byte delta = -1;
			moveStep(delta);
			drawMenu();
			markRedraw();
		} else
		if((dataPos & 0x4020) != 0)
		{
			byte areaFloor = roomHeaders[currentLevel][5];
			byte areaRoom = roomHeaders[currentLevel][6];
			// Zooming in needs the current area on the viewed floor with a room index of 0 or
			// more, since startZoom reads that room's bounds.
			if(areaFloor == selectedSlot && areaRoom >= 0)
			{
				boolean zoomIn = true;
				startZoom(zoomIn);
			}
		}
		spriteSets[17].update();
		spriteSets[18].update();
	}

	private static void paintMapMarkers(Graphics g)
	{
		byte areaFloor = roomHeaders[currentLevel][5];
		byte areaRoom = roomHeaders[currentLevel][6];
		if(focusActor != null)
			if(targetMarkMode == 4 || targetMarkMode == 0 || targetMarkMode == 1 && currentLevel != targetMap)
			{
				// The target marker shows only when the target's area lies on the floor being
				// viewed.
				byte targetFloor = roomHeaders[targetMap][5];
				if(targetFloor == selectedSlot)
					spriteSets[18].draw(g);
			}
		if(areaFloor == selectedSlot && areaRoom > -1)
			spriteSets[17].draw(g);
	}

	private static void drawMap(Graphics g, int x, int y)
	{
		byte areaFloor = roomHeaders[currentLevel][5];
		byte areaRoom = roomHeaders[currentLevel][6];
		// A floor of -1 or less draws nothing.
		if(selectedSlot > -1)
		{
			sprites[7].drawFrame(g, selectedSlot, x, y, 0);
			int labelBase = 0;
			switch(selectedSlot)
			{
				case 1:
				labelBase = 2;
				break;
				
				case 2:
				labelBase = 7;
				break;
			}
			
			int labelTotal = getLayerValue(sprites[7], selectedSlot);
			setDrawFlags(4);
			for(int k = 0; k < labelTotal; k++)
			{
				byte labelRect[] = sprites[7].getFrameRect(selectedSlot, k);
				backgroundSprites[0].setPalette(1);
				drawSprite(g, backgroundSprites, null, 13, labelBase + k, 0, x + (labelRect[0] & 0xff), y + (labelRect[1] & 0xff), labelRect[2] & 0xff, labelRect[3] & 0xff, 0, 13 - 10);
			}
			setDrawFlags(0);
			sprites[7].drawFrame(g, 12, x, y, 0);
			byte[] floorLabelRect = sprites[7].getFrameRect(3, 4);
			setDrawFlags(4);
			backgroundSprites[0].setPalette(1);
			drawSprite(g, backgroundSprites, null, 13, 0 + (selectedSlot - 1), 0, 120 + floorLabelRect[0], 160 + floorLabelRect[1], floorLabelRect[2] & 0xff, floorLabelRect[3] & 0xff, 0, 13 - 10);
			// The room grid is drawn only when the current area lies on the viewed floor and has a
			// room index of 0 or more.
			if(areaFloor == selectedSlot && areaRoom >= 0)
			{
				byte gridLabelRect[] = sprites[7].getFrameRect(3, 8);
				drawPage(g, backgroundSprites, null, 13, 10, 0, 120 + gridLabelRect[0], 160 + gridLabelRect[1], 0);
				drawRoomGrid(g, x + getFModuleX(sprites[7], areaFloor, areaRoom), y + getFModuleY(sprites[7], areaFloor, areaRoom), getTileAttr(sprites[7], areaFloor, areaRoom), getTileAux(sprites[7], areaFloor, areaRoom));
			}
			setDrawFlags(0);
		}
	}

	private static void positionMarker(Sprite2 marker, Actor actor, int area, int x, int y)
	{
		positionMarkerAt(marker, actor, area, x, y, false, 0, 0);
	}

	// İşaretçiyi aktörün harita üzerindeki konumuna yerleştirir
	private static void positionMarkerAt(Sprite2 marker, Actor actor, int area, int x, int y, boolean scaled, int width, int height)
	{
		int px = actor.sprite.getPixelX();
		int py = actor.sprite.getPixelY();
		// Kinds 20, 22 and 23 move the point from the body origin to the centre of their extent,
		// each read from its own params slots.
		switch(actor.type)
		{
			case 20:
			px += actor.attributes[2] >> 1;
			py += actor.attributes[3] >> 1;
			break;
			
			case 22:
			px += actor.attributes[8] + (actor.attributes[10] >> 1);
			py += actor.attributes[9] + (actor.attributes[11] >> 1);
			break;
			
			case 23:
			px += actor.attributes[2] >> 1;
			break;
			
			default:
			break;
		}
		int offsetX;
		int offsetY;
		// Scaled mode maps pixel position proportionally onto the zoomed rect; otherwise positions
		// are halved and offset by the area's room on the floor map.
		if(scaled)
		{
			int screenX = pixelToTile(px);
			int screenY = pixelToTile(py);
			offsetX = screenX * width / bankBlocks.length;
			offsetY = screenY * height / bankBlocks[0].length;
		} else
		{
			offsetX = pixelToTile(px) >> 1;
			offsetY = pixelToTile(py) >> 1;
			byte floor = roomHeaders[area][5];
			byte room = roomHeaders[area][6];
			if(floor > -1 && room > -1)
			{
				int roomX = getFModuleX(sprites[7], floor, room);
				int roomY = getFModuleY(sprites[7], floor, room);
				marker.setPixelPosition(x + offsetX + roomX, y + offsetY + roomY);
				return;
			}
		}
		marker.setPixelPosition(x + offsetX, y + offsetY);
	}

	private static void placeActorMarkers(Sprite2 marker, int x, int y, boolean scaled)
	{
		setObjectFrame(marker, scaled ? 5 : 4);
		int first = 0;
		int last = roomHeaders.length - 1;
		// The zoomed view shows only the current area; the floor view walks every area on the
		// viewed floor.
		if(scaled)
			last = first = currentLevel;
		for(int area = first; area <= last; area++)
		{
			if(roomHeaders[area][5] == selectedSlot)
			{
				if(roomHeaders[area][6] >= 0)
				{
					for(int n = 0; n < spriteGrid[area].length; n++)
					{
						Actor actor = spriteGrid[area][n];
						if(actor.attributes[16] == area && actor.attributes[18] == 31 && actor.sprite.tileX >= 0 && actor.sprite.tileY >= 0)
						{
							if(scaled)
								positionMarkerScaled(marker, actor, x, y, cameraState[10] >> 14, cameraState[11] >> 14);
							else
								positionMarker(marker, actor, area, x, y);
							marker.draw(backBuffer);
						}
					}
				}
				for(int n = 0; n < backSprites[area].length; n++)
				{
					Actor item = backSprites[area][n];
					if(item.attributes[12] == 31 && item.sprite.tileX >= 0 && item.sprite.tileY >= 0)
					{
						if(scaled)
							positionMarkerScaled(marker, item, x, y, cameraState[10] >> 14, cameraState[11] >> 14);
						else
							positionMarker(marker, item, area, x, y);
						marker.draw(backBuffer);
					}
				}
			}
		}
	}

	private static void placeObjectMarkers(Sprite2 marker, int x, int y, boolean scaled)
	{
		setObjectFrame(marker, scaled ? 7 : 6);
		for(int n = 0; n < allEntities[currentLevel].length; n++)
		{
			Actor object = allEntities[currentLevel][n];
			if(object.type == 23 && object.attributes[11] == 1)
			{
				if(scaled)
					positionMarkerScaled(spriteSets[17], object, cameraState[8] >> 14, cameraState[9] >> 14, cameraState[10] >> 14, cameraState[11] >> 14);
				else
					positionMarker(marker, object, currentLevel, x, y);
				marker.draw(backBuffer);
			}
		}
	}

	// Harita hücrelerini ızgara olarak çizer
	private static void drawRoomGrid(Graphics g, int x, int y, int width, int height)
	{
		// Cell sizes are kept in 14-bit fixed point and each cell's size is the difference of its
		// floored edges, so the cells tile the rect with no gaps. Example: width 50 over 8 cells
		// gives 6.25 px per cell, so edges fall at 0, 6, 12, 18, 25 and widths run 6, 6, 6, 7.
		final int cellWidth = (width << 14) / bankBlocks.length;
		final int cellHeight = (height << 14) / bankBlocks[0].length;
		int cellX = 0;
		int cellY = 0;
		// The outer index walks across the width and the inner one down the height, so
		// bankBlocks.length is the cell count along x.
		for(int row = 0; row < bankBlocks.length; row++) {
			int nextX = cellX + cellWidth;
			for(int col = 0; col < bankBlocks[row].length; col++) {
				int nextY = cellY + cellHeight;
				final int state = bankBlocks[row][col];
				// A cell counts as visited when either bit 1 or bit 2 is set.
				final boolean stepped = (state & 6) != 0;
				g.setColor(stepped ? 1665639 : 36956);
				int left = x + (cellX >> 14);
				int top = y + (cellY >> 14);
				g.fillRect(left, top, (nextX >> 14) - (cellX >> 14), (nextY >> 14) - (cellY >> 14));
				cellY = nextY;
			}
			cellX = nextX;
			cellY = 0;
		}
		g.setColor(831605);
		g.drawRect(x, y, width - 1, height - 1);
	}

	private static void positionMarkerScaled(Sprite2 marker, Actor actor, int x, int y, int width, int height)
	{
		positionMarkerAt(marker, actor, 0, x, y, true, width, height);
	}

	private static void drawZoomedMap()
	{
		paintZoomTransition(backBuffer);
		placeActorMarkers(spriteSets[17], cameraState[8] >> 14, cameraState[9] >> 14, true);
		placeObjectMarkers(spriteSets[17], cameraState[8] >> 14, cameraState[9] >> 14, true);
		spriteSets[17].setFrame(0);
		positionMarkerScaled(spriteSets[17], player, cameraState[8] >> 14, cameraState[9] >> 14, cameraState[10] >> 14, cameraState[11] >> 14);
		if(focusActor != null)
			positionMarkerScaled(spriteSets[18], focusActor, cameraState[8] >> 14, cameraState[9] >> 14, cameraState[10] >> 14, cameraState[11] >> 14);
	}

	private static void updateZoomedMap()
	{
		if((dataPos & 0x4020) != 0)
		{
			boolean zoomIn = false;
			startZoom(zoomIn);
		}
		spriteSets[17].update();
		spriteSets[18].update();
	}
	
	private static void paintZoomTransition(Graphics g)
	{
		drawRoomGrid(g, cameraState[0] >> 14, cameraState[1] >> 14, cameraState[2] >> 14, cameraState[3] >> 14);
		if(stateArg == 6)
		{
			// While the rect grows, clip to the current rect; while it shrinks, clip to last
			// frame's larger rect so the area the old grid covered is repainted too.
			if(cameraState[2] >> 14 >= cameraState[16])
				g.setClip(cameraState[0] >> 14, cameraState[1] >> 14, cameraState[2] >> 14, cameraState[3] >> 14);
			else
				g.setClip(cameraState[14], cameraState[15], cameraState[16], cameraState[17]);
			drawMenuTitle(g);
		}
	}
	
	private static void paintZoomedMarkers(Graphics g)
	{
		if(focusActor != null && currentLevel == targetMap && (targetMarkMode == 4 || targetMarkMode == 0 || targetMarkMode == 1))
			spriteSets[18].draw(g);
		spriteSets[17].draw(g);
	}

	// Harita yakınlaştırma geçişini başlatır; true ise odaya yakınlaşır, false ise geri uzaklaşır
	private static void startZoom(boolean zoomIn)
	{
		byte areaFloor = roomHeaders[currentLevel][5];
		byte areaRoom = roomHeaders[currentLevel][6];
		int roomX = getFModuleX(sprites[7], areaFloor, areaRoom);
		int roomY = getFModuleY(sprites[7], areaFloor, areaRoom);
		int roomW = getTileAttr(sprites[7], areaFloor, areaRoom);
		int roomH = getTileAux(sprites[7], areaFloor, areaRoom);
		byte panelRect[] = sprites[7].getFrameRect(3, 0);
		int panelW = panelRect[2] & 0xff;
		int panelH = panelRect[3] & 0xff;
		// true zooms from the room rect out to the full panel; false runs the reverse and first
		// redraws page 0 beneath it.
		if(zoomIn)
		{
			cameraState[0] = menuPanelX + roomX << 14;
			cameraState[1] = menuPanelY + roomY << 14;
			cameraState[2] = roomW << 14;
			cameraState[3] = roomH << 14;
			cameraState[8] = menuPanelX << 14;
			cameraState[9] = menuPanelY << 14;
			cameraState[10] = panelW << 14;
			cameraState[11] = panelH << 14;
		} else
		{
			cameraState[0] = menuPanelX << 14;
			cameraState[1] = menuPanelY << 14;
			cameraState[2] = panelW << 14;
			cameraState[3] = panelH << 14;
			cameraState[8] = menuPanelX + roomX << 14;
			cameraState[9] = menuPanelY + roomY << 14;
			cameraState[10] = roomW << 14;
			cameraState[11] = roomH << 14;
			// stateArg is set to 0 just for this drawMenu; it becomes 6 below.
			stateArg = 0;
			drawMenu();
		}
		cameraState[4] = cameraState[0];
		cameraState[5] = cameraState[1];
		cameraState[6] = cameraState[2];
		cameraState[7] = cameraState[3];
		cameraState[12] = 0;
		stateArg = 6;
		cameraState[13] = 0;
		cameraState[14] = cameraState[0] >> 14;
		cameraState[15] = cameraState[1] >> 14;
		cameraState[16] = cameraState[2] >> 14;
		cameraState[17] = cameraState[3] >> 14;
	}
	
	// Yakınlaştırma animasyonunu ilerletir; ilerleme 400'e ulaşınca tamamlanır
	private static void updateZoomTransition()
	{
		int delta = getFrameDelta();
		cameraState[12] += delta;
		addClipRect(cameraState[0] >> 14, cameraState[1] >> 14, cameraState[2] >> 14, cameraState[3] >> 14);
		// Keeps the integer rect from two frames back in [18..21] while [14..17] becomes the rect
		// drawn last frame.
		cameraState[18] = cameraState[14];
		cameraState[19] = cameraState[15];
		cameraState[20] = cameraState[16];
		cameraState[21] = cameraState[17];
		cameraState[14] = cameraState[0] >> 14;
		cameraState[15] = cameraState[1] >> 14;
		cameraState[16] = cameraState[2] >> 14;
		cameraState[17] = cameraState[3] >> 14;
		if(cameraState[13] == 0)
			cameraState[13]++;
		// Linear interpolation in 14-bit fixed point over 400 units of accumulated frame delta;
		// cameraState[4..7] is the start rect and [8..11] the end rect. Example: start x 30<<14, end
		// x 10<<14, 200 elapsed gives x 20<<14.
		cameraState[0] = cameraState[4] + (cameraState[12] * (cameraState[8] - cameraState[4])) / 400;
		cameraState[1] = cameraState[5] + (cameraState[12] * (cameraState[9] - cameraState[5])) / 400;
		cameraState[2] = cameraState[6] + (cameraState[12] * (cameraState[10] - cameraState[6])) / 400;
		cameraState[3] = cameraState[7] + (cameraState[12] * (cameraState[11] - cameraState[7])) / 400;
		// Snaps to the exact end rect so rounding never leaves it short. The direction is read
		// from the sign of the x movement: zooming in moves x from menuPanelX plus the room offset back
		// to menuPanelX, which is negative and lands on page 5.
		if(cameraState[12] >= 400)
		{
			cameraState[0] = cameraState[8];
			cameraState[1] = cameraState[9];
			cameraState[2] = cameraState[10];
			cameraState[3] = cameraState[11];
			if(cameraState[8] - cameraState[4] < 0)
			{
				stateArg = 5;
				drawMenu();
			} else
			{
				stateArg = 0;
			}
		}
	}

	private static void setReturnState(int state, int index, int subIndex)
	{
		colSelect = subIndex;
		cursorRow = index;
		selectedItem = state;
	}

    /**
     * The clip is reset to this full frame after each panel, and panels are placed from its centre
     * at (120, 160).
     */
    private static final int GAME_FRAME_WIDTH = 240;
    private static final int GAME_FRAME_HEIGHT = 320;


    private static void drawScrollBarWithInfoBox(Graphics graphics, int x, int y, int width, int height, boolean firstTime) {
        int spacing = GameCanvas.backgroundSprites[0x0].lineSpacing;
        int rowY = y + GameCanvas.scrollPixelOffset() + spacing;
        int nextY = rowY;
        boolean more = true;
        int textId = 0x0;
        // Nothing is drawn unless both cursorRow and colSelect are set; the clip is only changed
        // inside this branch.
        if (GameCanvas.colSelect >= 0 && GameCanvas.cursorRow >= 0) {
            graphics.setClip(x, y, width, height);
            for (int rowIdx = 0x0; rowIdx < 0x3; ++rowIdx) {
                int rowX = x;
                int lineH = GameCanvas.getFontHeight(GameCanvas.backgroundSprites[0x0]);
                int group = 0xF;
                switch (rowIdx) {
                    case 0x0:
                        group = 0x0;
                        textId = 0x1D;
                        // The next entry starts one font height plus four line spacings lower; the
                        // measured height is used only for visibility.
                        nextY += (spacing << 0x2) + lineH;
                        break;
                    case 0x1:
                        if (GameCanvas.selectedItem != -0x1) {
                            group = 0x7;
                            textId = GameCanvas.animTable[GameCanvas.selectedItem][0x1];
                            nextY += (spacing << 0x2) + lineH;
                            break;
                        }
                        // With no selected item, the middle entry is skipped and takes no space.
                        continue;
                    case 0x2:
                        group = GameCanvas.cursorRow;
                        textId = GameCanvas.colSelect;
                        break;
                    default:
                        break;
                }
                more = GameCanvas.drawScrolledEntry(graphics, group, textId, 0x0, rowX, y, width, height, rowY,
                        GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, group, textId, 0x0, width, 0x14000, 0x0),
                        firstTime, more, 0x14);
                // While measuring, the loop goes on past hidden entries so that the last one sets
                // the scroll limit.
                if (more || firstTime) {
                    rowY = nextY;
                    continue;
                }
                break;
            }
            graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
        }
    }

    private static void renderInfoBox() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x5);
        // The frame data holds offsets from the centre of the 240x320 frame, then the width and
        // height. The width and height bytes are read unsigned, so sizes up to 255 survive; a
        // stored -56 means 200.
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.backgroundSprites[0x0].setPalette(0x1);
        GameCanvas.setDrawFlags(0x4);
        // listScrollMin is 0 until a limit has been recorded, so the first render measures every
        // entry. A list that fits leaves it at 0 and is measured on every render.
        GameCanvas.drawScrollBarWithInfoBox(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.listScrollMin == 0x0);
        GameCanvas.setDrawFlags(0x0);
    }

    private static void updateInfoScrollPos() {
        if (GameCanvas.updateListScroll()) {
            // After a scroll, the cursor is moved and a redraw is requested; without a scroll key,
            // nothing changes.
            GameCanvas.drawMenu();
            GameCanvas.markRedraw();
        }
    }

    private static void drawStatsListRender(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawScrollBar(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void drawStatsListWithColumns(Graphics graphics, int panelX, int panelY, int panelW, int panelH, boolean firstTime) {
        int spacing = GameCanvas.backgroundSprites[0x0].lineSpacing;
        int rowY = panelY + GameCanvas.scrollPixelOffset() + spacing;
        int nextY = rowY;
        int indent = GameCanvas.charWidth(GameCanvas.backgroundSprites[0x0], 0x0);
        boolean more = true;
        graphics.setClip(panelX, panelY, panelW, panelH);
        int section = GameCanvas.findSectionIndex(GameCanvas.player);
        int statusCount = Actor.getSectionOffset(GameCanvas.player);
        int columnW = 0x0;
        if (statusCount > 0x0) {
            // The difference column is two glyphs wide and is reserved only when statusCount is
            // positive.
            columnW = GameCanvas.charWidth(GameCanvas.backgroundSprites[0x0], 0x0) << 0x1;
        }
        // Rows 0 to 16 are fixed; each pickupTable entry adds one row after them.
        for (int rowIdx = 0x0; rowIdx < 0x11 + GameCanvas.pickupTable.length; ++rowIdx) {
            int anchor = 0x14;
            int rowX = panelX;
            int lineH = GameCanvas.getFontHeight(GameCanvas.backgroundSprites[0x0]);
            short fontId = 0xF;
            int textW = panelW;
            // The style is reset for every row because the difference rows switch to style 0.
            GameCanvas.backgroundSprites[0x0].setPalette(0x1);
            int textId;
            switch (rowIdx) {
                case 0x0:
                    fontId = 0xF;
                    textId = 0x0;
                    lineH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x0, 0x0, panelW, 0x140, 0x0);
                    nextY += (spacing << 0x1) + lineH;
                    // 0x11 is TOP|HCENTER, which centres the title; other rows default to 0x14,
                    // TOP|LEFT.
                    anchor = 0x11;
                    break;
                case 0x1:
                    fontId = 0xE;
                    textId = 0x1 + section;
                    lineH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xE, textId, 0x0, panelW, 0x140, 0x0);
                    nextY += lineH + spacing;
                    break;
                case 0x2: {
                    textId = 0x1;
                    GameCanvas.setCellPosition(0x0, section + 0x1);
                    int valueW = GameCanvas.getSetWidthAt(GameCanvas.backgroundSprites, null, 0x0, 0x1C, 0x0, panelW, 0x140, 0x0);
                    // The label and value share a line unless the label, narrowed by the value's
                    // width, would wrap. In that case the label stays narrowed and the value moves
                    // to the next line.
                    if (GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x1, 0x0, panelW - valueW, 0x140, 0x0) > lineH) {
                        textW = panelW - valueW;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0x3:
                    fontId = 0x0;
                    textId = 0x1C;
                    // The value row always advances, so after a label that fit, the value sits on
                    // the label's line, right-aligned by 0x18 (TOP|RIGHT).
                    nextY += lineH + spacing;
                    GameCanvas.setCellPosition(0x0, section + 0x1);
                    anchor = 0x18;
                    break;
                case 0x4: {
                    textId = 0x2;
                    GameCanvas.setCellPosition(0x0, GameCanvas.player.attributes[0x4]);
                    int valueW = GameCanvas.getSetWidthAt(GameCanvas.backgroundSprites, null, 0x0, 0x9, 0x0, 0xF0, 0x140, 0x0);
                    if (GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x2, 0x0, panelW - valueW, 0x140, 0x0) > lineH) {
                        textW = panelW - valueW;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0x5:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += lineH + spacing;
                    GameCanvas.setCellPosition(0x0, GameCanvas.player.attributes[0x4]);
                    anchor = 0x18;
                    break;
                case 0x6:
                    // Rows 6 and 7 only appear below the last level given by sectionCount.
                    if (section < GameCanvas.sectionCount() - 0x1) {
                        textId = 0x3;
                        GameCanvas.setCellPosition(0x0, GameCanvas.getSectionStart(section));
                        int valueW = GameCanvas.getSetWidthAt(GameCanvas.backgroundSprites, null, 0x0, 0x9, 0x0, 0xF0, 0x140, 0x0);
                        if (GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x3, 0x0, panelW - valueW, 0x140, 0x0) > lineH) {
                            textW = panelW - valueW;
                            nextY += lineH + spacing;
                        }
                        break;
                    }
                    continue;
                case 0x7:
                    if (section < GameCanvas.sectionCount() - 0x1) {
                        fontId = 0x0;
                        textId = 0x9;
                        nextY += (spacing << 0x2) + lineH;
                        GameCanvas.setCellPosition(0x0, GameCanvas.getSectionStart(section));
                        anchor = 0x18;
                        break;
                    }
                    // Both rows were skipped, so rowY is set here too; the continue bypasses the
                    // update after drawing.
                    rowY = nextY += spacing << 0x2;
                    continue;
                case 0x8: {
                    textId = 0x4;
                    // The label width leaves room for an indent on both sides and for the
                    // difference column.
                    int labelH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x4, 0x0, panelW - columnW - (indent << 0x1), 0x140, 0x0);
                    textW = panelW - (indent << 0x1);
                    if (labelH > lineH) {
                        textW = panelW - columnW - (indent << 0x1);
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0x9:
                    // Difference rows do not advance nextY. The following value row therefore
                    // shares their line, and, narrowed by columnW, it ends left of the difference.
                    if (statusCount > 0x0) {
                        fontId = 0x0;
                        textId = 0x10;
                        GameCanvas.setCellPosition(0x0, GameCanvas.getSectionByte(section, 0x4) - GameCanvas.getSectionByte(section + statusCount, 0x4));
                        GameCanvas.backgroundSprites[0x0].setPalette(0x0);
                        anchor = 0x18;
                        break;
                    }
                    continue;
                case 0xA:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += lineH + spacing;
                    GameCanvas.setCellPosition(0x0, GameCanvas.getSectionByte(section, 0x4));
                    anchor = 0x18;
                    if (statusCount > 0x0) {
                        textW = panelW - columnW;
                    }
                    break;
                case 0xB: {
                    textId = 0x6;
                    int labelH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x6, 0x0, panelW - columnW - indent, 0x140, 0x0);
                    textW = panelW - indent;
                    if (labelH > lineH) {
                        textW = panelW - columnW - indent;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0xC:
                    if (statusCount > 0x0) {
                        fontId = 0x0;
                        textId = 0xF;
                        GameCanvas.setCellPosition(0x0, GameCanvas.getSectionByte(section + statusCount, 0x3) - GameCanvas.getSectionByte(section, 0x3));
                        GameCanvas.backgroundSprites[0x0].setPalette(0x0);
                        anchor = 0x18;
                        break;
                    }
                    continue;
                case 0xD:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += lineH + spacing;
                    GameCanvas.setCellPosition(0x0, GameCanvas.getSectionByte(section, 0x3));
                    anchor = 0x18;
                    if (statusCount > 0x0) {
                        textW = panelW - columnW;
                    }
                    break;
                case 0xE: {
                    textId = 0x5;
                    int labelH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0xF, 0x5, 0x0, panelW - columnW - indent, 0x140, 0x0);
                    textW = panelW - indent;
                    if (labelH > lineH) {
                        textW = panelW - columnW - indent;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0xF:
                    if (statusCount > 0x0) {
                        fontId = 0x0;
                        textId = 0xF;
                        GameCanvas.setCellPosition(0x0, GameCanvas.getSectionByte(section + statusCount, 0x0) - GameCanvas.getSectionByte(section, 0x0));
                        GameCanvas.backgroundSprites[0x0].setPalette(0x0);
                        anchor = 0x18;
                        break;
                    }
                    continue;
                case 0x10:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += (spacing << 0x2) + lineH;
                    GameCanvas.setCellPosition(0x0, GameCanvas.getSectionByte(section, 0x0));
                    anchor = 0x18;
                    if (statusCount > 0x0) {
                        textW = panelW - columnW;
                    }
                    break;
                default:
                    // Some bank rows are shown only for a given animStart value
                    switch (rowIdx - 17) {
                        // Bank row 0 needs an animStart of 0 or 1, row 4 needs 2 and row 5 needs
                        // 3; all other bank rows always show.
                        case 0x0:
                            if (GameCanvas.animStart > 0x1) {
                                continue;
                            }
                            break;
                        case 0x4:
                            if (GameCanvas.animStart != 0x2) {
                                continue;
                            }
                            break;
                        case 0x5:
                            if (GameCanvas.animStart != 0x3) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    // Columns 2 and 3 of a pickupTable row pick the font and text, and columns 5 and
                    // 6 fill the two text parameters.
                    fontId = GameCanvas.pickupTable[rowIdx - 17][0x2];
                    textId = GameCanvas.pickupTable[rowIdx - 17][0x3];
                    GameCanvas.setCellPosition(0x0, GameCanvas.pickupTable[rowIdx - 17][0x5]);
                    GameCanvas.setCellPosition(0x1, GameCanvas.pickupTable[rowIdx - 17][0x6]);
                    lineH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, fontId, textId, 0x0, panelW, 0x140, 0x0);
                    nextY += lineH + spacing;
                    break;
            }
            more = GameCanvas.drawScrolledEntry(graphics, fontId, textId, 0x0, rowX, panelY, textW, panelH, rowY, lineH, firstTime, more, anchor);
            rowY = nextY;
            if (!more && !firstTime) {
                break;
            }
        }
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void renderStatsList() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x5);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.backgroundSprites[0x0].setPalette(0x1);
        GameCanvas.setDrawFlags(0x4);
        GameCanvas.drawStatsListWithColumns(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.listScrollMin == 0x0);
        GameCanvas.setDrawFlags(0x0);
    }

    private static void updateStatsScrollPos() {
        if (GameCanvas.updateListScroll()) {
            GameCanvas.drawMenu();
            GameCanvas.markRedraw();
        }
    }

    private static void drawStatsListOuter(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawScrollBar(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void resetScrollState() {
        // Clearing the limit and the thumb height makes the next render measure the list again and
        // makes drawScrollBar recompute the thumb.
        GameCanvas.listScroll = 0x0;
        GameCanvas.listScrollMin = 0x0;
        GameCanvas.scrollBarHeight = 0x0;
    }

    // Scrolls the list while a scroll key is held; returns whether it did
    private static boolean updateListScroll() {
        boolean scrolled = false;
        // Either the held keys or dataPos can trigger scrolling; the 0x404 direction wins when
        // both directions are present.
        if (((GameCanvas.dataPos | GameCanvas.inputMask) & 0x404) != 0x0) {
            // 0x666 is 1638, about a tenth of a pixel (16384) per unit of frame delta. Scrolling
            // this way raises the value and stops at 0, the top of the list.
            GameCanvas.listScroll += 0x666 * GameCanvas.getFrameDelta();
            if (GameCanvas.listScroll > 0x0) {
                GameCanvas.listScroll = 0x0;
            }
            scrolled = true;
        }
        else if (((GameCanvas.dataPos | GameCanvas.inputMask) & 0x900) != 0x0) {
            GameCanvas.listScroll -= 0x666 * GameCanvas.getFrameDelta();
            // The lower limit is zero or negative, so the list stops once its last entry is in
            // view.
            if (GameCanvas.listScroll < GameCanvas.listScrollMin) {
                GameCanvas.listScroll = GameCanvas.listScrollMin;
            }
            scrolled = true;
        }
        return scrolled;
    }

    private static int scrollPixelOffset() {
        // The arithmetic shift rounds toward negative infinity, so -1638 gives -1 pixel, not 0.
        return GameCanvas.listScroll >> 0xE;
    }

    // Draws the entry if it overlaps the clip area; returns false once it lies below it
    private static boolean drawIfVisible(Graphics graphics, int group, int textId, int fontIdx, int entryY, int entryH, int x, int clipY, int width, int clipH, int anchor) {
        // Entries above the clip are not drawn but still return true, so the caller keeps walking
        // down to the visible ones.
        if (entryY + entryH >= clipY) {
            if (entryY > clipY + clipH) {
                return false;
            }
            GameCanvas.drawSprite(graphics, GameCanvas.backgroundSprites, null, group, textId, fontIdx, x, entryY, width, 0x14000, 0x0, anchor);
        }
        return true;
    }

    private static boolean drawScrolledEntry(Graphics graphics, int group, int textId, int fontIdx, int entryX, int panelY, int width, int panelH, int entryY, int entryH, boolean updateScroll, boolean wasVisible) {
        return drawScrolledEntry(graphics, group, textId, fontIdx, entryX, panelY, width, panelH, entryY, entryH, updateScroll, wasVisible, 0x14);
    }

    // With updateScroll set, also records the lowest scroll position the list may reach
    private static boolean drawScrolledEntry(Graphics graphics, int group, int textId, int fontIdx, int entryX, int panelY, int width, int panelH, int entryY, int entryH, boolean updateScroll, boolean wasVisible, int anchor) {
        final int spacing = GameCanvas.backgroundSprites[fontIdx].lineSpacing;
        if (updateScroll) {
            // entryY is the entry's top and entryH its height, so this is how far the entry's
            // bottom plus one line spacing reaches below the panel. For example, a panel top of
            // 100 and height of 150, with an entry top of 230, height of 30 and spacing of 4,
            // gives 14 pixels.
            int overflow = -panelH - panelY + entryY + entryH + spacing;
            if (overflow < 0x0) {
                overflow = 0x0;
            }
            // Each call overwrites the limit, so it ends up set by the last entry measured; that
            // is why the list loops keep going while firstTime is set. An overflow of 14 pixels
            // becomes -229376.
            GameCanvas.listScrollMin = -(overflow << 0xE);
        }
        // The anchor is passed on unchanged. wasVisible only turns false while
        // updateScroll is set; later calls then skip drawing but still record the limit.
        if (wasVisible && !GameCanvas.drawIfVisible(graphics, group, textId, fontIdx, entryY, entryH, entryX, panelY, width, panelH, anchor)) {
            if (updateScroll) {
                wasVisible = false;
            }
        }
        return wasVisible;
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height) {
        final int overflow = -(GameCanvas.listScrollMin >> 0xE);
        final int scrollPx = -(GameCanvas.listScroll >> 0xE);
        // A list that fits has zero overflow; the value 1 keeps the range passed to
        // computeLayout positive.
        final int maxScroll = (overflow > 0x0) ? overflow : 0x1;
        if (GameCanvas.scrollBarHeight == 0x0) {
            // The thumb height is worked out once and kept until resetScrollState clears it, and
            // it shrinks as the overflow grows. With a height of 150, listScrollMin = -(30 << 14)
            // and frameTime of 6, the overflow divided by 0x666 * 6 is 50, so the thumb is 150
            // * 50 / 100 = 75 pixels. frameTime must be nonzero here, or the division throws
            // ArithmeticException.
            GameCanvas.scrollBarHeight = height * (0x64 - -GameCanvas.listScrollMin / (0x666 * (int) GameCanvas.frameTime)) / 0x64;
            // Large overflows drive the percentage to zero or below, so the thumb is never shorter
            // than 5 pixels.
            if (GameCanvas.scrollBarHeight <= 0x5) {
                GameCanvas.scrollBarHeight = 0x5;
            }
        }
        // The track passed on is the panel height less the thumb, so the thumb's position spans
        // only the space left over.
        final int[] layout = GameCanvas.computeLayout(maxScroll, scrollPx, x, y, width, height - GameCanvas.scrollBarHeight, 0x0, 0x0, 0x2);
        // The dark track covers the whole panel first, and the lighter thumb is drawn on top.
        graphics.setColor(0x032726);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x0B6965);
        graphics.fillRect(layout[0x0], layout[0x1] + layout[0x3], width, GameCanvas.scrollBarHeight);
        GameCanvas.drawMenuTitle(graphics);
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void drawItemList(Graphics graphics, int x, int y, int width, int height, boolean firstTime) {
        final int spacing = GameCanvas.backgroundSprites[0x0].lineSpacing;
        int entryY = y + GameCanvas.scrollPixelOffset() + spacing;
        int entryH = 0x0;
        boolean more = true;
        graphics.setClip(x, y, width, height);
        for (int i = 0x0; i < GameCanvas.animTable.length; ++i) {
            // Only rows whose fifth column is 1 are listed, and column 3 gives their text id.
            if (GameCanvas.animTable[i][0x4] == 0x1) {
                final int textId = GameCanvas.animTable[i][0x3];
                entryH = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0x10, textId, 0x0, width, 0x14000, 0x0);
                more = GameCanvas.drawScrolledEntry(graphics, 0x10, textId, 0x0, x, y, width, height, entryY, entryH, firstTime, more);
                // Entries are spaced by twice the line spacing plus the gap; a spacing of 2 and a
                // gap of 1 leave 6 pixels.
                entryY += entryH + (spacing + GameCanvas.lineGap(GameCanvas.backgroundSprites[0x0])) * 0x2;
                if (!more && !firstTime) {
                    break;
                }
            }
        }
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void renderItemList() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x5);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.backgroundSprites[0x0].setPalette(0x1);
        GameCanvas.setDrawFlags(0x4);
        GameCanvas.drawItemList(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.listScrollMin == 0x0);
        GameCanvas.setDrawFlags(0x0);
    }

    private static void updateJournalScrollPos() {
        if (GameCanvas.updateListScroll()) {
            GameCanvas.drawMenu();
            GameCanvas.markRedraw();
        }
    }

    private static void drawItemListOuter(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawScrollBar(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void drawUnlockedList(Graphics graphics, int x, int y, int width, int height, boolean firstTime) {
        final int spacing = GameCanvas.backgroundSprites[0x0].lineSpacing;
        int entryY = y + GameCanvas.scrollPixelOffset() + spacing;
        int entryHeight = 0x0;
        boolean more = true;
        graphics.setClip(x, y, width, height);
        for (int i = 0x0; i < GameCanvas.enabledSlots.length; ++i) {
            if (GameCanvas.enabledSlots[i]) {
                final int textId = i;
                entryHeight = GameCanvas.getSetHeightAt(GameCanvas.backgroundSprites, null, 0x11, textId, 0x0, width, 0x14000, 0x0);
                more = GameCanvas.drawScrolledEntry(graphics, 0x11, textId, 0x0, x, y, width, height, entryY, entryHeight, firstTime, more);
                entryY += entryHeight + (spacing + GameCanvas.lineGap(GameCanvas.backgroundSprites[0x0])) * 0x2;
                if (!more && !firstTime) {
                    break;
                }
            }
        }
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void renderUnlockedList() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x5);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.backgroundSprites[0x0].setPalette(0x1);
        GameCanvas.setDrawFlags(0x4);
        GameCanvas.drawUnlockedList(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.listScrollMin == 0x0);
        GameCanvas.setDrawFlags(0x0);
    }

    private static void updateUnlockedScrollPos() {
        if (GameCanvas.updateListScroll()) {
            GameCanvas.drawMenu();
            GameCanvas.markRedraw();
        }
    }

    private static void drawUnlockedListOuter(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameRect(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawScrollBar(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void initActionQueue(int size) {
        // Slots hold -1 when empty; runActionQueue and onActionDone skip negative entries.
        GameCanvas.actionQueue = new short[size];
        GameCanvas.actionFlags = new byte[size];
        for (int i = 0x0; i < size; ++i) {
            GameCanvas.actionQueue[i] = -0x1;
        }
        // enabledSlots gets one flag per entry of frameOffsets[17]; drawUnlockedList uses the slot
        // index as the text id.
        GameCanvas.enabledSlots = new boolean[GameCanvas.frameOffsets[0x11].length];
    }

    private static void processTurnEnd() {
        // Replay always runs for an animEnd of 1. For an animEnd of 2, it runs only when actions
        // are done or currentLevel differs from animSpeed; otherwise the count of done actions is
        // dropped.
        if (GameCanvas.animEnd == 0x1 || (GameCanvas.animEnd == 0x2 && (GameCanvas.actionsDone > 0x0 || GameCanvas.currentLevel != GameCanvas.animSpeed))) {
            GameCanvas.runActionQueue();
        }
        else {
            GameCanvas.actionsDone = 0x0;
        }
        GameCanvas.queuedCount = 0x0;
    }

    private static void runActionQueue() {
        short scriptId = 0x0;
        final int oldDataPos = GameCanvas.dataPos;
        // Input, facing and autoAdvance are saved and overridden for the replay, then restored
        // afterwards; Sprite2.updateMode is set but not restored here.
        GameCanvas.dataPos = 0x4020;
        final int oldPlayerX = GameCanvas.player.sprite.getPixelX();
        final int oldPlayerY = GameCanvas.player.sprite.getPixelY();
        final boolean oldAutoAdvance = GameCanvas.autoAdvance;
        GameCanvas.autoAdvance = false;
        Sprite2.updateMode = 0x1;
        // The loop includes queuedCount == actionsDone, so processNodesByType also runs for the slot after
        // the last done action, which is never started.
        while (GameCanvas.queuedCount <= GameCanvas.actionsDone) {
            GameCanvas.processNodesByType(GameCanvas.queuedCount);
            if (GameCanvas.queuedCount < GameCanvas.actionsDone && (scriptId = GameCanvas.actionQueue[GameCanvas.queuedCount]) >= 0) {
                boolean finished = GameCanvas.runScript(scriptId);
                // Each action is stepped to completion before the next, so this call blocks until
                // the whole queue has run.
                while (!finished) {
                    finished = GameCanvas.updateScriptWait();
                }
            }
            ++GameCanvas.queuedCount;
        }
        GameCanvas.finishActions();
        GameCanvas.dataPos = oldDataPos;
        GameCanvas.autoAdvance = oldAutoAdvance;
        // An animEnd of 1 puts the player's facing back. Otherwise the first entity of kind 0x16
        // in the current map, if any, is focused, and the player is set to action 0.
        if (GameCanvas.animEnd == 0x1) {
            GameCanvas.player.sprite.setPixelX(oldPlayerX);
            GameCanvas.player.sprite.setPixelY(oldPlayerY);
        }
        else {
            int i;
            for (i = 0x0; i < GameCanvas.allEntities[GameCanvas.currentLevel].length; ++i) {
                if (GameCanvas.allEntities[GameCanvas.currentLevel][i].type == 0x16) {
                    break;
                }
            }
            if (i < GameCanvas.allEntities[GameCanvas.currentLevel].length) {
                GameCanvas.followActor(GameCanvas.allEntities[GameCanvas.currentLevel][i]);
            }
            Actor.setAction(0x0, GameCanvas.player);
        }
    }

    private static void onActionDone(int scriptId) {
        int i;
        // Only the first non-empty slot at or after actionsDone is checked, so actions complete
        // strictly in queue order; a scriptId matching a later slot does nothing.
        for (i = GameCanvas.actionsDone; i < GameCanvas.actionQueue.length && GameCanvas.actionQueue[i] < 0; ++i) {}
        if (i < GameCanvas.actionQueue.length && GameCanvas.actionQueue[i] == scriptId) {
            // actionsDone then counts every slot up to and including the finished one, skipped
            // empty slots included.
            GameCanvas.actionsDone = i + 1;
            if (GameCanvas.actionFlags[i] == 0x1 && GameCanvas.autoPlay) {
                GameCanvas.flags[0x6] = 0x0;
                GameCanvas.saveState(false, 0);
                GameCanvas.stopAutoPlay();
            }
        }
    }

    private static boolean containsAction(int scriptId) {
        boolean exists = false;
        for (int i = 0x0; i < GameCanvas.actionQueue.length; ++i) {
            if (GameCanvas.actionQueue[i] == scriptId) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private static void flushPendingInput() {
        if (GameCanvas.player == null) {
            return;
        }
        int i;
        // i becomes the first flagged slot, or the queue length if none is flagged; the block
        // below runs only once actionsDone has passed that slot.
        for (i = 0x0; i < GameCanvas.actionFlags.length && GameCanvas.actionFlags[i] == 0x0; ++i) {}
        if (GameCanvas.actionsDone > i) {
            if (GameCanvas.flags[0x6] > 0x0) {
                // The pending value in flags[6] moves into flags[4].
                GameCanvas.flags[0x4] = GameCanvas.flags[0x6];
                GameCanvas.flags[0x6] = 0x0;
            }
            if (GameCanvas.autoPlay) {
                GameCanvas.saveState(false, 0x2);
            }
        }
    }

    private static boolean isSaveVersionOne() {
        return GameCanvas.saveVersion == 0x1;
    }

    // Record layout: four header bytes, the animFlags bytes, then the firstRun flag
    private static void loadSaveData() {
        GameCanvas.saveData = GameCanvas.readRecord(0x1);
        if (GameCanvas.saveData == null) {
            // With no record, defaults are applied and written at once, so the next load finds
            // one.
            GameCanvas.ensureRecords(0x2);
            GameCanvas.writeSaveData();
        }
        else {
            int pos = 0x0;
            // Fields are read unsigned; the record must hold at least nine bytes.
            GameCanvas.saveVersion = (GameCanvas.saveData[pos++] & 0xFF);
            GameCanvas.animStart = (GameCanvas.saveData[pos++] & 0xFF);
            GameCanvas.canMove = ((GameCanvas.saveData[pos++] & 0xFF) == 0x1);
            GameCanvas.difficultyLevel = (GameCanvas.saveData[pos++] & 0xFF);
            for (int i = 0x0; i < GameCanvas.animFlags.length; ++i) {
                // The animFlags bytes are kept signed, as stored.
                GameCanvas.animFlags[i] = GameCanvas.saveData[pos++];
            }
            GameCanvas.firstRun = ((GameCanvas.saveData[pos] & 0xFF) == 0x1);
        }
    }

    private static void writeSaveData() {
        if (GameCanvas.saveData == null) {
            // The size matches the layout read by loadSaveData (4 + 4 + 1); a buffer returned by
            // readRecord is reused as is.
            GameCanvas.saveData = new byte[0x9];
        }
        int pos = 0x0;
        // Each value is cut to its low byte, so values above 255 do not survive a reload.
        GameCanvas.saveData[pos++] = (byte) GameCanvas.saveVersion;
        GameCanvas.saveData[pos++] = (byte) GameCanvas.animStart;
        GameCanvas.saveData[pos++] = (byte) (GameCanvas.canMove ? 0x1 : 0x0);
        GameCanvas.saveData[pos++] = (byte) GameCanvas.difficultyLevel;
        for (int i = 0x0; i < GameCanvas.animFlags.length; ++i) {
            GameCanvas.saveData[pos++] = GameCanvas.animFlags[i];
        }
        GameCanvas.saveData[pos] = (byte) (GameCanvas.firstRun ? 0x1 : 0x0);
        GameCanvas.writeRecord(0x1, GameCanvas.saveData);
    }

    /**
     * Record layout: byte 0 is the kind (0 full, anything else partial), bytes 1 to 4 an int, 5
     * animStart, 6 colOffset, 7 to 17 level, position and player stats, then seven flag bytes
     * ending at 25. With mode 1, player stats, colOffset and per-item values are only stepped
     * over, but animStart, level, position and flags are still taken from the record. Returns
     * quietly when record 2 is absent.
     */
    private static void loadSave(final int mode) {
        progressData = readRecord(2);
        if (progressData == null) {
            return;
        }
        int pos = 0;
        // Bytes are read with & 0xFF, so byte fields hold 0 to 255 and larger values written by
        // saveState come back wrapped.
        final int kind = (progressData[pos++] & 0xFF);
        if (mode != 1) {
            player.attributes[4] = readInt(progressData, pos);
        }
        pos += 4;
        animStart = (progressData[pos++] & 0xFF);
        if (mode != 1) {
            colOffset = (progressData[pos++] & 0xFF);
        }
        else {
            ++pos;
        }
        if (kind == 0) {
            currentLevel = (progressData[pos++] & 0xFF);
            actionsDone = (progressData[pos++] & 0xFF);
            player.sprite.setPixelX(readShort(progressData, pos));
            pos += 2;
            player.sprite.setPixelY(readShort(progressData, pos));
            pos += 2;
            if (mode != 1) {
                player.attributes[9] = readShort(progressData, pos);
                pos += 2;
                player.attributes[5] = readShort(progressData, pos);
                pos += 2;
                player.attributes[13] = (progressData[pos++] & 0xFF);
            }
            else {
                pos += 5;
            }
        }
        else {
            // A partial record has no level, position or stats, but the header still spans 18
            // bytes.
            pos = 18;
        }
        System.arraycopy(progressData, pos, flags, 0, 7);
        pos += 7;
        // Slot flags and animTable flags share one bit stream, eight per byte; a partly filled
        // last byte is skipped afterwards.
        int bit = 0;
        for (int i = 0; i < enabledSlots.length; ++i) {
            if (mode != 1) {
                enabledSlots[i] = isBitSet(progressData[pos], bit);
            }
            if (++bit >= 8) {
                bit = 0;
                ++pos;
            }
        }
        for (int j = 0; j < animTable.length; ++j) {
            if (mode != 1) {
                animTable[j][4] = (isBitSet(progressData[pos], bit) ? 1 : 0);
            }
            if (++bit >= 8) {
                bit = 0;
                ++pos;
            }
        }
        if (bit != 0) {
            ++pos;
        }
        // Each bank entry takes two bytes: its value for [5], then 1 when [4] was negative. In a
        // partial record the value is applied only to entries whose [0] is 1.
        for (int k = 0; k < pickupTable.length; ++k) {
            if (kind == 0 || pickupTable[k][0] == 1) {
                if (mode != 1) {
                    pickupTable[k][5] = (short)(progressData[pos++] & 0xFF);
                }
                else {
                    ++pos;
                }
            }
            else {
                ++pos;
            }
            if (mode != 1) {
                final byte b;
                if ((b = progressData[pos]) == 1) {
                    pickupTable[k][4] = -1;
                }
            }
            ++pos;
        }
        for (int l = 0; l < screenModeActors.length; ++l) {
            for (int j = 0; j < screenModeActors[l].length; ++j) {
                if (mode != 1) {
                    screenModeActors[l][j].attributes[6] = (progressData[pos] & 0xFF);
                }
                ++pos;
            }
        }
        // Clip sprite bytes and animBytes exist only in full records. A partial record is
        // rewritten at once as a new full record.
        if (kind == 0) {
            for (int i = 0; i < clipSprites.length; ++i) {
                for (int j = 0; j < clipSprites[i].length; ++j) {
                    if (mode != 1) {
                        clipSprites[i][j].attributes[6] = (progressData[pos] & 0xFF);
                    }
                    ++pos;
                }
            }
            if (mode != 1) {
                System.arraycopy(progressData, pos, animBytes, 0, animBytes.length);
            }
        }
        else {
            saveState(true, 0);
        }
    }

    private static void saveState(final boolean newBuffer, int kind) {

        // newBuffer forces a new buffer, and kind is written to byte 0. kind == 2 is a refresh that
        // runs only against an existing buffer and is then stored as kind 0.
        if (newBuffer || progressData == null || kind == 2) {
            if (kind == 2) {
                if (newBuffer || progressData == null) {
                    return;
                }
            }
            // Reserves total/8 + total%8 bytes for the packed bits, never fewer than the packed
            // bits need. For example, 20 flags reserve 2 + 4 = 6 bytes and use 3.
            int bitBytes = (enabledSlots.length + animTable.length) / 8 + (enabledSlots.length + animTable.length) % 8;
            int tileCount = 0;
            for (int i = 0; i < screenModeActors.length; ++i) {
                tileCount += screenModeActors[i].length;
            }
            for (int j = 0; j < clipSprites.length; ++j) {
                tileCount += clipSprites[j].length;
            }
            // 25 header bytes, the bit area, animBytes, two bytes per bank entry and one per bonus
            // and clip sprite.
            final int size = 25 + bitBytes + animBytes.length + (pickupTable.length << 1) + tileCount;
            // an existing buffer that is too small is left untouched when refreshing
            if (kind == 2 && progressData != null && size > progressData.length) {
                return;
            }
            if (newBuffer || progressData == null) {
                progressData = new byte[size];
            }
        }

        // A refresh first pulls level, position, animStart and flags back from the stored record
        // through loadSave(1), keeping only the live flags[4]. Player stats and per-item values
        // are then written from live state.
        if (kind == 2) {
            final int liveFlag = flags[4] & 0xFF;

            loadSave(1);
            clampNodeFlags(actionsDone);
            flags[4] = (byte)liveFlag;
            kind = 0;
        }

        int n5 = 0;
        // Fields go in the order loadSave reads them, so a change here needs the same change
        // there. Shorts and bytes are truncated on write.
        progressData[0] = (byte)kind;
        final int afterInt = writeInt(progressData, 1, player.attributes[4]);
        progressData[afterInt] = (byte)animStart;
        progressData[afterInt + 1] = (byte)colOffset;
        progressData[afterInt + 2] = (byte)currentLevel;
        progressData[afterInt + 3] = (byte)actionsDone;
        final int afterX = writeShort(progressData, afterInt + 4, (short)player.sprite.getPixelX());
        final int afterY = writeShort(progressData, afterX, (short)player.sprite.getPixelY());
        final int afterGauge = writeShort(progressData, afterY, (short)player.attributes[9]);
        final int afterStat5 = writeShort(progressData, afterGauge, (short)player.attributes[5]);
        progressData[afterStat5] = (byte)player.attributes[13];
        System.arraycopy(flags, 0, progressData, afterStat5 + 1, 7);
        int pos = afterStat5 + 8;
        int bit = 0;
        for (int j = 0; j < enabledSlots.length; ++j) {
            progressData[pos] = (byte)setBit(progressData[pos], bit, enabledSlots[j]);
            if (++bit >= 8) {
                bit = 0;
                ++pos;
            }
        }
        for (int k = 0; k < animTable.length; ++k) {
            progressData[pos] = (byte)setBit(progressData[pos], bit, animTable[k][4] == 1);
            if (++bit >= 8) {
                bit = 0;
                ++pos;
            }
        }
        if (bit != 0) {
            ++pos;
        }
        for (int l = 0; l < pickupTable.length; ++l) {
            progressData[pos] = (byte)pickupTable[l][5];
            ++pos;
            progressData[pos] = (byte)((pickupTable[l][4] < 0) ? 1 : 0);
            ++pos;
        }
        for (int i = 0; i < screenModeActors.length; ++i) {
            for (int j = 0; j < screenModeActors[i].length; ++j) {
                progressData[pos] = (byte)screenModeActors[i][j].attributes[6];
                ++pos;
            }
        }
        // Only kind 0 writes clip sprite bytes and animBytes, matching what loadSave expects of a
        // full record.
        if (kind == 0) {
            for (int i = 0; i < clipSprites.length; ++i) {
                for (int j = 0; j < clipSprites[i].length; ++j) {
                    progressData[pos] = (byte)clipSprites[i][j].attributes[6];
                    ++pos;
                }
            }
            System.arraycopy(animBytes, 0, progressData, pos, animBytes.length);
        }
        writeRecord(2, progressData);
        saveVersion = 1;
        writeSaveData();
    }

    private static void handleKeys() {
        handleMenuInput();
        // The highlighted row's item id picks the target: 10 animStart, 9 actionsDone, 22
        // autoPlay, 44 difficultyLevel, anything else currentLevel (0 to the last room).
        final int itemId = moveTable[menuScene][menuSelection];
        // This mask group lowers the value. Decrements stop at 0, and difficultyLevel wraps from 0 to
        // 2.
        if ((dataPos & 0x1010) != 0x0) {
            if (itemId == 10) {
                if (animStart > 0) {
                    --animStart;
                    markRedraw();
                }
            }
            else if (itemId == 9) {
                if (actionsDone > 0) {
                    --actionsDone;
                    markRedraw();
                }
            }
            else if (itemId == 22) {
                autoPlay = !autoPlay;
                markRedraw();
            }
            else if (itemId == 44) {
                if (--difficultyLevel < 0) {
                    difficultyLevel = 2;
                }
                markRedraw();
            }
            else if (currentLevel > 0) {
                --currentLevel;
                markRedraw();
            }
        }
        else if ((dataPos & 0x2040) != 0x0) {
            if (itemId == 10) {
                ++animStart;
            }
            else if (itemId == 9) {
                ++actionsDone;
            }
            else if (itemId == 22) {
                autoPlay = !autoPlay;
            }
            else if (itemId == 44) {
                if (++difficultyLevel > 2) {
                    difficultyLevel = 0;
                }
                markRedraw();
            }
            else if (currentLevel < frameOffsets[3].length - 1) {
                // up to the last room, by the room names of page 3
                ++currentLevel;
            }
            markRedraw();
        }
        else if ((dataPos & 0x4020) != 0x0) {
            if (autoPlay) {
                progressData = null;
            }
            enterLevel(2);
        }
        setCellPosition(0, actionsDone);
    }

    private static void paintMenu(final Graphics graphics) {
        final int[] layout = defaultSlots[menuStyle];
        final int[] items = moveTable[menuScene];
        final Sprite sprite = backgroundSprites[layout[0]];
        final int rowHeight = baseHeight(sprite);
        final int rowGap = layout[5];
        // Rows are entries 2 to length-3 of the move table. Entry 0 is the text page for plain
        // rows, and the last two are icon ids, with -1 for none. The block is centred on layout[4]:
        // height 20, gap 8 and three rows give 76, so the first row sits at 160 - 38 = 122.
        final int blockHeight = rowHeight * (items.length - 4) + rowGap * (items.length - 4 - 1);
        int rowY = layout[4] - ((blockHeight >> 1));
        drawBuffer(graphics);
        drawTiledBuffer(graphics, 0, rowY - (rowHeight + rowGap >> 1), GAME_FRAME_WIDTH, blockHeight + rowHeight + rowGap);
        int row = 2;
        while (row < items.length - 2) {
            if (row == menuSelection) {
                sprite.setPalette(layout[1]);
                graphics.setColor(16766472);
                graphics.fillRect(0, rowY - (rowGap >> 1), GAME_FRAME_WIDTH, rowHeight + rowGap);
            }
            else {
                sprite.setPalette(layout[3]);
            }
            if (items[row] == 10) {
                // Displayed one-based.
                setCellPosition(0, animStart + 1);
            }
            else if (items[row] == 9) {
                setCellPosition(0, actionsDone);
            }
            // The row at index 3 always shows currentLevel from page 3, whatever its item id.
            if (row == 3) {
                drawPage(graphics, backgroundSprites, null, 3, currentLevel, layout[0], 120, rowY, 17);
            }
            else if (items[row] == 22) {
                if (autoPlay) {
                    drawPage(graphics, backgroundSprites, null, 1, 21, layout[0], 120, rowY, 17);
                }
                else {
                    drawPage(graphics, backgroundSprites, null, 1, 22, layout[0], 120, rowY, 17);
                }
            }
            else if (items[row] == 44) {
                // Difficulty 0 to 2 selects text entries 0x2C to 0x2E.
                drawPage(graphics, backgroundSprites, null, 1, 0x2C + difficultyLevel, layout[0], 120, rowY, 17);
            }
            else {
                drawPage(graphics, backgroundSprites, null, items[0], items[row], layout[0], 120, rowY, 17);
            }
            rowY += rowHeight + rowGap;
            ++row;
        }
        if (items[items.length - 1] > -1) {
            paintIcon(graphics, items[items.length - 1], 8);
        }
        if (items[items.length - 2] > -1) {
            paintIcon(graphics, items[items.length - 2], 4);
        }
        needsRedraw = false;
    }

    private static void resetLimits() {
        currentMission = 0;
        // 1638400 is 100 << 14, the 14-bit fixed point used by the camera fields.
        savedCameraLimit = 1638400;
        doorState = 6;
    }

    private static void resetDrawList(final boolean clear) {
        autoPlayStep = 0;
        if (clear) {
            for (int i = 0; i < drawList.length; ++i) {
                drawList[i] = null;
            }
        }
    }

    private static void addToDrawList(final Actor actor) {
        // The cap equals drawList's length; actors beyond 50 are left out of this frame without
        // notice.
        if (autoPlayStep >= 50) {
            return;
        }
        int keyHigh;
        int keyLow;
        Actor keyedActor;
        // The sort key is y << 8 plus x, so actors lower on screen draw later and x breaks ties
        // within the 240-pixel width. Type 10 with attributes[7] == 1 is shifted 320 rows down so it
        // draws after every on-screen actor. Type 14 with an anchor in attributes[5] takes the anchor's
        // key plus 1, so it draws just after the anchor.
        if (actor.type == 10 && actor.attributes[7] == 1) {
            keyHigh = (actor.sprite.getPixelY() + 320 << 8) + actor.sprite.getPixelX();
            keyLow = 240;
            keyedActor = actor;
        }
        else if (actor.type == 14 && actor.attributes[5] >= 0) {
            final Actor anchorActor = roomActors[currentLevel][actor.attributes[5]];
            keyHigh = (anchorActor.sprite.getPixelY() << 8) + anchorActor.sprite.getPixelX();
            keyLow = 1;
            keyedActor = actor;
        }
        else {
            keyHigh = actor.sprite.getPixelY() << 8;
            keyLow = actor.sprite.getPixelX();
            keyedActor = actor;
        }
        keyedActor.sortKey = keyHigh + keyLow;
        drawList[autoPlayStep++] = actor;
    }

    private static void sortDrawList() {
        quickSort(0, autoPlayStep - 1);
    }

    /**
     * Hoare-style quicksort over drawList from lo to hi inclusive, with the middle key as pivot. It
     * needs at least one element, which collectVisible checks. Equal keys may swap order between
     * frames.
     */
    private static void quickSort(int lo, int hi) {
        int left = lo;
        int right = hi;
        final int sortKey = drawList[left + right >> 1].sortKey;
        do {
            while (left < hi && drawList[left].sortKey < sortKey) {
                ++left;
            }
            while (right > lo && drawList[right].sortKey > sortKey) {
                --right;
            }
            if (left <= right) {
                final Actor actor = drawList[left];
                drawList[left] = drawList[right];
                drawList[right] = actor;
                ++left;
                --right;
            }
        } while (left < right);
        if (lo < right) {
            quickSort(lo, right);
        }
        if (hi > left) {
            quickSort(left, hi);
        }
    }

    private static void addVisibleEntities(final Actor[] entities, final int count) {
        if (entities == null) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            // Skips type 1 actors whose layer in attributes[16] is not the current one. It also skips
            // type 14 actors unless attributes[6] is 1 and, while hintTimer is 0, attributes[0] is -1.
            // Elements must not be null.
            if (!((entities[i].type == 1 && entities[i].attributes[16] != currentLevel) || (entities[i].type == 14 && (entities[i].attributes[6] != 1 || (hintTimer == 0 && entities[i].attributes[0] != -1)))) && isObjectOnScreen(entities[i].sprite)) {
                addToDrawList(entities[i]);
            }
        }
    }

    private static void collectVisible() {
        resetDrawList(false);
        addVisibleEntities(roomActors[currentLevel], roomActors[currentLevel].length);
        addVisibleEntities(backSprites[currentLevel], backSprites[currentLevel].length);
        addVisibleEntities(spriteGrid[currentLevel], spriteGrid[currentLevel].length);
        addVisibleEntities(clipSprites[currentLevel], clipSprites[currentLevel].length);
        if (hintTimer != 0) {
            addVisibleEntities(screenModeActors[currentLevel], screenModeActors[currentLevel].length);
        }
        if (isObjectOnScreen(player.sprite)) {
            player.sortKey = (player.sprite.getPixelY() << 8) + player.sprite.getPixelX();
            addToDrawList(player);
        }
        // The held unit and the dragged entity are added only while their recorded layer is above
        // 0 and differs from the current one.
        if (extraUnit != null && extraUnitLevel > 0 && extraUnitLevel != currentLevel) {
            addToDrawList(extraUnit);
        }
        if (dragEntity != null && cursorId > 0 && cursorId != currentLevel) {
            addToDrawList(dragEntity);
        }
        if (autoPlayStep > 0) {
            sortDrawList();
        }
    }

    /**
     * Redraws the map tiles that must appear in front of one actor. frameBox is the actor's frame box
     * in world pixels (x0, y0, x1, y1), turned into 16-pixel tile cells, and spriteY is the actor's y.
     * Cells outside bankBlocks are skipped.
     */
    public static void paintTileLayer(final Graphics graphics, final int[] frameBox, final int spriteY, final boolean coverRuns) {
        final int firstCol = frameBox[0] / 16;
        final int firstRow = frameBox[1] / 16;
        final int lastCol = frameBox[2] / 16;
        final int lastRow = frameBox[3] / 16;
        // Rows run bottom-up; bankBlocks and mapGrid are indexed by column first, then row.
        for (int i = lastRow; i >= firstRow; --i) {
            for (int j = firstCol; j <= lastCol; ++j) {
                if (j >= 0 && j < bankBlocks.length) {
                    if (i >= 0 && i < bankBlocks[j].length) {
                        int runEnd = -1;
                        if (coverRuns) {
                            // With coverRuns set, this scans down from row i to the first row without bit
                            // 0x2, so runEnd ends one past the bottom of that run; rows 5 to 7 flagged
                            // give runEnd = 8.
                            for (runEnd = i; i <= lastRow && runEnd < bankBlocks[j].length; ++runEnd) {
                                if ((bankBlocks[j][runEnd] & 0x2) == 0x0) {
                                    break;
                                }
                            }
                        }
                        // Bit 0x4 tiles always cover the actor. Bit 0x2 tiles cover it only when coverRuns
                        // is set and the actor's y is above the run's bottom edge; for runEnd = 8 that
                        // means y below 128.
                        if ((bankBlocks[j][i] & 0x4) != 0x0 || (coverRuns && (bankBlocks[j][i] & 0x2) != 0x0 && spriteY < runEnd * 16)) {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            // Clips to the actor's frame box so the redrawn tile overpaints only
                            // the area the actor occupies. The previous clip is restored right
                            // after.
                            graphics.clipRect(-(cameraX >> 14) + 0 + frameBox[0], -(cameraY >> 14) + 0 + frameBox[1], frameBox[2] - frameBox[0], frameBox[3] - frameBox[1]);
                            sprites[5].drawFrame(graphics, mapGrid[j][i] & 0xFFFF, -(cameraX >> 14) + 0 + j * 16, -(cameraY >> 14) + 0 + i * 16, 0);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
            }
        }
    }

    private static void paintAll(final Graphics graphics) {
        // Type 20 entities are drawn before any sorted actor, so they always sit underneath.
        for (int i = 0; i < allEntities[currentLevel].length; ++i) {
            Actor actor;
            if ((actor = allEntities[currentLevel][i]).type == 20) {
                Actor.drawAttrsAt(graphics, actor.attributes, actor.sprite.getPixelX() - (cameraX >> 14) + 0, actor.sprite.getPixelY() - (cameraY >> 14) + 0);
            }
        }
        for (int j = 0; j < autoPlayStep; ++j) {
            drawList[j].paint(graphics, true);
            final int[] frameBox = drawList[j].sprite.getBounds();
            // After each actor, foreground tiles over its box are repainted. Type 10 actors drawn
            // on top, and the bank actor in state 7 step 3, stay uncovered. Type 0 actors, the
            // dragged entity and the held unit are also covered by 0x2 tiles.
            if ((drawList[j].type != 10 || drawList[j].attributes[7] == 0) && (drawList[j].type != 14 || gameState != 7 || stateArg != 3 || drawList[j] != bankActor)) {
                paintTileLayer(graphics, frameBox, drawList[j].sprite.getPixelY(), drawList[j].type == 0 || drawList[j] == dragEntity || drawList[j] == extraUnit);
            }
            if (drawList[j].type == 1 || drawList[j].type == 11) {
                drawObjectIndicator(graphics, drawList[j]);
            }
        }
        drawAreaShades(graphics);
        drawSelection(graphics);
        drawUnitStatus(graphics);
        drawPlayerMarker(graphics);
        drawTicker(graphics);
        paintPlayerHud(graphics);
        if (activeSprite != null && stateArg == 0) {
            paintTargetInfo(graphics);
        }
        drawSlots(graphics);
        drawBonus(graphics);
        renderDoorDialog(graphics);
        // Later overlays use the full 240 by 320 screen rather than the last tile clip.
        graphics.setClip(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
        drawSlideBars(graphics);
        renderDoorSeq(graphics);
        switch (stateArg) {
            case 1: {
                drawScriptOverlay(graphics);
                break;
            }
            case 2: {
                paintGame(graphics);
                break;
            }
            case 3: {
                paintAction(graphics);
                break;
            }
        }
        Actor.inUse = false;
        // Type 21 entities are drawn for every layer; type 22 only on the current one, when
        // attributes[0] is 1.
        for (int k = 0; k < allEntities.length; ++k) {
            for (int l = 0; l < allEntities[k].length; ++l) {
                switch (allEntities[k][l].type) {
                    case 21: {
                        Actor.drawAttrs(graphics, allEntities[k][l].attributes);
                        break;
                    }
                    case 22: {
                        if (k == currentLevel && allEntities[k][l].attributes[0] == 1) {
                            Actor.drawAttrsAlt(graphics, allEntities[k][l].attributes, allEntities[k][l].sprite.getPixelX(), allEntities[k][l].sprite.getPixelY());
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void renderWorld() {
        drawTileRegion(backBuffer, mapGrid, sprites[5], cameraX >> 14, cameraY >> 14, 0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
        paintAll(backBuffer);
        setBufferClip();
    }

    private static void startDrag(final int scriptId, final int amount, final int stepPercent) {
        if (activeSprite == null) {
            return;
        }
        resetDragState();
        GameCanvas.dragScript = scriptId;
        GameCanvas.cacheMisses = amount;
        // A percentage of amount; for example, 40 steps at stepPercent = 25 give 10.
        cameraRow = amount * stepPercent / 100;
        dragEntity = activeSprite;
        releaseTiles(dragEntity);
        // The original position and depth are kept so stopDrag can put the entity back.
        drawCount = dragEntity.sprite.getPixelX();
        drawOffset = dragEntity.sprite.getPixelY();
        GameCanvas.dragStartDepth = dragEntity.sprite.depth;
        cursorId = currentLevel;
        GameCanvas.dragTimer = getSectionByte(findSectionIndex(player), 4);
        final int value = dragEntity.attributes[2];
        final int value2 = dragEntity.attributes[3];
        // Columns 4 and 5 swap attributes[2] and attributes[3] into board width and height, while 6 and 7
        // keep their order. Any other column leaves board size and player cell unchanged.
        switch (getColumn(GameCanvas.dragStartDepth)) {
            case 4: {
                dragWidth = value2;
                dragHeight = value;
                Actor.setKeyState(1028);
                movePlayerCell(0, true);
                break;
            }
            case 5: {
                dragWidth = value2;
                dragHeight = value;
                Actor.setKeyState(2304);
                movePlayerCell(1, true);
                break;
            }
            case 6: {
                dragWidth = value;
                dragHeight = value2;
                Actor.setKeyState(4112);
                movePlayerCell(2, true);
                break;
            }
            case 7: {
                dragWidth = value;
                dragHeight = value2;
                Actor.setKeyState(8256);
                movePlayerCell(3, true);
                break;
            }
        }
        Actor.attachSprite(player.sprite);
        // The view limit is widened to 80 while dragging; stopDrag sets it back to 45.
        setViewBounds(0, 80, 0, 45);
        final int[] frameBox = getFrameBounds(sprites[12], 43);
        // Energy starts at the frame width in 14-bit fixed point. decayEnergy drains 8192, half a
        // pixel, per frame delta, so a 40-pixel width lasts 80 units.
        GameCanvas.dragFromLayer = frameBox[2] - frameBox[0] << 14;
    }

    private static void stopDrag(final Actor actor, final int map, final int newDepth, final boolean skipping) {
        if (isDragging()) {
            // An active drag is cancelled: the entity returns to its saved position and is
            // re-placed only if still on the layer it came from.
            restoreDragState();
            dragEntity.sprite.setPixelX(drawCount);
            dragEntity.sprite.setPixelY(drawOffset);
            movePlayerCell(GameCanvas.dragStartDepth, false);
            followActor(player);
            if (cursorId == currentLevel) {
                occupyTiles(dragEntity, true);
            }
            dragEntity = null;
        }
        setViewBounds(0, 45, 0, 45);
        if (extraUnit != null && actor != null) {
            int slot;
            // Matches by identity of the attrs array. If nothing matches, the old extraUnit object
            // is still moved.
            for (slot = 0; slot < spriteGrid[map].length && spriteGrid[map][slot].attributes != extraUnit.attributes; ++slot) {}
            if (slot < spriteGrid[map].length) {
                extraUnit = spriteGrid[map][slot];
                extraUnit.attributes[16] = map;
            }
            // Placed one pixel lower so its sort key falls just after the actor's.
            extraUnit.sprite.setPixelPosition(actor.sprite.getPixelX(), actor.sprite.getPixelY() + 1);
            extraUnit.sprite.setDepth(newDepth);
        }
        if (!skipping) {
            Actor.clearSelection();
        }
        // Hold and drag markers are cleared whichever path ran.
        extraUnit = null;
        extraUnitLevel = -1;
        cursorId = -1;
        Actor.setActorState(player, Actor.stateIdle);
    }

    private static void setHighlight(final Actor extraUnit) {
        GameCanvas.extraUnit = extraUnit;
        // Records the layer so collectVisible can still draw the unit after a layer change.
        extraUnitLevel = currentLevel;
        if (extraUnit != null && dragEntity != null) {
            extraUnit.sprite.setDepth(dragEntity.sprite.depth);
        }
    }

    public static boolean isDragging() {
        if (dragEntity != null) {
            return true;
        }
        return false;
    }

    private static void decayEnergy() {
        GameCanvas.dragFromLayer -= 8192 * getFrameDelta();
        // Energy never goes below zero.
        if (GameCanvas.dragFromLayer < 0) {
            GameCanvas.dragFromLayer = 0;
        }
    }

	/////// Update
	private static void updatePlayer() {
		if (isDragging()) {

			decayEnergy();

			Actor.totalTime += frameTime;

			if (extraUnit != null)
				updateIndicator(extraUnit.attributes[9], 0);

			// The first group of columns puts the dragged entity 2 pixels above the player, and
			// the second group puts it 1 pixel below. The extra unit always sits 1 pixel below the
			// entity. Other columns keep its y.
			switch (getColumn(dragEntity.sprite.currentAnimation)) {

				case 0:
				case 2:
				case 3:
				case 8:
				case 10:
				case 11:
				case 12:
				case 15:
				case 16:
				case 18:
					dragEntity.sprite.setPixelY(player.sprite.getPixelY() - 2);
					if (extraUnit != null)
						extraUnit.sprite.setPixelY(player.sprite.getPixelY() - 1);
					break;
				case 1:
				case 9:
				case 13:
				case 14:
				case 17:
				case 19:
					dragEntity.sprite.setPixelY(player.sprite.getPixelY() + 1);
					if (extraUnit != null)
						extraUnit.sprite.setPixelY(player.sprite.getPixelY() + 2);
					break;
			}

			dragEntity.sprite.setPixelX(player.sprite.getPixelX());
			if (extraUnit != null) {
				extraUnit.sprite.setPixelX(player.sprite.getPixelX());
				// attributes[9] is raised back to dragTimer. Each time this happens it sets cacheMisses to
				// -1 and fires trigger 0, sound 34 and runScript.
				if (extraUnit.attributes[9] < dragTimer) {
					cacheMisses = -1;
					extraUnit.attributes[9] = dragTimer;
					Actor.setAction(0, player);
					playSound(34);
					runScript(dragScript);
				}
			}
		}

	}

	/**
	 * 3332 is the union of 1028 and 2304. Those masks shrink the width, other masks grow the
	 * height, and then width and height swap. With width 4 and height 2, mask 1028 gives width 2,
	 * height 3, and mask 4112 gives width 3, height 4.
	 */
	public static void swapDimensions(int direction) {
		if ((direction & 3332) != 0)
			dragWidth--;
		else
			dragHeight++;

		int tempW = dragWidth;
		dragWidth = dragHeight;
		dragHeight = tempW;
	}

	public static void damageExtraUnit(int damage) {
		if (extraUnit != null) {

			switch (difficultyLevel) {
				case 0:
					// Integer division truncates toward zero. For damage = 10, mode 0 gives 7, mode 1
					// gives 13 and mode 2 gives 22. Other modes leave damage unchanged.
					damage += (damage * -30) / 100;
					break;
				case 1:
					damage += (damage * 35) / 100;
					break;
				case 2:
					damage += (damage * 120) / 100;
					break;
			}

			int oldHealth = extraUnit.attributes[9];
			extraUnit.attributes[9] -= damage;
			startFlash(oldHealth, extraUnit.attributes[9], 50, damage, 0);

			Actor.hitCount++;
			// Only a positive cacheMisses is reduced, and it is clamped at 0, so a -1 set on the
			// player path survives a hit.
			if (cacheMisses > 0) {
				cacheMisses -= cameraRow;
				if (cacheMisses < 0)
					cacheMisses = 0;
			}
		}
	}

	public static void turnFromKeys(int keys, int id) {
		int dirIndex = -1;

		// Picks an index from 12 to 19 from the held direction and whether id holds a given mask
		// of the other axis. Keys with none of the four masks change nothing.
		if ((keys & 1028) != 0) {
			if (((id) & 4112) != 0)
				dirIndex = 12;
			else
				dirIndex = 16;
		} else if ((keys & 2304) != 0) {
			if (((id) & 4112) != 0)
				dirIndex = 17;
			else
				dirIndex = 13;
		} else if ((keys & 4112) != 0) {
			if (((id) & 1028) != 0)
				dirIndex = 18;
			else
				dirIndex = 14;
		} else if ((keys & 8256) != 0) {
			if (((id) & 1028) != 0)
				dirIndex = 15;
			else
				dirIndex = 19;
		}

		if (dirIndex != -1)
			movePlayerCell(dirIndex, false);
	}

	/**
	 * Turn the dragged entity towards a single direction key. In Actor modes
	 * 2, 3, 4, 6 and 7 the direction index is offset by 8.
	 *
	 * @param id
	 */
	public static void handleDirectionKey(int id) {

		int dirIndex = -1;

		// Direções
		switch (id) {
			case 1028:
				dirIndex = 0;
				break;
			case 2304:
				dirIndex = 1;
				break;
			case 4112:
				dirIndex = 2;
				break;
			case 8256:
				dirIndex = 3;
				break;
		}

		switch (Actor.mode) {
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				dirIndex += 8;
				break;
		}
		if (dirIndex != -1)
			movePlayerCell(dirIndex, true);
	}

	/**
	 * Set the animation of the dragged entity (and of the extra unit) to the
	 * given direction within the current row of 20 animations.
	 *
	 * @param dirIndex
	 *            direction index inside the row
	 * @param follow
	 *            true to follow the entity when its direction changes in mode 0
	 */
	private static void movePlayerCell(int dirIndex, boolean follow) {
		if (isDragging()) {
			int animation = dirIndex;

			int oldColumn = getColumn(dragEntity.sprite.currentAnimation);
			if ((animation += getRow(dragStartDepth) * 20) != dragEntity.sprite.currentAnimation) {
				dragEntity.sprite.setAnimation(animation);
				if (extraUnit != null)
					extraUnit.sprite.setAnimation(animation);
			}

			// oldColumn holds the column from before the change. A changed column in mode 0 schedules
			// followActorDelayed.
			if (follow && oldColumn != getColumn(dragEntity.sprite.currentAnimation))
				if (Actor.mode == 0)
					followActorDelayed(dragEntity, 666);
		}
	}

	/**
	 * Counts steps of 20 only while count exceeds 20, so 20 gives row 0, 21 and 40 give row 1, and
	 * 41 gives row 2.
	 */
	private static int getRow(int count) {
		int row = 0;
		while (count > 20) {
			count -= 20;
			row++;
		}
		return row;
	}

	private static int getColumn(int animation) {
		// The row comes from dragStartDepth, not from animation, so this gives a column only for animations
		// in dragStartDepth's row. For example, dragStartDepth 45 gives row 2, and animation 47 then gives column
		// 7.
		return animation - getRow(dragStartDepth) * 20;
	}

	public static boolean isCompatible(int maskA, int maskB) {
		// False when either mask is 0 or the two are opposite (1028 and 2304, 4112 and 8256). The
		// same or a perpendicular direction is compatible.
		if (maskA == 0 || maskB == 0
				|| (maskA & 1028) != 0
				&& (maskB & 2304) != 0
				|| (maskA & 2304) != 0
				&& (maskB & 1028) != 0
				|| (maskA & 8256) != 0
				&& (maskB & 4112) != 0
				|| (maskA & 4112) != 0
				&& (maskB & 8256) != 0) {
			return false;
		}
		return true;
	}

	public static boolean canMove(int keys, int id) {
		if (isDragging()) {
			// Shared bits between the masks skip the path check. Dimensions are swapped by keys
			// before the wall test and by id after it.
			if ((keys & id) != 0 || !isPathBlocked(keys, id)) {
				swapDimensions(keys);
				if (!hitsWall(player.sprite.getPixelX(), player.sprite.getPixelY(), keys, keys,
					0)) {
					swapDimensions(id);
				} else {
					swapDimensions(id);
					return false;
				}
			} else
				return false;
		}

		return true;

	}

	/**
	 * Determine whether a path is blocked, in a direction.
	 *
	 * @param keys
	 *            current direction
	 * @param id
	 *            new direction
	 * @return true if a tile of the path is blocked
	 */
	private static boolean isPathBlocked(int keys, int id) {
		int i, j;
		int stepX = 0, stepY = 0;
		int span = 0;
		int col = pixelToTile(player.sprite.getPixelX());
		int row = pixelToTile(player.sprite.getPixelY());

		// 1028 and 2304 walk y by -1 and +1 over a dragHeight square. 4112 and 8256 walk x by -1
		// and +1 over a square of dragWidth - 1. An unknown id leaves span at 0 and reports no
		// block.
		switch (id) {
			case 1028:
				stepX = (keys & 4112) != 0 ? -1
					: 1;
				stepY = -1;
				span = dragHeight;
				break;
			case 2304:
				stepX = (keys & 4112) != 0 ? -1
					: 1;
				stepY = 1;
				span = dragHeight;
				break;
			case 4112:
				stepX = -1;
				stepY = (keys & 1028) != 0 ? -1 : 1;
				span = dragWidth - 1;
				break;
			case 8256:
				stepX = 1;
				stepY = (keys & 1028) != 0 ? -1 : 1;
				span = dragWidth - 1;
				break;
		}

		for (i = 0; i < span; i++)
			for (j = 0; j < span; j++) {
				if (isBlocked(col + j * stepX, row + i * stepY)) {
					return true;
				}

			}
		return false;
	}

	public static void resolveCollision(Sprite2 e, int keys, int id, int reach) {
		int x = e.getPixelX();
		int y = e.getPixelY();

		if (hitsWall(x, y, keys, id, reach)) {
			int dx = 0;
			int dy = 0;
			// Ids 1028 and 2304 probe x offsets, and 4112 and 8256 probe y offsets. Each probe
			// tries 0 to 15 pixels, the positive side before the negative. Whatever distance frees
			// the sprite, it moves only 2 pixels per call.
			for (int offset = 0; offset < 16; offset++) {
				switch (id) {
					case 1028:
					case 2304:
						dx = offset;
						break;
					case 4112:
					case 8256:
						dy = offset;
						break;
				}
				// nudge by 2 pixels (14-bit fixed point) towards the first free side
				if (!hitsWall(x + dx, y + dy, keys, id, reach)
					&& !hitsWall(x + dx, y + dy, keys, id, 0)) {
					if (dx != 0)
						e.fixedX += 32768;
					else
						e.fixedY += 32768;
					Actor.positionAdjusted = true;
					return;
				}
				if (!hitsWall(x - dx, y - dy, keys, id, reach)
					&& !hitsWall(x - dx, y - dy, keys, id, 0)) {
					if (dx != 0)
						e.fixedX -= 32768;
					else
						e.fixedY -= 32768;
					Actor.positionAdjusted = true;
					return;
				}
			}
		}
	}

	/**
	 * Tests four corners around each tile of a dragWidth by dragHeight block ahead of offX, offY
	 * in direction keys. reach pushes the block further out, and step2 -1 pulls the corners in by
	 * one pixel on the axis across id.
	 */
	public static boolean hitsWall(int offX, int offY, int keys, int id, int reach) {
		int startX, startY;
		startX = startY = 0;
		int step1X, step1Y, step2X, step2Y;
		step1X = step2Y = step1Y = step2X = 0;
		int k = 0;
		switch (id) {
			case 1028:
				step2X = -1;
				break;
			case 2304:
				step2X = -1;
				break;
			case 4112:
				step2Y = -1;
				break;
			case 8256:
				step2Y = -1;
				break;
		}
		switch (keys) {
			case 1028:
				startX = offX - 8;
				startY = offY - (16 + reach);
				step1X = 1;
				step1Y = -1;
				k = -1;
				break;
			case 2304:
				startX = offX - 8;
				startY = offY + reach;
				step1X = 1;
				step1Y = 1;
				k = -1;
				break;
			case 4112:
				startX = offX - (16 + reach);
				startY = offY - 16;
				step1X = -1;
				step1Y = 1;
				k = -1;
				break;
			case 8256:
				startX = offX + (16 + reach);
				startY = offY - 16;
				step1X = 1;
				step1Y = 1;
				k = -1;
				break;
		}
		for (int col = 0; col < dragWidth; col++)
			for (int row = 0; row < dragHeight; row++) {
				int topX = startX + tileToPixel(col * step1X);
				int topY = startY + tileToPixel(row * step1Y);

				if (isBlocked(pixelToTile(topX + (8 + step2X) + 0),
					pixelToTile(topY + (8 + step2Y) + k))
					|| isBlocked(pixelToTile(topX - (8 + step2X) + 0),
					pixelToTile(topY + (8 + step2Y) + k))
					|| isBlocked(pixelToTile(topX - (8 + step2X) - 0),
					pixelToTile(topY - (8 + step2Y) - k))
					|| isBlocked(pixelToTile(topX + (8 + step2X) - 0),
					pixelToTile(topY - (8 + step2Y) - k))) {
					return true;
				}
			}
		return false;
	}

	/**
	 * Here tileCol and tileRow are a tile column and row, and direction is the direction. The block matches
	 * hitsWall's, in tiles and without the extra reach. The result is false whenever no entity is
	 * dragged.
	 */
	public static boolean isActorAt(Actor e, int tileCol, int tileRow, int direction) {
		int startX, startY, step1X, step1Y;
		startX = startY = step1X = step1Y = 0;

		if (isDragging()) {
			Sprite2 sprite = e.sprite;
			switch (direction) {
				case 1028:
					startX = pixelToTile(sprite.getPixelX() - 8);
					startY = pixelToTile(sprite.getPixelY() - 16);
					step1X = 1;
					step1Y = -1;
					break;
				case 2304:
					startX = pixelToTile(sprite.getPixelX() - 8);
					startY = pixelToTile(sprite.getPixelY());
					step1X = step1Y = 1;
					break;
				case 4112:
					startX = pixelToTile(sprite.getPixelX() - 16);
					startY = pixelToTile(sprite.getPixelY() - 16);
					step1X = -1;
					step1Y = 1;
					break;
				case 8256:
					startX = pixelToTile(sprite.getPixelX() + 16);
					startY = pixelToTile(sprite.getPixelY() - 16);
					step1X = step1Y = 1;
					break;
			}

			for (int col = 0; col < dragWidth; col++)
				for (int row = 0; row < dragHeight; row++)
					if (startX + col * step1X == tileCol
						&& startY + row * step1Y == tileRow) {
						return true;
					}

		}
		return false;
	}

	/**
	 * Draw the status panel and, when there is an extra unit, its health bar.
	 */
	private static void drawUnitStatus(Graphics graphics) {
		if (isDragging()) {
			if (spriteSets[16].currentAnimation != 3) {
				spriteSets[16].setAnimation(3);
			}
			spriteSets[16].setPixelPosition(0, 0);
			spriteSets[16].draw(graphics);
			if (extraUnit != null) {
				byte[] offsets = sprites[12].getFrameRect(42, 2);
				// dragFromLayer is 14-bit fixed point, and the offset bytes are masked to read as 0 to
				// 255.
				sprites[12].drawFrame(graphics, 43, (dragFromLayer >> 14) + (offsets[0] & 0xff), offsets[1] & 0xff, 0);
				paintPanel(graphics, extraUnit.attributes[9], dragTimer, animTable[extraUnit.attributes[4]][1],
					(dragFromLayer >> 14) + (offsets[0] & 0xff), offsets[1] & 0xff, 1);
			}
		}
	}

	private static void initActor(Actor actor, boolean reset) {
		if (reset) {
			// reset restores attributes[0] from attributes[1]. All attributes from index 2 on are cleared before
			// the kind-specific init, so those inits start from zero.
			actor.attributes[0] = actor.attributes[1];
		}
		int animation = getTargetValue(actor, 31);
		int sheet = getTargetValue(actor, 30);
		actor.sprite.setSheet(sprites[22 + sheet]);
		actor.sprite.setAnimation(animation);
		for (int i = 2; i < actor.attributes.length; i++) {
			actor.attributes[i] = 0;
		}
		switch (resolveTarget(actor).type) {
			case 1:
				Actor.initKindOne(actor);
				return;
			case 2:
				Actor.initKindTwo(actor);
				return;
			case 3:
				Actor.initKindThree(actor);
				return;
			case 4:
				Actor.initKindFour(actor);
				return;
			case 5:
				Actor.initKindFive(actor);
				break;
		}
	}

	/**
	 * Start the given level.
	 *
	 * @param level
	 * @param dead
	 *            true to reset the active actors
	 */
	private static void loadLevel(int level, boolean dead) {
		gridH = level;
		int i, removed;

		if (hasTimer()) {
			drawCurrentFrame();
			changeArg(3);
		}

		// 1638400 is 100 in 14-bit fixed point. A non-positive attributes[4] yields 0 and avoids
		// dividing by zero. For example, baseTime 0 and attributes[4] 10 give 1638400 / 10000 = 163.
		cameraDelay = gridRow[gridH].attributes[4] > 0 ? (1638400 - baseTime)
			/ (gridRow[gridH].attributes[4] * 1000) : 0;

		if (dead) {

			// -1 removes nothing, -2 removes every active actor, and any other value removes
			// actors whose template kind matches. Slots are nulled first, then the count is
			// lowered, then compaction closes the gaps.
			if (gridRow[gridH].attributes[12] != -1) {
				removed = 0;

				for (i = 0; i < activeListCount; i++) {
					Actor template = resolveTarget(activeList[i]);
					if (template.type == gridRow[gridH].attributes[12] || gridRow[gridH].attributes[12] == -2) {
						activeList[i] = null;
						removed++;
					}
				}
				activeListCount -= removed;
				compactActors();
			}

			for (i = 0; i < gridCells[gridH].length; i++) {
				switch (gridCells[gridH][i].type) {
					case 201:
						initActor(gridCells[gridH][i], true);
						addActive(gridCells[gridH][i]);
						break;
				}
			}
			for (i = 0; i < actorCounts.length; i++)
				actorCounts[i] = 0;
		}

		if (gridRow[gridH].attributes[1] == 4) {
			spriteSets[15].setAnimation(0);
			int[] bounds = getFrameBounds(sprites[19], 10);
			i = bounds[2] - bounds[0];
			int j = gridRow[gridH].attributes[2];
			// The x position is attributes[2] times the width of frame 10 of sprites[19].
			spriteSets[15].setPixelPosition(0 + j * i, 265);

		}

		gridW = setBit(gridW, 0, true);

		gridW = setBit(gridW, 4, true);
		recountTypes();

	}

	/**
	 * Check if a condition is true for the current level, given the index of
	 * the condition in the level data.
	 *
	 * @param gridIndex
	 * @return true if condition is true
	 */
	private static boolean checkCondition(int gridIndex) {
		int a, b, c, d;
		int i;

		a = b = c = d = 0;
		// Other indices leave a to d at 0, so they read attributes[0] as their operand.
		switch (gridIndex) {
			case 1:
				a = 2;
				b = 3;
				c = 10;
				d = 11;
				break;
			case 13:
				a = 14;
				b = 15;
				c = 16;
				d = 17;
				break;
		}

		// -1 always passes. 0 passes when only template kind 0 remains active. 1 and 6 compare
		// defeat counts with attributes[a]; when attributes[a] is -1 they require no active actor of that
		// type or kind.
		switch (gridRow[gridH].attributes[gridIndex]) {
			case -1:
				return true;
			case 0:
				int countE = 0;
				for (int idx = 0; idx < activeListCount; idx++) {
					if (resolveTarget(activeList[idx]).type == 0) {
						countE++;
					}
				}
				if ((activeListCount - countE) == 0) {
					return true;
				}
				break;
			case 1:
				if (gridRow[gridH].attributes[a] == -1)
					return colIndex[gridRow[gridH].attributes[b]] == 0;
				if (actorCounts[gridRow[gridH].attributes[b]] >= gridRow[gridH].attributes[a])
					return true;
				break;
			case 2:
				if (checkTimerElapsed(animState, gridRow[gridH].attributes[a]))
					return true;
				break;
			case 3:
				// cameraLimit is 14-bit fixed point, and the shift compares whole units.
				if (((cameraLimit) >> 14) <= gridRow[gridH].attributes[a])
					return true;
				break;
			case 4:
				if (cameraSpan == gridRow[gridH].attributes[a])
					return true;
				break;
			case 5:
				// Weighted by type: one active actor of a and two of b give firstSum = 5.
				int firstSum = colIndex[gridRow[gridH].attributes[a]]
					+ (colIndex[gridRow[gridH].attributes[b]] << 1);
				int secondSum = colIndex[gridRow[gridH].attributes[c]]
					+ (colIndex[gridRow[gridH].attributes[d]] << 1);
				if (firstSum == secondSum) {
					return true;
				}
				break;
			case 6:
				int countA = 0;
				// This local shadows the static countH.
				int countH = 0;
				// Loops over the length of actorCounts, so actors must be at least as long.
				for (i = 0; i < actorCounts.length; i++)
					if (targetTemplates[i].type == gridRow[gridH].attributes[b]) {
						countA += actorCounts[i];
						countH += colIndex[i];
					}

				if (gridRow[gridH].attributes[a] == -1)
					return countH == 0;
				if (countA >= gridRow[gridH].attributes[a])
					return true;
				break;
		}
		return false;
	}

	/**
	 * @return true while condition 13 of the current level is not met
	 */
	private static boolean isNotReady() {
		if (!checkCondition(13))
			return true;

		return false;
	}

	/**
	 * @return true if condition 1 of the current level is met
	 */
	private static boolean isStageWon() {
		return checkCondition(1);
	}

	/**
	 * Add an actor to the active actor vector.
	 *
	 * @param e
	 */
	private static void addActive(Actor e) {
		if (e != null) {
			// There is no bounds check. activeList must have a free slot at activeListCount, or
			// this throws ArrayIndexOutOfBoundsException.
			activeList[activeListCount++] = e;
		}
	}

	/**
	 * Eliminate an actor from the scene.
	 *
	 * @param actor
	 */
	private static void removeActor(Actor actor) {

		if (actor != null) {
			actor.attributes[3] = 3;
			// The state is set to 3 before erasing, so eraseActor takes the removal path.
			scrollCamera(getTargetValue(actor, 3) << 14, true, true);
			eraseActor(actor);

			currentWidget = null;

		}

	}

	private static void eraseActor(Actor actor) {
		if (actor != null) {
			// Stops at the first match, so compacting the array inside the loop cannot skip
			// entries.
			for (int i = 0; i < activeListCount; i++) {
				if (actor == activeList[i]) {
					int ca = 0;
					int value;

					// State 3 is set by removeActor. It takes the follow-up type from target 4 and
					// is not counted as a defeat. States 0 to 2 play their own sound, count the
					// defeat by type and read target 5.
					if (actor.attributes[3] == 3) {
						playSound(26);
						value = getTargetValue(activeList[i], 4);
					} else {
						switch (actor.attributes[3]) {
							case 0:
								playSound(24);
								break;
							case 1:
								playSound(25);
								break;
							case 2:
								playSound(26);
								break;
						}
						value = getTargetValue(activeList[i], 5);
						actorCounts[activeList[i].attributes[0]]++;
						countGrade(actor.attributes[3]);
					}

					// A follow-up type of 0 or more turns the actor into that type in place. -1 or
					// less removes it.
					if (value > -1) {
						activeList[i].attributes[0] = value;
						initActor(activeList[i], false);
					} else {
						activeList[i] = null;
						activeListCount--;
						compactActors();
					}

					recountTypes();
					break;
				}
			}
		}
	}

	/**
	 * Compress array of active actors by removing holes.
	 */
	private static void compactActors() {
		// Shifts the next non-null entry into each hole, keeping the order of the remaining
		// actors.
		for (int i = 0; i < activeList.length; i++)
			if (activeList[i] == null) {

				for (int j = i + 1; j < activeList.length; j++)
					if (activeList[j] != null) {
						activeList[i] = activeList[j];
						activeList[j] = null;
						break;
					}
			}
	}

	/**
	 * Count the active actors of each type.
	 */
	private static void recountTypes() {
		for (int i = 0; i < colIndex.length; i++)
			colIndex[i] = 0;
		// Counts every non-null slot of the whole array, not just the first activeListCount.
		for (int v = 0; v < activeList.length; v++)
			if (activeList[v] != null)
				colIndex[activeList[v].attributes[0]]++;
	}

	/**
	 * Obtem as coordenadas de um ponto em um dos vetores de ponto da sprite.
	 *
	 * @param e
	 *            sprite
	 * @param frame
	 *            numero do quadro da sprite
	 * @param point
	 *            ponto desejado
	 * @return vetor com a coordenada do ponto desejado
	 */
	public static int[] getPoint(Sprite2 e, int frame, int point) {
		// Returns the shared cameraOffsets array, so the next call overwrites the result. Copy
		// both values before calling again.
		cameraOffsets[0] = e.getPixelX() + e.sprite.fmoduleX[e.sprite.frameFModuleOffsets[frame] + point];
		cameraOffsets[1] = e.getPixelY() + e.sprite.fmoduleY[e.sprite.frameFModuleOffsets[frame] + point];
		return cameraOffsets;
	}

	/**
	 * Atualiza as ações tomadas por cada gatilho do mapa.
	 */
	private static void checkTriggers() {
		int type, v;
		int[] cameraBounds;

		setCursorLock(null);

		cameraBounds = getCursorRect();
		// Collapses the bounds to their center point, so a 203 trigger applies only when it
		// contains the view center. A later matching trigger applies its limits after an earlier
		// one.
		cameraBounds[0] += (cameraBounds[2] - cameraBounds[0]) >> 1;
		cameraBounds[2] = cameraBounds[0];
		cameraBounds[1] += ((cameraBounds[3] - cameraBounds[1]) >> 1);
		cameraBounds[3] = cameraBounds[1];

		for (v = 0; v < gridCells[gridH].length; v++) {
			type = gridCells[gridH][v].type;
			switch (type) {
				case 202:
					int group = gridCells[gridH][v].attributes[0];
					for (int j = 0; j < animations[group].length; j++)
						animations[group][j].start();
					break;
				case 203:
					if (actorInRect(gridCells[gridH][v], cameraBounds,
						gridCells[gridH][v].attributes[0],
						gridCells[gridH][v].attributes[1], false))
						setCursorLock(gridCells[gridH][v].attributes);
					break;
			}
		}

	}

	private static void updateActiveActors()
	{
		for (int i = 0; i < activeList.length; i++)
		{
			if (activeList[i] != null)
			{
				activeList[i].update();
				
				switch (resolveTarget(activeList[i]).type)
				{
					case 2:
						Actor.updateType2(activeList[i]);
						break;
						
					case 3:
						moveToTarget(activeList[i], 36);
						break;
						
					case 4:
						Actor.updateType4(activeList[i]);
						break;
						
					case 5:
					
						moveToTarget(activeList[i], 36);
						
						int lineBounds[];
						
						int lineWidth = (lineBounds = buildObjectFrame(activeList[i].sprite))[2] - lineBounds[0];
						
						int plotBounds[];
						
						(plotBounds = getCursorRect())[0] += (plotBounds[2] - plotBounds[0]) >> 1;
						plotBounds[2] = plotBounds[0];
						plotBounds[1] += (plotBounds[3] - plotBounds[1]) >> 1;
						plotBounds[3] = plotBounds[1];
						
						if (actorInRect(activeList[i], plotBounds, lineWidth, lineWidth, true))
						{
							setCursorLock(null);
							
							// The limits are left cleared while another widget type has focus. The
							// break leaves the switch and skips reapplying presetOffsets.
							if (currentWidget != null && resolveTarget(currentWidget).type != 5)
							{
								break;
							}
							
							setCursorLock(presetOffsets);
						}
						break;
				}
				
				if (cameraMinY == 3)
				{
					// attributes[4] accumulates elapsed time. The actor is removed once it reaches
					// getTargetValue(actor, 1) * 1000. A negative target means the actor never
					// expires.
					activeList[i].attributes[4] += getTimerElapsed(cameraZoom);
					
					if (getTargetValue(activeList[i], 1) > -1)
					{
						if (activeList[i].attributes[4] >= (getTargetValue(activeList[i], 1)) * 1000)
						{
							unfreezeCursor();
							activeList[i].attributes[4] = 0;
							removeActor(activeList[i]);
						}
					}
				}
			}
		}
		// The timer is reset only after the loop, so every actor in one pass adds the same elapsed
		// value.
		resetTimer(cameraZoom);
	}

	private static void resetLevel(boolean resetStats)
	{
		if (resetStats)
		{
			// Timers are allocated only on a full reset. Otherwise the existing handles are
			// reused.
			selectionTimer = allocTimer();
			busyTick = allocTimer();
			cameraZoom = allocTimer();
			animState = allocTimer();
			cameraFocus = allocTimer();
			bindSprites();
		}
		
		currentWidget = null;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraExtraY = 0;
		gridLocked = false;
		cameraMinY = 1;
		cameraLimit = savedCameraLimit;
		Actor.resetStatics();
		resetPool();
		enableTimer();
		cameraX = 0;
		cameraY = 0;
		activeListCount = 0;
		resetDrawList(true);
		gridH = 0;
		showDialog(48, 0, 0);
		spriteSets[21].setAnimation(4);
		spriteSets[2].setAnimation(1);
		spriteSets[2].setPixelPosition(240, 320);
		// The level must be loaded before the section lookup below, which reads the player's
		// section.
		loadLevel(gridH, true);
		cameraMinY = 1;
		int index;
		
		index = doorState;
		
		if (delayCounter == 0)
		{
			index = findSectionIndex(player) + Actor.getSectionOffset(player);
		}
		
		// The section's byte 4, shifted to fixed point, becomes the lowest value cameraLimit can
		// reach.
		baseTime = (getSectionByte(index, 4)) << 14;

		setupCursor(0,
				55,
				240,
				265,
				getSectionByte(index,
						1),
				getSectionByte(index,
						2),
				getSectionByte(index,
						0),
				15,
				getSectionByte(index, 3));

		unfreezeCursor();
		stopFlash();
		cameraMaxY = 0;
		gridW = 0;
		gridW = setBit(gridW, 0, true);
		gridW = setBit(gridW, 4, true);
		playSoundChannel(33, -1);
	}

	private static void updateActorPositions()
	{
		if (activeListCount != 0)
		{
			for (int i = 0; i < activeList.length; i++)
			{
				if (activeList[i] != null)
				{
					// Distances are measured in whole units because the camera position is shifted
					// down from fixed point.
					activeList[i].sortKey = distanceSquared(activeList[i].sprite.getPixelX(), activeList[i].sprite.getPixelY(), cameraPosX >> 14, cameraPosY >> 14);
				}
			}
			
			// Only the first activeListCount entries are sorted.
			quickSort(0, activeListCount - 1);
		}
		
		updateHoveredActor(activeList, activeListCount);
	}

	private static boolean isTargetReached()
	{
		if (isCursorOnHovered() && currentWidget.attributes[2] == 100)
		{
			return true;
		}
		
		return false;
	}

	private static boolean isActionPressed(int mask)
	{
		int target = getTargetValue(currentWidget, 34);
		
		// Without a fire bit (0x4020) this always passes. With one, the cursor column must match
		// the widget's column, which is target 34.
		if (((mask & 0x4020) != 0 && cameraSpan == target) || (mask & 0x4020) == 0)
		{
			return true;
		}
		return false;
	}

	private static void scrollCamera(int amount, boolean hasBonus, boolean shake)
	{
		int previousY = cameraLimit;
		cameraLimit -= amount;

		// Whole units scrolled this call, taken from the fixed-point difference.
		int rows = (previousY - cameraLimit) >> 14;
		playSound(27);
		startFlash(previousY >> 14, cameraLimit >> 14, 50, rows,0);

		Actor.scrollCount += 1;
		if (hasBonus)
		{
			gridW = setBit(gridW, 1, true);
		}
		// Byte 1 of gridW becomes 3 for a non-zero value and 0 otherwise. shakeCamera reads it as
		// the shake amplitude.
		gridW = setByte(gridW, shake ? 3 : 0, 1);
		resetTimer(busyTick);
	}

	private static void countGrade(int value)
	{
		cameraMaxY = packValue(cameraMaxY, 1, value);
	}

	public static void showMenu(Actor actor, int value)
	{
		int offset = 0;
		int percent = value;

		switch (difficultyLevel)
		{
		// Difficulty 0 lowers the percent by 30 and clamps it at 0, difficulty 1 raises it by 35,
		// and difficulty 2 raises it by 120.
		case 0:
			percent -= 30;
			if (percent < 0)
			{
				percent = 0;
			}
			break;

		case 1:
			percent += 35;
			break;

		case 2:
			percent += 120;
			break;
		}

		// The target value is shifted to fixed point before scaling by percent. Example: value 4
		// with percent 135 gives 65536 * 135 / 100 = 88473. Keep the shifted value small enough
		// that multiplying by up to 220 stays within int.
		offset = ((actor == null ? gridRow[gridH].attributes[7] : getTargetValue(actor, 2)) << 14) * percent / 100;

		scrollCamera(offset, value >= 100, value != 0);
	}

	private static boolean isSelected(Actor actor)
	{
		int target;
		
		if ((target = getTargetValue(actor, 34)) == cameraSpan)
		{
			return true;
		}
		
		return false;
	}

	private static void moveToTarget(Actor actor, int index)
	{
		if (cameraMinY == 3)
		{
			int animation = getTargetValue(actor, index);
			int lifetime = getTargetValue(actor, 1);
			
			if (animation > -1 && animation != actor.sprite.currentAnimation)
			{
				if (lifetime > -1)
				{
					// The animation switches seven units (7000 in attributes[4]) before the removal
					// threshold used in updateActiveActors.
					if (actor.attributes[4] >= (lifetime - 7) * 1000)
					{
						actor.sprite.setAnimation(animation);
					}
				}
			}
		}
	}

	private static void handleSelection(boolean skip)
	{
		Actor selected;
		
		if (isCursorOnHovered() && !skip)
		{
			if (isActionPressed(dataPos))
			{
				if (isSelected(currentWidget))
				{
					int flag = 0;
					if (((dataPos | inputMask) & 0x4020) != 0)
					{
						flag = 1;
					}
					else
					{
						flag = 0;
					}
					updateCursorAnimation(cameraSpan, flag);
					switch ((resolveTarget(currentWidget)).type)
					{
						case 1:
							Actor.selectType1(currentWidget);
							break;
							
						case 2:
							Actor.selectType2(currentWidget);
							break;
							
						case 3:
							Actor.selectType3(currentWidget);
							break;
							
						case 4:
							Actor.selectType4(currentWidget);
							break;
							
						case 5:
							Actor.selectType5(currentWidget);
							break;
					}
					if (currentWidget.attributes[2] == 100)
					{
						resetTimer(cameraFocus);
					}
				}
				else
				{
					updateCursorAnimation(-1, buttonState);
				}
				return;
			}
			selected = currentWidget;
		}
		else
		{
			updateCursorAnimation(-1, buttonState);
			int keys = dataPos;
			// Held keys count as a press only once the focus timer passes 600 while locked. The
			// lock is cleared so this happens once.
			if (cameraLocked && checkTimerElapsed(cameraFocus, 600))
			{
				keys |= inputMask;
				cameraLocked = false;
			}
			// Nothing is scrolled while cameraExtraY is non-zero or no fire bit is set.
			if ((keys & 0x4020) == 0 || cameraExtraY != 0)
			{
				return;
			}
			selected = null;
		}
		showMenu(selected, 100);
		countGrade(3);
	}

	private static void updateGauge()
	{
		// cameraLimit is fixed point with 14 fraction bits and falls by cameraDelay per elapsed
		// tick.
		cameraLimit = (int) (cameraLimit - cameraDelay * frameTime); /* scroll speed */
		
		if (cameraBoost > 0) /* speed boost */
		{
			// 819 is about 0.05 in 14-bit fixed point, so the boost is paid out gradually over
			// several frames rather than at once.
			int step = 819 * (int) frameTime;

			cameraBoost -= step;
			
			if (cameraBoost < 0)
			{
				step = -cameraBoost;
				cameraBoost = 0;
			}
			
			cameraLimit += step;
			
			// 1638400 is 100 << 14, so the limit is capped at 100 whole units and any boost left
			// over is discarded.
			if (cameraLimit > 1638400)
			{
				cameraLimit = 1638400;
				cameraBoost = 0;
			}
		}
		
		// baseTime is the floor. Reaching it is also what isLevelEnd and isCameraStopped test for.
		if (cameraLimit <= baseTime)
		{
			cameraLimit = baseTime;
		}
	}

	private static void updateBoost()
	{
		short bonus = 0;
		
		if (pickupTable != null)
		{
			bonus = pickupTable[3][5];
		}
		
		if ((dataPos & 0x10000) != 0 && cameraMinY == 3)
		{
			// 163840 is 10 << 14. On difficulty 0 it gains 30% and becomes 212992.
			int boost = 163840;
			int code;
			
			if (bonus > 0)
			{
				switch (difficultyLevel)
				{
				case 0:
					boost += boost * 30 / 100;
					break;
					
				case 1:
					break;
					
				case 2:
					break;
				}
				
				// Each boost consumes one unit of pickupTable[3][5]. With none left, widgets[2] plays
				// animation 0 instead, and sound 9 replaces 15.
				pickupTable[3][5]--;
				cameraBoost += boost;
				code = 15;
			}
			else
			{
				spriteSets[2].setAnimation(0);
				code = 9;
			}
			playSound(code);
		}

		// Animation 0 plays once, then the widget returns to animation 1 without being updated
		// that frame.
		if (spriteSets[2].currentAnimation == 0)
		{
			if (spriteSets[2].isAnimationFinished())
			{
				spriteSets[2].setAnimation(1);
				return;
			}
		}

		spriteSets[2].update();
	}

	private static void paintBoost(Graphics graphics)
	{
		short bonus = 0;
		if (pickupTable != null)
		{
			bonus = pickupTable[3][5];
		}

		int x = 0;
		int y = 0;

		int bounds[] = getFrameBoundsAt(sprites[4], 4, 240, 320, 0);
		int left = bounds[0] - 5;
		int top = bounds[3];

		spriteSets[2].draw(graphics);
		setCellPosition(0, bonus);
		backgroundSprites[0].setPalette(0);
		drawPage(graphics, backgroundSprites, null, 0, 9, 0, left, top, 40);
	}

	private static void updateLaneCursor()
	{
		if (cameraMinY != 2)
		{
			updateBoost();
			
			if (!gridDirty && !isCursorFrozen())
			{
				if ((dataPos & 0x40000) != 0)
				{
					--cameraSpan;
					
					// cameraSpan is a column in 0..4 and wraps at both ends, matching the five
					// columns drawn in paintCursor.
					if (cameraSpan < 0)
					{
						cameraSpan = 4;
					}
				}
				
				if ((dataPos & 1) != 0)
				{
					++cameraSpan;
					
					if (cameraSpan >= 5)
					{
						cameraSpan = 0;
					}
				}
				
				if (cameraExtraY > 0 && (dataPos & 0x4020) != 0)
				{
					int plotBounds[];
					int plotWidth = (plotBounds = getFrameBounds(sprites[19], 10))[2] - plotBounds[0];
					
					// Picks the column under the pointer by dividing its x position by the column
					// width.
					cameraSpan = (cameraPosX >> 14) / plotWidth;
				}
			}
			
			if (gridRow[gridH].attributes[1] == 4)
			{
				spriteSets[15].update();
			}
		}
	}

	private static boolean isLevelEnd()
	{
		if (gridH >= gridRow.length)
		{
			return true;
		}
		
		if (cameraLimit <= baseTime)
		{
			return true;
		}
		
		return false;
	}

	private static void shakeCamera()
	{
		if (isFlashActive())
		{
			int count;
			
			if ((count = extractByte(gridW, 1)) > 0)
			{
				cameraX = (nextRandom() % count) << 14;
				cameraY = (nextRandom() % count) << 14;
			}
			
			gridW = setBit(gridW, 0, true);
		}
		else
		{
			cameraX = 0;
			cameraY = 0;
		}
	}

	private static void updateTrigger()
	{
		// While bit 2 is set, byte 2 of gridW advances on each timer step. Past 10 it is cleared
		// along with bit 2, which lets state 100 return to play.
		if (isBitSet(gridW, 2) && checkTimerElapsed(selectionTimer, 10))
		{
			gridW = packValue(gridW, 1, 2);
			
			if (extractByte(gridW, 2) > 10)
			{
				gridW = setByte(gridW, 0, 2);
				gridW = setBit(gridW, 2, false);
				selectedActor = null;
			}
		}
	}

	private static void refreshCursorLock()
	{
		checkTriggers();
		
		int target;
		
		if ((target = getTargetValue(currentWidget, 34)) != cameraSpan || !isCursorOnHovered())
		{
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}
	}

	private static boolean startLevelIntro()
	{
		if ((gridRow[gridH]).attributes[5] > -1)
		{
			openDialog(backgroundSprites, 0, 1 + 3 + cameraBase, (gridRow[gridH]).attributes[5], null, sprites[6], (gridRow[gridH]).attributes[6], (gridRow[gridH]).attributes[8], (gridRow[gridH]).attributes[9]);
			return true;
		}
		return false;
	}

	private static boolean hasTimer()
	{
		if ((gridRow[gridH]).attributes[0] != 0)
		{
			return true;
		}
		return false;
	}

	private static boolean isCameraStopped()
	{
		if (cameraLimit <= baseTime)
		{
			return true;
		}
		return false;
	}

	private static int computeFinalScore()
	{
		long baseScore = computeBaseScore();
		short bonus = 0;
		if (pickupTable != null)
		{
			bonus = pickupTable[1][5];
		}

		// fixed-point (14 bits) scaling by the bonus percentage, rounded half up
		long scaled = baseScore * (((100 + bonus * 10) << 14) / 100);
		long fraction = (scaled - (scaled >> 14 << 14)) * 10L >> 14;
		return (int) ((scaled >> 14) + (fraction >= 5L ? 1 : 0));
	}

	private static int computeBaseScore()
	{
		long total = 0L;
		int fullCount = extractByte(cameraMaxY, 0);
		int halfCount = extractByte(cameraMaxY, 1);
		int lowCount = extractByte(cameraMaxY, 2);
		int count = fullCount + halfCount + lowCount + extractByte(cameraMaxY, 3);
		// The divisor counts all four bytes of cameraMaxY, so a zero total throws
		// ArithmeticException. The fourth byte only dilutes the share and earns nothing. Example:
		// table value 10 with counts 1,1,1,1 gives share 40960 and total 69632, which returns 4.
		long share = (routeData[currentMission][0] << 14) / count;

		for (int i = 0; i < fullCount; i++)
		{
			// Full entries earn 100% of the share, half entries 50% and low entries 20%.
			total += share * 100L / 100L;
		}

		for (int i = 0; i < halfCount; i++)
		{
			total += share * 50L / 100L;
		}

		for (int i = 0; i < lowCount; i++)
		{
			total += share * 20L / 100L;
		}

		return (int) (total >> 14);
	}

	private static void updateLanePlay()
	{
		updateCursor();
		updateActiveActors();
		updateTrigger();

		// States: 1 starts the intro, 2 runs the intro dialog, 3 is play, 99 waits for the target
		// animation, 100 waits for the trigger to clear, 200 ends the level, 201 waits for any
		// key, 202 lasts one frame, and 203 resets.
		switch (cameraMinY)
		{
			case 1:
			case 200:
			
				if (isDialogDone())
				{
					if (cameraMinY == 1)
					{
						cameraMinY = startLevelIntro() ? 2 : 3;
					}
					else
					{
						// Still above baseTime means the level was finished, so the menu is shown.
						// Otherwise the result is either immediate or shown through scene 16
						// first.
						if (cameraLimit > baseTime)
						{
							buildMenu();
							cameraMinY = 201;
						}
						else
						{
							if (gridLocked || delayCounter == 1)
							{
								cameraMinY = 203;
							}
							else
							{
								cameraMinY = 202;
								markRedraw();
								drawScene(backBuffer);
								pauseAllTimers();
								setScene(16, 1, true);
							}
						}
					}
				}
				break;
				
			case 2:
			{
				updateHoveredActor(activeList, activeListCount);
				int focusRow;
				int focusFlag;
				
				if (isCursorOnHovered() && isSelected(currentWidget))
				{
					focusRow = cameraSpan;
					focusFlag = 0;
				}
				else
				{
					focusRow = -1;
					focusFlag = buttonState;
				}
				updateCursorAnimation(focusRow, focusFlag);
				
				resetTimer(animState);
				
				if (updateTalk())
				{
					cameraMinY = 3;
				}
			}
			break;
			
			case 3:
				Actor.elapsedTime = (int) (Actor.elapsedTime + frameTime);
				
				if (isStageWon())
				{
					// gridH may pass the last row here. loadLevel is then skipped and isLevelEnd
					// ends the level below.
					gridH++;
					if (gridH < gridRow.length)
					{
						loadLevel(gridH, true);
						if (startLevelIntro())
						{
							cameraMinY = 2;
							break;
						}
					}
				}
				else
				{
					if (isNotReady())
					{
						gridH--;
						loadLevel(gridH, false);
						if (startLevelIntro())
						{
							cameraMinY = 2;
							break;
						}
					}
				}
				
				if (isLevelEnd())
				{
					// Reaching baseTime plays the losing sequence. Otherwise every row was
					// cleared, and gridH is clamped back so gridRow[gridH] stays valid while
					// painting.
					if (cameraLimit <= baseTime)
					{
						playSound(34);
						vibrateBriefly();
						showDialog(50, 1, 1);
					}
					else
					{
						playSound(35);
						showDialog(49, 0, 1);
						gridH = gridRow.length - 1;
					}
					
					if (gridH >= gridRow.length)
					{
						gridH = gridRow.length - 1;
					}
					
					cameraMinY = 200;
				}
				else
				{
					if (isTargetReached())
					{
						updateCursorAnimation(-1, buttonState);
						
						currentWidget.sprite.setAnimation(getTargetValue(currentWidget, 33));
						gridW = setBit(gridW, 2, true);
						selectedActor = currentWidget;
						resetTimer(selectionTimer);
						cameraMinY = 99;
					}
					else
					{
						updateActorPositions();
						refreshCursorLock();
						handleSelection(false);
					}
				}
				break;
				
			case 99:
				handleSelection(true);
				
				if (currentWidget.sprite.isAnimationFinished())
				{
					cameraMinY = 100;
				}
				break;
				
			case 100:
				handleSelection(true);
				
				if (!isBitSet(gridW, 2))
				{
					eraseActor(currentWidget);
					currentWidget = null;
					refreshCursorLock();
					cameraMinY = 3;
				}
				break;
				
			case 201:
				
				if (dataPos != 0)
				{
					cameraMinY = 203;
				}
				
				break;
				
			case 202:
				
				cameraMinY = 203;
				break;
		}

		if (cameraMinY != 203)
		{
			updateLaneCursor();

			// The camera only scrolls in states 3, 99 and 100, so dialogs and menus do not eat
			// time.
			if (cameraMinY != 1 && cameraMinY != 200 && cameraMinY != 2 && cameraMinY != 201 && cameraMinY != 202)
			{
				updateGauge();
			}

			shakeCamera();
			playAmbientSound();
		}
		else
		{
			resetGame();
		}

		updateIndicator(cameraLimit >> 14, cameraDelay);

	   resetCounter();
		
	    // The pause scene opens only during play in gameState 9, never while resetting.
	    if ((dataPos & 0x8000) != 0 && cameraMinY != 203 && cameraMinY != 204 && gameState == 9)
	    {
	        markRedraw();
	        pauseAllTimers();
	        setScene(4, 1, true);
	        
	    	drawScene(backBuffer);
	    }
	}

	private static void updateIndicator(int value, int limit)
	{
		if (value >= 50 && limit <= 0)
		{
			// setAnimation is called only on a change, so the running animation is not restarted
			// every frame.
			if (spriteSets[21].currentAnimation != 4)
			{
				spriteSets[21].setAnimation(4);
			}
		}
		else
		{
			if (spriteSets[21].currentAnimation != 5)
			{
				spriteSets[21].setAnimation(5);
			}
		}
		spriteSets[21].update();
	}

	private static void paintCursor(Graphics graphics, boolean allColumns)
	{
		graphics.setColor(0x000000);
		int plotBounds[];
		int columnWidth = (plotBounds = getFrameBounds(sprites[19], 10))[2] - plotBounds[0];
		int columnHeight = plotBounds[3] - plotBounds[1];
		
		if (allColumns)
		{
			for (int i = 0; i < 5; i++)
			{
				sprites[19].drawFrame(graphics, 10 + i, 0 + i * columnWidth, 433 - 168, 0);
			}
		}
		else
		{
			if (gridRow[gridH].attributes[1] == 4)
			{
				spriteSets[15].draw(graphics);
			}

			if (cameraExtraY > 0)
			{
				int i = (cameraPosX >> 14) / columnWidth;
				sprites[20].drawFrame(graphics, 0, 0 + i * columnWidth, 433 - 168, 0);
			}

			int spriteIndex = 15;
			if (gridDirty)
			{
				spriteIndex = 22;
			}

			sprites[19].drawFrame(graphics, spriteIndex, 0 + cameraSpan * columnWidth, 433 - 168, 0);

			int markerBounds[];
			int markerHeight = (markerBounds = getFrameBounds(sprites[19], spriteIndex))[3] - markerBounds[1];
			backgroundSprites[3].setPalette(0);

			int textW, extraHeight;
			textW = getFModuleY(backgroundSprites[3], 0, 0);
			extraHeight = markerHeight - columnHeight;
			// Centres the label in its column, and vertically in the space between the two frame
			// heights.
			drawPage(graphics, backgroundSprites, null, 9, 51 + cameraSpan, 3, 0 + cameraSpan * columnWidth + (columnWidth >> 1), (433 - 168 + columnHeight) + (extraHeight >> 1) - (textW >> 1), 33);

			paintBoost(graphics);
		}
	}

	private static void paintSelected(Graphics graphics)
	{
		if (isCursorOnHovered() && getTargetValue(currentWidget, 34) == cameraSpan)
		{
			switch (resolveTarget(currentWidget).type)
			{
				case 1:
					Actor.paintType1(graphics, currentWidget);
					break;
					
				case 2:
					Actor.paintType2(graphics, currentWidget);
					break;
					
				case 3:
					Actor.paintType3(graphics, currentWidget);
					break;
					
				case 4:
					Actor.paintType4(graphics, currentWidget);
					break;
			}
		}
	}

	private static void paintLayer(Graphics graphics, boolean backPass)
	{
		for (int i = 0; i < gridCells[gridH].length; i++)
		{
			switch (gridCells[gridH][i].type)
			{
				case 202:
					int group;
					group = gridCells[gridH][i].attributes[0];
					
					for (int j = 0; j < animations[group].length; j++)
					{
						// The same list is drawn in two passes, split by the sign of attributes[1], so
						// actors can be layered between them.
						if (backPass ? ((animations[group][j].attributes[1]) >= 0) : ((animations[group][j].attributes[1]) < 0))
						{
							animations[group][j].paint(graphics, false);
						}
					}
					break;
			}
		}
	}

	private static void paintActors(Graphics graphics)
	{
		for (int i = 0; i < activeList.length; i++)
		{
			if (activeList[i] != null)
			{
				activeList[i].paint(graphics, false);
			}
		}
	}

	private static void paintPanel(Graphics graphics, int topValue, int bottomValue, int count, int x, int y, int flags)
	{
		backgroundSprites[0].setPalette(0);
		backgroundSprites[1].setPalette(0);
		backgroundSprites[2].setPalette(0);

		// Bits 0 or 1 draw the frame and its texts. Bits 0 or 2 draw the gauge.
		if ((flags & 3) != 0)
		{
			sprites[12].drawFrame(graphics, 44, x, y, 0);
		}
		Object empty = null;

		if ((flags & 5) != 0)
		{
			byte[] indicatorRect = sprites[12].getFrameRect(44, 4);

			// Frame data bytes are masked with 0xff to read them as offsets from 0 to 255 instead
			// of signed values.
			spriteSets[21].setPixelPosition(x + (indicatorRect[0] & 0xff), y + (indicatorRect[1] & 0xff));
			spriteSets[21].draw(graphics);

			byte[] barRect = sprites[12].getFrameRect(44, 1);

			drawLayered(graphics, sprites[12], 17, 17, 18, 100, topValue, x + (barRect[0] & 0xff), y + (barRect[1] & 0xff), barRect[2] & 0xff, barRect[3] & 0xff, 0, 0, 25);

			int[] pos = computeLayout(100, bottomValue, x + (barRect[0] & 0xff), y + (barRect[1] & 0xff), barRect[2] & 0xff, barRect[3] & 0xff, 0, 0, 25);
			sprites[3].drawFrame(graphics, 8, pos[0], pos[1], 0);
			setCellPosition(0, bottomValue);
			drawPage(graphics, backgroundSprites, null, 0, 9, 0, pos[0], pos[1], 33);

			byte[] topTextRect = sprites[12].getFrameRect(44, 2);
			setCellPosition(0, topValue);
			drawPage(graphics, backgroundSprites, null, 0, 9, 2, x + ((topTextRect[0] & 0xff) + (topTextRect[2] & 0xff)), y + (topTextRect[1] & 0xff), 24);
		}

		if ((flags & 3) != 0)
		{
			if (count > -1)
			{
				byte[] countRect = sprites[12].getFrameRect(44, 0);
				drawPage(graphics, backgroundSprites, null, 7, count, 0, x + (countRect[0] & 0xff), y + (countRect[1] & 0xff), 20);
			}
			byte[] labelRect = sprites[12].getFrameRect(44, 3);
			drawPage(graphics, backgroundSprites, null, 9, 5, 1, x + ((labelRect[0] & 0xff) + (labelRect[2] & 0xff)), y + (labelRect[1] & 0xff), 24);
		}
	}

    /**
     * Drawn only while bit 2 of gridW is set, raised above the focused widget by byte 2 of gridW.
     * attributes[3] values 0 to 2 pick the same frame; any other value falls back to 0.
     */
    private static void drawStatusBar(Graphics g) {
        if (isBitSet(gridW, 2)) {
            int textIndex = 0;
            switch (selectedActor.attributes[3]) {
                case 0:
                    textIndex = 0;
                    break;
                case 1:
                    textIndex = 1;
                    break;
                case 2:
                    textIndex = 2;
                    break;
                default:
                    break;
            }
            int panelX = selectedActor.sprite.getPixelX();
            int panelY = selectedActor.sprite.getPixelY() - extractByte(gridW, 2);
            drawPage(g, backgroundSprites, null, 9, textIndex, 3, panelX, panelY, 1);
        }
    }

    /**
     * Paints the back buffer, then live layers, actors and overlays on top, so the order below is
     * the stacking order.
     */
    private static void drawScene(Graphics g) {
        if (cameraMinY == 201) {
            backgroundSprites[0].setPalette(0);
            drawPanel(g, 1);
            return;
        }
        if (isBitSet(gridW, 0)) {
            clearBuffer(0);
            paintLayer(backBuffer, true);

            // Values in the 14-bit fixed point are shifted down to whole units; 49152 >> 14 is 3.
            drawTitleBanner(backBuffer, baseTime >> 14);

            paintCursor(backBuffer, true);
            paintPanel(backBuffer, cameraLimit >> 14, baseTime >> 14, attackTimer, 0, 4, 10);

            // Bit 4 keeps bit 0 set for one more call, so the back buffer is repainted on two
            // calls in a row before both bits clear.
            if (isBitSet(gridW, 4)) {
                gridW = setBit(gridW, 0, false);
                gridW = setBit(gridW, 4, false);
            } else {
                gridW = setBit(gridW, 4, true);
            }
        }

        // Once the busyTick timer reaches 100, the buffer is cleared to red, bit 1 is dropped and
        // bit 0 is set, so the next call repaints it.
        if (isBitSet(gridW, 1)) {
            if (checkTimerElapsed(busyTick, 100)) {
                clearBuffer(0x00ff0000);
                gridW = toggleBit(gridW, 1);
                gridW = setBit(gridW, 0, true);
            }
        }

        drawBuffer(g);

        paintLayer(g, false);

        paintActors(g);

        paintPanel(g, cameraLimit >> 14, baseTime >> 14, attackTimer, 0, 4, 4);

        switch (cameraMinY) {
            case 1:
            case 200:
                drawDialog(g);
                break;
            case 2:
            case 3:
                // The cursor shows while it is off a target; paintSelected marks the target under it.
                if (!isCursorOnHovered()) {
                    paintCursor(g);
                }

                paintSelected(g);
                break;
        }

        drawStatusBar(g);

        paintCursor(g, false);

        if (cameraMinY == 2) drawTalk(g);

        // The icons appear only in game state 9 outside anim state 202; state 2 shows the first
        // icon alone.
        if (gameState != 9 || cameraMinY == 202) return;

        paintIcon(g, 2, 4);
        if (cameraMinY == 2) return;

        paintIcon(g, 2, 8);
    }

    /**
     * Fills the top 240 by 55 band, then draws a red line from the left edge to the arrow frame's
     * x.
     */
    private static void drawTitleBanner(Graphics g, int y) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GAME_FRAME_WIDTH, 55);
        byte[] widgetData = sprites[12].getFrameRect(44, 1);
        int leftMargin = 25;
        int[] bounds = computeLayout(100, y, 0 + (widgetData[0] & 0xFF), 4 + (widgetData[1] & 0xFF), widgetData[2] & 0xFF, widgetData[3] & 0xFF, 0, 0, leftMargin);
        int[] arrowBounds = getFrameBoundsAt(sprites[3], 8, bounds[0], bounds[1], 0);
        int arrowY = arrowBounds[1];
        g.setColor(0xcc0000);
        g.drawLine(0, arrowY, arrowBounds[0], arrowY);

        sprites[6].drawFrame(g, 29, 0, 0, 0);

        int padding = 3;
        bounds = getFrameBounds(sprites[6], 29);
        backgroundSprites[1].setPalette(0);
        drawPage(g, backgroundSprites, null, 9, 58, 1, bounds[2] + padding, 3, 20);
    }

    private static void resetCursor() {
        gridW = setBit(gridW, 0, true);
    }

    private static void resumeGameTimers() {
        resumeTimer(selectionTimer);
        resumeTimer(busyTick);
        resumeTimer(cameraZoom);
        resumeTimer(animState);
        resumeTimer(cameraFocus);
        resumeTimer(Actor.moveTimer);
        resumeTimer(Actor.pathTimer);
        resumeTimer(Actor.scaleTimer);
        resumeTimer(Actor.fadeTimer);
    }

    /**
     * Each row is rowGap + textHeight high and the panel holds 7 rows plus 20 pixels. Example:
     * heights 4 and 12 give 16 * 7 + 20 = 132.
     */
    private static void buildMenu() {
        int rowGap = backgroundSprites[3].lineSpacing;
        int textHeight = baseHeight(backgroundSprites[1]);
        byte[] panelBounds = sprites[8].getFrameRect(0, 0);
        int panelW = panelBounds[2] & 0xFF;
        int panelH = rowGap + textHeight;
        panelH *= 7;
        panelH += 20;
        // Subtraction binds tighter than >>, so this is (240 - panelW) / 2, centring on the 240 by
        // 320 area.
        int panelX = GAME_FRAME_WIDTH - panelW >> 1;
        int panelY = GAME_FRAME_HEIGHT - panelH >> 1;
        panelY += 10;
        drawPanel(backBuffer, panelX, panelY, panelW, panelH);
        int contentW = panelW - 20;
        panelX += 10;
        int value = extractByte(cameraMaxY, 0);

        // Slots 8 to 11 hold the labels and slots 12 to 15 the counters beside them, one per byte
        // of cameraMaxY.
        reserveSlot(8);
        Actor firstLabel = getSlotActor(8);
        Actor.setupMessage(firstLabel, panelX, panelY, 3, 9, 26, 0, 4);
        Actor.animate(firstLabel, 0, 400, 0, 0, 0, 5);

        reserveSlot(12);
        Actor firstCounter = getSlotActor(12);
        Actor.setupMessage(firstCounter, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.addCountStep(firstCounter, 1, 100, 10, 0, value);

        panelY += rowGap + textHeight;

        value = extractByte(cameraMaxY, 1);

        reserveSlot(9);
        Actor label = getSlotActor(9);
        Actor.setupMessage(label, panelX, panelY, 3, 9, 27, 0, 4);
        Actor.animate(label, 2, 400, 0, 0, 0, 5);

        reserveSlot(13);
        Actor counter = getSlotActor(13);
        Actor.setupMessage(counter, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.addCountStep(counter, 3, 100, 10, 0, value);

        panelY += rowGap + textHeight;

        value = extractByte(cameraMaxY, 2);

        reserveSlot(10);
        label = getSlotActor(10);
        Actor.setupMessage(label, panelX, panelY, 3, 9, 28, 0, 4);
        Actor.animate(label, 4, 400, 0, 0, 0, 5);

        reserveSlot(14);
        counter = getSlotActor(14);
        Actor.setupMessage(counter, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.addCountStep(counter, 5, 100, 10, 0, value);

        panelY += rowGap + textHeight;

        value = extractByte(cameraMaxY, 3);

        reserveSlot(11);
        label = getSlotActor(11);
        Actor.setupMessage(label, panelX, panelY, 3, 9, 29, 0, 4);
        Actor.animate(label, 6, 400, 0, 0, 0, 5);

        reserveSlot(15);
        counter = getSlotActor(15);
        Actor.setupMessage(counter, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.addCountStep(counter, 7, 100, 10, 0, value);

        panelY += rowGap + textHeight;

        int rawScore = computeBaseScore();

        reserveSlot(16);
        label = getSlotActor(16);
        Actor.setupMessage(label, panelX, panelY, 3, 9, 47, 0, 4);
        Actor.animate(label, 8, 400, 0, 0, 0, 5);

        reserveSlot(17);
        counter = getSlotActor(17);
        Actor.setupMessage(counter, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.addCountStep(counter, 9, 100, 10, 0, computeBaseScore());

        panelY += rowGap + textHeight;

        // Rating icon: 31 for a full score, 33 for 20 percent or less, 32 otherwise
        int maxScore = routeData[currentMission][0];
        int iconIndex = 32;
        // maxScore must not be zero or the division throws. Example: 30 of 150 gives 20, which
        // selects icon 33.
        value = rawScore * 100 / maxScore;
        if (value <= 20) iconIndex++;
        else if (value == 100) iconIndex--;

        reserveSlot(18);
        label = getSlotActor(18);

        Actor.setupMessage(label, panelX, panelY, 1, 9, iconIndex, 0, 4);
        Actor.addScaleStep(label, 10, 600, 700, 350, 100);

        // The rating icon takes two rows.
        panelY += (rowGap + textHeight) << 1;

        short bonus = 0;
        if (pickupTable != null) bonus = pickupTable[1][5];
        reserveSlot(19);
        label = getSlotActor(19);
        Actor.setupMessage(label, panelX, panelY, 3, 9, 40, 0, 4, bonus, 0);
        Actor.animate(label, 11, 400, 0, 0, 0, 5);

        reserveSlot(20);
        label = getSlotActor(20);
        // The frame is shifted by the bank value bonus, which is 0 when pickupTable is null.
        Actor.setupMessage(label, panelX + contentW, panelY, 3, 9, 41 + bonus, 0, 8);
        Actor.animate(label, 12, 400, 0, 0, 0, 5);

        panelY += rowGap + textHeight;

        reserveSlot(21);
        label = getSlotActor(21);
        Actor.setupMessage(label, panelX, panelY, 3, 9, 30, 0, 4);
        Actor.animate(label, 13, 400, 0, 0, 0, 5);

        reserveSlot(22);
        counter = getSlotActor(22);
        Actor.setupMessage(counter, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.addCountStep(counter, 14, 100, 10, 0, computeFinalScore());

        // The line spacing stays at 4 after this call returns.
        backgroundSprites[1].lineSpacing = 4;

        setActors(actorPool, 15, 9, 2, -1);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawScene(g);
        drawFramedPanel(g, sprites[8], 0, 1, 2, 3, 0xFFFFFF, x, y, w, h);
    }

    /**
     * Paints the level intro from the layout rects of sprites[21] (unsigned bytes) and frees that
     * sprite at the end, so each call needs it loaded again.
     */
    private static void drawIntroScreen(Graphics g) {
        Sprite layoutSprite = sprites[21];
        int layoutOffsetX = 0;
        int layoutOffsetY = 0;
        int frameIndex = 0;

        layoutSprite.drawFrame(g, 0, 0, 0, 0);
        frameIndex = routeData[currentMission][2];
        layoutSprite.drawFrame(g, frameIndex, 0, 0, 0);
        backgroundSprites[0].setPalette(1);
        backgroundSprites[0].lineSpacing = 4;
        backgroundSprites[1].lineSpacing = 4;
        backgroundSprites[3].lineSpacing = 4;
        setDrawFlags(4);

        frameIndex = 0;
        byte[] layoutEntry = layoutSprite.getFrameRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, backgroundSprites, null, 9, 12, 1, layoutOffsetX, layoutOffsetY, 0);

        frameIndex = 1;
        layoutEntry = layoutSprite.getFrameRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, backgroundSprites, null, 9, 13, 1, layoutOffsetX, layoutOffsetY, 0);

        frameIndex = 2;
        layoutEntry = layoutSprite.getFrameRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, backgroundSprites, null, 9, 14, 1, layoutOffsetX, layoutOffsetY, 32);
        // Each value sits 10 pixels right of its label and one glyph height higher.
        layoutOffsetX += measureText(backgroundSprites[1], 9, 14) + 10;
        layoutOffsetY -= getFModuleY(backgroundSprites[0], 0, 0);
        drawPage(g, backgroundSprites, null, 7, attackTimer, 0, layoutOffsetX, layoutOffsetY, 32);

        frameIndex = 3;
        layoutEntry = layoutSprite.getFrameRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, backgroundSprites, null, 9, 19, 1, layoutOffsetX, layoutOffsetY, 32);
        layoutOffsetX += measureText(backgroundSprites[1], 9, 19) + 10;
        layoutOffsetY -= getFModuleY(backgroundSprites[0], 0, 0);
        setCellPosition(0, cameraLimit >> 14);
        drawPage(g, backgroundSprites, null, 0, 9, 0, layoutOffsetX, layoutOffsetY, 32);

        frameIndex = 4;
        layoutEntry = layoutSprite.getFrameRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, backgroundSprites, null, 9, 21, 1, layoutOffsetX, layoutOffsetY, 0);

        short nameFrame = routeData[currentMission][3];
        frameIndex = 5;
        layoutEntry = layoutSprite.getFrameRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        backgroundSprites[3].setPalette(0);
        drawSprite(g, backgroundSprites, null, 9, nameFrame, 3, layoutOffsetX, layoutOffsetY, layoutEntry[2] & 0xFF, layoutEntry[3] & 0xFF, 0, 16);
        // The draw flags set above go back to 0 so later text is unaffected.
        setDrawFlags(0);

        sprites[21].release();
        sprites[21] = null;
        needsRedraw = true;
    }

    /**
     * With keepGrid the actors in animations and linkWidgets survive with only their sprite data
     * dropped, so bindSprites can reattach banks after a reload. Grid cells, targetTemplates and sprite
     * slots 19, 20 and 22 onward are always freed.
     */
    private static void unloadLevel(boolean keepGrid) {
        releaseBuffer();
        for (int i = 22; i < sprites.length; i++) {
            if (sprites[i] == null) continue;
            sprites[i].release();
            sprites[i] = null;
        }
        if (animations != null) {
            for (int r = 0; r < animations.length; r++) {
                for (int c = 0; c < animations[r].length; c++) {
                    animations[r][c].sprite.sprite = null;
                    if (keepGrid) continue;
                    animations[r][c].sprite = null;
                    animations[r][c].attributes = null;
                    animations[r][c] = null;
                }
                if (keepGrid) continue;
                animations[r] = null;
            }
        }
        if (!keepGrid) {
            animations = null;
        }
        if (gridRow != null) {
            for (int row = 0; row < gridRow.length; row++) {
                gridRow[row] = null;
                for (int col = 0; col < gridCells[row].length; col++) {
                    gridCells[row][col].sprite.sprite = null;
                    gridCells[row][col].sprite = null;
                    gridCells[row][col].attributes = null;
                    gridCells[row][col] = null;
                }
                gridCells[row] = null;
            }
        }
        gridRow = null;
        gridCells = null;
        if (targetTemplates != null) {
            for (int a = 0; a < targetTemplates.length; a++) {
                targetTemplates[a].sprite = null;
                targetTemplates[a].attributes = null;
                targetTemplates[a] = null;
            }
        }
        targetTemplates = null;
        actorCounts = null;
        colIndex = null;
        if (activeList != null) {
            for (int w = 0; w < activeList.length; w++) {
                activeList[w] = null;
            }
        }
        activeListCount = 0;
        if (linkWidgets != null) {
            for (int w = 0; w < linkWidgets.length; w++) {
                linkWidgets[w].sprite.sprite = null;
                if (keepGrid) continue;
                linkWidgets[w].sprite = null;
                linkWidgets[w].attributes = null;
                linkWidgets[w] = null;
            }
        }
        if (!keepGrid) {
            linkWidgets = null;
            routeCost = null;
            routeTable = null;
            routeY = null;
            routeX = null;
        }
        if (sprites[19] != null) {
            sprites[19].release();
        }
        sprites[19] = null;
        if (spriteSets[14] != null) {
            spriteSets[14].sprite = null;
        }
        spriteSets[14] = null;
        spriteSets[2] = null;
        if (sprites[20] != null) {
            sprites[20].release();
        }
        sprites[20] = null;
        currentWidget = null;
    }

    /**
     * Needs animations and linkWidgets kept by unloadLevel(true) and slots 22 onward loaded. A
     * negative attributes[1] selects a fixed animation from attributes[2]; otherwise attributes[1] is played.
     */
    private static void bindSprites() {
        for (int r = 0; r < animations.length; r++) {
            for (int c = 0; c < animations[r].length; c++) {
                int bank = animations[r][c].attributes[0];
                animations[r][c].attachSprite(sprites[22 + bank]);
                if (animations[r][c].attributes[1] < 0) {
                    animations[r][c].sprite.setAnimation(animations[r][c].attributes[2]);
                } else {
                    setObjectFrame(animations[r][c].sprite, animations[r][c].attributes[1]);
                }
            }
        }
        for (int w = 0; w < linkWidgets.length; w++) {
            int bank = linkWidgets[w].attributes[0];
            linkWidgets[w].attachSprite(sprites[22 + bank]);
        }
    }

    // Marks the sprite banks reachable through linked actors; returns how many were newly marked.
    private static int countReachable(Actor actor, boolean[] visited) {
        int cost = 0;
        switch (actor.type) {
            default: {
                if (actor.type < 0) return cost;
                if (actor.type > 5) return cost;
                if (actor.visitMark == 1) return cost;
                actor.visitMark = 1;
                int linkIdx = actor.attributes[0];
                int poolIdx = linkWidgets[linkIdx].attributes[0];
                if (!visited[poolIdx]) {
                    ++cost;
                }
                visited[poolIdx] = true;
                int linkedPrev = actor.attributes[5];
                if (linkedPrev >= 0) {
                    cost += countReachable(targetTemplates[linkedPrev], visited);
                }
                int linkedNext = actor.attributes[4];
                if (linkedNext >= 0) {
                    cost += countReachable(targetTemplates[linkedNext], visited);
                }
                return cost;
            }
            case 201: {
                int linkIdx = actor.attributes[0];
                return cost + countReachable(targetTemplates[linkIdx], visited);
            }
        }
    }

    /**
     * Builds the load list for the level's sprite banks: one entry per bank reachable from grid
     * cells (kind 201 through links, kind 202 through its animation group), then
     * scriptTable[12]. Example: banks 0 and 3 marked give two entries, targeting slots 22 and
     * 25, ahead of the fixed list.
     */
    private static int[][] buildLinkTable() {
        int i;
        int countTotal;
        // Only banks 0 to 4 can be marked; an attributes[0] outside that range throws
        // ArrayIndexOutOfBoundsException.
        boolean[] visited = new boolean[5];
        int cost = 0;
        for (i = 0; i < visited.length; ++i) {
            visited[i] = false;
        }
        for (int r = 0; r < gridCells.length; ++r) {
            for (int c = 0; c < gridCells[r].length; ++c) {
                switch (gridCells[r][c].type) {
                    case 201: {
                        cost += countReachable(gridCells[r][c], visited);
                        break;
                    }
                    case 202: {
                        int groupIdx = gridCells[r][c].attributes[0];
                        for (int idx = 0; idx < animations[groupIdx].length; ++idx) {
                            int poolIdx = animations[groupIdx][idx].attributes[0];
                            if (!visited[poolIdx]) {
                                ++cost;
                            }
                            visited[poolIdx] = true;
                        }
                    }
                }
            }
        }
        // One load entry per marked bank, followed by the fixed entries.
        int[][] table = new int[countTotal = cost + scriptTable[12].length][];
        int idx = 0;
        for (int poolIdx = 0; poolIdx < visited.length; ++poolIdx) {
            if (!visited[poolIdx]) continue;
            table[idx] = new int[6];
            table[idx][0] = 3;
            table[idx][1] = 19;
            table[idx][2] = 4 + poolIdx;
            // Slot 22 + bank is where bindSprites looks for the bank, so the two offsets must stay
            // equal.
            table[idx][3] = 22 + poolIdx;
            table[idx][4] = -1;
            table[idx][5] = 2;
            ++idx;
        }
        for (i = 0; i < scriptTable[12].length; ++i) {
            table[idx + i] = scriptTable[12][i];
        }
        return table;
    }

    /**
     * Order matters: the level data is loaded before the buffer is created, and the link table is
     * built from the grid cells that loading fills.
     */
    private static void reloadLevel() {
        resetPool();
        disableTimer();
        loadLaneLevel(currentMission);
        createBuffer();
        playScript(buildLinkTable(), true);
    }

    /**
     * Freed timers are set to -1 to mark them as gone. unloadLevel(true) keeps the grid actors for
     * a later reload.
     */
    private static void resetGame() {
        pauseThread();
        pauseAllTimers();
        Actor.clearAnimations();
        Actor.clearTimers();
        Actor.clearQueue();
        Actor.clearLayers();
        freeTimer(animState);
        animState = -1;
        freeTimer(cameraZoom);
        cameraZoom = -1;
        freeTimer(busyTick);
        busyTick = -1;
        freeTimer(selectionTimer);
        selectionTimer = -1;
        freeTimer(cameraFocus);
        cameraFocus = -1;
        unloadLevel(true);
        cameraMinY = 0;
        releaseActors(true);
        // The results were the pool's actors, which that released: the next level needs a pool.
        initActorPool();
        clearBuffer(0);
        setBufferClip();
        switch (delayCounter) {
            case 0: {
                goToState(6);
                cameraMinY = 204;
                break;
            }
            case 1: {
                // cellCount only advances when cameraLimit exceeds baseTime, because && skips the
                // increment otherwise. The next level loads only while cellCount stays below the
                // header count; every other case resets.
                if (cameraLimit > baseTime && ++cellCount < getHeaderCount()) {
                    loadMission(1);
                    break;
                }
                unloadGame();
                break;
            }
            case 3: {
                unloadGame();
            }
        }
        stopAllChannels();
    }

    /**
     * Returns true only when the transition is over: in state 1 while cameraLimit is below baseTime,
     * or in 205 once every actor is idle. 204 moves to 205 once the round started here finishes,
     * or at once if the camera has stopped.
     */
    private static boolean updateTransition() {
        switch (cameraMinY) {
            case 1: {
                if (cameraLimit < baseTime) break;
                playScene(10, true);
                clearBuffer(0);
                drawPage(backBuffer, backgroundSprites, null, 0, 0, 1, 0, 320, 32);
                fadeEnabled = false;
                stopAllChannels();
                return false;
            }
            case 204: {
                if (isBitSet(gridW, 3)) {
                    if (updateReward()) {
                        cameraMinY = 205;
                    }
                    return false;
                }

                if (!isCameraStopped()) {
                    startReward(computeFinalScore(), 0);
                    // Bit 3 marks the round as started, so startReward runs only once while in
                    // state 204.
                    gridW = setBit(gridW, 3, true);
                    if (showGrid) addResultStat(0, 1);
                } else cameraMinY = 205;

                Actor.startAll();

                return false;
            }
            case 205: {
                if (!Actor.isIdle()) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private static void drawOverlay(Graphics g) {
        if (cameraMinY != 204) return;

        if (isBitSet(gridW, 3)) drawReward(g);
    }

    /**
     * The dialog lives in slot 23 at the centre of the 240 by 320 area. Mode 0 slides it in, mode
     * 1 zooms it; other modes leave it still.
     */
    private static void showDialog(int function, int frame, int mode) {
        dialogStep = 0;
        reserveSlot(23);
        Actor dialog = getSlotActor(23);
        Actor.setupMessage(dialog, 120, 160, 1, 9, function, frame, 1);
        switch (mode) {
            case 0: {
                Actor.addMoveStep(dialog, -1, -240, 127, 120, 300, 100, 0);
                break;
            }
            case 1: {
                Actor.addScaleStep(dialog, -1, 800, 700, 500, 100);
            }
        }
    }

    /**
     * Returns true when there is no dialog or once it has been released. Each step waits for the
     * current animation: arrive, hold for 1000, slide down to y 480, then release.
     */
    private static boolean isDialogDone() {
        boolean done = true;
        Actor dialog = getSlotActor(23);
        if (dialog != null) {
            done = false;
            if (!dialog.isAnimationDone()) {
                return done;
            }

            Actor.setState(dialog, dialog.attributes[17]);
            switch (dialogStep) {
                case 0: {
                    Actor.setDelay(dialog, -1, 1000);
                    dialogStep = 1;
                    break;
                }
                case 1: {
                    Actor.addMoveStep(dialog, -1, dialog.sprite.getPixelX(), 480, 480, 300, 100, 0);
                    dialogStep = 2;
                    break;
                }
                case 2: {
                    releaseSlot(23);
                    done = true;
                }
            }
        }
        return done;
    }

    private static void drawDialog(Graphics g) {
        Actor dialog = getSlotActor(23);
        if (dialog == null) return;
        dialog.paint(g);
    }

	private static final int STATE_INTRO = 4;

	private static final int CELL_TYPE_TRUE_CTRL = 203;
	private static final int CELL_TYPE_FALSE_CTRL = 204;

	private static final int CELL_TYPE_RECT_COND = 201;
	private static final int CELL_TYPE_SWITCH_CMD = 202;

	private static final int CELL_TYPE_BACC = 200;

	private static final int FLAG_PAUSED = 0x8000;

	// The tween keeps its rectangles in 14-bit fixed point inside overlayPixels.
	private static final int SHIFT_ONE = 14;
	private static final int OFS_TWEEN_COUNT = 20;
	private static final int OFS_TWEEN_MODE = 21;
	private static final int TWEEN_DURATION = 300;


	private static void resolveReferences() {
		int[][] keys;
		int[][] linkKeys;
		keys = new int[targetTemplates.length][2];
		for (int i=0;i<targetTemplates.length;i++) {
			keys[i][0]=targetTemplates[i].id;
			keys[i][1]=i;
		}
		linkKeys = new int[linkWidgets.length][];
		for (int i=0;i<linkWidgets.length;i++) {
			linkKeys[i] = new int[2];
			linkKeys[i][0] = linkWidgets[i].id;
			linkKeys[i][1] = i;
		}
		for (int i=0;i<targetTemplates.length;i++) {
			targetTemplates[i].attributes[0] = findMappedIndex(linkKeys, targetTemplates[i].attributes[0]);
			targetTemplates[i].attributes[5] = findMappedIndex(keys, targetTemplates[i].attributes[5]);
			targetTemplates[i].attributes[4] = findMappedIndex(keys, targetTemplates[i].attributes[4]);
		}
		for (int i=0;i<gridCells.length;i++) {
			for (int j=0;j<gridCells[i].length;j++) {
				switch (gridCells[i][j].type) {
				case CELL_TYPE_RECT_COND:
					gridCells[i][j].attributes[0] = findMappedIndex(keys, gridCells[i][j].attributes[0]);
					gridCells[i][j].attributes[1] = gridCells[i][j].attributes[0];
					break;
				case CELL_TYPE_SWITCH_CMD:
					gridCells[i][j].attributes[0] = findMappedIndex(routeTable, gridCells[i][j].attributes[0]);
					break;
				}
			}
		}
	}

	private static void loadLaneLevel(int level) {
		byte[] data;
		int nextLevelPos;

		loadResource("/m12");
		data = readResourceEntry(0);

		if (linkWidgets==null
				|| animations==null 
				|| routeX==null) {
			// Link widgets (types 30-35) sit at offset 0, the 100/101 groups follow, then the
			// level blocks; each parser starts where the previous one stopped. These tables are
			// built once and reused.
			parseBlocks(data, parseGroups(data,
					parseEntries(data, 0, 30)));
		}

		// The last level's block runs to the end of the data.
		if (level < routeX.length-1) {
			nextLevelPos = routeX[level+1];
		}
		else {
			nextLevelPos = data.length;
		}

		buildCommands(data, routeX[level], nextLevelPos,
				routeY[level]);

		// Lookups turn stored ids into array indices in place, so this must run exactly once per
		// load, after buildCommands has rebuilt targetTemplates and gridCells; a second pass would treat
		// indices as ids.
		resolveReferences();
	}

	private static void buildCommands(byte[] data, int pos, int end,
			int count) {
		int start;
		int type;
		short x;
		short y;
		int i;
		int extra;
		int[][] arr;

		int[] rowCounts;
		start=pos;

		i=0;
		rowCounts = new int[count];
		// First pass only counts commands per row; RECT_COND and both CTRL types skip their two
		// shorts and fall through to be counted with SWITCH_CMD. A command before any 200 entry
		// would index rowCounts[-1].
		while (pos<end) {
			switch (type=data[pos++]&0xff) {
			case CELL_TYPE_BACC:
				rowCounts[i]=0;
				i++;
				break;

			case CELL_TYPE_RECT_COND:
			case CELL_TYPE_TRUE_CTRL:
			case CELL_TYPE_FALSE_CTRL:
				pos+=4;

			case CELL_TYPE_SWITCH_CMD:
				rowCounts[i-1]++;
				break;
			}

			pos=skipOperands(data, pos);

			// A 199 entry is followed by an entry table; the commands start after it
			if (type==199) {
				pos=parseEntries(data, pos, 0);
				start=pos;
			}
		}

		gridCells = new Actor[i][];
		gridRow = new Actor[i];

		// The second pass restarts after the last 199 entry table, which the first pass already
		// parsed into targetTemplates.
		pos=start;
		i=0;

		while (pos<end) {
			x=0;
			y=0;
			arr = new int[1][];
			extra=0;
			switch (type=data[pos++]&0xff) {
			case CELL_TYPE_BACC:
				gridCells[i] = new Actor[rowCounts[i]];
				rowCounts[i]=0;

				pos=readShortArray(data, pos, arr, 0);
				gridRow[i] = new Actor(i, type, 0, 0, arr[0]);
				i++;
				continue;

			case CELL_TYPE_RECT_COND:
				// RECT_COND params get 10 zero slots beyond the shorts read from data.
				extra=10;

			case CELL_TYPE_TRUE_CTRL:
			case CELL_TYPE_FALSE_CTRL:
				x=readShort(data, pos);
				pos+=2;

				y=readShort(data, pos);
				pos+=2;

			case CELL_TYPE_SWITCH_CMD:
				break;

			default:
				continue;
			}

			pos=readShortArray(data, pos, arr, extra);
			gridCells[i-1][rowCounts[i-1]]=new Actor(rowCounts[i-1], type, x,
					y, arr[0]);
			rowCounts[i-1]++;
		}
	}

	private static void parseBlocks(byte[] data, int pos) {
		int start;
		int type;
		int i;
		start = pos;
		type = data[pos]&0xff;
		i = 0;
		while (pos < data.length 
				&& (type >= 199 && type <= 204 || type >= 0 && type <= 5)) {
			if ((type = data[pos]&0xff) >= 199 && type <= 204) {
				pos++;
				switch (type) {
				case 199:
					i++;
					break;

				case CELL_TYPE_RECT_COND:
				case CELL_TYPE_TRUE_CTRL:
				case CELL_TYPE_FALSE_CTRL:
					pos += 4;
					break;
				}
				pos = skipOperands(data, pos);
				continue;
			}
			if (type >= 0 && type <= 5) {
				pos++;
				pos += 2;
				pos = skipOperands(data, pos);
			}
		}
		
		routeX = new int[i];
		routeY = new int[i];
		i = 0;
		pos = start;
		type = data[pos]&0xff;
		
		while (pos < data.length 
				&& (type >= 199 && type <= 204 || type >= 0 && type <= 5)) {
			if ((type = data[pos]&0xff) >= 199 && type <= 204) {
				pos++;
				switch (type) {
				case 199:
					// A block start is the offset of the 199 byte itself, which buildCommands
					// passes over; routeY counts the 200 rows in each block.
					routeX[i] = pos-1;
					i++;
					break;
					
				case CELL_TYPE_BACC:
					routeY[i-1]++;
					break;
					
				case CELL_TYPE_RECT_COND:
				case CELL_TYPE_TRUE_CTRL:
				case CELL_TYPE_FALSE_CTRL:
					pos += 4;
					break;
				}
				
				pos = skipOperands(data, pos);
				continue;
			}
			if (type >= 0 && type <= 5) {
				pos++;
				pos += 2;
				pos = skipOperands(data, pos);
			}
		}
	}

	private static int parseEntries(byte[] data, int pos, int first) {
		int start;
		int count, i;
		int type;
		short id;
		int last;
		int[][] arr;
		start = pos;
		type = data[pos]&0xff;
		count = 0;
		last = 0;
		
		// Only 0 (types 0-5, into targetTemplates) and 30 (types 30-35, into linkWidgets) are handled; any
		// other value gives an empty range. Records are counted first, then filled, and the offset
		// after the last one is returned.
		switch (first) {
		case 0:
			last = 5;
			break;
			
		case 30:
			last = 35;
			break;
		}
		while (pos < data.length && type >= first && type <= last) {
			if ((type = data[pos]&0xff) >= first && type <= last) {
				count++;
				pos++;
				pos+=2;
				pos = skipOperands(data, pos);
			}
		}
		
		switch (first) {
		case 0:
			targetTemplates = new Actor[count];
			actorCounts = new int[targetTemplates.length];
			colIndex = new int[targetTemplates.length];
			break;
			
		case 30:
			linkWidgets = new Actor[count];
			break;
		}
		
		pos = start;
		type = data[pos]&0xff;
		i = 0;
		while (pos < data.length && type >= first && type <= last) {
			if ((type = data[pos]&0xff) >= first && type <= last) {
				pos++;
				
				id=readShort(data, pos);
				pos+=2;
				arr = new int[1][];
				
				pos=readShortArray(data, pos, arr, 0);
				switch (first) {
				case 0:
					targetTemplates[i] = new Actor(id, type, 0, 0, arr[0]);
					actorCounts[i] = 0;
					break;
					
				case 30:
					linkWidgets[i] = new Actor(id, type, 0, 0, arr[0]);
					break;
				}
				i++;
			}
		}

		return pos;
	}

	private static void countGroups(byte[] data, int pos) {
		int start;
		int type;
		int i;
		
		// Counts are computed only once; routeCost[g] is the number of 101 entries after the g-th
		// 100 entry.
		if (routeCost == null) {
			start = pos;
			type = data[pos]&0xff;
			i = 0;
			while (pos < data.length 
					&& type >= 100
					&& type <= 101) {
				switch (type=data[pos]&0xff) {
				case 100:
					i++;
					pos++;
					pos+=2;
					break;
					
				case 101:
					pos++;
					pos+=4;
					break;
					
				default:
					continue;
				}
				pos = skipOperands(data, pos);
			}
			
			pos=start;
			
			routeCost = new int[i];
			
			i = 0;
			type=data[pos]&0xff;
			while (pos < data.length 
					&& type >= 100
					&& type <= 101) {
				type = data[pos]&0xff;
				switch (type) {
				case 100:
					i++;
					pos++;
					pos+=2;
					break;
					
				case 101:
					routeCost[i-1]++;
					pos++;
					pos+=4;
					break;
					
				default:
					continue;
				}
				
				pos = skipOperands(data, pos);
			}
		}
	}

	private static int parseGroups(byte[] data, int pos) {
		int type;

		int last, i;
		short x, y;

		countGroups(data, pos);
		
		animations = new Actor[routeCost.length][];
		routeTable = new int[routeCost.length][2];
		
		type = data[pos]&0xff;
		last = 0;
		i = 0;
		
		int[][] arr;
		
		while (pos < data.length 
				&& type >= 100
				&& type <= 101) {
			type = data[pos]&0xff;
			switch (type) {
			case 100:
				pos++;
				
				// Each routeTable row pairs a group id with its index so findMappedIndex can turn
				// SWITCH_CMD ids into group indices.
				routeTable[last][0] = readShort(data, pos);
				routeTable[last][1] = last;
				pos += 2;
				
				pos = skipOperands(data, pos);
				
				animations[last] = new Actor[routeCost[last]];
				
				last++;
				i=0;
				break;
				
			case 101:
				pos++;
				
				x = readShort(data, pos);
				pos+=2;
				
				y = readShort(data, pos);
				pos+=2;
				
				arr = new int[1][];
				
				pos = readShortArray(data, pos, arr, 0);
				
				animations[last-1][i] = new Actor(i, type, x, y, arr[0]);
				i++;
				break;
			}
		}
		
		return pos;
	}

	private static int skipOperands(byte[] data, int pos) {
		int count;

		// Skips a count byte and that many shorts, e.g. a count of 3 moves 7 bytes on.
		count = (data[pos++]&0xff)<<1;
		pos += count;

		return pos;
	}

	private static int readShortArray(byte[] data, int pos, int[][] out, int extra) {
		int count;

		// With a count of 0 nothing is allocated, so out[0] stays null and the Actor is built with
		// null params.
		if ((count=(data[pos++]&0xff))>0) {
			out[0]=new int[count+extra];
			for (int k=0;k<count;k++) {
				out[0][k]=readShort(data, pos);
				pos+=2;
			}
		}

		return pos;
	}
	
	private static Actor resolveTarget(Actor actor) {
		Actor object = null;
		int type = 0;
		if (actor!=null) {
			switch (actor.type) {
			case CELL_TYPE_RECT_COND:
				type = actor.attributes[0];
				object = targetTemplates[type];
				break;
			}
		}
		return object;
	}
	
	public static int getTargetValue(Actor actor, int index) {
		Actor target;
		Actor owner;
		int value = -1;
		if ((target=resolveTarget(actor))!=null) {
			// Returns -1 unless actor is a RECT_COND cell; e.g. index 31 reads attributes[1] of the
			// linked widget.
			if (index < 30) {
				owner = target;
			}
			else {
				// Indices from 30 on address the linked widget's parameters
				index-=30;
				owner = linkWidgets[target.attributes[0]];
			}
			value = owner.attributes[index];
		}
		return value;
	}
	
	private static void parseShortTables(byte[] data, byte[] flags) {
		routeData = new short[flags.length][];
		
		int pos = 0;
		int i = 0;
		while (pos < data.length) {
			// Flagged entries hold one skipped byte, a signed count byte and the shorts; unflagged
			// entries take 10 bytes. flags needs one element per entry.
			if (flags[i] > 0) {
				pos++;
				byte count = data[pos++];
				routeData[i] = new short[count];
				for (int k=0; k < count; k++) {
					routeData[i][k] = readShort(data, pos);
					pos+=2;
				}
			}
			else {
				pos+=10;
			}
			i++;
		}
	}
	
	private static void clearShortTables() {
		if (routeData != null) {
			for (int k=0; k < routeData.length; k++) {
				routeData[k] = null;
			}
			routeData = null;
		}
	}
	
	private static void loadHeader() {
		routeBytes = readResourceEntry(6);
	}
	
	private static void clearHeader() {
		routeBytes = null;
	}
	
	private static int getHeaderValue(int index, int offset) {
		// Two signed bytes per entry, so values above 127 come back negative.
		return routeBytes[index*2+offset];
	}
	
	private static int getHeaderCount() {
		return routeBytes.length/2;
	}
	
	private static void createBuffer() {
		overlayImage = Image.createImage(240, 210);
		overlayGraphics = overlayImage.getGraphics();

		overlayPixels = new int[22];
	}
	
	private static void releaseBuffer() {
		overlayImage = null;
		overlayGraphics = null;

		overlayPixels = null;
	}
	
	/**
	 * overlayPixels layout: 0-3 start rectangle, 4-7 end rectangle, 8-11 current fixed point, 12-19
	 * two previous rectangles in pixels, 20 elapsed time, 21 mode. Mode 1 grows from the given
	 * rectangle to the 240x210 area at y 55, mode 2 shrinks back; other modes keep whatever 0-7
	 * held.
	 */
	private static void setupTween(int x, int y, int width, int height, int mode) {
		overlayPixels[OFS_TWEEN_MODE] = mode;
		
		switch (overlayPixels[OFS_TWEEN_MODE]) {
		case 1:
			overlayPixels[0] = x << SHIFT_ONE;
			overlayPixels[1] = y << SHIFT_ONE;
			overlayPixels[2] = width << SHIFT_ONE;
			overlayPixels[3] = height << SHIFT_ONE;
			
			overlayPixels[4] = 0;
			overlayPixels[5] = 55 << SHIFT_ONE;
			overlayPixels[6] = 240 << SHIFT_ONE;
			overlayPixels[7] = 210 << SHIFT_ONE;
			break;
			
		case 2:
			overlayPixels[0] = 0;
			overlayPixels[1] = 55 << SHIFT_ONE;
			overlayPixels[2] = 240 << SHIFT_ONE;
			overlayPixels[3] = 210 << SHIFT_ONE;
			
			overlayPixels[4] = x << SHIFT_ONE;
			overlayPixels[5] = y << SHIFT_ONE;
			overlayPixels[6] = width << SHIFT_ONE;
			overlayPixels[7] = height << SHIFT_ONE;
			break;
		}
		
		overlayPixels[8] = overlayPixels[0];
		overlayPixels[9] = overlayPixels[1];
		overlayPixels[10] = overlayPixels[2];
		overlayPixels[11] = overlayPixels[3];
		
		overlayPixels[12] = overlayPixels[0] >> SHIFT_ONE;
		overlayPixels[13] = overlayPixels[1] >> SHIFT_ONE;
		overlayPixels[14] = overlayPixels[2] >> SHIFT_ONE;
		overlayPixels[15] = overlayPixels[3] >> SHIFT_ONE;
		
		overlayPixels[16] = overlayPixels[0] >> SHIFT_ONE;
		overlayPixels[17] = overlayPixels[1] >> SHIFT_ONE;
		overlayPixels[18] = overlayPixels[2] >> SHIFT_ONE;
		overlayPixels[19] = overlayPixels[3] >> SHIFT_ONE;
		
		overlayPixels[OFS_TWEEN_COUNT] = 0;
	}
	
	private static boolean stepTween() {
		overlayPixels[OFS_TWEEN_COUNT]+=getFrameDelta();
		
		// History shifts before the new value is computed, so 12-15 and 16-19 hold the two
		// previous frames' rectangles in whole pixels as an outline trail.
		overlayPixels[16] = overlayPixels[12];
		overlayPixels[17] = overlayPixels[13];
		overlayPixels[18] = overlayPixels[14];
		overlayPixels[19] = overlayPixels[15];
		
		overlayPixels[12] = overlayPixels[8] >> SHIFT_ONE;
		overlayPixels[13] = overlayPixels[9] >> SHIFT_ONE;
		overlayPixels[14] = overlayPixels[10] >> SHIFT_ONE;
		overlayPixels[15] = overlayPixels[11] >> SHIFT_ONE;
		
		// Per-millisecond step in 14-bit fixed point with truncating division, e.g. a change of
		// 240 << 14 = 3932160 gives 13107 per unit, so 300 units reach only 3932100; the snap
		// below lands exactly on the end rectangle and also absorbs overshoot past the duration.
		overlayPixels[8] = overlayPixels[0]+overlayPixels[OFS_TWEEN_COUNT]
		                                         *((overlayPixels[4]-overlayPixels[0])/TWEEN_DURATION);
		overlayPixels[9] = overlayPixels[1]+overlayPixels[OFS_TWEEN_COUNT]
		                                         *((overlayPixels[5]-overlayPixels[1])/TWEEN_DURATION);
		overlayPixels[10] = overlayPixels[2]+overlayPixels[OFS_TWEEN_COUNT]
		                                         *((overlayPixels[6]-overlayPixels[2])/TWEEN_DURATION);
		overlayPixels[11] = overlayPixels[3]+overlayPixels[OFS_TWEEN_COUNT]
		                                         *((overlayPixels[7]-overlayPixels[3])/TWEEN_DURATION);
		
		if (overlayPixels[OFS_TWEEN_COUNT] >= TWEEN_DURATION) {
			overlayPixels[8] = overlayPixels[4];
			overlayPixels[9] = overlayPixels[5];
			overlayPixels[10] = overlayPixels[6];
			overlayPixels[11] = overlayPixels[7];
			
			return true;
		}
		
		return false;
	}
	
	private static void drawTweenRects(Graphics graphics) {
		graphics.setColor(0x00ff00);
		
		graphics.drawRect(overlayPixels[8] >> SHIFT_ONE, overlayPixels[9] >> SHIFT_ONE,
				overlayPixels[10] >> SHIFT_ONE, overlayPixels[11] >> SHIFT_ONE);
		
		graphics.drawRect(overlayPixels[12], overlayPixels[13],
				overlayPixels[14], overlayPixels[15]);
		
		graphics.drawRect(overlayPixels[16], overlayPixels[17],
				overlayPixels[18], overlayPixels[19]);
	}
	
	private static void drawCurrentFrame() {
		int x, y, width, height;

		markRedraw();

		// The scene is drawn for the previous row, then copied up by 55 so screen row 55 lands at
		// the top of the 240x210 frame buffer.
		gridH--;
		drawScene(backBuffer);
		gridH++;

		overlayGraphics.drawImage(bufferImage, 0, -55, 0);

		x = y = width = height = 0;
		// The first FALSE_CTRL cell of the row supplies the tween rectangle; without one it stays
		// all zeros.
		for (int k=0; k<gridCells[gridH].length; k++) {
			if (gridCells[gridH][k].type == CELL_TYPE_FALSE_CTRL) {
				x = gridCells[gridH][k].sprite.getPixelX();
				y = gridCells[gridH][k].sprite.getPixelY();
				width = gridCells[gridH][k].attributes[0];
				height = gridCells[gridH][k].attributes[1];
				break;
			}
		}
		
		setupTween(x, y, width, height, gridRow[gridH].attributes[0]);
	}
	
	private static void updateStageTransition() {
		if (stepTween()) {
			resetCursor();
			markRedraw();
			stopFlash();

			changeArg(2);
		}

		// FLAG_PAUSED ends the transition early into the intro scene.
		if ((dataPos & FLAG_PAUSED) != 0) {
			pauseAllTimers();

			setScene(STATE_INTRO, 1, true);
			drawClipped(backBuffer);
			markRedraw();
		}
	}
	
	private static void drawClipped(Graphics graphics) {
		if (needsRedraw) {
			drawScene(backBuffer);
			needsRedraw = false;
		}
		
		drawBuffer(graphics);
		
		// Mode 1 draws the frame buffer in four strips (left, right, above, below) around the
		// current rectangle, leaving its interior showing the back buffer; mode 2 draws the frame
		// buffer only inside it. The clip is reset to the full 240x320 screen afterwards.
		switch (overlayPixels[OFS_TWEEN_MODE]) {
		case 1:
			graphics.setClip(0, overlayPixels[9] >> SHIFT_ONE, overlayPixels[8] >> SHIFT_ONE,
					overlayPixels[11] >> SHIFT_ONE);
			graphics.drawImage(overlayImage, 0, 55, 0);
			
			graphics.setClip((overlayPixels[8] >> SHIFT_ONE)+(overlayPixels[10] >> SHIFT_ONE),
					overlayPixels[9] >> SHIFT_ONE, GAME_FRAME_WIDTH-((overlayPixels[8] >> SHIFT_ONE)+(overlayPixels[10] >> SHIFT_ONE)),
					overlayPixels[11] >> SHIFT_ONE);
			graphics.drawImage(overlayImage, 0, 55, 0);
			
			graphics.setClip(0, 0, GAME_FRAME_WIDTH, overlayPixels[9] >> SHIFT_ONE);
            graphics.drawImage(overlayImage, 0, 55, 0);
            
			graphics.setClip(0, (overlayPixels[9] >> SHIFT_ONE)+(overlayPixels[11] >> SHIFT_ONE),
					GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT-((overlayPixels[9] >> SHIFT_ONE)+(overlayPixels[11] >> SHIFT_ONE)));
	        graphics.drawImage(overlayImage, 0, 55, 0);
			break;
			
		case 2:
			graphics.setClip(overlayPixels[8] >> SHIFT_ONE, overlayPixels[9] >> SHIFT_ONE,
					overlayPixels[10] >> SHIFT_ONE, overlayPixels[11] >> SHIFT_ONE);
			graphics.drawImage(overlayImage, 0, 55, 0);
			break;
		}
		
		graphics.setClip(0, 0, GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
		
		drawTweenRects(graphics);
	}
	
	private static void clearTargets() {
		focusActor = null;
		hoverActor = null;
	}
	
	private static void resetTargets() {
		focusActor = null;
		hoverActor = null;
	}
	
	/**
	 * Two-level target stack: focusActor is the top and hoverActor the saved entry. A distinct
	 * current target is saved only when nothing is saved yet, together with its map, node offset and mark
	 * mode; pushing onto an empty stack, or onto one whose top is the saved entry, saves node
	 * itself, so a later pop clears everything.
	 */
	private static void pushTarget(Actor node, int map, int tickerText, int markMode, boolean push) {
		Actor actor;
		if (push) {
			if (focusActor != null && focusActor != hoverActor) {
				if (hoverActor == null) {
					hoverActor = focusActor;

					savedTargetMap = targetMap;
					savedNodeOffset = targetNodeOffset;
					savedMarkMode = targetMarkMode;
				}
			}
			else {
				actor = node;
				hoverActor = actor;
			}
		}
		else {
			actor = null;
			hoverActor = actor;
		}

		focusActor = node;
		targetMap = map;

		arrowDirection = -1;

		targetMarkMode = markMode;

		if (tickerText >= 0) {
			startTicker(tickerText);
		}
		else {
			stopTicker();
		}
		
		updateSelectionCursor();
	}
	
	/**
	 * When the top is the saved entry (including both null), the stack empties and targetNodeOffset
	 * becomes -1; otherwise the saved target and its map, node offset and mark mode come back.
	 */
	private static void popTarget() {
		if (focusActor == hoverActor) {
			focusActor = null;
			hoverActor = null;
			
			targetNodeOffset = -1;

			return;
		}

		focusActor = hoverActor;
		hoverActor = null;

		targetMap = savedTargetMap;
		targetNodeOffset = savedNodeOffset;
		targetMarkMode = savedMarkMode;
	}

    private static void updateSelectionCursor() {
        if (focusActor == null || focusActor == activeSprite || gameState != 7) {
            return;
        }

        // Same visibility rule as drawSelection; keep both in step.
        if (targetMarkMode == 0 || targetMarkMode == 1 && currentLevel != targetMap
                || targetMarkMode == 3 && currentLevel == targetMap) {
            int offsetX = 0;
            int offsetY = 0;
            int frameArg = 0;
            // Camera coordinates carry 14 fractional bits; the shift gives whole pixels.
            int viewX = cameraX >> 14;
            int viewY = cameraY >> 14;
            sprites[11].getFrameEntryRect(targetBox, 29, offsetX, offsetY, frameArg);
            // Shift binds looser than minus, so this is (x1 - x0) >> 1, with targetBox holding
            // a box as {x0, y0, x1, y1}. The half sizes come from what targetBox holds after
            // setFrame, before the target's box overwrites it.
            int halfWidth = targetBox[2] - targetBox[0] >> 1;
            int halfHeight = targetBox[3] - targetBox[1] >> 1;
            Actor target;

            if (targetMap == currentLevel) {
                target = focusActor;
            } else {
                Actor linked;
                if (targetNodeOffset == -1) {
                    animSpeed = 0;
                    linked = findLinkedTrigger(currentLevel, targetMap);
                } else {
                    linked = findNextNode();
                }

                target = linked;
            }

            if (target != null) {
                switch (target.type) {
                    case 20:
                    case 22:
                    case 23:
                        targetBox[0] = target.sprite.getPixelX();
                        targetBox[1] = target.sprite.getPixelY();
                        // Type 22 boxes shift 9 px along attributes[4]: 0 down, 1 up, 2 right, 3 left.
                        if (target.type == 22) {
                            switch (target.attributes[4]) {
                                case 0:
                                    targetBox[1] += 9;
                                    break;
                                case 1:
                                    targetBox[1] -= 9;
                                    break;
                                case 2:
                                    targetBox[0] += 9;
                                    break;
                                case 3:
                                    targetBox[0] -= 9;
                            }
                        }

                        targetBox[2] = targetBox[0] + target.attributes[2];
                        targetBox[3] = targetBox[1] + target.attributes[3];
                        break;
                    default:
                        int[] frame;
                        // If no frame can be built, the box left by setFrame is used.
                        if ((frame = buildObjectFrame(target.sprite)) != null) {
                            System.arraycopy(frame, 0, targetBox, 0, targetBox.length);
                        }
                }

                // Again (x0 + x1) >> 1: the centre of the box in world pixels.
                int centerX = targetBox[0] + targetBox[2] >> 1;
                int centerY = targetBox[1] + targetBox[3] >> 1;
                targetBox[0] = centerX + offsetX - (halfWidth >> 1);
                targetBox[1] = centerY + offsetY - (halfHeight >> 1);
                targetBox[2] = centerX + offsetX;
                targetBox[3] = centerY + offsetY;
                int cursorX;
                int cursorY;
                int direction;
                // colors[0..3] act as left, top, right and bottom insets of the 240x320 screen. A
                // 1x1 test at the centre decides whether the target is visible.
                if (rectsOverlap(centerX, centerY, 1, 1, viewX + colors[0], viewY + colors[1], GAME_FRAME_WIDTH - (colors[0] + colors[2]),
                        GAME_FRAME_HEIGHT - (colors[1] + colors[3]))) {
                    cursorX = centerX - viewX + offsetX;
                    cursorY = centerY - viewY + offsetY;
                    direction = 4;
                } else {
                    // Target is off-screen: pin the cursor to the nearest screen edge
                    int distanceX = 0;
                    int distanceY = 0;
                    // Side codes are 1 left, 0 right, 2 top and 3 bottom. Corners map to 10
                    // (top-left), 11 (top-right), 13 (bottom-left) and 12 (bottom-right), and 4
                    // means on screen.
                    int verticalSide = -1;
                    int horizontalSide = -1;
                    int edgeX;
                    int edgeY;
                    if (centerX < viewX + halfWidth) {
                        edgeX = offsetX + colors[0];
                        distanceX = absValue(viewX - centerX);
                        horizontalSide = 1;
                    } else if (centerX > viewX + GAME_FRAME_WIDTH - halfWidth) {
                        edgeX = GAME_FRAME_WIDTH - colors[2];
                        distanceX = absValue(viewX + GAME_FRAME_WIDTH - centerX);
                        horizontalSide = 0;
                        // Negated on the far edge so that the offset added below pulls the cursor
                        // inward rather than off screen.
                        halfWidth = -halfWidth;
                    } else {
                        edgeX = centerX - viewX + offsetX;
                        edgeX = edgeX < colors[0] ? colors[0] : (edgeX > GAME_FRAME_WIDTH - colors[2] ? GAME_FRAME_WIDTH - colors[2] : edgeX);
                        halfWidth = 0;
                    }

                    if (centerY < viewY + halfHeight) {
                        edgeY = offsetY + colors[1];
                        distanceY = absValue(viewY - centerY);
                        verticalSide = 2;
                    } else if (centerY > viewY + GAME_FRAME_HEIGHT - halfHeight) {
                        edgeY = GAME_FRAME_HEIGHT - colors[3];
                        distanceY = absValue(viewY + GAME_FRAME_HEIGHT - centerY);
                        verticalSide = 3;
                        // Negated for the same reason as halfWidth.
                        halfHeight = -halfHeight;
                    } else {
                        edgeY = centerY - viewY + offsetY;
                        edgeY = edgeY < colors[1] ? colors[1] : (edgeY > GAME_FRAME_HEIGHT - colors[3] ? GAME_FRAME_HEIGHT - colors[3] : edgeY);
                        halfHeight = 0;
                    }

                    if (verticalSide != -1 && horizontalSide != -1) {
                        direction = verticalSide == 2 ? (horizontalSide == 1 ? 10 : 11) : (horizontalSide == 1 ? 13 : 12);
                    } else if (distanceY >= distanceX) {
                        direction = verticalSide;
                        halfHeight = 0;
                    } else {
                        direction = horizontalSide;
                        halfWidth = 0;
                    }

                    cursorY = edgeY + halfHeight;
                    cursorX = edgeX + halfWidth;
                }

                spriteSets[4].setPixelPosition(cursorX, cursorY);
                if (direction == -1) {
                    arrowDirection = direction;
                    spriteSets[4].hide();
                } else if (direction != arrowDirection) {
                    arrowDirection = direction;
                    spriteSets[4].setFrame(arrowDirection);
                }
            }

        }
    }

    private static Actor findNextNode() {
        if (targetNodeOffset > -1) {
            // targetNodeOffset is a byte offset into animHeads, with one 16-bit node id per level at
            // offset + 2 * level. A value of -1 means there is none.
            short nodeId = readShort(animHeads, targetNodeOffset + (currentLevel << 1));
            return resolveActor(5, currentLevel, nodeId);
        } else {
            return null;
        }
    }

    private static void drawSelection(Graphics graphics) {
        if (focusActor != null && focusActor != activeSprite && (targetMarkMode == 0 || targetMarkMode == 1
                && currentLevel != targetMap || targetMarkMode == 3 && currentLevel == targetMap)) {
            spriteSets[4].draw(graphics);
        }
    }

    private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        // Red is not masked, so colours must have a zero top byte.
        int fromRed = fromColor >> 16;
        int fromGreen = fromColor >> 8 & 255;
        int fromBlue = fromColor & 255;
        int toRed = toColor >> 16;
        int toGreen = toColor >> 8 & 255;
        int toBlue = toColor & 255;
        // Clamped to the 240x320 screen.
        if (y + height > 320) {
            height = 320 - y;
        }

        if (x + width > 240) {
            width = 240 - x;
        }

        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int red = fromRed;
        int green = fromGreen;
        int blue = fromBlue;

        // The gradient runs towards the end color until screen row 160, then back again
        for (int row = y; row < y + height; ++row) {
            int position;
            if (row < 160) {
                position = row;
            } else if (row == 160 || row == y) {
                red = toRed;
                green = toGreen;
                blue = toBlue;
                position = 160 - row;
            } else {
                position = 160 - row;
            }

            // Interpolation follows the screen row, not the row within the rectangle. At row 80
            // the colour is halfway, at row 160 it is toColor, and at row 240 it is halfway back.
            graphics.setColor(red + (deltaRed * position / 160), green + (deltaGreen * position / 160),
                    blue + (deltaBlue * position / 160));
            graphics.drawLine(x, row, x + width, row);
        }

    }

    private static void drawProgressBar(Graphics graphics, int y, int width, int value, int max) {
        if (value > max) {
            value = max;
        }

        // Centred on the 240-pixel-wide screen.
        int left = (240 - width) / 2;
        graphics.setColor(16777215);
        graphics.drawRect(left, y, width, 6);
        // The fill is inset 2 px inside the outline and is always at least 1 px wide. Width 100,
        // value 50 and max 100 give 96*50/100+1 = 49.
        int filled = (width - 2 - 2) * value / max + 1;
        graphics.setColor(16711680);
        graphics.fillRect(left + 1 + 1, y + 1 + 1, filled, 3);
    }

    /**
     * With cacheAll every entry is read into memory. Otherwise only the offset table is kept, and
     * readResourceBytes reopens the stream per entry. Any exception, including a missing resource,
     * returns false.
     */
    private static boolean loadResource(String path, boolean cacheAll) {
        resetResources();
        messageText = path;

        boolean loaded;
        try {
            System.gc();
            // A String's class only serves to reach getResourceAsStream. Relative names resolve
            // against its package, so paths should start with '/'.
            InputStream in = "a".getClass().getResourceAsStream(path);
            System.gc();
            // Header: 16-bit entry count, then a 32-bit offset per entry (little-endian)
            resourceEntryCount = in.read() & 255;
            resourceEntryCount += (in.read() & 255) << 8;
            panelIds = new int[resourceEntryCount];

            int i;
            for (i = 0; i < resourceEntryCount; ++i) {
                panelIds[i] = in.read() & 255;
                panelIds[i] += (in.read() & 255) << 8;
                panelIds[i] += (in.read() & 255) << 16;
                panelIds[i] += (in.read() & 255) << 24;
            }

            if (cacheAll) {
                textBlocks = new byte[resourceEntryCount][];

                // Sizes come from consecutive offsets, so the last offset only marks the end.
                // Zero-size entries stay null.
                for (i = 0; i < resourceEntryCount - 1; ++i) {
                    int size;
                    if ((size = panelIds[i + 1] - panelIds[i]) > 0) {
                        textBlocks[i] = new byte[size];
                        new DataInputStream(in).readFully(textBlocks[i]);
                    }
                }
            }

            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            loaded = false;
        }

        return loaded;
    }

    private static void resetResources() {
        messageText = null;
        panelIds = null;
        textBlocks = (byte[][]) null;
        resourceEntryCount = 0;
        System.gc();
    }

    private static byte[] readResourceBytes(int index, boolean copy) {
        // Valid indexes are 0..resourceEntryCount-2, since a size needs the next offset. Zero-size
        // entries give null.
        if (index >= 0 && index < resourceEntryCount - 1) {
            int size;
            if ((size = panelIds[index + 1] - panelIds[index]) == 0) {
                return null;
            } else {
                byte[] bytes;
                if (textBlocks != null) {
                    // copy=false hands out the cached array itself, so writes to it show up in
                    // later reads. Without a cache every call reads a fresh array.
                    if (copy) {
                        bytes = new byte[size];
                        System.arraycopy(textBlocks[index], 0, bytes, 0, size);
                    } else {
                        bytes = textBlocks[index];
                    }

                    return bytes;
                } else {
                    bytes = null;

                    try {
                        InputStream in;
                        // Entry data starts after the 2-byte count and the offset table
                        (in = "a".getClass().getResourceAsStream(messageText)).skip(2
                                + resourceEntryCount * 4 + panelIds[index]);
                        bytes = new byte[size];
                        new DataInputStream(in).readFully(bytes);
                        in.close();
                    } catch (Exception e) {
                    }

                    // On a read failure the result is null or a partly filled array.
                    System.gc();
                    return bytes;
                }
            }
        } else {
            return null;
        }
    }

    private static int readUnsignedShort(byte[] data) {
        // Little-endian: Java evaluates left to right, so the first byte read is the low one, and
        // 0x34, 0x12 gives 0x1234. Both reads advance the shared cursor lastPanel.
        return (data[lastPanel++] & 255) + ((data[lastPanel++] & 255) << 8);
    }

    private static byte readByte(byte[] data) {
        return (byte) (data[lastPanel++] & 255);
    }

    private static Image readImage(byte[] data) {
        // A 16-bit length prefix precedes the image bytes; the cursor ends just past them.
        int length = readUnsignedShort(data);
        Image image = Image.createImage(data, lastPanel, length);
        lastPanel += length;
        return image;
    }

    // Replaces one palette entry of an embedded PNG and recomputes the PLTE chunk CRC
    private static Image recolorPng(byte[] data, int offset, int length, int paletteIndex, int color) {
        // Finds the first "PLTE" chunk type in the slice. The four bytes before it are that
        // chunk's big-endian length, and the palette follows the type at three bytes (R, G, B) per
        // entry, so paletteIndex 2 writes at plteIndex + 10..12. The data array is changed in
        // place.
        int plteIndex = 0;
        for (int i = offset; plteIndex == 0 && i < offset + length; ++i) {
            if ((data[i] & 255) == 80 && (data[i + 1] & 255) == 76 && (data[i + 2] & 255) == 84
                    && (data[i + 3] & 255) == 69) {
                plteIndex = i;
            }
        }

        int chunkLength = (data[plteIndex - 4] << 24 & -16777216) + (data[plteIndex - 3] << 16 & 16711680)
                + (data[plteIndex - 2] << 8 & '\uff00') + (data[plteIndex - 1] << 0 & 255);
        data[plteIndex + 4 + 3 * paletteIndex] = (byte) ((color & 16711680) >> 16);
        data[plteIndex + 4 + 3 * paletteIndex + 1] = (byte) ((color & '\uff00') >> 8);
        data[plteIndex + 4 + 3 * paletteIndex + 2] = (byte) (color & 255);
        // The PNG CRC covers the chunk type plus its data, which is chunkLength + 4 bytes starting
        // at the type, and is stored big-endian right after the data. Decoders may reject a chunk
        // whose CRC no longer matches.
        byte[] chunk = new byte[chunkLength + 4];
        System.arraycopy(data, plteIndex, chunk, 0, chunkLength + 4);
        long[] crcTable = new long[256];

        // Standard reflected CRC-32 table with polynomial 0xEDB88320, rebuilt on every call.
        for (int n = 0; n < 256; ++n) {
            long value = n;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1L) == 1L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            crcTable[n] = value;
        }

        // Starts from all ones and is inverted at the end, as CRC-32 requires. The & 255 keeps
        // only the low byte, so sign extension of a negative chunk byte cannot change the table
        // index.
        long crc = 4294967295L;

        for (int i = 0; i < chunk.length; ++i) {
            crc = crcTable[(int) (crc ^ chunk[i]) & 255] ^ crc >> 8;
        }

        crc ^= 4294967295L;
        data[plteIndex + 4 + chunkLength] = (byte) (int) ((crc & -16777216L) >> 24);
        data[plteIndex + 4 + chunkLength + 1] = (byte) (int) ((crc & 16711680L) >> 16);
        data[plteIndex + 4 + chunkLength + 2] = (byte) (int) ((crc & 65280L) >> 8);
        data[plteIndex + 4 + chunkLength + 3] = (byte) (int) ((crc & 255L) >> 0);
        System.gc();
        return Image.createImage(data, offset, length);
    }

    private static void drawTextById(int textId, Graphics graphics, int x, int y, int anchor) {
        drawText(menuTexts[textId], graphics, x, y, anchor);
    }

    /**
     * fontData[ch] holds {srcX, srcY, width, height} of a glyph in images[cachedTime], indexed
     * by the char code itself. charWidths receives each line's width and needs at least 11 slots.
     * imageH receives the widest line and gridRows the total height.
     */
    private static void drawText(String text, Graphics graphics, int x, int y, int anchor) {
        charWidths[0] = 0;
        imageH = 0;
        int line = 0;
        char[] chars;
        int length = (chars = text.toCharArray()).length;

        // First pass: measure the width of every line
        for (int i = 0; i < length; ++i) {
            char ch;
            // Only the first 10 newlines start a line; later ones are measured and drawn as
            // ordinary glyphs.
            if ((ch = chars[i]) == '\n' && line < 10) {
                // Drops the spacing added after the line's last glyph. For example, widths 5 and 6
                // with spacing 1 give 5+1+6+1-1 = 12.
                charWidths[line] -= charSpacing;
                if (charWidths[line] > imageH) {
                    imageH = charWidths[line];
                }

                charWidths[++line] = 0;
            } else if (ch != 0 && ch != 1) {
                charWidths[line] += fontData[ch][2] + charSpacing;
            }
        }

        charWidths[line] -= charSpacing;
        if (charWidths[line] > imageH) {
            imageH = charWidths[line];
        }

        // There are line+1 rows of highlightColor pixels, with a gap of dirtyCount between each
        // pair.
        gridRows = (line + 1) * highlightColor + line * dirtyCount;
        // A set urlEnabled makes this call measure only, then clears it, so it affects just one
        // call.
        if (urlEnabled) {
            urlEnabled = false;
        } else {
            int drawY = y + dirtyCount * line / 2;
            int currentLine = 0;
            // Anchor bits follow Graphics: 32 BOTTOM, 2 VCENTER, 8 RIGHT and 1 HCENTER. Anything
            // else draws from the top left.
            if ((anchor & 32) != 0) {
                drawY -= gridRows;
            } else if ((anchor & 2) != 0) {
                drawY -= gridRows >> 1;
            }

            int drawX = x;
            boolean lineStart = true;

            for (int i = 0; i < length; ++i) {
                char ch = chars[i];
                if (lineStart) {
                    drawX = x;
                    if ((anchor & 8) != 0) {
                        drawX = x - charWidths[currentLine];
                    } else if ((anchor & 1) != 0) {
                        drawX = x - (charWidths[currentLine] >> 1);
                    }

                    lineStart = false;
                }

                if (ch == '\n' && currentLine < 10) {
                    drawY += highlightColor + dirtyCount;
                    ++currentLine;
                    lineStart = true;
                } else if (ch == 0) {
                    // A zero character selects the font image given by the next character
                    if (i < length - 1) {
                        cachedTime = chars[++i];
                    }
                } else {
                    graphics.setClip(drawX, drawY, fontData[ch][2], fontData[ch][3]);
                    graphics.drawRegion(iconImages[cachedTime], fontData[ch][0], fontData[ch][1],
                            fontData[ch][2], fontData[ch][3], 0, drawX, drawY, 20);
                    drawX += fontData[ch][2] + charSpacing;
                }
            }

            // Restores a full-screen clip and the default font image after every call.
            graphics.setClip(0, 0, 240, 320);
            cachedTime = 0;
        }
    }

    static void attachMidlet(MIDlet owner) {
        midlet = owner;
        // midlet must be set first, since the promo config is read through it.
        loadPromoConfig();
        drawIndex = 13;
    }

    /**
     * Flag 1 rejects null or blank, 2 rejects "DEL", and 4 rejects "NO" and "0". Checks are
     * trimmed and case-insensitive. A null is valid unless bit 1 is set.
     */
    private static boolean isValidValue(String value, int flags) {
        if (value == null) {
            return (flags & 1) == 0;
        } else {
            value = value.trim();
            if ((flags & 1) == 0 || value.length() != 0)
                if ((flags & 2) == 0 || value.toUpperCase().compareTo("DEL") != 0)
                    if ((flags & 4) == 0 || value.toUpperCase().compareTo("NO") != 0
                            && value.toUpperCase().compareTo("0") != 0)
                        return true;
            return false;
        }
    }

    /**
     * properties is a ";"-separated list of key=value pairs, and the value replaces "XXXX" in
     * template. For example, "A=12;B=7" with key "B" and template "p=XXXX" gives "p=7". Blank, "0"
     * and "NO" give "", as does a template without "XXXX", because the exception is caught. "DEL"
     * is returned bare so that flag 2 can reject it.
     */
    private static String extractUrlParam(String properties, String key, String template) {
        String result = "";

        try {
            int index;
            if (template != null && properties != null && key != null
                    && (index = properties.indexOf(key + "=")) >= 0 && (template = template.trim()).length() > 0) {
                int start = index + (key.length() + 1);
                if ((index = properties.indexOf(";", start)) < 0) {
                    index = properties.length();
                }

                result = properties.substring(start, index);
                if ((result = result.trim()).length() == 0 || result.compareTo("0") == 0
                        || result.toUpperCase().compareTo("NO") == 0) {
                    return "";
                }

                if (result.toUpperCase().compareTo("DEL") != 0) {
                    index = template.indexOf("XXXX");
                    result = template.substring(0, index) + result + template.substring(index + "XXXX".length());
                }
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    private static void loadUrlProperty(int index, String key, int flags, String propertyName, String template) {
        try {
            // Without a template the URL comes straight from URL-<key>, or from URL-DEMO-<key> for
            // the demos list.
            labelTexts[index] = urlChecked ? extractUrlParam(midlet.getAppProperty(propertyName), key, template)
                    : midlet.getAppProperty((propertyName == "IGP-DEMOS" ? "URL-DEMO-" : "URL-") + key);
            if (isValidValue(labelTexts[index], flags)) {
                // The index is registered before the NO/0 blanking, so such entries are listed
                // with an empty URL.
                activeSet[categoryCount++] = index;
                if (labelTexts[index].toUpperCase().compareTo("NO") == 0
                        || labelTexts[index].toUpperCase().compareTo("0") == 0) {
                    labelTexts[index] = "";
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Keys 0..size-2 are items, and the key at size-1 is the category's own link. pageTexts and
     * pageLayouts are filled by display slot, pageRects by key index, so keys.length must
     * not exceed size. A category is listed only if at least one value passes all three checks.
     */
    private static void loadCategory(int category, String[] keys, int listId, int size, int baseIndex, String propertyName) {
        pageTexts[category] = new String[size];
        pageLayouts[category] = new int[size];
        pageRects[category] = new int[size];
        int count = 0;
        String template = "";
        if (urlChecked) {
            try {
                // In template mode propertyName becomes that property's value, which is the list
                // extractUrlParam searches.
                propertyName = midlet.getAppProperty(propertyName);
                template = urlValue;
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < keys.length; ++i) {
            try {
                String value = "";
                if (i == size - 1) {
                    if (urlChecked) {
                        if (titleText.length() > 0) {
                            value = extractUrlParam(midlet.getAppProperty("IGP-CATEGORIES"), keys[i],
                                    titleText + "&ctg=XXXX");
                        }
                    } else {
                        value = midlet.getAppProperty(urlKeys[category]);
                    }
                } else if (urlChecked) {
                    // The OPERATOR key takes titleText directly.
                    value = keys[i].compareTo("OPERATOR") == 0 ? titleText
                            : extractUrlParam(propertyName, keys[i], template);
                } else {
                    value = midlet.getAppProperty(urlKeys[category] + "-" + keys[i]);
                }

                if (isValidValue(value, 7)) {
                    pageTexts[category][count] = value;
                    pageLayouts[category][count++] = i;
                    pageRects[category][i] = baseIndex + i;
                }
            } catch (Exception e) {
            }
        }

        if (count > 0) {
            activeSet[categoryCount++] = listId;
            pageOrder[category] = count;
        }
    }

	private static void loadPromoConfig() {
		String[] promoKeys = {"MBRC", "BBRK", "PSID"};
		String[] demoKeys = {"BCDE"};
		categoryCount = 0;
		activeSet = new int[8];
		labelTexts = new String[8];
		String[][] categoryKeys = new String[][]{{"DOGZ", "BUBA", "LVNI", "MNBO", "WN"}, {"DEHO", "STTH", "MMN", "PSOL", "BS"}};
		pageTexts = new String[2][];
		pageLayouts = new int[2][];
		pageRects = new int[2][];
		pageOrder = new int[2];

		try {
			// getAppProperty returns null when the property is absent. trim then throws and
			// urlChecked stays false.
			urlValue = midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
			urlChecked = true;
		} catch (Exception e) {
		}

		urlBase = "";

		try {
			// This stays "" when absent, which the version check on selection relies on.
			urlBase = midlet.getAppProperty("IGP-VERSION").trim();
		} catch (Exception e) {
		}

		for (int i = 0; i < 3; i++) {
			loadUrlProperty(i, promoKeys[i], 2, "IGP-PROMOS", urlValue);
		}

		try {
			String operatorUrl;
			if (isValidValue(operatorUrl = midlet.getAppProperty("URL-OPERATOR"), 7)) {
				titleText = operatorUrl;
			}

			String promoText;
			if ((promoText = midlet.getAppProperty("URL-PT")) != null) {
				leftKeyLabel = "";
				int length = promoText.length();

				// Turns a literal backslash followed by n or N into a newline: "A\nB" becomes two
				// lines. A trailing backslash is kept as it is.
				for (int i = 0; i < length; i++) {
					char ch = promoText.charAt(i);
					if (i < length - 1
						&& ch == '\\'
						&& (promoText.charAt(i + 1) == 'n' || promoText.charAt(i + 1) == 'N')) {
						leftKeyLabel = leftKeyLabel + '\n';
						i++;
					} else {
						leftKeyLabel = leftKeyLabel + ch;
					}
				}

				leftKeyLabel = leftKeyLabel.toUpperCase();
				if (!isValidValue(leftKeyLabel, 7)) {
					leftKeyLabel = null;
				}
			}
		} catch (Exception e) {
		}

		if (isValidValue(titleText, 7)) {
			loadUrlProperty(3, "PROMO", 7, "IGP-CATEGORIES", titleText + "&ctg=XXXX");
		}

		for (int i = 0; i < 1; i++) {
			loadUrlProperty(4 + i, demoKeys[i], 7, "IGP-DEMOS", urlValue);
		}

		loadCategory(0, categoryKeys[0], 5, 5, 10, "IGP-WN");
		loadCategory(1, categoryKeys[1], 6, 5, 15, "IGP-BS");
		// Slot 7 always holds the operator URL but is only listed when that URL is valid.
		labelTexts[7] = titleText;
		if (isValidValue(titleText, 7)) {
			activeSet[categoryCount++] = 7;
		}

		// With no configured category, updatePromoScreen returns true at once and paintScreen draws
		// nothing.
		hasLink = categoryCount > 0;
	}

	private static void beginPage(String header, int chunks) {
		chunkCount = chunks;
		rightKeyLabel = header;
		pageLoadStep = -1;
		pendingState = 0;
		recordSize = 0;
		// This needs loadPromoConfig to have run. With no category it reads the 0 left in the
		// fresh array.
		recordIndex = activeSet[0];
		cursorIndex = 0;
		lastSelected = 0;
		cachedTime = 0;
		charWidths = new int[10];
	}

	private static boolean containsCategory(int category) {
		boolean found = false;

		for (int i = 0; i < categoryCount; i++) {
			if (activeSet[i] == category) {
				found = true;
				break;
			}
		}

		return found;
	}

	private static void loadResource(int step) {
		lastPanel = 0;
		int imageIndex = 0;
		int categoryIndex = step - 5;
		int bank = 0;
		int resourceId = 0;
		int imageCount = 0;
		// Steps 6 to 12 map to category step-5 and are skipped unless that category was
		// configured. menuImages[6] must already be loaded by step 4.
		if (categoryIndex > 0 && step < 13) {
			if (!containsCategory(categoryIndex)) {
				return;
			}

			// placeholder icon until the real one is loaded
			thumbImages[categoryIndex] = menuImages[6];
		}

		switch (step) {
			case 0:
				menuImages = new Image[8];
				thumbImages = new Image[8];
				pageImages = new Image[2][];
				pageImages[0] = new Image[5];
				pageImages[1] = new Image[5];
				return;
			case 1:
				loadResource("/dataIGP", true);
				return;
			case 2: {
				byte[] data = readResourceBytes(0, false);

				// skip the text blocks of the preceding languages
				for (int i = 0; i < chunkCount; i++) {
					int chunkSize = readUnsignedShort(data);
					lastPanel += chunkSize;
				}

				readUnsignedShort(data);
				int textLength;
				menuTexts = new String[textLength = readUnsignedShort(data)];
				byte[] text = new byte[textLength];
				System.arraycopy(data, lastPanel, text, 0, textLength);
				lastPanel += textLength;
				readUnsignedShort(data);
				int stringCount;
				// The string count is 16-bit little-endian, low byte first: bytes 05 00 give 5.
				// From here on lastPanel is the read position in data.
				textOffsets = new short[stringCount = data[lastPanel++] & 255 | (data[lastPanel++] & 255) << 8];

				// Only count-1 end offsets are stored. The last end is set to the text length, so
				// the final string runs to the end of the block.
				for (int i = 0; i < stringCount - 1; i++) {
					textOffsets[i] = (short)((data[lastPanel++] & 255) + ((data[lastPanel++] & 255) << 8));
				}

				textOffsets[stringCount - 1] = (short)textLength;

				// decode each UTF-8 string of the table
				for (int index = 0; index < stringCount; index++) {
					// Each string starts at the previous string's end offset. The & 0xFFFF reads
					// the short as unsigned, so offsets up to 65535 work.
					int start = index == 0 ? 0 : textOffsets[index - 1] & '\uffff';
					int length;
					// One byte after each string is skipped. With ends 4 and 9, string 0 is bytes
					// 0..2 and string 1 is bytes 4..7. An empty string leaves its label null.
					if ((length = (textOffsets[index] & '\uffff') - start - 1) != 0) {
						try {
							StringBuffer buffer = new StringBuffer(length / 2 + 2);
							int pos = start;

							while (pos < start + length) {
								if ((text[pos] & 128) == 0) {
									buffer.append((char)(text[pos++] & 255));
									continue;
								}

								// A two-byte sequence: C3 A9 gives (3 << 6) | 41 = 0xE9. Java
								// evaluates the left pos++ first, so the bytes are read in order.
								if ((text[pos] & 224) == 192) {
									if (pos + 1 < start + length && (text[pos + 1] & 192) == 128) {
										buffer.append((char)((text[pos++] & 31) << 6 | text[pos++] & 63));
										continue;
									}

									// A truncated or bad sequence, or any four-byte lead, throws.
									// The catch below then leaves that label null and moves on to
									// the next string.
									throw new Exception();
								}

								if ((text[pos] & 240) != 224) {
									throw new Exception();
								}

								if (pos + 2 >= start + length
									|| (text[pos + 1] & 192) != 128
									|| (text[pos + 2] & 192) != 128) {
									throw new Exception();
								}

								buffer.append((char)((text[pos++] & 15) << 12 | (text[pos++] & 63) << 6 | text[pos++] & 63));
							}

							menuTexts[index] = buffer.toString();
						} catch (Exception e) {
						}
					}
				}
				break;
			}
			case 3: {
				iconImages = new Image[2];
				byte[] data;
				int imageLength = readUnsignedShort(data = readResourceBytes(1, false));
				lastPanel = 0;
				iconImages[0] = readImage(data);
				iconImages[1] = recolorPng(data, 2, imageLength, 1, 16711680);
				// Each colour entry is 6 bytes: a 2-byte code and 4 bytes. The table is indexed
				// directly by code, so every code must be at most the following maximum.
				int entryCount = readUnsignedShort(data) / 6;
				fontData = new byte[readUnsignedShort(data) + 1][4];

				for (int i = 0; i < entryCount; i++) {
					int code = readUnsignedShort(data) & '\uffff';
					fontData[code][0] = readByte(data);
					fontData[code][1] = readByte(data);
					fontData[code][2] = readByte(data);
					fontData[code][3] = readByte(data);
					if (code == 32) {
						highlightColor = fontData[code][3];
					}
				}
				break;
			}
			case 4: {
				byte[] data = readResourceBytes(2, false);

				for (int i = 0; i < 8; i++) {
					menuImages[i] = readImage(data);
				}
				break;
			}
			case 8:
			case 12: {
				byte[] data = readResourceBytes(6, false);
				if (step == 12) {
					splashImage = recolorPng(data, 2, data.length - 2, 0, 22923);
				}

				if (step == 8) {
					logoImage = readImage(data);
					return;
				}
				break;
			}
			case 10:
				imageCount = 4;
				resourceId = 8;
			// Case 10 falls through on purpose. Step 10 fills bank 0 from resource 8 and step 11
			// fills bank 1 from resource 9.
			case 11: {
				if (step == 11) {
					bank = 1;
					imageCount = 4;
					resourceId = 9;
				}

				byte[] data = readResourceBytes(resourceId, false);

				for (; imageIndex < imageCount; imageIndex++) {
					pageImages[bank][imageIndex] = readImage(data);
				}

				// The fifth slot of each five-entry bank always reuses menuImages[7].
				pageImages[bank][imageIndex] = menuImages[7];
				return;
			}
			case 13:
				resetResources();
				break;
			default: {
				// Step 5 loads icon 0 from resource 3, and step 6 loads icon 1 from resource 4.
				// From step 9 the resources shift, so step 9 loads icon 4 from resource 7.
				int resourceIndex = 3 + categoryIndex;
				if (step >= 9) {
					resourceIndex = 7 + categoryIndex - 4;
				}

				thumbImages[categoryIndex] = readImage(readResourceBytes(resourceIndex, false));
				return;
			}
		}
	}

	private static void releaseResources(boolean releaseAll) {
		if (releaseAll) {
			resetResources();
			fontData = (byte[][])null;
			iconImages = null;

			for (int i = 0; i < 8; i++) {
				menuImages[i] = null;
			}

			menuImages = null;
		}

		for (int i = 0; i < 8; i++) {
			thumbImages[i] = null;
		}

		if (releaseAll) {
			thumbImages = null;
			logoImage = null;
			splashImage = null;
		}

		// Bank images and category icons are always cleared. After a full release, step 0 must run
		// again before anything is loaded.
		for (int i = 0; i < pageImages.length; i++) {
			if (pageImages[i] != null) {
				for (int j = 0; j < pageImages[i].length; j++) {
					pageImages[i][j] = null;
				}
			}
		}

		if (releaseAll) {
			pageImages = (Image[][])null;
		}

		if (releaseAll) {
			textOffsets = null;
			menuTexts = null;
			charWidths = null;
			rightKeyLabel = null;
		}

		System.gc();
	}

	private static boolean updatePromoScreen(int key) {
		if (!hasLink) {
			return true;
		} else {
			switch (pendingState) {
				case 0:
					// pageLoadStep starts at -1 and the old value is compared, so steps 0..drawIndex
					// are each loaded once, one per call. The next call switches to the
					// interactive state.
					if (pageLoadStep++ >= drawIndex) {
						selectPromoCategory();
						pendingState = 1;
					} else {
						loadResource(pageLoadStep);
					}
					break;
				case 1:
					switch (key) {
						case 3:
						case 21:
							if (softKeysVisible && lastSelected > 0) {
								lastSelected--;
								// cursorIndex is the first visible row. It scrolls up when the cursor
								// leaves the top of the window.
								if (lastSelected - cursorIndex < 0) {
									cursorIndex--;
								}
							}
							break;
						case 5:
						case 23:
							if (categoryCount <= 1) {
								break;
							}

							// This moves to the previous category and wraps from 0 to
							// categoryCount-1. It falls through with exitRequested set, so the
							// case below does not advance the index again.
							if (recordSize-- == 0) {
								recordSize = categoryCount - 1;
							}

							exitRequested = true;
						case 7:
						case 24:
							if (categoryCount <= 1) {
								break;
							}

							if (!exitRequested) {
								if (recordSize++ == categoryCount - 1) {
									recordSize = 0;
								}

								linkPending = true;
							}

							cursorIndex = 0;
							lastSelected = 0;
							selectPromoCategory();
							break;
						case 6:
						case 25:
							String target = labelTexts[recordIndex];
							if (softKeysVisible) {
								target = pageTexts[activeItemCount][lastSelected];
							}

							if (target != null && target.length() > 0) {
								// The version is appended only when it is known, the base URL has
								// no &ver= yet, and the base URL points at the ads host.
								if (urlBase.length() > 0 && urlValue.toLowerCase().indexOf("&ver=") == -1 && urlValue.toLowerCase().indexOf("ingameads.example") >= 0) {
									target = target + "&ver=" + urlBase;
								}

								platformName = target;
							}
							break;
						case 9:
						case 32:
							if (softKeysVisible && lastSelected < levelX - 1) {
								lastSelected++;
								// levelY rows are visible at once, so the window scrolls down once
								// the cursor passes its last row.
								if (lastSelected - cursorIndex >= levelY) {
									cursorIndex++;
								}
							}
							break;
						case 26:
							// On the next call everything is released and true is returned, which
							// ends this screen.
							pendingState = 3;
					}
					break;
				case 3:
					releaseResources(true);
					return true;
			}

			return false;
		}
	}

	private static void selectPromoCategory() {
		recordIndex = activeSet[recordSize];
		fontStyle = 0;
		labelCount = recordIndex;
		lastSelected = 0;
		levelX = 0;
		cursorIndex = 0;
		softKeysVisible = false;
		// "DEL" marks a removed target. Category 7 is treated as having a target regardless.
		labelsReady = labelTexts[recordIndex] != null && labelTexts[recordIndex].length() > 0 && labelTexts[recordIndex].compareTo("DEL") != 0;
		highlightFill = 16711680;
		if (recordIndex == 5) {
			activeItemCount = 0;
			softKeysVisible = true;
		}

		if (recordIndex == 6) {
			activeItemCount = 1;
			softKeysVisible = true;
		}

		if (recordIndex == 7) {
			labelsReady = true;
		}

		if (softKeysVisible) {
			levelX = pageOrder[activeItemCount];
		}

		// Bit 1 shows the left soft-key icon and bit 2 the right one, which is always shown.
		if (labelsReady || softKeysVisible) {
			fontStyle |= 1;
		}

		fontStyle |= 2;
		fxX = 8;
		// Categories 0, 1, 2 and 4 use the compact layout.
		softKeysEnabled = recordIndex < 3 || recordIndex >= 4 && recordIndex < 5;
		if (softKeysEnabled) {
			fxX = 9;
		}

		layoutPanel();
	}

	private static void layoutPanel() {
		urlEnabled = true;
		// measure only: sets the text width and height
		drawTextById(fxX, null, 0, 0, 3);
		// The panel is the text size plus 4 px of width, centred on the 240x320 screen. A width of
		// 60 gives fxY 64 and fxH 88.
		fxY = imageH + 4;
		fxW = gridRows + 0;
		fxH = 120 - fxY / 2;
		fxAlpha = 160 - fxW / 2;
		int panelY;
		// Non-compact panels sit 10 px above the bottom edge, and compact ones from category 4 up
		// sit 20 px below centre. Compact categories below 4 stay centred.
		if (!softKeysEnabled) {
			panelY = 320 - fxW - 10;
		} else {
			if (recordIndex < 4) {
				return;
			}

			panelY = fxAlpha + 20;
		}

		fxAlpha = panelY;
	}

	private static void paintScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (!hasLink) {
			return;
		} else {
			switch (pendingState) {
				case 0:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					drawProgressBar(graphics, 160, 180, pageLoadStep, drawIndex);
					if (rightKeyLabel != null) {
						if (rightKeyLabel.trim().equals("")) {
							return;
						}

						graphics.setColor(16777215);
						graphics.setFont(Font.getFont(0, 0, 8));
						graphics.drawString(rightKeyLabel, 120, 155, 33);
						return;
					}
					break;
				case 1: {
					graphics.setClip(0, 0, 240, 320);
					int topColor = 201756;
					int bottomColor = 35031;
					if (softKeysEnabled && recordIndex >= 4) {
						topColor = 16756742;
						bottomColor = 16052737;
					}

					if (recordIndex == 7 || recordIndex == 3) {
						topColor = 16756742;
						bottomColor = 16052737;
					}

					int frameColor = 16777215;
					fillGradientRect(graphics, 0, 0, 240, 320, topColor, bottomColor);
					paintSoftKeyIcons(graphics);
					int iconY = 10;
					int textY = 39;
					int textAnchor = 17;
					int hasIcon = thumbImages[recordIndex] != null ? 1 : 0;
					if (softKeysEnabled) {
						iconY = 15;
						// This needs a non-null icon, which the placeholder from loadResource
						// ensures.
						textY = 160 + (15 + thumbImages[recordIndex].getHeight()) / 2;
						textAnchor = 3;
					} else if (!softKeysVisible) {
						textAnchor = 3;
						textY = 160;
					}

					if (recordIndex == 3) {
						if (leftKeyLabel != null && leftKeyLabel.length() > 0) {
							textY = 120;
							drawText(leftKeyLabel, graphics, 120, 220, 3);
						}

						graphics.drawImage(logoImage, 120, textY, 3);
					}

					if (recordIndex == 7) {
						graphics.drawImage(splashImage, 120, textY, 3);
						cachedTime = 1;
					}

					if (softKeysVisible) {
						int rowHeight = Math.max(2 * highlightColor, pageImages[activeItemCount][pageLayouts[activeItemCount][0]].getHeight());
						urlEnabled = true;
						drawTextById(labelCount, null, 0, 0, 0);
						int listTop = textY + gridRows;
						rowHeight += 8;
						int listSpace = 320 - listTop - 10;
						levelY = levelX;
						// When not every row fits, 28 px is kept for the scroll arrows. With 200
						// px free, rows of 30 and 8 items, 5 rows show.
						if (listSpace / rowHeight < levelX) {
							levelY = (listSpace - 28) / rowHeight;
						}

						int firstRowY = listTop + ((listSpace - levelY * rowHeight) / 2 + 5);
						if (levelY < levelX) {
							if (lastSelected > 0) {
								drawArrow(graphics, 120, firstRowY - 14, 16, 65535, true, false);
							}

							if (lastSelected < levelX - 1) {
								drawArrow(graphics, 120, firstRowY + levelY * rowHeight + 14, 16, 65535, true, true);
							}
						}

						int rowY = firstRowY + rowHeight / 2;

						for (int row = cursorIndex; row < cursorIndex + levelY; row++) {
							int item = pageLayouts[activeItemCount][row];
							graphics.drawImage(pageImages[activeItemCount][item], 27, rowY, 6);
							if (item == pageRects[activeItemCount].length - 1) {
								cachedTime = 1;
							}

							drawTextById(pageRects[activeItemCount][item], graphics, 27 + pageImages[activeItemCount][item].getWidth() + 2, rowY + 0, 6);
							rowY += rowHeight;
						}

						int selectedRow = lastSelected - cursorIndex;
						int selectionHeight = rowHeight;
						int selectionY = firstRowY + rowHeight * selectedRow;
						graphics.setColor(frameColor);
						graphics.drawRect(24, selectionY, 192, selectionHeight);
						cachedTime = 1;
					}

					if (hasIcon != 0) {
						graphics.drawImage(thumbImages[recordIndex], 120, iconY, 17);
					}

					drawTextById(labelCount, graphics, 120, textY, textAnchor);
					if (softKeysEnabled && recordIndex >= 4) {
						drawTextById(22, graphics, 133, 108, 3);
					}

					// The panel blinks, drawn only in the second half of each second.
					if (System.currentTimeMillis() % 1000L > 500L) {
						paintPanel(graphics);
					}

					if (categoryCount <= 1) {
						return;
					}

					// side arrows bounce back and forth
					int bounce = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
					int leftIcon = 1;
					int rightIcon = 3;
					if (exitRequested) {
						leftIcon = 0;
						arrowAnimTick++;
					}

					graphics.drawImage(menuImages[leftIcon], 2 + bounce, 160, 6);
					if (linkPending) {
						rightIcon = 2;
						arrowAnimTick++;
					}

					graphics.drawImage(menuImages[rightIcon], 238 - bounce, 160, 10);
					// A pressed arrow stays highlighted for five paints.
					if (arrowAnimTick > 4) {
						exitRequested = false;
						linkPending = false;
						arrowAnimTick = 0;
					}
					break;
				}
				default:
					break;
			}
		}
	}

	private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean vertical, boolean flipped) {
		int direction = flipped ? -1 : 1;
		// An odd size gives the triangle a centre pixel. A white triangle is drawn first and the
		// coloured one inset inside it, which leaves an outline.
		if (size % 2 == 0) {
			size--;
		}

		int half = size >> 1;
		graphics.setColor(16777215);
		// Unflipped, the tip points up or right, and flipped it points down or left.
		if (vertical) {
			graphics.fillTriangle(x, y, x - half, y + direction * half, x + half, y + direction * half);
		} else {
			graphics.fillTriangle(x, y, x - direction * half, y - half, x - direction * half, y + half);
		}

		graphics.setColor(color);
		if (vertical) {
			graphics.fillTriangle(x, y + direction, x - half + 2, y + direction * half - direction, x + half - 2, y + direction * half - direction);
		} else {
			graphics.fillTriangle(x - direction, y, x - direction * half + direction, y - half + 2, x - direction * half + direction, y + half - 2);
		}
	}

	private static void paintPanel(Graphics graphics) {
		if (labelsReady) {
			graphics.setColor(highlightFill);
			graphics.fillRect(fxH, fxAlpha, fxY, fxW);
			cachedTime = 1;
			drawTextById(fxX, graphics, 120, fxAlpha + (fxW >> 1) - 1, 3);
		}
	}

	private static void paintSoftKeyIcons(Graphics graphics) {
		if ((fontStyle & 1) != 0) {
			graphics.drawImage(menuImages[5], 2, 318, 36);
		}

		if ((fontStyle & 2) != 0) {
			graphics.drawImage(menuImages[4], 238, 318, 40);
		}
	}

	public GameCanvas() {
		Display.getDisplay(GloftGREY.instance).setCurrent(this);
		this.setFullScreenMode(true);
		gameThread = new Thread(this);
		gameThread.start();
		String version = ((MIDlet)GloftGREY.instance).getAppProperty("MIDlet-Version");

		// Every other character is read as a digit, so "1.2.3" gives 1, 2, 3. heldKeys must be
		// allocated before this.
		for (int i = 0; i < version.length(); i += 2) {
			if (i >> 1 < heldKeys.length) {
				heldKeys[i >> 1] = version.charAt(i) - 48;
			}
		}
	}

	public static void requestRestore() {
		visible = true;
	}

	public final void refresh() {
		// This re-shows the canvas once after requestRestore.
		if (visible) {
			visible = false;
			Display.getDisplay(GloftGREY.instance).setCurrent(this);
		}

		this.repaint();
	}

	public final void hideNotify() {
		pauseStartTime = System.currentTimeMillis();
		hideStartTime = 0L;
		resumeTime = 0L;
		// Hiding pauses the game unless it is in state 7 with a non-negative countdown.
		if (countdown < 0 || gameState != 7) {
			hidden = true;
			suspendGame();
			suspendInput(1);
		}
	}

	public final void showNotify() {
		hideStartTime = System.currentTimeMillis();
		resumeTime = hideStartTime - pauseStartTime;
		// This is clamped to 0 if the clock went backwards while hidden.
		if (resumeTime < 0L) {
			resumeTime = 0L;
		}

		if (countdown >= 0 && gameState != 7) {
			paused = false;
		}

		hidden = false;
	}

	private static void enableTimer() {
		keyRepeat = true;
		resetCounter();
	}

	private static void disableTimer() {
		keyRepeat = false;
	}

	private static void resetCounter() {
		keyRepeatCount = 0;
	}

    /**
     * Called by loadLevel with the level's target objects (type 1 with attributes[11] == 1, type 11
     * with attributes[9] == 1) once every object is read; nothing in the game reads the count.
     */
    private static void setTargetCount(int count) {
    }

    /**
     * Script state: 1 while a script waits on a command (play state 7, argument 1, where
     * updateGameplay polls updateScriptWait), 0 once it has ended (back to walking).
     */
    private static void setScriptState(int state) {
        if (gameState == 7 && stateArg != state) {
            changeArg(state);
        }
    }

    /** True while an action of the owner can be run: it has a record at that index and no script runs. */
    private static boolean isActionAvailable(int index) {
        return !inScript && index < triggerCount(activeSprite);
    }

    /**
     * Runs the chosen action (selectedAction) of the owner as a script. The owner turns to the player
     * first; when the script ends at once, it is turned back and its use ends, as
     * updateGameplay does for a script that ends later.
     */
    private static void confirmAction() {
        turnSelectedToPlayer();
        if (startTrigger(selectedAction)) {
            restoreSelectedDirection();
            stopObjectUse();
        }
    }

    /** No action can run now: the object use ends, as when the menu is left with option 3. */
    private static void showTargetMenu() {
        stopObjectUse();
    }

    /** The gauge in player.attributes[9] exists only once the player is loaded. */
    private static boolean hasGaugeActor() {
        return player != null;
    }

    /**
     * Back to the main-menu list (scene 0, state 4 argument 0) without pushing a state, so it
     * works both after popState and from a confirm scene.
     */
    private static void returnToMenu() {
        setScene(0, 0, false);
        gameState = 4;
        stateArg = 0;
        markRedraw();
    }

    /** Ends the replay mode that runActionQueue sets on Sprite2. */
    private static void finishActions() {
        Sprite2.updateMode = 0;
    }

    private static void stopAutoPlay() {
        autoPlay = false;
    }

    /** Recording of effect nodes (markNodeActive) is off while runActionQueue replays them. */
    private static boolean isReplayEnabled() {
        return Sprite2.updateMode == 0;
    }

    /** Clears the hold and drag markers left by a previous drag, as stopDrag does at its end. */
    private static void resetDragState() {
        extraUnit = null;
        extraUnitLevel = -1;
    }

    /** A cancelled drag puts the entity back at the depth startDrag kept in dragStartDepth. */
    private static void restoreDragState() {
        dragEntity.sprite.setDepth(dragStartDepth);
    }

    /** Redraws the trade menu every frame it is updated. */
    private static void redrawTradeMenu() {
        markRedraw();
    }

    /** Script command 122: turns object (map, index) to the direction. A negative map is the current one. */
    private static void setActorDirection(int map, int index, int direction) {
        Actor actor;
        if ((actor = resolveActor(3, map < 0 ? currentLevel : map, index)) != null) {
            actor.sprite.setAnimation(direction);
        }
    }

    /** Command 155 while skipping: the camera's pan to the actor ends at once. */
    private static void skipChoice() {
        followActor(cameraTarget);
    }

    /** Layout of the two choice texts: drawTalk measures them itself each frame, nothing is cached. */
    private static void layoutChoices() {
    }

    /** No hint system exists; gameplay goes on. */
    private static void updateHints() {
    }

    /** The gap between text lines of a font sprite. */
    private static int lineGap(Sprite font) {
        return font.lineSpacing;
    }

    /** paintCursor asks this only for a null widget, while no target is hovered: the free cursor shows. */
    private static boolean isHidden(Actor widget) {
        return false;
    }
}
