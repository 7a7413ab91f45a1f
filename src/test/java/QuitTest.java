import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Opens the quit prompt (sub-screen 14) with the left soft key, twice. SELECT on the first answer
 * returns to the car picker without saving. RIGHT then SELECT saves and destroys the MIDlet.
 */
public class QuitTest {

    @Test
    public void noReturnsToTheScreenItCameFromAndYesSavesAndDestroysTheMidlet() {
        RacingCanvas c = Game.mainMenu();
        Game.press(Game.SELECT);
        Game.until(1);
        Game.press(Game.SOFT_LEFT);
        Game.until(14);
        Game.press(Game.SELECT);
        Game.until(1);
        assertNull(RecordStore.listRecordStores());

        Game.press(Game.SOFT_LEFT);
        Game.until(14);
        Game.press(Game.RIGHT);
        Game.frames(2);
        Game.until(() -> c.menuResult == 1);
        // Sent to the canvas directly, because Game.press keeps waiting for frames after the key,
        // and this key destroys the MIDlet.
        c.keyPressed(Game.SELECT);
        Game.until(() -> Midlet.instance == null);
        assertEquals(1, c.exitRequested);
        assertEquals("SaveGame", RecordStore.listRecordStores()[0]);
    }
}
