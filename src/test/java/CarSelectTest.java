/*
 * Drives the car picker, sub-screen 1. DOWN and 8 step down, UP and 2 step up, and both are
 * clamped to cars 0 to 2. SELECT on car 2 leaves the picker open, and backing out writes the
 * SaveGame record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CarSelectTest {

    @Test
    public void upAndDownStayAmongTheCarsALockedCarCannotGoOnAndBackSaves() {
        RacingCanvas c = Game.mainMenu();
        Game.press(Game.SELECT);
        Game.until(1);
        Game.press(Game.DOWN);
        Game.press(RacingCanvas.KEY_NUM8);
        Game.press(Game.DOWN);
        assertEquals(2, c.selectedCar);
        Game.press(Game.SELECT);
        Game.frames(3);
        assertEquals(1, c.subScreen);
        Game.press(Game.UP);
        Game.press(RacingCanvas.KEY_NUM2);
        Game.press(Game.UP);
        assertEquals(0, c.selectedCar);

        // Entry 1 leads back to the main menu, after which SaveGame is the first record store
        // listed.
        Game.choose(1, 0);
        assertEquals("SaveGame", RecordStore.listRecordStores()[0]);
        // With a save present, the same two presses from the main menu reach the car picker and
        // then the stage picker.
        Game.press(Game.SELECT);
        Game.until(1);
        Game.press(Game.SELECT);
        Game.until(2);
    }
}
