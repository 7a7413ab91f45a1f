/*
 * Checks the main menu's seven-entry bottom bar. LEFT and 4 step back, RIGHT and 6 step forward,
 * and both wrap between entries 0 and 6. scrollY settles only once menuResult is 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void theBottomMenuSlidesAndWrapsAtBothEnds() {
        RacingCanvas c = Game.mainMenu();
        assertEquals(7, c.menuSize);
        assertEquals(0, c.menuIndex);
        Game.press(Game.LEFT);
        assertEquals(6, c.menuIndex);
        Game.until(() -> c.menuResult == 1);
        // The settled offset for entry 6, compared when entry 6 is reached again going the other
        // way.
        int exitScroll = c.scrollY;
        Game.press(Game.RIGHT);
        assertEquals(0, c.menuIndex);
        Game.until(() -> c.menuResult == 1);
        assertEquals(0, c.scrollY);
        Game.press(RacingCanvas.KEY_NUM6);
        assertEquals(1, c.menuIndex);
        Game.press(RacingCanvas.KEY_NUM4);
        Game.press(RacingCanvas.KEY_NUM4);
        assertEquals(6, c.menuIndex);
        Game.until(() -> c.menuResult == 1);
        assertEquals(exitScroll, c.scrollY);
    }
}
