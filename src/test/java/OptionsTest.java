/*
 * Opens the options (entry 4, sub-screen 8). SELECT on the sound line turns menu sound off, and
 * RIGHT and 4 leave it off. A new canvas reads the stored setting back as off.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void menuSoundIsToggledKeptInTheOptionsRecordAndReadAtStart() {
        RacingCanvas c = Game.mainMenu();
        assertTrue(c.soundOn);
        Game.choose(4, 8);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        assertFalse(c.soundOn);
        Game.press(Game.RIGHT);
        Game.press(RacingCanvas.KEY_NUM4);
        assertFalse(c.soundOn);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.until(0);

        assertFalse(new RacingCanvas(Midlet.instance).soundOn);
    }
}
