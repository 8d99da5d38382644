/*
 * Checks the weapon, terrain, shop and CPU rules on one round of a human and two CPUs, set up once
 * for the class and kept paused. Before each test the three tanks are put back at 10, 50 and 90 %
 * of the field width with full health and no wind. Most tests build weapons and call explode and
 * update directly. runField resumes the round only when weapons must fly on the field, then pauses
 * it again, so every test starts from a paused round.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import game.Game;
import game.Tank;
import game.Weapon;
import game.dirtfield.DirtFieldBase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, in one round of a human and two CPUs. Between the tests the round
 * is paused, so the test drives weapons and tanks itself; runField resumes it to let weapons fly.
 */
public class RulesTest {

    /**
     * Rows of the weapon table, as passed to weapons_createWeapon, buy, sell and getWeaponAmmo.
     */
    private static final int SHELL = 0, BIG_SHELL = 1, NUKE = 2, CLUSTER = 3, GROUNDBURST = 4, TRIPLE = 6, ROLLER = 7,
            KINETIC = 8, DIRT_BALL = 9;

    /**
     * Runs once for the class: one human and two CPU tanks, then the right softkey pauses the
     * round.
     */
    @BeforeClass
    public static void pausedRound() throws Exception {
        toMainMenu();
        toRound(1, 2);
        press(RSK);
        waitForMenu(1);
    }

    /**
     * Tests move, damage and drop tanks, so all three are placed afresh; zero wind keeps runField
     * flights from drifting.
     */
    @Before
    public void spreadTheTanks() {
        place(tank(0), 10);
        place(tank(1), 50);
        place(tank(2), 90);
        Game.instance.gamestate_wind = 0;
    }

    @Test
    public void shellDamageIsFullOnAHitLessNearbyAndNoneFarther() {
        Tank target = tank(1);
        // The right side of the tank's logical box; the sideways distances below are measured from
        // it.
        int edge = target.x + target.logicalWidth() / 2;
        target.health = 100;
        // 100 above the tank's base lies inside its box, so this is a hit: 100 health drops by 35
        // to 65.
        blast(SHELL, target.x, target.y - 100);
        assertEquals("full damage on a hit", 65, target.health);

        target.health = 100;
        // 2200 right of the box: damage must fall between the hit's 35 and 8, so health ends
        // strictly between 65 and 92.
        blast(SHELL, edge + 2200, target.y);
        assertTrue("less damage inside the blast: " + target.health, target.health > 65 && target.health < 92);
        int beside = target.health;

        target.health = 100;
        // The same 2200 gap above the top of the box must do the same damage, so distance counts
        // from the tank's outline both ways.
        blast(SHELL, target.x, target.y - target.logicalHeight() - 2200);
        assertEquals("as much damage 2200 above the tank as 2200 beside it", beside, target.health);

        target.health = 100;
        // 5000 beside the box is past the blast radius, so health stays 100.
        blast(SHELL, edge + 5000, target.y);
        assertEquals("none beyond the blast radius", 100, target.health);
    }

    @Test
    public void kineticDamageGrowsWithSpeed() {
        Tank target = tank(1);
        target.health = 1000;
        // The speed goes into yv: 1000 costs 48, and 2000 costs 96, twice as much.
        blast(KINETIC, target.x, target.y - 100, 1000);
        assertEquals(1000 - 48, target.health);
        blast(KINETIC, target.x, target.y - 100, 2000);
        assertEquals(1000 - 48 - 96, target.health);
    }

    @Test
    public void munitionWeaponsSpawnTheirMunition() {
        Game game = Game.instance;
        int x = width() * 30 / 100;
        // Zeroed first, so the counts add up: cluster 5, groundburst 6 more for 11, the triple 3
        // more for 14.
        game.gamestate_spawnedWeapons = 0;
        fly(CLUSTER, x, 10000).explode();
        assertEquals("cluster bomblets", 5, game.gamestate_spawnedWeapons);
        fly(GROUNDBURST, x, 10000).explode();
        assertEquals("groundburst bomblets", 11, game.gamestate_spawnedWeapons);

        Weapon triple = Weapon.weapons_createWeapon(TRIPLE);
        triple.source = tank(0);
        // The triple is stepped here, at most 100 times, until it reports finished.
        triple.fire(tank(0).getBarrelX(), tank(0).getBarrelY(), 45, 3000000);
        for (int i = 0; i < 100 && !triple.isFinished(); i++) {
            triple.update();
        }
        assertTrue(triple.isFinished());
        assertEquals("three shells in three groups", 14, game.gamestate_spawnedWeapons);
        // Lets the spawned munitions fly out and finish before the next test.
        runField(null);
    }

