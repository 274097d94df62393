import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet headless in MicroEmulator's own class loader and watches the canvas's state
 * machine: state 0 hands on to state 1, whose first step builds the tables and goes on.
 */
public class BootTest {

    @Test
    public void bootRunsFromState0IntoState1() throws Exception {
        Game.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(Game.getInt("gameState") == 1 && Game.getInt("stateArg") >= 2)) {
            Thread.sleep(10);
        }
        assertEquals(1, Game.getInt("gameState"));
        assertTrue("state 1 went past its first step", Game.getInt("stateArg") >= 2);
        assertEquals(40, ((Object[]) Game.get("sprites")).length);
        Canvas screen = (Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
        assertTrue("loaded by the MIDlet's loader", Game.canvas().getClassLoader() != BootTest.class.getClassLoader());
    }
}
