/*
 * Runs stage 1 three times and seeds lapTimes, lapNames or damage after each start, so every
 * finish meets a known table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The lap table's ordered insert, and the race lost with the newest car: rerun and main menu only. */
public class LapTableTest {

    /**
     * Starts the emulator and waits at the main menu before the test method runs.
     */
    private final RacingCanvas c = Game.mainMenu();

    @Test
    public void aTimeIsInsertedInOrderOrNotAtAllAndALostRaceKeepsTheStartDamage() {
        Game.stagePicker();
        Game.race();
        Game.until(() -> c.raceTicks > 5);
        // Any time above 2 and below 1000 goes into row 2. C and D shift down and E drops off the
        // end.
        c.lapTimes = new long[] { 1, 2, 1000, 1001, 1002 };
        c.lapNames = new String[] { "A", "B", "C", "D", "E" };
        // Damage taken during the race, which the way back to the stage picker must clear.
        c.damage[1] = 4;
        Game.press(Game.SOFT_RIGHT);
        Game.until(4);
        long time = c.lapTimes[2];
        assertArrayEquals(new long[] { 1, 2, time, 1000, 1001 }, c.lapTimes);
        assertArrayEquals(new String[] { "A", "B", "PLAYER", "C", "D" }, c.lapNames);
        assertEquals(2, c.highlightRow);
        assertEquals(1, c.stageIndex);
        // stageIndex stays 1, so the stage does not advance. The result menu has two entries, and
        // SELECT leads to the stage picker with part 1's damage back at 0.
        assertEquals(2, c.menuSize);
        Game.press(Game.SELECT);
        Game.until(2);
        assertEquals(0, c.damage[1]);

        Game.race();
        Game.until(() -> c.raceTicks > 5);
        // Every seeded time is 5 ticks or less, so the race time ranks nowhere. Nothing is
        // inserted and highlightRow is -1.
        c.lapTimes = new long[] { 1, 2, 3, 4, 5 };
        Game.press(Game.SOFT_RIGHT);
        Game.until(4);
        assertEquals(-1, c.highlightRow);
        assertArrayEquals(new long[] { 1, 2, 3, 4, 5 }, c.lapTimes);
        Game.press(Game.SELECT);
        Game.until(2);

        Game.race();
        Game.until(() -> c.raceTicks > 5);
        // This damage ends the race by itself. raceState 2 marks the loss, no time is ranked, and
        // the damage returns to all zeros.
        c.damage = new int[] { 10, 10, 10, 10, 10, 5 };
        Game.until(4);
        assertEquals(2, c.raceState);
        assertEquals(-1, c.highlightRow);
        assertArrayEquals(new int[6], c.damage);
    }
}
