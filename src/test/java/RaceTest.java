/*
 * Runs stage 1 with no key pressed after the start. It checks the start box, the camera window and
 * the finish with its three split times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {

    @Test
    public void aCleanDriveStartsInTheStartBoxBeatsParAtBothCheckpointsAndFinishes() {
        RacingCanvas c = Game.mainMenu();
        Game.stagePicker();
        Game.race();
        assertTrue(c.raceTicks < 0);
        assertEquals(72, c.carX >> 8);
        assertEquals(592, c.carY >> 8);
        // Drawing the map at the view position before the start must not throw. The car must not
        // move while raceTicks is still negative.
        c.track.drawMap(Image.createImage(128, 116).getGraphics(), c.viewX, c.viewY);
        Game.frames(5);
        assertEquals(592, c.carY >> 8);

        Game.until(() -> c.raceTicks > 20);
        assertTrue(c.speed > 0 && c.carY >> 8 < 592);
        // The camera keeps the car more than 58 pixels below the top of the view. viewX stays from
        // 0 to mapWidth - 128, matching the 128-pixel-wide view.
        assertTrue(c.viewY < (c.carY >> 8) - 58 && c.viewX >= 0 && c.viewX <= c.track.mapWidth - 128);
        Game.until(() -> c.raceState != 0);
        assertEquals(1, c.raceState);
        assertTrue(c.carY >> 8 < 48);
        for (int i = 0; i < 3; i++) {
            // Each split beats its par, and the three splits add up to the race time. highlightRow
            // 0 means the time tops the lap table.
            assertTrue(c.splitTimes[i] > 0 && c.splitTimes[i] < c.parSplits[i]);
        }
        assertEquals(c.raceTicks, c.splitTimes[0] + c.splitTimes[1] + c.splitTimes[2]);
        assertEquals(0, c.highlightRow);
    }
}
