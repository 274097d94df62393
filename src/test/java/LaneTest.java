/*
 * Unit tests of the mission targets' scoring, calling Actor's static select and update methods
 * directly with GameCanvas's inputs set by hand. target replaces GameCanvas.targetTemplates with a
 * one-entry table holding the kind and life, and then runs that kind's init on a fresh actor. The
 * tests share these statics, so each one sets frameTime, dataPos and inputMask as its checks need.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The mission mode's rules: how each kind of target gains progress (a press, or fire held) and
 * loses it, the rating of a done target by the share of its life it took, and the rank that
 * points reach.
 */
public class LaneTest {

    /** A target of kind (its template's type) with the progress a press or a held second brings. */
    private static Actor target(int kind, int life) {
        Actor template = new Actor(0, kind, 0, 0, new int[] {0, life, 0, 0, 0, 0, 0});
        GameCanvas.targetTemplates = new Actor[] {template};
        Actor a = new Actor(0, 201, 0, 0, new int[8]);
        switch (kind) {
            case 2:
                Actor.initKindTwo(a);
                break;
            case 3:
                Actor.initKindThree(a);
                break;
            case 4:
                Actor.initKindFour(a);
                break;
            // Any kind outside 2 to 4 falls to initKindOne, as the tests' kind 1 does.
            default:
                Actor.initKindOne(a);
        }
        return a;
    }

    @Test
    public void pressKindsGainByPressesAndHoldKindsWhileFireIsHeld() {
        GameCanvas.frameTime = 100;
        Actor taps = target(3, 30);
        GameCanvas.dataPos = 0x4020;
        Actor.selectType3(taps);
        Actor.selectType3(taps);
        assertEquals("a quarter a press", 50, taps.attributes[2]);

        Actor hold = target(2, 30);
        // With dataPos cleared, only inputMask drives the hold kind.
        GameCanvas.dataPos = 0;
        GameCanvas.inputMask = 0x20;
        Actor.selectType2(hold);
        // updateType2 without a selectType2 before it counts as let go, whatever inputMask holds,
        // and two frames' drain take 11 down to 0.
        assertEquals("100 a second held: 100 ms", 11, hold.attributes[2]);
        Actor.updateType2(hold);
        Actor.updateType2(hold);
        assertEquals("let go, it drains at the same rate", 0, hold.attributes[2]);

        Actor oneGo = target(4, 30);
        Actor.selectType4(oneGo);
        Actor.updateType4(oneGo);
        assertEquals("held this frame, kept", 6, oneGo.attributes[2]);
        // Unlike kind 2, which drains over frames, the one-go kind drops straight to 0 when the
        // key is off before it completes.
        GameCanvas.inputMask = 0;
        Actor.selectType4(oneGo);
        Actor.updateType4(oneGo);
        assertEquals("let go before done, it starts over", 0, oneGo.attributes[2]);
    }

    @Test
    public void aDoneTargetIsRatedByTheThirdOfItsLifeItTook() {
        GameCanvas.dataPos = 0x4020;
        int[] ratings = new int[3];
        // Each target gets its own attributes[4] before one press completes it at progress 100,
        // and the rating in attributes[3] goes 0, 1 and 2 as that value grows.
        int[] times = {2000, 5000, 8000};
        for (int i = 0; i < 3; i++) {
            Actor tap = target(1, 9);
            tap.attributes[4] = times[i];
            Actor.selectType1(tap);
            assertEquals(100, tap.attributes[2]);
            ratings[i] = tap.attributes[3];
        }
        assertEquals("fast", 0, ratings[0]);
        assertEquals("good", 1, ratings[1]);
        assertEquals("slow", 2, ratings[2]);
    }

    @Test
    public void theRankIsHowManyRankMarksThePointsReach() {
        // animTimes serves as the rank marks, and the rank stays at 2 even for 100000, past the
        // third mark of 500.
        GameCanvas.animTimes = new int[] {100, 250, 500};
        Actor player = new Actor(0, 0, 0, 0, new int[14]);
        int[] points = {0, 99, 100, 300, 100000};
        int[] ranks = {0, 0, 1, 2, 2};
        for (int i = 0; i < points.length; i++) {
            player.attributes[4] = points[i];
            assertEquals(points[i] + " points", ranks[i], GameCanvas.findSectionIndex(player));
        }
    }
}
