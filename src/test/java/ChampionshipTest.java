/*
 * Screens used here by number: 0 main menu, 1 car picker, 2 stage picker, 4 result, 5 repair, 6
 * the screen after the result, 11 rankings. Each step waits for its screen before the next key,
 * because the canvas reads keys only in its own frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The last stage won with the newest car: the ranking insert, the Hiscore record and the next car.
 * With an older car a loss there leads on to repair, and a win unlocks nothing.
 */
public class ChampionshipTest {

    @Test
    public void theLastStageWonRanksTheTotalTimeAndUnlocksTheNextCar() {
        RacingCanvas c = Game.mainMenu();
        Game.press(Game.SELECT);
        Game.until(1);
        // Setting stageIndex before SELECT makes the picker open on stage 4 (menuIndex 4).
        // playTime 650 seeds the running total that the race's ticks are added to.
        c.stageIndex = 4;
        c.playTime = 650L;
        Game.press(Game.SELECT);
        Game.until(2);
        assertEquals(4, c.menuIndex);
        Game.race();
        Game.until(4);
        // The win adds raceTicks to 650 and moves stageIndex past the last stage to 5. The result
        // menu then has a single entry.
        long total = 650L + c.raceTicks;
        assertEquals(total, c.playTime);
        assertEquals(5, c.stageIndex);
        assertEquals(1, c.menuSize);
        Game.press(Game.SELECT);
        Game.until(6);
        Game.press(Game.SELECT);
        Game.until(0);
        // Leaving through screen 6 starts season 2 back at stage 1.
        assertEquals(2, c.season);
        assertEquals(1, c.stageIndex);

        // In car 0's column the total must land between 800 and 900, so raceTicks must be 150 to
        // 250. It takes row 2 and pushes CARL and DORA down. Car 1's column keeps 700 to 1100.
        Game.choose(3, 11);
        long[] expected = { 700L, 800L, total, 900L, 1000L };
        String[] names = { "ANNA", "BORIS", "PLAYER", "CARL", "DORA" };
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], c.hiscoreTimes[i][0]);
            assertEquals(names[i], c.hiscoreNames[i][0]);
            assertEquals(700L + 100L * i, c.hiscoreTimes[i][1]);
        }

        Game.press(Game.SELECT);
        Game.until(0);
        // In season 2, UP in the car picker moves to car 0, which is now an older car.
        Game.choose(1, 1);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.until(2);
        Game.menu(4);
        Game.race();
        Game.until(() -> c.raceTicks > 0);
        // This damage ends the race without a key. With an older car, the result then leads to
        // repair (sub-screen 5).
        c.damage = new int[] { 10, 10, 10, 10, 10, 10 };
        Game.until(4);
        Game.press(Game.SELECT);
        Game.until(() -> c.subScreen != 4);
        assertEquals(5, c.subScreen);

        Game.press(Game.SELECT);
        Game.until(4);
        // From repair back on the result screen, entry 2 opens the stage picker.
        Game.choose(2, 2);
        Game.menu(4);
        Game.race();
        Game.until(() -> c.raceTicks > 0);
        // SOFT_RIGHT finishes the race. With the older car, the result offers one entry and the
        // season stays at 2.
        Game.press(Game.SOFT_RIGHT);
        Game.until(4);
        assertEquals(1, c.menuSize);
        Game.press(Game.SELECT);
        Game.until(6);
        Game.press(Game.SELECT);
        Game.until(0);
        assertEquals(2, c.season);
    }
}
