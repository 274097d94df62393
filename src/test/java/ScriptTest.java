import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The script interpreter's rules (GameCanvas.executeScript / updateScriptWait) on scripts built
 * here: a waiting command holds its script, a jump runs the script it names and comes back,
 * skipping runs a script to its end.
 */
public class ScriptTest {

    @Before
    public void clear() {
        // The canvas state is static and shared, so it is reset before every test to keep one
        // test's script from leaking into the next.
        GameCanvas.gameState = 0;
        GameCanvas.stateArg = 0;
        GameCanvas.actionQueue = new short[0];
        GameCanvas.actionStack = new long[10];
        GameCanvas.actionTop = -1;
        GameCanvas.animFrame = 0;
        GameCanvas.playerOverlayFrame = -1;
    }

    /** Scripts as the level compiler lays them out: opcode, argument count, s16 arguments. */
    private static void scripts(int[]... commands) {
        java.io.ByteArrayOutputStream heads = new java.io.ByteArrayOutputStream();
        GameCanvas.animDurations = new int[commands.length];
        GameCanvas.animTails = new byte[commands.length];
        for (int s = 0; s < commands.length; s++) {
            // animDurations[s] holds the byte offset where script s starts in animHeads, and
            // animTails[s] holds its command count.
            GameCanvas.animDurations[s] = heads.size();
            // Each command takes 2 + its argument count entries, so in {155, 4, 1, -1, 0, 400,
            // 131, 1, 3} the 131 starts at index 6.
            for (int i = 0; i < commands[s].length; i += 2 + commands[s][i + 1]) {
                heads.write(commands[s][i]);
                heads.write(commands[s][i + 1]);
                for (int a = 0; a < commands[s][i + 1]; a++) {
                    // Arguments are written low byte first; write keeps only the low 8 bits, so -1
                    // becomes 0xFF 0xFF.
                    heads.write(commands[s][i + 2 + a]);
                    heads.write(commands[s][i + 2 + a] >> 8);
                }
                GameCanvas.animTails[s]++;
            }
        }
        GameCanvas.animHeads = heads.toByteArray();
    }

    /**
     * Matches on name and argument count only, taking the first hit, and expects a static method
     * returning boolean.
     */
    private static boolean call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return (Boolean) m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void aWaitingCommandHoldsTheScriptUntilItsCondition() throws Exception {
        // 155: the camera's pan to the player (none here) and its wait; then 131 sets animFrame.
        scripts(new int[] {155, 4, 1, -1, 0, 400, 131, 1, 3});
        GameCanvas.cameraMode = 0;
        assertFalse(call("runScript", 0));
        assertFalse(call("updateScriptWait"));
        assertEquals("held", 0, GameCanvas.animFrame);
        GameCanvas.cameraMode = 1;
        assertTrue(call("updateScriptWait"));
        assertEquals("ran on once the pan ended", 3, GameCanvas.animFrame);
    }

    @Test
    public void aJumpRunsTheScriptItNamesThenComesBack() throws Exception {
        // Scripts 1 and 2 set different frames, so the assertion shows which one the jump ran.
        scripts(new int[] {123, 2, 2, 0, 139, 1, 5}, new int[] {131, 1, 1}, new int[] {131, 1, 2});
        assertTrue(call("runScript", 0));
        assertEquals("script 2 ran, not 1", 2, GameCanvas.animFrame);
        assertEquals("the caller went on after the jump", 5, GameCanvas.playerOverlayFrame);
    }

    @Test
    public void skippingRunsTheRestOfTheScriptToItsEnd() throws Exception {
        // 162 (points, with its wait for the round) and 131; in mode 2 the round is left out.
        scripts(new int[] {162, 2, 50, 1, 131, 1, 4});
        GameCanvas.stateArg = 2;
        assertFalse(call("runScript", 0));
        assertTrue("its wait counts as done", call("updateScriptWait"));
        assertEquals(4, GameCanvas.animFrame);
    }
}
