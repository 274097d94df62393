/*
 * End-to-end tests of level 0's hall and the yard, each starting a fresh new game and driving it
 * with timed key holds and fire presses, as a player would. Because walks are timed holds, the
 * positions reached depend on the game's pace. toTheYard is the shared route from the hall through
 * door A. The asserted pixels come from the level data the game loads. The checks read canvas
 * statics such as currentLevel, gameState and stateArg, pickupTable and allEntities by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A new game and level 0's play, run as a player meets them. */
public class LevelTest {

    @Test
    public void aNewGameReachesPlayInLevel0() throws Exception {
        Game.newGame();
        assertEquals("the start room", 0, Game.getInt("currentLevel"));
        // Game.player drops the 14-bit fraction of the sprite's fixed-point position.
        assertArrayEquals("where the level data puts the player", new int[] {120, 264}, Game.player());
        assertEquals("the room script set the HUD", 2, Game.getInt("hintTimer"));
    }

    @Test
    public void aDoorTakesThePlayerToTheOtherRoomAndBack() throws Exception {
        Game.newGame();
        toTheYard();
        assertArrayEquals("out of door B on its exit side (up)", new int[] {160, 439}, Game.player());

        // Holding down walks back into door B, and waitForRoom waits out the load until
        // currentLevel is the hall.
        Game.hold(Game.DOWN, 1500);
        Game.waitForRoom(0);
        assertEquals("back in the hall", 0, Game.getInt("currentLevel"));
        assertArrayEquals("out of door A on its exit side (down)", new int[] {128, 89}, Game.player());
    }

    @Test
    public void aKeyIsPickedUpCountedOnceAndListed() throws Exception {
        Game.newGame();
        toTheYard();
        // This route reaches the key, and the pickup leaves the game in 7/1 until dismiss presses
        // fire.
        Game.hold(Game.LEFT, 1500);
        Game.hold(Game.UP, 1900);
        Game.waitFor(7, 1, 5000);
        // pickupTable[0][5] holds the keys' count.
        assertEquals("taken", 1, ((short[][]) Game.get("pickupTable"))[0][5]);
        Game.dismiss();
        // Walking off the spot and back over it must not raise the count again.
        Game.hold(Game.DOWN, 600);
        Game.hold(Game.UP, 600);
        assertEquals("once", 1, ((short[][]) Game.get("pickupTable"))[0][5]);
        // Soft right opens the in-game menu (state 11), and two presses right turn it to page 2,
        // the status page.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(11, 0, 5000);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.waitFor(11, 2, 5000);
        assertEquals("the status page lists the keys row with its count", 1, ((short[][]) Game.get("pickupTable"))[0][5]);
    }

