import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's walk (Actor.tryMove): a new direction only turns, a step goes by the frame's time, a wall stops it. */
public class ActorTest {

    @Test
    public void tryMoveTurnsWalksAndStopsAtWalls() {
        GameCanvas.bankBlocks = new byte[8][8];
        // No sheet: the sprite only holds the position that the walk moves.
        Actor player = new Actor(new Sprite2(null, 24, 40, null), 0, 0, new int[20]);
        GameCanvas.player = player;
        GameCanvas.frameTime = 250;
        Actor.keyState = 0x900;

        GameCanvas.inputMask = 0x2040;
        Actor.tryMove(player);
        // A different direction than the last one only turns the player, so x stays at 24.
        assertEquals(3, Actor.moveResult);
        assertEquals(0x2040, Actor.keyState);
        assertEquals(24, player.sprite.getPixelX());

        Actor.tryMove(player);
        // 64 pixels a second over 250 ms is 16 pixels: 24 becomes 40.
        assertEquals("64 pixels a second for 250 ms", 40, player.sprite.getPixelX());

        // A wall block put in the walk's way stops the next step where it is.
        GameCanvas.bankBlocks[3][2] = 0x10;
        Actor.tryMove(player);
        assertEquals(2, Actor.moveResult);
        assertTrue(Actor.blocked);
        assertEquals(40, player.sprite.getPixelX());
    }
}
