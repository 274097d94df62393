import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator's own class loader, at 240x320, as the README's run
 * command does in a window, and reaches the running canvas: its static fields and methods through
 * the class that the MIDlet's loader holds, and key presses through the display, as the emulator
 * hands them in.
 */
final class Game {

    /**
     * Negative key codes as the display hands them to the canvas; press also takes plain character
     * codes such as '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The canvas class of the MIDlet started last; it stays readable after the MIDlet ends. */
    private static Class<?> canvas;

    private Game() {
    }

    /** Starts the MIDlet anew, with an empty record store. */
    static void start() {
        // A MIDlet left from an earlier test is ended first, so the new one starts alone.
        if (MIDletBridge.getMIDletAccess() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        String jad = new File("src/main/jad/GREY.jad").getAbsolutePath();
        // The new MIDlet gets a new class loader; a kept Class would read the ended MIDlet's
        // statics.
        canvas = null;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "GloftGREY", "--propertiesjad", jad});
    }

    /** Ends the running MIDlet and starts it again in a new class loader; the record store stays. */
    static void restart() {
        // Cleared for the same reason: restart loads the classes again.
        canvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    static Class<?> canvas() throws Exception {
        if (canvas == null) {
            // Loaded through the MIDlet's loader; GameCanvas from the test's own class path would
            // be a separate class with separate statics.
            canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        }
        return canvas;
    }

    /** Whether the game's MIDlet runs (it ended once the emulator's launcher is current). */
    static boolean running() {
        // Matched by class name, since the launcher is a MIDlet too.
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftGREY");
    }

    private static Field field(String name) throws Exception {
        Field f = canvas().getDeclaredField(name);
        // Lets private fields be read.
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        // A null target, so only static fields can be read.
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        // Through Number, so byte, short and int fields all read as int.
        return ((Number) get(name)).intValue();
    }

    /** Calls a static method of the canvas by name and number of arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas().getDeclaredMethods()) {
            // The first method with that name and argument count wins; int arguments are boxed
            // here and unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A press and, two frames later, the release of a key, by its key code, once the canvas takes
     * keys again (it drops them while suspendInput's frames run).
     */
    static void press(int keyCode) throws Exception {
        // Waits at most 50 × 10 ms = 500 ms while keys are dropped, then presses anyway.
        for (int i = 0; i < 50 && getInt("dataLimit") > 0; i++) {
            Thread.sleep(10);
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // Held 100 ms so the canvas's frames see the key down before it is released.
        Thread.sleep(100);
        display.keyReleased(keyCode); // the same display: a press may end the MIDlet, as More games' link does
        Thread.sleep(100);
    }

    /** Holds a key down for the time, as a player walks, once frames run and keys are taken. */
    static void hold(int keyCode, long millis) throws Exception {
        // The wait before pressing gives up after 20 seconds and presses anyway.
        long end = System.currentTimeMillis() + 20000;
        int frame = getInt("stateFrames");
        // Waits for keys to be taken and for stateFrames to change, so at least one frame has run
        // since the call.
        while ((getInt("dataLimit") > 0 || getInt("stateFrames") == frame) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The distance walked follows the frames that run in this time, not an exact step count.
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** The values of an actor of the level (Actor.attributes). */
    static int[] attributes(Object actor) throws Exception {
        // getField reads public fields only, on the actor's class from the MIDlet's loader.
        return (int[]) actor.getClass().getField("attributes").get(actor);
    }

    /** An actor's position in the room, in pixels: {x, y}. */
    static int[] position(Object actor) throws Exception {
        Object sprite = actor.getClass().getField("sprite").get(actor);
        // The 14-bit fixed point is shifted down to pixels, as Sprite2.getPixelX does.
        return new int[] {sprite.getClass().getField("fixedX").getInt(sprite) >> 14,
            sprite.getClass().getField("fixedY").getInt(sprite) >> 14};
    }

    /** The player's foot position in the room: {x, y}. */
    static int[] player() throws Exception {
        return position(get("player"));
    }

    /** Waits until the player is in the room (a door's load runs first). */
    static void waitForRoom(int room) throws Exception {
        // After 30 seconds in the wrong room it returns without failing; the caller's assertions
        // catch that.
        waitFor(7, -1, 30000);
        long end = System.currentTimeMillis() + 30000;
        while (getInt("currentLevel") != room && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /**
     * A new game from the main menu as a player starts it: the first difficulty, the story intro
     * (fire hurries it), then level 0 until play takes keys after its countdown, the room's popup
     * closed.
     */
    static void newGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitFor(4, 18, 5000);
        press(FIRE);
        waitFor(15, -1, 5000);
        long end = System.currentTimeMillis() + 60000;
        // Play is reached once the state is 7 and the countdown has fallen below 0.
        while (getInt("gameState") != 7 || getInt("countdown") >= 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("play not reached; at " + getInt("gameState") + "/" + getInt("stateArg"));
            }
            // State 15 is the intro, which fire hurries.
            if (getInt("gameState") == 15) {
                press(FIRE);
            }
            Thread.sleep(200);
        }
        dismiss();
    }

    /** Presses fire until the texts a script shows are read and play takes keys again (7/0). */
    static void dismiss() throws Exception {
        // Up to 10 presses, 300 ms apart; the wait after them fails if 7/0 is still not reached.
        for (int i = 0; i < 10 && !(getInt("gameState") == 7 && getInt("stateArg") == 0); i++) {
            press(FIRE);
            Thread.sleep(300);
        }
        waitFor(7, 0, 5000);
    }

    /**
     * Waits until the canvas is in the state (and argument, unless negative), a menu (state 4) till
     * it is open and takes keys, and, after a load, till the frames that free its memory reserve
     * have run (they drop keys); or fails after the time.
     */
    static void waitFor(int state, int arg, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (running() && getInt("gameState") == state && (arg < 0 || getInt("stateArg") == arg)
                    && (state != 4 || getInt("playerDir") == 1) && (state == 2 || !((Boolean) get("reserveHeld")))) {
                return;
            }
            Thread.sleep(10);
        }
        // The message gives the state it stopped at, or that no MIDlet runs.
        throw new AssertionError("state " + state + "/" + arg + " not reached; at "
                + (running() ? getInt("gameState") + "/" + getInt("stateArg") : "no MIDlet"));
    }

    /** From the start to the main menu, answering the sound prompt no. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(4, 11, 60000);
        press(FIRE);
        waitFor(3, 1, 5000);
        press(FIRE);
        waitFor(4, 0, 5000);
    }
}
