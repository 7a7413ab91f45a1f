/*
 * Saves progress, then takes the new-game prompt (sub-screen 7) twice. The answer under the cursor
 * returns to the main menu with season 2 kept. RIGHT then SELECT reaches sub-screen 9 with season,
 * stage and damage reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void withoutASaveGoesToCarSelectAndWithOneAsksBeforeResettingTheProgress() {
        RacingCanvas c = Game.mainMenu();
        Game.press(Game.SELECT);
        Game.until(1);
        c.season = 2;
        c.stageIndex = 3;
        c.damage[4] = 7;
        Game.choose(1, 0);

        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.until(7);
        Game.press(Game.SELECT);
        Game.until(0);
        assertEquals(2, c.season);

        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.until(7);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.until(9);
        assertEquals(1, c.season);
        assertEquals(1, c.stageIndex);
        assertEquals(0, c.damage[4]);
        // listRecordStores returns null, so no record store is left, SaveGame included.
        assertNull(RecordStore.listRecordStores());
    }
}
