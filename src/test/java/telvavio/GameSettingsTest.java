package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import game.Game;

import org.junit.Test;

/** Left / right change the selected row of the game settings, then Start. */
public class GameSettingsTest {

    @Test
    public void settingsChosenWithLeftAndRightStartTheGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitForMenu(15);
        press(RIGHT);             // 2 humans, CPUs down to 2
        press(DOWN, LEFT);        // 1 CPU
        press(DOWN, RIGHT);       // 10 rounds
        press(DOWN, RIGHT);       // hard
        press(DOWN, FIRE);        // Start
        waitForMenu(18);
        Game game = Game.instance;
        assertEquals(2, game.gamestate_humans);
        assertEquals(1, game.gamestate_cpus);
        assertEquals(10, game.gamestate_rounds);
        assertEquals(2, game.gamestate_difficulty);
        // Players are the humans plus the CPUs: 2 + 1 = 3.
        assertEquals(3, Game.count(game.gamestate_players));
        // Slot 2 comes after the two humans, and controller 1 marks a CPU.
        assertEquals("a CPU tank", 1, game.gamestate_players[2].controller);
    }
}
