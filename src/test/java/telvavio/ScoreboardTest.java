/*
 * Drives a round of one human and one CPU into the scoreboard by hand, setting the wins and round
 * number, then checks both ways out of it. While rounds remain, menu action 34 builds a new
 * landscape and opens the shop; after round 5 it opens the winner screen.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import game.Game;
import game.Tank;

import java.util.Arrays;

import org.junit.Test;

/** Behind the trial check: scoreboard by wins, next round on a new landscape after shopping, winner screen. */
public class ScoreboardTest {

    @Test
    public void scoreboardLeadsToTheNextRoundThenTheWinner() throws Exception {
        toMainMenu();
        toRound(1, 1);
        final Game game = Game.instance;
        Tank human = game.gamestate_players[0];
        Tank cpu = game.gamestate_players[1];
        press(RSK);
        waitForMenu(1);
        // The CPU leads 2 wins to 1, so it heads the scoreboard and later wins the war.
        human.wins = 1;
        cpu.wins = 2;
        game.gamestate_round = 1;

        Menu.changeMenu(16, false);
        waitForMenu(16);
        assertTrue(RM.t(15), RM.t(15).startsWith(cpu.name + "\nWins: 2\n"));
        assertTrue(RM.t(15), RM.t(15).endsWith("Round 1 of 5"));
        // Sampled before action 34, which builds the next round's field.
        int[] landscape = heights();
        game.performMenuAction(34, 0);
        waitForMenu(18);
        assertFalse("a new landscape", Arrays.equals(landscape, heights()));
        press(RSK); // done shopping
        waitFor("round 2", () -> Menu.getMode() == 2 && game.gamelayer_acceptShots());

        press(RSK);
        waitForMenu(1);
        // Round 5 of 5: the same action now leads to menu 17, the winner screen.
        game.gamestate_round = 5;
        Menu.changeMenu(16, false);
        waitForMenu(16);
        game.performMenuAction(34, 0);
        waitForMenu(17);
        assertEquals(cpu.name + " wins the war!", RM.t(18));
    }

    private static int[] heights() {
        // Every second column, 64 in all, is enough to tell two landscapes apart.
        int[] h = new int[64];
        for (int i = 0; i < h.length; i++) {
            h[i] = Game.instance.gamefield_dirtField.getCachedGroundLevelForColumn(i * 2);
        }
        return h;
    }
}
