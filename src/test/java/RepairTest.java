import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Finishes a stage-1 race with set damage, then buys repairs on sub-screen 5 from 30 points. Each
 * part's repair costs its damage. RIGHT or 6 buys a repair and LEFT sells it back.
 */
public class RepairTest {

    @Test
    public void repairsCostTheirDamageFromThirtyPointsAndApplyOnTheNextStage() {
        RacingCanvas c = Game.mainMenu();
        Game.stagePicker();
        Game.race();
        c.damage = new int[] { 8, 9, 10, 4, 0, 0 };
        Game.until(4);
        Game.press(Game.SELECT);
        Game.until(5);
        assertEquals(30, c.pointsLeft);
        Game.press(Game.UP);
        // The first UP puts the cursor on part 5, the last part.
        assertEquals(5, c.cursor);
        // Buys parts 4 down to 0: 0 + 4 + 10 + 9 = 23 leaves 7, which is less than part 0's 8. So
        // the last buy is refused.
        for (int part = 4; part >= 0; part--) {
            Game.press(Game.UP);
            Game.press(Game.RIGHT);
        }
        assertArrayEquals(new int[] { 0, 1, 1, 1, 1, 0 }, c.repairBought);
        assertEquals(7, c.pointsLeft);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        // Selling part 1 returns its 9, giving 7 + 9 = 16. Buying part 0 then costs 8, leaving 8.
        assertEquals(16, c.pointsLeft);
        Game.press(Game.UP);
        Game.press(RacingCanvas.KEY_NUM6);
        assertArrayEquals(new int[] { 1, 0, 1, 1, 1, 0 }, c.repairBought);
        assertEquals(8, c.pointsLeft);

        for (int i = 0; i < 6; i++) {
            Game.press(Game.DOWN);
        }
        // Six DOWNs from part 0 leave the parts for cursor -1, the confirm line.
        assertEquals(-1, c.cursor);
        Game.press(Game.SELECT);
        Game.until(4);
        // The result screen reopens on entry 1, and its SELECT opens the stage picker on stage 2.
        // Only part 1, which was not bought, keeps its damage.
        assertEquals(1, c.menuIndex);
        Game.press(Game.SELECT);
        Game.until(2);
        assertArrayEquals(new int[] { 0, 9, 0, 0, 0, 0 }, c.damage);
        assertEquals(2, c.menuIndex);
    }
}
