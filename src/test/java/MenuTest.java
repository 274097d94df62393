/*
 * End-to-end tests of the main menu's entries and of the MIDlet's pause, resize and exit, each
 * from a fresh start through Game.toMainMenu. Cursor moves follow the order BootTest checks: down
 * from new game lands on more games, and up wraps to exit. Two tests end the MIDlet, after which
 * only Game.running and the kept canvas class are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The main menu's own jobs, run as a player meets them from the main menu. */
public class MenuTest {

    @Test
    public void optionsVibrationIsKeptWithTheSaveThatErasingWrites() throws Exception {
        Game.toMainMenu();
        // Two downs from new game reach options (4/14), where the second row is vibration and
        // right turns it off.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(4, 14, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertFalse("vibration off", (Boolean) Game.get("canMove"));
        // The next row opens the erase confirm (4/13). Up and fire answer yes, which writes the
        // save that keeps the options.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(4, 13, 5000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(4, 14, 5000);

        // After a restart the options are read back before the sound prompt: vibration stays off,
        // and saveVersion 0 shows that no game is saved.
        Game.restart();
        Game.waitFor(4, 11, 60000);
        assertFalse("read back from record 1", (Boolean) Game.get("canMove"));
        assertEquals("no saved game", 0, Game.getInt("saveVersion"));
    }

    @Test
    public void helpPagesTurnAndTheCreditsScroll() throws Exception {
        Game.toMainMenu();
        // Three downs reach help (16/0), where fire turns a page and soft right goes back to the
        // menu.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(16, 0, 5000);
        Game.press(Game.FIRE);
        assertEquals("the second page", 1, Game.getInt("listPage"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, 0, 5000);

        // Four downs reach the credits (16/1), whose cooldown value falls as the text scrolls up.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(16, 1, 5000);
        int top = Game.getInt("cooldown");
        Thread.sleep(500);
        assertTrue("the credits move up", Game.getInt("cooldown") < top);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, 0, 5000);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        // Up from new game wraps to exit. Its confirm opens on no, and no puts the cursor back on
        // new game (2).
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(4, 5, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(4, 0, 5000);
        assertEquals("no goes back to the menu's first entry", 2, Game.getInt("menuSelection"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(4, 5, 5000);
        // Yes leaves state 99 and stops the MIDlet, and Game keeps the canvas class so that state
        // can still be read.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (Game.running() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(99, Game.getInt("gameState"));
        assertFalse("destroyApp ended the MIDlet", Game.running());
    }

    @Test
    public void hidingReopensTheMenuAndALandscapeScreenShowsTheWarning() throws Exception {
        Game.toMainMenu();
        // pauseApp sets hidden so nothing is drawn. startApp clears it, and the main menu takes
        // keys at once, whereas in play a resume opens the pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue("hidden: nothing is drawn", (Boolean) Game.get("hidden"));
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse((Boolean) Game.get("hidden"));
        Game.press(Game.DOWN);
        assertEquals("the menu takes keys again", 7, Game.getInt("menuSelection"));

        // A 320x240 screen switches to state 195, the warning, and going back to 240x320 returns
        // to the main menu.
        resize(320, 240);
        Game.waitFor(195, 0, 5000);
        resize(240, 320);
        Game.waitFor(4, 0, 5000);
    }

    @Test
    public void theKeySequenceShowsTheHiddenEntriesAndLevelSelectOpens() throws Exception {
        Game.toMainMenu();
        // Key codes given as characters and pressed in order unhide the missions and level select
        // entries, seen in moveTable[0][4] and [5].
        for (int key : new int[] {'#', '1', '9', '7', '9'}) {
            Game.press(key);
        }
        int[] menu = ((int[][]) Game.get("moveTable"))[0];
        assertEquals("missions", 42, menu[4]);
        assertEquals("level select", 8, menu[5]);
        // With these shown, two downs from new game reach level select (state 10). There
        // currentLevel follows the room row and stops at 1 after three rights.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(10, 0, 5000);
        assertEquals(1, Game.getInt("menuScene"));
        Game.press(Game.DOWN);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals("the room row stops at the last room (the yard)", 1, Game.getInt("currentLevel"));
    }

    @Test
    public void moreGamesBrowsesItsPagesAndOpensTheChosenLink() throws Exception {
        Game.toMainMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // State 18 is more games, and the pause lets its pages come up before right is pressed.
        Game.waitFor(18, -1, 5000);
        Thread.sleep(1000);
        Game.press(Game.RIGHT);
        assertEquals("the second game's page", 1, Game.getInt("recordIndex"));
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (Game.running() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Fire on a page stores the chosen page's link in platformName and ends the MIDlet.
        assertEquals("the link destroyApp opens", "http://localhost:8080/igp?item=2", Game.get("platformName"));
        assertFalse(Game.running());
    }

    /**
     * Sets the emulated display's rectangle, then tells the display its size changed so the canvas
     * sees the new width and height.
     */
    private static void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }
}
