import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's entity: the player, the room's objects, doors, switches and markers (built from the
 * level data), the layers of the cinematic lanes, the lane mode's targets, and the screen
 * elements of the timed sequences (result tallies, banners, dialogs) that the static builders
 * set up on the pool actors of GameCanvas or on new ones.
 *
 * A screen element shows one content (a sheet frame, a text, a text box) at its sprite's position
 * and plays one effect at a time (a move, a fade, a scale, a count, a flash, a delay or frames).
 * An effect starts the first time the element is painted or tested, or at startAll; its time runs
 * on the Actor timers of GameCanvas, so it stops while the game's timers are paused.
 */
public class Actor {
    // ------------------------------------------------------------------ instance

    /**
     * The id from the level data (the object id that lanes and links look up). A pool actor has
     * -1 while it is free; the builders take it (0).
     */
    public int id;
    public int type;
    /**
     * The values read from the level data, per type; a screen element keeps at 13 its content's
     * width, at 15 its step in a sequence (-1: none), at 16 a 1 until GameCanvas has drawn it into
     * the back buffer, at 17 the bit of its effect, and at 18 to 22 a clip (kind, x, y, w, h).
     */
    public int[] attributes;
    /** The animated instance: the position (14-bit fixed point inside), sheet, animation. */
    public Sprite2 sprite;
    /** The key the draw list and the lane list are sorted by. */
    public int sortKey;
    /** Marks a lane template as counted while GameCanvas walks the links. */
    public int visitMark;

    private static final int FRAME = 1, TEXT = 2, BOX = 3;
    private static final int MOVE = 1, FADE = 2, DELAY = 4, SCALE = 8, COUNT = 16, FLASH = 32, FRAMES = 64;
    /**
     * 0 is a valid start on a timer, so "not started" needs a value of its own.
     */
    private static final int UNSTARTED = Integer.MIN_VALUE;

    // The content (FRAME: font is the sheet, text the frame).
    private int content, font, bank, text, palette, anchor, width, height, arg0, arg1;
    private int fill, color, margin, border, page;
    // The effect: its bit, its start on its timer, its length, its values.
    private int effect, start, total;
    private boolean skipped;
    private final int[] fx = new int[6];
    private int scale = 100, alpha = 100;

    /** An object of the level data at pixel x, y. */
    public Actor(int id, int type, int x, int y, int[] attributes) {
        this(id, type, 0, new Sprite2(null, x, y, null), attributes);
    }

    public Actor(Sprite2 sprite, int id, int type, int[] attributes) {
        this(id, type, 0, sprite, attributes);
    }

    public Actor(int id, int type, int sortKey, Sprite2 sprite, int[] attributes) {
        this.id = id;
        this.type = type;
        this.sortKey = sortKey;
        this.sprite = sprite;
        this.attributes = attributes;
    }

    /**
     * Shows sheet on the sprite, keeping its position: the player stands in it as it faces, and
     * the objects of types 1 and 3 start their animation attributes[5].
     */
    public void attachSprite(Sprite sheet) {
        sprite.setSheet(sheet);
        if (type == 0) {
            pose(this, 0);
        } else if (type == 1 || type == 3) {
            sprite.setAnimation(attributes[5]);
        }
    }

    /** Starts a lane decoration's animation (attributes[1] < 0: animation attributes[2]) over. */
    public void start() {
        if (attributes[1] < 0) {
            sprite.setAnimation(attributes[2]);
        }
    }

    /** Drops the sprite, its sheet and the values. */
    public void release() {
        // Leaves the effect queue first, so isIdle, startAll and clearAnimations never reach a
        // released element.
        queued(false);
        if (sprite != null) {
            sprite.setSheet(null);
            sprite = null;
        }
        attributes = null;
    }

    /**
     * A frame's step: a screen element runs its effect and answers whether it is over; a level
     * object advances its animation and its type's work (the sparkle of a type 14 object, the
     * sound cycle of types 1 and 11, the exit of an enabled type 22 door under the player).
     */
    public boolean update() {
        // Only screen elements have a content; level objects keep 0.
        if (content != 0) {
            return isAnimationDone();
        }
        if (type == 14) {
            GameCanvas.moveActor(this);
        } else if (type == 1 || type == 11) {
            GameCanvas.updateActorSound(type, attributes);
        } else if (type == 22 && attributes[0] == 1 && GameCanvas.gameState == 7 && GameCanvas.stateArg == 0
                && contains(GameCanvas.player.sprite.getPixelX(), GameCanvas.player.sprite.getPixelY())) {
            // A door: 6 the room it leads to, 1 the door there the player comes out of.
            GameCanvas.changeLevel(attributes[6], attributes[1]);
        }
        // With no sprite the step counts as done.
        return sprite == null || sprite.update();
    }

    /** Whether pixel x, y is inside the area at the sprite's position, attributes[2] by [3]. */
    private boolean contains(int x, int y) {
        int left = sprite.getPixelX(), top = sprite.getPixelY();
        // The area includes its left and top edges and excludes its right and bottom ones.
        return x >= left && y >= top && x < left + attributes[2] && y < top + attributes[3];
    }

