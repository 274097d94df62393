import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    public static Animation[] animations;
    public static short[] shortTable = new short[10];
    public static int mainState;
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static int frameCounter;
    public static boolean vibrationEnabled = true;
    public static String messageText = null;
    public static int[] settings = {524288, 2, 512, 128, 512};
    public static int loadDelay = 200;
    public static byte[] resourceData;
    public static int progress;
    public static short[] textOffsets;
    public static int[] intTable;
    public static byte[] textData;
    public static int[] values;
    public static int tick;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static byte[][] resourceBlocks;
    public static boolean dataLoaded = false;
    public static boolean[] eventFlags;
    public static Player[] players;
    public static byte[] saveData;
    public static byte languageIndex;
    public static byte[] eventBuffer = new byte[100];
    public static byte[] inputBuffer = new byte[10];
    public static int[] timerStarts = new int[10];
    public static int loadStep;
    public static int modeState;
    public static int resumeState;
    public static int cameraX;
    public static int cameraY;
    public static int dialogState = 0;
    public static int textBank;
    public static int textId;
    public static Sprite[] dialogFonts = null;
    public static int fontIndex;
    public static Sprite dialogTextSprite = null;
    public static int textPage;
    public static boolean textComplete = false;
    public static Sprite portraitSprite = null;
    public static int portraitCharacter;
    public static int portraitFrame;
    public static int nameTextOffset;
    public static int dialogFlags;
    public static Actor speaker = null;
    public static int dialogTimer = -1;
    public static boolean scrollingText = false;
    public static int scrollSpeed = 2;
    public static boolean showNextArrow = false;
    public static boolean restartText = false;
    public static int arrowTicks;
    public static int choiceOffset;
    public static int boxHeight;
    public static int choiceState;
    public static int popupHeight;
    public static int popupMaxHeight;
    public static int gaugeValue;
    public static int menuMode;
    public static int menuCursor;
    public static int menuOptionCount;
    public static int gaugeSpeed;
    public static int gaugeTarget;
    public static int overlayCount;
    public static boolean gaugeAnimating = false;
    public static int lastSelection = -1;
    public static int pendingEvent = -1;
    public static Actor[][] actorGrid;
    public static Actor hero;
    public static int[][] characterInfo;
    public static byte[] actionData;
    public static byte[] eventData;
    public static Actor activeActor;
    public static boolean autoBattle;
    public static int autoTarget;
    public static int autoThreshold;
    public static int actionPage;
    public static int actionIndex;
    public static int actionTarget = -1;
    public static short[] actionIds;
    public static Image[] images;
    public static long frameTime;
    public static int keysPressed;

    private static boolean updateTalk() {
        boolean finished = false;
        updateSpeakerMarker();
        updateOverlay();
        switch (dialogState) {
            case 0:
                if ((dialogFlags & 0x10) != 0) {
                    if (timerElapsed(dialogTimer, 300)) {
                        stopTimer(dialogTimer);
                        dialogTimer = -1;
                        dialogState = 1;
                    }
                    break;
                }
                dialogState = 1;
                break;
            case 1:
                // The first confirm press only shows the arrow and restarts the timer. A later
                // press turns the page only after the arrow has been updated at least five times,
                // so a single press cannot skip a page.
                if ((keysPressed & 0x4020) != 0) {
                    if (!showNextArrow) {
                        showNextArrow = true;
                        startTimer(dialogTimer);
                    } else if (arrowTicks >= 5) {
                        arrowTicks = 0;
                        if (!textComplete) {
                            textPage++;
                            showNextArrow = false;
                        } else {
                            dialogState = 2;
                            textPage = 0;
                            showNextArrow = false;
                            // drawTalk consumes this flag as mode bit 1 and clears it, so the text
                            // restarts only once.
                            restartText = true;
                        }
                    }
                }
                if (showNextArrow) {
                    animations[1].update();
                    arrowTicks++;
                }
                break;
            case 2:
                finished = true;
                speaker = null;
                break;
            default:
                break;
        }
        if (finished) {
            // A finished talk always switches to state 27 with menu mode 0 and locks input for one
            // step.
            changeState(27);
            menuMode = 0;
            lockInput(1);
        }
        return finished;
    }

    private static void updateSpeakerMarker() {
        if (speaker != null) {
            int markerAnimation = 7;
            // Actors of kind 1 or 3 with stats[14] equal to 1 use marker animation 12. The same
            // test in drawSpeakerMarker shifts that marker for mirrored frames.
            if ((speaker.kind == 1 || speaker.kind == 3) && speaker.stats[14] == 1) {
                markerAnimation = 12;
            }
            // When the marker changes animation it returns without updating, so the new animation
            // is shown from its first frame.
            if (animations[24].currentAnimation != markerAnimation) {
                animations[24].setAnimation(markerAnimation);
                return;
            }
            animations[24].update();
        }
    }

    private static void drawSpeakerMarker(Graphics graphics) {
        // The marker is hidden while any overlay is open.
        if (speaker != null && overlayCount <= 0) {
            animations[24].x = speaker.animation.x - cameraX;
            animations[24].y = speaker.animation.y - cameraY + 0;
            if ((speaker.kind == 1 || speaker.kind == 3) && speaker.stats[14] == 1) {
                Sprite sprite = speaker.animation.sprite;
                int frame = sprite.animStart[speaker.animation.currentAnimation] + speaker.animation.currentFrame;
                byte flags = sprite.frameFlags[frame];
                int[] bounds = getFrameBounds(sprite, sprite.frameIndex[frame]);
                // mirrored frame: shift the marker by the frame width
                if ((flags & 1) != 0) {
                    // The minus binds before the shift, so this adds the frame width in 14-bit
                    // fixed point, e.g. a frame 20 wide moves the marker by 20 << 14 = 327680.
                    animations[24].x += bounds[2] - bounds[0] << 14;
                }
            }
            animations[24].draw(graphics);
        }
    }

    private static void drawTalk(Graphics graphics) {
        // Layout example: with boxHeight 40 and bottomHeight 10 the box is 52 tall at y 258, the
        // text starts at 264 and the title strip at 238.
        int bottomHeight = 1 + abs(getFrameOffsetY(sprites[4], 2, 0));
        int boxTotalHeight = boxHeight + 12;
        int boxY = 320 - boxTotalHeight - bottomHeight;
        int textY = boxY + 6;
        int titleY = boxY - 20;
        int shakeX = 0;
        int shakeY = 0;
        switch (dialogState) {
            case 0:
                if ((dialogFlags & 0x10) != 0 && dialogTimer != -1) {
                    // nextRandom() % 2 is -1, 0 or 1, so each shake offset stays within -1..1
                    // pixels.
                    shakeX = -1 + (nextRandom() % 2 + 1);
                    shakeY = -1 + (nextRandom() % 2 + 1);
                }
                break;
            default:
                break;
        }
        graphics.setColor(0);
        graphics.fillRect(0 + shakeX, boxY + shakeY, 240, boxTotalHeight);
        graphics.setColor(11731131);
        graphics.fillRect(0 + shakeX, titleY + shakeY, 240, 20);
        graphics.setColor(0);
        // The bottom bar is drawn without the shake offset so it stays still while the box shakes.
        graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        drawDialogBackground(graphics);
        int arrowWidth = 0;
        int arrowHeight = 0;
        if (portraitSprite != null) {
            int portraitBase = characterInfo[portraitCharacter][0];
            portraitSprite.drawFrame(graphics, portraitBase + portraitFrame, 0 + shakeX, boxY + shakeY, 0);
            int nameBank = 7;
            int nameId = 16;
            if (nameTextOffset != -1) {
                nameId = characterInfo[portraitCharacter][1] + nameTextOffset;
            }
            // In the choice states the title strip shows the question text rather than the speaker
            // name.
            if (dialogState >= 3) {
                nameBank = textBank;
                nameId = textId;
            }
            dialogFonts[fontIndex].setPalette(0);
            int portraitWidth = 0;
            if (portraitSprite.getModuleCount(portraitBase) > 0) {
                int[] bounds = getFrameBounds(portraitSprite, portraitBase);
                portraitWidth = bounds[2] - bounds[0];
            }
            dialogFonts[1].setPalette(0);
            setTextMode(4);
            drawText(graphics, dialogFonts, dialogTextSprite, nameBank, nameId, 1, 6 + portraitWidth + shakeX, titleY + shakeY, 234, 20, 0, 4);
            setTextMode(0);
            int[] arrowBounds = animations[1].getBounds();
            arrowWidth = arrowBounds[2] - arrowBounds[0];
        }
        dialogFonts[fontIndex].lineSpacing = 4;
        if (dialogState == 1) {
            // Bit 2 of the mode is set while the arrow is shown and bit 1 asks for a restart. In
            // the result, bit 1 means the text is complete and bit 2 means the arrow should show.
            int mode = 12;
            if (showNextArrow) {
                mode = 14;
            }
            if (restartText) {
                mode |= 1;
                restartText = false;
            }
            int result = scrollingText
                    ? drawTextAnimated(graphics, dialogFonts, dialogTextSprite, textBank, textId, fontIndex, 6, textY, 228 - arrowWidth, boxHeight, textPage, 4, scrollSpeed, mode)
                    : 2 | (drawText(graphics, dialogFonts, dialogTextSprite, textBank, textId, fontIndex, 6, textY, 228 - arrowWidth, boxHeight, textPage, 4) ? 1 : 0);
            textComplete = (result & 1) != 0;
            showNextArrow = (result & 2) != 0;
            if (showNextArrow) {
                animations[1].draw(graphics);
                return;
            }
        } else if (dialogState >= 3) {
            layoutChoices();
            int[] cursorBounds = animations[5].getBounds();
            int cursorWidth = cursorBounds[2] - cursorBounds[0];
            // The options are indented by two cursor widths and lose that much text width,
            // matching the sizes openChoice used for boxHeight.
            int choiceX = 6 + (cursorWidth << 1);
            short firstText = readShort(eventData, choiceOffset + 6);
            short secondText = readShort(eventData, choiceOffset + 8);
            int firstHeight = getPageHeight(dialogFonts, dialogTextSprite, textBank, firstText, fontIndex, 228 - (cursorWidth << 1), 320, 0);
            int secondHeight = getPageHeight(dialogFonts, dialogTextSprite, textBank, secondText, fontIndex, 228 - (cursorWidth << 1), 320, 0);
            int spacing = dialogFonts[fontIndex].lineSpacing << 1;
            int blink = getPacked(choiceState, 3);
            int selected = getPacked(choiceState, 0);
            int marginLeft = 0;
            int marginTop = 0;
            int selectedY = textY - 2;
            int marginRight = 0;
            int marginBottom = 0;
            int otherY = selectedY;
            animations[5].setX(choiceX - 2);
            int selectedWidth;
            int selectedHeight;
            int otherWidth;
            int otherHeight;
            Animation cursor;
            int cursorY;
            int cursorHeight;
            if (selected == 0) {
                selectedWidth = 4 + getPageWidth(dialogFonts, dialogTextSprite, textBank, firstText, fontIndex, 228 - (cursorWidth << 1), 320, 0);
                selectedHeight = 4 + firstHeight;
                otherY += firstHeight + spacing;
                otherWidth = 4 + getPageWidth(dialogFonts, dialogTextSprite, textBank, secondText, fontIndex, 228 - (cursorWidth << 1), 320, 0);
                otherHeight = 4 + secondHeight;
                cursor = animations[5];
                cursorY = textY;
                cursorHeight = firstHeight;
            } else {
                otherWidth = 4 + getPageWidth(dialogFonts, dialogTextSprite, textBank, firstText, fontIndex, 228 - (cursorWidth << 1), 320, 0);
                otherHeight = 4 + firstHeight;
                selectedY += firstHeight + spacing;
                selectedWidth = 4 + getPageWidth(dialogFonts, dialogTextSprite, textBank, secondText, fontIndex, 228 - (cursorWidth << 1), 320, 0);
                selectedHeight = 4 + secondHeight;
                cursor = animations[5];
                cursorY = textY + firstHeight + spacing;
                cursorHeight = secondHeight;
            }
            cursor.setY(cursorY + (cursorHeight >> 1));
            // From state 6 the selected option gets a solid highlight; in state 7 it is drawn only
            // while the blink phase is 1, which makes it flash.
            if (dialogState >= 6 && (dialogState != 7 || blink == 1)) {
                graphics.setColor(1179903);
                graphics.fillRect(choiceX - 2, selectedY, selectedWidth, selectedHeight);
            }
            if (dialogState >= 4) {
                drawText(graphics, dialogFonts, dialogTextSprite, textBank, firstText, fontIndex, choiceX, textY, 228 - (cursorWidth << 1), firstHeight, 0, 4);
            }
            if (dialogState >= 5) {
                drawText(graphics, dialogFonts, dialogTextSprite, textBank, secondText, fontIndex, choiceX, textY + firstHeight + spacing, 228 - (cursorWidth << 1), secondHeight, 0, 4);
            }
            // While the options are revealed (states 4 and 5) the selected slot is dimmed. The
            // other slot stays dimmed from state 5 on, so after the reveal only the unselected
            // option looks dark.
            if (dialogState >= 4 && dialogState <= 5) {
                setFillColor(1711276032);
                fillTranslucent(graphics, choiceX - 2, selectedY, selectedWidth, selectedHeight);
                // The fill color is set back afterwards because later translucent fills expect the
                // default.
                setFillColor(-872415232);
            }
            if (dialogState >= 5) {
                setFillColor(1711276032);
                fillTranslucent(graphics, choiceX - 2, otherY, otherWidth, otherHeight);
                setFillColor(-872415232);
            }
            if (dialogState >= 6) {
                animations[5].draw(graphics);
            }
            Actor actor = getCutsceneActor(0);
            actor.draw(graphics);
        }
    }

    private static void openChoice(Sprite[] fontSet, int font, int bank, int text, Sprite textSprite, Sprite portrait,
            int character, int frame, int nameOffset, int dataOffset) {
        dialogFonts = fontSet;
        fontIndex = font;
        textBank = bank;
        textId = text;
        dialogTextSprite = textSprite;
        portraitSprite = portrait;
        portraitCharacter = character;
        portraitFrame = frame;
        nameTextOffset = nameOffset;
        choiceOffset = dataOffset;
        choiceState = 0;
        dialogState = 3;
        animations[1].setAnimation(2);
        animations[1].setPosition(240, 320);
        animations[5].setAnimation(21);
        int[] cursorBounds = animations[5].getBounds();
        int cursorWidth = cursorBounds[2] - cursorBounds[0];
        short firstText = readShort(eventData, choiceOffset + 6);
        short secondText = readShort(eventData, choiceOffset + 8);
        // The box must hold both options plus two line spacings; drawTalk repeats these
        // measurements to lay them out.
        boxHeight = getPageHeight(fontSet, textSprite, bank, firstText, font, 228 - (cursorWidth << 1), 320, 0);
        boxHeight += getPageHeight(fontSet, textSprite, bank, secondText, font, 228 - (cursorWidth << 1), 320, 0);
        boxHeight += fontSet[font].lineSpacing << 1;
        int portraitBase = characterInfo[portraitCharacter][0];
        int bottomHeight = 1 + abs(getFrameOffsetY(sprites[4], 2, 0));
        int boxY = 320 - (boxHeight + 12) - bottomHeight;
        int[] portraitBounds = getFrameBounds(portraitSprite, portraitBase + portraitFrame);
        // The cutscene actor is placed just right of the portrait with its top one portrait height
        // above the box, then tweened in. updateChoice waits for that tween before showing any
        // option.
        int actorX = 0 + (portraitBounds[2] - portraitBounds[0]);
        int actorY = boxY - (portraitBounds[3] - portraitBounds[1]);
        resetCutsceneActor(0);
        Actor actor = getCutsceneActor(0);
        Actor.place(actor, actorX, actorY, 18, 0);
        Actor.startTween(actor, 0, 600, 700, 650, 100);
        // The word at offset 22 of the choice record selects whether sound 5 plays on opening. The
        // words at offsets 6 and 8 hold the two option texts.
        if (readShort(eventData, choiceOffset + 22) == 1) {
            playSound(5);
        }
    }

    // choiceState slots: 0 = selected answer, 1 = blink timer, 2 = step timer, 3 = blink phase
    private static boolean updateChoice() {
        boolean finished = false;
        updateSpeakerMarker();
        switch (dialogState) {
            case 3:
                {
                    Actor actor = getCutsceneActor(0);
                    if (actor.isTweenDone()) {
                        dialogState = 4;
                        // The packed step timer paces the reveal: 500 for the first option, 500
                        // for the second, then input is accepted.
                        choiceState = setPacked(choiceState, newTimer(), 2);
                    }
                    break;
                }
            case 4:
                {
                    int timer = getPacked(choiceState, 2);
                    if (timerElapsed(timer, 500)) {
                        dialogState = 5;
                        startTimer(timer);
                    }
                    break;
                }
            case 5:
                {
                    int timer = getPacked(choiceState, 2);
                    if (timerElapsed(timer, 500)) {
                        dialogState = 6;
                        stopTimer(timer);
                    }
                    break;
                }
            case 6:
                {
                    // The toggle keys are checked before the confirm keys. With only two options,
                    // either toggle key flips the selection between 0 and 1.
                    if ((keysPressed & 0x900) == 0 && (keysPressed & 0x404) == 0) {
                        if ((keysPressed & 0x4020) != 0) {
                            choiceState = setPacked(choiceState, newTimer(), 1);
                            choiceState = setPacked(choiceState, newTimer(), 2);
                            dialogState = 7;
                        }
                        break;
                    }
                    int selected = getPacked(choiceState, 0);
                    choiceState = setPacked(choiceState, selected == 0 ? 1 : 0, 0);
                    break;
                }
            case 7:
                {
                    int blinkTimer = getPacked(choiceState, 1);
                    int stepTimer = getPacked(choiceState, 2);
                    // After confirmation the choice blinks until the step timer reaches 1000. Then
                    // both timers are stopped so their slots can be reused, and the game returns
                    // to state 0.
                    if (timerElapsed(stepTimer, 1000)) {
                        speaker = null;
                        finished = true;
                        stopTimer(blinkTimer);
                        stopTimer(stepTimer);
                        changeState(0);
                        break;
                    }
                    if (timerElapsed(blinkTimer, 50)) {
                        int blink = getPacked(choiceState, 3);
                        choiceState = setPacked(choiceState, blink == 0 ? 1 : 0, 3);
                    }
                    break;
                }
            default:
                break;
        }
        // The cursor animates in every state, including before it is drawn from state 6.
        animations[5].update();
        return finished;
    }

    private static void openPopup(int font, int bank, int text, boolean scrolling, boolean centered) {
        int marginX = 0;
        int marginY = 0;
        byte[] module = sprites[8].getModule(0, 0);
        // The width byte is masked so that widths above 127 are not read as negative.
        int popupWidth = module[2] & 0xff;
        int[] topBounds = getFrameBounds(sprites[8], 0);
        int topHeight = topBounds[3] - topBounds[1];
        int[] bottomBounds = getFrameBounds(sprites[8], 1);
        int maxHeight = 160 - (topHeight + (bottomBounds[3] - bottomBounds[1]));
        int pageCount = getPageCount(fonts, sprites[3], bank, text, font, popupWidth - 20, maxHeight);
        popupMaxHeight = 0;
        for (int page = 0; page < pageCount; page++) {
            int pageHeight;
            // popupMaxHeight stores a page height plus 20 of padding, and it is capped at 160
            // below.
            if ((pageHeight = getPageHeight(fonts, sprites[3], bank, text, font, popupWidth - 20, maxHeight, page)) > popupMaxHeight) {
                popupMaxHeight = pageHeight + 20;
            }
        }
        popupHeight = -20;
        if (popupMaxHeight > 160) {
            popupMaxHeight = 160;
        }
        textBank = bank;
        textId = text;
        fontIndex = font;
        textPage = 0;
        textComplete = false;
        popupHeight -= scrollSpeed;
        scrollingText = scrolling;
        scrollSpeed = 2;
        showNextArrow = false;
        // A centered popup skips the grow phase and opens at full height in state 1.
        if (centered) {
            dialogState = 1;
            popupHeight = popupMaxHeight;
        } else {
            dialogState = 0;
        }
        // dialogFlags bits: 2 for animated text, 4 for a centered popup that closes without
        // shrinking, and 8 to restart the text animation on the next draw.
        dialogFlags = 0;
        if (scrolling) {
            dialogFlags |= 2;
            dialogFlags |= 8;
        } else {
            showNextArrow = true;
        }
        if (centered) {
            dialogFlags |= 4;
        }
        animations[1].setAnimation(2);
    }

    private static boolean updatePopup() {
        boolean finished = false;
        switch (dialogState) {
            case 0:
                // The panel grows by 20 per frameDelta and is clamped to its full height when it
                // arrives.
                popupHeight += 20 * Animation.frameDelta;
                if (popupHeight >= popupMaxHeight) {
                    popupHeight = popupMaxHeight;
                    dialogState = 1;
                }
                break;
            case 1:
                animations[1].update();
                if ((keysPressed & 0x4020) != 0) {
                    if (textComplete) {
                        // A press finishes the popup only when the text is complete and, for
                        // animated text, the arrow is already shown. A centered popup ends at once
                        // and locks input, while others go on to shrink in state 2.
                        if ((dialogFlags & 2) == 0 || showNextArrow) {
                            if ((dialogFlags & 4) != 0) {
                                finished = true;
                                lockInput(1);
                            } else {
                                dialogState = 2;
                            }
                        }
                    } else {
                        textPage++;
                        // Turning the page sets bit 8 so the next draw starts the new page's
                        // animation from the beginning.
                        dialogFlags |= 8;
                    }
                    if ((dialogFlags & 2) != 0) {
                        showNextArrow = true;
                    }
                }
                break;
            case 2:
                popupHeight -= 20 * Animation.frameDelta;
                if (popupHeight <= 0) {
                    popupHeight = 0;
                    finished = true;
                }
                break;
            default:
                break;
        }
        return finished;
    }

    private static void drawPopup(Graphics graphics) {
        int marginX = 0;
        // The shift binds after the minus, so a centered popup sits at (320 - popupHeight) / 2,
        // e.g. 110 for a height of 100. Otherwise its bottom edge is at 198 while overlays are
        // shown and at 256 when they are not.
        int popupY = (dialogFlags & 4) != 0 ? 320 - popupHeight >> 1 : (overlayCount > 0 ? 198 : 256) - popupHeight;
        int marginY = 0;
        byte[] module = sprites[8].getModule(0, 0);
        int popupWidth = module[2] & 0xff;
        switch (dialogState) {
            case 0:
            case 2:
                // Same precedence: the panel is centered on the 240-wide screen at (240 -
                // popupWidth) / 2.
                drawFramedPanel(graphics, sprites[8], 0, 1, 2, 3, 16777215, 240 - popupWidth >> 1, popupY, popupWidth, popupHeight);
                return;
            case 1:
                if ((dialogFlags & 4) == 0) {
                    setTextMode(1);
                }
                // Popup text uses a line spacing of 7, and the spacing is set back to 4 because
                // other text drawing with this font expects 4.
                fonts[fontIndex].lineSpacing = 7;
                drawPopupText(graphics, fontIndex, textBank, textId, 240 - popupWidth >> 1, popupY, popupWidth, popupHeight, dialogFlags);
                fonts[fontIndex].lineSpacing = 4;
                setTextMode(0);
                if (showNextArrow) {
                    // The arrow is placed at the popup's right edge, below its bottom by one font
                    // height plus two line spacings.
                    animations[1].setPosition((240 - popupWidth >> 1) + popupWidth, popupY + popupHeight + getFontHeight(fonts[fontIndex]) + (fonts[fontIndex].lineSpacing << 1));
                    animations[1].draw(graphics);
                }
                break;
            default:
                break;
        }
    }

    private static void drawPopupText(Graphics graphics, int font, int bank, int text, int x, int y, int width, int height, int flags) {
        if ((flags & 4) == 0) {
            drawFramedPanel(graphics, sprites[8], 0, 1, 2, 3, 16777215, x, y, width, height);
        }
        if ((flags & 2) != 0) {
            int mode = 0;
            if (showNextArrow) {
                mode = 2;
            }
            if ((flags & 8) != 0) {
                mode |= 1;
                // The restart bit is cleared once it is used, so only the first draw after a page
                // turn restarts the text.
                dialogFlags &= ~8;
            }
            int result = drawTextAnimated(graphics, fonts, sprites[3], bank, text, font, x + 10, y, width - 20, height, textPage, 1, scrollSpeed, mode);
            showNextArrow = (result & 2) != 0;
            textComplete = (result & 1) != 0;
            return;
        }
        textComplete = drawText(graphics, fonts, sprites[3], bank, text, font, x + 10, y, width - 20, height, textPage, 1);
    }

    // style bit 1: draw a border, bit 2: square corners
    private static void fillBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor, int style) {
        // Rounded corners use arcs of 30 by 20. Bit 2 makes them square and bit 1 adds the border.
        graphics.setColor(fillColor);
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                graphics.fillRect(x, y, width, height);
                graphics.setColor(borderColor);
                graphics.drawRect(x, y, width, height);
                return;
            }
            graphics.fillRoundRect(x, y, width, height, 30, 20);
            graphics.setColor(borderColor);
            graphics.drawRoundRect(x, y, width, height, 30, 20);
            return;
        }
        if ((style & 2) != 0) {
            graphics.fillRect(x, y, width, height);
            return;
        }
        graphics.fillRoundRect(x, y, width, height, 30, 20);
    }

    private static void drawFramedPanel(Graphics graphics, Sprite sprite, int topFrame, int bottomFrame, int leftFrame, int rightFrame, int color, int x, int y, int width,
            int height) {
        // A null sprite draws nothing, not even the fill.
        if (sprite != null) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            sprite.drawFrame(graphics, topFrame, x, y, 0);
            int[] bounds = getFrameBounds(sprite, leftFrame);
            int step = bounds[3] - bounds[1];
            // The side frames are tiled down in steps of the left frame's height, so that height
            // must be positive or this loop never ends. The last tile may reach past the panel.
            for (int offset = 0; offset < height; offset += step) {
                sprite.drawFrame(graphics, leftFrame, x, y + offset, 0);
                sprite.drawFrame(graphics, rightFrame, x + width, y + offset, 0);
            }
            sprite.drawFrame(graphics, bottomFrame, x, y + height, 0);
        }
    }

    public static void startGaugeChange(int kind, int delta) {
        if (hasGaugeActor()) {
            // The target is clamped to 0..500 before the speed is set, while the speed itself
            // comes from the unclamped delta.
            gaugeTarget = hero.stats[9] + delta;
            if (gaugeTarget > 500) {
                gaugeTarget = 500;
            } else if (gaugeTarget < 0) {
                gaugeTarget = 0;
            }
            // The speed is in 14-bit fixed point, so the whole change takes about 2000 frameTime
            // units whatever its size; a delta of 100 gives 1638400 / 2000 = 819 per unit.
            gaugeSpeed = (abs(delta) << 14) / 2000;
            gaugeValue = hero.stats[9] << 14;
            int sound;
            if (delta < 0) {
                gaugeSpeed = -gaugeSpeed;
                sound = 16;
            } else {
                sound = 15;
            }
            playSound(sound);
            gaugeAnimating = true;
        }
    }

    public static boolean updateGaugeChange() {
        boolean finished = false;
        if (hasGaugeActor()) {
            // frameTime is a long, so the product is cast back to int; gaugeValue keeps the
            // fraction that stats[9] drops.
            gaugeValue = (int) (gaugeValue + gaugeSpeed * frameTime);
            hero.stats[9] = gaugeValue >> 14;
            // Truncation and large frame steps can overshoot, so the value is clamped to the
            // target in either direction and that clamp ends the change.
            if (gaugeSpeed > 0) {
                if (hero.stats[9] >= gaugeTarget) {
                    hero.stats[9] = gaugeTarget;
                    finished = true;
                }
            } else if (hero.stats[9] <= gaugeTarget) {
                hero.stats[9] = gaugeTarget;
                finished = true;
            }
        } else {
            finished = true;
        }
        if (finished) {
            gaugeAnimating = false;
        }
        return finished;
    }

    public static void openActionMenu() {
        menuCursor = 0;
        resetActions();
        menuOptionCount = countActions(activeActor);
        // A single available action with option (0, 1) set runs without opening the menu.
        if (menuOptionCount == 1 && isOptionSet(0, 1)) {
            runAutoAction();
            return;
        }
        menuMode = 2;
        dialogState = 2;
        setMenuPage(2);
        animations[8].setAnimation(10);
        animations[8].setPosition(0, 320);
        animations[9].setAnimation(11);
        // Menu positions are offsets from y 320, so the menu is anchored to the bottom of the
        // screen.
        animations[9].setPosition(getFrameOffsetX(sprites[13], 10, menuCursor), 320 + getFrameOffsetY(sprites[13], 10, menuCursor));
        // Option icons use animations 10 onward, at slot positions of frame 10 in sprites[13];
        // animations[13] is set afterwards for slot 3.
        for (int option = 0; option < menuOptionCount; option++) {
            int offset = getActionOffset(option);
            int icon = actionData[offset + 0] & 0xff;
            animations[10 + option].setAnimation(icon);
            animations[10 + option].setPosition(getFrameOffsetX(sprites[13], 10, option), 320 + getFrameOffsetY(sprites[13], 10, option));
        }
        animations[13].setAnimation(4);
        animations[13].setPosition(getFrameOffsetX(sprites[13], 10, 3), 320 + getFrameOffsetY(sprites[13], 10, 3));
    }

    private static void runAutoAction() {
        int power = getBasePower(hero) + Actor.getBonus(hero);
        // Auto battle acts when the hero has status 166 or has a target and scaled power at least
        // autoThreshold. Status 166 uses the action in stats[8], otherwise the one in stats[12].
        if (autoBattle && (Actor.hasStatus(hero, 166) || autoThreshold <= scaleDown(power, 4) && autoTarget != -1)) {
            if (Actor.hasStatus(hero, 166)) {
                performAction(hero.stats[8]);
                return;
            }
            performAction(hero.stats[12]);
            return;
        }
        // For a character of kind 1 or 3 whose entry has a value in column 3, event 0 runs only
        // the first time, because column 4 is set to 1 first.
        if ((activeActor.kind == 1 || activeActor.kind == 3) && characterInfo[activeActor.stats[4]][4] == 0 && characterInfo[activeActor.stats[4]][3] != -1) {
            characterInfo[activeActor.stats[4]][4] = 1;
            runEvent(0);
        }
        if (isActionAvailable(menuCursor)) {
            confirmAction();
            return;
        }
        showTargetMenu();
    }
}
