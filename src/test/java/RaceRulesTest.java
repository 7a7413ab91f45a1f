/*
 * Positions and speeds hold 8 fraction bits, so speed >> 8 is pixels per frame. A heading runs 0
 * to 255 for a full turn, so differences are masked with 0xff.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Each test drives stage 1 afresh: the first starts the race, the others restart it from the pause box. */
public class RaceRulesTest {

    private RacingCanvas c;

    @Before
    public void freshRace() {
        // Game.c is static and stays set across the methods of this class. Only the first test to
        // run starts the game, and the others restart the race from pause-box entry 2, in whatever
        // order JUnit runs them.
        if (Game.c == null) {
            Game.mainMenu();
            Game.stagePicker();
            Game.race();
        } else {
            Game.press(Game.SOFT_LEFT);
            Game.menu(2);
            Game.press(Game.SELECT);
        }
        c = Game.c;
        // Waits for raceTicks to turn positive, when the car can move.
        Game.until(() -> c.raceTicks > 0);
    }

    @Test
    public void rightAndSixTurnRightLeftAndFourTurnLeftWithinTheTurnOf256() {
        // Two frames of LEFT leave the heading in the last quarter of the turn, above 192.
        Game.hold(Game.LEFT, 2);
        assertTrue(c.heading > 192 && c.heading < 256);
        int[] keys = { RacingCanvas.KEY_NUM4, Game.RIGHT, RacingCanvas.KEY_NUM6 };
        for (int i = 0; i < 3; i++) {
            int heading = c.heading;
            Game.hold(keys[i], 2);
            // The mask handles the wrap. A left turn from 5 to 250 gives 245, which is over 192. A
            // right turn gives a small value under 64.
            int turned = c.heading - heading & 0xff;
            assertTrue(i == 0 ? turned > 192 : turned > 0 && turned < 64);
        }
    }

    @Test
    public void brakingSlowsTheCarAndReversesDownToTwentyPixelsAFrame() {
        // Braking takes the speed from above 60 to below 60 within five frames. After 25 more it
        // settles at -5120, which is -20 << 8, reversing at 20 pixels a frame in gear 1.
        Game.until(() -> c.speed >> 8 > 60);
        c.keyPressed(Game.DOWN);
        Game.frames(5);
        assertTrue(c.speed >> 8 < 60);
        Game.frames(25);
        assertEquals(-5120, c.speed);
        assertEquals(1, c.gear);
        c.keyReleased(Game.DOWN);
    }

    @Test
    public void aWallHitAboveNinetyPixelsAFrameBouncesTheCarBackAndDamagesIt() {
        // At 100 or more pixels a frame, holding RIGHT reaches a wall. spinTimer turns positive at
        // the hit, and the six damage counters rise by at least 6 in total.
        Game.until(() -> c.speed >> 8 >= 100);
        c.keyPressed(Game.RIGHT);
        Game.until(() -> c.spinTimer > 0);
        c.keyReleased(Game.RIGHT);
        Game.frames(1);
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += c.damage[i];
        }
        assertTrue(total >= 6);
    }

    @Test
    public void slowTilesCutTheSpeed() {
        // Waits for exactly 108 << 8, then moves the car to pixel (40, 360) on a slow tile. Within
        // five frames the speed drops below 100.
        Game.until(() -> c.speed == 108 << 8);
        Game.frames(1);
        c.carX = 40 << 8;
        c.carY = 360 << 8;
        Game.frames(5);
        assertTrue(c.speed >> 8 < 100);
    }

    @Test
    public void poundHidesAndShowsTheHud() {
        // Each press of # flips showSpeedo.
        Game.press(RacingCanvas.KEY_POUND);
        assertFalse(c.showSpeedo);
        Game.press(RacingCanvas.KEY_POUND);
        assertTrue(c.showSpeedo);
    }
}
