/*
 * Without the stored paid state, choosing a stage shows the dialog on screen 12 instead of a race.
 * Only the start of its message is checked. Its right soft key gives the display back to the
 * canvas in the stage picker, with no track loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PurchaseGateTest {

    @Test
    public void unpaidTheBillingDialogShowsAndASoftKeyReturnsToTheStagePickerWithoutARace() {
        RacingCanvas c = Game.mainMenu();
        Display display = Midlet.instance.display;
        Game.stagePicker();
        Game.press(Game.SELECT);
        Game.until(() -> display.getCurrent() == c.dialog);
        assertEquals(12, c.screen);
        assertTrue(c.dialog.message.startsWith("\u6fc0\u6d3b\u6e38\u620f"));

        c.dialog.keyPressed(Game.SOFT_RIGHT);
        Game.until(() -> display.getCurrent() == c);
        Game.frames(3);
        assertEquals(1, c.screen);
        assertEquals(2, c.subScreen);
        assertNull(c.track);
    }
}