    /** Draws a level object or a lane actor at its place in the world (minus the camera). */
    public void paint(Graphics g, boolean effects) {
        if (sprite == null) {
            return;
        }
        // A lit type 14 object sparkles: a 20 pixel band at attributes[11] (14-bit fixed point).
        boolean shine = effects && type == 14 && attributes[6] == 1;
        if (shine) {
            GameCanvas.enableEffect(4);
            GameCanvas.setMatrixValue(2, 0, attributes[11]);
            GameCanvas.setMatrixValue(2, 1, 20);
        }
        int dx = GameCanvas.cameraX >> 14, dy = GameCanvas.cameraY >> 14;
        // translate adds to the present origin, so the second call undoes the first. The camera is
        // in 14-bit fixed point, so >> 14 gives pixels.
        g.translate(-dx, -dy);
        sprite.draw(g);
        g.translate(dx, dy);
        if (shine) {
            GameCanvas.disableEffect(4);
        }
    }

    /** Draws a screen element at its effect's present state. */
    public void paint(Graphics g) {
        advance();
        if (effect == FLASH) {
            // A flash element shows only the flash: its colour over the screen half of each period.
            int t = elapsed();
            // Lit in the first half of each period: with 200 ms, 0 to 99 lit and 100 to 199 dark.
            // The period must be above 0.
            if (t < total && t % fx[2] < fx[2] >> 1) {
                g.setColor(fx[0]);
                g.fillRect(0, 0, 240, 320);
            }
            return;
        }
        // clipRect only narrows the clip, so the clip is kept here and set back at the end.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (attributes[18] != 0) {
            g.clipRect(attributes[19], attributes[20], attributes[21], attributes[22]);
        }
        // Effects 1 and 2 go on only when used. The disable at the end reads the same values,
        // which nothing between changes.
        if (scale != 100) {
            GameCanvas.enableEffect(1);
            GameCanvas.setMatrixValue(0, 0, scale);
        }
        if (alpha != 100) {
            GameCanvas.enableEffect(2);
            GameCanvas.setMatrixValue(1, 0, alpha);
        }
        int x = sprite.getPixelX(), y = sprite.getPixelY();
        if (content == FRAME) {
            sprite.draw(g);
        } else if (content != 0) {
            Sprite[] fonts = GameCanvas.backgroundSprites;
            // The fonts and the two cell values are shared by all elements, so each paint sets its
            // own first.
            fonts[font].setPalette(palette);
            GameCanvas.setCellPosition(0, arg0);
            GameCanvas.setCellPosition(1, arg1);
            if (content == TEXT) {
                if (fill != 0) {
                    // The box around the text: its size and the margin, placed by the anchor.
                    int h = GameCanvas.getFontHeight(fonts[font]);
                    // The box is placed as the anchor places the text: HCENTER takes half the
                    // width off x, RIGHT takes all of it. Width 100 at x 120, HCENTER, margin 4
                    // gives a box from 66, 108 wide.
                    int left = x - ((anchor & Graphics.HCENTER) != 0 ? width >> 1
                            : (anchor & Graphics.RIGHT) != 0 ? width : 0);
                    int top = y - ((anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
                    box(g, left - margin, top - margin, width + (margin << 1), h + (margin << 1));
                }
                GameCanvas.drawPage(g, fonts, null, bank, text, font, x, y, anchor);
            } else {
                if (fill != 0) {
                    box(g, x, y, width, height);
                }
                // A BOX element fills its whole box, with the text margin pixels in on every side.
                GameCanvas.drawSprite(g, fonts, null, bank, text, font, x + margin, y + margin,
                        width - (margin << 1), height - (margin << 1), page, anchor);
            }
        }
        GameCanvas.disableEffect((scale != 100 ? 1 : 0) | (alpha != 100 ? 2 : 0));
        g.setClip(cx, cy, cw, ch);
    }

    /** The filled background of a text, with a black border of border pixels. */
    private void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        for (int i = 0; i < border; i++) {
            // drawRect covers w + 1 pixels, so w - 1 keeps each ring on the fill. Each ring steps
            // in one pixel on every side.
            g.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
        }
    }

    /** Whether the element's effect is over (it starts the effect when it has not started). */
    public boolean isAnimationDone() {
        advance();
        return finished();
    }

    /** Ends the effect at once, in its last state. */
    public void skip() {
        skipped = true;
        advance();
    }

    private boolean finished() {
        // An unstarted effect is not over. Start is tested before elapsed() is called, so testing
        // from isIdle does not start its clock.
        return effect == 0 || skipped || start != UNSTARTED && elapsed() >= total;
    }

    /** Milliseconds of the effect, on its timer; a missing timer counts as its end. */
    private int elapsed() {
        int timer = timerFor(effect);
        if (skipped || timer < 0) {
            return total;
        }
        int now = GameCanvas.getTimerElapsed(timer);
        // The first reading fixes the start. Elements of one effect kind share a timer, each with
        // its own start, and a flash plays its sound here, once.
        if (start == UNSTARTED) {
            start = now;
            if (effect == FLASH) {
                GameCanvas.playSound(fx[3]);
            }
        }
        return now - start;
    }

