import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, in this class loader, and watches the canvas's
 * state machine: state 0 hands on to state 1, whose first step builds the tables and goes on.
 */
public class BootTest {

    @Test
    public void bootRunsFromState0IntoState1() throws Exception {
        String jad = new File("src/main/jad/GREY.jad").getAbsolutePath();
        Headless.main(new String[] {"--appclassloader", "system", "GloftGREY", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(GameCanvas.gameState == 1 && GameCanvas.stateArg >= 2)) {
            Thread.sleep(10);
        }
        assertEquals(1, GameCanvas.gameState);
        assertTrue("state 1 went past its first step", GameCanvas.stateArg >= 2);
        assertEquals(40, GameCanvas.sprites.length);
    }
}
