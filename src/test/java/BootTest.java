/*
 * Checks the game's start as a player meets it, using Game to run the MIDlet headless and read the
 * canvas's statics by reflection. Each test starts anew through Game.start or Game.toMainMenu, so
 * the record store begins empty. The sound prompt test also uses Game.restart, which keeps the
 * record store between its two runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start as a player meets it, headless in MicroEmulator's own class loader at 240x320: the
 * boot's load scripts read the packs, the sound prompt keeps its answer, the main menu's cursor.
 */
public class BootTest {

    @Test
    public void bootLoadsThePacksAndReachesTheSoundPrompt() throws Exception {
        Game.start();
        // State 2 with any argument is the boot's loading, and waitFor lets state 2 pass while the
        // memory reserve is held, so this returns as soon as loading begins.
        Game.waitFor(2, -1, 30000);
        Game.waitFor(4, 11, 60000);
        Canvas screen = (Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
        // The canvas class comes from the MIDlet's own class loader, so the statics read below are
        // the running game's.
        assertTrue("loaded by the MIDlet's loader", Game.canvas().getClassLoader() != BootTest.class.getClassLoader());
        assertEquals("the menu bank's strings", 58, ((short[][]) Game.get("frameOffsets"))[1].length);
        assertEquals("the sine table", 256, Game.call("sinScaled", 90));
    }

    @Test
    public void theSoundPromptsAnswerSetsTheSoundFlag() throws Exception {
        Game.start();
        Game.waitFor(4, 11, 60000);
        Game.press(Game.FIRE);
        Game.waitFor(3, 1, 5000);
        assertFalse("no, the entry the prompt opens on", (Boolean) Game.get("autoAdvance"));

        // restart starts a new class loader, so autoAdvance is read from the new run's statics.
        Game.restart();
        Game.waitFor(4, 11, 60000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(3, 1, 5000);
        assertTrue("yes", (Boolean) Game.get("autoAdvance"));
        Game.press(Game.FIRE);
        Game.waitFor(4, 0, 5000);
    }

    @Test
    public void theMainMenuCursorSkipsHiddenEntriesAndWraps() throws Exception {
        Game.toMainMenu();
        Thread.sleep(500);
        assertEquals("new game", 2, Game.getInt("menuSelection"));
        Game.press(Game.DOWN);
        assertEquals("continue, missions and level select are hidden: more games", 7, Game.getInt("menuSelection"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals("up from the first wraps to exit", 11, Game.getInt("menuSelection"));
        Game.press(Game.DOWN);
        assertEquals(2, Game.getInt("menuSelection"));
    }
}
