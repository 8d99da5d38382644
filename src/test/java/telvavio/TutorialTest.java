package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** The tutorial screen comes before the first round of a new game, and only then. */
public class TutorialTest {

    @Test
    public void tutorialComesBeforeTheFirstRound() throws Exception {
        toMainMenu();
        toShop(1, 1);
        press(RSK);
        waitForMenu(21);
        // Caption 70 on menu 21 is the tutorial screen, shown before the first round.
        assertEquals(70, Menu.getMenuItemCaption(21, 0));
        press(FIRE);
        waitFor("the round", () -> Menu.getMode() == 2);
        // Index 7 of the save is the tutorial flag, which is 0 once the tutorial has been shown.
        assertEquals("not shown again in this game", 0, record("ISHOOT_sav")[7]);
    }
}
