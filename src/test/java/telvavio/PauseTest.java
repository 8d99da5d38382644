package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** The right softkey or losing the screen pauses; resume, options, main menu. */
public class PauseTest {

    @Test
    public void rightSoftkeyOrLosingTheScreenPauses() throws Exception {
        toMainMenu();
        toRound(1, 1);
        press(RSK);
        waitForMenu(1);
        press(FIRE); // Resume
        // Resume returns to mode 2, the running round, so losing the screen below happens during
        // play.
        waitFor("the game", () -> Menu.getMode() == 2);

        // Losing the screen must open the same pause menu (1) that the right softkey does.
        GCanvas.hideNotify();
        waitForMenu(1);
        GCanvas.showNotify();
        press(DOWN, FIRE); // Options
        waitForMenu(2);
        // The right softkey backs out of Options to the pause menu, not into play.
        press(RSK);
        waitForMenu(1);
        press(DOWN, FIRE); // Main menu
        waitForMenu(0);
        assertEquals(0, Menu.getCurrentMenu());
    }
}
