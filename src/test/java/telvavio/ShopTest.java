/*
 * Shops with two humans and one CPU. Each human in turn buys with the right key and sells with the
 * left, and the left softkey opens a weapon's description. The right softkey passes to the next
 * human and, after the last, to menu 21, by which time the CPU has bought its own weapons.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import game.Game;
import game.Tank;

import org.junit.Test;

/** Each human buys (right) and sells (left, 75 %) in turn, reads a weapon's description; CPUs buy by themselves. */
public class ShopTest {

    private static final int DIRT_BALL = 9;

    @Test
    public void humansBuyAndSellInTurnAndCpusShopThemselves() throws Exception {
        toMainMenu();
        toShop(2, 1);
        Tank first = Game.instance.gamestate_players[0];
        Tank second = Game.instance.gamestate_players[1];
        Tank cpu = Game.instance.gamestate_players[2];
        assertEquals("the cheapest weapon comes first", RM.getValue(67, DIRT_BALL, 0), Menu.getMenuItemCaption(18, 0));

        // Each human starts with 500; the dirt ball costs 100, leaving 400.
        press(RIGHT);
        assertEquals(400, first.cash);
        assertEquals(1, first.getWeaponAmmo(DIRT_BALL));
        press(LEFT);
        assertEquals("sold for 75 of its 100", 475, first.cash);
        assertEquals(0, first.getWeaponAmmo(DIRT_BALL));

        // Menu 19 shows the description, entry 12 of the dirt ball's row in resource 67.
        press(LSK);
        waitForMenu(19);
        assertEquals(RM.getValue(67, DIRT_BALL, 12), Menu.getMenuItemCaption(19, 0));
        press(RSK);
        waitForMenu(18);

        press(RSK); // done: the second human shops
        press(RIGHT);
        assertEquals(400, second.cash);
        // The second human's purchase leaves the first's cash untouched.
        assertEquals(475, first.cash);
        press(RSK);
        waitForMenu(21);

        assertTrue("the CPU spent its cash: " + cpu.cash, cpu.cash < 100);
        assertTrue("and has weapons to show for it", cpu.getNumWeapons() > 2);
    }
}
