/*
 * The stage picker opens on stage 1. SELECT on stage 2, one entry to the right, keeps the picker
 * open. Entry 5 leads to the car picker, which leads back onto stage 1, and entry 0 opens setup.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StagePickerTest {

    @Test
    public void opensOnTheCurrentStageRefusesALockedOneAndLeadsToSetupAndBack() {
        RacingCanvas c = Game.mainMenu();
        Game.stagePicker();
        assertEquals(1, c.menuIndex);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.frames(3);
        assertEquals(1, c.screen);
        assertEquals(2, c.subScreen);

        Game.choose(5, 1);
        Game.press(Game.SELECT);
        Game.until(2);
        assertEquals(1, c.menuIndex);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.until(3);
    }
}