    @Test
    public void rollerRollsAlongTheGroundIntoTheNextTank() {
        int x = width() * 30 / 100;
        // Between tank 0 at 10 % and tank 1 at 50 %; positive xv sends it right, toward tank 1.
        Weapon roller = fly(ROLLER, x, ground(x) - 100);
        roller.xv = 600;
        // The roller object itself finishes at once; the damage to tank 1 only comes once runField
        // lets the field run.
        roller.explode();
        assertTrue(roller.isFinished());
        runField(null);
        assertTrue("the rollerball hit the tank to the right", tank(1).health < 1000);
        assertEquals(1000, tank(0).health);
    }

    @Test
    public void nukeFlashHoldsTheFieldUntilItFades() {
        Weapon nuke = fly(NUKE, width() * 30 / 100, 2000);
        // The flash turns the whiteout on and holds the field not ready; runField waits for ready,
        // so it returns after the fade.
        nuke.explode();
        assertTrue(Weapon.whiteout_isEnabled());
        assertFalse(Game.instance.gamefield_isReady());
        runField(null);
        assertTrue(Weapon.whiteout_isFinished());
    }

    @Test
    public void shellsDigDirtBallsBuildAndTanksFall() {
        DirtFieldBase field = Game.instance.gamefield_dirtField;
        int x = width() * 30 / 100;
        // Larger ground values are lower surfaces: digging raises the number and building lowers
        // it.
        int before = ground(x);
        blast(BIG_SHELL, x, before);
        field.update();
        int dug = ground(x);
        assertTrue("dug " + before + " -> " + dug, dug > before);
        blast(DIRT_BALL, x, dug);
        field.update();
        assertTrue("built " + dug + " -> " + ground(x), ground(x) < dug);
        int built = ground(x);
        // 20000 below the built surface: the dirt lands underground and the surface level stays
        // put.
        blast(DIRT_BALL, x, built + 20000);
        field.update();
        assertEquals("a dirt ball deep in the ground leaves the surface", built, ground(x));

        final Tank tank = tank(2);
        int y = tank.y;
        blast(BIG_SHELL, tank.x, tank.y);
        assertTrue(tank.falling);
        // Waits until the tank has landed, not just until the weapons are done.
        runField(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !tank.falling;
            }
        });
        assertTrue("fell " + y + " -> " + tank.y, tank.y > y);
    }

    @Test
    public void buyingNeedsTheCashAndSellingReturns75Percent() {
        Tank tank = tank(0);
        tank.resetWeapons();
        int weapons = tank.getNumWeapons();
        // 150 buys exactly one big shell, so cash reaches 0 and a second buy changes nothing.
        tank.cash = 150;
        tank.buy(NUKE);
        assertEquals("800 is too dear", 150, tank.cash);
        tank.buy(BIG_SHELL);
        assertEquals(0, tank.cash);
        assertEquals(1, tank.getWeaponAmmo(BIG_SHELL));
        tank.buy(BIG_SHELL);
        assertEquals(1, tank.getWeaponAmmo(BIG_SHELL));
        // 75 % of 150 is 112.5, kept as 112; with no big shell left the second sell returns
        // nothing.
        tank.sell(BIG_SHELL);
        assertEquals("75 % of 150", 112, tank.cash);
        assertEquals("the slot is free again", weapons, tank.getNumWeapons());
        tank.sell(BIG_SHELL);
        assertEquals("nothing left to sell", 112, tank.cash);
    }

    @Test
    public void expertCpuAimsAtTheLivingOpponent() throws Exception {
        Game game = Game.instance;
        final Tank human = tank(0), cpu = tank(1), dead = tank(2);
        // The dead tank at 60 % lies between the human at 40 % and the CPU at 75 %; with health 0
        // it must not be the target.
        place(human, 40);
        place(dead, 60);
        place(cpu, 75);
        // level with the CPU: on a random hill the human can lie past the power steps the CPU tries
        human.y = cpu.y;
        dead.health = 0;
        cpu.resetWeapons(); // shells only
        game.gamestate_difficulty = 3;
        try {
            for (int shot = 0; shot < 5; shot++) {
                Weapon weapon = cpuShot(cpu);
                if (shot == 0) {
                    // Reads the private angle offsets the CPU tried for its first shot: 3, then 7,
                    // then 11 entries, 21 in all, each group compared sorted.
                    Field f = Tank.class.getDeclaredField("cpumove_angles");
                    f.setAccessible(true);
                    int[] tried = (int[]) f.get(cpu);
                    assertEquals("small angles first", "[-30, 0, 30]", sorted(tried, 0, 3));
                    assertEquals("then wider", "[-60, -30, -30, 0, 30, 30, 60]", sorted(tried, 3, 10));
                    assertEquals("then all", "[-90, -60, -60, -30, -30, 0, 30, 30, 60, 60, 90]", sorted(tried, 10, 21));
                }
                // Replays the shot with the field's gravity, adding velocity to position and
                // gravity to yv each step, until the shell falls at or below the human's
                // mid-height.
                int x = weapon.x, y = weapon.y, xv = weapon.xv, yv = weapon.yv;
                int height = human.y - human.logicalHeight() / 2;
                while (yv < 0 || y < height) {
                    x += xv;
                    y += yv;
                    yv += game.gamestate_gravity;
                }
                // The landing x must lie within a third of the human's width of its x.
                assertTrue("shot " + shot + " lands at " + x + ", the human is at " + human.x,
                        Math.abs(x - human.x) < human.logicalWidth() / 3);
            }
        } finally {
            // Restores the third tank's health even if an assert fails.
            dead.health = 1000;
        }
    }

    /**
     * Sorts a copy of values from index from up to to and prints it like [-30, 0, 30], so a group
     * compares without regard to order.
     */
    private static String sorted(int[] values, int from, int to) {
        int[] part = Arrays.copyOfRange(values, from, to);
        Arrays.sort(part);
        return Arrays.toString(part);
    }

    /** Lets the CPU take its turn until it fires, then takes its shell off the field. */
    private static Weapon cpuShot(Tank cpu) throws Exception {
        Field f = Game.class.getDeclaredField("gamefield_weapons");
        f.setAccessible(true);
        Weapon[] weapons = (Weapon[]) f.get(Game.instance);
        // cpuMove is called, each time once the field is ready, until the CPU's shell appears in
        // slot 0.
        while (weapons[0] == null) {
            waitFor("the field", new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return Game.instance.gamefield_isReady();
                }
            });
            cpu.cpuMove();
        }
        Weapon shot = weapons[0];
        // Emptying the slot takes the shell off the field, so it never flies and the next call
        // waits for a new one.
        weapons[0] = null;
        return shot;
    }

    private static Tank tank(int i) {
        return Game.instance.gamestate_players[i];
    }

    private static int width() {
        return Game.instance.gamefield_dirtField.mWidth;
    }

    private static int ground(int x) {
        return Game.instance.gamefield_dirtField.getGroundLevel(x);
    }

    private static void place(Tank tank, int percent) {
        // Updating first makes the ground heights adjustHeightAndAngleForDirtField reads match the
        // current field.
        Game.instance.gamefield_dirtField.update();
        tank.setX(width() * percent / 100);
        tank.adjustHeightAndAngleForDirtField(Game.instance.gamefield_dirtField);
        tank.health = 1000;
        tank.falling = false;
    }

    /** A weapon of the table at x, y, still, on the field. */
    private static Weapon fly(int row, int x, int y) {
        Weapon weapon = Weapon.weapons_createWeapon(row);
        weapon.x = x;
        weapon.y = y;
        weapon.source = tank(0);
        Game.instance.gamefield_addWeapon(weapon);
        return weapon;
    }

    private static void blast(int row, int x, int y) {
        blast(row, x, y, 0);
    }

    /** Explodes a weapon of the table at x, y, falling at the given speed, and runs it here until it is done. */
    private static void blast(int row, int x, int y, int speed) {
        // Not added to the field: explode and the update loop run here while the round stays
        // paused.
        Weapon weapon = Weapon.weapons_createWeapon(row);
        weapon.x = x;
        weapon.y = y;
        weapon.yv = speed;
        weapon.explode();
        // At most 1000 steps, so a weapon that never finishes fails the assert below instead of
        // hanging the test.
        for (int i = 0; i < 1000 && !weapon.isFinished(); i++) {
            weapon.update();
        }
        assertTrue(weapon.isFinished());
    }

    /** Resumes the round until every weapon on the field is done (and the condition holds), then pauses it. */
    private static void runField(final BooleanSupplier condition) {
        // FIRE on the pause menu picks its first item, Resume.
        press(FIRE);
        waitFor("the weapons to finish", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Menu.getMode() == 2 && Game.instance.gamefield_isReady()
                        && (condition == null || condition.getAsBoolean());
            }
        });
        // Pauses again, as pausedRound left it, for the next test.
        press(RSK);
        waitForMenu(1);
    }
}
