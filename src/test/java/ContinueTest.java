/*
 * Puts values in the progress fields and saves them by leaving the car picker for the main menu.
 * It then scrambles them in memory and checks that SELECT from the main menu reads each one back
 * from the SaveGame record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueReadsTheSaveGameRecordBackAndSelectsTheNewestCar() {
        RacingCanvas c = Game.mainMenu();
        Game.press(Game.SELECT);
        Game.until(1);
        c.season = 2;
        c.stageIndex = 3;
        c.damage = new int[] { 1, 2, 3, 4, 5, 6 };
        c.upgradeLevels[1][0] = 4;
        c.playerName = "RACER1";
        c.playTime = 1234L;
        Game.choose(1, 0);

        // Each saved field gets a different value, so the asserts below pass only if the record is
        // read back.
        c.season = 1;
        c.stageIndex = 1;
        c.damage = new int[6];
        c.upgradeLevels[1][0] = 0;
        c.playerName = "XXXXXX";
        c.playTime = 0L;
        Game.press(Game.SELECT);
        Game.until(1);
        assertEquals(2, c.season);
        assertEquals(3, c.stageIndex);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, c.damage);
        assertEquals(4, c.upgradeLevels[1][0]);
        assertEquals("RACER1", c.playerName);
        assertEquals(1234L, c.playTime);
        // Season 2 comes back with car 1 selected, the newest car.
        assertEquals(1, c.selectedCar);
    }
}
