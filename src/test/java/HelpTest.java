/*
 * Opens the manual (entry 2, sub-screen 13). Its scroll offset moves only while DOWN, or 2 upward,
 * is held. Scrolling up stops at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void theManualScrollsOnlyWhileUpOrDownIsHeld() {
        RacingCanvas c = Game.mainMenu();
        Game.choose(2, 13);
        Game.until(() -> c.menuResult == 1);
        assertEquals(0, c.creditsScroll);
        Game.hold(Game.DOWN, 6);
        int scroll = c.creditsScroll;
        assertTrue(scroll <= -25);
        Game.frames(5);
        assertEquals(scroll, c.creditsScroll);
        Game.hold(RacingCanvas.KEY_NUM2, 20);
        assertEquals(0, c.creditsScroll);
    }
}
