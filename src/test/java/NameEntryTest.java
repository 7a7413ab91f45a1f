/*
 * Saves progress, then takes the new-game path from the main menu through sub-screen 7 to the name
 * entry on sub-screen 9. UP and DOWN change the character under the cursor, LEFT and RIGHT move
 * the cursor, and confirming turns each '_' into a space.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    @Test
    public void sixCharactersAreEditedBlanksBecomeSpacesAndTheNameIsSaved() {
        RacingCanvas c = Game.mainMenu();
        Game.press(Game.SELECT);
        Game.until(1);
        Game.choose(1, 0);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.until(7);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.until(9);

        // One UP shows six underscores, and a second UP turns the first character into ']'.
        Game.press(Game.UP);
        assertEquals("______", c.playerName);
        Game.press(Game.UP);
        assertEquals("]_____", c.playerName);
        // Two RIGHTs and one LEFT leave the cursor on character 1, where 8 and then DOWN produce
        // 'a'.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.LEFT);
        Game.press(RacingCanvas.KEY_NUM8);
        Game.press(Game.DOWN);
        assertEquals("]a____", c.playerName);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        Game.until(0);
        assertEquals("]a    ", c.playerName);

        Game.press(Game.SELECT);
        Game.until(1);
        Game.choose(1, 0);
        // Overwrites the name in memory, so SELECT from the main menu must reload the spaced name
        // from the record.
        c.playerName = "PLAYER";
        Game.press(Game.SELECT);
        Game.until(1);
        assertEquals("]a    ", c.playerName);
    }
}
