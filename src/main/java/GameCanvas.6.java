import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas with static state for the resource pages, the two-channel sound player, the record store
 * and paged text drawing. All state is static, so only one instance is meant to use it at a time.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static Graphics     screenGraphics;
    public static Graphics     backBuffer;
    public static int          gameMode;
    public static boolean      gamePaused;
    public static int          lastDecoded;
    public static byte[][]     tileRows;
    public static int[]        counters;
    public static int          entryCount;
    public static int          hits;
    public static final byte[] oneByte = { 0 };
    // ======================== SOUND SYSTEM ====================================
    public static final String[] pageNames              = { "t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m5_1", "m5_2", "m5_3", "m5_4", "m5_5", "m6", "m7", "m8", "m9", "m10", "m11_0", "m11_1", "m12", "m13", "m14_1", "m14_2", "m14_3" };

    public static boolean        autoAdvance         = true;
    public static boolean        canMove             = true;

    public static ByteArrayInputStream[] soundStreams;
    public static Player[]               players;
    public static Player[]               channelPlayers;
    public static boolean[]              unlocked;
    public static int[]                  channelSound;
    public static int[]                  channelLoops;
    public static boolean[]              visited;
    public static long                   lastTickTime;

    public static byte[]         saveBuffer;
    public static byte[]         itemTypes;
    /**
     * Indexed by a sound's type byte with bit 128 (the loop flag) cleared, so type 1 is wav and
     * type 4 is amr.
     */
    public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr" };
    public static int            activeChannelCount  = 0;
