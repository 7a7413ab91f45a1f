/*
 * Walks the start-up. Screen 0 shows logo 0 and then logo 1. A key jumps to screen 20 with the
 * logo index kept, and that screen goes on to the main menu. Pausing and resuming the MIDlet keeps
 * the same canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class IntroTest {

    @Test
    public void theTwoLogosShowInTurnAndAKeySkipsToLoadingThenTheMainMenuThatAResumeKeeps() throws Exception {
        RacingCanvas c = Game.start();
        assertEquals(0, c.screen);
        assertEquals(0, c.logoIndex);
        Game.until(() -> c.logoIndex == 1);
        assertEquals(0, c.screen);
        c.keyPressed(Canvas.KEY_NUM0);
        Game.until(() -> c.screen != 0);
        assertEquals(20, c.screen);
        assertEquals(1, c.logoIndex);
        Game.until(() -> c.screen == 1);
        assertEquals(0, c.subScreen);

        Midlet.instance.pauseApp();
        Midlet.instance.startApp();
        assertSame(c, Midlet.instance.screen);
    }
}
