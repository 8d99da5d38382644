/*
 * Runs start-up from loading through the splash screens and the sound prompt to the main menu,
 * checking that 5 skips splash 1 and that FIRE at the prompt turns sound on.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import org.junit.Test;

/** Loading, splashes 0-3 (5 skips the skippable ones), language menu, sound prompt, final splash, main menu. */
public class StartTest {

    @Test
    public void startsThroughSplashesAndPromptsToTheMainMenu() throws Exception {
        start();
        waitForMenu(28);
        assertEquals("the whole pack is loaded", 72, RM.getNumResources());
        press(FIRE);

        waitFor("splash 1", () -> Menu.getMode() == 0 && Menu.getCurrentSplashScreen() == 1);
        // Uptime when the splash appears; the skip must come within 1000 of it, well inside the
        // splash's 2 s.
        long shown = GCanvas.getUptimeMillis();
        press('5');
        waitFor("5 to skip splash 1", () -> Menu.getCurrentSplashScreen() == 2);
        assertTrue("splash 1 skipped before its 2 s", GCanvas.getUptimeMillis() - shown < 1000);

        // Menu 10 is the sound prompt; FIRE leaves option 0 at 1.
        waitForMenu(10);
        press(FIRE);
        waitFor("the final splash", () -> Menu.getMode() == 0 && Menu.getCurrentSplashScreen() == 5);
        waitForMenu(0);
        assertEquals("sound switched on at the prompt", 1, Menu.getOption(0));
        assertEquals("Play", RM.t(Menu.getMenuItemCaption(0, Menu.getSelection())));
    }
}
