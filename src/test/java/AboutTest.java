/*
 * Opens the credits from main-menu entry 5 and checks that their scroll offset starts below 50,
 * falls frame by frame, and then holds at -70.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void theCreditsScrollUpAndStop() {
        RacingCanvas c = Game.mainMenu();
        Game.choose(5, 12);
        int scroll = c.creditsScroll;
        Game.frames(10);
        assertTrue(c.creditsScroll < scroll && scroll < 50);
        Game.until(() -> c.creditsScroll == -70);
        Game.frames(5);
        assertEquals(-70, c.creditsScroll);
    }
}
