package telvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import game.Game;
import game.Tank;

import org.junit.Test;

/** The game is saved when a round starts; Play offers it only past the trial check, where it is restored. */
public class SavedGameTest {

    private static final int DIRT_BALL = 9;

    @Test
    public void savedGameHoldsThePlayersAndIsRestored() throws Exception {
        toMainMenu();
        toShop(1, 1);
        press(RIGHT); // a dirt ball for 100
        press(RSK);
        waitForMenu(21);
        press(FIRE);
        waitFor("the round", () -> Menu.getMode() == 2);

        // 400 is the 500 starting cash less 100 for the dirt ball.
        int[] saved = record("ISHOOT_sav");
        assertEquals("humans", 1, saved[0]);
        assertEquals("CPUs", 1, saved[1]);
        assertEquals("rounds", 5, saved[2]);
        assertEquals("round", 0, saved[3]);
        assertEquals("human's cash", 400, saved[8]);
        // Reading twice gives the same ints, so a read leaves the record unchanged.
        assertArrayEquals("read once", saved, RM.getRMSInts(2));
        assertArrayEquals("and again", saved, RM.getRMSInts(2));

        press(RSK);
        waitForMenu(1);
        press(DOWN, DOWN, FIRE); // Main menu
        waitForMenu(0);
        press(FIRE); // Play
        waitForMenu(15); // the trial offers no saved game

        // Action 32 loads the saved game directly, as Play does past the trial check.
        Game.instance.performMenuAction(32, 0);
        // Two players show the save was restored rather than a new game begun.
        waitFor("the restored game", () -> Menu.getMode() == 2 && Game.count(Game.instance.gamestate_players) == 2);
        Tank human = Game.instance.gamestate_players[0];
        assertEquals(400, human.cash);
        assertEquals(1, human.getWeaponAmmo(DIRT_BALL));
    }
}
