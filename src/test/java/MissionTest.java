/*
 * Drives the game with simulated key presses, as a player would. A key sequence and menu choices
 * start a mission, and FIRE is pressed until the gauge runs. The cursor is then steered onto a
 * target and tapped, and the mission is given up from the soft-left menu. Progress is checked with
 * Game.getInt values and Game.waitFor checkpoints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mission mode from the main menu, played as a player plays it. */
public class MissionTest {

    @Test
    public void aMissionIsPlayedFromTheMainMenuAndGivenUp() throws Exception {
        Game.toMainMenu();
        for (int key : new int[] {'#', '1', '9', '7', '9'}) {
            Game.press(key);
        }
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(4, 22, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(9, 1, 30000);
        Thread.sleep(1000);
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 30000;
        // FIRE is pressed every 300 ms for at most 30 s; the assertion after the loop is what
        // fails if cameraMinY never reaches 3.
        while (Game.getInt("cameraMinY") != 3 && System.currentTimeMillis() < end) {
            Game.press(Game.FIRE);
            Thread.sleep(300);
        }
        assertEquals("play: the gauge runs", 3, Game.getInt("cameraMinY"));
        // Snapshot taken before the tap, so the drain can be checked against it.
        int gauge = Game.getInt("cameraLimit");

        cursorTo(40, 90);
        Game.press(Game.FIRE);
        Thread.sleep(500);
        assertEquals("the Tap target is done, rated fast", 1, Game.getInt("cameraMaxY") & 0xff);
        assertTrue("the gauge drained", Game.getInt("cameraLimit") < gauge);

        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, 4, 5000);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(4, 12, 5000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(4, 0, 60000);
    }

    /** Moves the mission's cursor with 4, 6, 2 and 8 until it is near x, y. */
    private static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 12; i++) {
            // Positions are fixed point with 14 fractional bits; for example, 655360 >> 14 gives
            // 40.
            int dx = x - (Game.getInt("cameraPosX") >> 14);
            int dy = y - (Game.getInt("cameraPosY") >> 14);
            if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) {
                return;
            }
            int key = Math.abs(dx) > 8 ? (dx < 0 ? '4' : '6') : (dy < 0 ? '2' : '8');
            int distance = Math.abs(Math.abs(dx) > 8 ? dx : dy);
            // Far moves hold the key longer; a distance of 30 gives 60 + 30 * 4 = 180, and
            // anything up to 12 gets 60. After 12 tries the method returns without asserting.
            Game.hold(key, distance > 12 ? 60 + distance * 4 : 60);
            Thread.sleep(250);
        }
    }
}
