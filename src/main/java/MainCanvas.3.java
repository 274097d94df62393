import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int gameState;
    public static int stateArg;
    public static int frameCounter3;
    public static int currentLevel3 = -1;
    public static int frameCounter4;
    public static boolean paused = false;
    public static String statusText = null;
    public static boolean paused2 = false;
    public static int countdown = 200;
    public static boolean dirty = false;
    public static int[] keyQueue = new int[8];
    public static short[] frameSpeeds;
    public static byte[][] bankData2;
    public static byte[][] animBlocks = (byte[][]) null;
    public static String netError;
    public static int activeSet;
    public static volatile boolean painting;
    public static boolean hidden;
    public static long currentTime;
    public static long elapsedTicks;
    public static int heldKeys;
    public static int inputMask;
    public static int dataPos;
    public static int dataMark;
    public static int dataLimit;
    public static int dataCount;
    public static int[] dataValues;
    public static boolean active;
    public static int dataStep;
    public static boolean exitRequested;
    public static int savedState;
    public static int savedArg;

    private static void queueKeyEvent(int value, boolean withPos) {
        // Events are dropped once dataValues is full, until dataStep is reset.
        if (dataStep < dataValues.length) {
            dataValues[dataStep] = withPos ? value | dataPos : value;
            dataStep++;
        }
    }

    public static int getEvent(int index) {
        return dataValues[index];
    }

    public static int getEventCount() {
        return dataStep;
    }

    public final void keyPressed(int keyCode) {
        // Input is ignored while suspendInput's frame count is still running.
        if (dataMark > 0) {
            return;
        }
        dataLimit |= keyToMask(keyCode);
        if (active) {
            queueKeyEvent(dataLimit, false);
        }
    }

    public final void keyReleased(int keyCode) {
        if (dataMark > 0) {
            return;
        }
        dataCount |= keyToMask(keyCode);
        if (active) {
            queueKeyEvent(dataLimit, true);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (dataMark > 0) {
            return;
        }
    }

    /**
     * Clears every latched and held mask, so no key stays down after the pause.
     */
    public static void suspendInput(int mark) {
        dataMark = mark;
        heldKeys = 0;
        inputMask = 0;
        dataLimit = 0;
        dataPos = 0;
        dataCount = 0;
    }

    /**
     * Press and release bits move through a two-frame pipeline. Bits latched last frame are
     * applied to heldKeys first, then this frame's latches are shifted in, so a key shows in
     * heldKeys one frame after it is latched. A press and release in the same frame set and then
     * clear the bit.
     */
    private static void updateKeys() {
        // While dataMark is positive, the latched bits are not shifted. dataMark is also
        // decremented in run, so it can drop twice per frame.
        if (dataMark > 0) {
            dataMark--;
            return;
        }
        heldKeys |= inputMask;
        heldKeys &= ~dataPos;
        inputMask = dataLimit;
        dataPos = dataCount;
        dataLimit = 0;
        dataCount = 0;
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
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }
        // During state 7, keys stay frozen until countdown goes negative.
        if (gameState != 7 || countdown < 0) {
            updateKeys();
        }
        screenGraphics = graphics;
        Renderer.setGraphics(screenGraphics);
        updateFrame3();
        drawFrame();
        painting = false;
    }

    public final void run() {
        if (!exitRequested) {
            clearScreen(GloftGREY.graphics);
            exitRequested = true;
        }
        long now;
        elapsedTicks = (now = System.currentTimeMillis()) - currentTime;
        long limit;
        // The frame delta is clamped to the range 40 to 166 ms. For example, a 300 ms stall counts
        // as 166.
        if (elapsedTicks > 166L) {
            limit = 166L;
            elapsedTicks = limit;
        } else if (elapsedTicks < 40L) {
            limit = 40L;
            elapsedTicks = limit;
        }
        currentTime = now;
        FrameTimer.tick((int) elapsedTicks);
        if (!hidden) {
            if (dataMark > 0) {
                dataMark--;
            }
            ((Canvas) this).repaint();
        }
        // Wait until at least 40 ms have passed since the frame started.
        long waited;
        // Busy-waits with yields. It stops early if the clock goes backwards, which makes waited
        // negative.
        do {
            waited = System.currentTimeMillis() - currentTime;
            Thread.yield();
        } while (waited >= 0L && waited < 40L);
        if (netError != null) {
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
        return ms = (int) elapsedTicks;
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
