package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import game.Game;
import game.Tank;

import org.junit.Test;

/** Up / down choose the weapon, left / right aim, Fuel drives, hold and release FIRE to shoot; the CPU answers. */
public class RoundTest {

    /**
     * Keys of the weapon table. DOWN from the shell goes straight to fuel (41).
     */
    private static final int SHELL = 0, FUEL = 41;

    @Test
    public void playerAimsDrivesAndShootsThenTheCpuShoots() throws Exception {
        toMainMenu();
        toRound(1, 1);
        final Game game = Game.instance;
        Tank human = game.gamestate_players[0];
        Tank cpu = game.gamestate_players[1];
        // Wind must lie in -5..5.
        assertTrue("wind within the rules", Math.abs(game.gamestate_wind) <= 5);
        assertTrue("HUD shows the wind: " + RM.t(17), RM.t(17).startsWith("Wind: "));

        assertEquals(SHELL, human.getSelectedWeaponKey());
        press(DOWN);
        assertEquals(FUEL, human.getSelectedWeaponKey());
        int fuel = human.getSelectedWeaponAmmo();
        int x = human.x;
        // Drive toward the CPU first. The 400 ms hold spends fuel as the tank moves.
        hold(cpu.x > human.x ? LEFT : RIGHT, 400);
        if (human.x == x) { // a slope too steep to climb blocks that way
            hold(cpu.x > human.x ? RIGHT : LEFT, 400);
        }
        assertTrue("drove", human.x != x);
        assertTrue("spent fuel", human.getSelectedWeaponAmmo() < fuel);

        press(UP);
        assertEquals(SHELL, human.getSelectedWeaponKey());
        int angle = human.angle;
        // Each LEFT press changes the angle by 10 (angle - 10).
        press(LEFT);
        assertEquals(angle - 10, human.angle);

        human.health = cpu.health = 1000; // a lucky hit ends the round before the CPU's turn is seen
        // The hold sets the power, and the release fires.
        hold(FIRE, 400);
        waitFor("the shell to land and the CPU's turn", () -> game.gamestate_currentPlayerIndex == 1);
        // The turn comes back to the human only when the CPU's shell is done and shots are
        // accepted again.
        waitFor("the CPU to shoot back", () -> game.gamestate_currentPlayerIndex == 0 && game.gamelayer_acceptShots());
    }
}
