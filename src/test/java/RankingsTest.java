/*
 * Without a Hiscore record, the rankings (entry 3, sub-screen 11) hold the same five names and
 * times for each of the three cars. DOWN and 8 move through the cars, clamped at 2, and UP moves
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RankingsTest {

    @Test
    public void withoutAHiscoreRecordTheRankingsComeFromTheFileCarByCar() {
        RacingCanvas c = Game.mainMenu();
        Game.choose(3, 11);
        for (int car = 0; car < 3; car++) {
            assertEquals("ANNA", c.hiscoreNames[0][car]);
            assertEquals(700L, c.hiscoreTimes[0][car]);
            assertEquals("EMIL", c.hiscoreNames[4][car]);
            assertEquals(1100L, c.hiscoreTimes[4][car]);
        }
        Game.press(Game.DOWN);
        Game.press(RacingCanvas.KEY_NUM8);
        Game.press(Game.DOWN);
        assertEquals(2, c.selectedCar);
        Game.press(Game.UP);
        assertEquals(1, c.selectedCar);
        Game.press(Game.SELECT);
        Game.until(0);
        // The tables are released once the main menu is back.
        assertNull(c.hiscoreTimes);
    }
}
