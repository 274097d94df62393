/*
 * Builds a tiny sheet from a byte array and loads it into a Sprite. The test checks frame bounds
 * with and without the flip flag, and the raw rectangle bytes. A Sprite2 wrapping the same sheet
 * is then stepped with the class-level tick and update.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A sheet read from its bytes: frame bounds with flips, rectangles, and animation timing. */
public class SpriteTest {

    /** Modules 2x1 and 1x3; frame 0 holds them at (0, 0) and (3, -2) and rect {1, 2, 3, 4}; animation 0 plays frame 0 for 2 steps, then flipped for 3. */
    static Sprite sheet() {
        byte[] bytes = {
            2, 0, 2, 0, 1, 0, 1, 0, 3, 0,
            1, 0, 2, 1,
            0, 0, 0, 0, 0, 0, 1, 3, 0, (byte) 0xFE, (byte) 0xFF, 0,
            1, 2, 3, 4,
            1, 0, 2, 0, 2, 0, 0, 3, 1,
            1, 2, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            0};
        Sprite sheet = new Sprite();
        sheet.load(bytes, 0);
        return sheet;
    }

    @Test
    public void frameBoundsFollowModulesAndFlips() {
        Sprite sheet = sheet();
        int[] rc = new int[4];
        sheet.getFrameEntryRect(rc, 0, 10, 10, 0);
        // The modules span x 0..4 and y -2..1; shifted by (10, 10), this gives {10, 8, 14, 11}.
        assertArrayEquals(new int[] {10, 8, 14, 11}, rc);
        sheet.getFrameEntryRect(rc, 0, 10, 10, 1);
        // Flag 1 mirrors x about the anchor: 0..4 becomes -4..0, so the bounds are 6..10.
        assertArrayEquals(new int[] {6, 8, 10, 11}, rc);
        sheet.getAnimFrameRect(rc, 0, 1, 10, 10, 0);
        assertArrayEquals("the animation frame's own flip", new int[] {6, 8, 10, 11}, rc);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, sheet.getFrameRect(0, 0));
    }

    @Test
    public void animationAdvancesByFrameStepsAndFinishesAtItsEnd() {
        Sprite2 sprite = new Sprite2(sheet(), 5, 6, null);
        sprite.setAnimation(0);
        Sprite2.tick(80);
        sprite.update();
        assertEquals(1, sprite.currentFrame);
        assertFalse(sprite.isAnimationFinished());
        Sprite2.tick(120);
        // Once the flipped frame's 3 steps have passed, update reports true and currentFrame wraps
        // to 0.
        assertTrue(sprite.update());
        assertEquals("it loops", 0, sprite.currentFrame);
    }
}
