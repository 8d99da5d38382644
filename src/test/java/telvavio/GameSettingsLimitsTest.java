package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import game.Game;

import org.junit.Test;

/** The limits of the game settings: humans 1-4, CPUs 0-3, two to four tanks, rounds 1-25, four difficulties. */
public class GameSettingsLimitsTest {

    @Test
    public void settingsStayWithinTheirLimits() throws Exception {
        toMainMenu();
        press(FIRE);
        waitForMenu(15);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);                  // 4 humans at most, no room for CPUs
        press(DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);     // 1 round at least
        // From the floor of 1, two steps give 3, the value asserted below.
        press(RIGHT, RIGHT);                                       // by one below 5
        // Three lefts hold at the floor of 0, and four rights stop at 3, so both ends are pressed
        // against.
        press(DOWN, LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT, RIGHT); // difficulties 0-3
        press(DOWN, FIRE);
        waitForMenu(18);
        Game game = Game.instance;
        assertEquals("humans", 4, game.gamestate_humans);
        assertEquals("CPUs", 0, game.gamestate_cpus);
        assertEquals("rounds", 3, game.gamestate_rounds);
        assertEquals("difficulty", 3, game.gamestate_difficulty);

        // back to the settings through the round: shopping, tutorial, pause, main menu, Play
        press(RSK, RSK, RSK, RSK);
        waitForMenu(21);
        press(FIRE);
        // Shots must be accepted before RSK reaches the pause menu.
        waitFor("the round", () -> Menu.getMode() == 2 && game.gamelayer_acceptShots());
        press(RSK);
        waitForMenu(1);
        press(DOWN, DOWN, FIRE);
        waitForMenu(0);
        press(FIRE);
        waitForMenu(15);
        press(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);            // 3 CPUs at most leave room for 1 human
        press(LEFT, LEFT, LEFT, LEFT);                             // no CPU: a second human is needed
        press(DOWN, DOWN, DOWN, FIRE);
        waitForMenu(18);
        // Dropping the CPUs does not restore the humans. Only the two-tank minimum raises them,
        // from 1 to 2.
        assertEquals("humans", 2, game.gamestate_humans);
        assertEquals("CPUs", 0, game.gamestate_cpus);
    }
}