    /** Puts position, scale, alpha, count or frame where the effect is at its present time. */
    private void advance() {
        if (effect == 0) {
            return;
        }
        int t = elapsed();
        // Clamped so that an effect past its end, or skipped, rests in its last state.
        t = t < 0 ? 0 : t > total ? total : t;
        switch (effect) {
            case MOVE: {
                // from fx[0] to fx[1] in fx[3] ms, then to fx[2] in fx[4] ms, on axis fx[5]
                int v;
                // A leg of 0 ms is skipped by these tests and never divided by: with fx[3] at 0, t
                // < 0 never holds. From 0 to 100 in 200 ms, then to 80 in 100 ms, gives 50 at 100
                // ms and 90 at 250 ms.
                if (t < fx[3]) {
                    v = fx[0] + (fx[1] - fx[0]) * t / fx[3];
                } else if (t - fx[3] < fx[4]) {
                    v = fx[1] + (fx[2] - fx[1]) * (t - fx[3]) / fx[4];
                } else {
                    v = fx[2];
                }
                if (fx[5] == 0) {
                    sprite.setPixelPosition(v, sprite.getPixelY());
                } else {
                    sprite.setPixelPosition(sprite.getPixelX(), v);
                }
                break;
            }
            case SCALE:
                // from fx[0] to fx[2] percent in fx[1] ms, then held
                scale = t >= fx[1] ? fx[2] : fx[0] + (fx[2] - fx[0]) * t / fx[1];
                break;
            case FADE: {
                // after fx[1] ms, from fx[0] to 100 percent in fx[2] ms, in fx[3] steps (0: smooth)
                int p = t <= fx[1] ? 0 : t >= fx[1] + fx[2] ? 100 : (t - fx[1]) * 100 / fx[2];
                if (fx[3] > 0) {
                    // Rounds down to whole steps: with 4 steps, 60 percent shows as 50.
                    p = p * fx[3] / 100 * 100 / fx[3];
                }
                alpha = fx[0] + (100 - fx[0]) * p / 100;
                break;
            }
            case COUNT: {
                // from fx[2] to fx[3] in fx[1] even steps, one each fx[0] ms
                int n = t / fx[0];
                arg0 = fx[2] + (fx[3] - fx[2]) * (n < fx[1] ? n : fx[1]) / fx[1];
                break;
            }
            case FRAMES: {
                // frames fx[0] on, one each fx[1] ms, fx[2] of them
                int n = t / fx[1];
                // The last frame holds once count frames have run. The time must be above 0.
                sprite.setFrame(fx[0] + (n < fx[2] ? n : fx[2] - 1));
                break;
            }
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ sequences

    /** Moves, fades, scales, counts, flashes, delays: the timers of their time. */
    public static int moveTimer = -1, pathTimer = -1, scaleTimer = -1, fadeTimer = -1;
    /** Elements whose effect is set and not yet over (isIdle, startAll). */
    private static final Vector queue = new Vector();
    /** The zones that registerZone keeps for the room. */
    private static final Vector layers = new Vector();

    /**
     * DELAY and FRAMES share one timer, and FADE, COUNT and FLASH share another. A handle is
     * allocated on first use and kept; a negative one is asked for again next time.
     */
    private static int timerFor(int effect) {
        switch (effect) {
            case MOVE:
                return moveTimer = timer(moveTimer);
            case SCALE:
                return scaleTimer = timer(scaleTimer);
            case DELAY:
            case FRAMES:
                return pathTimer = timer(pathTimer);
            default:
                return fadeTimer = timer(fadeTimer);
        }
    }

    private static int timer(int handle) {
        return handle >= 0 ? handle : GameCanvas.allocTimer();
    }

    /** a, or a new element when a is null. */
    private static Actor orNew(Actor a) {
        // 31 values; this class uses indices up to 22.
        return a != null ? a : new Actor(0, 0, 0, null, new int[31]);
    }

    /** Takes a (a free pool actor is taken) for a new content at x, y; no effect, no step. */
    private static void take(Actor a, int content, int x, int y) {
        // A free pool actor (id -1) is marked taken, so isIdle counts its effects.
        if (a.id < 0) {
            a.id = 0;
        }
        // A new sprite drops the old sheet and frame. The clip values 19 to 22 stay, but kind 0
        // (set below) turns the clip off.
        a.sprite = new Sprite2(null, x, y, null);
        a.content = content;
        a.arg0 = a.arg1 = a.fill = a.margin = a.border = a.page = 0;
        a.scale = a.alpha = 100;
        a.effect = 0;
        a.queued(false);
        int[] v = a.attributes;
        v[15] = -1;
        v[16] = 1;
        v[17] = v[18] = 0;
    }

    private void queued(boolean in) {
        // Removing first keeps an element in the queue at most once.
        queue.removeElement(this);
        if (in) {
            queue.addElement(this);
        }
    }

    /** Gives a the effect bit, as step step of a sequence, lasting total ms from its start. */
    private static void begin(Actor a, int step, int bit, int total) {
        a.effect = bit;
        a.total = total;
        // The clock starts at the first paint or test, or at startAll. A new effect replaces the
        // one before.
        a.start = UNSTARTED;
        a.skipped = false;
        a.attributes[15] = step;
        a.attributes[17] = bit;
        a.queued(true);
    }

    /** A new element (or a, set up again) showing frame of sprites[sheet] at x, y. */
    public static Actor create(Actor a, int x, int y, int sheet, int frame) {
        a = orNew(a);
        setupFrame(a, x, y, sheet, frame);
        return a;
    }

    /** A new element (or a) showing a text line: see setupMessage. */
    public static Actor create(Actor a, int x, int y, int font, int bank, int text, int palette, int anchor) {
        a = orNew(a);
        setupMessage(a, x, y, font, bank, text, palette, anchor);
        return a;
    }

    /** A new element (or a) showing a wrapped text in a box: see initMessage. */
    public static Actor createText(Actor a, int font, int bank, int text, int palette, int x, int y, int w, int h,
            int anchor) {
        a = orNew(a);
        initMessage(a, font, bank, text, palette, x, y, w, h, anchor);
        return a;
    }

    /** createText with the two values the text's inline codes show. */
    public static Actor createText(Actor a, int font, int bank, int text, int palette, int x, int y, int w, int h,
            int anchor, int arg0, int arg1) {
        a = createText(a, font, bank, text, palette, x, y, w, h, anchor);
        a.arg0 = arg0;
        a.arg1 = arg1;
        // Measured again after the values are set, since they change the text's width.
        a.attributes[13] = measure(a);
        return a;
    }

    /** a shows frame of sprites[sheet] at x, y; attributes[13] gets the frame's width. */
    public static void setupFrame(Actor a, int x, int y, int sheet, int frame) {
        take(a, FRAME, x, y);
        a.font = sheet;
        a.text = frame;
        a.sprite.setSheet(GameCanvas.sprites[sheet]);
        a.sprite.setFrame(frame);
        int[] r = GameCanvas.getFrameBounds(GameCanvas.sprites[sheet], frame);
        a.attributes[13] = r[2] - r[0];
    }

    /**
     * a shows text text of bank bank in font backgroundSprites[font] with palette palette at x,
     * y, placed by the Graphics anchor anchor.
     */
    public static void setupMessage(Actor a, int x, int y, int font, int bank, int text, int palette, int anchor) {
        take(a, TEXT, x, y);
        setText(a, font, bank, text, palette, anchor);
        a.width = a.attributes[13] = measure(a);
    }

    /** setupMessage with the two values the text's inline codes show. */
    public static void setupMessage(Actor a, int x, int y, int font, int bank, int text, int palette, int anchor,
            int arg0, int arg1) {
        setupMessage(a, x, y, font, bank, text, palette, anchor);
        a.arg0 = arg0;
        a.arg1 = arg1;
        a.width = a.attributes[13] = measure(a);
    }

    private static void setText(Actor a, int font, int bank, int text, int palette, int anchor) {
        a.font = font;
        a.bank = bank;
        a.text = text;
        a.palette = palette;
        a.anchor = anchor;
    }

    /** The width of a's text with its values in place. */
    private static int measure(Actor a) {
        GameCanvas.setCellPosition(0, a.arg0);
        GameCanvas.setCellPosition(1, a.arg1);
        // A line's text is measured against the 240 pixel screen, and a box's text against the
        // box's own width, so width must be set first.
        int w = a.content == BOX ? a.width : 240;
        return GameCanvas.getSetWidthAt(GameCanvas.backgroundSprites, null, a.bank, a.text, a.font, w, 320, 0);
    }

    /** setupMessage on a box of colour color (fill 1), margin pixels around the text, border pixels of edge. */
    public static void setupStyledMessage(Actor a, int x, int y, int font, int bank, int text, int palette, int anchor,
            int fill, int color, int margin, int border) {
        setupMessage(a, x, y, font, bank, text, palette, anchor);
        a.fill = fill;
        a.color = color;
        a.margin = margin;
        a.border = border;
        // attributes[13] gets the box's width. width keeps the text's, which paint uses to place
        // the box.
        a.attributes[13] = a.width + (margin << 1);
    }

    /** a shows text text wrapped in the box x, y, w, h (anchor places it in the box). */
    public static void initMessage(Actor a, int font, int bank, int text, int palette, int x, int y, int w, int h,
            int anchor) {
        take(a, BOX, x, y);
        setText(a, font, bank, text, palette, anchor);
        // Set before measure, which wraps a BOX text at this width.
        a.width = w;
        a.height = h;
        a.attributes[13] = measure(a);
    }

    /** initMessage on a box filled (fill 1) with color, the text margin pixels inside, its page page. */
    public static void initBox(Actor a, int font, int bank, int text, int palette, int x, int y, int w, int h,
            int anchor, int fill, int color, int margin, int page) {
        initMessage(a, font, bank, text, palette, x, y, w, h, anchor);
        a.fill = fill;
        a.color = color;
        a.margin = margin;
        a.page = page;
    }

    /** Clips a's drawing to x, y, w, h (kind 0: no clip). */
    public static void setupBox(Actor a, int kind, int x, int y, int w, int h) {
        int[] v = a.attributes;
        v[18] = kind;
        v[19] = x;
        v[20] = y;
        v[21] = w;
        v[22] = h;
    }

    /**
     * Moves a on axis (0 x, 1 y) from from to peak in time1 ms, then to to in time2 ms. A
     * negative time is a speed in pixels a second instead.
     */
    public static void addMoveStep(Actor a, int step, int from, int peak, int to, int time1, int time2, int axis) {
        // A speed becomes a time: 120 pixels at -240 gives 500 ms. No distance gives 0 ms.
        time1 = time1 < 0 ? GameCanvas.absValue(peak - from) * 1000 / -time1 : time1;
        time2 = time2 < 0 ? GameCanvas.absValue(to - peak) * 1000 / -time2 : time2;
        a.fx[0] = from;
        a.fx[1] = peak;
        a.fx[2] = to;
        a.fx[3] = time1;
        a.fx[4] = time2;
        a.fx[5] = axis;
        begin(a, step, MOVE, time1 + time2);
    }

    /** addMoveStep, with the drawing clipped to x, y, w, h (a text rolling into a window). */
    public static void setupTween(Actor a, int step, int from, int peak, int to, int time1, int time2, int axis,
            int x, int y, int w, int h) {
        setupBox(a, 1, x, y, w, h);
        addMoveStep(a, step, from, peak, to, time1, time2, axis);
    }

    /** Scales a from from to to percent in time ms, then holds hold ms. */
    public static void addScaleStep(Actor a, int step, int from, int time, int hold, int to) {
        a.fx[0] = from;
        a.fx[1] = time;
        a.fx[2] = to;
        // Set now so the element shows its start value before the effect starts. alpha and arg0
        // are set the same way below.
        a.scale = from;
        begin(a, step, SCALE, time + hold);
    }

    /** Fades a in (alpha 0 to 100 percent) in time ms after delay ms, then holds hold ms. */
    public static void addFadeStep(Actor a, int step, int time, int delay, int hold) {
        animate(a, step, time, delay, hold, 0, 0);
    }

    /** Fades a in from from percent in time ms after delay ms, in steps steps (0: smooth), then holds hold ms. */
    public static void animate(Actor a, int step, int time, int delay, int hold, int from, int steps) {
        a.fx[0] = from;
        a.fx[1] = delay;
        a.fx[2] = time;
        a.fx[3] = steps;
        a.alpha = from;
        begin(a, step, FADE, delay + time + hold);
    }

    /** Counts the value a's text shows from from to to in count even steps, one each interval ms. */
    public static void addCountStep(Actor a, int step, int interval, int count, int from, int to) {
        a.fx[0] = interval;
        a.fx[1] = count;
        a.fx[2] = from;
        a.fx[3] = to;
        a.arg0 = from;
        // At the end n equals count, so the text shows exactly to.
        begin(a, step, COUNT, interval * count);
    }

    /** Flashes the screen in color times times, one each period ms, with sound sound at its start. */
    public static void addFlashStep(Actor a, int step, int color, int times, int period, int sound) {
        a.fx[0] = color;
        a.fx[1] = times;
        a.fx[2] = period;
        a.fx[3] = sound;
        begin(a, step, FLASH, times * period);
    }

    /** Plays a's frames from its frame on, one each time ms, count of them. */
    public static void setPosition(Actor a, int step, int time, int count) {
        // Frames run on from the frame setupFrame set.
        a.fx[0] = a.text;
        a.fx[1] = time;
        a.fx[2] = count;
        begin(a, step, FRAMES, time * count);
    }

    /** Waits ms ms. */
    public static void setDelay(Actor a, int step, int ms) {
        begin(a, step, DELAY, ms);
    }

    /** Ends a's effects named by the bits state, leaving what they did in place. */
    public static void setState(Actor a, int state) {
        // The effect is not advanced here, so the element stays where its last paint or test left
        // it, not at the effect's end.
        a.effect &= ~state;
        a.attributes[17] = a.effect;
        if (a.effect == 0) {
            a.queued(false);
        }
    }

    /** Starts every set effect that has not started. */
    public static void startAll() {
        for (int i = 0; i < queue.size(); i++) {
            Actor a = (Actor) queue.elementAt(i);
            if (a.effect != 0) {
                // Fixes the start of every unstarted effect at now, so elements first painted
                // later still run together. Started effects are unchanged.
                a.elapsed();
            }
        }
    }

    /** Whether no set effect is still to run (released or given-back pool actors do not count). */
    public static boolean isIdle() {
        // Walks backward so removals skip nothing. It stops at the first element still running, so
        // those before it stay queued until a later call.
        for (int i = queue.size() - 1; i >= 0; i--) {
            Actor a = (Actor) queue.elementAt(i);
            if (!a.finished() && a.id >= 0 && a.sprite != null) {
                return false;
            }
            queue.removeElementAt(i);
        }
        return true;
    }

    /** Ends every set effect where it is. */
    public static void clearAnimations() {
        for (int i = 0; i < queue.size(); i++) {
            Actor a = (Actor) queue.elementAt(i);
            // The elements stay queued; isIdle drops them, since they now count as finished.
            a.effect = 0;
            if (a.attributes != null) {
                a.attributes[17] = 0;
            }
        }
    }

    /** Gives the effects' timers back. */
    public static void clearTimers() {
        GameCanvas.freeTimer(moveTimer);
        GameCanvas.freeTimer(pathTimer);
        GameCanvas.freeTimer(scaleTimer);
        GameCanvas.freeTimer(fadeTimer);
        // -1 makes the next effect allocate a new timer.
        moveTimer = pathTimer = scaleTimer = fadeTimer = -1;
    }

    public static void clearQueue() {
        queue.removeAllElements();
    }

    public static void clearLayers() {
        layers.removeAllElements();
    }

    // ------------------------------------------------------------------ the player

    /** The player's facing, as the key mask of its direction (0x404, 0x900, 0x1010, 0x2040). */
    public static int keyState = 0x900;
    /** The player's action (setAction); 2, 3, 4, 6 and 7 turn the dragged entity's rows. */
    public static int mode;
    /** 0 while the player stands, 1 while it walks. */
    public static int activeState;
    /** The state setActorState stands the player in, keeping its facing. */
    public static final int stateIdle = 0;
    /** 2 while the camera looks ahead by the keys (updateCamera); nothing turns it on here. */
    public static int inputMode;
    /** Plays the level's special loop instead of its music (playLevelMusic). */
    public static boolean specialMode;
    /** While true updateActor leaves the player where it is; the room load clears it. */
    public static boolean frozen;
    /** The last tryMove ran into a wall. */
    public static boolean blocked;
    /** The last tryMove: 0 no direction, 1 moved, 2 blocked, 3 turned only. */
    public static int moveResult;
    /** resolveCollision nudged the dragged block past a corner (set by GameCanvas). */
    public static boolean positionAdjusted;
    /** Hits the carried unit took (damageExtraUnit). */
    public static int hitCount;
    /** Milliseconds spent dragging (updatePlayer). */
    public static long totalTime;
    /** The lane mode's penalties (scrollCamera) and its time of play (state 3). */
    public static int scrollCount, elapsedTime;
    /** Cleared by paintAll once the room's overlays are drawn. */
    public static boolean inUse;
    /** Cleared when a room is entered. */
    public static int flags;
    /** Cleared by the lane interpreter's push of the player. */
    public static int contactState;
    /** Two timers GameCanvas allocates on a room load and drops on unload. */
    public static int timerA = -1, timerB = -1;
    /** Hides the name strip of the selected character (drawSelectedName). */
    public static boolean statusHidden;
    /** When not 0, the direction script command 152 walks in; cleared when a script ends. */
    public static int scriptOverride;
    /** The sprite the drag's corner nudges move (the player's, from startDrag). */
    private static Sprite2 attached;
    /** Sub-pixel rest of the walk, in 1/1000 pixel. */
    private static int walkRest;
    /** Walking speed in pixels a second. */
    private static final int SPEED = 64;

    /** The one direction mask of keys (up, down, left, right first), or 0. */
    public static int toKeyState(int keys) {
        // With several keys held, the first in this order wins, so a diagonal moves vertically.
        return (keys & 0x404) != 0 ? 0x404 : (keys & 0x900) != 0 ? 0x900
                : (keys & 0x1010) != 0 ? 0x1010 : (keys & 0x2040) != 0 ? 0x2040 : 0;
    }

    /** Turns the player to the direction keys. */
    public static void setKeyState(int keys) {
        keyState = keys;
        pose(GameCanvas.player, activeState == 0 ? 0 : 4);
    }

    /** Sets the player's action; the player stands. */
    public static void setAction(int action, Actor a) {
        mode = action;
        setActorState(a, stateIdle);
    }

    /** Stands a still, facing keys (stateIdle: as it faces). */
    public static void setActorState(Actor a, int keys) {
        if (keys != stateIdle) {
            keyState = keys;
        }
        activeState = 0;
        pose(a, 0);
    }

    /** Shows a's animation of group group (0 standing, 4 walking) for the player's facing. */
    public static void assignSlot(int group, Actor a) {
        pose(a, group);
    }

    private static void pose(Actor a, int group) {
        if (a != null && a.sprite != null) {
            // Index 0 is up, 1 down, 2 left and 3 right, so the standing animations are 0 to 3 and
            // the walking ones 4 to 7.
            int d = keyState == 0x404 ? 0 : keyState == 0x900 ? 1 : keyState == 0x1010 ? 2 : 3;
            a.sprite.setAnimation(group + d);
        }
    }

    /** The sprite the drag's corner nudges move. */
    public static void attachSprite(Sprite2 s) {
        attached = s;
    }

    /** Drops the keys held and stands the player. */
    public static void clearInput() {
        GameCanvas.inputMask = 0;
        GameCanvas.dataPos = 0;
        setActorState(GameCanvas.player, stateIdle);
    }

    /** Drops the selected target. */
    public static void clearSelection() {
        GameCanvas.activeSprite = null;
    }

    /**
     * One frame of walking by the held keys (GameCanvas.inputMask): a new direction only turns a
     * (a drag turns only when the block fits); otherwise a walks SPEED pixels a second unless its
     * 16 pixel foot square (or, dragging, the block ahead) hits a blocked tile. a walks or stands
     * by the result. True when a direction was held.
     */
    public static boolean tryMove(Actor a) {
        blocked = false;
        positionAdjusted = false;
        int keys = toKeyState(GameCanvas.inputMask);
        moveResult = keys == 0 ? 0 : step(a, keys);
        int was = activeState;
        activeState = moveResult == 1 ? 1 : 0;
        // The pose changes only when standing and walking swap, so the walk animation does not
        // restart each frame.
        if (activeState != was) {
            pose(a, activeState == 0 ? 0 : 4);
        }
        return keys != 0;
    }

    /** tryMove's step in the direction keys; the moveResult. */
    private static int step(Actor a, int keys) {
        Sprite2 s = a.sprite;
        // A turn uses the frame and does not move. While dragging, the turn waits until the block
        // fits, and GameCanvas turns the block before the player's facing changes.
        if (keys != keyState) {
            if (GameCanvas.isDragging()) {
                if (!GameCanvas.canMove(keyState, keys)) {
                    blocked = true;
                    return 2;
                }
                GameCanvas.handleDirectionKey(keys);
            }
            setKeyState(keys);
            return 3;
        }
        // The rest carries fractions of a pixel across frames: at 64 pixels a second, a 50 ms
        // frame gives 3200, a step of 3 and 200 left over.
        walkRest += SPEED * (int) GameCanvas.frameTime;
        int step = walkRest / 1000;
        walkRest %= 1000;
        int dx = keys == 0x1010 ? -step : keys == 0x2040 ? step : 0;
        int dy = keys == 0x404 ? -step : keys == 0x900 ? step : 0;
        int x = s.getPixelX() + dx, y = s.getPixelY() + dy;
        if (GameCanvas.isDragging() ? GameCanvas.hitsWall(x, y, keys, keys, 0) : wall(x, y)) {
            if (GameCanvas.isDragging() && attached != null) {
                GameCanvas.resolveCollision(attached, keys, keys, 0);
            }
            // The position is not changed this frame. A corner nudge (positionAdjusted) still
            // counts as a move.
            blocked = !positionAdjusted;
            return blocked ? 2 : 1;
        }
        s.setPixelPosition(x, y);
        return 1;
    }

    /** Whether the foot square of a player at x, y (centre of its bottom edge) meets a blocked tile. */
    private static boolean wall(int x, int y) {
        // The four corners of a 15 by 15 square, from x - 7 to x + 7 and from y - 15 to y - 1. The
        // corners find every tile the square touches as long as tiles are no smaller than the
        // square.
        return GameCanvas.isBlocked(GameCanvas.pixelToTile(x - 7), GameCanvas.pixelToTile(y - 15))
                || GameCanvas.isBlocked(GameCanvas.pixelToTile(x + 7), GameCanvas.pixelToTile(y - 15))
                || GameCanvas.isBlocked(GameCanvas.pixelToTile(x - 7), GameCanvas.pixelToTile(y - 1))
                || GameCanvas.isBlocked(GameCanvas.pixelToTile(x + 7), GameCanvas.pixelToTile(y - 1));
    }

    /** The player's frame of play (state 7, 0): it walks by the keys, and fire on a target opens its actions. */
    public static void updateActor(Actor a) {
        if (frozen) {
            return;
        }
        tryMove(a);
        if ((GameCanvas.dataPos & 0x4020) != 0 && GameCanvas.activeSprite != null) {
            GameCanvas.openActionMenu();
        }
    }

    /** The sections a's gauge (attributes[9] of 500) adds to its own: 1 in its top third, if one is left. */
    public static int getSectionOffset(Actor a) {
        // 334 is the first gauge value in the top third of 500. The offset needs a section after
        // a's own.
        return a.attributes[9] >= 334 && GameCanvas.findSectionIndex(a) + 1 <= GameCanvas.sectionCount() ? 1 : 0;
    }

    /** Whether a's gauge (attributes[9]) is below limit. */
    public static boolean hasStatus(Actor a, int limit) {
        return a.attributes[9] < limit;
    }

    /** Whether the frame boxes of a and b meet. */
    public static boolean overlaps(Actor a, Actor b) {
        int[] r = a.sprite.getBounds();
        int x = r[0], y = r[1], w = r[2] - r[0], h = r[3] - r[1];
        r = b.sprite.getBounds();
        return GameCanvas.rectsOverlap(x, y, w, h, r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    // ------------------------------------------------------------------ switches, zones

    /**
     * The body of a type 23 switch among the room's objects (it goes at attributes[4] of roomActors):
     * a type 10 object at pixel x, y with the switch's bank (attributes[1], in the group of bank
     * 10), as many tiles as the switch's area (attributes 2 and 3, in pixels) covers, and its
     * animation set attributes[6].
     */
    public static Actor createTrigger(int x, int y, int[] attributes) {
        int[] body = new int[8];
        body[0] = 5;
        body[1] = attributes[1];
        // Pixels rounded up to 16-pixel tiles: 20 pixels make 2.
        body[2] = (attributes[2] + 15) >> 4;
        body[3] = (attributes[3] + 15) >> 4;
        body[4] = -1;
        body[5] = attributes[6];
        return new Actor(-1, 10, x, y, body);
    }

    /** Shows a type 23 switch's body in its state: animation attributes[7] while attributes[5] is set, else [6]. */
    public static void applyEntryData(int[] attributes) {
        // Animation 7 while the switch is on, 6 while it is off.
        body(attributes, GameCanvas.currentLevel).sprite.setAnimation(attributes[attributes[5] != 0 ? 7 : 6]);
    }

    private static Actor body(int[] attributes, int map) {
        return GameCanvas.roomActors[map][attributes[4]];
    }

    /** Sets a type 23 switch's value (attributes[5]); its body shows it when map is the room. */
    public static void setSwitch(int[] attributes, int value, int map) {
        attributes[5] = value;
        if (map == GameCanvas.currentLevel) {
            applyEntryData(attributes);
        }
    }

    /**
     * Plays a type 23 switch's animation attributes[slot] on its body in map, and sets its value
     * to on (or flips it, with toggle).
     */
    public static void toggleSwitch(int[] attributes, int slot, boolean toggle, boolean on, int map) {
        body(attributes, map).sprite.setAnimation(attributes[slot]);
        // The value is set whatever room map is; only the animation goes to its body.
        attributes[5] = toggle ? 1 - attributes[5] : on ? 1 : 0;
    }

    /**
     * Restarts a type 21 timed effect's timer (attributes[7], -1 while off) when it is switched
     * on (attributes[0] 1), and drops it otherwise.
     */
    public static void resetSwitch(int[] attributes) {
        // The old handle is given back first, so a restart does not keep it.
        GameCanvas.freeTimer(attributes[7]);
        attributes[7] = attributes[0] == 1 ? GameCanvas.allocTimer() : -1;
    }

    /** A running type 21 timed effect shows its seconds left (attributes[8] ms in all) at the top of the screen. */
    public static void drawAttrs(Graphics g, int[] attributes) {
        if (attributes[7] >= 0) {
            int left = attributes[8] - GameCanvas.getTimerElapsed(attributes[7]);
            GameCanvas.backgroundSprites[0].setPalette(0);
            // Rounds up to whole seconds: 1500 ms left shows 2, 1 ms shows 1, and nothing left
            // shows 0.
            GameCanvas.setCellPosition(0, left > 0 ? (left + 999) / 1000 : 0);
            GameCanvas.drawPage(g, GameCanvas.backgroundSprites, null, 0, 9, 0, 120, 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Shades an entity's area (attributes 2 and 3) at screen pixel x, y. */
    public static void drawAttrsAt(Graphics g, int[] attributes, int x, int y) {
        GameCanvas.drawTiledBuffer(g, x, y, attributes[2], attributes[3]);
    }

    /** drawAttrsAt at world pixel x, y. */
    public static void drawAttrsAlt(Graphics g, int[] attributes, int x, int y) {
        drawAttrsAt(g, attributes, x - (GameCanvas.cameraX >> 14), y - (GameCanvas.cameraY >> 14));
    }

    /** Keeps a type 20 zone's values for the room (clearLayers drops them). */
    public static void registerZone(int[] attributes) {
        layers.addElement(attributes);
    }

    // ------------------------------------------------------------------ the lane mode

    /*
     * A lane target's attributes: 0 its template, 2 its progress (100: done), 3 how well it was
     * done (0 best to 2; eraseActor counts it), 4 its time in ms (updateActiveActors), 5 the progress a
     * press (kinds 1, 3, 5) or a second of holding fire (kinds 2, 4) brings, 6 fire held this
     * frame. selectTypeN runs each frame the cursor is on a target of kind N in its column.
     */

    /** The lane's penalty count and time start over. */
    public static void resetStatics() {
        scrollCount = 0;
        elapsedTime = 0;
    }

    /** Kind 1: one press does it. */
    public static void initKindOne(Actor a) {
        a.attributes[5] = 100;
    }

    /** Kind 2: a second of fire held; letting go loses progress. */
    public static void initKindTwo(Actor a) {
        a.attributes[5] = 100;
    }

    /** Kind 3: four presses. */
    public static void initKindThree(Actor a) {
        a.attributes[5] = 25;
    }

    /** Kind 4: two seconds of fire held in one go. */
    public static void initKindFour(Actor a) {
        a.attributes[5] = 50;
    }

    /** Kind 5: two presses. */
    public static void initKindFive(Actor a) {
        a.attributes[5] = 50;
    }

    public static void selectType1(Actor a) {
        press(a);
    }

    public static void selectType2(Actor a) {
        hold(a);
    }

    public static void selectType3(Actor a) {
        press(a);
    }

    public static void selectType4(Actor a) {
        hold(a);
    }

    public static void selectType5(Actor a) {
        press(a);
    }

    private static void press(Actor a) {
        if ((GameCanvas.dataPos & 0x4020) != 0) {
            progress(a, a.attributes[5]);
        }
    }

    private static void hold(Actor a) {
        if ((GameCanvas.inputMask & 0x4020) != 0) {
            a.attributes[6] = 1;
            // The + 1 makes every held frame gain, however short: 100 a second at 50 ms adds 6.
            progress(a, a.attributes[5] * (int) GameCanvas.frameTime / 1000 + 1);
        }
    }

    /** Adds to a's progress; at 100 a's rating is the third of its time (template value 1, in seconds) it took. */
    private static void progress(Actor a, int amount) {
        int[] v = a.attributes;
        v[2] += amount;
        if (v[2] >= 100) {
            v[2] = 100;
            int life = GameCanvas.getTargetValue(a, 1) * 1000;
            // Thirds of the template's time: with 3 s, done within 999 ms rates 0, within 1999 ms
            // rates 1, and later rates 2. A time of 0 rates 0.
            v[3] = life > 0 ? v[4] * 3 / life : 0;
            if (v[3] > 2) {
                v[3] = 2;
            }
        }
    }

    /** Kind 2 loses progress at the rate holding gains it while fire is not held. */
    public static void updateType2(Actor a) {
        int[] v = a.attributes;
        if (v[6] == 0 && v[2] > 0 && v[2] < 100) {
            v[2] -= v[5] * (int) GameCanvas.frameTime / 1000 + 1;
            if (v[2] < 0) {
                v[2] = 0;
            }
        }
        // Cleared each frame, so the select call must come before this one in a frame for a hold
        // to count.
        v[6] = 0;
    }

    /** Kind 4 starts over when fire is let go before it is done. */
    public static void updateType4(Actor a) {
        int[] v = a.attributes;
        // Any frame without fire before 100 starts the progress over.
        if (v[6] == 0 && v[2] < 100) {
            v[2] = 0;
        }
        v[6] = 0;
    }

    /** Kind 1: a frame around the target. */
    public static void paintType1(Graphics g, Actor a) {
        int[] r = a.sprite.getBounds();
        int dx = GameCanvas.cameraX >> 14, dy = GameCanvas.cameraY >> 14;
        g.setColor(0xFFFFFF);
        // drawRect covers one pixel more than its width and height.
        g.drawRect(r[0] - dx - 2, r[1] - dy - 2, r[2] - r[0] + 3, r[3] - r[1] + 3);
    }

    /** Kind 2: the gauge of holding. */
    public static void paintType2(Graphics g, Actor a) {
        gauge(g, a, 0x00FF00);
    }

    /** Kind 3: the gauge of presses. */
    public static void paintType3(Graphics g, Actor a) {
        gauge(g, a, 0xFFFF00);
    }

    /** Kind 4: the gauge of holding in one go. */
    public static void paintType4(Graphics g, Actor a) {
        gauge(g, a, 0xFF8000);
    }

    /** A 30 by 4 pixel gauge of a's progress over its frame. */
    private static void gauge(Graphics g, Actor a, int rgb) {
        int[] r = a.sprite.getBounds();
        // Centred over the frame, 7 pixels above its top. The 29 pixel inside fills by progress:
        // 50 gives 14.
        int x = (r[0] + r[2] >> 1) - 15 - (GameCanvas.cameraX >> 14), y = r[1] - 7 - (GameCanvas.cameraY >> 14);
        g.setColor(0);
        g.fillRect(x, y, 31, 5);
        g.setColor(rgb);
        g.fillRect(x + 1, y + 1, 29 * a.attributes[2] / 100, 3);
    }
}
