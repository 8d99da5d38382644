package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import game.Game;
import game.Tank;

import org.junit.Test;

/** In the trial: the last tank standing wins the round and its cash, then the expired screen and the outro. */
public class RoundEndTest {

    @Test
    public void roundEndsWithCashThenTheTrialEnds() throws Exception {
        toMainMenu();
        toRound(1, 1);
        Tank human = Game.instance.gamestate_players[0];
        Tank cpu = Game.instance.gamestate_players[1];
        press(RSK);
        waitForMenu(1);
        // Damage is dealt while paused, so the cash can be checked before the round-end awards.
        // 900 = 500 + 2 × 100 + 200, so the CPU starts with 100 health.
        cpu.applyDamage(cpu.health, human);
        assertEquals("500 + 2 a damage point + 200 for the kill", 900, human.cash);

        press(FIRE); // resume: the CPU tank blows up
        waitForMenu(22);
        assertEquals("plus 500 + 100 for round 1", 1500, human.cash);
        assertEquals(1, human.wins);
        assertTrue(RM.t(19), RM.t(19).startsWith("ISHOOT: "));
        // The right softkey leaves the expired screen for the outro (24). After that the MIDlet
        // stops by itself.
        press(RSK);
        waitForMenu(24);
        waitFor("the MIDlet to end", () -> !GCanvas.isRunning);
    }
}
