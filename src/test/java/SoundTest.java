import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.media.Manager;

import org.junit.Test;

/** The sounds play through MMAPI, here on ALSA's null device (src/test/alsa). */
public class SoundTest {

    /**
     * This runs once per test, in the one JVM this class gets.
     */
    private final RacingCanvas c = Game.mainMenu();
    private final Vector<String> played = new Vector<String>();

    @Test
    public void menuMovesPlayTheTickAndScreenChangesTheCheckOnlyWhileSoundIsOn() throws Exception {
        // The tick player has not played yet, so the game's own one is listened to.
        listen(0, "tick", false);
        Game.press(Game.RIGHT);
        Game.until(() -> played.contains("tick endOfMedia"));
        // This may be a player MicroEmulator has already closed, so a fresh one is put in its
        // slot.
        listen(1, "check", true);
        // Main menu entry 4 opens the options, which is a screen change, so the check plays.
        Game.menu(4);
        Game.press(Game.SELECT);
        Game.until(() -> played.contains("check endOfMedia"));

        Game.press(Game.UP);
        // This turns the menu sound off (see OptionsTest).
        Game.press(Game.SELECT);
        played.clear();
        // Fresh players would be heard if anything played. With sound off, none may.
        listen(0, "tick", true);
        listen(1, "check", true);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.until(0);
        Game.frames(10);
        // With sound off, neither the menu move nor the screen change plays anything.
        assertEquals(0, played.size());
    }

    /**
     * Listens to the game's player in a slot, or first puts a fresh player of the same sound there:
     * MicroEmulator closes a player once it has played.
     */
    private void listen(int slot, String name, boolean fresh) throws Exception {
        if (fresh) {
            // This loads the same WAV resource the game uses for that name.
            c.audioPlayers[slot] = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".wav"),
                    "audio/x-wav");
            c.audioPlayers[slot].realize();
        }
        c.audioPlayers[slot].addPlayerListener((p, event, data) -> played.add(name + " " + event));
    }
}
