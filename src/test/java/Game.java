import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator, in this JVM (Surefire gives each test class its own),
 * and drives it through the canvas's key callbacks, counting the game's own frames.
 */
final class Game {

    /**
     * These are the key codes the canvas receives for the emulated device's keys.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * This is the canvas of the MIDlet started in this JVM. RaceRulesTest reads null as "not
     * started yet".
     */
    static RacingCanvas c;

    /** Starts the MIDlet; the intro is still running when this returns. */
    static RacingCanvas start() {
        // The memory store means each JVM starts with no record stores. NewGameTest and QuitTest
        // assert null on that basis.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device", "device/keys.xml",
                "Midlet" });
        c = Midlet.instance.screen;
        return c;
    }

    /** Starts the MIDlet, skips the intro with a key and waits for the main menu at rest. */
    static RacingCanvas mainMenu() {
        start();
        // Any key skips the logos.
        c.keyPressed(Canvas.KEY_NUM0);
        c.keyReleased(Canvas.KEY_NUM0);
        until(() -> c.screen == 1 && c.subScreen == 0);
        // This lets the frame that switched screens end before the menu state is read.
        frames(2);
        until(() -> c.menuResult == 1);
        return c;
    }

    static void until(BooleanSupplier condition) {
        // The wait fails after 60 seconds instead of hanging the build.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + c.screen + "/" + c.subScreen);
            }
            sleep(2);
        }
    }

    /** Waits until the front end shows a screen, and for the frame that switched to it to end. */
    static void until(int subScreen) {
        until(() -> c.subScreen == subScreen);
        frames(2);
    }

    /** Waits for n frames of the game loop (frameCounter is reset at times, so changes are counted). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // This compares for inequality, not an increase, because the counter can be reset to a
            // lower value.
            int seen = c.frameCounter;
            until(() -> c.frameCounter != seen);
        }
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        c.keyPressed(key);
        frames(n);
        c.keyReleased(key);
        // These frames let the game see the release before the next key.
        frames(2);
    }

    /** Presses a key once, after the bottom menu of the front end or the pause box has come to rest. */
    static void press(int key) {
        frames(2);
        // Outside the front end and the pause box, nothing is waited for. Otherwise menuResult ==
        // 1 marks the bottom menu at rest.
        until(() -> (c.screen != 1 && !c.paused) || c.menuResult == 1);
        hold(key, 2);
    }

    /** Moves the bottom menu right to an entry. */
    static void menu(int index) {
        while (c.menuIndex != index) {
            // The bottom menu wraps, so going right reaches any index. A missing index ends in the
            // wait's timeout.
            press(RIGHT);
        }
    }

    /** Chooses an entry of the bottom menu and waits for the screen it leads to. */
    static void choose(int entry, int subScreen) {
        menu(entry);
        press(SELECT);
        until(subScreen);
    }

    /** From the main menu: a new game (no save yet), the first car, and the stage picker. */
    static void stagePicker() {
        press(SELECT);
        until(1);
        press(SELECT);
        until(2);
    }

    /** Sets the paid state by this test's own call, then chooses the stage under the cursor and waits for its race. */
    static void race() {
        ActivationDialog.store("zhengban", 1);
        // Without these two lines the billing dialog shows instead of the race (see
        // PurchaseGateTest).
        c.dialog.count = 1;
        press(SELECT);
        until(() -> c.screen == 2);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test.
            throw new AssertionError(e);
        }
    }
}
