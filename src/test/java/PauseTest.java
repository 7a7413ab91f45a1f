import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pauses a stage-1 race with the left soft key and tries the three entries of the pause box.
 * SELECT continues the race, entry 2 restarts the stage, and entry 1 leaves for the main menu.
 */
public class PauseTest {

    @Test
    public void theLeftSoftKeyPausesThenContinueRestartAndMainMenuWork() {
        RacingCanvas c = Game.mainMenu();
        Game.stagePicker();
        Game.race();
        Game.until(() -> c.raceTicks > 10);
        Game.press(Game.SOFT_LEFT);
        assertTrue(c.paused);
        // carY falls as the car drives up the track. If it stays the same over five frames, the
        // race is frozen.
        int y = c.carY;
        Game.frames(5);
        assertEquals(y, c.carY);
        Game.press(Game.SELECT);
        Game.frames(3);
        assertTrue(!c.paused && c.carY < y);

        // Waits for the first checkpoint and adds damage, so the restart has both to reset.
        Game.until(() -> c.track.partialIndex == 1);
        c.damage[0] = 5;
        Game.press(Game.SOFT_LEFT);
        Game.menu(2);
        Game.press(Game.SELECT);
        assertTrue(!c.paused && c.raceTicks < 0);
        // carY holds 8 fraction bits, so >> 8 gives pixel row 592, the start row. The negative
        // raceTicks marks the pre-start phase again.
        assertEquals(592, c.carY >> 8);
        assertEquals(0, c.damage[0]);
        assertEquals(0, c.track.partialIndex);
        assertEquals(100, c.frameDelayMs);

        TileMap track = c.track;
        Game.press(Game.SOFT_LEFT);
        Game.menu(1);
        Game.press(Game.SELECT);
        Game.until(() -> c.screen == 1);
        assertEquals(0, c.subScreen);
        // Leaving the race releases the tile array of the track it used.
        assertNull(track.tiles);
    }
}
