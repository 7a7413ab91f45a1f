/*
 * Wins stage 1 with the newest car. It checks the lap table, the progress and the four-entry
 * result menu, whose entry 2 returns to stage 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultTest {

    @Test
    public void aWinWithTheNewestCarTopsTheLapTableAndCountsAndRerunTakesItBackButNotForAnOlderCar() {
        RacingCanvas c = Game.mainMenu();
        Game.stagePicker();
        Game.race();
        Game.until(4);
        // The finish time goes into row 0, above ANNA's 130. It also becomes the whole playTime.
        int time = c.raceTicks;
        assertEquals(0, c.highlightRow);
        assertEquals("PLAYER", c.lapNames[0]);
        assertEquals(time, c.lapTimes[0]);
        assertEquals("ANNA", c.lapNames[1]);
        assertEquals(130L, c.lapTimes[1]);
        assertEquals("DORA", c.lapNames[4]);
        assertEquals(2, c.stageIndex);
        assertEquals(time, c.playTime);
        assertEquals(4, c.menuSize);

        // Entry 2 takes back the win: the stage returns to 1, playTime to 0, and the picker opens
        // on stage 1.
        Game.choose(2, 2);
        assertEquals(1, c.stageIndex);
        assertEquals(0L, c.playTime);
        assertEquals(1, c.menuIndex);

        // In season 2 car 0 is older. Its result still has four entries, and entry 2 still leaves
        // stage 1.
        c.season = 2;
        Game.race();
        Game.until(() -> c.raceTicks > 0);
        Game.press(Game.SOFT_RIGHT);
        Game.until(4);
        assertEquals(4, c.menuSize);
        Game.choose(2, 2);
        assertEquals(1, c.stageIndex);
    }
}