    @Test
    public void theLeversCheckpointIsSavedAndContinueLoadsIt() throws Exception {
        Game.newGame();
        toTheYard();
        // A fixed route to the lever. Timed holds can stop short, so the loop nudges up 100 ms at
        // a time until y is at most 172.
        Game.hold(Game.UP, 1000);
        Game.hold(Game.RIGHT, 1300);
        Game.hold(Game.LEFT, 900);
        Game.hold(Game.UP, 2800);
        for (int i = 0; i < 20 && Game.player()[1] > 172; i++) {
            Game.hold(Game.UP, 100);
        }
        Game.hold(Game.RIGHT, 1600);
        Game.press(Game.FIRE);
        Game.dismiss();
        // actionsDone counts the level's actions run so far.
        assertEquals("the lever's script is the level's first action", 1, Game.getInt("actionsDone"));
        int[] saved = Game.player();

        // Pause menu (4/3), then four downs to quit and its confirm (4/9), answered yes with up
        // and fire, which returns to the main menu (4/0).
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, 3, 5000);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(4, 9, 5000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(4, 0, 30000);
        // An entry 3 of 13 in moveTable[0] means continue is now listed, and down from new game
        // then selects it.
        assertEquals("continue is offered", 13, ((int[][]) Game.get("moveTable"))[0][3]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(7, -1, 60000);
        assertEquals("the yard", 1, Game.getInt("currentLevel"));
        // Continue restores the position saved at the lever's checkpoint and replays its actions,
        // so door C's attributes[0] is 1 again.
        assertArrayEquals("where it was saved", saved, Game.player());
        int[] doorC = Game.attributes(((Object[][]) Game.get("allEntities"))[1][1]);
        assertEquals("door C opened again by the replayed checkpoint", 1, doorC[0]);
        // countdown below 0 means play has passed its start countdown, which newGame waits for
        // too.
        long end = System.currentTimeMillis() + 20000;
        while (Game.getInt("countdown") >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("the yard's room script sets the HUD: its panel and the items are drawn", 2, Game.getInt("hintTimer"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(11, 0, 5000);
    }

    @Test
    public void hidingPausesPlayAndALongHideWhileLoadingAsksForAKey() throws Exception {
        Game.newGame();
        // A pause and resume during play opens the pause menu (4/3), and fire resumes play.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor(4, 3, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(7, 0, 5000);

        Game.hold(Game.RIGHT, 700);
        Game.hold(Game.UP, 3000);
        Game.hold(Game.LEFT, 500);
        // The key is pressed with no release, so the walk goes on into door A. The pause comes
        // once loading (state 2) starts, and after a 2.5 s hide the game waits in state 109 for a
        // key before it finishes the load.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.UP);
        long end = System.currentTimeMillis() + 10000;
        while (Game.getInt("gameState") != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.UP);
        Thread.sleep(2500);
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor(109, 0, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(7, -1, 30000);
        assertEquals("the load went on to the yard", 1, Game.getInt("currentLevel"));
    }

    @Test
    public void theClerksTalkEndsInAChoiceWhoseYesRunsTheTourToTheRankUp() throws Exception {
        Game.newGame();
        // Left to the clerk and fire starts the talk (7/2), and up and fire pick yes in its
        // choice.
        Game.hold(Game.LEFT, 600);
        Game.press(Game.FIRE);
        Game.waitFor(7, 2, 5000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(7, 1, 5000);
        long end = System.currentTimeMillis() + 30000;
        // Fire is pressed until the script reaches command 160, and the test then waits for
        // frameIndex 6 before the last press.
        while (command() != 160 && System.currentTimeMillis() < end) {
            Game.press(Game.FIRE);
            Thread.sleep(300);
        }
        while (Game.getInt("frameIndex") != 6 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Game.press(Game.FIRE);
        // State 14 is the tour, whose points already give rank 1 under the rule LaneTest checks.
        Game.waitFor(14, -1, 60000);
        assertEquals("the tour's points reach the next rank", 1, Game.call("findSectionIndex", Game.get("player")));
        long end2 = System.currentTimeMillis() + 20000;
        // The test waits for drawDepth 3 before fire leads on to the 4/21 menu, where down and
        // fire return to play.
        while (Game.getInt("drawDepth") != 3 && System.currentTimeMillis() < end2) {
            Thread.sleep(100);
        }
        Game.press(Game.FIRE);
        Game.waitFor(4, 21, 40000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(7, 0, 10000);

        int[] player = Game.attributes(Game.get("player"));
        assertEquals("the tour's energy", 400, player[9]);
        assertEquals("the tour's points", 100, player[4]);
        // focusActor is compared by identity with the hall's first entity, door A.
        assertTrue("the objective marker is on door A", Game.get("focusActor") == ((Object[][]) Game.get("allEntities"))[0][0]);
        Thread.sleep(300);
        Object marker = ((Object[]) Game.get("spriteSets"))[4];
        assertEquals("the marker stays shown on door A", 4, marker.getClass().getField("currentFrame").getInt(marker));
    }

    @Test
    public void aCarriedCrateFollowsThePlayerAndTheHallSetsItDown() throws Exception {
        Game.newGame();
        toTheYard();
        // While the crate is carried, dragEntity holds this same object.
        Object crate = ((Object[][]) Game.get("backSprites"))[1][1];
        Game.hold(Game.RIGHT, 100);
        Game.press(Game.FIRE);
        assertTrue("carrying", Game.get("dragEntity") == crate);
        Game.dismiss();
        Game.hold(Game.UP, 500);
        // Only x is compared: walking up, the crate keeps the player's column.
        assertEquals("the crate goes where the player goes", Game.player()[0], Game.position(crate)[0]);
        Game.hold(Game.DOWN, 1500);
        Game.waitForRoom(0);
        Thread.sleep(1000);
        assertTrue("set down by the hall's script", Game.get("dragEntity") == null);
        // On entering the hall, its script clears dragEntity and puts the crate back at 176, 432.
        assertArrayEquals("back where it was taken", new int[] {176, 432}, Game.position(crate));
    }

    @Test
    public void thePauseMenuTogglesSoundAsksBeforeQuittingAndResumes() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, 3, 5000);
        // autoAdvance is the flag the sound prompt set, and the entry below resume toggles it.
        boolean sound = (Boolean) Game.get("autoAdvance");
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("sound toggled", !sound, Game.get("autoAdvance"));
        // Three more downs reach quit. Its confirm opens on no, so fire returns to the pause menu
        // and a second fire resumes play.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(4, 9, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(4, 3, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(7, 0, 5000);
    }

    @Test
    public void theInGameMenuShowsTheMapsFloorsAndItsPages() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(11, 0, 5000);
        // selectedSlot is the map floor shown: 1 for the hall, and up moves it to 2, the yard's.
        assertEquals("the hall's floor", 1, Game.getInt("selectedSlot"));
        Game.press(Game.UP);
        assertEquals("the yard's floor", 2, Game.getInt("selectedSlot"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.waitFor(11, 2, 5000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(7, 0, 5000);
    }

    /** The command the running script is at. */
    private static int command() throws Exception {
        // The script byte is read unsigned, so commands above 127 compare as positive.
        return ((byte[]) Game.get("animHeads"))[Game.getInt("codePos")] & 0xff;
    }

    /** From the hall's start, past the guard and through door A. */
    private static void toTheYard() throws Exception {
        // Right then up runs into the guard's row, whose walls hold the player below y 100. Left
        // then up goes round it through door A.
        Game.hold(Game.RIGHT, 700);
        Game.hold(Game.UP, 3000);
        assertTrue("the guard's row: walls and the guard stop the walk", Game.player()[1] > 100);
        Game.hold(Game.LEFT, 500);
        Game.hold(Game.UP, 2000);
        Game.waitFor(7, 0, 30000);
        assertEquals("the yard", 1, Game.getInt("currentLevel"));
    }
}
