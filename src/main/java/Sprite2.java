import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a Sprite sheet: an animation and its current frame and time, or a fixed
 * frame, at a position in 14-bit fixed point.
 */
public class Sprite2 {
    /** Frame steps (40 ms each) since the previous frame; set by tick. */
    public static int frameStep;
    /**
     * Milliseconds left over after whole 40 ms steps, carried into the next tick so no time is
     * lost.
     */
    static int stepRest;
    /** 1 while GameCanvas replays an action queue: update runs each animation to its end at once. */
    public static int updateMode;

    public Sprite sprite;
    /** Draws and bounds are placed relative to parent, when there is one. */
    public Sprite2 parent;
    public int fixedX, fixedY;
    /** The animation playing, or -1 for the fixed frame currentFrame (-1: nothing shown). */
    public int currentAnimation = -1;
    /** The frame within the animation, or the fixed frame. */
    public int currentFrame = -1;
    /** Frame steps spent on the current frame. */
    public int frameTime;
    /** -1 no animation, 0 playing, 1 run to its end. */
    public int animState = -1;
    /** Flip flags of the drawing: 1 horizontal, 2 vertical. */
    public int transform;
    public int depth;
    /** The map cell moveToCell placed it at (-1: none). */
    public int tileX = -1, tileY = -1;

    /** A sheet instance at pixel x, y. */
    public Sprite2(Sprite sprite, int x, int y, Sprite2 parent) {
        this.sprite = sprite;
        this.parent = parent;
        // Fourteen fractional bits: pixel 3 is stored as 3 << 14 = 49152, so only pixels from
        // -131072 to 131071 fit an int.
        fixedX = x << 14;
        fixedY = y << 14;
    }

    /** Called each frame with the milliseconds since the previous one. */
    public static void tick(int elapsed) {
        // With 30 ms carried and 55 elapsed, 85 ms gives frameStep 2 and carries 5 into the next
        // call.
        stepRest += elapsed;
        frameStep = stepRest / 40;
        stepRest %= 40;
    }

    public static int fixedToPixelX(int x) {
        // The arithmetic shift rounds down, so a fixed value of -1 is pixel -1, not 0.
        return x >> 14;
    }

    public static int fixedToPixelY(int y) {
        return y >> 14;
    }

    public int getPixelX() {
        return fixedX >> 14;
    }

    public int getPixelY() {
        return fixedY >> 14;
    }

    public void setPixelX(int x) {
        fixedX = x << 14;
    }

    public void setPixelY(int y) {
        fixedY = y << 14;
    }

    public void setPixelPosition(int x, int y) {
        fixedX = x << 14;
        fixedY = y << 14;
    }

    /** Places it at the top left of map cell x, y. */
    public void moveToCell(int x, int y) {
        tileX = x;
        tileY = y;
        // Cells are 16 pixels square: cell (2, 3) is pixel (32, 48).
        setPixelPosition(x * 16, y * 16);
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setSheet(Sprite sprite) {
        this.sprite = sprite;
    }

    public void setAnimation(int animation) {
        setAnimation(animation, 0);
    }

    /** Starts animation at its frame frame. */
    public void setAnimation(int animation, int frame) {
        currentAnimation = animation;
        currentFrame = frame;
        // Starting always resets the time and state, even for the animation already playing.
        frameTime = 0;
        animState = 0;
    }

    /** Shows the fixed frame frame. */
    public void setFrame(int frame) {
        currentAnimation = -1;
        animState = -1;
        currentFrame = frame;
    }

    public void hide() {
        // Frame -1 with no animation draws nothing, and its bounds shrink to a point at the draw
        // position.
        setFrame(-1);
    }

    /** Advances the animation by frameStep; it loops, and a frame of time 0 holds. */
    public boolean update() {
        // Without an animation or a sheet nothing advances, and the state is returned as it
        // stands.
        if (currentAnimation < 0 || sprite == null) return isAnimationFinished();
        // The start index is read as an unsigned 16-bit value, 0 to 65535.
        int first = sprite.animStart[currentAnimation] & 0xFFFF;
        int last = sprite.getFrameCount(currentAnimation) - 1;
        // A replay jumps to the last frame and marks the animation done without using frameStep.
        if (updateMode == 1) {
            currentFrame = last;
            frameTime = 0;
            animState = 1;
        } else {
            frameTime += frameStep;
            while (true) {
                // Frame times are unsigned bytes, 0 to 255 steps of 40 ms.
                int time = sprite.frameTimes[first + currentFrame] & 0xFF;
                // Done is marked once the last frame's time is used up, and it stays 1 as the loop
                // restarts; only setAnimation clears it.
                if (currentFrame == last && frameTime >= time) animState = 1;
                // A time of 0 holds the frame for good and ends the loop. With times {2, 3} on
                // frame 0 and frameStep 6: 6 leaves 4 on frame 1, then 1 on frame 0, now done.
                if (time == 0 || frameTime < time) break;
                frameTime -= time;
                currentFrame = currentFrame < last ? currentFrame + 1 : 0;
            }
        }
        return isAnimationFinished();
    }

    /** True once the animation has run to its end, or when none plays. */
    public boolean isAnimationFinished() {
        return animState != 0;
    }

    int drawX() {
        // A parent's offset is added recursively, so a parent chain must not loop back on itself.
        return (fixedX >> 14) + (parent != null ? parent.drawX() : 0);
    }

    int drawY() {
        return (fixedY >> 14) + (parent != null ? parent.drawY() : 0);
    }

    public void draw(Graphics g) {
        if (sprite == null) return;
        // With an animation, currentFrame counts within it; otherwise it is a frame of the sheet.
        if (currentAnimation >= 0) sprite.drawAnimFrame(g, currentAnimation, currentFrame, drawX(), drawY(), transform);
        else if (currentFrame >= 0) sprite.drawFrame(g, currentFrame, drawX(), drawY(), transform);
    }

    /** Pixel bounds {left, top, right, bottom} of the frame shown. */
    public int[] getBounds() {
        // A zero-size rectangle at the draw position, returned unchanged when there is no sheet or
        // nothing is shown.
        int[] rc = {drawX(), drawY(), drawX(), drawY()};
        if (sprite == null) return rc;
        // rc is filled in place with the frame's rectangle at that position.
        if (currentAnimation >= 0) sprite.getAnimFrameRect(rc, currentAnimation, currentFrame, rc[0], rc[1], transform);
        else if (currentFrame >= 0) sprite.getFrameEntryRect(rc, currentFrame, rc[0], rc[1], transform);
        return rc;
    }

    public int getWidth() {
        // Each call computes and allocates the bounds anew.
        int[] rc = getBounds();
        return rc[2] - rc[0];
    }

    public int getHeight() {
        int[] rc = getBounds();
        return rc[3] - rc[1];
    }
}
