package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** Quit confirmation, then the trial screen and the outro on their timers, and the MIDlet ends. */
public class QuitTest {

    @Test
    public void quitGoesThroughTheTrialScreenAndOutro() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, DOWN, DOWN, FIRE); // Quit
        waitForMenu(9);
        assertEquals("No is the default", 46, Menu.getMenuItemCaption(9, Menu.getSelection()));
        // The dialog opens on No, so UP moves to Yes before FIRE confirms.
        press(UP, FIRE);
        waitForMenu(22);
        // Menus 22 and 24 follow each other on their own timers; no key is pressed between them.
        waitForMenu(24);
        waitFor("the MIDlet to end", () -> !GCanvas.isRunning);
        // Options are written on the way out as a record of 7 ints.
        assertEquals("options saved", 7, record("ISHOOT_opt").length);
    }
}
