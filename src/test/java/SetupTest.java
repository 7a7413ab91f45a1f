import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Setup is reached with LEFT and SELECT in the stage picker (sub-screen 3). Cursor 1 to 3 edit car
 * 0's stats upgradeLevels[0..2][0], which share ten points. RIGHT or 6 adds a point and LEFT takes
 * one back.
 */
public class SetupTest {

    @Test
    public void tenPointsAreSharedOverTheThreeStatsAndNextReturnsToTheStagePicker() {
        RacingCanvas c = Game.mainMenu();
        Game.stagePicker();
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.until(3);
        Game.press(Game.UP);
        assertEquals(3, c.cursor);
        // Seven points go into the stat at cursor 3, which is upgradeLevels[2][0].
        for (int i = 0; i < 7; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(1, c.cursor);
        // Five presses are made, but only 3 points are left, so upgradeLevels[0][0] stops at 3.
        for (int i = 0; i < 5; i++) {
            Game.press(RacingCanvas.KEY_NUM6);
        }
        assertEquals(7, c.upgradeLevels[2][0]);
        assertEquals(3, c.upgradeLevels[0][0]);
        // LEFT frees one point, so only one of the two presses on cursor 2 lands. The stats 2, 1
        // and 7 use all ten points.
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, c.upgradeLevels[0][0]);
        assertEquals(1, c.upgradeLevels[1][0]);

        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Two DOWNs from cursor 2 reach -1, the line that returns to the stage picker.
        assertEquals(-1, c.cursor);
        Game.press(Game.SELECT);
        Game.until(2);
    }
}