// ===================================================================


    public static Sprite[]    sprites;
    public static Sprite[]    fontSprites;
    public static int         selection;

    public static boolean     levelMusicOn        = true;
    public static boolean     needsVolumeFix      = true;

    public static boolean     inputHeld                 = false;
    public static boolean      needsRedraw = true;
    public static boolean      adsPaused = false;
    public static final String[] deviceModels = { null, "K770", "T650", "K850" };
    public static byte[][] soundData    = new byte[20][];
    public static short[][] frameOffsets = new short[20][];
    public static int cachedSetIndex;
    public static int itemCount;
    public static byte currentLayer;
    public static int lineHeight;
    public static byte activeLayer2;
    public static byte animStep2;
    /**
     * Break positions of wrapped lines. A line runs from one past the previous break up to its own
     * break, so at most 100 lines can be wrapped per frame.
     */
    public static int[] eventQueue = new int[100];

    public static int[] eventIds   = new int[100];

    /**
     * Per-page tables are sized 10, so one frame can wrap into at most 9 pages; index layer + 1
     * must also exist.
     */
    public static int[] columnStarts     = new int[10];

    public static int[] columnFirstItem  = new int[10];
    public static int[] columnHeights    = new int[10];
    public static int[] pageMaxWidths    = new int[10];
    public static byte[] slotFlags = new byte[10];
    public static byte[] columnSources = new byte[10];
    public static byte[] buffer2 = new byte[10];
    public static byte[] buffer = new byte[100];

    public static int[] cellPositions = new int[10];
    public static int outlineWidth;
    public static int cameraOffY;
    public static int followTicks;
    public static int altFlag;
    public static int clipY;
    public static int airTime;
    public static int lastCameraTile = -1;
    public static int bankIndex;

    public static int         currentLevel3   = -1;

    public static byte currentColumn;
    public static int bestTime;
    public static int frameCounter3;
    public static byte[][] bankData2;
    public static int currentLevel;
    public static int frameIndex = 0;
    public static int activeCount;
    public static int activeFlags;
    public static int animSteps;
    public static int cooldown;
    public static int drawFlags;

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
                resourceAsStream.read(tileRows[index]);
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
     * data. All pages are read on the first call only. An unknown name leaves hits at -1 and
     * counters null, and the caught exception makes later reads return null.
     */
    private static void loadResource(String pageName)
    {
        resetResource();
        if(!inputHeld)
        {
            loadResourceData();
            inputHeld = true;
        }
        hits = findResourceIndex(pageName);
        int offset = 0;
        try {
            // entry[0] is a signed byte, so counts above 127 come out negative and the array
            // allocation throws into the empty catch.
            byte[] entry = tileRows[hits];
            offset++; entryCount = entry[0];
            counters = new int[entryCount];
            // little-endian offset table follows the entry count
            for(int i = 0; i < entryCount; i++) {
                counters[i] = tileRows[hits][offset++] & 255;
                counters[i] |= (tileRows[hits][offset++] & 255) << 8;
                counters[i] |= (tileRows[hits][offset++] & 255) << 16;
                counters[i] |= (tileRows[hits][offset++] & 255) << 24;
            }
            lastDecoded = 0;
        } catch(Exception ex) {}
        System.gc();
    }

    /**
     * Offsets are cumulative, so entry i is counters[i+1] - counters[i] bytes and the last offset
     * only marks the end. That is why index must be below entryCount - 1.
     */
    private static byte[] readResourceEntry(int index)
    {
        byte[] result = null;
        int length, start;
        if(index < 0 || index >= entryCount - 1)
            return null;
        else if((length = counters[index + 1] - counters[index]) == 0) return null;
        try {
            // Entries can only be read in increasing order. An index below the last one read
            // returns null until loadResource resets lastDecoded.
            if(index < lastDecoded)
                return null;
            result = new byte[length];
            // Data starts after the count byte and the offset table. Example: 3 offsets 0, 10, 25
            // put data at byte 13, with entry 1 being 15 bytes from byte 23.
            start = counters.length * 4 + 1;
            start += counters[index];
            System.arraycopy(tileRows[hits], start, result, 0, length);
            lastDecoded = index + 1;
        } catch(Exception ex) {}
        System.gc();
        return result;
    }

    private static void resetResource()
    {
        if(hits != -1) hits = -1;
        counters = null; entryCount = 0;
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
        unlocked = new boolean[2];
        channelSound = new int[2];
        channelLoops = new int[2];
        visited = new boolean[2];
        for(int i = 0; i < channelPlayers.length; i++) {
            unlocked[i] = false;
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
     * A pending request (unlocked) counts as playing even before its Player has started.
     */
    private static boolean isChannelPlaying(int flags)
    {
        int channel = channelForFlags(flags);
        if(unlocked[channel]) return true;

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
        unlocked[channel] = true;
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
            if(unlocked[channel]) {
                if(!autoAdvance || channelSound[channel] < 0) return;
                stopChannel(channel);
                unlocked[channel] = false;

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
           unlocked[i] = false;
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
            soundId = bankData2[currentLevel][7];
            int looping = bankData2[currentLevel][8] == 1 ? 1 : 0;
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
           byte soundId = bankData2[currentLevel][7];
           int channel = channelForFlags(2);
           if(soundId == channelSound[channel]) {
               stopChannel(channel);
               unlocked[channel] = false;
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
            currentColumn = 0; bestTime = 0;
            cachedSetIndex = setIndex;
            itemCount = frame;
            currentLayer = (byte)spriteIndex;
            lineHeight = spriteSet[spriteIndex].fontHeight;
            animStep2 = 0; activeLayer2 = 0;
        }

        int frameStart = getFrameStart(setIndex, frame);
        int frameLength = getFrameLength(setIndex, frame, frameStart);
        return drawFrameEntries(graphics, spriteSet, anchor, soundData[setIndex], frameStart, frameLength, x, y, width, alignWidth, layer, flags);
    }

    public static int getSetWidthAt(Sprite[] spriteSet, Sprite anchor, int setIndex, int frame, int spriteIndex, int width, int alignWidth, int layer)
    {
        if(setIndex != cachedSetIndex || frame != itemCount) {
            currentColumn = 0; bestTime = 0;
            cachedSetIndex = setIndex;
            itemCount = frame;
            currentLayer = (byte)spriteIndex;
            lineHeight = spriteSet[spriteIndex].fontHeight;
            animStep2 = 0; activeLayer2 = 0;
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
            currentColumn = 0; bestTime = 0;
            cachedSetIndex = setIndex;
            itemCount = frame;
            currentLayer = (byte)spriteIndex;
            lineHeight = spriteSet[spriteIndex].fontHeight;
            animStep2 = 0; activeLayer2 = 0;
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
           currentColumn = 0; bestTime = 0;
           cachedSetIndex = setIndex;
           itemCount = frame;
           currentLayer = (byte)spriteIndex;
           lineHeight = spriteSet[spriteIndex].fontHeight;
           animStep2 = 0; activeLayer2 = 0;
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
        byte savedActiveLayer2 = activeLayer2;
        activeLayer2 = columnSources[layer];
        byte savedCurrentLayer = currentLayer;
        currentLayer = slotFlags[layer];

        if((drawFlags & 4) == 0) spriteSet[currentLayer].setPalette(buffer2[layer]);

        int entryEnd = columnFirstItem[layer + 1];
        for(int entry = columnFirstItem[layer]; entry < entryEnd; entry++) {
            // eventIds holds each line's width, so flag 8 right-aligns and flag 1 centers within
            // width. Otherwise x stays at the last value set, which is baseX unless alignment
            // changed it.
            if((flags & 8) != 0) { x = baseX + width - eventIds[entry]; } // RIGHT
            else if((flags & 1) != 0) { x = baseX + (width - eventIds[entry] >> 1); } // HCENTER

            int entryStart = entry == 0 ? start : eventQueue[entry - 1] + 1;
            int entryHeight = baseHeight(spriteSet[buffer[entry]]);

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
        activeLayer2 = savedActiveLayer2;
        currentLayer = savedCurrentLayer;
        // True when this page ends exactly at the frame's end, meaning it is the last page.
        if(columnStarts[layer + 1] == start + length) return true; else return false;
    }
    // =================================================================================
}
