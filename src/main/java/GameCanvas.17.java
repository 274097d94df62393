import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so there is a single game per process.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int stateArg;
    public static boolean needsRedraw;
    public static AnimationSet[] animationSets;
    public static Sprite[] sprites;
    public static short[] timers = new short[10];
    public static int loadStep;
    public static boolean loaded = false;
    public static int pendingState = -1;
    public static int frameCount;
    public static boolean musicOn = true;
    public static boolean paused = false;
    public static String statusText = null;
    public static boolean busy = false;
    public static int cursorRow;
    public static boolean autoAdvance = false;
    public static boolean canMove = false;
    public static boolean fastMode = false;
    public static byte[] tileData;
    public static short[] shortBuffer;
    public static int[] cellIds;
    public static int offsetX;
    public static int offsetY;
    public static int tickCount;
    public static byte[][] tileRows;
    public static final byte[] oneByte = new byte[1];
    public static boolean musicEnabled = true;
    public static boolean effectsEnabled = true;
    public static boolean[] unlocked;
    public static byte[] itemTypes;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"};
    public static boolean soundOn = true;
    public static byte[][] soundData = new byte[20][];
    public static byte soundVolume;
    public static int[] counters = new int[10];
    public static int mode;
    public static int[] rangeBuffer = new int[4];
    public static Actor[] actorList;
    public static int[] cellPositions;
    public static int activeCount;
    public static Actor[][] actors;
    public static Actor[][] objects;
    public static Actor player;
    public static int[][] actorInfo;
    public static int currentMap;
    public static int[][] pathTable = null;
    public static byte[] stateData;
    public static int[] scriptPositions;
    public static byte[] scriptLengths;
    public static int scriptPos;
    public static int scriptLine;
    public static int scriptLength;
    public static Actor targetActor;
    public static boolean targetLocked;
    // 0 idle, 1 steered by keys, 2 snapping to the hovered actor, 3 frozen
    public static int cursorState;
    public static int cursorAnimation;
    // packed bytes: 0 max speed, 1 acceleration, 2 deceleration, 3 snap speed
    public static int cursorSpeeds;
    public static int savedCursorSpeeds;
    public static int cursorSpeedX;
    public static int cursorSpeedY;
    // cursor position and bounds are fixed point with 14 fraction bits
    public static int cursorX;
    public static int cursorY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int cursorScroll;
    public static int[] cursorBounds = new int[4];
    public static Actor hoveredActor = null;
    public static int hoveredActorId = -1;
    public static boolean cursorLocked = false;
    public static int loopSoundA = -1;
    public static int loopSoundB = -1;
    public static int pendingSoundA = -1;
    public static int pendingSoundB = -1;
    public static int soundTimer;
    public static Actor scriptActor = null;
    public static int talkState;
    public static int talkValue;
    public static int talkDistance;
    public static int talkDistanceStart;
    public static int talkTextId;
    public static int talkSpeaker;
    public static int talkTimer;
    public static boolean talkFollowsCursor;
    public static boolean talkWaits;
    public static MIDlet midlet;
    public static Image[][] imageBanks;
    public static String[][] textTable;
    public static Thread gameThread;
    public static long frameTime;
    public static int heldKeys;
    public static int pressedKeys;

    private static void setObjectValue(int map, int index, int value) {
        // A negative map means the current map.
        if (map < 0) {
            map = currentMap;
        }
        int[] attrs;
        int slot;
        switch (objects[map][index].type) {
            case 20:
                attrs = objects[map][index].attrs;
                slot = 5;
                break;
            case 21:
                attrs = objects[map][index].attrs;
                slot = 3;
                break;
            case 22:
                attrs = objects[map][index].attrs;
                slot = 5;
                break;
            case 24:
                attrs = objects[map][index].attrs;
                slot = 1;
                break;
            default:
                return;
        }
        attrs[slot] = value;
    }

    private static void setObjectState(int map, int index, int value) {
        if (map < 0) {
            map = currentMap;
        }
        // Slot 0 is written for every type, even those with no follow-up below.
        objects[map][index].attrs[0] = value;
        switch (objects[map][index].type) {
            case 21:
                Actor.resetSwitch(objects[map][index].attrs);
                return;
            case 23:
                {
                    // Value 1 sets the other switch to 0; any other value sets it to 1.
                    int other = value == 1 ? 0 : 1;
                    Actor.setSwitch(objects[map][index].attrs, other, map);
                    break;
                }
            default:
                break;
        }
    }

    private static void setActorAttr(int map, int index, int attr, int value, int source) {
        Actor actor;
        // Source 0 addresses actors by map and index; any other source uses scriptActor and does
        // nothing when it is null.
        if (source == 0) {
            if (map < 0) {
                map = currentMap;
            }
            actor = actors[map][index];
        } else {
            actor = scriptActor;
        }
        if (actor != null) {
            actor.attrs[attr] = value;
            if ((actor.type == 1 || actor.type == 11) && attr == 8) {
                refreshActor(actor);
            }
            if (attr == 8 && actor.attrs[11] != 0) {
                if (value == 1) {
                    actor.attrs[11] = 1;
                    // Slot 17 holds a sound handle, -1 meaning none. A sound is started only when
                    // none is held and stopped only when one is.
                    if (actor.attrs[17] >= 0) {
                        return;
                    }
                    actor.attrs[17] = startSound();
                } else {
                    actor.attrs[11] = 1;
                    if (actor.attrs[17] < 0) {
                        return;
                    }
                    stopSound(actor.attrs[17]);
                    actor.attrs[17] = -1;
                }
            }
        }
    }

    private static void addActorAttr(int map, int index, int attr, int amount, int source) {
        Actor actor;
        if (source == 0) {
            if (map < 0) {
                map = currentMap;
            }
            actor = actors[map][index];
        } else {
            if (scriptActor == null) {
                return;
            }
            actor = scriptActor;
        }
        actor.attrs[attr] += amount;
    }

    /**
     * Changing slot 1 also runs updatePlayer.
     */
    private static void setPlayerAttr(int attr, int value) {
        player.attrs[attr] = value;
        if (attr == 1) {
            updatePlayer(player);
        }
    }

    private static void setFoundActorMode(int kind, int map, int index, int actorMode) {
        Actor actor;
        if ((actor = findActor(kind, map, index)) != null) {
            setActorMode(actor, actorMode);
        }
    }

    private static void moveActorTo(int kind, int map, int index, int cellX, int cellY, boolean keepGrid) {
        Actor actor;
        if ((actor = findActor(kind, map, index)) != null) {
            // movable obstacles in the current map leave the grid while they are placed
            if ((actor.type == 11 || actor.type == 10) && !keepGrid && currentMap == map) {
                removeFromGrid(actor);
            }
            // Cell to pixel centre: cell 3 gives 56.
            actor.sprite.setPosition(cellX * 16 + 8, cellY * 16 + 8);
            // Re-adding after the move keeps grid occupancy matched to the new position.
            if ((actor.type == 11 || actor.type == 10) && !keepGrid && currentMap == map) {
                addToGrid(actor, true);
            }
        }
    }

    private static void walkActorTo(int kind, int map, int index, int cellX, int cellY, int extra, boolean flag) {
        Actor actor;
        // Type 21 actors never walk. A map of -1 is resolved only after the lookup.
        if ((actor = findActor(kind, map, index)) != null && actor.type != 21) {
            if (map == -1) {
                map = currentMap;
            }
            walkActor(actor, map, cellX, cellY, flag);
        }
    }

    public static boolean testActorAttr(int kind, int map, int index, int attr, int comparison, int operand, int expected, int jumpLine) {
        boolean jumped = false;
        boolean matched = false;
        Actor actor;
        int value = (actor = findActor(kind, map, index)).attrs[attr];
        // For kind 1, attr 4 is read through getActorValue plus 1 instead of the stored slot.
        if (kind == 1 && attr == 4) {
            value = getActorValue(actor) + 1;
        }
        // An unknown comparison leaves matched false, so with expected 1 it jumps.
        switch (comparison) {
            case 0:
                matched = value == operand;
                break;
            case 1:
                matched = value != operand;
                break;
            case 2:
                matched = value < operand;
                break;
            case 3:
                matched = value > operand;
                break;
            default:
                break;
        }
        // expected 0 jumps on a match, 1 on a mismatch. A negative jumpLine never jumps. All three
        // script cursor fields move together.
        if (jumpLine >= 0 && (expected == 0 && matched || expected == 1 && !matched)) {
            scriptLine = jumpLine;
            scriptPos = scriptPositions[jumpLine];
            scriptLength = scriptLengths[jumpLine];
            jumped = true;
        }
        return jumped;
    }

    private static void setSwitchObject(int map, int index, int action, int value) {
        Actor actor = findActor(5, map, index);
        switch (action) {
            case 0:
                Actor.toggleSwitch(actor.attrs, 6, false, true, map);
                break;
            case 1:
                Actor.toggleSwitch(actor.attrs, 7, false, false, map);
                break;
            default:
                break;
        }
        actor.attrs[0] = 0;
        Actor.setSwitch(actor.attrs, value, map);
    }

    private static void setItemAttr(int map, int index, int attr, int value) {
        Actor actor;
        if ((actor = findActor(3, map, index)) != null) {
            actor.attrs[attr] = value;
            if ((actor.type == 1 || actor.type == 11) && attr == 8) {
                refreshActor(actor);
            }
            if (actor.type == 11 && attr == 8 && actor.attrs[11] != 0) {
                if (value == 1) {
                    actor.attrs[9] = 1;
                    if (actor.attrs[11] >= 0) {
                        return;
                    }
                    actor.attrs[11] = startSound();
                } else {
                    actor.attrs[9] = 1;
                    if (actor.attrs[11] < 0) {
                        return;
                    }
                    stopSound(actor.attrs[11]);
                    actor.attrs[11] = -1;
                }
            }
        }
    }

    private static void addPlayerAttr(int attr, int amount) {
        player.attrs[attr] += amount;
    }

    private static void playSoundCommand(int sound, int onOff, boolean silent) {
        if (sound >= 0) {
            if (!silent) {
                playSound(sound);
                return;
            }
        } else {
            // Any value other than 1 turns sound off, but only 0 also stops sounds already
            // playing.
            soundOn = onOff == 1;
            if (onOff == 0) {
                stopAllSounds();
            }
        }
    }

    private static boolean isActorAnimationDone(int kind, int map, int index) {
        Actor actor;
        // A missing actor counts as finished, so a wait on it proceeds.
        return (actor = findActor(kind, map, index)) == null || actor.sprite.isAnimationFinished();
    }

    /**
     * Writes the facing at offset + 6 and the target coordinate at offset + 8 in stateData.
     * Directions 1 to 4 move +X, -X, -Y and +Y; 0 reverses the current facing; others keep it.
     */
    private static void setWalkTarget(int direction, int distance, int extra, int offset) {
        int facing = Actor.facing;
        switch (direction) {
            case 0:
                // reverse the current facing
                facing = (facing & 0xd04) != 0 ? (facing ^ 0xd04) & 0xd04 : (facing ^ 0x3050) & 0x3050;
                break;
            case 1:
                facing = 8256;
                break;
            case 2:
                facing = 4112;
                break;
            case 3:
                facing = 1028;
                break;
            case 4:
                facing = 2304;
                break;
            default:
                break;
        }
        writeShort(stateData, offset + 6, (short) facing);
        int target = 0;
        // Distance is in 16 pixel cells: facing -Y from y 200 with distance 3 gives 152.
        if ((facing & 0x404) != 0) {
            target = player.sprite.getY() - distance * 16;
        } else if ((facing & 0x900) != 0) {
            target = player.sprite.getY() + distance * 16;
        } else if ((facing & 0x2040) != 0) {
            target = player.sprite.getX() + distance * 16;
        } else if ((facing & 0x1010) != 0) {
            target = player.sprite.getX() - distance * 16;
        }
        writeShort(stateData, offset + 8, (short) target);
    }

    /**
     * The target counts as reached only once strictly passed.
     */
    private static boolean walkStepDone(int direction, int target, int walkMode) {
        boolean reached = false;
        if ((direction & 0x404) != 0) {
            reached = player.sprite.getY() < target;
        } else if ((direction & 0x900) != 0) {
            reached = player.sprite.getY() > target;
        } else if ((direction & 0x2040) != 0) {
            reached = player.sprite.getX() > target;
        } else if ((direction & 0x1010) != 0) {
            reached = player.sprite.getX() < target;
        }
        // The faked keys are restored after the move so the real input of this frame is untouched.
        int savedPressed = pressedKeys;
        int savedHeld = heldKeys;
        // simulate the key input for one movement step
        if (!reached) {
            // Keys 0x4020 are used only when walkMode is 1 and the player already faces the walk
            // direction.
            heldKeys = walkMode == 1 && direction == Actor.facing ? 16416 : direction;
        } else {
            heldKeys = 0;
        }
        pressedKeys = 0;
        boolean moved = Actor.tryMove(player) && !Actor.blocked;
        heldKeys = savedHeld;
        pressedKeys = savedPressed;
        // Returns false only when the target is not yet passed and the move failed, or when
        // moveResult is 3.
        if (!reached && !moved || Actor.moveResult == 3) {
            return false;
        }
        return true;
    }

    private static void startTalk(int speaker, int distance, int textId, int follow, int wait) {
        talkTimer = 0;
        talkState = 1;
        talkSpeaker = speaker;
        // Default range is 100 pixels in 14 bit fixed point.
        talkDistance = 1638400;
        talkTextId = textId;
        talkFollowsCursor = follow == 1;
        Actor target = targetActor;
        // An explicit distance wins; otherwise the target's slot 9 is used, and with neither the
        // default stays.
        if (distance > -1) {
            talkDistance = distance << 14;
        } else if (target != null) {
            talkDistance = target.attrs[9] << 14;
        }
        // Text id -1 falls back to the target's entry in actorInfo.
        if (textId == -1 && target != null) {
            talkTextId = actorInfo[target.attrs[4]][1];
        }
        talkDistanceStart = talkDistance;
        talkWaits = wait == 1;
    }

    private static void applyTimedEffect(int map, int index, int amount, int startSeconds, int endSeconds) {
        Actor object = null;
        int effect = 0;
        if (index < objects[map].length && objects[map][index].type == 21) {
            object = objects[map][index];
        }
        if (object != null) {
            int start = startSeconds * 1000;
            int end = endSeconds * 1000;
            int timerSlot = object.attrs[7];
            int elapsed = object.attrs[8] - timeOffset(timerSlot);
            if (timerSlot >= 0) {
                // scale the effect linearly between start and end
                if (elapsed >= end) {
                    effect = amount;
                } else if (elapsed > start) {
                    // Amount 100, start 2 s, end 6 s and elapsed 4000 ms give 50. Up to start
                    // nothing is added.
                    effect = (elapsed - start) * amount / (end - start);
                }
            }
        }
        if (effect > 0) {
            addPoints(effect, 0);
        }
    }

    /**
     * Sound state cycles 1 idle, 2 pending, 3 playing. 2 becomes 3 only while gameState is 7 and
     * stateArg is 0. 3 returns to 1 after the duration slot's seconds of play.
     */
    public static void updateActorSound(int type, int[] attrs) {
        if (attrs[8] == 1) {
            int stateSlot;
            int durationSlot;
            int soundSlot;
            if (type == 1) {
                stateSlot = 11;
                durationSlot = 12;
                soundSlot = 17;
            } else {
                if (type != 11) {
                    return;
                }
                stateSlot = 9;
                durationSlot = 10;
                soundSlot = 11;
            }
            if (attrs[stateSlot] == 3) {
                if (!hasSoundPlayedFor(attrs[soundSlot], attrs[durationSlot] * 1000)) {
                    return;
                }
                attrs[stateSlot] = 1;
                stopSound(attrs[soundSlot]);
                attrs[soundSlot] = -1;
                // Only special items of type 1 get slot 18 set when playback ends.
                if (type != 1 || !isSpecialItem(attrs[6])) {
                    return;
                }
                attrs[18] = 32;
            } else {
                if (attrs[stateSlot] != 2 || gameState != 7 || stateArg != 0) {
                    return;
                }
                attrs[stateSlot] = 3;
                if (attrs[soundSlot] >= 0) {
                    resumeSound(attrs[soundSlot]);
                    return;
                }
                attrs[soundSlot] = startSound();
            }
        }
    }

    /**
     * Only idle actors become pending; other states are left alone.
     */
    private static void markActorSoundPending(Actor actor) {
        if (actor != null) {
            int stateSlot;
            if (actor.type == 1) {
                stateSlot = 11;
            } else {
                if (actor.type != 11) {
                    return;
                }
                stateSlot = 9;
            }
            if (actor.attrs[stateSlot] == 1) {
                actor.attrs[stateSlot] = 2;
                if (actor.type == 1 && isSpecialItem(actor.attrs[6])) {
                    actor.attrs[18] = -1;
                }
            }
        }
    }

    /**
     * Interaction is blocked only while a locked target is playing, that is in sound state 3.
     */
    private static boolean canInteract() {
        if (targetActor != null && targetLocked && (targetActor.type == 1 && targetActor.attrs[11] == 3 || targetActor.type == 11 && targetActor.attrs[9] == 3)) {
            return false;
        }
        return true;
    }

    private static void setCursorLock(int[] rect) {
        boolean locked;
        if (rect != null) {
            // Speeds are saved only on the first lock, so a repeated lock cannot overwrite the
            // originals with the locked values.
            if (!cursorLocked) {
                savedCursorSpeeds = cursorSpeeds;
            }
            cursorSpeeds = setByte(cursorSpeeds, rect[3], 1);
            cursorSpeeds = setByte(cursorSpeeds, rect[4], 2);
            cursorSpeeds = setByte(cursorSpeeds, rect[2], 0);
            // Snap speed 0 makes approach return 0, so a locked cursor does not snap.
            cursorSpeeds = setByte(cursorSpeeds, 0, 3);
            locked = true;
        } else {
            if (cursorLocked) {
                cursorSpeeds = savedCursorSpeeds;
            }
            locked = false;
        }
        cursorLocked = locked;
    }

    private static void setupCursor(int left, int top, int right, int bottom, int acceleration, int deceleration, int maxSpeed, int snapSpeed, int animation) {
        cursorBounds[0] = left << 14;
        cursorBounds[1] = top << 14;
        cursorBounds[2] = right << 14;
        cursorBounds[3] = bottom << 14;
        // Starts the cursor at the centre of the bounds; left 0 and right 240 give x = 120 << 14.
        cursorX = cursorBounds[0] + (cursorBounds[2] - cursorBounds[0] >> 1);
        cursorY = cursorBounds[1] + (cursorBounds[3] - cursorBounds[1] >> 1);
        cursorSpeeds = setByte(cursorSpeeds, acceleration, 1);
        cursorSpeeds = setByte(cursorSpeeds, deceleration, 2);
        cursorSpeeds = setByte(cursorSpeeds, maxSpeed, 0);
        cursorSpeeds = setByte(cursorSpeeds, snapSpeed, 3);
        cursorAnimation = animation;
    }

    private static int expandDirections(int keys) {
        int directions;
        // Bits 0x1 and 0x20 and everything from 0x4000 up are dropped. The keys 0x80, 0x200, 0x2
        // and 0x8 each add the two axis masks of a diagonal; 0x80 adds 0x1010 | 0x900.
        if (((directions = keys & 0x3fde) & 0x80) != 0) {
            directions |= 0x1910;
        }
        if ((directions & 0x200) != 0) {
            directions |= 0x2940;
        }
        if ((directions & 2) != 0) {
            directions |= 0x1414;
        }
        if ((directions & 8) != 0) {
            directions |= 0x2444;
        }
        return directions;
    }

    private static int[] getCursorRect() {
        int frame = getFrame(sprites[14], 1 + cursorAnimation);
        // Frame bounds are shifted by the cursor's whole pixel position.
        int[] rect = getFrameRect(animationSets[19], frame);
        rect[0] += cursorX >> 14;
        rect[2] += cursorX >> 14;
        rect[1] += cursorY >> 14;
        rect[3] += cursorY >> 14;
        return rect;
    }

    /**
     * Rect is left, top, right, bottom. With centered, the actor position is taken as the box
     * centre.
     */
    private static boolean actorInRect(Actor actor, int[] rect, int width, int height, boolean centered) {
        if (actor != null) {
            int x = actor.sprite.getX();
            int y = actor.sprite.getY();
            if (centered) {
                x -= width >> 1;
                y -= height >> 1;
            }
            return rectsOverlap(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1], x, y, width, height);
        }
        return false;
    }

    private static void updateHoveredActor(Actor[] list, int count) {
        int[] rect = getCursorRect();
        Actor previous = hoveredActor;
        hoveredActor = null;
        // Walking down from the last entry lets each later match overwrite, so the lowest
        // overlapping index wins.
        for (int i = count - 1; i >= 0; i--) {
            if (list[i] != null) {
                int type = resolveActor(list[i]).type;
                // Property 35 gives a square hit box centred on the actor.
                int size = getActorProperty(list[i], 35);
                if (type != 0 && actorInRect(list[i], rect, size, size, true)) {
                    hoveredActor = list[i];
                }
            }
        }
        // talkValue is taken only on the frame hovering starts.
        if (previous == null && hoveredActor != null && talkFollowsCursor) {
            talkValue = getActorProperty(hoveredActor, 34);
        }
        // Sound 23 plays once per actor the cursor settles on. hoveredActorId blocks repeats until
        // it is reset below.
        if (previous == hoveredActor && hoveredActor != null && isCursorOnHovered() && hoveredActorId != hoveredActor.id) {
            hoveredActorId = hoveredActor.id;
            playSound(23);
            return;
        }
        if (hoveredActor == null || !isCursorOnHovered()) {
            hoveredActorId = -1;
        }
    }

    private static boolean isCursorOnHovered() {
        // While locked, any hovered actor counts as under the cursor, whatever the positions.
        if (hoveredActor != null && (hoveredActor.sprite.getX() == cursorX >> 14 && hoveredActor.sprite.getY() == cursorY >> 14 || cursorLocked)) {
            return true;
        }
        return false;
    }

    private static int decelerate(int speed) {
        int deceleration = getByte(cursorSpeeds, 2);
        // Moves speed toward zero and stops at zero, never across it. 5 with deceleration 3 gives
        // 2, then 0.
        if (speed > 0 ? (speed -= deceleration) < 0 : speed < 0 && (speed += deceleration) > 0) {
            speed = 0;
        }
        return speed;
    }

    private static int accelerate(int speed, int directions, int positiveMask, int negativeMask) {
        int acceleration = getByte(cursorSpeeds, 1);
        int maxSpeed = getByte(cursorSpeeds, 0);
        int next;
        // When both opposite masks are held, the positive one wins.
        if ((directions & (positiveMask | negativeMask)) != 0) {
            if ((directions & positiveMask) != 0) {
                if ((next = speed + acceleration) <= maxSpeed) {
                    return next;
                }
                return maxSpeed;
            }
            if ((next = speed - acceleration) >= -maxSpeed) {
                return next;
            }
            return -maxSpeed;
        }
        return decelerate(speed);
    }

    /**
     * Returns a per-frame step, not a position, and clips it to land exactly on target. From 100
     * to 103 with snap speed 5 it gives 3.
     */
    private static int approach(int current, int target) {
        int step = getByte(cursorSpeeds, 3);
        if (current > target) {
            step = -step;
            if (current + step >= target) {
                return step;
            }
            return target - current;
        } else if (current < target) {
            if (current + step <= target) {
                return step;
            }
            return target - current;
        }
        return 0;
    }

    private static void updateCursorAnimation(int base, int variant) {
        int animation;
        if (base >= 0) {
            // base 2 with variant 1 gives animation 17.
            animation = 10 + base + variant * 5;
        } else if (cursorLocked) {
            animation = 0;
        } else {
            animation = 1 + variant;
        }
        // Set only on change, so the running animation is not restarted every frame.
        if (animation != sprites[14].animation) {
            sprites[14].setAnimation(animation);
        }
    }

    public static void freezeCursor() {
        cursorState = 3;
    }

    public static void unfreezeCursor() {
        // Only a frozen cursor is reset, so steering or snapping is not interrupted.
        if (isCursorFrozen()) {
            cursorState = 0;
        }
    }

    private static boolean isCursorFrozen() {
        if (cursorState == 3) {
            return true;
        }
        return false;
    }

    private static void updateCursor() {
        int directions = expandDirections(heldKeys);
        // States follow the cursorState field: idle decelerates, steering accelerates, snapping
        // approaches the hovered actor, and frozen skips moving.
        switch (cursorState) {
            case 0:
                if (directions != 0) {
                    cursorState = 1;
                    break;
                }
                cursorSpeedX = decelerate(cursorSpeedX);
                cursorSpeedY = decelerate(cursorSpeedY);
                if (hoveredActor != null) {
                    cursorState = 2;
                }
                break;
            case 1:
                if (directions != 0) {
                    cursorSpeedX = accelerate(cursorSpeedX, directions, 8256, 4112);
                    cursorSpeedY = accelerate(cursorSpeedY, directions, 2304, 1028);
                    break;
                }
                cursorState = 0;
                break;
            case 2:
                if (directions != 0) {
                    cursorState = 1;
                    break;
                }
                // Actors resolving to type 5 are not snapped to; the cursor returns to idle.
                if (hoveredActor != null && resolveActor(hoveredActor).type != 5) {
                    cursorSpeedX = approach(cursorX >> 14, hoveredActor.sprite.getX());
                    cursorSpeedY = approach(cursorY >> 14, hoveredActor.sprite.getY());
                    break;
                }
                cursorState = 0;
                break;
            default:
                break;
        }
        if (cursorState != 3) {
            moveCursor();
        }
    }

    private static void moveCursor() {
        // frameTime must be positive or this divides by zero. Above 1000 the rate becomes 0 and
        // the cursor stops moving.
        int framesPerSecond = 1000 / (int) frameTime;
        // With frameTime 50 and speed 10 this adds (10 * 20 << 14) / 1000 * 50 = 163800, just
        // under 10 pixels (163840), because the division truncates first. So speed is roughly
        // pixels per frame.
        cursorX += (cursorSpeedX * framesPerSecond << 14) / 1000 * (int) frameTime;
        if (cursorX >= cursorBounds[2]) {
            cursorX = cursorBounds[2];
        }
        if (cursorX < cursorBounds[0]) {
            cursorX = cursorBounds[0];
        }
        // While scrolled, vertical speed moves the view rather than the cursor, until the scroll
        // clamps back to 0.
        if (cursorScroll > 0) {
            cursorScroll += (cursorSpeedY * framesPerSecond << 14) / 1000 * (int) frameTime;
            if (cursorScroll < 0) {
                cursorScroll = 0;
            } else if (cursorScroll >= 5079040 - cursorBounds[3]) {
                cursorScroll = 5079040 - cursorBounds[3];
            }
        } else {
            cursorY += (cursorSpeedY * framesPerSecond << 14) / 1000 * (int) frameTime;
        }
        // pushing past the bottom edge scrolls the view instead
        if (cursorY >= cursorBounds[3]) {
            cursorScroll += cursorY - cursorBounds[3];
            cursorY = cursorBounds[3];
        }
        if (cursorY < cursorBounds[1]) {
            cursorY = cursorBounds[1];
        }
    }

    private static void paintCursor(Graphics graphics) {
        sprites[14].setPosition(cursorX + cursorOffsetX >> 14, cursorY + cursorOffsetY + cursorScroll >> 14);
        if (hoveredActor != null || !isHidden(hoveredActor)) {
            sprites[14].paint(graphics);
        }
    }

    private static void stopLoopSounds() {
        stopSound(loopSoundA);
        loopSoundA = -1;
        stopSound(loopSoundB);
        loopSoundB = -1;
    }
}
